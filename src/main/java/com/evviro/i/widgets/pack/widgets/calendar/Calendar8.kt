/*
 * Shows a calendar widget with the month abbreviation, two-digit day of month and full weekday
 * name, each as a white bitmap cut tightly around its text in the asset font. onUpdate applies
 * pending ratio changes, arms a one-shot next-midnight alarm and registers one date/time receiver
 * through scheduleDateUpdates, then redraws each id. The alarm, time/timezone/date broadcasts and
 * widget updates all go through onReceive into updateWidgets, which leads back to onUpdate, so
 * each alarm arms the next. The volatile registeredReceiver field limits registration to one
 * instance and lets cancelDateUpdates undo it when the last widget goes.
 */
package com.evviro.i.widgets.pack.widgets.calendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max

class Calendar8 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Calendar8"
        /**
         * Shared by scheduleDateUpdates and cancelDateUpdates, so both build matching
         * PendingIntents with request code 0.
         */
        private const val ACTION_UPDATE_DATE = "com.evviro.i.widgets.pack.ACTION_UPDATE_DATE_WIDGET_CALENDAR8"

        // The single instance currently registered with the application context for date/time changes
        @Volatile
        private var registeredReceiver: Calendar8? = null

        // Font paths - all use the same custom font
        private const val FONT_MAIN_BOLD = "font/mainb.otf"        // Primary font
        private const val FONT_MAIN_MEDIUM = "font/mainb.otf"      // Using mainb as primary
        private const val FONT_MAIN_REGULAR = "font/mainb.otf"     // Using mainb as primary
    }

    /**
     * Create high-resolution text bitmap with custom fonts and antialiasing
     */
    private fun createTextBitmap(
        context: Context,
        text: String,
        textSize: Int,
        fontPath: String = FONT_MAIN_BOLD
    ): Bitmap {
        // The bitmap is exactly the measured text bounds, and drawing is offset by -left and -top
        // so the ink starts at the top-left corner. For example, bounds left 3, top -150, right
        // 403, bottom 10 give a 400x160 bitmap with the baseline drawn at x -3, y 150.
        return try {
            // Ensure text is not empty
            val safeText = if (text.isEmpty()) " " else text

            val typeface = Typeface.createFromAsset(context.assets, fontPath)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = Color.WHITE
                // High-quality text rendering
                isSubpixelText = true
                isFilterBitmap = true
                textAlign = Paint.Align.LEFT
            }

            // Measure text to get precise dimensions
            val bounds = Rect()
            paint.getTextBounds(safeText, 0, safeText.length, bounds)

            // Create bitmap with exact text dimensions for crisp rendering
            val width = max(1, bounds.width())
            // max(1, …) keeps createBitmap from receiving a zero size when the bounds are empty.
            val height = max(1, bounds.height())

            // Create high-quality bitmap
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(bitmap)
            // Offset by the bounds so the text fills the tight bounding box
            val x = -bounds.left.toFloat()
            val y = -bounds.top.toFloat()

            canvas.drawText(safeText, x, y, paint)

            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap for '$text'", e)
            // Return a blank 1x1 fallback bitmap
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    private fun updateCalendarWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val calendar = Calendar.getInstance()
            val monthFormat = SimpleDateFormat("MMM", Locale.getDefault())
            // Month and weekday use the default locale and are uppercased with it. For example,
            // "Mar" becomes "MAR" and "Tuesday" becomes "TUESDAY".
            val monthName = monthFormat.format(calendar.time).uppercase(Locale.getDefault())

            val dayOfWeekFormat = SimpleDateFormat("EEEE", Locale.getDefault())
            val dayName = dayOfWeekFormat.format(calendar.time).uppercase(Locale.getDefault())
            
            // Format date number as double digit (e.g., 10, 05)
            val dateFormat = SimpleDateFormat("dd", Locale.getDefault())
            // "dd" zero-pads, so the 5th shows as "05".
            val dateNumber = dateFormat.format(calendar.time)

            val views = RemoteViews(context.packageName, R.layout.calendar8_layout)
            
            // Apply user-selected aspect ratio preference
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            // Create bitmaps for text with custom fonts and high resolution
            val monthBitmap = createTextBitmap(context, monthName, 220, FONT_MAIN_BOLD)

            // Date uses a larger text size
            val dateBitmap = createTextBitmap(context, dateNumber, 620, FONT_MAIN_BOLD)
            
            val dayBitmap = createTextBitmap(context, dayName, 220, FONT_MAIN_BOLD)

            // Set bitmaps with high quality
            views.setImageViewBitmap(R.id.widget_month_img, monthBitmap)
            views.setImageViewBitmap(R.id.widget_date_img, dateBitmap)
            views.setImageViewBitmap(R.id.widget_day_img, dayBitmap)

            // Add click listener to open calendar app
            addCalendarClickListener(context, views)

            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            Log.e(TAG, "Error updating calendar widget", e)
        }
    }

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
     * Does nothing when no instances exist, so no alarm is armed or receiver registered for an
     * empty widget set.
     */
    private fun updateWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)

        // Update all calendar widgets
        val appWidgetIds = AppWidgetHelper.getWidgetIds(
            context, appWidgetManager, Calendar8::class.java
        )
        if (appWidgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    /**
     * Same scheme as the midnight scheduling elsewhere: a next-midnight one-shot alarm, replaced
     * on each call through the same PendingIntent, plus a single runtime receiver for time,
     * timezone and date changes.
     */
    private fun scheduleDateUpdates(context: Context) {
        try {
            // Schedule daily update for date changes (to update at midnight)
            val intent = Intent(context, Calendar8::class.java).apply {
                action = ACTION_UPDATE_DATE
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The safe cast yields null instead of throwing if the service is not an AlarmManager,
            // and the alarm step is then skipped.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.let {
                // Calculate next midnight
                val calendar = Calendar.getInstance().apply {
                    add(Calendar.DAY_OF_YEAR, 1)
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }

                // Schedule update at midnight
                it.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )

                // Also register receiver for date/time changes
                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_TIME_CHANGED)
                    addAction(Intent.ACTION_TIMEZONE_CHANGED)
                    addAction(Intent.ACTION_DATE_CHANGED)
                }
                // The alarm is set before this check, so it is re-armed on every call while the
                // receiver is registered only once.
                if (registeredReceiver != null) return@let
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.applicationContext.registerReceiver(
                        this,
                        filter,
                        Context.RECEIVER_EXPORTED
                    )
                } else {
                    context.applicationContext.registerReceiver(this, filter)
                }
                // The registered instance is kept so cancelDateUpdates unregisters that same
                // object.
                registeredReceiver = this
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling date updates", e)
        }
    }

    private fun cancelDateUpdates(context: Context) {
        try {
            val intent = Intent(context, Calendar8::class.java).apply {
                action = ACTION_UPDATE_DATE
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.cancel(pendingIntent)

            // Unregister receiver
            try {
                // Throws IllegalArgumentException when the stored instance is no longer registered.
                registeredReceiver?.let {
                    // The field is cleared before unregistering, so it is null even if
                    // unregisterReceiver throws.
                    registeredReceiver = null
                    context.applicationContext.unregisterReceiver(it)
                }
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling date updates", e)
        }
    }
    
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class also turns ACTION_APPWIDGET_UPDATE into an onUpdate for its own ids, and
        // this branch then redraws all found ids again.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_UPDATE_DATE,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // For the midnight alarm this calls onUpdate, which arms the next midnight through
                // scheduleDateUpdates.
                updateWidgets(context)
                // Reschedule any pending updates
                if (intent.action == Intent.ACTION_TIME_CHANGED ||
                    intent.action == Intent.ACTION_TIMEZONE_CHANGED
                ) {
                    // onUpdate, through updateWidgets, already rescheduled, so this recomputes
                    // local midnight after the clock or zone shift and replaces the same alarm.
                    scheduleDateUpdates(context)
                }
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending ratio changes from picker operations
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        
        // Schedule date updates when widget updates
        scheduleDateUpdates(context)

        // Update each widget
        for (appWidgetId in appWidgetIds) {
            // updateCalendarWidget catches its own exceptions, so one failing id does not stop the
            // loop.
            updateCalendarWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // updateWidgets leads to onUpdate, which schedules again. The repeated call only replaces
        // the alarm, and the receiver guard prevents a second registration.
        scheduleDateUpdates(context)
        updateWidgets(context)
    }

    override fun onDisabled(context: Context) {
        // Alarm and receiver are removed before the base call once the last instance is gone.
        cancelDateUpdates(context)
        super.onDisabled(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: android.os.Bundle
    ) {
        // Redraws so the ratio preference is applied again for this id with its new options.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Update when widget is resized
        updateCalendarWidget(context, appWidgetManager, appWidgetId)
    }
}
