/*
 * Draws the battery level as a 5 by 5 grid of dots inside an app widget. Each update builds a
 * fresh RemoteViews tree from scratch: it applies the stored ratio preference to the root, empties
 * the grid container, then nests one row layout per grid row, each holding one dot layout per
 * column. Dots are filled in reading order, left to right and top to bottom, up to a count taken
 * from the battery percentage. Pending ratios are moved onto widget ids before the base update
 * runs, and stored ratios are dropped when widgets are deleted.
 */
package com.evviro.i.widgets.pack.widgets.battery

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.BaseBatteryWidget

@Suppress("squid:S110", "SynchronizeOnNonFinalField", "DEPRECATION", "ClickableViewAccessibility")
class Battery6 : BaseBatteryWidget() {

    companion object {
        private const val GRID_SIZE = 5
        /**
         * Kept equal to GRID_SIZE * GRID_SIZE so that a 100% charge fills every cell the loops
         * create.
         */
        private const val TOTAL_DOTS = 25
    }

    override fun getLayoutResourceId(): Int = R.layout.battery6_layout

    override fun getWidgetIdentifier(): String = "BatteryWidget9"

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Runs before delegating to the base class so the new ids already carry their ratio.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // Rebuild RemoteViews so the custom ratio override is applied again
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun updateWidgetViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, batteryData: BatteryData) {
        Log.d("BatteryWidget9", "*** updateWidgetViews called *** percentage=${batteryData.percentage}, isCharging=${batteryData.isCharging}")

        val views = RemoteViews(context.packageName, getLayoutResourceId())

        // Apply user-defined ratio override (or revert to default if none)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId,
            R.id.widget_root)

        // Clear all existing views
        views.removeAllViews(R.id.grid_container)

        // Create 5x5 grid
        for (row in 0 until GRID_SIZE) {
            // Rows are added in order, so a dot's index is row * GRID_SIZE + col.
            val rowViews = RemoteViews(context.packageName, R.layout.battery_dot_row_9)
            for (col in 0 until GRID_SIZE) {
                val dotViews = RemoteViews(context.packageName, R.layout.battery_grid_dot)
                val dotIndex = row * GRID_SIZE + col
                // Completely recalculate based on current percentage each time
                val dotsToFill = (batteryData.percentage * TOTAL_DOTS) / 100
                // Integer division truncates: 50% gives 50 * 25 / 100 = 12, so indices 0 to 11
                // fill (two full rows and two dots of the third), 3% fills none and 100% fills all
                // 25.
                val shouldBeFilled = dotIndex < dotsToFill

                if (shouldBeFilled) {
                    Log.d("BatteryWidget9", "Setting FILLED drawable for dot $dotIndex (dotsToFill=$dotsToFill)")
                    // The tint is set through the ImageView's setColorFilter, since RemoteViews
                    // cannot call it directly.
                    dotViews.setImageViewResource(R.id.dot, R.drawable.battery_dot_filled)
                    // Apply accent color to the dot
                    dotViews.setInt(R.id.dot, "setColorFilter", ContextCompat.getColor(context, R.color.widget_accent_blue))
                } else {
                    Log.d("BatteryWidget9", "Setting EMPTY drawable for dot $dotIndex (dotsToFill=$dotsToFill)")
                    dotViews.setImageViewResource(R.id.dot, R.drawable.battery_dot_empty)
                }
                // The dot goes into this row, and the finished row is added to the grid after its
                // inner loop ends.
                rowViews.addView(R.id.dot_row, dotViews)
            }
            views.addView(R.id.grid_container, rowViews)
        }

        Log.d("BatteryWidget9", "*** About to update widget $appWidgetId ***")
        appWidgetManager.updateAppWidget(appWidgetId, views)
        Log.d("BatteryWidget9", "*** Widget $appWidgetId updated successfully ***")
    }

}
