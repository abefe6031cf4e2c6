/*
 * Draws the clock's hour, colon and minute digits into bitmaps using a font loaded from assets,
 * then shows those bitmaps in image views with a day label beside them. The base class calls
 * updateWidgetViews with a Calendar and a 24-hour flag. That method works out a font size from the
 * widget's reported minimum width and gets one bitmap per piece of text from the shared bitmap
 * cache, building any that are missing. It then pushes the bitmaps and the day name into the
 * RemoteViews. addClickIntentToViews binds the same PendingIntent to every view it lists.
 */
package com.evviro.i.widgets.pack.widgets.hybrid

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.BaseClockWidget
import androidx.core.content.ContextCompat
import java.util.Calendar
import kotlin.math.max

class Clock7 : BaseClockWidget() {
    companion object {
        private const val TAG = "ClockWidget20"
        /**
         * These strings are handed to the base class through getActionUpdateTime and
         * getActionOpenClock, so it can build and match this widget's intents.
         */
        private const val ACTION_UPDATE_TIME = "com.evviro.i.widgets.pack.ACTION_UPDATE_TIME_WIDGET20"
        private const val ACTION_OPEN_CLOCK = "com.evviro.i.widgets.pack.ACTION_OPEN_CLOCK_WIDGET20"
        /**
         * Asset path of the font; it is passed through getBitmapFromCache to createTextBitmap for
         * all three text bitmaps.
         */
        const val FONT_PATH = "font/colatera.ttf"
    }

    override fun getWidgetClass(): Class<out BaseClockWidget> = Clock7::class.java
    override fun getLayoutResourceId(): Int = R.layout.hybrid_clock7
    override fun getActionUpdateTime(): String = ACTION_UPDATE_TIME
    override fun getActionOpenClock(): String = ACTION_OPEN_CLOCK

    /**
     * All six views get the same intent, so a tap on the digits, the day, the bubble or the
     * character has the same effect.
     */
    override fun addClickIntentToViews(views: RemoteViews, pendingIntent: PendingIntent) {
        views.setOnClickPendingIntent(R.id.widget_hours, pendingIntent)
        views.setOnClickPendingIntent(R.id.widget_colon, pendingIntent)
        views.setOnClickPendingIntent(R.id.widget_minutes, pendingIntent)
        views.setOnClickPendingIntent(R.id.day_text, pendingIntent)
        views.setOnClickPendingIntent(R.id.chat_bubble, pendingIntent)
        views.setOnClickPendingIntent(R.id.cartoon_character, pendingIntent)
    }

    override fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        views: RemoteViews,
        calendar: Calendar,
        is24Hour: Boolean
    ) {
        // Get time strings
        val timeData = getCurrentTimeStrings(calendar, is24Hour)
        val hours = timeData.hours
        val minutes = timeData.minutes

        // Get font size based on available space
        val fontSize = getFontSize(context, appWidgetManager, appWidgetId)

        // Get text color
        val textColor = ContextCompat.getColor(context, R.color.widget_text)

        // Get bitmaps for text
        val hoursCacheKey = "${hours}${fontSize}${textColor}"
        // The colon's text never changes, so there is one colon bitmap per size and colour pair.
        val colonCacheKey = ":${fontSize}${textColor}"
        val minutesCacheKey = "${minutes}${fontSize}${textColor}"

        val hoursBitmap = getBitmapFromCache(context, hoursCacheKey, hours, fontSize, textColor, FONT_PATH)
        val colonBitmap = getBitmapFromCache(context, colonCacheKey, ":", fontSize, textColor, FONT_PATH)
        val minutesBitmap = getBitmapFromCache(context, minutesCacheKey, minutes, fontSize, textColor, FONT_PATH)

        // Update text image views
        views.setImageViewBitmap(R.id.widget_hours, hoursBitmap)
        views.setImageViewBitmap(R.id.widget_colon, colonBitmap)
        views.setImageViewBitmap(R.id.widget_minutes, minutesBitmap)

        // Update day of week
        val dayName = getDayOfWeek(calendar)
        views.setTextViewText(R.id.day_text, dayName)
    }

    /**
     * Maps Calendar's day constant to a label, with Sunday shown as "FUNDAY"; any value outside
     * the seven constants falls back to "MONDAY".
     */
    private fun getDayOfWeek(calendar: Calendar): String {
        return when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> "FUNDAY"
            Calendar.MONDAY -> "MONDAY"
            Calendar.TUESDAY -> "TUESDAY"
            Calendar.WEDNESDAY -> "WEDNESDAY"
            Calendar.THURSDAY -> "THURSDAY"
            Calendar.FRIDAY -> "FRIDAY"
            Calendar.SATURDAY -> "SATURDAY"
            else -> "MONDAY"
        }
    }

    /**
     * Reads the minimum width in dp (110 if the option is absent), converts it to pixels and takes
     * a quarter, clamped to 50..150. For example, 180 dp at density 2.625 gives 472 px and size
     * 118, while 110 dp at density 1 gives 27, which is raised to 50.
     */
    private fun getFontSize(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): Int {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110)
        val widthInPixels = (minWidth * context.resources.displayMetrics.density).toInt()
        val hoursSize = (widthInPixels * 0.25).toInt()
        return hoursSize.coerceAtLeast(50).coerceAtMost(150)
    }

    /**
     * The bitmap is as wide as the measured text (truncated) and as tall as the text size, with
     * the baseline 5 px above its bottom edge. Any exception, such as a missing font asset, is
     * logged and a blank 1x1 bitmap is returned, so the update still completes.
     */
    private fun createTextBitmap(
        context: Context,
        text: String,
        textSize: Int,
        textColor: Int,
        fontPath: String
    ): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = textColor
                this.textAlign = Paint.Align.LEFT
            }

            val textWidth = paint.measureText(text)
            // Both sizes are kept at least 1 because Bitmap.createBitmap rejects zero sizes; a
            // measured width of 143.7 becomes 143.
            val bitmapWidth = max(1, textWidth.toInt())
            val bitmapHeight = max(1, textSize.toInt())

            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawText(text, 0f, textSize.toFloat()-5, paint)
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap", e)
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * On a miss it builds the bitmap and stores it under the key, so later calls with the same key
     * skip loading the font and drawing. A 1x1 fallback bitmap from a failed build is stored the
     * same way.
     */
    private fun getBitmapFromCache(
        context: Context,
        cacheKey: String,
        text: String,
        textSize: Int,
        textColor: Int,
        fontPath: String
    ): Bitmap {
        var bitmap = getBitmapCache()[cacheKey]
        if (bitmap == null) {
            bitmap = createTextBitmap(context, text, textSize, textColor, fontPath)
            getBitmapCache()[cacheKey] = bitmap
        }
        return bitmap
    }
}
