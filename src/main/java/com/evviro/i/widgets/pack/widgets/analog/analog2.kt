/*
 * Draws an analog clock widget whose daydate label is built from a Calendar and a SimpleDateFormat
 * in the default locale and time zone. Its callbacks update the stored ratio preferences and then
 * render through the base updateWidget, which inflates layoutResId, calls updateWidgetViews and
 * pushes the views. updateWidgetViews runs a square-aspect ratio pass after the base's own pass on
 * the same RemoteViews.
 */
package com.evviro.i.widgets.pack.widgets.analog

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class analog2 : BaseAnalogWidget() {
    override val layoutResId: Int = R.layout.analog2_layout
    
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // newOptions is not read; the whole widget is rebuilt from scratch, including both ratio
        // passes.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // super.onDeleted in the base already removes ratios for these ids, so this call receives
        // the same set a second time.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun updateWidgetViews(
        context: Context,
        remoteViews: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Apply ratio from user preference, defaulting to visual square (1:1)
        WidgetRatioUtils.applyUserPreference(
            context = context,
            views = remoteViews,
            appWidgetManager = appWidgetManager,
            appWidgetId = appWidgetId,
            targetView = R.id.widget_root,
            aspectRatio = WidgetRatioUtils.AspectRatio.SQUARE
        )

        // Update the date (day of week and day of month)
        val calendar = Calendar.getInstance()
        val dayOfWeek = SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.time)
        // Read from the same calendar instance as the weekday, so the two never straddle midnight;
        // plain Int formatting shows the 5th as 5.
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        val dateText = "$dayOfWeek $dayOfMonth" // e.g., "Wed 28"
        remoteViews.setTextViewText(R.id.daydate, dateText)
    }
}
