/*
 * Shows a year-end countdown widget: the number of whole days until the next January 1 and a 10 by
 * 10 grid of dots filled in proportion to the current day of the year. Every refresh goes through
 * onUpdate, which re-arms a one-shot alarm for the next local midnight and then redraws each
 * widget id separately. That alarm broadcasts ACTION_UPDATE back to this provider, and onReceive
 * turns it into updateAllWidgets and so into onUpdate again, which keeps the daily chain going.
 * Time, time zone and date change broadcasts arrive through a runtime registration tracked in the
 * companion object, and onDisabled removes both the alarm and that registration.
 */
package com.evviro.i.widgets.pack.widgets.calendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper
import java.util.Calendar
import kotlin.math.min

class Calendar5 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Calendar5"
        /**
         * Private action for the midnight alarm; scheduleUpdates and cancelUpdates must build the
         * same intent with it so that the cancel matches the armed alarm.
         */
        private const val ACTION_UPDATE = "com.evviro.i.widgets.pack.ACTION_UPDATE_CALENDAR_WIDGET5"
        /**
         * 86,400,000 ms; daysLeft divides by this and truncates, so every day is counted as
         * exactly this long.
         */
        private const val DAY_IN_MILLIS = 24 * 60 * 60 * 1000L
        /**
         * Must equal the size of dotIds, since updateDots maps a progress of 0 to 100 onto those
         * views.
         */
        private const val TOTAL_DOTS = 100
        /** The one provider instance registered for time broadcasts, or null when none is. */
        private var timeReceiver: Calendar5? = null
        /**
         * Row-major order, so index 0 is the first dot of row 0 and index 99 the last dot of row
         * 9; updateDots fills the dots in this order.
         */
        private val dotIds = intArrayOf(
            R.id.dot_0_0, R.id.dot_0_1, R.id.dot_0_2, R.id.dot_0_3, R.id.dot_0_4,
            R.id.dot_0_5, R.id.dot_0_6, R.id.dot_0_7, R.id.dot_0_8, R.id.dot_0_9,
            R.id.dot_1_0, R.id.dot_1_1, R.id.dot_1_2, R.id.dot_1_3, R.id.dot_1_4,
            R.id.dot_1_5, R.id.dot_1_6, R.id.dot_1_7, R.id.dot_1_8, R.id.dot_1_9,
            R.id.dot_2_0, R.id.dot_2_1, R.id.dot_2_2, R.id.dot_2_3, R.id.dot_2_4,
            R.id.dot_2_5, R.id.dot_2_6, R.id.dot_2_7, R.id.dot_2_8, R.id.dot_2_9,
            R.id.dot_3_0, R.id.dot_3_1, R.id.dot_3_2, R.id.dot_3_3, R.id.dot_3_4,
            R.id.dot_3_5, R.id.dot_3_6, R.id.dot_3_7, R.id.dot_3_8, R.id.dot_3_9,
            R.id.dot_4_0, R.id.dot_4_1, R.id.dot_4_2, R.id.dot_4_3, R.id.dot_4_4,
            R.id.dot_4_5, R.id.dot_4_6, R.id.dot_4_7, R.id.dot_4_8, R.id.dot_4_9,
            R.id.dot_5_0, R.id.dot_5_1, R.id.dot_5_2, R.id.dot_5_3, R.id.dot_5_4,
            R.id.dot_5_5, R.id.dot_5_6, R.id.dot_5_7, R.id.dot_5_8, R.id.dot_5_9,
            R.id.dot_6_0, R.id.dot_6_1, R.id.dot_6_2, R.id.dot_6_3, R.id.dot_6_4,
            R.id.dot_6_5, R.id.dot_6_6, R.id.dot_6_7, R.id.dot_6_8, R.id.dot_6_9,
            R.id.dot_7_0, R.id.dot_7_1, R.id.dot_7_2, R.id.dot_7_3, R.id.dot_7_4,
            R.id.dot_7_5, R.id.dot_7_6, R.id.dot_7_7, R.id.dot_7_8, R.id.dot_7_9,
            R.id.dot_8_0, R.id.dot_8_1, R.id.dot_8_2, R.id.dot_8_3, R.id.dot_8_4,
            R.id.dot_8_5, R.id.dot_8_6, R.id.dot_8_7, R.id.dot_8_8, R.id.dot_8_9,
            R.id.dot_9_0, R.id.dot_9_1, R.id.dot_9_2, R.id.dot_9_3, R.id.dot_9_4,
            R.id.dot_9_5, R.id.dot_9_6, R.id.dot_9_7, R.id.dot_9_8, R.id.dot_9_9
        )
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleUpdates(context)
        // scheduleUpdates runs again inside onUpdate here, and the null check on timeReceiver
        // keeps that second call from registering twice.
        updateAllWidgets(context) // Manual update upon enabling
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget actions to onUpdate, onEnabled and the
        // others; the custom and time actions are handled only by the branch below.
        super.onReceive(context, intent)
        val action = intent.action ?: return

        when (action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            ACTION_UPDATE -> {
                updateAllWidgets(context)
                if (action == Intent.ACTION_TIME_CHANGED || action == Intent.ACTION_TIMEZONE_CHANGED) {
                    scheduleUpdates(context) // Reschedule if critical time change occurred
                }
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Re-arms the one-shot midnight alarm on every refresh; this is what keeps daily updates
        // going after each alarm fires.
        scheduleUpdates(context)
        appWidgetIds.forEach { appWidgetId ->
            try {
                updateCalendarWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget $appWidgetId", e)
            }
        }
    }

    override fun onDisabled(context: Context) {
        cancelUpdates(context)
        super.onDisabled(context)
    }

    private fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // With no placed widgets nothing is redrawn, and because onUpdate is skipped the alarm is
        // not re-armed either.
        val appWidgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Calendar5::class.java)
        if (appWidgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    private fun updateCalendarWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.calendar5_layout)

        val calendar = Calendar.getInstance()
        val currentDay = calendar.get(Calendar.DAY_OF_YEAR)
        val currentYear = calendar.get(Calendar.YEAR)
        val nextYear = currentYear + 1
        // Midnight at the start of next January 1, built from a fresh instance with every time
        // field cleared.
        val targetDate = Calendar.getInstance().apply {
            set(Calendar.YEAR, nextYear)
            set(Calendar.MONTH, Calendar.JANUARY)
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // Whole days, truncated: on December 30 at 12:00 the gap is 1.5 days, so the widget shows
        // 1, and from December 31 onward it shows 0.
        val daysLeft = ((targetDate.timeInMillis - calendar.timeInMillis) / DAY_IN_MILLIS).toInt()

        views.setTextViewText(R.id.days_left_text, "$daysLeft days left")
        views.setTextViewText(R.id.until_year_text, "until $nextYear")

        updateDots(views, currentDay)

        addCalendarClickListener(context, views)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun updateDots(views: RemoteViews, currentDay: Int) {
        // Maps the day of the year onto 0 to 100 with integer division: day 4 gives 400 / 365 = 1,
        // day 200 gives 20000 / 365 = 54, and days 365 and 366 are capped at 100.
        val dayProgress = when {
            currentDay <= 0 -> 0
            currentDay >= 365 -> TOTAL_DOTS
            else -> min(TOTAL_DOTS, currentDay * TOTAL_DOTS / 365)
        }

        views.setViewVisibility(R.id.speech_bubble_container, View.VISIBLE)

        dotIds.forEachIndexed { index, dotId ->
            when {
                // With a progress of 54, indices 0 to 52 get the previous style, index 53 the
                // current style, and 54 to 99 stay empty; a progress of 0, as on days 1 to 3,
                // leaves every dot empty.
                index + 1 < dayProgress -> views.setImageViewResource(dotId, R.drawable.square_dot_previous)
                index + 1 == dayProgress && dayProgress > 0 -> views.setImageViewResource(dotId, R.drawable.square_dot_current)
                else -> views.setImageViewResource(dotId, R.drawable.square_dot_empty)
            }
        }
    }

    private fun addCalendarClickListener(context: Context, views: RemoteViews) {
        // Opens the default calendar app through its category; the new-task flag is needed because
        // the start does not come from an activity.
        val openCalendarIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_CALENDAR)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every refresh reuses and updates the same
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openCalendarIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }

    private fun scheduleUpdates(context: Context) {
        try {
            val updateIntent = Intent(context, Calendar5::class.java).apply {
                action = ACTION_UPDATE
            }
            // Same intent, request code and flags as in cancelUpdates, so both resolve to one
            // PendingIntent and the cancel reaches this alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                updateIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // If the service is unavailable, neither the alarm nor the time receiver is set up.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.let {
                // Next local midnight: move to tomorrow, then clear the time; at 23:10 on March 3
                // this gives 00:00 on March 4.
                val midnight = Calendar.getInstance().apply {
                    add(Calendar.DAY_OF_YEAR, 1)
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis

                // One-shot and allowed to fire in idle mode, so it must be re-armed after each
                // delivery, which onUpdate does.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    midnight,
                    pendingIntent
                )

                val timeFilters = IntentFilter().apply {
                    addAction(Intent.ACTION_TIME_CHANGED)
                    addAction(Intent.ACTION_TIMEZONE_CHANGED)
                    addAction(Intent.ACTION_DATE_CHANGED)
                }

                // The companion object lives as long as the process, so this check keeps one
                // registration per process however often scheduleUpdates runs; the provider
                // instance itself is what gets registered.
                if (timeReceiver == null) {
                    // From Android 13 the export flag is passed explicitly; older versions use the
                    // overload without it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.applicationContext.registerReceiver(this, timeFilters, Context.RECEIVER_EXPORTED)
                    } else {
                        context.applicationContext.registerReceiver(this, timeFilters)
                    }
                    timeReceiver = this
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling calendar updates", e)
        }
    }

    private fun cancelUpdates(context: Context) {
        try {
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, Calendar5::class.java).apply {
                    action = ACTION_UPDATE
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.cancel(pendingIntent)

            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored so the reset below still runs.
                timeReceiver?.let { context.applicationContext.unregisterReceiver(it) }
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered
            }
            // Cleared so that the next scheduleUpdates registers again.
            timeReceiver = null
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling calendar updates", e)
        }
    }
}
