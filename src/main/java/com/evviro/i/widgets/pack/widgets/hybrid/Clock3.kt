/*
 * Renders a clock widget with the hour stacked above the minute, plus a weekday abbreviation and a
 * day number in an accent color, all as bitmaps. updateWidgetViews joins hour and minute with a
 * newline. createTextBitmap then takes its multi-line branch, which measures each line and stacks
 * them at a fixed line height in one bitmap. Font sizes come from getResponsiveFontSizes, which
 * fits text into one third of the widget width. Three containers in the layout each receive the
 * same click intent.
 */
package com.evviro.i.widgets.pack.widgets.hybrid

import android.app.PendingIntent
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
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.BaseClockWidget
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class Clock3 : BaseClockWidget() {
    companion object {
        private const val TAG = "ClockWidget9"

        const val TIME_FONT_PATH = "font/gobold.otf"
        /**
         * Time uses one font asset while the day name and day number share another.
         */
        const val DATE_FONT_PATH = "font/mainb.otf"
        const val DAY_FONT_PATH = "font/mainb.otf"

        // Font sizing
        const val TIME_FONT_SIZE_PERCENTAGE = 0.9f
        /**
         * The same 0.9 factor scales both the available height and the column width. Whichever
         * result is smaller wins.
         */
        const val DATE_FONT_SIZE_PERCENTAGE = 0.9f
        const val DAY_FONT_SIZE_PERCENTAGE = 0.9f

        // Colors
        const val DEFAULT_TEXT_COLOR = Color.WHITE

        // Actions
        private const val ACTION_UPDATE_TIME = "com.evviro.i.widgets.pack.ACTION_UPDATE_TIME_WIDGET9"
        /**
         * Both action strings end in WIDGET9 and reach the base class through the getAction
         * overrides.
         */
        private const val ACTION_OPEN_CLOCK = "com.evviro.i.widgets.pack.ACTION_OPEN_CLOCK_WIDGET9"
    }

    /**
     * Single-line text gets a bitmap cropped to its ink bounds. Text with newlines is split and
     * stacked left-aligned, with the top of each line's ink spaced one font line height below the
     * previous line's.
     */
    private fun createTextBitmap(context: Context, text: String, textSize: Int, color: Int, fontPath: String): Bitmap {
        try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                setTypeface(typeface)
                this.textSize = textSize.toFloat()
                this.color = color
                isSubpixelText = true
                isFilterBitmap = true
            }

            // Handle multi-line text
            if (text.contains("\n")) {
                val lines = text.split("\n")
                val lineBounds = lines.map { line ->
                    val bounds = Rect()
                    paint.getTextBounds(line, 0, line.length, bounds)
                    bounds
                }

                // minTop is the most negative top among the lines, i.e. the tallest ascent, and
                // the bitmap is as wide as the widest line.
                val maxWidth = lineBounds.maxOf { it.width() }
                val minTop = lineBounds.minOf { it.top }
                val fontMetrics = paint.fontMetrics
                // ascent is negative, so this is the full ascent-to-descent height, e.g. -80 and
                // 20 give 100.
                val lineHeight = fontMetrics.descent - fontMetrics.ascent

                // First pass: calculate actual text bounds for each line
                val actualBounds = lineBounds.mapIndexed { index, bounds ->
                    val y = index * lineHeight - minTop - bounds.top
                    // Working through, each line's ink top lands at index*lineHeight - minTop, so
                    // the tops are spaced exactly lineHeight apart whatever the glyph shapes.
                    val top = y + bounds.top
                    val bottom = y + bounds.bottom
                    Pair(top, bottom)
                }

                // Find overall bounds
                val overallTop = actualBounds.minOf { it.first }
                val overallBottom = max(0f, actualBounds.maxOf { it.second })
                val totalHeight = overallBottom - overallTop

                // Adjust offset to account for actual top position
                val bitmap = Bitmap.createBitmap(
                    max(1, maxWidth),
                    max(1, totalHeight.toInt()),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)

                lines.forEachIndexed { index, line ->
                    // Left-align each line
                    val bounds = lineBounds[index]
                    val y = index * lineHeight - minTop - bounds.top - overallTop
                    // Starting at -left puts each line's ink at the left edge, so narrower lines
                    // stay left-aligned within maxWidth.
                    val x = -bounds.left.toFloat()
                    canvas.drawText(line, x, y, paint)
                }

                return bitmap
            } else {
                // Single line text
                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)

                val bitmap = Bitmap.createBitmap(
                    max(1, bounds.width()),
                    max(1, bounds.height()),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
                return bitmap
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error creating text bitmap for '$text'", e)
            // A missing font or other failure is logged and gives a 1x1 blank bitmap so the rest
            // of the update goes on.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Returns one size three times. Example at the 100 dp defaults and density 2: height 200-32 =
     * 168 and column 200/3-32 = 34. 0.9 of each gives 151 and 30, so every text is 30 px.
     */
    private fun getResponsiveFontSizes(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): Triple<Int, Int, Int> {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100)

        // Convert dp to pixels
        val density = context.resources.displayMetrics.density
        val minHeightPx = (minHeight * density).toInt()
        val minWidthPx = (minWidth * density).toInt()

        // Calculate available space considering padding
        val basePadding = (16 * density).toInt()
        val availableHeightForTime = minHeightPx - basePadding
        // Integer division truncates here, and the column width usually decides the size, since a
        // third of the width minus padding is far below the height.
        val availableWidthPerColumn = (minWidthPx / 3) - basePadding

        // All sizes are bounded by both the available height and the column width
        val dateDaySize = min(
            (availableHeightForTime * DATE_FONT_SIZE_PERCENTAGE).toInt(),
            (availableWidthPerColumn * DATE_FONT_SIZE_PERCENTAGE).toInt()
        )

        // Ensure minimum sizes
        return Triple(
            max(8, dateDaySize),
            max(8, dateDaySize),
            max(8, dateDaySize) // Day has same size as date
        )
    }

    override fun getLayoutResourceId(): Int = R.layout.hybrid_clock3

    override fun getActionUpdateTime(): String = ACTION_UPDATE_TIME

    override fun getActionOpenClock(): String = ACTION_OPEN_CLOCK

    override fun getWidgetClass(): Class<out BaseClockWidget> = Clock3::class.java

    override val useWakeLock: Boolean = true

    override fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        views: RemoteViews,
        calendar: Calendar,
        is24Hour: Boolean
    ) {
        // The time uses the same size as the date, so each stacked line is as tall as the date
        // text.
        val (hours, minutes) = getCurrentTimeStrings(calendar, is24Hour)
        val hour = hours
        val minute = minutes

        // Get responsive font sizes for REAL text rendering
        val fontSizes = getResponsiveFontSizes(context, appWidgetManager, appWidgetId)
        val timeTextSize = fontSizes.first
        val dateTextSize = fontSizes.second

        val textColor = ContextCompat.getColor(context, R.color.widget_text)
        val dotColor = ContextCompat.getColor(context, R.color.widget_accent)

        // Time with newline separator
        val timeText = "$hour\n$minute"

        // day name (EEE format, uppercase)
        val dayNameFormat = SimpleDateFormat("EEE", Locale.getDefault())
        // Gives, for example, "MON" in an English locale.
        val dayName = dayNameFormat.format(calendar.time).uppercase()

        // Day number (dd format)
        val dayNumberFormat = SimpleDateFormat("dd", Locale.getDefault())
        val dayNumber = dayNumberFormat.format(calendar.time)

        // create REAL text bitmaps using Canvas with TrueType fonts
        val timeTextBitmap = createTextBitmap(context, timeText, timeTextSize, textColor, TIME_FONT_PATH)
        val dayNameBitmap = createTextBitmap(context, dayName, dateTextSize, textColor, DATE_FONT_PATH)
        // Only the day number is drawn in the accent color, and the day name keeps the normal text
        // color.
        val dateTextBitmap = createTextBitmap(context, dayNumber, dateTextSize, dotColor, DATE_FONT_PATH)

        // Set the REAL text bitmaps
        views.setImageViewBitmap(R.id.widget_time, timeTextBitmap)
        views.setImageViewBitmap(R.id.widget_day_name, dayNameBitmap)
        views.setImageViewBitmap(R.id.widget_date, dateTextBitmap)

    }

    override fun addClickIntentToViews(views: RemoteViews, pendingIntent: PendingIntent) {
        // The clickable areas are containers in the layout, not the image views themselves.
        views.setOnClickPendingIntent(R.id.time_container, pendingIntent)
        views.setOnClickPendingIntent(R.id.date_button, pendingIntent)
        views.setOnClickPendingIntent(R.id.day_button, pendingIntent)
    }
}
