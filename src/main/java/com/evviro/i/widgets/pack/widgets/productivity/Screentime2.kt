/*
 * Draws the progress bars and text images for a screen-time widget with the LANDSCAPE_2_1 aspect
 * ratio from WidgetRatioUtils. It subclasses BaseScreentimeWidget and returns its layout, refresh
 * action, font sizes, font asset paths, bar size and aspect ratio from overrides. The segment bar
 * paints a background-colored bitmap, then lays social, productivity, entertainment and other
 * segments from the left, scaled so that together they span the used fraction of the limit. Text
 * is rendered into a bitmap sized to its glyph bounds. Each drawing method returns a fresh bitmap
 * and keeps no state between calls.
 */
package com.evviro.i.widgets.pack.widgets.productivity

import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import kotlin.math.min

class Screentime2 : BaseScreentimeWidget() {

    companion object {
        /**
         * Action string returned by getRefreshAction; its suffix distinguishes it from
         * Screentime1's action.
         */
        private const val ACTION_REFRESH_WIDGET = "com.evviro.i.widgets.pack.widgets.ACTION_REFRESH_SCREENTIME2"
        private const val TITLE_FONT_SIZE = 140
        private const val SCREENTIME_FONT_SIZE = 280
        private const val FONT_PATH_MAINR = "font/mainr.otf"
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        /**
         * Pixel size of every bar bitmap this class creates; segment widths are computed as
         * fractions of the 1000-pixel width.
         */
        private const val PROGRESS_BAR_WIDTH = 1000
        private const val PROGRESS_BAR_HEIGHT = 4
    }

    /**
     * Every override below returns a fixed value from the companion object, except getLayoutId and
     * getWidgetClass, which return this widget's resource and class.
     */
    override fun getLayoutId(): Int = R.layout.screentime2_layout

    override fun getWidgetClass(): Class<out AppWidgetProvider> = Screentime2::class.java

    override fun getRefreshAction(): String = ACTION_REFRESH_WIDGET

    override fun getTitleFontSize(): Int = TITLE_FONT_SIZE

    override fun getScreentimeFontSize(): Int = SCREENTIME_FONT_SIZE

    override fun getTitleFontPath(): String = FONT_PATH_MAINR

    override fun getScreentimeFontPath(): String = FONT_PATH_MAINB

    override fun getProgressBarWidth(): Int = PROGRESS_BAR_WIDTH

    override fun getProgressBarHeight(): Int = PROGRESS_BAR_HEIGHT
    
    /**
     * Only this class overrides getAspectRatio; the value is passed to the base class unchanged.
     */
    override fun getAspectRatio(): WidgetRatioUtils.AspectRatio = WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1
    
    /**
     * Returns a bar painted entirely in the accent color and independent of any times.
     */
    override fun createEmptyProgressBarBitmap(context: Context): Bitmap {
        val bitmap = Bitmap.createBitmap(getProgressBarWidth(), getProgressBarHeight(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        val accentColor = ContextCompat.getColor(context, R.color.screentime_accent)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accentColor
            style = Paint.Style.FILL
        }
        
        canvas.drawRect(0f, 0f, getProgressBarWidth().toFloat(), getProgressBarHeight().toFloat(), paint)
        
        return bitmap
    }
    
    override fun createMultiSegmentProgressBar(
        context: Context,
        socialTime: Long,
        productivityTime: Long,
        entertainmentTime: Long,
        otherTime: Long,
        totalTime: Long,
        limitTime: Long
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(getProgressBarWidth(), getProgressBarHeight(), Bitmap.Config.ARGB_8888)
        
        val canvas = Canvas(bitmap)
        
        val socialColor = ContextCompat.getColor(context, R.color.screentime_social)
        val productivityColor = ContextCompat.getColor(context, R.color.screentime_productivity)
        val entertainmentColor = ContextCompat.getColor(context, R.color.screentime_entertainment)
        val otherColor = ContextCompat.getColor(context, R.color.screentime_other)
        val backgroundColor = ContextCompat.getColor(context, R.color.widget_background_light)
        
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = backgroundColor
            style = Paint.Style.FILL
        }
        canvas.drawRect(0f, 0f, getProgressBarWidth().toFloat(), getProgressBarHeight().toFloat(), paint)
        
        // Zero total or zero limit leaves only the background and keeps the divisions below from
        // using a zero limit. Negative inputs give a negative or blocked width and draw no
        // segments.
        if (totalTime == 0L || limitTime == 0L) {
            return bitmap
        }
        
        // Used share of the limit, capped at 1. With totalTime 90 and limitTime 60 the ratio is
        // 1.5, capped to 1, so progressWidth is the full 1000 pixels.
        val progressFraction = minOf(totalTime.toFloat() / limitTime.toFloat(), 1.0f)
        val progressWidth = progressFraction * getProgressBarWidth()
        
        if (totalTime > 0 && progressWidth > 0f) {
            // Ratios are taken against totalTime, so a category's width is its share of the filled
            // prefix, not of the limit. With entertainment 45 out of 90 and progressWidth 1000,
            // the segment is 500 wide.
            val socialRatio = socialTime.toFloat() / totalTime.toFloat()
            val productivityRatio = productivityTime.toFloat() / totalTime.toFloat()
            val entertainmentRatio = entertainmentTime.toFloat() / totalTime.toFloat()
            val otherRatio = otherTime.toFloat() / totalTime.toFloat()
            
            // Running x position of the next segment's left edge; each drawn segment advances it
            // by its width.
            var currentPosition = 0f
            
            if (socialTime > 0 && socialRatio > 0f && currentPosition < progressWidth) {
                val segmentWidth = socialRatio * progressWidth
                // Width is clamped to what is left of progressWidth, so categories summing to more
                // than totalTime cannot push drawing past the filled prefix. A category with zero
                // time is skipped by the checks above and takes no space.
                val actualWidth = min(segmentWidth, progressWidth - currentPosition)
                if (actualWidth > 0f) {
                    val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = socialColor
                        style = Paint.Style.FILL
                    }
                    canvas.drawRect(currentPosition, 0f, currentPosition + actualWidth, getProgressBarHeight().toFloat(), segmentPaint)
                    currentPosition += actualWidth
                }
            }
            
            if (productivityTime > 0 && productivityRatio > 0f && currentPosition < progressWidth) {
                val segmentWidth = productivityRatio * progressWidth
                val actualWidth = min(segmentWidth, progressWidth - currentPosition)
                if (actualWidth > 0f) {
                    val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = productivityColor
                        style = Paint.Style.FILL
                    }
                    canvas.drawRect(currentPosition, 0f, currentPosition + actualWidth, getProgressBarHeight().toFloat(), segmentPaint)
                    currentPosition += actualWidth
                }
            }
            
            if (entertainmentTime > 0 && entertainmentRatio > 0f && currentPosition < progressWidth) {
                val segmentWidth = entertainmentRatio * progressWidth
                val actualWidth = min(segmentWidth, progressWidth - currentPosition)
                if (actualWidth > 0f) {
                    val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = entertainmentColor
                        style = Paint.Style.FILL
                    }
                    canvas.drawRect(currentPosition, 0f, currentPosition + actualWidth, getProgressBarHeight().toFloat(), segmentPaint)
                    currentPosition += actualWidth
                }
            }
            
            // Final segment; currentPosition is not updated after it since nothing later depends
            // on it.
            if (otherTime > 0 && otherRatio > 0f && currentPosition < progressWidth) {
                val segmentWidth = otherRatio * progressWidth
                val actualWidth = min(segmentWidth, progressWidth - currentPosition)
                if (actualWidth > 0f) {
                    val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = otherColor
                        style = Paint.Style.FILL
                    }
                    canvas.drawRect(currentPosition, 0f, currentPosition + actualWidth, getProgressBarHeight().toFloat(), segmentPaint)
                }
            }
        }

        // Time over the limit is drawn after the progress end, capped at half the bar width
        val bleedFactor = totalTime.toFloat() / limitTime.toFloat() - 1.0f
        if (bleedFactor > 0f) {
            val bleedWidth = bleedFactor.coerceAtMost(0.5f) * getProgressBarWidth()
            if (bleedWidth > 0f && progressWidth < getProgressBarWidth()) {
                val bleedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = otherColor
                    style = Paint.Style.FILL
                }
                canvas.drawRect(progressWidth, 0f, min(progressWidth + bleedWidth, getProgressBarWidth().toFloat()), getProgressBarHeight().toFloat(), bleedPaint)
            }
        }
        return bitmap
    }
    
    /**
     * Measures the text with the given font, size and color, then draws it into a bitmap exactly
     * as large as its bounds. Both sides are forced to at least 1 because Bitmap.createBitmap
     * rejects zero sizes, for example for an empty string.
     */
    override fun createTextBitmap(context: Context, text: String, textSize: Int, textColor: Int, fontPath: String): Bitmap {
        return try {
            // Typeface.createFromAsset runs on every call. Its failure, or any other exception
            // below, results in a blank 1 by 1 bitmap.
            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = textColor
                isSubpixelText = true
                isFilterBitmap = true
            }
            
            val bounds = Rect()
            textPaint.getTextBounds(text, 0, text.length, bounds)
            
            val bitmap = Bitmap.createBitmap(
                maxOf(1, bounds.width()),
                maxOf(1, bounds.height()),
                Bitmap.Config.ARGB_8888
            )
            
            val canvas = Canvas(bitmap)
            // Bounds are measured around a baseline at y = 0, so top is usually negative. Drawing
            // at (-left, -top) places the baseline at the glyphs' height and the leftmost ink at x
            // = 0.
            val x = -bounds.left.toFloat()
            val y = -bounds.top.toFloat()
            canvas.drawText(text, x, y, textPaint)
            
            bitmap
        } catch (e: Exception) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }
}
