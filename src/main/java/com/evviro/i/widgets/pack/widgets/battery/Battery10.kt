/*
 * Shows the battery as a status word, a percentage and a row of five sticks, each filled or empty,
 * with the base class's bitmap caching switched off. Text is drawn with asset fonts into bitmaps
 * cropped to the glyph bounds. onUpdate applies pending ratios, starts the battery monitor
 * service, and redraws every given widget through updateWidget without calling super. A size or
 * options change redraws that one widget, and deletion removes its ratio prefs.
 */
package com.evviro.i.widgets.pack.widgets.battery

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.BaseBatteryWidget

import kotlin.math.max

class Battery10 : BaseBatteryWidget() {

    companion object {
        private const val STATUS_FONT_SIZE = 120
        private const val PERCENTAGE_FONT_SIZE = 200
        /**
         * Each stick stands for 20 percent, so five sticks cover 0 to 100.
         */
        private const val TOTAL_STICKS = 5
        private const val TAG = "Battery10"
        private const val FONT_PATH_MAINR = "font/mainr.otf"
        private const val FONT_PATH_MAINB = "font/mainb.otf"
    }

    override val enableBitmapCaching: Boolean
        get() = false // Disable caching for Battery10

    override fun getWidgetIdentifier() = "Battery10"

    override fun getLayoutResourceId() = R.layout.battery10_layout

    /**
     * Measures the exact ink bounds of the text and sizes the bitmap to them. For a failure such
     * as a missing font asset, it logs and returns a 1x1 blank bitmap, so the caller always has an
     * image to set.
     */
    private fun createCustomTextBitmap(context: Context, text: String, textSize: Int, fontPath: String): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = Color.WHITE
                isSubpixelText = true
                isFilterBitmap = true
            }

            val textBounds = Rect()
            textPaint.getTextBounds(text, 0, text.length, textBounds)

            // max(1, …) keeps the size valid for text with empty bounds, such as an empty string,
            // since createBitmap rejects a zero width or height.
            val bitmap = Bitmap.createBitmap(
                max(1, textBounds.width()),
                max(1, textBounds.height()),
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bitmap)
            // Offsetting by the negated bounds moves the glyphs' top-left to 0,0; for bounds left
            // 3, top -150, the baseline is drawn at x -3, y 150.
            canvas.drawText(text, -textBounds.left.toFloat(), -textBounds.top.toFloat(), textPaint)

            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap for '$text'", e)
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    override fun updateWidgetViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, batteryData: BatteryData) {
        // Any failure is logged and skips this update, leaving the widget showing its previous
        // content.
        try {
            val views = RemoteViews(context.packageName, getLayoutResourceId())

            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            // The status comes only from isCharging, so full or unknown states also read as
            // "discharging".
            val statusText = if (batteryData.isCharging) "charging" else "discharging"
            val statusBitmap = createCustomTextBitmap(context, statusText, STATUS_FONT_SIZE, FONT_PATH_MAINR)
            val percentageBitmap = createCustomTextBitmap(context, "${batteryData.percentage}%", PERCENTAGE_FONT_SIZE, FONT_PATH_MAINB)

            views.setImageViewBitmap(R.id.battery_status, statusBitmap)
            views.setImageViewBitmap(R.id.battery_percentage, percentageBitmap)

            // Clears the container first, so the five sticks added below replace what the layout
            // holds rather than being appended to it.
            views.removeAllViews(R.id.sticks_container)
            for (i in 0 until TOTAL_STICKS) {
                // Stick i fills when the percentage reaches (5 - i) * 20: at 65% the thresholds
                // 100, 80, 60, 40, 20 fill the last three sticks; below 20% none fill.
                val stickLayout = if (batteryData.percentage >= (TOTAL_STICKS - i) * 20) {
                    R.layout.battery_stick_horizontal_filled
                } else {
                    R.layout.battery_stick_horizontal_empty
                }

                val stickRemoteViews = RemoteViews(context.packageName, stickLayout)
                views.addView(R.id.sticks_container, stickRemoteViews)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Updated widget $appWidgetId: ${batteryData.percentage}%")

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget views", e)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending ratios to these widgets.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // The service is started on every onUpdate, before the widgets are redrawn.
        startBatteryMonitorService(context)

        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // newOptions is not read; the redraw gets the current size through the ratio utilities.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Clean up ratio prefs for the deleted widgets.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
}
