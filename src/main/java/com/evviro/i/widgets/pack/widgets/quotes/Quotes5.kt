/*
 * Every path ends in Quotes1.updateAppWidget for a single id. The companion forwards to it
 * directly. onUpdate calls it per id after applying pending ratios for the batch.
 * onAppWidgetOptionsChanged calls it when the host reports new options, such as a resize.
 */
package com.evviro.i.widgets.pack.widgets.quotes

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences

/**
 * Quote-of-the-day widget drawn like Quotes1 (same quotes, layout and QuotesConfig theme) under its own
 * provider, so QuotesConfig refreshes only these instances.
 */
class Quotes5 : AppWidgetProvider() {

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            Quotes1.updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Redraws only this instance. Pending ratios are not applied on this path.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Only the stored ratios are removed for these ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }
}
