/*
 * Renders a home-screen month calendar widget: a grid of up to 42 day cells, weekday headers, and
 * large bitmap text for today's day number, weekday and month. Every entry point (enable, update
 * broadcasts, month navigation, resize) ends in updateCalendarWidget. That method builds a fresh
 * RemoteViews from the layout, clears and refills the grid, and pushes the result with
 * updateAppWidget. The month shown is held in companion fields shared by all placed copies, so
 * navigating moves every instance together. Day-change refresh comes from a one-shot alarm at the
 * next local midnight, re-armed on each onUpdate, plus a runtime receiver for time, zone, date and
 * configuration broadcasts.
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
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class Calendar10 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Calendar10"
        /**
         * Action of the midnight alarm. scheduleUpdates and cancelUpdates build identical intents
         * with it and request code 0, so the cancel matches the same PendingIntent.
         */
        private const val ACTION_UPDATE_CALENDAR = "com.evviro.i.widgets.pack.ACTION_UPDATE_CALENDAR10"
        private const val ACTION_PREV_MONTH = "com.evviro.i.widgets.pack.ACTION_PREV_MONTH_CALENDAR10"
        private const val ACTION_NEXT_MONTH = "com.evviro.i.widgets.pack.ACTION_NEXT_MONTH_CALENDAR10"

        /**
         * Zero-based month as in Calendar.MONTH, paired with displayYear. Both start at 0 in a new
         * process, which the year guards below treat as unset and replace with the current month.
         */
        private var displayMonth = 0
        private var displayYear = 0
        /** The one provider instance registered for time broadcasts, or null when none is. */
        private var timeReceiver: Calendar10? = null
    }

    /**
     * Runs when the first instance is placed: resets navigation to the current month, arms the
     * midnight refresh and draws any instances already present.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val today = Calendar.getInstance()
        displayMonth = today.get(Calendar.MONTH)
        displayYear = today.get(Calendar.YEAR)
        scheduleUpdates(context)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetIds = AppWidgetHelper.getAppWidgetIds(context, appWidgetManager, Calendar10::class.java)
        if (widgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, widgetIds)
        }
    }

    /**
     * Re-arming on every pass keeps the one-shot alarm chained: the alarm broadcast ends up here
     * and sets the next one. Each widget is drawn in its own try, so one failure does not stop the
     * rest.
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

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Runs when the last instance is removed; stops the alarm and drops the runtime receiver.
     */
    override fun onDisabled(context: Context) {
        cancelUpdates(context)
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and the rest. The branches below then handle the custom actions and the time
        // broadcasts.
        super.onReceive(context, intent)
        val action = intent.action ?: return
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetIds = AppWidgetHelper.getAppWidgetIdsOrNull(context, appWidgetManager, Calendar10::class.java)
        // Restores the shown month when the companion state is unset, so navigation does not step
        // from month 0 of year 0.
        if (displayYear <= 1) {
            val today = Calendar.getInstance()
            displayMonth = today.get(Calendar.MONTH); displayYear = today.get(Calendar.YEAR)
        }

        when (action) {
            // Steps back one month with year rollover: January (0) of year Y becomes December (11)
            // of Y-1.
            ACTION_PREV_MONTH -> {
                displayMonth--
                if (displayMonth < 0) {
                    displayMonth = 11
                    displayYear--
                }
                onUpdate(context, appWidgetManager, widgetIds!!)
            }
            // Steps forward with rollover: December (11) of year Y becomes January (0) of Y+1.
            ACTION_NEXT_MONTH -> {
                displayMonth++
                if (displayMonth > 11) {
                    displayMonth = 0
                    displayYear++
                }
                onUpdate(context, appWidgetManager, widgetIds!!)
            }
            ACTION_UPDATE_CALENDAR,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_CONFIGURATION_CHANGED,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // A date change snaps the view back to the current month, discarding any
                // navigation.
                if (action == Intent.ACTION_DATE_CHANGED) {
                    val today = Calendar.getInstance()
                    displayMonth = today.get(Calendar.MONTH)
                    displayYear = today.get(Calendar.YEAR)
                }
                onUpdate(context, appWidgetManager, widgetIds!!)
                // The next local midnight moves when the clock or zone changes, so the alarm is
                // rebuilt after redrawing.
                if (action == Intent.ACTION_TIME_CHANGED || action == Intent.ACTION_TIMEZONE_CHANGED) {
                    scheduleUpdates(context)
                }
            }
        }
    }

    /**
     * A resize or option change redraws only that one instance.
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

    private fun updateCalendarWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val today = Calendar.getInstance()
            // Also guards paths that skip onReceive, such as onAppWidgetOptionsChanged, when the
            // state is unset or out of range.
            if (displayYear <= 1 || displayMonth !in 0..11) {
                displayMonth = today.get(Calendar.MONTH)
                displayYear = today.get(Calendar.YEAR)
            }

            val views = RemoteViews(context.packageName, R.layout.calendar10_layout)
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId,
                R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1
            )
            setupNavButtons(context, views)

            // First day of the displayed month; only its weekday and its length are read.
            val monthCalendar = Calendar.getInstance().apply { set(displayYear, displayMonth, 1) }
            // The real date, kept apart from the displayed month, drives the today highlight and
            // the large display.
            val actualToday = Calendar.getInstance()
            val todayDay = actualToday.get(Calendar.DAY_OF_MONTH)
            val actualMonth = actualToday.get(Calendar.MONTH)
            val actualYear = actualToday.get(Calendar.YEAR)
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives a Sunday-based
            // column 0..6.
            val monthStartDayOfWeek = monthCalendar.get(Calendar.DAY_OF_WEEK) - 1
            // getActualMaximum gives the month's real length, 28 to 31, leap years included.
            val daysInMonth = monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            val firstDayOfWeek = CalendarConfig.getFirstDayOfWeek(context, appWidgetId)

            updateDayHeaders(context, views, firstDayOfWeek)
            // Clearing must come before populating. Cells outside the month stay blank, and
            // populateDayCells only adds the highlight, never removes it.
            clearDayCells(context, views)
            populateDayCells(
                context, views, daysInMonth, monthStartDayOfWeek,
                todayDay, actualMonth, actualYear,
                displayMonth, displayYear, firstDayOfWeek
            )
            // Passed the real date, so the large display shows today even while another month is
            // browsed.
            updateLargeDayDisplay(context, views, actualToday)

            // Replaces the instance's whole content with these views.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating calendar widget $appWidgetId", e)
        }
    }

    /**
     * Places each date in cell day_N, where N is the start offset plus the date, so cells 1..42
     * run row by row.
     */
    private fun populateDayCells(
        context: Context, views: RemoteViews,
        daysInMonth: Int, monthStartDayOfWeek: Int,
        todayDay: Int, actualMonth: Int, actualYear: Int,
        displayMonth: Int, displayYear: Int, firstDayOfWeek: Int
    ) {
        // A first day of week of 1 means the grid starts on Monday
        val adjustedStartOffset = if (firstDayOfWeek == 1) {
            (monthStartDayOfWeek + 6) % 7
        } else {
            monthStartDayOfWeek
        }

        var needSixthRow = false
        for (day in 1..daysInMonth) {
            val position = adjustedStartOffset + day
            val dayId = context.resources.getIdentifier(
                "day_$position", "id", context.packageName
            )
            // getIdentifier returns 0 when no view has that name, so cells missing from the layout
            // are skipped.
            if (dayId != 0) {
                views.setTextViewText(dayId, day.toString())
                views.setTextColor(dayId, ContextCompat.getColor(context, R.color.widget_text))
                // Highlights only when the grid shows the real current month; the same date number
                // in another month stays plain.
                if (day == todayDay && displayMonth == actualMonth && displayYear == actualYear) {
                    views.setInt(dayId, "setBackgroundResource", R.drawable.current_day_background)
                }
                // Five rows hold cells 1..35, so any date at 36 or above needs a sixth row.
                // Example: a 31-day month starting on Saturday with Sunday first has offset 6,
                // which puts day 30 at 36.
                if (position >= 36) needSixthRow = true
            }
        }

        // A layout with a last_row container toggles it as a whole; otherwise cells 36..42 and a
        // row_6 view are toggled one by one.
        if (needSixthRow) {
            val lastRowId = context.resources.getIdentifier("last_row", "id", context.packageName)
            if (lastRowId != 0) {
                views.setViewVisibility(lastRowId, View.VISIBLE)
            } else {
                for (i in 36..42) {
                    val id = context.resources.getIdentifier("day_$i", "id", context.packageName)
                    if (id != 0) views.setViewVisibility(id, View.VISIBLE)
                }
                val row6Id = context.resources.getIdentifier("row_6", "id", context.packageName)
                if (row6Id != 0) views.setViewVisibility(row6Id, View.VISIBLE)
            }
        } else {
            val lastRowId = context.resources.getIdentifier("last_row", "id", context.packageName)
            if (lastRowId != 0) {
                views.setViewVisibility(lastRowId, View.GONE)
            } else {
                for (i in 36..42) {
                    val id = context.resources.getIdentifier("day_$i", "id", context.packageName)
                    if (id != 0) views.setViewVisibility(id, View.GONE)
                }
                val row6Id = context.resources.getIdentifier("row_6", "id", context.packageName)
                if (row6Id != 0) views.setViewVisibility(row6Id, View.GONE)
            }
        }
    }

    @SuppressLint("DiscouragedApi")
    private fun updateDayHeaders(context: Context, views: RemoteViews, firstDayOfWeek: Int) {
        // Single-letter headers for header_day_0..6. The Monday set is used only when
        // firstDayOfWeek is 1, matching the grid offset in populateDayCells.
        val daysMonday = arrayOf("M", "T", "W", "T", "F", "S", "S")
        val daysSunday = arrayOf("S", "M", "T", "W", "T", "F", "S")
        val dayNames = if (firstDayOfWeek == 1) daysMonday else daysSunday

        for (i in 0..6) {
            val headerId = context.resources.getIdentifier("header_day_$i", "id", context.packageName)
            if (headerId != 0) views.setTextViewText(headerId, dayNames[i])
        }
    }

    /**
     * Resets all 42 cells to empty text, no background and the default text color.
     */
    private fun clearDayCells(context: Context, views: RemoteViews) {
        val textColor = ContextCompat.getColor(context, R.color.widget_text)
        for (i in 1..42) {
            val dayId = context.resources.getIdentifier("day_$i", "id", context.packageName)
            if (dayId != 0) {
                views.setTextViewText(dayId, "")
                // Resource id 0 removes the background, clearing any earlier today highlight.
                views.setInt(dayId, "setBackgroundResource", 0)
                views.setTextColor(dayId, textColor)
            }
        }
    }

    private fun updateLargeDayDisplay(context: Context, views: RemoteViews, calendar: Calendar) {
        val textColor = ContextCompat.getColor(context, R.color.widget_text)
        val altColor = ContextCompat.getColor(context, R.color.widget_alt)
        val accentColor = ContextCompat.getColor(context, R.color.widget_accent)

        // Text is drawn into bitmaps with a font loaded from the app assets; 800 and 300 are Paint
        // text sizes in pixels, and each bitmap is cropped to its text.
        val dayBitmap = createTextBitmap(context, calendar.get(Calendar.DAY_OF_MONTH).toString(), 800, textColor)
        views.setImageViewBitmap(R.id.current_day_number, dayBitmap)

        val dayNameBitmap = createTextBitmap(
            context, SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.time).uppercase(Locale.ROOT), 300, altColor
        )
        views.setImageViewBitmap(R.id.current_day_name, dayNameBitmap)

        val monthNameBitmap = createTextBitmap(
            context, SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.time).uppercase(Locale.ROOT), 300, accentColor
        )
        views.setImageViewBitmap(R.id.current_month_name, monthNameBitmap)
    }

    /**
     * On any failure, such as a missing font asset, this logs and returns a 1×1 blank bitmap, so
     * callers always receive a bitmap.
     */
    private fun createTextBitmap(
        context: Context,
        text: String,
        textSize: Int,
        textColor: Int,
        fontAsset: String = "font/mainb.otf"
    ): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontAsset)
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                color = textColor
                isSubpixelText = true
                isFilterBitmap = true
            }
            val bounds = Rect()
            textPaint.getTextBounds(text, 0, text.length, bounds)
            // Empty text yields empty bounds, and createBitmap rejects zero sizes, so both
            // dimensions are at least 1.
            val width = maxOf(1, bounds.width())
            val height = maxOf(1, bounds.height())
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Bounds are measured from the baseline origin, with top negative above the baseline.
            // Drawing at (-left, -top) moves the bounds' top-left to the bitmap corner. Example:
            // bounds with left 4 and top -580 draw at (-4, 580).
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), textPaint)
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap for '$text'", e)
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    private fun setupNavButtons(context: Context, views: RemoteViews) {
    }

    /**
     * Arms a one-shot alarm that may fire during idle, and registers the time receiver once per
     * process.
     */
    private fun scheduleUpdates(context: Context) {
        try {
            val intent = Intent(context, Calendar10::class.java).apply { action = ACTION_UPDATE_CALENDAR }
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return

            // Next local midnight: add a day, then zero the time. Example: at 22:15 this gives
            // 00:00:00.000 of the following day.
            val calendar = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)

            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
                addAction(Intent.ACTION_DATE_CHANGED)
                addAction(Intent.ACTION_CONFIGURATION_CHANGED)
            }
            // The companion field limits registration to one per process. The provider instance is
            // registered on the application context and stays registered until cancelUpdates
            // removes it.
            if (timeReceiver == null) {
                context.applicationContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED)
                timeReceiver = this
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling calendar updates", e)
        }
    }

    /**
     * Mirror of scheduleUpdates: cancels with an equal PendingIntent, then unregisters the stored
     * receiver.
     */
    private fun cancelUpdates(context: Context) {
        try {
            val intent = Intent(context, Calendar10::class.java).apply { action = ACTION_UPDATE_CALENDAR }
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.cancel(pendingIntent)
            try {
                timeReceiver?.let { context.applicationContext.unregisterReceiver(it) }
            } catch (e: IllegalArgumentException) {
                // Receiver was never registered or already unregistered, ignore
            }
            // Cleared even when unregistering threw, so the next scheduleUpdates registers again.
            timeReceiver = null
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling calendar updates", e)
        }
    }
}
