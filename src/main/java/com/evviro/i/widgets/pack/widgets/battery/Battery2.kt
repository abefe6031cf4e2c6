/*
 * Draws the phone battery level and status text as bitmaps, fills a progress bar and opens the
 * power usage screen on tap. BaseBatteryWidget calls updateWidgetViews with the current
 * BatteryData. Stored ratio preferences are applied to the widgets before each update and removed
 * when widgets are deleted.
 */
package com.evviro.i.widgets.pack.widgets.battery

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.BaseBatteryWidget

class Battery2 : BaseBatteryWidget() {

    override fun getWidgetIdentifier() = "Battery2"
    override fun getLayoutResourceId() = R.layout.battery2_layout

    companion object {
        private const val PERCENTAGE_FONT_SIZE = 280
        private const val STATUS_FONT_SIZE = 140
        private const val FONT_PATH_MAINR = "font/mainr.otf"
        private const val FONT_PATH_MAINB = "font/mainb.otf"
    }

    override fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        batteryData: BaseBatteryWidget.BatteryData
    ) {
        // applyUserPreference gets these same views and widget id, so its changes go out with the
        // single updateAppWidget call at the end.
        val views = RemoteViews(context.packageName, getLayoutResourceId())

        // --- RATIO LOGIC ---
        WidgetRatioUtils.applyUserPreference(
            context, views, appWidgetManager, appWidgetId, R.id.widget_root
        )

        // Create percentage bitmap
        val percentageText = "${batteryData.percentage}%"
        val textColor = Color.WHITE
        // The percentage uses the bold font at 280 and the status line the regular font at 140,
        // both in white. Example: 64 renders as "64%".
        val percentageBitmap = createTextBitmap(context, percentageText, PERCENTAGE_FONT_SIZE, textColor, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.battery_percentage_image, percentageBitmap)

        // Create status bitmap
        val statusBitmap = createTextBitmap(context, batteryData.statusString, STATUS_FONT_SIZE, textColor, FONT_PATH_MAINR)
        views.setImageViewBitmap(R.id.battery_status_image, statusBitmap)

        // Update progress bar
        views.setProgressBar(R.id.progress_bar, 100, batteryData.percentage, false)

        // Set click intent
        val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
        // Using the widget id as the request code keeps each instance's PendingIntent distinct.
        val pendingIntent = PendingIntent.getActivity(
            context, appWidgetId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Ratio entries for the deleted ids are removed before the base class handles the
        // deletion.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Pending ratios are applied before super.onUpdate, so they are already in place when the
        // base class runs its update.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }
}
