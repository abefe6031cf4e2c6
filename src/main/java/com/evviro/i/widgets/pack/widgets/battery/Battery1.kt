/*
 * Draws a battery widget with a circular progress ring, a device icon tinted by charge level, and
 * the percentage and status text rendered as bitmaps in asset fonts. Each update builds fresh
 * RemoteViews, applies the user's ratio preference to the battery group, fills every view, and
 * pushes the result in one updateAppWidget call. onUpdate applies pending ratios before the base
 * class runs, and onDeleted drops ratio prefs for removed widgets.
 */
package com.evviro.i.widgets.pack.widgets.battery

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.BaseBatteryWidget

class Battery1 : BaseBatteryWidget() {

    companion object {
        private const val PERCENTAGE_FONT_SIZE = 280
        private const val STATUS_FONT_SIZE = 140
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"
    }

    override fun getWidgetIdentifier() = "Battery1"

    override fun getLayoutResourceId() = R.layout.battery1_layout

    override fun updateWidgetViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, batteryData: BatteryData) {
        val views = RemoteViews(context.packageName, getLayoutResourceId())

        // The ratio is applied before the content is set, on battery_group rather than on the
        // root.
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.battery_group)

        // A maximum of 100 lets the percentage be passed straight through, and false keeps the bar
        // determinate.
        views.setProgressBar(R.id.circular_progress, 100, batteryData.percentage, false)

        // The thresholds are strict: 75 gives widget_text, exactly 50 gives widget_accent, 21
        // gives accent, and 20 or less gives red.
        val deviceIconColor = when {
            batteryData.percentage > 50 -> ContextCompat.getColor(context, R.color.widget_text)
            batteryData.percentage > 20 -> ContextCompat.getColor(context, R.color.widget_accent)
            else -> ContextCompat.getColor(context, android.R.color.holo_red_light)
        }
        views.setInt(R.id.device_icon, "setColorFilter", deviceIconColor)

        // Create and set the percentage bitmap
        val percentageBitmap = createTextBitmap(
            context = context,
            text = "${batteryData.percentage}%",
            textSize = PERCENTAGE_FONT_SIZE,
            color = ContextCompat.getColor(context, R.color.widget_text),
            fontPath = FONT_PATH_MAINB
        )
        // The text goes into image views as bitmaps, so the asset fonts can be shown in the remote
        // layout.
        views.setImageViewBitmap(R.id.battery_percentage_image, percentageBitmap)

        val statusBitmap = createTextBitmap(
            context = context,
            text = batteryData.statusString,
            textSize = STATUS_FONT_SIZE,
            color = ContextCompat.getColor(context, R.color.widget_white),
            fontPath = FONT_PATH_MAINR
        )
        // The status uses batteryData.statusString as given, unlike the charging/discharging words
        // in the other battery widgets.
        views.setImageViewBitmap(R.id.battery_status_image, statusBitmap)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Clean up ratio prefs for the deleted widgets.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending ratios to these widgets.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }
}
