/*
 * Draws an analog clock widget whose daydate label comes from a Joda-Time DateTime in the default
 * zone and locale. Its callbacks update the stored ratio preferences and then render through the
 * base updateWidget, which inflates layoutResId, runs updateWidgetViews and pushes the views with
 * updateAppWidget. updateWidgetViews adds a square-aspect ratio pass after the base's pass on the
 * same views.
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

class analog9 : BaseAnalogWidget() {
    override val layoutResId: Int = R.layout.analog9_layout
        
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // newOptions goes unused; a full rebuild reruns both ratio passes for this id.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // The base onDeleted reached through super has already removed ratios for these ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Pending ratios are applied first, and the base onUpdate repeats that call before
        // rendering each id.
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
        // Not zero-padded, so on the 5th the label is "Wed 5".
        val dayOfMonth = dateTime.dayOfMonth().asString // e.g., "28"
        val dateText = "$dayOfWeek $dayOfMonth" // e.g., "Wed 28"
        remoteViews.setTextViewText(R.id.daydate, dateText)
    }
}
