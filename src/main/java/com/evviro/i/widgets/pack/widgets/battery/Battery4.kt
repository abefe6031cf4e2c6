/*
 * Draws a battery widget whose views are all bitmaps. A 70dp disc shows a 30% white circle with an
 * opaque white segment rising from the bottom as the charge level grows. Beside it, tightly
 * cropped white text shows the percentage and a charging or discharging label. Rendering lives in
 * updateWidgetViews, an override that this class does not call itself. The lifecycle overrides
 * only store pending ratio preferences before the base onUpdate, redraw on option changes and
 * clear stored ratios on deletion. The drawing helpers sit in the companion object and keep no
 * state between calls.
 */
package com.evviro.i.widgets.pack.widgets.battery

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.BaseBatteryWidget

class Battery4 : BaseBatteryWidget() {

    companion object {
        /**
         * Passed straight to Paint.setTextSize, so these sizes are in pixels and do not scale with
         * screen density.
         */
        private const val PERCENTAGE_FONT_SIZE = 360
        private const val STATUS_FONT_SIZE = 140
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"

        /**
         * Top y of the fill: 0 at 100% or more, and height at 0% or less. Example: 140px at 25%
         * gives 140 - 35 = 105.
         */
        private fun calculateFillHeight(percentage: Int, height: Int): Int {
            val filledHeight = (height - height * percentage / 100.0f).toInt()
            return if (percentage >= 100) 0 else if (percentage <= 0) height else filledHeight
        }

        /**
         * The bitmap is a 70dp square, e.g. 140px at density 2. Returns null on any drawing error.
         */
        private fun createCircularProgressBitmap(context: Context, percentage: Int): Bitmap? {
            return try {
                val sizeDp = 70f
                val sizePx = (sizeDp * context.resources.displayMetrics.density).toInt()
                val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)

                val radius = sizePx / 2f
                val fillHeight = calculateFillHeight(percentage, sizePx)

                canvas.save()

                // 30% of 255 truncates to 76.
                val backgroundAlpha = (255 * 0.3).toInt()
                // Drawing inside an alpha layer makes the opaque white disc appear at 30% once the
                // layer is composited.
                canvas.saveLayerAlpha(0f, 0f, sizePx.toFloat(), sizePx.toFloat(), backgroundAlpha)

                val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    color = Color.WHITE
                }
                canvas.drawCircle(radius, radius, radius, backgroundPaint)

                // The first restore composites and pops the alpha layer, and the second pops the
                // earlier save, so the fill below draws at full opacity.
                canvas.restore()
                canvas.restore()

                // At 0% the fill is skipped, matching the empty clip that calculateFillHeight
                // would give.
                if (percentage > 0) {
                    canvas.save()

                    val circlePath = android.graphics.Path().apply {
                        addCircle(radius, radius, radius, android.graphics.Path.Direction.CW)
                    }
                    // Clipping to the circle and then to the band from fillHeight down leaves only
                    // their intersection. The full-circle draw therefore paints just the lower
                    // segment; at 50% on 140px that is y 70 to 140.
                    canvas.clipPath(circlePath)

                    canvas.clipRect(0f, fillHeight.toFloat(), sizePx.toFloat(), sizePx.toFloat())

                    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        style = Paint.Style.FILL
                        color = Color.WHITE
                    }
                    canvas.drawCircle(radius, radius, radius, fillPaint)

                    canvas.restore()
                }

                bitmap
            } catch (e: Exception) {
                Log.e("Battery4", "Error creating circular progress bitmap", e)
                null
            }
        }

        /**
         * Sizes the bitmap to the ink bounds from getTextBounds rather than the font's line
         * height, so the text is cropped tight. Any error returns a 1x1 transparent bitmap.
         */
        private fun createTextBitmap(context: Context, text: String, textSizeSp: Int, fontPath: String = FONT_PATH_MAINB): Bitmap {
            return try {
                val typeface = Typeface.createFromAsset(context.assets, fontPath)

                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    setTypeface(typeface)
                    setTextSize(textSizeSp.toFloat())
                    color = Color.WHITE
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                val rect = android.graphics.Rect()
                paint.getTextBounds(text, 0, text.length, rect)

                // maxOf(1, ...) keeps createBitmap from receiving zero, as happens with an empty
                // string.
                val width = maxOf(1, rect.width())
                val height = maxOf(1, rect.height())

                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                    // rect.left and rect.top are offsets from the drawing origin, with top
                    // negative above the baseline. Negating them moves the ink to the bitmap's
                    // top-left corner.
                    Canvas(this).drawText(text, (-rect.left).toFloat(), (-rect.top).toFloat(), paint)
                }
            } catch (e: Exception) {
                Log.e("Battery4", "Error creating text bitmap for $text", e)
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }
    }

    override fun getWidgetIdentifier(): String = "Battery4"

    override fun getLayoutResourceId(): Int = R.layout.battery4_layout

    override fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        batteryData: BatteryData
    ) {
        try {
            val views = RemoteViews(context.packageName, getLayoutResourceId())

            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            // Only isCharging picks the label. The status uses the regular font and the percentage
            // uses the bold one.
            val status = if (batteryData.isCharging) "charging" else "discharging"
            val statusBitmap = createTextBitmap(context, status, STATUS_FONT_SIZE, FONT_PATH_MAINR)
            val percentageBitmap = createTextBitmap(context, "${batteryData.percentage}%", PERCENTAGE_FONT_SIZE, FONT_PATH_MAINB)

            views.setImageViewBitmap(R.id.battery_status_image, statusBitmap)
            views.setImageViewBitmap(R.id.battery_percentage_image, percentageBitmap)

            // On a null result the call is skipped, so circular_progress keeps whatever the
            // freshly inflated layout defines.
            val circularProgressBitmap = createCircularProgressBitmap(context, batteryData.percentage)
            circularProgressBitmap?.let {
                views.setImageViewBitmap(R.id.circular_progress, it)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
            // getLogTag comes from the base class, unlike the fixed "Battery4" tag used in the
            // companion helpers.
            Log.d(getLogTag(), "Updated Battery4: ${batteryData.percentage}% $status")
        } catch (e: Exception) {
            Log.e(getLogTag(), "Error updating Battery4", e)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Pending ratios are stored before the base onUpdate runs, so anything it renders can
        // already use them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Redraws only the widget whose options changed.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Ratios are removed before the base deletion handling runs, the reverse of the order in
        // Battery3.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
}
