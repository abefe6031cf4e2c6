/*
 * Shows the battery as a horizontal progress bar plus the percentage and a charging/discharging
 * word, drawn with asset fonts into bitmaps cropped to the glyph bounds. When the widget is set to
 * a fixed ratio, padding on the root keeps the content at 2 wide by 1 tall; otherwise the padding
 * is zeroed. Bitmap caching is off, so each update draws fresh bitmaps. onUpdate applies pending
 * ratios, starts the monitor service and redraws each id through updateWidget, and deletion
 * removes the ratio prefs.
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

class Battery11 : BaseBatteryWidget() {

    companion object {
        private const val PERCENTAGE_FONT_SIZE = 280
        private const val STATUS_FONT_SIZE = 140
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"
        private const val TAG = "Battery11"
    }

    override val enableBitmapCaching: Boolean
        get() = false

    override fun getWidgetIdentifier() = "Battery11"

    override fun getLayoutResourceId() = R.layout.battery11_layout

    /**
     * Measures the text's ink bounds and draws it white into a bitmap of exactly that size. On any
     * failure, such as a missing font asset, it logs and returns a 1x1 blank bitmap.
     */
    private fun createTextBitmapFontImageView(context: Context, text: String, textSize: Int, fontPath: String): Bitmap {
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

            // max(1, …) keeps empty-bounds text from requesting a zero-sized bitmap, which
            // createBitmap rejects.
            val bitmap = Bitmap.createBitmap(
                max(1, textBounds.width()),
                max(1, textBounds.height()),
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bitmap)
            // Shifting by the negated bounds puts the glyphs' top-left at the bitmap's origin.
            canvas.drawText(text, -textBounds.left.toFloat(), -textBounds.top.toFloat(), textPaint)

            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap for '$text'", e)
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    override fun updateWidgetViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, batteryData: BatteryData) {
        try {
            val views = RemoteViews(context.packageName, getLayoutResourceId())

            // The 2f and 1f arguments ask for a width twice the height; the resulting dimensions
            // are applied as padding on widget_root, not as a view size.
            if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
                val dimensions = WidgetRatioUtils.enforceCustomRatio(
                    context, appWidgetManager, appWidgetId, 2f, 1f
                )
                WidgetRatioUtils.applyRatioPadding(views, R.id.widget_root, dimensions)
            } else {
                // Zeroes the root padding when the ratio isn't fixed, so the content fills the
                // widget.
                views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
            }

            val statusText = if (batteryData.isCharging) "charging" else "discharging"
            val percentageBitmap = createTextBitmapFontImageView(context, "${batteryData.percentage}%", PERCENTAGE_FONT_SIZE, FONT_PATH_MAINB)
            val statusBitmap = createTextBitmapFontImageView(context, statusText, STATUS_FONT_SIZE, FONT_PATH_MAINR)

            views.setImageViewBitmap(R.id.battery_percentage_image, percentageBitmap)
            views.setImageViewBitmap(R.id.battery_status_image, statusBitmap)
            // A maximum of 100 lets the percentage be used directly, and false keeps the bar
            // determinate.
            views.setProgressBar(R.id.progress_bar, 100, batteryData.percentage, false)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Updated widget $appWidgetId: ${batteryData.percentage}% $statusText")

        } catch (e: Exception) {
            // Failures are logged only, so the widget keeps whatever it last showed.
            Log.e(TAG, "Error updating widget views", e)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // The service is started on each onUpdate, and each widget is redrawn here directly
        // instead of through super.onUpdate.
        startBatteryMonitorService(context)
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // Redraws on any size change so the fixed-ratio padding is recomputed; newOptions itself
        // is not read.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Clean up ratio prefs for the deleted widgets.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
}
