/*
 * Shows the current time and date on a widget as bitmaps drawn with a font from the app's assets,
 * and redraws them every minute. onUpdate redraws every widget of this provider, then sets an
 * exact alarm for the start of the next minute. That alarm's action and the time, date and
 * configuration broadcasts all come back through onReceive into onUpdate. getPendingIntent builds
 * the single PendingIntent that both scheduling and cancelling use, and onDisabled cancels it.
 */
package com.evviro.i.widgets.pack.widgets.calendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max

class Calendar12 : AppWidgetProvider() {

    companion object {
        /**
         * Action of the per-minute alarm built in getPendingIntent.
         */
        private const val ACTION_UPDATE_TIME = "com.evviro.i.widgets.pack.ACTION_UPDATE_TIME_CALENDAR12"
        private const val TAG = "Calendar12"
    }

    /**
     * Widgets are redrawn before the next alarm is set, and each id is handled in its own try, so
     * one failure does not skip the others or the scheduling.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending preset before setting up alarms
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget $appWidgetId", e)
            }
        }
        scheduleNextUpdate(context)
    }

    /**
     * Runs when the first instance is added, so the clock is drawn and the minute alarm started at
     * once.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Trigger initial update
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = android.content.ComponentName(context, Calendar12::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        if (appWidgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    override fun onDisabled(context: Context) {
        cancelUpdates(context)
        super.onDisabled(context)
    }

    /**
     * Each listed action redraws every widget of this provider and sets the next-minute alarm; any
     * other action is left to the base class.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action != null) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = android.content.ComponentName(context, Calendar12::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

            when (intent.action) {
                AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                ACTION_UPDATE_TIME,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_CONFIGURATION_CHANGED -> {
                    onUpdate(context, appWidgetManager, appWidgetIds)
                    // onUpdate has already set this alarm; setting it again with the same
                    // PendingIntent replaces it, so only one stays pending.
                    scheduleNextUpdate(context) // Reschedule for the next minute
                }
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clean up stored aspect ratio preferences
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Draws the time, day number and month name as bitmaps placed into ImageViews, using the
     * widget text color and the accent color for the day. Errors are logged and leave the widget
     * unchanged.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.calendar12_layout)

            // Apply user aspect ratio preference (defaults to 2:1 for calendar widgets)
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.RATIO_2X1
            )

            val calendar = Calendar.getInstance()

            // Get colors from theme
            val textColor = ContextCompat.getColor(context, R.color.widget_text)
            val accentColor = ContextCompat.getColor(context, R.color.pedometer_progress_bar)

            // Time
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            // Hours are 24-hour and unpadded while minutes are padded to two digits: hour 9 and
            // minute 5 give "9:05".
            val timeStr = "$hour:${String.format("%02d", minute)}"

            // The size is the paint's text size in pixels; the bitmap is cropped to the text
            // bounds.
            val timeBitmap = createTextBitmap(context, timeStr, 600, textColor, "font/mainb.otf")
            views.setImageViewBitmap(R.id.time_display, timeBitmap)

            // Date (split day and month)
            val day = calendar.get(Calendar.DAY_OF_MONTH).toString()
            // "MMM" gives the short month name in the device's default locale.
            val monthFormat = SimpleDateFormat("MMM", Locale.getDefault())
            val month = monthFormat.format(calendar.time)

            val dayBitmap = createTextBitmap(context, day, 400, accentColor, "font/mainb.otf")
            views.setImageViewBitmap(R.id.date_day_display, dayBitmap)

            val monthBitmap = createTextBitmap(context, month, 400, textColor, "font/mainb.otf")
            views.setImageViewBitmap(R.id.date_month_display, monthBitmap)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating calendar widget $appWidgetId", e)
        }
    }

    /**
     * Loads the typeface, measures the text's tight bounds and makes a bitmap of exactly that
     * size, at least 1×1 so empty or zero-width text is still valid. It draws the text shifted by
     * -left and -top so the glyphs start at the bitmap's corner; with bounds.top at -430 the
     * baseline lands at y = 430. Any failure returns a blank 1×1 bitmap.
     */
    private fun createTextBitmap(context: Context, text: String, textSize: Int, color: Int, fontAsset: String = "font/mainb.otf"): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontAsset)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = color
                isSubpixelText = true
                isFilterBitmap = true
            }

            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)

            val bitmap = Bitmap.createBitmap(
                max(1, bounds.width()),
                max(1, bounds.height()),
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bitmap)
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap for '$text'", e)
            // Return a 1x1 transparent bitmap on error
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Takes the current time, zeroes seconds and milliseconds and adds one minute, so 10:42:37.512
     * gives 10:43:00.000. RTC does not wake a sleeping device, and the alarm is delivered when it
     * next wakes.
     */
    private fun scheduleNextUpdate(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return

            // Start of the next minute
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.add(Calendar.MINUTE, 1)

            val pendingIntent = getPendingIntent(context)

            // Any exception while scheduling is caught below and logged, so that refresh cycle
            // ends without a pending alarm until the next broadcast or update.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC,
                calendar.timeInMillis,
                pendingIntent
            )

            Log.d(TAG, "Scheduled next update at ${calendar.time}")
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling time updates", e)
        }
    }

    /**
     * Cancels through getPendingIntent, so it matches the alarm set in scheduleNextUpdate.
     */
    private fun cancelUpdates(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.cancel(getPendingIntent(context))
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling time updates", e)
        }
    }

    /**
     * Request code 0, an explicit component and a fixed action make every call describe the same
     * PendingIntent. FLAG_UPDATE_CURRENT reuses the existing one rather than adding another. The
     * lambda is called at once only to build the intent.
     */
    private fun getPendingIntent(context: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            0,
            {
                val intent = Intent(context, Calendar12::class.java)
                intent.action = ACTION_UPDATE_TIME
                intent
            }(),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
