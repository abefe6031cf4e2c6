/*
 * Draws a home-screen clock widget whose time and date are rendered as bitmaps in a bundled font
 * instead of as text views. The base class passes the calendar and the 24-hour flag to
 * updateWidgetViews. That method formats the strings and sizes the font from the widget's reported
 * minimum size through getFontSize. It then renders each string with createTextBitmap and puts the
 * bitmaps into the layout's image views.
 */
package com.evviro.i.widgets.pack.widgets.hybrid

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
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

class Clock1 : BaseClockWidget() {
    companion object {
        private const val TAG = "HybridClock1"
        private const val TIME_FONT_PATH = "font/Bebas.otf"
        private const val DATE_FONT_PATH = "font/Bebas.otf"

        /**
         * Both action strings end in HYBRID1 and reach the base class through getActionUpdateTime
         * and getActionOpenClock.
         */
        private const val ACTION_UPDATE_TIME = "com.evviro.i.widgets.pack.ACTION_UPDATE_TIME_HYBRID1"
        private const val ACTION_OPEN_CLOCK = "com.evviro.i.widgets.pack.ACTION_OPEN_CLOCK_HYBRID1"
    }

    /**
     * Returns a bitmap cropped to the ink bounds of the text, with no padding around the glyphs,
     * so the image view's own layout decides the spacing.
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

            // A zero-size bitmap makes createBitmap throw, which can happen for empty text, so
            // each side is at least 1 pixel.
            val bitmap = Bitmap.createBitmap(
                max(1, bounds.width()),
                max(1, bounds.height()),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // Bounds are measured from the baseline with top negative, so drawing at (-left, -top)
            // puts the top-left of the ink at (0, 0).
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
            return bitmap
        } catch (e: Exception) {
            // Any failure, such as a missing font asset, is logged and yields a blank 1x1 bitmap,
            // so the update still completes.
            android.util.Log.e(TAG, "Error creating text bitmap for '$text'", e)
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Example with the defaults of 100 dp by 180 dp at density 2: 200 px and 360 px, smaller side
     * 200, times 0.6 gives 120.
     */
    private fun getFontSize(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): Int {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
        val density = context.resources.displayMetrics.density
        val minHeightPx = (minHeight * density).toInt()
        val minWidthPx = (minWidth * density).toInt()
        val baseSize = min(minHeightPx, minWidthPx)
        // The size never drops below 120 px, even on small widgets.
        return max(120, (baseSize * 0.6f).toInt())
    }

    override fun getLayoutResourceId(): Int = R.layout.hybrid_clock1
    override fun getActionUpdateTime(): String = ACTION_UPDATE_TIME
    override fun getActionOpenClock(): String = ACTION_OPEN_CLOCK

    override fun getWidgetClass(): Class<out BaseClockWidget> = Clock1::class.java

    override fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        views: RemoteViews,
        calendar: Calendar,
        is24Hour: Boolean
    ) {
        val (hours, minutes) = getCurrentTimeStrings(calendar, is24Hour)
        val hour = hours
        val minute = minutes

        // Gives, for example, "05 MON" after uppercasing in an English locale.
        val dateFormat = SimpleDateFormat("dd EEE", Locale.getDefault())
        val dateStr = dateFormat.format(calendar.time).uppercase()

        val fontSize = getFontSize(context, appWidgetManager, appWidgetId)
        val textColor = ContextCompat.getColor(context, R.color.widget_text)

        // Hour and minute are joined with no separator between them.
        val timeText = "$hour$minute"
        val timeBitmap = createTextBitmap(context, timeText, fontSize, textColor, TIME_FONT_PATH)
        views.setImageViewBitmap(R.id.widget_time, timeBitmap)

        // The date is drawn at 40 percent of the time size, e.g. 48 px when the time is 120 px.
        val dateFontSize = (fontSize * 0.4f).toInt()
        val dateBitmap = createTextBitmap(context, dateStr, dateFontSize, textColor, DATE_FONT_PATH)
        views.setImageViewBitmap(R.id.widget_date, dateBitmap)
    }

    override fun addClickIntentToViews(views: RemoteViews, pendingIntent: PendingIntent) {
        // Only the time container takes the click intent.
        views.setOnClickPendingIntent(R.id.time_container, pendingIntent)
    }
}
