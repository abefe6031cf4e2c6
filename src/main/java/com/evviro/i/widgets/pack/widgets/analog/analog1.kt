/*
 * Draws an analog clock widget whose only changing text is a short weekday and day-of-month label
 * built with Joda-Time. Each lifecycle callback here updates the stored ratio preferences and then
 * renders through the base updateWidget, which inflates layoutResId, calls updateWidgetViews and
 * pushes the views. updateWidgetViews adds a square-aspect ratio pass after the base's own ratio
 * pass on the same views.
 */
package com.evviro.i.widgets.pack.widgets.analog

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import org.joda.time.DateTime

class analog1 : BaseAnalogWidget() {
    override val layoutResId = R.layout.analog1_layout
    
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Pending ratios are applied before rendering, and the base onUpdate runs the same call
        // again before it loops over the ids.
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
        val dateTime = DateTime()
        val dayOfWeek = dateTime.dayOfWeek().asShortText // e.g., "Wed"
        // asString is not zero-padded, so on the 5th the label reads "Wed 5".
        val dayOfMonth = dateTime.dayOfMonth().asString // e.g., "28"
        val dateText = "$dayOfWeek $dayOfMonth" // e.g., "Wed 28"
        // The text reaches the home screen only when the base calls updateAppWidget after this
        // method returns.
        remoteViews.setTextViewText(R.id.daydate, dateText)
    }
}
