/*
 * Draws a hybrid clock widget's time, day of month and short weekday as bitmaps in asset fonts,
 * then puts them into three image views of the hybrid_clock4 layout. The base class calls
 * updateWidgetViews with a calendar and a 24-hour flag. That method gets three pixel text sizes
 * from getResponsiveFontSizes and renders each string through createTextBitmap. The other
 * overrides supply the layout, the class, the wake-lock flag, the action strings and the views
 * that take the click intent.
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

class Clock4 : BaseClockWidget() {

    companion object {
        private const val TAG = "ClockWidget7"

        private const val ACTION_UPDATE_TIME = "com.evviro.i.widgets.pack.ACTION_UPDATE_TIME_WIDGET7"
        private const val ACTION_OPEN_CLOCK = "com.evviro.i.widgets.pack.ACTION_OPEN_CLOCK_WIDGET7"

        const val DEFAULT_TEXT_COLOR = Color.WHITE

        const val TIME_FONT_PATH = "font/mainb.otf"
        const val DATE_FONT_PATH = "font/gobold.otf"
        const val DAY_FONT_PATH = "font/gobold.otf"

        /**
         * Time size is this fraction of its height budget, while date and day use their fraction
         * of the box height, as computed in getResponsiveFontSizes.
         */
        const val TIME_FONT_SIZE_PERCENTAGE = 0.40f
        const val DATE_FONT_SIZE_PERCENTAGE = 0.20f
        const val DAY_FONT_SIZE_PERCENTAGE = 0.18f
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
        // The date is the day of month padded to two digits, so 5 becomes 05. The day is the
        // locale's short weekday name in uppercase.
        val dateText = SimpleDateFormat("dd", Locale.getDefault()).format(calendar.time)
        val dayText = SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.time).uppercase()

        // Each call loads the typeface again and returns a bitmap cropped to the text's ink, not
        // to its line height.
        val timeBitmap = createTextBitmap(context, timeText, timeTextSize, textColor, TIME_FONT_PATH)
        val dateBitmap = createTextBitmap(context, dateText, dateTextSize, textColor, DATE_FONT_PATH)
        val dayBitmap = createTextBitmap(context, dayText, dayTextSize, textColor, DAY_FONT_PATH)

        views.setImageViewBitmap(R.id.widget_time, timeBitmap)
        views.setImageViewBitmap(R.id.widget_date, dateBitmap)
        views.setImageViewBitmap(R.id.widget_day, dayBitmap)
    }

    override fun getWidgetClass(): Class<out BaseClockWidget> = Clock4::class.java

    override fun getLayoutResourceId(): Int = R.layout.hybrid_clock4

    override val useWakeLock: Boolean = true

    override fun getActionUpdateTime(): String = ACTION_UPDATE_TIME

    override fun getActionOpenClock(): String = ACTION_OPEN_CLOCK

    /**
     * One pending intent goes on all three containers, so a tap on the time, date or day fires the
     * same target.
     */
    override fun addClickIntentToViews(views: RemoteViews, pendingIntent: android.app.PendingIntent) {
        views.setOnClickPendingIntent(R.id.time_container, pendingIntent)
        views.setOnClickPendingIntent(R.id.date_button, pendingIntent)
        views.setOnClickPendingIntent(R.id.day_button, pendingIntent)
    }

    /**
     * Options give the minimum size in dp, with 100 when a key is absent. Each size is in pixels
     * and is floored at 8. Example at 250×110 dp and density 2: the widget is 500×220 px, margin
     * 48 and padding 32. Time = min(62×0.40→24, 452×0.8→361) = 24. The box is 218×78, so date =
     * min(15, 196) = 15 and day = 14.
     */
    private fun getResponsiveFontSizes(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): Triple<Int, Int, Int> {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100)

        val density = context.resources.displayMetrics.density
        val minWidthPx = (minWidth * density).toInt()
        val minHeightPx = (minHeight * density).toInt()

        val margin = (24 * density).toInt()
        val padding = (16 * density).toInt()
        val availableWidth = minWidthPx - margin
        // Time gets half the height less the margin. A short widget can make this negative, and
        // the final floor of 8 covers that.
        val availableHeight = (minHeightPx / 2) - margin

        val timeTextSize = kotlin.math.min((availableHeight * TIME_FONT_SIZE_PERCENTAGE).toInt(), (availableWidth * 0.8f).toInt())

        val boxWidth = (minWidthPx / 2) - padding
        val boxHeight = (minHeightPx / 2) - padding

        val dateTextSize = kotlin.math.min((boxHeight * DATE_FONT_SIZE_PERCENTAGE).toInt(), (boxWidth * 0.9f).toInt())
        val dayTextSize = kotlin.math.min((boxHeight * DAY_FONT_SIZE_PERCENTAGE).toInt(), (boxWidth * 0.9f).toInt())

        return Triple(maxOf(8, timeTextSize), maxOf(8, dateTextSize), maxOf(8, dayTextSize))
    }

    /**
     * Draws at (-left, -top) because getTextBounds measures from the baseline origin, which puts
     * the ink flush with the bitmap's top-left corner. Any exception, such as a missing font
     * asset, is logged and yields a blank 1×1 bitmap.
     */
    private fun createTextBitmap(context: Context, text: String, textSize: Int, textColor: Int, fontPath: String): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = textColor
                isSubpixelText = true
                isFilterBitmap = true
            }

            val textBounds = Rect()
            paint.getTextBounds(text, 0, text.length, textBounds)
            // Empty text has zero-size bounds. The floor of 1 keeps createBitmap from getting a
            // zero dimension.
            val width = maxOf(1, textBounds.width())
            val height = maxOf(1, textBounds.height())

            createBitmap(width, height).apply {
                Canvas(this).drawText(text, -textBounds.left.toFloat(), -textBounds.top.toFloat(), paint)
            }
        } catch (e: Exception) {
            android.util.Log.v(TAG, "Error creating text bitmap for '$text'", e)
            createBitmap(1, 1)
        }
    }
}
