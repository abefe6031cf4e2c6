/*
 * Draws an analog clock widget that relies on the base class for lifecycle, ratio and click
 * handling and only sets the daydate text from a Joda-Time DateTime in the default zone and
 * locale.
 */
package com.evviro.i.widgets.pack.widgets.analog

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import org.joda.time.DateTime

class analog5 : BaseAnalogWidget() {
    override val layoutResId: Int = R.layout.analog5_layout
    
    override fun updateWidgetViews(
        context: Context,
        remoteViews: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Update the date (day of week and day of month)
        val dateTime = DateTime()
        val dayOfWeek = dateTime.dayOfWeek().asShortText // e.g., "Wed"
        // Unpadded, so the 5th shows as "5".
        val dayOfMonth = dateTime.dayOfMonth().asString // e.g., "28"
        val dateText = "$dayOfWeek $dayOfMonth" // e.g., "Wed 28"
        remoteViews.setTextViewText(R.id.daydate, dateText)
    }
}
