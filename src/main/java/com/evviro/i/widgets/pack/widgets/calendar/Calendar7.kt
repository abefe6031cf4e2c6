/*
 * Shows a calendar widget with "DAY n" and the weekday abbreviation as font-drawn bitmaps, above a
 * grid of up to 35 circles. Days 1 through today get a ring, the month's later days get a dot, and
 * unused circles stay empty. Each redraw goes through updateCalendarWidget, which builds a fresh
 * RemoteViews: ratio preference, calendar click, texts, then clearing and refilling the circles.
 * Redraws come from onUpdate, resizes, a one-shot next-midnight alarm that broadcasts back to this
 * provider, and date, time, timezone and configuration broadcasts. Those broadcasts reach one
 * provider instance that scheduleUpdates registers on the application context, tracked in the
 * shared dateReceiver field.
 */
package com.evviro.i.widgets.pack.widgets.calendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class Calendar7 : AppWidgetProvider() {

    companion object {
        private const val TAG = "CalendarWidget7"
        /**
         * scheduleUpdates and cancelUpdates both build an intent with this action and request code
         * 0, so the PendingIntent they get matches and cancel removes the armed alarm.
         */
        private const val ACTION_UPDATE_CALENDAR = "com.evviro.i.widgets.pack.widgets.ACTION_UPDATE_CALENDAR_PROGRESS"

        // The one provider instance registered for the date and time broadcasts in this process.
        private var dateReceiver: Calendar7? = null
        
        // All 35 circle IDs
        private val circleIds = intArrayOf(
            R.id.circle_1, R.id.circle_2, R.id.circle_3, R.id.circle_4, R.id.circle_5, R.id.circle_6, R.id.circle_7,
            R.id.circle_8, R.id.circle_9, R.id.circle_10, R.id.circle_11, R.id.circle_12, R.id.circle_13, R.id.circle_14,
            R.id.circle_15, R.id.circle_16, R.id.circle_17, R.id.circle_18, R.id.circle_19, R.id.circle_20, R.id.circle_21,
            R.id.circle_22, R.id.circle_23, R.id.circle_24, R.id.circle_25, R.id.circle_26, R.id.circle_27, R.id.circle_28,
            R.id.circle_29, R.id.circle_30, R.id.circle_31, R.id.circle_32, R.id.circle_33, R.id.circle_34, R.id.circle_35
        )
    }

    /**
     * Both labels are drawn into bitmaps by createTextBitmap so the asset font can be used, then
     * set on image views.
     */
    private fun setTopTexts(
        context: Context,
        views: RemoteViews,
        today: Int,
        calendar: Calendar
    ) {
        // Show "DAY 31" format with font
        val dayText = "DAY $today"
        val dayNumberBitmap = createTextBitmap(
            context,
            dayText,
            ContextCompat.getColor(context, R.color.widget_text)
        )
        views.setImageViewBitmap(R.id.day_number_text, dayNumberBitmap)

        // Show abbreviated day name with font
        val dayNameFormat = SimpleDateFormat("EEE", Locale.getDefault())
        // "EEE" gives the locale's abbreviated weekday, for example "Tue", which is uppercased
        // with the same locale to "TUE".
        val dayName = dayNameFormat.format(calendar.time).uppercase(Locale.getDefault())
        val dayNameBitmap = createTextBitmap(
            context,
            dayName,
            ContextCompat.getColor(context, R.color.widget_text)
        )
        views.setImageViewBitmap(R.id.day_name_text, dayNameBitmap)
    }

    /**
     * Setting resource 0 leaves a circle with no image, so circles past the month's last day stay
     * blank. In a 30-day month that is circles 31 to 35.
     */
    private fun clearAllCircles(views: RemoteViews) {
        // Clear all circles first
        for (circleId in circleIds) {
            views.setImageViewResource(circleId, 0)
        }
    }

    /**
     * dayIndex is 1-based, so day d uses circleIds[d - 1]. For example, with today = 12 and
     * maxDays = 30, circles 1 to 12 get rings, 13 to 30 get dots, and 31 to 35 keep the blank from
     * clearAllCircles.
     */
    private fun populateCircles(views: RemoteViews, maxDays: Int, today: Int) {
        // Populate circles for the days of the month: rings up to today, dots after
        for (dayIndex in 1..maxDays) {
            // Keeps any maxDays above 35 from indexing past the 35 ids.
            if (dayIndex <= circleIds.size) {
                val circleId = circleIds[dayIndex - 1]
                
                if (dayIndex <= today) {
                    // Show ring resource for past days and today
                    views.setImageViewResource(circleId, R.drawable.ic_battery_ring)
                } else {
                    // Show dot drawable for future days
                    views.setImageViewResource(circleId, R.drawable.ic_battery_dot)
                }
            }
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent, whose
     * intent is replaced on each redraw. The immutable flag is required on recent Android
     * versions.
     */
    private fun addCalendarClickListener(context: Context, views: RemoteViews) {
        // Create intent to open the default calendar app
        val calendarIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_CALENDAR)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            calendarIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Set click listener on root widget
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }

    /**
     * Text size follows the first found widget's minimum width: minWidth / 60 * 24, clamped to 16
     * to 32. For example, minWidth 40 gives 16, minWidth 70 gives 28, and minWidth 110 gives 44,
     * which clamps to 32. A missing width or any error falls back to 24.
     */
    private fun createTextBitmap(context: Context, text: String, color: Int): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, "font/mainb.otf")
            
            // Get appropriate text size based on widget dimensions
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Only widgetIds[0] is read below, so all instances get the text size of the first id
            // returned.
            val widgetIds = appWidgetManager.getAppWidgetIds(android.content.ComponentName(context, Calendar7::class.java))
            val textSize = if (widgetIds != null && widgetIds.isNotEmpty()) {
                try {
                    val options = appWidgetManager.getAppWidgetOptions(widgetIds[0])
                    val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                    if (minWidth > 0) {
                        max(16f, min(32f, minWidth / 60f * 24f)) // Scale based on widget width
                    } else 24f
                } catch (e: Exception) { 
                    24f 
                }
            } else 24f
            
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.color = color
                this.textSize = textSize
                textAlign = Paint.Align.LEFT
            }
            
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            
            // Bitmap sized to the text bounds plus a small padding, clamped to limits
            val width = max(60, min(200, bounds.width() + 8)) // Smaller padding
            val height = max(20, min(50, bounds.height() + 8)) // Smaller padding
            
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            
            // Draw text with a small left padding and its baseline near the bottom edge
            val centerX = 4 // Small left padding
            // The baseline sits so the lowest ink ends 4 px above the bottom. For example, bounds
            // height 24 with bottom 5 gives a 32 px bitmap and a baseline at y 23.
            val centerY = height - 4 - bounds.bottom // Above bottom edge
            canvas.drawText(text, centerX.toFloat(), centerY.toFloat(), paint)
            
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap", e)
             // On any failure a 1x1 transparent bitmap is returned, so callers still get an image
             // and setImageViewBitmap proceeds.
             Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
                Canvas(this).drawColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * The alarm is one-shot. When it fires, onReceive calls onUpdate, which calls this again and
     * arms the following midnight. Reusing the same PendingIntent replaces any earlier alarm
     * rather than adding another.
     */
    private fun scheduleUpdates(context: Context) {
        try {
            val intent = Intent(context, Calendar7::class.java).apply {
                action = ACTION_UPDATE_CALENDAR
            }
            
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
            
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            alarmManager?.let {
                // Calculate next midnight
                val calendar = Calendar.getInstance()
                // Next midnight is found by adding a day and zeroing the time. Called at 23:15 on
                // the 4th, this gives 00:00:00.000 on the 5th.
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                
                // Update at next midnight
                it.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
                
                // Also register date change receiver
                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_DATE_CHANGED)
                    addAction(Intent.ACTION_TIME_CHANGED)
                    addAction(Intent.ACTION_TIMEZONE_CHANGED)
                    addAction(Intent.ACTION_CONFIGURATION_CHANGED)
                }
                // This return only leaves the let block after the alarm is set, so the alarm is
                // re-armed on every call while registration happens once per process.
                if (dateReceiver != null) return@let
                // The flag argument to registerReceiver exists from API 33; older versions use the
                // two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.applicationContext.registerReceiver(
                        this, 
                        filter, 
                        Context.RECEIVER_EXPORTED
                    )
                } else {
                    context.applicationContext.registerReceiver(this, filter)
                }
                // The registered instance is stored so cancelUpdates unregisters the same object.
                dateReceiver = this
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling calendar updates", e)
        }
    }

    /**
     * Rebuilds an intent equal to the one in scheduleUpdates so the resulting PendingIntent
     * matches the armed alarm.
     */
    private fun cancelUpdates(context: Context) {
        try {
            val intent = Intent(context, Calendar7::class.java).apply {
                action = ACTION_UPDATE_CALENDAR
            }
            
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
            
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            alarmManager?.cancel(pendingIntent)
            
            // Unregister date receiver
            try {
                // unregisterReceiver throws IllegalArgumentException when the stored instance is
                // no longer registered.
                dateReceiver?.let { context.applicationContext.unregisterReceiver(it) }
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered
            }
            // Cleared even when unregistering threw, so a later scheduleUpdates registers again.
            dateReceiver = null
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling calendar updates", e)
        }
    }

    private fun updateCalendarWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val calendar = Calendar.getInstance()
            // today and maxDays come from one Calendar instance, so both describe the same month.
            // In a leap-year February, maxDays is 29.
            val today = calendar.get(Calendar.DAY_OF_MONTH)
            val maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            
            val views = RemoteViews(context.packageName, R.layout.calendar7_layout)
            
            // Apply user-selected aspect ratio preference
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            
            // Add click listener to open calendar app
            addCalendarClickListener(context, views)
            
            // Set top texts
            setTopTexts(context, views, today, calendar)
            
            // Clear all circles first
            clearAllCircles(views)

            // Populate circles for actual days in the month
            populateCircles(views, maxDays, today)

            // A full update replaces the widget's previous views with this RemoteViews.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error updating calendar widget $appWidgetId", e)
        }
    }

    /**
     * Ratio changes are applied before any widget is redrawn. Each id has its own try, so one
     * failing widget does not stop the rest.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending ratio changes from picker operations
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        
        scheduleUpdates(context)
        
        for (appWidgetId in appWidgetIds) {
            try {
                updateCalendarWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget $appWidgetId", e)
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Redrawn on resize because createTextBitmap derives text size from the reported minimum
        // width.
        updateCalendarWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * After arming updates, redraws every instance that AppWidgetHelper finds. The empty check
     * avoids an onUpdate that would schedule with nothing to draw.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleUpdates(context)
        
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = AppWidgetHelper.findWidgetIds(context, appWidgetManager, Calendar7::class.java)
        if (appWidgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    override fun onDisabled(context: Context) {
        // Alarm and receiver are torn down before the base call once no instance remains.
        cancelUpdates(context)
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class already dispatches widget-update broadcasts to onUpdate with their own
        // ids, so ACTION_APPWIDGET_UPDATE is then handled again below for all found ids.
        super.onReceive(context, intent)
        
        intent.action?.let { action ->
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = AppWidgetHelper.findWidgetIds(context, appWidgetManager, Calendar7::class.java)
            
            when (action) {
                ACTION_UPDATE_CALENDAR -> {
                    // The midnight alarm lands here. onUpdate redraws and arms the next midnight
                    // through scheduleUpdates.
                    onUpdate(context, appWidgetManager, appWidgetIds!!)
                }
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_CONFIGURATION_CHANGED,
                AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                    // Force update all calendar widgets
                    onUpdate(context, appWidgetManager, appWidgetIds!!)
                    
                    // Re-schedule if time/date changed
                    if (action == Intent.ACTION_TIME_CHANGED || action == Intent.ACTION_TIMEZONE_CHANGED) {
                        // A time or timezone change moves local midnight. onUpdate above already
                        // rescheduled, so this call recomputes midnight and replaces the same
                        // alarm.
                        scheduleUpdates(context)
                    }
                }
            }
        }
    }
    
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops stored ratio settings for the removed ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }
}
