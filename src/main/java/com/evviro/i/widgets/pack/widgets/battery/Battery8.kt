/*
 * Renders a battery widget from a BatteryData snapshot: a 0–100 progress bar, a charge icon shown
 * only while charging, and an always-visible end marker. Updates and option changes both go
 * through the base class's updateWidget. updateWidgetViews builds a fresh RemoteViews each time
 * and pushes it to the AppWidgetManager. Per-widget ratio settings in WidgetRatioPreferences
 * decide the root padding and are removed on deletion.
 */
package com.evviro.i.widgets.pack.widgets.battery

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.BaseBatteryWidget

class Battery8 : BaseBatteryWidget() {
    override fun getWidgetIdentifier(): String = "Battery8"

    override fun getLayoutResourceId(): Int = R.layout.battery8_layout

    override val enableBitmapCaching: Boolean = false

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Pending ratio settings are applied before the rebuild loop, which reads them through
        // isFixedRatio.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        Log.d(getWidgetIdentifier(), "onUpdate called for ${appWidgetIds.size} widgets")
        startBatteryMonitorService(context)
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // newOptions is not read; the rebuild uses only stored preferences and the manager.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        batteryData: BatteryData
    ) {
        // An exception before updateAppWidget is only logged, so the widget keeps its last pushed
        // view.
        try {
            val views = RemoteViews(context.packageName, getLayoutResourceId())
            val isFixedRatio = WidgetRatioPreferences.isFixedRatio(context, appWidgetId)

            if (isFixedRatio) {
                // The ratio arguments here are 1f then 2f, the reverse of Battery9, and the result
                // sets the padding on widget_root.
                val ratio = WidgetRatioUtils.enforceCustomRatio(
                    context, appWidgetManager, appWidgetId, 1f, 2f
                )
                WidgetRatioUtils.applyRatioPadding(views, R.id.widget_root, ratio)
            } else {
                // Zero padding is set explicitly so the root fills its cell when no fixed ratio is
                // chosen.
                views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
            }

            // Max is 100, so a percentage of 57 fills 57 of 100 steps. False keeps the bar
            // determinate.
            views.setProgressBar(
                R.id.battery_level_indicator, 100, batteryData.percentage, false
            )

            // This is a whole-string, case-insensitive match: "CHARGING" shows the icon, while
            // "Not charging" hides it with GONE.
            val isCharging = batteryData.statusString.equals("charging", ignoreCase = true)
            views.setViewVisibility(
                R.id.charge_icon, if (isCharging) android.view.View.VISIBLE else android.view.View.GONE
            )
            views.setViewVisibility(R.id.end_marker, android.view.View.VISIBLE)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(getWidgetIdentifier(), "Updated widget $appWidgetId: ${batteryData.percentage}% ${batteryData.statusString}")
        } catch (e: Exception) {
            Log.e(getWidgetIdentifier(), "Error updating widget views", e)
        }
    }
}
