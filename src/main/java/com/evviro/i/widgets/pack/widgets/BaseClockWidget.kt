package com.evviro.i.widgets.pack.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.PowerManager
import android.text.format.DateFormat
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.utils.ClockAppOpener
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Base class for the hybrid (text) clock widgets. It draws each widget through the subclass with
 * the current time and the device 12/24-hour setting, redraws on a once-a-minute alarm, and opens
 * the clock app when the widget is tapped.
 */
abstract class BaseClockWidget : AppWidgetProvider() {

    /** Time as two-digit text, e.g. "09" and "05". */
    data class TimeStrings(val hours: String, val minutes: String)

    companion object {
        private const val TAG = "BaseClockWidget"
        private const val WAKE_LOCK_TIMEOUT_MS = 10_000L
        private const val MAX_CACHED_BITMAPS = 100

        /**
         * Shared by every clock class, since a provider instance lives for one broadcast only. The
         * least recently used entry goes once the cap is reached.
         */
        private val bitmapCache = object : LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?) =
                size > MAX_CACHED_BITMAPS
        }
    }

    abstract fun getLayoutResourceId(): Int
    abstract fun getActionUpdateTime(): String
    abstract fun getActionOpenClock(): String
    abstract fun getWidgetClass(): Class<out BaseClockWidget>

    /** Subclasses that set this hold a partial wake lock while the minute tick redraws them. */
    open val useWakeLock: Boolean = false

    abstract fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        views: RemoteViews,
        calendar: Calendar,
        is24Hour: Boolean
    )

    abstract fun addClickIntentToViews(views: RemoteViews, pendingIntent: PendingIntent)

    protected fun getBitmapCache(): MutableMap<String, Bitmap> = bitmapCache

    /** "HH" or "hh" (01 to 12, no AM/PM marker) and "mm", as the digital clocks format them. */
    protected fun getCurrentTimeStrings(calendar: Calendar, is24Hour: Boolean): TimeStrings {
        val hours = SimpleDateFormat(if (is24Hour) "HH" else "hh", Locale.getDefault()).format(calendar.time)
        val minutes = SimpleDateFormat("mm", Locale.getDefault()).format(calendar.time)
        return TimeStrings(hours, minutes)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateClock(context, appWidgetManager, appWidgetId)
        }
        // Also after a process restart, when no alarm of this class may be pending.
        scheduleNextUpdate(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(updatePendingIntent(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            getActionUpdateTime(), Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED -> {
                withWakeLock(context) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, getWidgetClass()))
                    for (appWidgetId in appWidgetIds) {
                        updateClock(context, appWidgetManager, appWidgetId)
                    }
                    if (appWidgetIds.isNotEmpty()) scheduleNextUpdate(context)
                }
            }
            getActionOpenClock() -> ClockAppOpener.openClockApp(context)
        }
    }

    private fun updateClock(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, getLayoutResourceId())
            updateWidgetViews(
                context, appWidgetManager, appWidgetId, views,
                Calendar.getInstance(), DateFormat.is24HourFormat(context)
            )
            // The widget id is the request code, so each widget keeps its own PendingIntent.
            val openIntent = Intent(context, getWidgetClass()).setAction(getActionOpenClock())
            val openPendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            addClickIntentToViews(views, openPendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating clock widget $appWidgetId", e)
        }
    }

    private fun updatePendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, getWidgetClass()).setAction(getActionUpdateTime())
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Aims at the start of the next whole minute; each call replaces the class's pending alarm.
     * Without the exact-alarm permission the inexact alarm targets the same minute.
     */
    private fun scheduleNextUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val calendar = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.MINUTE, 1)
        }
        val pendingIntent = updatePendingIntent(context)
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.timeInMillis, pendingIntent)
        } catch (e: SecurityException) {
            Log.e(TAG, "Exact alarm permission missing, scheduling an inexact alarm", e)
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, calendar.timeInMillis, pendingIntent)
        }
    }

    private fun withWakeLock(context: Context, block: () -> Unit) {
        if (!useWakeLock) return block()
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WidgetsPack:${javaClass.simpleName}")
        wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS)
        try {
            block()
        } finally {
            if (wakeLock.isHeld) wakeLock.release()
        }
    }
}
