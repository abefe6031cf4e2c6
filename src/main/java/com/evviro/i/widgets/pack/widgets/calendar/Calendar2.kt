/*
 * Draws a home-screen month calendar widget and keeps it current. Every redraw goes through
 * updateCalendarWidget, which builds a fresh RemoteViews with a rendered month-and-year image,
 * weekday headers and a 42-cell day grid whose views are found by resource name. The month being
 * shown lives in companion-object fields shared by all instances, so the previous and next buttons
 * move every placed widget together. onUpdate re-arms a one-shot alarm for the next local midnight
 * and registers this provider for time, zone, date and configuration broadcasts unless a
 * registration is already recorded. onReceive turns those broadcasts and button taps into another
 * onUpdate, and onDisabled cancels both the alarm and the registration.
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
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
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
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class Calendar2 : AppWidgetProvider() {

    companion object {
        private const val TAG = "CalendarWidget2"
        private const val ACTION_PREV_MONTH = "com.evviro.i.widgets.pack.ACTION_PREV_MONTH"
        private const val ACTION_NEXT_MONTH = "com.evviro.i.widgets.pack.ACTION_NEXT_MONTH"
        private const val ACTION_UPDATE_CALENDAR = "com.evviro.i.widgets.pack.ACTION_UPDATE_CALENDAR"

        /**
         * Month shown by every widget, 0 for January to 11 for December as in java.util.Calendar;
         * shared across instances and starting at 0 in a new process.
         */
        private var displayMonth = 0
        /**
         * Year shown; 0 means not yet set, and any value of 1 or less makes updateCalendarWidget
         * and onReceive fall back to today's month and year.
         */
        private var displayYear = 0

        // The single provider instance registered for time and date broadcasts, if any.
        private var timeReceiver: Calendar2? = null
    }

    /**
     * Applies any pending size-ratio settings, re-arms the midnight alarm, then redraws each given
     * widget; each widget has its own try so one failing widget does not stop the rest from being
     * drawn.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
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
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Update when widget is resized to optimize for new dimensions
        updateCalendarWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Redraws one widget for the shared displayMonth and displayYear. Cells are cleared before
     * they are filled, the grid offset and month length come from monthYearCalendar set to the 1st
     * of the shown month, and the result is pushed in one updateAppWidget call; on an error
     * nothing is pushed and the failure is only logged.
     */
    private fun updateCalendarWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val calendar = Calendar.getInstance()

            // Example: in a fresh process displayYear is 0, so the shown month snaps to today's
            // month; a month index outside 0..11 is treated the same way.
            if (displayYear <= 1 || displayMonth < 0 || displayMonth > 11) {
                displayMonth = calendar.get(Calendar.MONTH)
                displayYear = calendar.get(Calendar.YEAR)
            }

            val views = RemoteViews(context.packageName, R.layout.calendar2_layout)

            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            setupNavButtons(context, views)
            addCalendarClickListener(context, views)

            val monthYearCalendar = Calendar.getInstance()
            // Only the date matters here; the time of day left from getInstance affects neither
            // the formatted title nor the weekday of the 1st.
            monthYearCalendar.set(displayYear, displayMonth, 1)
            val monthYearFormat = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
            val monthYearText = monthYearFormat.format(monthYearCalendar.time)

            val textBitmap = createTextBitmap(context, monthYearText, ContextCompat.getColor(context, R.color.widget_text))
            views.setImageViewBitmap(R.id.month_year_text, textBitmap)

            val firstDayOfWeek = CalendarConfig.getFirstDayOfWeek(context, appWidgetId)
            updateDayHeaders(context, views, firstDayOfWeek)

            val today = Calendar.getInstance()
            val currentDay = today.get(Calendar.DAY_OF_MONTH)
            val currentMonth = today.get(Calendar.MONTH)
            val currentYear = today.get(Calendar.YEAR)

            // Zero-based weekday of the 1st, counted from Sunday
            val firstDayOfMonth = monthYearCalendar.get(Calendar.DAY_OF_WEEK) - 1
            // Example: a month whose 1st is a Wednesday gives DAY_OF_WEEK 4, so firstDayOfMonth is
            // 3; a 30-day month gives daysInMonth 30.
            val daysInMonth = monthYearCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)

            clearDayCells(context, views)
            populateDayCells(context, views, daysInMonth, firstDayOfMonth, currentDay, currentMonth, currentYear, firstDayOfWeek)

            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            Log.e(TAG, "Error updating calendar widget $appWidgetId", e)
        }
    }

    /**
     * Writes the seven weekday labels into header_day_0 to header_day_6, found by name at run
     * time; an id the layout lacks resolves to 0 and is skipped. Any firstDayOfWeek other than 1
     * gives the Sunday-first order, matching the offset rule in populateDayCells.
     */
    @SuppressLint("DiscouragedApi")
    private fun updateDayHeaders(context: Context, views: RemoteViews, firstDayOfWeek: Int) {
        // A setting of 1 starts the week on Monday
        val dayNames = if (firstDayOfWeek == 1) {
            arrayOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su")
        } else {
            arrayOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")
        }

        for (i in 0..6) {
            val headerId = context.resources.getIdentifier("header_day_$i", "id", context.packageName)
            if (headerId != 0) {
                views.setTextViewText(headerId, dayNames[i])
            }
        }
    }

    /**
     * Resets all 42 cells, day_1 to day_42, to empty gray text with no background and visible, and
     * shows row_6, so cells before the 1st and after the last day stay blank; populateDayCells
     * then fills only real days and decides whether row 6 stays.
     */
    @SuppressLint("DiscouragedApi")
    private fun clearDayCells(context: Context, views: RemoteViews) {
        for (day in 1..42) {
            val dayId = context.resources.getIdentifier("day_$day", "id", context.packageName)
            if (dayId != 0) {
                views.setTextViewText(dayId, "")
                views.setInt(dayId, "setBackgroundResource", 0)
                views.setTextColor(dayId, Color.GRAY)
                views.setViewVisibility(dayId, android.view.View.VISIBLE)
            }
        }

        val row6Id = context.resources.getIdentifier("row_6", "id", context.packageName)
        if (row6Id != 0) {
            views.setViewVisibility(row6Id, android.view.View.VISIBLE)
        }
    }

    /**
     * Populate already cleared day cells with the appropriate day numbers
     * Also handles hiding the 6th row if not needed
     */
    @SuppressLint("DiscouragedApi")
    private fun populateDayCells(
        context: Context,
        views: RemoteViews,
        daysInMonth: Int,
        firstDayOfMonth: Int,
        currentDay: Int,
        currentMonth: Int,
        currentYear: Int,
        firstDayOfWeek: Int
    ) {
        // Shift the grid when the week starts on Monday
        val dayOffset = if (firstDayOfWeek == 1) {
            (firstDayOfMonth + 6) % 7
        } else {
            firstDayOfMonth
        }

        var row6IsUsed = false

        // Populate the calendar days
        for (day in 1..daysInMonth) {
            // Grid positions run 1 to 42, seven per row. Example with the 1st on a Wednesday
            // (firstDayOfMonth 3): Sunday-first keeps offset 3, so day 1 lands in day_4;
            // Monday-first gives (3 + 6) % 7 = 2, so day 1 lands in day_3. A 1st on Sunday gives
            // (0 + 6) % 7 = 6 in Monday-first, the last column.
            val gridPosition = day + dayOffset
            val dayButtonId = context.resources.getIdentifier("day_$gridPosition", "id", context.packageName)

            if (dayButtonId != 0) {
                views.setTextViewText(dayButtonId, day.toString())
                views.setTextColor(dayButtonId, ContextCompat.getColor(context, R.color.widget_text))

                // All three must match, so the same day number in a browsed month or year gets no
                // highlight.
                if (day == currentDay && displayMonth == currentMonth && displayYear == currentYear) {
                    views.setInt(dayButtonId, "setBackgroundResource", R.drawable.current_day_background)
                }

                // Check if this day is in the 6th row (positions 36-42)
                if (gridPosition >= 36) {
                    row6IsUsed = true
                }
            }
        }

        // Example: a 31-day month starting on Saturday in a Sunday-first week has offset 6, so day
        // 31 sits at 37 and row 6 stays; a 28-day month starting on Sunday ends at 28 and row 6 is
        // hidden. Without a row_6 view the seven cells are switched one by one.
        val row6Id = context.resources.getIdentifier("row_6", "id", context.packageName)

        if (!row6IsUsed) {
            if (row6Id != 0) {
                views.setViewVisibility(row6Id, android.view.View.GONE)
            } else {
                // Fallback: hide all day cells in positions 36-42 (6th row)
                for (position in 36..42) {
                    val dayId = context.resources.getIdentifier("day_$position", "id", context.packageName)
                    if (dayId != 0) {
                        views.setViewVisibility(dayId, android.view.View.GONE)
                    }
                }
            }
        } else {
            if (row6Id != 0) {
                views.setViewVisibility(row6Id, android.view.View.VISIBLE)
            } else {
                for (position in 36..42) {
                    val dayId = context.resources.getIdentifier("day_$position", "id", context.packageName)
                    if (dayId != 0) {
                        views.setViewVisibility(dayId, android.view.View.VISIBLE)
                    }
                }
            }
        }
    }

    /**
     * Both buttons send explicit broadcasts back to this provider, handled in onReceive. They
     * share request code 0, but their actions differ, so the system keeps two separate
     * PendingIntents instead of one replacing the other.
     */
    private fun setupNavButtons(context: Context, views: RemoteViews) {
        val prevIntent = Intent(context, Calendar2::class.java).apply {
            action = ACTION_PREV_MONTH
        }
        val prevPendingIntent = PendingIntent.getBroadcast(
            context, 0, prevIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.prev_month_button, prevPendingIntent)

        val nextIntent = Intent(context, Calendar2::class.java).apply {
            action = ACTION_NEXT_MONTH
        }
        val nextPendingIntent = PendingIntent.getBroadcast(
            context, 0, nextIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.next_month_button, nextPendingIntent)
    }

    /**
     * Taps on widget_root launch an app in the calendar category; FLAG_ACTIVITY_NEW_TASK is needed
     * because the launch does not come from an activity.
     */
    private fun addCalendarClickListener(context: Context, views: RemoteViews) {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_CALENDAR)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }

    /**
     * Draws text with the font asset into a bitmap sized to the text plus padding. The font size
     * comes from the minimum width of the first Calendar2 widget the manager reports, not
     * necessarily the one being drawn, and is 50 when there is no widget, no positive width or the
     * lookup throws.
     */
    private fun createTextBitmap(context: Context, text: String, textColor: Int): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, "font/mainb.otf")

            val appWidgetManager = AppWidgetManager.getInstance(context)
            val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Calendar2::class.java))
            val baseSize = 50f
            val baseFontSize = if (widgetIds.isNotEmpty()) {
                try {
                    val widgetOptions = appWidgetManager.getAppWidgetOptions(widgetIds[0])
                    val minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                    if (minWidth > 0) {
                        Math.max(60f, Math.min(60f, minWidth.toFloat() / 60f * baseSize))
                    } else baseSize
                } catch (e: Exception) {
                    baseSize
                }
            } else {
                baseSize
            }

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                color = textColor
                textSize = baseFontSize
                textAlign = Paint.Align.LEFT
            }

            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)

            // Ten pixels of padding on each side, then clamped to 100..1000 wide and 50..200 high.
            // Example: bounds of 240 by 40 give a 260 by 60 bitmap; bounds 60 wide give the 100
            // minimum width.
            val width = (bounds.width() + 20).coerceAtLeast(100).coerceAtMost(1000)
            val height = (bounds.height() + 20).coerceAtLeast(50).coerceAtMost(200)

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Subtracting bounds.bottom, the depth of descenders below the baseline, keeps them 10
            // pixels above the bottom edge. Example: height 60 and bounds.bottom 9 put the
            // baseline at 41.
            canvas.drawText(text, 10f, height - 10f - bounds.bottom, paint)

            bitmap

        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap", e)
            // On any failure a 1 by 1 transparent bitmap is returned, so the caller always has a
            // bitmap and the title simply shows nothing.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
                Canvas(this).drawColor(Color.TRANSPARENT)
            }
        }
    }

    // Schedules an update at the next midnight and listens for time and date changes
    private fun scheduleUpdates(context: Context) {
        try {
            val updateIntent = Intent(context, Calendar2::class.java).apply {
                action = ACTION_UPDATE_CALENDAR
            }

            // Request code 0 and the ACTION_UPDATE_CALENDAR action must match cancelUpdates
            // exactly, since that is how the same PendingIntent is found again to cancel the
            // alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

            // Next local midnight. Example: at 22:15 one day is added and the time zeroed, giving
            // 00:00 of the following day. The alarm fires once; the onUpdate it triggers calls
            // this method again to arm the next one.
            val calendar = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // Setting an alarm with an equal PendingIntent replaces the earlier one, so calls from
            // every onUpdate keep a single pending alarm.
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )

            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
                addAction(Intent.ACTION_DATE_CHANGED)
                addAction(Intent.ACTION_CONFIGURATION_CHANGED)
            }

            // The alarm is re-armed on every call, but the receiver is registered only while none
            // is recorded, so repeated updates do not add duplicate registrations.
            if (timeReceiver != null) return

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.applicationContext.registerReceiver(
                    this,
                    filter,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.applicationContext.registerReceiver(this, filter)
            }
            timeReceiver = this

        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling calendar updates", e)
        }
    }

    /**
     * Undoes scheduleUpdates: rebuilds the identical PendingIntent so the alarm can be cancelled,
     * then unregisters the recorded receiver. timeReceiver is cleared before unregistering, so it
     * ends null even when unregistering throws.
     */
    private fun cancelUpdates(context: Context) {
        try {
            val updateIntent = Intent(context, Calendar2::class.java).apply {
                action = ACTION_UPDATE_CALENDAR
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.cancel(pendingIntent)

            try {
                timeReceiver?.let {
                    timeReceiver = null
                    context.applicationContext.unregisterReceiver(it)
                }
            } catch (e: IllegalArgumentException) {
                // Receiver wasn't registered, that's okay
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling calendar updates", e)
        }
    }

    /**
     * super.onReceive runs first so the standard widget broadcasts still reach onUpdate,
     * onDeleted, onEnabled and the rest; the when below then handles this provider's own actions
     * and the time broadcasts received through the dynamic registration. A broadcast without an
     * action is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        val action = intent.action ?: return
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = AppWidgetHelper.findWidgetIds(context, appWidgetManager,
            Calendar2::class.java)
        // Same unset check as in updateCalendarWidget, done before stepping, so the first tap in a
        // fresh process moves from today's month rather than from month 0 of year 0.
        if (displayYear <= 1) {
            val today = Calendar.getInstance()
            displayMonth = today.get(Calendar.MONTH); displayYear = today.get(Calendar.YEAR)
        }

        when (action) {
            ACTION_PREV_MONTH -> {
                // Example: January (0) steps to -1, which wraps to December (11) of the previous
                // year; the redraw then goes to every widget of this provider.
                displayMonth--
                if (displayMonth < 0) {
                    displayMonth = 11
                    displayYear--
                }
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
            ACTION_NEXT_MONTH -> {
                // Example: December (11) steps to 12, which wraps to January (0) of the next year.
                displayMonth++
                if (displayMonth > 11) {
                    displayMonth = 0
                    displayYear++
                }
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
            ACTION_UPDATE_CALENDAR,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_CONFIGURATION_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // If date changed, reset to today's month and year
                if (action == Intent.ACTION_DATE_CHANGED) {
                    // The other broadcasts in this branch keep the month the user browsed to; only
                    // a date change brings the view back to today.
                    val today = Calendar.getInstance()
                    displayMonth = today.get(Calendar.MONTH)
                    displayYear = today.get(Calendar.YEAR)
                }
                onUpdate(context, appWidgetManager, appWidgetIds)
                // Reschedule for next midnight if time/timezone changed
                if (action == Intent.ACTION_TIME_CHANGED || action == Intent.ACTION_TIMEZONE_CHANGED) {
                    scheduleUpdates(context)
                }
            }
        }
    }

    /**
     * Runs when the first widget of this provider is placed: the shown month starts at today, the
     * midnight alarm and receiver are set up, and any widgets already reported are drawn.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val today = Calendar.getInstance()
        displayMonth = today.get(Calendar.MONTH)
        displayYear = today.get(Calendar.YEAR)

        scheduleUpdates(context)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager,
            Calendar2::class.java)
        if (appWidgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    /**
     * Drops the stored size-ratio settings of the removed widgets; the shared month, the alarm and
     * the receiver are left for any widgets that remain.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Runs when the last widget is removed, stopping the midnight alarm and the time receiver
     * before the base class handles the event.
     */
    override fun onDisabled(context: Context) {
        cancelUpdates(context)
        super.onDisabled(context)
    }
}
