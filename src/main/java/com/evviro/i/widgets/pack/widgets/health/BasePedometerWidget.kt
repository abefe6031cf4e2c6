/*
 * Shared base for step-count widgets that keeps the day's step count and daily target in one
 * SharedPreferences file and resets the count when the date changes. It starts PedometerService
 * with a 30-second throttle and asks for the activity recognition permission through MainActivity
 * when it is missing. Every entry point reads prefs or an incoming steps extra and hands steps and
 * target to the subclass's updateWidgetView for each instance of widgetClass. Subclasses supply
 * widgetClass and the config action string that setupConfigClickAction puts on click broadcasts
 * and onReceive matches.
 */
package com.evviro.i.widgets.pack.widgets.health

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.MainActivity
import com.evviro.i.widgets.pack.PedometerConfigActivity
import com.evviro.i.widgets.pack.services.PedometerService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

abstract class BasePedometerWidget : AppWidgetProvider() {

    companion object {
        /**
         * All keys below live in this one prefs file, shared by every subclass and instance, so
         * all widgets show one count.
         */
        const val PREFS_NAME = "PedometerPrefs"
        /**
         * Stored as a float and read back with toInt(), so any fraction is truncated.
         */
        const val STEPS_COUNT_KEY = "StepsCount"
        private const val INITIAL_STEPS_KEY = "InitialSteps"
        /**
         * Written as a Long holding the midnight timestamp of the last reset. The _STR key holds
         * the yyyy-MM-dd string that the reset check compares.
         */
        private const val LAST_RESET_DATE_KEY = "LastResetDate"
        private const val LAST_RESET_DATE_STR_KEY = "LastResetDate_STR"
        /**
         * Holds the millisecond time of the last service start attempt, used for throttling.
         */
        private const val SERVICE_STARTED_KEY = "ServiceStarted"
        const val DAILY_TARGET_KEY = "DailyTargetSteps"
        const val DEFAULT_DAILY_TARGET = 10000
        const val FONT_PATH_MAINB = "font/mainb.otf"
        const val FONT_PATH_MAINR = "font/mainr.otf"

        private const val TAG = "BasePedometerWidget"
        private const val ACTION_START_SERVICE = "com.evviro.i.widgets.pack.START_PEDOMETER_SERVICE"
        private const val ACTION_REQUEST_PERMISSION = "com.evviro.i.widgets.pack.REQUEST_PERMISSION"
        private const val ACTION_PERMISSION_GRANTED = "com.evviro.i.widgets.pack.PERMISSION_GRANTED"
        private const val THROTTLE_SERVICE_START_MS = 30000L // 30 seconds
    }

    /**
     * Renders one widget id from the given steps and target. Every refresh path in this class ends
     * here.
     */
    abstract fun updateWidgetView(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, steps: Int, dailyTarget: Int)

    /**
     * The concrete provider class, used both to look up all of its widget ids and as the target of
     * config click broadcasts.
     */
    abstract val widgetClass: Class<*>

    abstract val actionOpenConfig: String

    /**
     * super.onReceive runs first, so system widget broadcasts reach onUpdate and the other
     * callbacks before the date check, which runs on every broadcast. A steps extra takes priority
     * over any action. Its value is drawn on all instances without being stored here, while the
     * target still comes from prefs.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        checkMidnightReset(context)

        if (intent.hasExtra("steps")) {
            val steps = intent.getIntExtra("steps", 0)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, widgetClass))

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val dailyTarget = prefs.getInt(DAILY_TARGET_KEY, DEFAULT_DAILY_TARGET)

            for (appWidgetId in appWidgetIds) {
                updateWidgetView(context, appWidgetManager, appWidgetId, steps, dailyTarget)
            }
        } else if (intent.action != null) {
            when (intent.action) {
                ACTION_PERMISSION_GRANTED -> {
                    startPedometerServiceSafely(context)
                }
                // Without the permission the user is sent to MainActivity to grant it. Widgets
                // refresh from stored values either way.
                ACTION_START_SERVICE -> {
                    if (hasActivityRecognitionPermission(context)) {
                        startPedometerServiceSafely(context)
                    } else {
                        requestActivityRecognitionPermission(context)
                    }
                    updateAllWidgets(context)
                }
                // Starts the service only when permitted, refreshes from prefs, then opens
                // PedometerConfigActivity. The activity needs FLAG_ACTIVITY_NEW_TASK because a
                // receiver context has no task of its own.
                actionOpenConfig -> {
                    if (hasActivityRecognitionPermission(context)) {
                        startPedometerServiceSafely(context)
                    }
                    updateAllWidgets(context)
                    val configIntent = Intent(context, PedometerConfigActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(configIntent)
                }
            }
        }
    }

    /**
     * Compares today's date string with the stored one, falling back to the older key when the
     * string key is empty. An empty or different value zeroes the count, records today and
     * repaints all widgets. Any exception is logged and the check is skipped for this call.
     */
    private fun checkMidnightReset(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val currentDateStr = getCurrentDateString()
            var lastResetDateStr = prefs.getString(LAST_RESET_DATE_STR_KEY, "") ?: ""

            // Fall back to the older key when the string key is not set yet
            if (lastResetDateStr.isEmpty()) {
                lastResetDateStr = prefs.getString(LAST_RESET_DATE_KEY, "") ?: ""
            }

            if (lastResetDateStr.isEmpty() || lastResetDateStr != currentDateStr) {
                Log.i(TAG, "Widget detected day change, resetting steps")

                val editor = prefs.edit()
                editor.putFloat(STEPS_COUNT_KEY, 0f)
                editor.putString(LAST_RESET_DATE_STR_KEY, currentDateStr)
                editor.apply()

                // Zeroing the hour, minute, second and millisecond fields makes the timestamp mark
                // the start of today in the default time zone.
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val timestamp = calendar.timeInMillis

                val updatedEditor = prefs.edit()
                updatedEditor.putLong(LAST_RESET_DATE_KEY, timestamp)
                updatedEditor.apply()

                // Runs after the writes so updateAllWidgets reads the zeroed count, since apply()
                // updates the in-memory prefs at once.
                updateAllWidgets(context)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking midnight reset", e)
        }
    }

    /**
     * Uses the default locale and time zone, so the day boundary follows the device's local
     * midnight.
     */
    private fun getCurrentDateString(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * Reads steps and target from prefs, with defaults 0 and 10000, and repaints every instance of
     * widgetClass.
     */
    private fun updateAllWidgets(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val steps = prefs.getFloat(STEPS_COUNT_KEY, 0f).toInt()
        val dailyTarget = prefs.getInt(DAILY_TARGET_KEY, DEFAULT_DAILY_TARGET)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, widgetClass))

        for (appWidgetId in appWidgetIds) {
            updateWidgetView(context, appWidgetManager, appWidgetId, steps, dailyTarget)
        }
    }

    private fun hasActivityRecognitionPermission(context: Context): Boolean {
        return context.checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * A receiver cannot show a permission dialog, so MainActivity is launched as a new task with
     * the permission name in the extra.
     */
    private fun requestActivityRecognitionPermission(context: Context) {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_REQUEST_PERMISSION
            putExtra("permission", android.Manifest.permission.ACTIVITY_RECOGNITION)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Per-widget flag keyed by id in the shared prefs file. onUpdate sets it the first time it
     * sees an id, and onDeleted removes it.
     */
    private fun isExistingWidget(context: Context, appWidgetId: Int): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean("widget_${appWidgetId}_exists", false)
    }

    private fun markWidgetAsExisting(context: Context, appWidgetId: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("widget_${appWidgetId}_exists", true)
        editor.apply()
    }

    /**
     * Click broadcasts go back to widgetClass carrying actionOpenConfig. Using appWidgetId as the
     * request code gives each widget its own PendingIntent, so FLAG_UPDATE_CURRENT on one does not
     * replace another's.
     */
    fun setupConfigClickAction(context: Context, views: RemoteViews, appWidgetId: Int) {
        val intent = Intent(context, widgetClass).apply {
            action = actionOpenConfig
        }
        val pendingIntent = android.app.PendingIntent.getBroadcast(
            context,
            appWidgetId,
            intent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(appWidgetId, pendingIntent)
    }

    /**
     * Unlike startPedometerServiceSafely, it needs more than 30000 ms since the last recorded
     * start, a PedometerService that is not already running, and the permission. It records the
     * time only after startService returns without throwing.
     */
    private fun checkServiceStartNeeded(context: Context) {
        // Runs the throttled service check off the calling thread
        Thread(Runnable {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val lastServiceStart = prefs.getLong(SERVICE_STARTED_KEY, 0)
            val now = System.currentTimeMillis()

            if (now - lastServiceStart > THROTTLE_SERVICE_START_MS &&
                !isServiceRunning(context, PedometerService::class.java) &&
                hasActivityRecognitionPermission(context)) {

                try {
                    context.startService(Intent(context, PedometerService::class.java))
                    val editor = prefs.edit()
                    editor.putLong(SERVICE_STARTED_KEY, now)
                    editor.apply()
                    Log.d(TAG, "Service start requested from background thread")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start service from background", e)
                }
            }
        }).start()
    }

    /**
     * Runs when the first instance of this provider is added. It stores -1 as the initial steps
     * and zeroes the count before starting the service or requesting permission.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putFloat(INITIAL_STEPS_KEY, -1f)
        editor.putFloat(STEPS_COUNT_KEY, 0f)
        editor.apply()

        if (hasActivityRecognitionPermission(context)) {
            startPedometerService(context)
        } else {
            requestActivityRecognitionPermission(context)
        }
    }

    /**
     * A direct startService can throw, for example while the app is in the background on newer
     * Android versions. The fallback asks MainActivity to start it with start_as_foreground set,
     * and a failure there is only logged.
     */
    private fun startPedometerService(context: Context) {
        try {
            val intent = Intent(context, PedometerService::class.java)
            context.startService(intent)
            Log.d(TAG, "Started pedometer service normally")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting service directly, trying via activity", e)
            val intent = Intent(context, MainActivity::class.java).apply {
                action = ACTION_START_SERVICE
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("start_as_foreground", true)
            }
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start service via activity", e)
            }
        }
    }

    /**
     * The attempt time is saved before starting, so even a failed start blocks retries for 30000
     * ms. Example: a last attempt at 100000 and now at 120000 gives 20000 < 30000, so it returns.
     * At 130000 the difference equals 30000 and the start proceeds.
     */
    private fun startPedometerServiceSafely(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastServiceStart = prefs.getLong(SERVICE_STARTED_KEY, 0)
        val now = System.currentTimeMillis()

        if (now - lastServiceStart < THROTTLE_SERVICE_START_MS) {
            Log.d(TAG, "Service start throttled - too soon since last attempt")
            return
        }

        val editor = prefs.edit()
        editor.putLong(SERVICE_STARTED_KEY, now)
        editor.apply()

        startPedometerService(context)
    }

    /**
     * Matches running services by class name. Any exception counts as not running, which lets
     * checkServiceStartNeeded go on to start the service.
     */
    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        try {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            @Suppress("DEPRECATION")
            val running = manager.getRunningServices(Int.MAX_VALUE)
            return running.any { it.service.className == serviceClass.name }
        } catch (e: Exception) {
            Log.d(TAG, "Service is not running based on running services check: ${e.message}")
            return false
        }
    }

    /**
     * Resizing repaints only this widget from stored values. newOptions is not read.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: android.os.Bundle?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val steps = prefs.getFloat(STEPS_COUNT_KEY, 0f).toInt()
        val dailyTarget = prefs.getInt(DAILY_TARGET_KEY, DEFAULT_DAILY_TARGET)

        updateWidgetView(context, appWidgetManager, appWidgetId, steps, dailyTarget)
    }

    /**
     * The reset check and the first-sight loop both run before prefs are read, so a new day or a
     * new widget shows zero. Because the keys are shared, an id seen for the first time zeroes the
     * count shown by every instance.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        checkMidnightReset(context)

        for (appWidgetId in appWidgetIds) {
            if (!isExistingWidget(context, appWidgetId)) {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putFloat(INITIAL_STEPS_KEY, -1f)
                editor.putFloat(STEPS_COUNT_KEY, 0f)
                editor.apply()

                markWidgetAsExisting(context, appWidgetId)
            }
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val steps = prefs.getFloat(STEPS_COUNT_KEY, 0f).toInt()
        val dailyTarget = prefs.getInt(DAILY_TARGET_KEY, DEFAULT_DAILY_TARGET)

        for (appWidgetId in appWidgetIds) {
            updateWidgetView(context, appWidgetManager, appWidgetId, steps, dailyTarget)
        }

        // Starts its own thread, so onUpdate returns without waiting on the running-service check.
        checkServiceStartNeeded(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        for (appWidgetId in appWidgetIds) {
            editor.remove("widget_${appWidgetId}_exists")
        }
        editor.apply()
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Called when the last instance of this provider is removed, so the service is stopped only
     * once none of these widgets remain.
     */
    override fun onDisabled(context: Context) {
        val intent = Intent(context, PedometerService::class.java)
        context.stopService(intent)
        super.onDisabled(context)
    }

    /**
     * Crops the bitmap to the text's measured bounds, which getTextBounds gives relative to the
     * baseline origin. For example, left 3 and top -64 mean drawing at (-3, 64) puts the glyphs'
     * top-left at the bitmap's origin. Empty text yields a zero-size rect, which is clamped to
     * 1x1. Any failure, such as a missing font asset, returns a blank 1x1 bitmap.
     */
    fun createTextBitmap(context: Context, text: String, textSize: Int, textColor: Int, fontPath: String): Bitmap {
        try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = textColor
                this.isSubpixelText = true
                this.isFilterBitmap = true
            }

            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)

            val width = Math.max(1, bounds.width())
            val height = Math.max(1, bounds.height())

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

            return bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap for '$text'", e)
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }
}
