/*
 * Draws an analog clock widget that keeps all lifecycle work in the base class and only writes the
 * daydate label, built from a Calendar and SimpleDateFormat in the default locale and time zone.
 */
package com.evviro.i.widgets.pack.widgets.analog

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class analog4 : BaseAnalogWidget() {
    override val layoutResId: Int = R.layout.analog4_layout
    
    override fun updateWidgetViews(
        context: Context,
        remoteViews: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Update the date (day of week and day of month)
        val calendar = Calendar.getInstance()
        val dayOfWeek = SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.time)
        // Same calendar as the weekday, so both halves match; an Int, so the 5th prints as 5.
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        val dateText = "$dayOfWeek $dayOfMonth" // e.g., "Wed 28"
        remoteViews.setTextViewText(R.id.daydate, dateText)
    }
}
