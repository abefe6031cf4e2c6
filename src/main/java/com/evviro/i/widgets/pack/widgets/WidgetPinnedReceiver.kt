package com.evviro.i.widgets.pack.widgets

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences

/**
 * Success callback of requestPinAppWidget: the platform adds the new widget's id. The ratio chosen
 * before pinning comes as the "use_fixed_ratio" extra, or else from the pending preference, and
 * becomes the widget's own flag; the widget is then redrawn with it.
 */
class WidgetPinnedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        )
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        if (intent.hasExtra("use_fixed_ratio")) {
            WidgetRatioPreferences.setFixedRatio(
                context, appWidgetId, intent.getBooleanExtra("use_fixed_ratio", false)
            )
        } else {
            WidgetRatioPreferences.applyPendingToWidgets(context, intArrayOf(appWidgetId))
        }
        val provider = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId)?.provider ?: return
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        )
    }
}
