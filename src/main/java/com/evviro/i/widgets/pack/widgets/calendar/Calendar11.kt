/*
 * Draws a month grid on a home-screen widget and keeps it current with a midnight alarm plus a
 * dynamically registered receiver for time, date and configuration broadcasts. The month and year
 * on screen sit in companion fields, so every instance of this provider in the process shows and
 * steps the same month. Control enters through onUpdate, onEnabled, onReceive or
 * onAppWidgetOptionsChanged, and each path ends in updateCalendarWidget. That method rebuilds the
 * RemoteViews: headers, then a blank 42-cell grid, then the days and the sixth-row visibility.
 * Step-month broadcasts move the shared month before redrawing, and onDisabled cancels the alarm
 * and the receiver that scheduleUpdates set up.
 */
package com.evviro.i.widgets.pack.widgets.calendar

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.util.Calendar

class Calendar11 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Calendar11"
        /**
         * Action carried by the midnight alarm; scheduleUpdates and cancelUpdates build the same
         * intent so the cancel matches the alarm that was set.
         */
        private const val ACTION_UPDATE_CALENDAR = "com.evviro.i.widgets.pack.ACTION_UPDATE_CALENDAR11"
        private const val ACTION_PREV_MONTH = "com.evviro.i.widgets.pack.ACTION_PREV_MONTH_CALENDAR11"
        private const val ACTION_NEXT_MONTH = "com.evviro.i.widgets.pack.ACTION_NEXT_MONTH_CALENDAR11"

        // Store the currently displayed month and year
        private var displayMonth = 0
        /**
         * Zero means not yet chosen; onReceive and updateCalendarWidget treat any year of 1 or
         * less as unset and load today's month and year, which also covers a fresh process.
         */
        private var displayYear = 0
        /** The one provider instance registered for time broadcasts, or null when none is. */
        private var timeReceiver: Calendar11? = null
    }

    /**
     * Pending ratio presets are applied before any cell is redrawn so the new ratio is used in
     * this render; each widget is redrawn inside its own try so one failing id does not skip the
     * rest.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending preset before setting up alarms
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Runs on every update; setting the alarm again with the same PendingIntent replaces the
        // earlier one, so only one midnight alarm stays pending.
        scheduleUpdates(context)

        appWidgetIds.forEach { appWidgetId ->
            try {
                updateCalendarWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget $appWidgetId", e)
            }
        }
    }

    /**
     * Runs when the first instance of this provider is added, so the grid starts on the current
     * month rather than on one left over in the companion fields.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        // Initialize display month/year to current month/year
        val today = Calendar.getInstance()
        displayMonth = today.get(Calendar.MONTH)
        displayYear = today.get(Calendar.YEAR)

        scheduleUpdates(context)

        // Trigger an immediate update
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, Calendar11::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        if (appWidgetIds.isNotEmpty()) {
            // With no placed widgets there is nothing to draw and no alarm is scheduled here.
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    /**
     * Runs after the last instance is removed; cancelling first stops the alarm and the receiver
     * from redrawing widgets that no longer exist.
     */
    override fun onDisabled(context: Context) {
        cancelUpdates(context)
        super.onDisabled(context)
    }

    /**
     * super runs first so the base provider still dispatches its standard widget broadcasts; every
     * branch below redraws all ids of this provider, not only the one that sent the intent.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        val action = intent.action ?: return
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, Calendar11::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        // Without this, stepping from the unset state would start at month 0 of year 0, and the
        // previous month would become month 11 of year -1.
        if (displayYear <= 1) {
            val today = Calendar.getInstance()
            displayMonth = today.get(Calendar.MONTH); displayYear = today.get(Calendar.YEAR)
        }

        // Handle navigation actions
        when (action) {
            // Month indices run 0 to 11; stepping back from 0 wraps to 11 and lowers the year by
            // one.
            ACTION_PREV_MONTH -> {
                // Go to previous month
                displayMonth--
                if (displayMonth < 0) {
                    displayMonth = 11
                    displayYear--
                }
                // The return keeps a step action out of the broadcast branch below.
                onUpdate(context, appWidgetManager, appWidgetIds)
                return
            }
            // Stepping forward from 11 wraps to 0 and raises the year by one.
            ACTION_NEXT_MONTH -> {
                // Go to next month
                displayMonth++
                if (displayMonth > 11) {
                    displayMonth = 0
                    displayYear++
                }
                onUpdate(context, appWidgetManager, appWidgetIds)
                return
            }
        }

        // Handle system broadcast actions
        if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            action == Intent.ACTION_TIME_CHANGED ||
            action == Intent.ACTION_TIMEZONE_CHANGED ||
            action == Intent.ACTION_DATE_CHANGED ||
            action == Intent.ACTION_CONFIGURATION_CHANGED ||
            action == ACTION_UPDATE_CALENDAR) {

            // When date changes, reset to current month
            if (action == Intent.ACTION_DATE_CHANGED) {
                // Only the date-change broadcast snaps back to today's month; the midnight alarm
                // action redraws but keeps whatever month was on screen.
                val today = Calendar.getInstance()
                displayMonth = today.get(Calendar.MONTH)
                displayYear = today.get(Calendar.YEAR)
            }

            onUpdate(context, appWidgetManager, appWidgetIds)

            // Reschedule on time/timezone changes
            if (action == Intent.ACTION_TIME_CHANGED || action == Intent.ACTION_TIMEZONE_CHANGED) {
                // The pending alarm time was computed under the old clock or zone, so it is set
                // again for the new local midnight.
                scheduleUpdates(context)
            }
        }
    }

    /**
     * Only the stored ratios of the deleted ids are removed; the shared month, the alarm and the
     * receiver stay until onDisabled.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clean up stored aspect ratio preferences
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Sets one inexact alarm for the next local midnight and registers this provider instance,
     * through the application context, for time, date and configuration broadcasts. Any exception
     * is logged and swallowed, so a failure leaves the widget drawn but not scheduled.
     */
    private fun scheduleUpdates(context: Context) {
        try {
            val intent = Intent(context, Calendar11::class.java).apply {
                action = ACTION_UPDATE_CALENDAR
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return

            // Schedule next update at midnight
            val triggerTime = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis

            // RTC_WAKEUP can wake the device, and this call may deliver the alarm later than the
            // trigger time, including in idle mode.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )

            // Register broadcast receiver for time/timezone/date changes
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
                addAction(Intent.ACTION_DATE_CHANGED)
                addAction(Intent.ACTION_CONFIGURATION_CHANGED)
            }
            // The companion field lets only one provider instance per process be registered,
            // however often scheduleUpdates runs; it resets only in cancelUpdates or when the
            // process dies.
            if (timeReceiver == null) {
                // The registered receiver is this provider, so those broadcasts arrive in
                // onReceive and take the system-broadcast branch.
                context.applicationContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED)
                timeReceiver = this
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling calendar updates", e)
        }
    }

    /**
     * Builds the same PendingIntent as scheduleUpdates (same component, action and request code 0)
     * so AlarmManager cancels that alarm. It then unregisters the stored receiver.
     */
    private fun cancelUpdates(context: Context) {
        try {
            val intent = Intent(context, Calendar11::class.java).apply {
                action = ACTION_UPDATE_CALENDAR
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.cancel(pendingIntent)

            // Unregister broadcast receiver
            try {
                // Unregisters through the application context, the same context used to register
                // it.
                timeReceiver?.let { context.applicationContext.unregisterReceiver(it) }
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered
            }
            // Cleared whether or not unregistering succeeded, so the next scheduleUpdates
            // registers again.
            timeReceiver = null
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling calendar updates", e)
        }
    }

    /**
     * Redraws only the widget that changed size, so the ratio preference is applied again using
     * its new options.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateCalendarWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Each call builds a fresh RemoteViews from the layout and replaces the widget's views with
     * it. Errors are logged and leave that widget as it was.
     */
    private fun updateCalendarWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val today = Calendar.getInstance()

            // Initialize display month/year if not set
            if (displayYear <= 1 || displayMonth < 0 || displayMonth > 11) {
                // A month outside 0 to 11 is also treated as unset and replaced with today's.
                displayMonth = today.get(Calendar.MONTH)
                displayYear = today.get(Calendar.YEAR)
            }

            // A fresh RemoteViews carries only what this call sets, so headers, cells and row
            // visibility are all written on every render.
            val views = RemoteViews(context.packageName, R.layout.calendar11_layout)

            // Apply user aspect ratio preference (defaults to 2:1 for calendar widgets)
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.RATIO_2X1
            )

            // Setup navigation buttons
            setupNavButtons(context, views)

            // First day of the displayed month
            val firstDay = Calendar.getInstance().apply {
                set(Calendar.YEAR, displayYear)
                set(Calendar.MONTH, displayMonth)
                set(Calendar.DAY_OF_MONTH, 1)
            }

            // Get today's date for highlighting
            val todayActual = Calendar.getInstance()
            // Today's date is read apart from the displayed month, so the highlight appears only
            // when the displayed month and year match today.
            val todayDay = todayActual.get(Calendar.DAY_OF_MONTH)
            val todayMonth = todayActual.get(Calendar.MONTH)
            val todayYear = todayActual.get(Calendar.YEAR)

            // Get the first weekday of the displayed month (0-6, where 0 is Sunday)
            val firstWeekday = firstDay.get(Calendar.DAY_OF_WEEK) - 1

            // Get number of days in the displayed month
            val daysInMonth = firstDay.getActualMaximum(Calendar.DAY_OF_MONTH)

            // Load user's first day of week preference
            val firstDayOfWeek = CalendarConfig.getFirstDayOfWeek(context, appWidgetId)

            // Update day headers based on user preference
            updateDayHeaders(context, views, firstDayOfWeek)

            // Clear all day cells first
            clearDayCells(context, views)

            // Populate the calendar grid, passing the displayed month/year for highlighting
            populateDayCells(context, views, daysInMonth, firstWeekday, todayDay, todayMonth, todayYear, displayMonth, displayYear, firstDayOfWeek)

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating calendar widget $appWidgetId", e)
        }
    }

    /**
     * Header views are looked up by name; an id missing from the layout gives 0 and is skipped.
     * Only a firstDayOfWeek of 1 gives a Monday-first header, and any other value gives
     * Sunday-first.
     */
    @SuppressLint("DiscouragedApi")
    private fun updateDayHeaders(context: Context, views: RemoteViews, firstDayOfWeek: Int) {
        // Get appropriate day abbreviations based on first day of week (1 = Monday)
        val dayAbbrevs = if (firstDayOfWeek == 1) {
            arrayOf("M", "T", "W", "T", "F", "S", "S")
        } else {
            arrayOf("S", "M", "T", "W", "T", "F", "S")
        }

        // Header i sits above grid column i, so this order must match the column shift used in
        // populateDayCells.
        for (i in 0..6) {
            val headerId = context.resources.getIdentifier(
                "header_day_$i", "id", context.packageName
            )
            if (headerId != 0) {
                views.setTextViewText(headerId, dayAbbrevs[i])
            }
        }
    }

    private fun setupNavButtons(context: Context, views: RemoteViews) {}

    /**
     * Blanks all 42 cells (six rows of seven) and removes any background, so cells before day 1
     * and after the month's last day show empty and an old highlight does not remain.
     */
    private fun clearDayCells(context: Context, views: RemoteViews) {
        // Use theme color for text
        val textColor = ContextCompat.getColor(context, R.color.widget_text)

        for (i in 1..42) {
            val tvId = context.resources.getIdentifier("day_$i", "id", context.packageName)
            if (tvId != 0) {
                views.setTextViewText(tvId, "")
                views.setInt(tvId, "setBackgroundResource", 0)
                views.setTextColor(tvId, textColor)
            }
        }
    }

    /**
     * Places day d at zero-based cell adjustedFirstWeekday + d - 1 and writes it to view
     * day_(cell+1). It highlights today's cell and shows or hides the sixth row. The largest cell
     * is 6 + 31 - 1 = 36, so every day fits in the 42 cells.
     */
    private fun populateDayCells(
        context: Context,
        views: RemoteViews,
        daysInMonth: Int,
        firstWeekday: Int,
        todayDay: Int,
        todayMonth: Int,
        todayYear: Int,
        displayedMonth: Int,
        displayedYear: Int,
        firstDayOfWeek: Int
    ) {
        // Use theme color for text
        val textColor = ContextCompat.getColor(context, R.color.widget_text)

        var needSixthRow = false

        // Adjust first weekday based on user's first day of week setting
        // If starting on Monday (1), shift all days back by 1
        val adjustedFirstWeekday = if (firstDayOfWeek == 1) {
            // Sunday (0) becomes position 6, Monday (1) becomes 0, etc.
            (firstWeekday + 6) % 7
        } else {
            // Sunday-first keeps the raw 0 to 6 weekday; the Monday-first formula above maps a
            // month starting on Wednesday (3) to column 2, and one starting on Sunday (0) to
            // column 6.
            firstWeekday
        }

        // Fill in the days of the month
        for (day in 1..daysInMonth) {
            // Calculate position in grid (0-41) based on adjusted first weekday
            val position = adjustedFirstWeekday + day - 1
            // Cell ids are 1-based, so zero-based cell 0 is day_1.
            val dayId = context.resources.getIdentifier(
                "day_${position + 1}", "id", context.packageName
            )

            if (dayId != 0) {
                views.setTextViewText(dayId, day.toString())
                views.setTextColor(dayId, textColor)

                // Check if we need the 6th row
                if (position >= 35) {
                    // Cells 35 to 41 form row six; a 30-day month starting on Sunday with a
                    // Monday-first week puts day 30 at cell 6 + 29 = 35 and needs it.
                    needSixthRow = true
                }

                // Highlight current day ONLY if we're viewing the current month
                if (day == todayDay && displayedMonth == todayMonth && displayedYear == todayYear) {
                    // Only the matching day gets the highlight drawable; the other cells keep the
                    // blank background from clearDayCells.
                    views.setInt(dayId, "setBackgroundResource", R.drawable.current_day_background)
                }
            }
        }

        // Handle 6th row visibility
        if (!needSixthRow) {
            // Hide last row and row_6 if not needed
            val lastRowId = context.resources.getIdentifier("last_row", "id", context.packageName)
            // A layout with a last_row container hides the whole row at once. Otherwise cells
            // day_36 to day_42 and row_6 are hidden one by one.
            if (lastRowId != 0) {
                views.setViewVisibility(lastRowId, View.GONE)
            } else {
                // Fallback: hide individual cells in 6th row
                for (i in 36..42) {
                    val tvId = context.resources.getIdentifier("day_$i", "id", context.packageName)
                    if (tvId != 0) {
                        views.setViewVisibility(tvId, View.GONE)
                    }
                }
                val row6Id = context.resources.getIdentifier("row_6", "id", context.packageName)
                if (row6Id != 0) {
                    views.setViewVisibility(row6Id, View.GONE)
                }
            }
        } else {
            // Show 6th row if needed
            val lastRowId = context.resources.getIdentifier("last_row", "id", context.packageName)
            // The row is set visible on every render that needs it, because an earlier render of a
            // shorter month may have hidden it.
            if (lastRowId != 0) {
                views.setViewVisibility(lastRowId, View.VISIBLE)
            } else {
                // Fallback: show individual cells
                for (i in 36..42) {
                    val tvId = context.resources.getIdentifier("day_$i", "id", context.packageName)
                    if (tvId != 0) {
                        views.setViewVisibility(tvId, View.VISIBLE)
                    }
                }
                val row6Id = context.resources.getIdentifier("row_6", "id", context.packageName)
                if (row6Id != 0) {
                    views.setViewVisibility(row6Id, View.VISIBLE)
                }
            }
        }
    }
}
