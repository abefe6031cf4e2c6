/*
 * Draws a hybrid clock widget for the hybrid_clock6 layout as three bitmaps in an asset font: the
 * time, the two-digit day of month and the uppercased short weekday. Each base-class update runs
 * updateWidgetViews, which computes pixel text sizes in getResponsiveFontSizes and renders each
 * string with createTextBitmap. The size fractions here are 0.50, so a size reaches the width cap
 * only in wider shapes. createTextBitmap also accepts an optional container width that widens the
 * bitmap and centres the text inside it.
 */
package com.evviro.i.widgets.pack.widgets.hybrid

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.widget.RemoteViews

import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.BaseClockWidget

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class Clock6 : BaseClockWidget() {

    companion object {
        private const val TAG = "ClockWidget10"

        private const val ACTION_UPDATE_TIME = "com.evviro.i.widgets.pack.ACTION_UPDATE_TIME_WIDGET10"
        private const val ACTION_OPEN_CLOCK = "com.evviro.i.widgets.pack.ACTION_OPEN_CLOCK_WIDGET10"

        const val DEFAULT_TEXT_COLOR = Color.WHITE

        const val TIME_FONT_PATH = "font/mainb.otf"
        const val DATE_FONT_PATH = "font/mainb.otf"
        const val DAY_FONT_PATH = "font/mainb.otf"

        /**
         * Every text size is half its height budget, still capped by the matching width limit.
         */
        const val TIME_FONT_SIZE_PERCENTAGE = 0.50f
        const val DATE_FONT_SIZE_PERCENTAGE = 0.50f
        const val DAY_FONT_SIZE_PERCENTAGE = 0.50f

    }

    override fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        views: RemoteViews,
        calendar: Calendar,
        is24Hour: Boolean
    ) {
        val (currentHour, currentMinute) = getCurrentTimeStrings(calendar, is24Hour)
        val (timeTextSize, dateTextSize, dayTextSize) = getResponsiveFontSizes(context, appWidgetManager, appWidgetId)

        val textColor = ContextCompat.getColor(context, R.color.widget_text)

        val timeText = "$currentHour:$currentMinute"
        // Two-digit day of month (07) and the locale's short weekday name in uppercase.
        val dateText = SimpleDateFormat("dd", Locale.getDefault()).format(calendar.time)
        val dayText = SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.time).uppercase()

        val timeBitmap = createTextBitmap(context, timeText, timeTextSize, textColor, TIME_FONT_PATH)
        val dateBitmap = createTextBitmap(context, dateText, dateTextSize, textColor, DATE_FONT_PATH)
        val dayBitmap = createTextBitmap(context, dayText, dayTextSize, textColor, DAY_FONT_PATH)

        views.setImageViewBitmap(R.id.widget_time, timeBitmap)
        views.setImageViewBitmap(R.id.widget_date, dateBitmap)
        views.setImageViewBitmap(R.id.widget_day, dayBitmap)
    }

    override fun getWidgetClass(): Class<out BaseClockWidget> = Clock6::class.java

    override fun getLayoutResourceId(): Int = R.layout.hybrid_clock6

    override val useWakeLock: Boolean = true

    override fun getActionUpdateTime(): String = ACTION_UPDATE_TIME

    override fun getActionOpenClock(): String = ACTION_OPEN_CLOCK

    /**
     * The time container and both buttons share one pending intent.
     */
    override fun addClickIntentToViews(views: RemoteViews, pendingIntent: android.app.PendingIntent) {
        views.setOnClickPendingIntent(R.id.time_container, pendingIntent)
        views.setOnClickPendingIntent(R.id.date_button, pendingIntent)
        views.setOnClickPendingIntent(R.id.day_button, pendingIntent)
    }

    /**
     * Sizes are in pixels, built from the minimum dp size (100 if missing) times density, and
     * floored at 8. Example at 250×110 dp, density 2: 500×220 px, margin 48, padding 32. Time =
     * min(172×0.5→86, 202×0.8→161) = 86. The box is 218×78, so date = min(39, 196) = 39 and day =
     * 39.
     */
    private fun getResponsiveFontSizes(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): Triple<Int, Int, Int> {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100)

        val density = context.resources.displayMetrics.density
        val minWidthPx = (minWidth * density).toInt()
        val minHeightPx = (minHeight * density).toInt()

        val margin = (24 * density).toInt()
        val padding = (16 * density).toInt() // 16dp padding
        val availableWidth = (minWidthPx / 2) - margin
        // Time uses the full height less the margin and half the width less the margin.
        val availableHeight = minHeightPx - margin

        val timeTextSize = kotlin.math.min((availableHeight * TIME_FONT_SIZE_PERCENTAGE).toInt(), (availableWidth * 0.8f).toInt())

        val boxWidth = (minWidthPx / 2) - padding
        val boxHeight = (minHeightPx / 2) - padding

        val dateTextSize = kotlin.math.min((boxHeight * DATE_FONT_SIZE_PERCENTAGE).toInt(), (boxWidth * 0.9f).toInt())
        val dayTextSize = kotlin.math.min((boxHeight * DAY_FONT_SIZE_PERCENTAGE).toInt(), (boxWidth * 0.9f).toInt())

        return Triple(maxOf(8, timeTextSize), maxOf(8, dateTextSize), maxOf(8, dayTextSize))
    }

    /**
     * Measures the text's tight bounds and draws so the ink starts at the top or left edge. An
     * exception, such as a missing font asset, is logged and returns a blank 1×1 bitmap. A
     * containerWidth that is null or not wider than the text leaves the bitmap cropped to the
     * text.
     */
    private fun createTextBitmap(context: Context, text: String, textSize: Int, textColor: Int, fontPath: String, containerWidth: Int? = null): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = textColor
                this.isSubpixelText = true
                this.isFilterBitmap = true
            }

            val textBounds = Rect()
            paint.getTextBounds(text, 0, text.length, textBounds)
            val actualWidth = textBounds.width()
            // The width is the container width only when that exceeds the measured text, and is at
            // least 1 so empty text still makes a valid bitmap.
            val width = maxOf(1, if (containerWidth != null && containerWidth > actualWidth) containerWidth else actualWidth)
            val height = maxOf(1, textBounds.height())

            // Text is centred horizontally when a wider container width is given
            createBitmap(width, height).apply {
                // Example: a container width of 200, text width 120 and left bearing 3 give x =
                // (200−120)/2 − 3 = 37. Without a container, x is −3.
                Canvas(this).drawText(text, if (containerWidth != null && containerWidth > actualWidth) (containerWidth - actualWidth) / 2f - textBounds.left else -textBounds.left.toFloat(), -textBounds.top.toFloat(), paint)
            }
        } catch (e: Exception) {
            android.util.Log.v(TAG, "Error creating text bitmap for '$text'", e)
            createBitmap(1, 1)
        }
    }
}
