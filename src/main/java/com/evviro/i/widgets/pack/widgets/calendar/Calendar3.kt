/*
 * Draws a month-grid calendar home-screen widget, with previous and next month buttons, and keeps
 * it current. The displayed month and year live in the companion object, so every widget instance
 * shows the same month. Broadcasts from the nav buttons, a midnight alarm and a receiver
 * registered for time and date changes all arrive at onReceive. onReceive adjusts that shared
 * month and re-renders every instance through onUpdate. Each render builds a fresh RemoteViews: a
 * bitmap title, weekday headers, cleared cells, then numbered cells. That RemoteViews is pushed
 * with updateAppWidget.
 */
package com.evviro.i.widgets.pack.widgets.calendar

import android.annotation.SuppressLint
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
import kotlin.math.max

class Calendar3 : AppWidgetProvider() {

    companion object {
        /**
         * Log tag shared by every error log in this class.
         */
        private const val TAG = "CalendarWidget6"

        /**
         * Custom actions for broadcasts addressed to this provider; the nav button and alarm
         * PendingIntents carry them, and onReceive matches on them.
         */
        private const val ACTION_PREV_MONTH = "com.evviro.i.widgets.pack.ACTION_PREV_MONTH_MINI"
        private const val ACTION_NEXT_MONTH = "com.evviro.i.widgets.pack.ACTION_NEXT_MONTH_MINI"
        private const val ACTION_UPDATE_CALENDAR = "com.evviro.i.widgets.pack.ACTION_UPDATE_CALENDAR_MINI"

        /**
         * Zero-based month as used by java.util.Calendar, 0 to 11, shared by all instances for the
         * life of the process.
         */
        private var displayMonth = 0
        /**
         * Starts at 0 in a new process; any value of 1 or less is treated as unset and replaced by
         * the current year before use.
         */
        private var displayYear = 0
        /**
         * Holds the provider instance registered at runtime for time and date broadcasts, so
         * registration happens at most once per process and cancelUpdates can unregister that same
         * object.
         */
        private var timeReceiver: Calendar3? = null
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Pending ratio preferences are applied before drawing, so the render below already uses
        // them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Re-arms the midnight alarm on every update, so the one-shot alarm chains: it fires,
        // onReceive calls onUpdate, and that sets the next one.
        scheduleUpdates(context)
        for (appWidgetId in appWidgetIds) {
            // Each widget is drawn inside its own try, so a failure on one id is logged and the
            // rest are still drawn.
            try {
                updateCalendarWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget $appWidgetId", e)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops the stored ratio data of the removed widgets.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, newOptions: Bundle?,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Redraws after a resize or other option change, so the layout ratio matches the new size.
        updateCalendarWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // First instance placed: the shared display resets to the current month.
        val today = Calendar.getInstance()
        displayMonth = today.get(Calendar.MONTH)
        displayYear = today.get(Calendar.YEAR)
        scheduleUpdates(context)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Calendar3::class.java)
        // Draws existing instances right away instead of waiting for the system's next update
        // cycle.
        if (widgetIds.isNotEmpty()) onUpdate(context, appWidgetManager, widgetIds)
    }

    override fun onDisabled(context: Context) {
        // Last instance removed: the alarm and runtime receiver are no longer needed.
        cancelUpdates(context)
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and
        // similar; the when below then handles custom and time actions.
        super.onReceive(context, intent)
        val action = intent.action ?: return
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // All instances are redrawn together because they share one displayed month.
        val widgetIds = AppWidgetHelper.findWidgetIds(context, appWidgetManager, Calendar3::class.java)
        // Guards against a process restart, after which the companion fields are back to 0.
        if (displayYear <= 1) {
            val today = Calendar.getInstance()
            displayMonth = today.get(Calendar.MONTH); displayYear = today.get(Calendar.YEAR)
        }
        when (action) {
            ACTION_NEXT_MONTH -> {
                // Rolls over the year: from month index 11, the next press gives month 0 of the
                // following year.
                displayMonth++
                if (displayMonth > 11) {
                    displayMonth = 0; displayYear++
                }
                onUpdate(context, appWidgetManager, widgetIds)
            }
            ACTION_PREV_MONTH -> {
                // From month index 0, the previous press gives month 11 of the year before.
                displayMonth--
                if (displayMonth < 0) {
                    displayMonth = 11; displayYear--
                }
                onUpdate(context, appWidgetManager, widgetIds)
            }
            ACTION_UPDATE_CALENDAR, Intent.ACTION_CONFIGURATION_CHANGED,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE, Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED -> {
                // A date change snaps the view back to the current month, dropping any browsing;
                // the other actions redraw the month being browsed.
                if (action == Intent.ACTION_DATE_CHANGED) {
                    val today = Calendar.getInstance()
                    displayMonth = today.get(Calendar.MONTH); displayYear = today.get(Calendar.YEAR)
                }
                onUpdate(context, appWidgetManager, widgetIds)
                if (action == Intent.ACTION_TIME_CHANGED || action == Intent.ACTION_TIMEZONE_CHANGED) {
                    scheduleUpdates(context)
                }
            }
        }
    }

    /**
     * Arms a wake-up alarm at the next local midnight and, once per process, registers this
     * provider for time, timezone, date and configuration broadcasts.
     */
    private fun scheduleUpdates(context: Context) {
        try {
            val updateIntent = Intent(context, Calendar3::class.java).apply {
                action = ACTION_UPDATE_CALENDAR
            }
            // Request code 0 plus the same action and component yields the same PendingIntent each
            // time, so a new alarm replaces the previous one instead of adding another.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

            // Next midnight
            val calendar = Calendar.getInstance().apply {
                // Worked example: called at 15:30 on day D, adding one day gives D+1 at 15:30, and
                // zeroing the fields below gives D+1 at 00:00.
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // RTC_WAKEUP uses wall-clock time and wakes the device; setAndAllowWhileIdle lets the
            // alarm fire in Doze, though its timing may be inexact.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent,
            )

            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
                addAction(Intent.ACTION_DATE_CHANGED)
                addAction(Intent.ACTION_CONFIGURATION_CHANGED)
            }
            if (timeReceiver == null) {
                // Registered on the application context, so the registration outlives this
                // broadcast's context; the broadcasts then reach onReceive on this instance.
                context.applicationContext.registerReceiver(this, filter)
                timeReceiver = this
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling calendar updates", e)
        }
    }

    /**
     * Undoes scheduleUpdates: rebuilds an equal PendingIntent so AlarmManager can match and cancel
     * the alarm, then unregisters the runtime receiver.
     */
    private fun cancelUpdates(context: Context) {
        try {
            val updateIntent = Intent(context, Calendar3::class.java).apply {
                action = ACTION_UPDATE_CALENDAR
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.cancel(pendingIntent)

            try {
                // The field is cleared before unregistering, so it stays null even if
                // unregisterReceiver throws.
                timeReceiver?.let { timeReceiver = null; context.applicationContext.unregisterReceiver(it) }
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling calendar updates", e)
        }
    }

    private fun addCalendarClickListener(context: Context, views: RemoteViews) {
        // Tapping anywhere outside the nav buttons opens whatever app handles the calendar
        // category, in a new task because a widget has no activity task of its own.
        val calendarIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_CALENDAR)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            calendarIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }

    /**
     * Both intents use request code 0 but differ in action, so they stay two distinct
     * PendingIntents instead of one overwriting the other.
     */
    private fun setupNavButtons(context: Context, views: RemoteViews) {
        val prevIntent = Intent(context, Calendar3::class.java).apply { action = ACTION_PREV_MONTH }
        val prevPendingIntent =
            PendingIntent.getBroadcast(
                context, 0, prevIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        views.setOnClickPendingIntent(R.id.prev_month_button, prevPendingIntent)

        val nextIntent = Intent(context, Calendar3::class.java).apply { action = ACTION_NEXT_MONTH }
        val nextPendingIntent =
            PendingIntent.getBroadcast(
                context, 0, nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        views.setOnClickPendingIntent(R.id.next_month_button, nextPendingIntent)
    }

    private fun updateCalendarWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val today = Calendar.getInstance()
            // Also corrects an out-of-range month, so the Calendar.set below always receives 0 to
            // 11.
            if (displayYear <= 1 || displayMonth < 0 || displayMonth > 11) {
                displayMonth = today.get(Calendar.MONTH); displayYear = today.get(Calendar.YEAR)
            }

            val views =
                RemoteViews(
                    context.packageName,
                    R.layout.calendar3_layout,
                )

            // Applied to the root view before the content, using this widget's stored preference.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            setupNavButtons(context, views)
            addCalendarClickListener(context, views)

            // Moves to day 1 of the displayed month; the time of day is kept from now, which does
            // not affect the fields read below.
            val calendar = Calendar.getInstance().apply { set(displayYear, displayMonth, 1) }

            // The title is drawn into a bitmap so it can use the asset font; the pattern gives the
            // locale's short month name and a four-digit year.
            val monthYearText = SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(calendar.time)
            val textColor = ContextCompat.getColor(context, R.color.widget_text)
            val monthYearBitmap =
                createTextBitmap(context, monthYearText, textColor, 120)

            views.setImageViewBitmap(R.id.month_year_text, monthYearBitmap)

            val now = Calendar.getInstance()
            val todayDay = now.get(Calendar.DAY_OF_MONTH)
            val todayMonth = now.get(Calendar.MONTH)
            val todayYear = now.get(Calendar.YEAR)
            // Sunday becomes 0 and Saturday 6, because DAY_OF_WEEK runs 1 for Sunday through 7 for
            // Saturday.
            val firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1
            val daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

            // The per-widget week start is read here and used both for the header letters and for
            // the cell offset.
            val startOfWeek = CalendarConfig.getFirstDayOfWeek(context, appWidgetId)
            updateDayHeaders(context, views, startOfWeek)
            // Blanks all 42 cells first, so cells before day 1 and after the last day stay empty
            // and gray once the month's days are filled in.
            clearDayCells(context, views)
            populateDayCells(context, views, daysInMonth, firstDayOfWeek, todayDay, todayMonth, todayYear, startOfWeek)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating calendar widget $appWidgetId", e)
        }
    }

    @SuppressLint("DiscouragedApi")
    private fun updateDayHeaders(context: Context, views: RemoteViews, startOfWeek: Int) {
        val mondayHeaders = arrayOf("M", "T", "W", "T", "F", "S", "S")
        val sundayHeaders = arrayOf("S", "M", "T", "W", "T", "F", "S")
        // A start-of-week value of 1 means the week begins on Monday
        val headers = if (startOfWeek == 1) mondayHeaders else sundayHeaders

        for (i in 0 until 7) {
            val headerId = context.resources.getIdentifier("header_day_$i", "id", context.packageName)

            if (headerId != 0) views.setTextViewText(headerId, headers[i])
        }
    }

    @SuppressLint("DiscouragedApi")
    private fun clearDayCells(context: Context, views: RemoteViews) {
        for (i in 1..42) {
            val dayId = context.resources.getIdentifier("day_$i", "id", context.packageName)
            if (dayId != 0) {
                views.setTextViewText(dayId, "")
                views.setInt(dayId, "setBackgroundResource", 0)
                views.setTextColor(dayId, Color.GRAY)
            }
        }
    }

    @SuppressLint("DiscouragedApi")
    private fun populateDayCells(
        context: Context, views: RemoteViews, daysInMonth: Int,
        firstDayOfWeek: Int, todayDay: Int, todayMonth: Int, todayYear: Int, startOfWeek: Int,
    ) {
        // For a Monday week start, Sunday (0) maps to 6 and Monday (1) to 0. Example: a month
        // starting on Wednesday gives 3 and becomes 2, so day 1 lands in cell day_3.
        val adjustedFirstDay =
            if (startOfWeek == 1) (firstDayOfWeek + 6) % 7 else firstDayOfWeek
        var hasRow6 = false

        for (day in 1..daysInMonth) {
            // Cell ids run from 1, so the offset plus the day gives the cell directly; the largest
            // value is 6 plus 31, which is 37, within the 42 cells.
            val position = adjustedFirstDay + day
            val dayId = context.resources.getIdentifier("day_$position", "id", context.packageName)

            if (dayId != 0) {
                views.setTextViewText(dayId, day.toString())
                views.setTextColor(dayId, ContextCompat.getColor(context, R.color.widget_text))

                // The highlight needs the displayed month and year to be the current ones;
                // otherwise the same day number in a browsed month would be marked.
                if (day == todayDay && displayMonth == todayMonth && displayYear == todayYear) {
                    views.setInt(dayId, "setBackgroundResource", R.drawable.current_day_background)
                }

                // Cells 36 to 42 make up the sixth row. Example: a 31-day month with a Sunday
                // start and first day on Saturday (offset 6) puts day 31 in cell 37.
                if (position >= 36) hasRow6 = true
            }
        }

        val row6Id = context.resources.getIdentifier("row_6", "id", context.packageName)

        // Show or hide the sixth week row, falling back to the individual cells when no row container exists
        if (!hasRow6) {
            // A last_row container, if the layout has one, is hidden as a whole; otherwise the
            // cells 36 to 42 and any row_6 container are hidden one by one.
            var lastRowIndex = context.resources.getIdentifier("last_row", "id", context.packageName)
            if (lastRowIndex != 0) {
                views.setViewVisibility(lastRowIndex, android.view.View.GONE)
            } else {
                for (i in 36..42) {
                    val dayId = context.resources.getIdentifier("day_$i", "id", context.packageName)
                    if (dayId != 0) views.setViewVisibility(dayId, android.view.View.GONE)
                }
                if (row6Id != 0) views.setViewVisibility(row6Id, android.view.View.GONE)
            }
        } else {
            // Same lookup as above, now showing the sixth row, because a RemoteViews update may
            // land on views that earlier updates had hidden.
            var lastRowIndex = context.resources.getIdentifier("last_row", "id", context.packageName)
            if (lastRowIndex != 0) {
                views.setViewVisibility(lastRowIndex, android.view.View.VISIBLE)
            } else {
                for (i in 36..42) {
                    val dayId = context.resources.getIdentifier("day_$i", "id", context.packageName)
                    if (dayId != 0) views.setViewVisibility(dayId, android.view.View.VISIBLE)
                }
                if (row6Id != 0) views.setViewVisibility(row6Id, android.view.View.VISIBLE)
            }
        }
    }

    /**
     * Renders text tightly cropped to its drawn pixels, using the bundled font asset; on any
     * exception a 1x1 empty bitmap is returned, so the caller always gets a bitmap.
     */
    private fun createTextBitmap(context: Context, text: String, color: Int, textSizePx: Int = 120): Bitmap {
        try {
            val typeface =
                Typeface.createFromAsset(context.assets, "font/mainb.otf")

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.color = color
                textSize = textSizePx.toFloat()
                isSubpixelText = true
                isFilterBitmap = true
            }

            val bounds = Rect()
            // The bounds measure the drawn glyphs relative to the baseline, so top is negative for
            // text that rises above it.
            paint.getTextBounds(text, 0, text.length, bounds)

            val bitmap =
                Bitmap.createBitmap(
                    max(1, bounds.width()),
                    max(1, bounds.height()),
                    Bitmap.Config.ARGB_8888,
                )

            val canvas = Canvas(bitmap)
            // Shifting by minus left and minus top puts the ink's top-left corner at 0,0, so the
            // glyphs fill the bitmap exactly.
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
            return bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap", e)
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }
}
