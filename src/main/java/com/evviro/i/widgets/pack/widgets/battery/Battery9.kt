/*
 * Draws a battery widget whose layout gets a 0–100 progress bar from the battery percentage, a
 * charge icon that appears only for a charging status, and an end marker that is always visible.
 * Host updates and resizes both call the base class's updateWidget. Each call to updateWidgetViews
 * creates new RemoteViews and sends them through the AppWidgetManager. Stored ratio preferences
 * choose between ratio padding and none, and deletion clears them.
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

class Battery9 : BaseBatteryWidget() {
    override fun getWidgetIdentifier(): String = "Battery9"

    override fun getLayoutResourceId(): Int = R.layout.battery9_layout

    override val enableBitmapCaching: Boolean = false

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // This runs first, so the isFixedRatio reads in the loop below see any pending ratio
        // settings.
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
        // Option changes just trigger a rebuild. The new options bundle is ignored.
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
        // A failure is logged under the widget identifier. If it happens before updateAppWidget,
        // nothing is pushed.
        try {
            val views = RemoteViews(context.packageName, getLayoutResourceId())
            val isFixedRatio = WidgetRatioPreferences.isFixedRatio(context, appWidgetId)

            if (isFixedRatio) {
                // Passes 2f then 1f, swapped relative to Battery8. The returned ratio drives the
                // padding on widget_root.
                val ratio = WidgetRatioUtils.enforceCustomRatio(
                    context, appWidgetManager, appWidgetId, 2f, 1f
                )
                WidgetRatioUtils.applyRatioPadding(views, R.id.widget_root, ratio)
            } else {
                // Without a fixed ratio, padding is explicitly zeroed so the root uses the whole
                // cell.
                views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
            }

            // With a max of 100, a percentage of 80 shows the bar 80% full. Indeterminate mode is
            // off.
            views.setProgressBar(
                R.id.battery_level_indicator, 100, batteryData.percentage, false
            )

            // Only a status equal to "charging" in any letter case shows the icon. Any other text,
            // such as "Discharging", removes it from layout.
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
