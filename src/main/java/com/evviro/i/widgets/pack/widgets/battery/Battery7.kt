package com.evviro.i.widgets.pack.widgets.battery

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.BaseBatteryWidget

@Suppress("SameParameterValue", "DEPRECATION")
class Battery7 : BaseBatteryWidget() {

    override fun getLayoutResourceId(): Int = R.layout.battery7_layout

    override fun getWidgetIdentifier(): String = "Battery7"

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // Rebuild RemoteViews so the custom ratio override is applied again
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun updateWidgetViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, batteryData: BatteryData) {
        try {
            val views = RemoteViews(context.packageName, getLayoutResourceId())

            // Apply user-defined ratio override (or revert to default if none)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId,
                R.id.widget_root)

            // Create bitmap for status text with custom font
            val statusText = if (batteryData.isCharging) "charging" else "discharging"
            // The font sizes are raw pixels with no density scaling, so the text is 140 px and 360
            // px on every screen.
            val statusBitmap = createTextBitmap(context, statusText, STATUS_FONT_SIZE, FONT_PATH_MAINR)

            // Create bitmap for percentage text with custom font
            val percentageText = "${batteryData.percentage}%"
            val percentageBitmap = createTextBitmap(context, percentageText, PERCENTAGE_FONT_SIZE, FONT_PATH_MAINB)

            // Set the text bitmaps
            views.setImageViewBitmap(R.id.battery_status_image, statusBitmap)
            views.setImageViewBitmap(R.id.battery_percentage_image, percentageBitmap)

            val progressBitmap = createAppleProgressBitmap(context, batteryData.percentage)
            // On a null result the ImageView is left with whatever the layout gives it.
            progressBitmap?.let {
                views.setImageViewBitmap(R.id.apple_progress, it)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(getLogTag(), "Updated Battery7: ${batteryData.percentage}% $statusText")
        } catch (e: Exception) {
            Log.e(getLogTag(), "Error updating Battery7", e)
        }
    }

    companion object {
        // Font paths - change these to switch fonts
        private const val FONT_PATH_MAINR = "font/mainr.otf"
        private const val FONT_PATH_MAINB = "font/mainb.otf"

        // Font sizes - adjust these to change text size
        private const val STATUS_FONT_SIZE = 140
        private const val PERCENTAGE_FONT_SIZE = 360

        // Apple icon display dimensions in dp (actual rendered size on widget)
        private const val APPLE_WIDTH_DP = 54.04f
        /**
         * At density 3.0 these give a 162 x 204 px bitmap, because the values are truncated by
         * toInt.
         */
        private const val APPLE_HEIGHT_DP = 68.15f

        /**
         * Create a bitmap from text using the specified font
         * @param context Application context
         * @param text Text to render
         * @param fontSize Font size in pixels
         * @param fontPath Asset path to the font file (e.g., "font/chinese.ttf")
         * @return Bitmap with the rendered text
         */
        private fun createTextBitmap(context: Context, text: String, fontSize: Int, fontPath: String = FONT_PATH_MAINB): Bitmap {
            try {
                // Load the custom font
                val typeface = Typeface.createFromAsset(context.assets, fontPath)

                // Measure text to create appropriately sized bitmap
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    textSize = fontSize.toFloat()
                    color = Color.WHITE
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)

                val width = bounds.width().coerceAtLeast(1)
                val height = bounds.height().coerceAtLeast(1)

                // Create bitmap and draw text
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)

                // Draw text adjusting for bounds offset
                val x = -bounds.left.toFloat()
                val y = -bounds.top.toFloat()
                canvas.drawText(text, x, y, paint)

                return bitmap
            }
            catch (e: Exception) {
                Log.e("Battery7", "Error creating text bitmap for $text", e)
                // Return a 1x1 bitmap as fallback
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }

        /**
         * Create a progressive bitmap that fills Apple icon from bottom to top based on battery percentage
         * Uses two-pass approach: translucent background + bright fill from bottom
         */
        private fun createAppleProgressBitmap(context: Context, percentage: Int): Bitmap? {
            try {
                val density = context.resources.displayMetrics.density
                val appleWidth = (APPLE_WIDTH_DP * density).toInt()
                val appleHeight = (APPLE_HEIGHT_DP * density).toInt()

                val bitmap = Bitmap.createBitmap(appleWidth, appleHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)

                // Load the Apple drawable
                val appleDrawable = ContextCompat.getDrawable(context, R.drawable.ic_apple)
                // Returning null skips the progress image entirely; see the let in
                // updateWidgetViews.
                if (appleDrawable == null) {
                    Log.e("Battery7", "Failed to load apple drawable")
                    return null
                }

                appleDrawable.setBounds(0, 0, appleWidth, appleHeight)

                // Calculate fill height
                val fillHeight = calculateFillHeight(percentage, appleHeight)

                // PASS 1: Draw the whole Apple in white on a layer with ~30% alpha (76/255)
                canvas.save()
                // This pushes a second save on top of canvas.save(). 76/255 is about 30% opacity,
                // applied when the layer is composited back.
                canvas.saveLayerAlpha(0f, 0f, appleWidth.toFloat(), appleHeight.toFloat(), 76)
                val backgroundApple = ContextCompat.getDrawable(context, R.drawable.ic_apple)
                backgroundApple?.setBounds(0, 0, appleWidth, appleHeight)
                // SRC_IN with white keeps the icon's alpha as the shape and makes every visible
                // pixel white.
                backgroundApple?.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                backgroundApple?.draw(canvas)
                backgroundApple?.clearColorFilter()
                canvas.restore()
                // Two restores match the two saves. The first one composites the translucent layer
                // onto the bitmap.
                canvas.restore()

                // PASS 2: Draw bright white Apple only in the filled portion (from bottom to top)
                if (percentage > 0) {
                    canvas.save()
                    // The clip runs from fillHeight down to the bottom, so the bright part grows
                    // upward. For example, with a height of 204 at 25%, rows 153 to 203 (51 px)
                    // are bright.
                    canvas.clipRect(0, fillHeight, appleWidth, appleHeight)
                    val brightApple = ContextCompat.getDrawable(context, R.drawable.ic_apple)
                    brightApple?.setBounds(0, 0, appleWidth, appleHeight)
                    // Make the drawable pure white (not transparent/glassy)
                    brightApple?.apply {
                        colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    }
                    brightApple?.draw(canvas)

                    brightApple?.clearColorFilter()
                    canvas.restore()
                }

                return bitmap
            }
            catch (e: Exception) {
                Log.e("Battery7", "Error creating apple progress bitmap", e)
                return null
            }
        }

        private fun calculateFillHeight(percentage: Int, appleHeight: Int): Int {
            // This value is the y offset in pixels from the top where the fill begins. For
            // example, 204 - 204 * 37 / 100 = 128.52, which truncates to 128.
            val fillHeight = (appleHeight - appleHeight * percentage / 100.0f).toInt()

            // Full and empty batteries are clamped to the icon edges
            val progressRatio = when {
                // Values of 100 or more fill the whole icon, and values of 0 or less fill nothing.
                // This keeps out-of-range percentages inside the bitmap.
                percentage >= 100 -> 0
                percentage <= 0 -> appleHeight // Nothing filled at 0%
                else -> fillHeight
            }
            return progressRatio
        }
    }
}
