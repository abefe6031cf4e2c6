/*
 * Keeps a home-screen widget showing today's day number, weekday and month, each drawn as an
 * image, and redraws it when the time, date or time zone changes. Every redraw, whether from the
 * system, a time broadcast or the midnight alarm, goes through onUpdate and then
 * updateCalendarWidget once per placed instance. scheduleUpdates sets a wake-up alarm for the next
 * local midnight and registers the provider once per process for time broadcasts. cancelUpdates
 * undoes both when the last instance is removed. The companion field timeChangeReceiver is the
 * shared state that stops the receiver from being registered twice.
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
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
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

class Calendar9 : AppWidgetProvider() {
    companion object {
        private const val TAG = "Calendar9"
        private const val FONT_BOLD = "font/mainb.otf"
        private const val FONT_MEDIUM = "font/mainm.otf"
        /**
         * Custom broadcast action fired by the midnight alarm; scheduleUpdates and cancelUpdates
         * build identical intents with it so their PendingIntents match.
         */
        private const val ACTION_UPDATE = "com.evviro.i.widgets.pack.ACTION_UPDATE_CALENDAR_WIDGET9"
        /**
         * Process-wide marker that a provider object is already registered for time broadcasts;
         * non-null means later scheduleUpdates calls skip registering again.
         */
        private var timeChangeReceiver: Calendar9? = null
    }

    /**
     * Runs when the first instance is placed: arms the alarm and receiver, then draws every
     * instance.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleUpdates(context)
        updateWidgets(context)
    }

    /**
     * Runs when the last instance is removed; the alarm and receiver are torn down before the base
     * class handles the event.
     */
    override fun onDisabled(context: Context) {
        cancelUpdates(context)
        super.onDisabled(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops the stored aspect ratios of the removed widgets so no entries remain keyed to dead
        // ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize or options change redraws only that widget, so the ratio preference is applied
        // at its new size.
        updateCalendarWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        when (intent.action) {
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            ACTION_UPDATE,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                updateWidgets(context)
                // A clock or zone change moves the next local midnight, so the alarm is
                // recomputed; a plain date change leaves it valid.
                if (intent.action == Intent.ACTION_TIME_CHANGED ||
                    intent.action == Intent.ACTION_TIMEZONE_CHANGED) {
                    scheduleUpdates(context)
                }
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Runs before any widget is drawn, so the ratio step in updateCalendarWidget works from
        // its result.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        scheduleUpdates(context)
        for (appWidgetId in appWidgetIds) {
            try {
                // Each id is updated in its own try, so one failing widget does not stop the rest.
                updateCalendarWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget $appWidgetId", e)
            }
        }
    }

    /**
     * Collects every placed instance of this provider and redraws them all; nothing happens when
     * none are placed.
     */
    private fun updateWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, Calendar9::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        if (appWidgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    private fun updateCalendarWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        try {
            val calendar = Calendar.getInstance()
            // Abbreviated names in the device locale, upper-cased; in English this gives values
            // such as "MON" and "JAN".
            val dayName = SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.time).uppercase(Locale.getDefault())
            val monthName = SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.time).uppercase(Locale.getDefault())
            // Zero-padded to two digits, so the 5th becomes "05" and the number image keeps a
            // steady width.
            val dayOfMonth = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.DAY_OF_MONTH))

            val views = RemoteViews(context.packageName, R.layout.calendar9_layout)

            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId,
                R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1
            )

            val dayNumberColor = ContextCompat.getColor(context, android.R.color.white)
            val dayNameColor = ContextCompat.getColor(context, R.color.widget_text_secondary)
            val monthColor = ContextCompat.getColor(context, R.color.widget_accent)

            // RemoteViews cannot carry a Typeface object, so each text is drawn with the bundled
            // font into a bitmap; 900, 150 and 200 are paint text sizes in pixels.
            views.setImageViewBitmap(
                R.id.date_number,
                createTextBitmap(context, dayOfMonth, 900, dayNumberColor, FONT_BOLD)
            )

            views.setImageViewBitmap(
                R.id.day_name,
                createTextBitmap(context, dayName, 150, dayNameColor, FONT_BOLD)
            )

            views.setImageViewBitmap(
                R.id.month_name,
                createTextBitmap(context, monthName, 200, monthColor, FONT_BOLD)
            )

            addCalendarClickListener(context, views)
            // The click handler is attached before this call because updateAppWidget sends the
            // whole RemoteViews at once.
            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            Log.e(TAG, "Error updating Calendar9 widget", e)
        }
    }

    private fun addCalendarClickListener(context: Context, views: RemoteViews) {
        val calendarIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_CALENDAR)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // Opens whichever app handles the calendar category; the whole widget root is the tap
        // target.
        val calendarPendingIntent = PendingIntent.getActivity(
            context,
            0,
            calendarIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.widget_root, calendarPendingIntent)
    }

    private fun createTextBitmap(context: Context, text: String, textSize: Int, textColor: Int, fontPath: String): Bitmap {
        return try {
            // An empty string is swapped for a space so measuring and drawing still get a
            // character.
            val finalText = if (text.isEmpty()) " " else text

            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                color = textColor
                isSubpixelText = true
                isFilterBitmap = true
            }

            val bounds = Rect()
            paint.getTextBounds(finalText, 0, finalText.length, bounds)

            // Both sides are at least 1 because createBitmap rejects a zero size, which a space
            // can measure to.
            val width = maxOf(1, bounds.width())
            val height = maxOf(1, bounds.height())
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Text bounds sit relative to the baseline, so drawing at minus left and minus top
            // puts the glyph's top-left at pixel 0,0; for a top of -650 the baseline lands at y
            // 650.
            canvas.drawText(finalText, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap", e)
            // On any error a 1x1 transparent bitmap is returned, so the caller always gets an
            // image.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    private fun scheduleUpdates(context: Context) {
        try {
            val intent = Intent(context, Calendar9::class.java).apply {
                action = ACTION_UPDATE
            }

            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // a new alarm replaces the old one instead of adding a second.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return

            // Moves to tomorrow and clears the time fields: at 14:30 on one day the alarm targets
            // 00:00:00.000 of the next day in local time.
            val calendar = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // An inexact wake-up alarm that may also fire during Doze; it fires once, and the
                // redraw it triggers arms the next one.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
            }

            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
                addAction(Intent.ACTION_DATE_CHANGED)
            }

            if (timeChangeReceiver == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13 and later require an export flag on runtime receivers; the
                    // application context is used so the registration is not tied to the
                    // short-lived broadcast context.
                    context.applicationContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED)
                } else {
                    context.applicationContext.registerReceiver(this, filter)
                }
                timeChangeReceiver = this
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling calendar updates", e)
        }
    }

    private fun cancelUpdates(context: Context) {
        try {
            val intent = Intent(context, Calendar9::class.java).apply { action = ACTION_UPDATE }

            // Built the same way as in scheduleUpdates so the alarm cancel matches the pending
            // alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(pendingIntent)

            try {
                // unregisterReceiver throws IllegalArgumentException when nothing is registered in
                // this process, for example after a restart; that case is ignored.
                timeChangeReceiver?.let { context.applicationContext.unregisterReceiver(it) }
            } catch (e: IllegalArgumentException) {
            }
            // Cleared either way so the next scheduleUpdates registers afresh.
            timeChangeReceiver = null

        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling calendar updates", e)
        }
    }
}
