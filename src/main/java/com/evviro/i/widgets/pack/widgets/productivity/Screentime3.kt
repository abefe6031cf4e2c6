/*
 * Supplies one screen-time widget variant's layout, refresh action, fonts, sizes and colors to
 * BaseScreentimeWidget, and draws the bitmaps that variant shows. The three create methods each
 * return a fresh ARGB_8888 bitmap: a plain rounded bar in the accent color, a usage bar split into
 * colored category segments, and a tightly cropped image of a text string in an asset font. The
 * bars are a fixed 1000 px wide, while their height, corner radius and the text size are given in
 * dp and scaled by the display density on each call.
 */
package com.evviro.i.widgets.pack.widgets.productivity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.R

class Screentime3 : BaseScreentimeWidget() {

    override fun getLayoutId() = R.layout.screentime3_layout
    override fun getRefreshAction() = "com.evviro.i.widgets.pack.widgets.ACTION_REFRESH_SCREENTIME3"
    
    /**
     * Title and screen-time text both report the same size, taken from TEXT_SIZE_DP.
     */
    override fun getTitleFontSize() = TEXT_SIZE_DP.toInt()
    override fun getScreentimeFontSize() = TEXT_SIZE_DP.toInt()
    override fun getTitleFontPath() = FONT_PATH_MAINR
    override fun getScreentimeFontPath() = FONT_PATH_MAINB
    
    /**
     * The bar width is a raw pixel count and is never multiplied by density, unlike the bar
     * height.
     */
    private val progressBarWidth = PROGRESS_BAR_WIDTH
    override fun getProgressBarWidth() = progressBarWidth
    override fun getProgressBarHeight() = PROGRESS_BAR_HEIGHT_DP.toInt()
    
    /**
     * Branch order matters: zero usage wins regardless of percentage, and 100 is tested before 80,
     * so 85 gives the entertainment color, 120 gives the other color and 50 gives blue.
     */
    override fun getScreentimeTextColor(context: Context, totalUsageMillis: Long, percentage: Int): Int {
        return when {
            totalUsageMillis == 0L -> ContextCompat.getColor(context, R.color.widget_accent_blue)
            percentage >= 100 -> ContextCompat.getColor(context, R.color.screentime_other)
            percentage >= 80 -> ContextCompat.getColor(context, R.color.screentime_entertainment)
            else -> ContextCompat.getColor(context, R.color.widget_accent_blue)
        }
    }

    override fun createEmptyProgressBarBitmap(context: Context): Bitmap {
        // Height and radius are converted from dp to px, e.g. at density 2.75 the bar is 165 px
        // tall with a 44 px corner radius.
        val height = (PROGRESS_BAR_HEIGHT_DP * context.resources.displayMetrics.density).toInt()
        val cornerRadius = CORNER_RADIUS_DP * context.resources.displayMetrics.density
        
        val bitmap = Bitmap.createBitmap(progressBarWidth, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.screentime_accent)
            style = Paint.Style.FILL
        }
        
        canvas.drawRoundRect(RectF(0f, 0f, progressBarWidth.toFloat(), height.toFloat()), cornerRadius, cornerRadius, paint)
        return bitmap
    }

    override fun createMultiSegmentProgressBar(
        context: Context,
        socialMs: Long,
        productivityMs: Long,
        entertainmentMs: Long,
        otherMs: Long,
        totalUsageMs: Long,
        screentimeLimitMs: Long
    ): Bitmap {
        val height = (PROGRESS_BAR_HEIGHT_DP * context.resources.displayMetrics.density).toInt()
        val cornerRadius = CORNER_RADIUS_DP * context.resources.displayMetrics.density
        
        val bitmap = Bitmap.createBitmap(progressBarWidth, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val socialColor = ContextCompat.getColor(context, R.color.screentime_social)
        val productivityColor = ContextCompat.getColor(context, R.color.screentime_productivity)
        val entertainmentColor = ContextCompat.getColor(context, R.color.screentime_entertainment)
        val backgroundColor = ContextCompat.getColor(context, R.color.widget_background_light)
        val otherColor = ContextCompat.getColor(context, R.color.screentime_other)

        // Segments are drawn as plain rectangles; clipping to this rounded rectangle is what
        // rounds the bar's ends. The save here is undone by the restore on the early return or
        // after the segments.
        val clipRect = RectF(0f, 0f, progressBarWidth.toFloat(), height.toFloat())
        val clipPath = Path().apply {
            addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(clipPath)
        
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = backgroundColor
            style = Paint.Style.FILL
        }
        // The background fills the whole bar before the early return, so a bar with no usage or no
        // limit shows only the background.
        canvas.drawRect(0f, 0f, progressBarWidth.toFloat(), height.toFloat(), bgPaint)

        // This check also prevents the division by zero in the next step.
        if (totalUsageMs == 0L || screentimeLimitMs == 0L) {
            canvas.restore()
            return bitmap
        }

        // Usage is a fraction of the limit, e.g. 3 h used of a 2 h limit gives 1.5, clamped to 1,
        // so the used part spans all 1000 px.
        val usagePercentage = totalUsageMs.toFloat() / screentimeLimitMs.toFloat()
        val clampedPercentage = if (usagePercentage > 1f) 1f else usagePercentage
        val usageWidth = progressBarWidth * clampedPercentage

        if (totalUsageMs > 0 && usageWidth > 0) {
            // Each category takes its share of the used width, e.g. 1 h of social in 3 h total
            // with a used width of 1000 px gives about 333 px.
            val socialWidth = socialMs.toFloat() * usageWidth / totalUsageMs.toFloat()
            val productivityWidth = productivityMs.toFloat() * usageWidth / totalUsageMs.toFloat()
            val entertainmentWidth = entertainmentMs.toFloat() * usageWidth / totalUsageMs.toFloat()
            val otherWidth = otherMs.toFloat() * usageWidth / totalUsageMs.toFloat()

            // Segments are laid left to right in a fixed order (social, productivity,
            // entertainment, other). Each is trimmed to the width still left before usageWidth, so
            // the segments together never run past the used part.
            var currentX = 0f

            if (socialMs > 0 && socialWidth > 0 && currentX < usageWidth) {
                val actualWidth = maxOf(0f, minOf(socialWidth, usageWidth - currentX))
                if (actualWidth > 0) {
                    val socialPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = socialColor
                        style = Paint.Style.FILL
                    }
                    canvas.drawRect(currentX, 0f, currentX + actualWidth, height.toFloat(), socialPaint)
                    currentX += actualWidth
                }
            }

            if (productivityMs > 0 && productivityWidth > 0 && currentX < usageWidth) {
                val actualWidth = maxOf(0f, minOf(productivityWidth, usageWidth - currentX))
                if (actualWidth > 0) {
                    val productivityPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = productivityColor
                        style = Paint.Style.FILL
                    }
                    canvas.drawRect(currentX, 0f, currentX + actualWidth, height.toFloat(), productivityPaint)
                    currentX += actualWidth
                }
            }

            if (entertainmentMs > 0 && entertainmentWidth > 0 && currentX < usageWidth) {
                val actualWidth = maxOf(0f, minOf(entertainmentWidth, usageWidth - currentX))
                if (actualWidth > 0) {
                    val entertainmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = entertainmentColor
                        style = Paint.Style.FILL
                    }
                    canvas.drawRect(currentX, 0f, currentX + actualWidth, height.toFloat(), entertainmentPaint)
                    currentX += actualWidth
                }
            }

            if (otherMs > 0 && otherWidth > 0 && currentX < usageWidth) {
                val actualWidth = maxOf(0f, minOf(otherWidth, usageWidth - currentX))
                if (actualWidth > 0) {
                    val otherPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = otherColor
                        style = Paint.Style.FILL
                    }
                    canvas.drawRect(currentX, 0f, currentX + actualWidth, height.toFloat(), otherPaint)
                }
            }
        }

        // The clip is restored here so the next drawing step is not confined by the bar's clip.
        canvas.restore()

        // Usage beyond the limit is drawn after the used part, at most half the bar wide
        val overtimePercentage = usagePercentage - 1f
        if (overtimePercentage > 0) {
            // The visible overtime width is capped at half the bar, e.g. an overtime fraction of
            // 0.7 gives 500 px and 0.3 gives 300 px.
            val overtimeVisibleWidth = progressBarWidth * (if (overtimePercentage > 0.5f) 0.5f else overtimePercentage)
            
            if (overtimeVisibleWidth > 0 && usageWidth < progressBarWidth) {
                canvas.save()
                val overtimeClipRect = RectF(usageWidth, 0f, 
                    minOf(usageWidth + overtimeVisibleWidth, progressBarWidth.toFloat()), 
                    height.toFloat())
                val overtimeClipPath = Path().apply {
                    addRoundRect(overtimeClipRect, cornerRadius, cornerRadius, Path.Direction.CW)
                }
                // The overtime area gets its own rounded clip, covering only its span from
                // usageWidth.
                canvas.clipPath(overtimeClipPath)
                
                val overtimePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = otherColor
                    style = Paint.Style.FILL
                }
                canvas.drawRect(usageWidth, 0f, 
                    minOf(usageWidth + overtimeVisibleWidth, progressBarWidth.toFloat()), 
                    height.toFloat(), overtimePaint)
                
                canvas.restore()
            }
        }

        return bitmap
    }

    override fun createTextBitmap(context: Context, text: String, textSizeSp: Int, color: Int, fontAssetPath: String): Bitmap {
        // The text size comes from TEXT_SIZE_DP scaled by density, and the typeface is loaded from
        // the given asset path on every call.
        val textSizeDp = TEXT_SIZE_DP
        
        return try {
            val textSizePx = textSizeDp * context.resources.displayMetrics.density

            val typeface = Typeface.createFromAsset(context.assets, fontAssetPath)
            
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSizePx
                this.color = color
                isSubpixelText = true
                isFilterBitmap = true
                isDither = true
            }

            val bounds = Rect()
            // getTextBounds returns the ink box relative to the baseline origin, where top is
            // usually negative. Drawing at (-left, -top) moves the ink's top-left corner to (0,
            // 0), so the bitmap fits the glyphs exactly.
            paint.getTextBounds(text, 0, text.length, bounds)
            // Bitmap.createBitmap rejects zero sizes, so empty text, whose bounds are empty, still
            // gets a 1x1 bitmap.
            val bitmapWidth = maxOf(1, bounds.width())
            val bitmapHeight = maxOf(1, bounds.height())
            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val x = -bounds.left.toFloat()
            val y = -bounds.top.toFloat()
            canvas.drawText(text, x, y, paint)
            bitmap
        } catch (e: Exception) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    override fun getWidgetClass() = Screentime3::class.java

    companion object {
        private const val ACTION_REFRESH_WIDGET =
            "com.evviro.i.widgets.pack.widgets.ACTION_REFRESH_SCREENTIME3"
        private const val FONT_PATH_MAINR = "font/mainr.otf"
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        /**
         * Corner radius, bar height and text size are in dp and are multiplied by density where
         * they are used.
         */
        private const val CORNER_RADIUS_DP = 16f
        private const val PROGRESS_BAR_HEIGHT_DP = 60f
        /**
         * Bar width is in pixels and is used as is for the bitmap width and for every segment
         * calculation.
         */
        private const val PROGRESS_BAR_WIDTH = 1000
        private const val TEXT_SIZE_DP = 50f
    }
}
