/*
 * Renders a clock widget showing time, date and full weekday name, each as a separate bitmap drawn
 * in one bundled font. On each update, updateWidgetViews gets the hour and minute strings from the
 * base class. It derives three font sizes from the widget's minimum size in
 * getResponsiveFontSizes, then turns each string into a tightly cropped bitmap with
 * createTextBitmap. The bitmaps replace the content of three image views, and
 * addClickIntentToViews makes all three views open the same pending intent.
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

class Clock2 : BaseClockWidget() {
    companion object {
        private const val TAG = "ClockWidget6"

        /**
         * All three text kinds use the same font asset, so a change of style here affects them
         * separately only if the paths differ.
         */
        const val TIME_FONT_PATH = "font/colatera.ttf"
        const val DATE_FONT_PATH = "font/colatera.ttf"
        const val DAY_FONT_PATH = "font/colatera.ttf"

        // Font sizing
        const val TIME_FONT_SIZE_PERCENTAGE = 0.35f
        /**
         * These fractions scale the padded smaller side of the widget into pixel text sizes for
         * date and day.
         */
        const val DATE_FONT_SIZE_PERCENTAGE = 0.12f
        const val DAY_FONT_SIZE_PERCENTAGE = 0.14f

        // Colors
        const val DEFAULT_TEXT_COLOR = Color.WHITE

        // Actions
        private const val ACTION_UPDATE_TIME = "com.evviro.i.widgets.pack.ACTION_UPDATE_TIME_WIDGET6"
        /**
         * Both action strings end in WIDGET6 and are returned through getActionUpdateTime and
         * getActionOpenClock.
         */
        private const val ACTION_OPEN_CLOCK = "com.evviro.i.widgets.pack.ACTION_OPEN_CLOCK_WIDGET6"
    }

    /**
     * Produces a bitmap sized to the text's ink bounds. The caller's image view positions it,
     * since the bitmap carries no margin.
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

            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)

            // Width and height are clamped to 1 because createBitmap rejects zero dimensions, as
            // with an empty string.
            val bitmap = Bitmap.createBitmap(
                max(1, bounds.width()),
                max(1, bounds.height()),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)

            // Draw text at its proper position
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

            return bitmap
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error creating text bitmap for '$text'", e)
            // Return a minimal bitmap if text rendering fails
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Returns pixel sizes for time, date and day in that order. Example at the 100 dp defaults and
     * density 2: 200 px minus 64 px padding gives 136, so 47, 16 and 19 px. The width caps of 108,
     * 81 and 95 px don't bind here.
     */
    private fun getResponsiveFontSizes(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): Triple<Int, Int, Int> {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100)

        // Convert dp to pixels
        val density = context.resources.displayMetrics.density
        val minHeightPx = (minHeight * density).toInt()
        val minWidthPx = (minWidth * density).toInt()

        // Use the smaller dimension to ensure text fits
        val basePadding = (32 * density).toInt()
        // If the widget is smaller than the 32 dp padding, these go negative and the sizes fall to
        // the floor of 10 px.
        val availableHeight = minHeightPx - basePadding
        val availableWidth = minWidthPx - basePadding
        val baseSize = min(availableHeight, availableWidth)

        // Each size is later capped to a share of the available width so a wide font size can't
        // exceed the width on tall, narrow widgets.
        val timeSize = (baseSize * TIME_FONT_SIZE_PERCENTAGE).toInt()
        val dateSize = (baseSize * DATE_FONT_SIZE_PERCENTAGE).toInt()
        val daySize = (baseSize * DAY_FONT_SIZE_PERCENTAGE).toInt()

        // Ensure minimum sizes so text is always visible
        return Triple(
            max(10,  min(timeSize, (availableWidth * 0.8f).toInt())),
            max(10,  min(dateSize, (availableWidth * 0.6f).toInt())),
            max(10,  min(daySize, (availableWidth * 0.7f).toInt()))
        )
    }

    override fun getLayoutResourceId(): Int = R.layout.hybrid_clock2

    override fun getActionUpdateTime(): String = ACTION_UPDATE_TIME

    override fun getActionOpenClock(): String = ACTION_OPEN_CLOCK

    override fun getWidgetClass(): Class<out BaseClockWidget> = Clock2::class.java

    /**
     * Turns on the base class's useWakeLock option for this widget.
     */
    override val useWakeLock: Boolean = true

    override fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        views: RemoteViews,
        calendar: Calendar,
        is24Hour: Boolean
    ) {
        // Time with ":" separator
        val (hours, minutes) = getCurrentTimeStrings(calendar, is24Hour)
        // is24Hour is passed through, so this layout follows the 24-hour
        // setting.
        val hour = hours
        // Time is shown as "hour:minute" in the format decided by getCurrentTimeStrings.
        val minute = minutes

        // Get responsive font sizes for REAL text rendering
        val fontSizes = getResponsiveFontSizes(context, appWidgetManager, appWidgetId)
        val timeTextSize = fontSizes.first
        val dateTextSize = fontSizes.second
        val dayTextSize = fontSizes.third

        val textColor = ContextCompat.getColor(context, R.color.widget_text)

        val timeText = "$hour:$minute"
        val dateFormat = SimpleDateFormat("dd MMM", Locale.getDefault())
        // "dd MMM" gives, for example, "05 Jan" in an English locale, and "EEEE" gives the full
        // weekday name. No uppercasing is applied here.
        val dateStr = dateFormat.format(calendar.time)
        val dayFormat = SimpleDateFormat("EEEE", Locale.getDefault())
        val dayStr = dayFormat.format(calendar.time)

        // create REAL text bitmaps using Canvas with TrueType fonts
        val timeTextBitmap = createTextBitmap(context, timeText, timeTextSize, textColor, TIME_FONT_PATH)
        // Date and day get their own sizes from the Triple, second and third.
        val dateTextBitmap = createTextBitmap(context, dateStr, dateTextSize, textColor, DATE_FONT_PATH)
        val dayTextBitmap = createTextBitmap(context, dayStr, dayTextSize, textColor, DAY_FONT_PATH)
        val shadowBitmap = createTextBitmap(context, dayStr, dayTextSize, textColor, DAY_FONT_PATH)

        // Set the REAL text bitmaps
        views.setImageViewBitmap(R.id.widget_time, timeTextBitmap)
        views.setImageViewBitmap(R.id.widget_date, dateTextBitmap)
        views.setImageViewBitmap(R.id.widget_day, dayTextBitmap)
    }

    override fun addClickIntentToViews(views: RemoteViews, pendingIntent: PendingIntent) {
        // All three views share one pending intent, so a tap anywhere on the text does the same
        // thing.
        views.setOnClickPendingIntent(R.id.widget_time, pendingIntent)
        views.setOnClickPendingIntent(R.id.widget_date, pendingIntent)
        views.setOnClickPendingIntent(R.id.widget_day, pendingIntent)
    }
}
