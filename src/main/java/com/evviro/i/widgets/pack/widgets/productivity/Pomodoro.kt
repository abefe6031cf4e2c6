/*
 * Shows a 25-minute countdown in home screen widgets by drawing its text into bitmaps, and keeps
 * the timer's running flag and start time in shared preferences that every widget reads. System
 * broadcasts, the minute alarm, the screen-on receiver and taps all enter through onReceive or the
 * receiver. They reach updateAllWidgets and onUpdate, which call updatePomodoroWidget for each id.
 * That method reads the stored state, works out the remaining whole minutes, renders cached
 * bitmaps, sets the progress bar and attaches the toggle intent. The bitmap cache, the screen
 * receiver and the update gate sit in the companion, so they outlive a single provider instance
 * but last only as long as the process.
 */
package com.evviro.i.widgets.pack.widgets.productivity

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.LruCache
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min

/**
 * Home screen widget showing a 25-minute Pomodoro timer that starts and stops on tap.
 */
class Pomodoro : AppWidgetProvider() {

    /**
     * State here is shared by every provider instance in the process and is lost when the process
     * dies.
     */
    companion object {
        private const val TAG = "PomodoroWidget"
        private const val PREFS_NAME = "pomodoro_widget_prefs"
        /**
         * The running flag and the start time are read together. A start time of 0 counts as never
         * started, even when the flag is true.
         */
        private const val KEY_TIMER_IS_RUNNING = "timer_is_running"
        private const val KEY_TIMER_START_TIME = "timer_start_time"
        /**
         * Asset path passed to createPaint. If loading it throws, the paint falls back to the
         * default bold typeface.
         */
        private const val FONT_PATH = "font/square.ttf"

        // Timer constants
        private const val POMODORO_DURATION_MINUTES = 25
        private const val UPDATE_INTERVAL_MINUTES = 1
        /**
         * Progress value shown whenever the timer is not running, including right after a
         * completion has been cleared.
         */
        private const val INITIAL_PROGRESS_PERCENTAGE = 50
        private const val COMPLETED_PROGRESS_PERCENTAGE = 0
        private const val MAX_PROGRESS = 100

        private const val BITMAP_CACHE_SIZE = 20
        /**
         * LruCache counts entries by default, so at most 20 bitmaps are kept whatever their pixel
         * size, and the least recently used one is dropped first.
         */
        private val bitmapCache = LruCache<String, Bitmap>(BITMAP_CACHE_SIZE)
        private const val LINE_HEIGHT_RATIO = 1.2f
        private const val FONT_SIZE_RATIO = 0.3f

        /**
         * Null until registerScreenReceiver runs. It is reset to null on unregister, so a later
         * call registers a fresh receiver.
         */
        private var screenReceiver: BroadcastReceiver? = null

        // Use AtomicBoolean for thread-safe update gate
        private val isUpdating = AtomicBoolean(false)

        private const val ACTION_UPDATE_TIMER = "com.evviro.i.widgets.pack.widgets.ACTION_UPDATE_POMODORO"
        /**
         * Tap action. Each widget gets its own PendingIntent for it, but all of them flip the same
         * shared timer.
         */
        private const val ACTION_TOGGLE_TIMER = "com.evviro.i.widgets.pack.widgets.ACTION_TOGGLE_POMODORO"

        @Volatile
        private var lastUpdateTime = System.currentTimeMillis()
    }

    /**
     * Sizes the font from the smaller side in pixels. For example, 180x110 dp at density 2 gives
     * 360x220 px, so min 220 × 0.3 = 66 px.
     */
    private fun calculateFontSize(width: Int, height: Int): Int {
        // Scale from the smaller dimension
        val size = min(width, height)
        return (size * FONT_SIZE_RATIO).toInt()
    }

    /**
     * The cancel matches the alarm because getPendingIntent rebuilds an equal intent, with the
     * same component, action and request code 0.
     */
    private fun cancelScheduledUpdates(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(getPendingIntent(context))
        } catch (e: Exception) {
            Log.e(TAG, "Error canceling scheduled updates", e)
        }
    }

    /**
     * Drops the cache references only. Bitmaps already handed to RemoteViews are not touched.
     */
    private fun clearBitmapCache() {
        try {
            bitmapCache.evictAll()
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing bitmap cache", e)
        }
    }

    /**
     * Used when drawing with the custom font threw. It draws with the default bold typeface and is
     * never cached. If this also throws, a blank 50x20 bitmap is returned.
     */
    private fun createFallbackBitmap(text: String, textSize: Int, textColor: Int): Bitmap {
        return try {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.DEFAULT_BOLD
                this.textSize = textSize.toFloat()
                color = textColor
                textAlign = Paint.Align.CENTER
            }

            val textWidth = paint.measureText(text)
            val textHeight = textSize.toFloat()
            // createBitmap rejects a zero width or height, so empty text would fail without the
            // max(1, ...) floor.
            val bitmap = Bitmap.createBitmap(
                max(1, textWidth.toInt()),
                max(1, textHeight.toInt()),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // Align.CENTER makes x the text's midpoint. The baseline sits one descent above the
            // bottom, so descenders fit inside a bitmap exactly textSize tall.
            canvas.drawText(text, textWidth / 2f, textHeight - paint.descent(), paint)
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating fallback bitmap", e)
            Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888)
        }
    }

    private fun createMultiLineTextBitmap(
        context: Context,
        text: String,
        textSize: Int,
        textColor: Int
    ): Bitmap {
        // The key joins the text, size and colour, so any change renders a new bitmap. The prefix
        // keeps these keys apart from createTextBitmap's.
        val cacheKey = "multiline_$text$textSize$textColor"
        // A cache hit returns the same Bitmap object given out before.
        bitmapCache.get(cacheKey)?.let { return it }

        return try {
            val paint = createPaint(context, textSize, textColor, FONT_PATH)
            val lines = text.split("\n")
            val lineHeight = textSize * LINE_HEIGHT_RATIO
            // Example: "25\n00" at 66 px gives 2 × 79.2 = 158.4 px, truncated to 158. The
            // four-line idle label gives 316.
            val totalHeight = lines.size * lineHeight

            var maxWidth = 0f
            lines.forEach { line ->
                val lineWidth = paint.measureText(line)
                // The bitmap is as wide as the widest line, and narrower lines are centred within
                // it.
                if (lineWidth > maxWidth) maxWidth = lineWidth
            }

            val bitmap = Bitmap.createBitmap(
                max(1, maxWidth.toInt()),
                max(1, totalHeight.toInt()),
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bitmap)
            lines.forEachIndexed { index, line ->
                val y = ((index + 1) * lineHeight) - paint.descent()
                canvas.drawText(line, maxWidth / 2f, y, paint)
            }

            bitmapCache.put(cacheKey, bitmap)
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating multi-line text bitmap", e)
            createFallbackBitmap(text, textSize, textColor)
        }
    }

    /**
     * Loads the typeface from assets on every call. Any failure there still yields a usable paint
     * with the default bold face.
     */
    private fun createPaint(
        context: Context,
        textSize: Int,
        textColor: Int,
        fontPath: String
    ): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            try {
                typeface = Typeface.createFromAsset(context.assets, fontPath)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load custom font, using default", e)
                typeface = Typeface.DEFAULT_BOLD
            }
            this.textSize = textSize.toFloat()
            color = textColor
            textAlign = Paint.Align.CENTER
        }
    }

    /**
     * Single-line variant, used only for the status text. It shares the cache and the fallback
     * path with the multi-line one.
     */
    private fun createTextBitmap(
        context: Context,
        text: String,
        textSize: Int,
        textColor: Int
    ): Bitmap {
        val cacheKey = "$text$textSize$textColor"
        bitmapCache.get(cacheKey)?.let { return it }

        return try {
            val paint = createPaint(context, textSize, textColor, FONT_PATH)
            val textWidth = paint.measureText(text)
            val textHeight = textSize.toFloat()
            val bitmap = Bitmap.createBitmap(
                max(1, textWidth.toInt()),
                max(1, textHeight.toInt()),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            canvas.drawText(text, textWidth / 2f, textHeight - paint.descent(), paint)
            bitmapCache.put(cacheKey, bitmap)
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap", e)
            createFallbackBitmap(text, textSize, textColor)
        }
    }

    private fun getPendingIntent(context: Context): PendingIntent {
        // The fixed action and request code 0 make every call return the same PendingIntent. That
        // lets scheduleNextUpdate replace the alarm and cancelScheduledUpdates remove it.
        val intent = Intent(context, Pomodoro::class.java).setAction(ACTION_UPDATE_TIMER)

        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun initializeWidgetState(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Writes defaults only when no flag exists yet, so a timer already running survives
            // the widget being re-enabled.
            if (!prefs.contains(KEY_TIMER_IS_RUNNING)) {
                val editor = prefs.edit()
                editor.putBoolean(KEY_TIMER_IS_RUNNING, false)
                editor.putLong(KEY_TIMER_START_TIME, 0L)
                editor.apply()
                Log.d(TAG, "Initialized widget state with default values")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing widget state", e)
        }
    }

    /**
     * ACTION_SCREEN_ON reaches only receivers registered at runtime, so this one is attached to
     * the application context. The null check stops repeated onUpdate calls from registering it
     * twice.
     */
    private fun registerScreenReceiver(context: Context) {
        if (screenReceiver == null) {
            screenReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    if (Intent.ACTION_SCREEN_ON == intent.action) {
                        Log.d(TAG, "Screen turned on, updating widgets")
                        // Refreshes on screen-on, since the RTC alarm does not wake the device and
                        // minute ticks may have been missed while it slept.
                        updateAllWidgets(ctx)
                    }
                }
            }
            val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
            context.applicationContext.registerReceiver(screenReceiver, filter)
        }
    }

    private fun scheduleNextUpdate(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Rounds down to the current minute and adds one, so ticks land on minute boundaries.
            // For example, 10:14:37.500 schedules 10:15:00.000.
            val calendar = Calendar.getInstance().apply {
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                add(Calendar.MINUTE, UPDATE_INTERVAL_MINUTES)
            }

            val pendingIntent = getPendingIntent(context)
            // RTC does not wake the device. Because the PendingIntent is equal each time, a new
            // call replaces any earlier pending alarm. If this throws, the error is only logged
            // and no tick is pending until another broadcast reschedules.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC,
                calendar.timeInMillis,
                pendingIntent
            )

            Log.d(TAG, "Scheduled next update at ${calendar.time}")
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling next update", e)
        }
    }

    private fun toggleTimer(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val isRunning = prefs.getBoolean(KEY_TIMER_IS_RUNNING, false)

            // Stopping keeps the old start time. Starting again overwrites it, so a resumed timer
            // begins a full 25 minutes.
            if (isRunning) {
                val editor = prefs.edit()
                editor.putBoolean(KEY_TIMER_IS_RUNNING, false)
                editor.apply()
                Log.d(TAG, "Timer stopped")
            } else {
                val currentTime = System.currentTimeMillis()
                val editor = prefs.edit()
                editor.putBoolean(KEY_TIMER_IS_RUNNING, true)
                editor.putLong(KEY_TIMER_START_TIME, currentTime)
                editor.apply()
                Log.d(TAG, "Timer started")
            }

            // apply() updates the in-memory preferences at once, so the render below already sees
            // the new flag.
            updateAllWidgets(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error toggling timer", e)
        }
    }

    private fun unregisterScreenReceiver(context: Context) {
        screenReceiver?.let { receiver ->
            try {
                context.applicationContext.unregisterReceiver(receiver)
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering screen receiver", e)
            }
            // Cleared even when unregistering threw, so the next registerScreenReceiver is not
            // blocked.
            screenReceiver = null
        }
    }

    /**
     * Goes through onUpdate, so the isUpdating gate and the rescheduling in onUpdate apply here
     * too. Nothing happens when no widget is placed.
     */
    private fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, Pomodoro::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        if (appWidgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    private fun updatePomodoroWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            lastUpdateTime = System.currentTimeMillis()

            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // The size options are in dp. 180x110 is used when the host has not supplied a size
            // yet.
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)

            // Converts dp to pixels so the font size matches the bitmap pixels it is drawn into.
            val density = context.resources.displayMetrics.density
            val fontSize = calculateFontSize(
                (minWidth * density).toInt(),
                (minHeight * density).toInt()
            )

            val views = RemoteViews(context.packageName, R.layout.widget_pomodoro)

            // Apply optional ratio padding for users who enabled fixed widget sizing.
            // Classic/default behavior remains unchanged when setting is OFF.
            if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
                val ratio = WidgetRatioUtils.enforceCustomRatio(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    1f,
                    2f
                )
                // The returned padding is applied equally to left and right, and to top and
                // bottom.
                views.setViewPadding(
                    R.id.widget_root,
                    ratio.widthPaddingPx,
                    ratio.heightPaddingPx,
                    ratio.widthPaddingPx,
                    ratio.heightPaddingPx
                )
            } else {
                views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
            }

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val isRunning = prefs.getBoolean(KEY_TIMER_IS_RUNNING, false)
            val startTime = prefs.getLong(KEY_TIMER_START_TIME, 0L)
            val currentTime = System.currentTimeMillis()

            // Calculate timer display
            var timerText = "PO\nMO\nDO\nRO"
            var statusText = ""
            val minutes: Int
            val isCompleted: Boolean

            // Only a running timer with a real start time counts down. Otherwise the widget shows
            // the idle state.
            if (isRunning && startTime > 0) {
                // Integer division floors. Started at 10:00:00 and rendered at 10:07:59, that is
                // 479000 / 60000 = 7 elapsed, so 18 remain.
                val elapsedMinutes = ((currentTime - startTime) / 60000).toInt()
                minutes = max(0, POMODORO_DURATION_MINUTES - elapsedMinutes)
                isCompleted = minutes <= 0

                if (isCompleted) {
                    // Clearing the flag means the next render is idle, so "Complete!" stays up
                    // only until the next minute tick or screen-on.
                    val editor = prefs.edit()
                    editor.putBoolean(KEY_TIMER_IS_RUNNING, false)
                    editor.apply()
                    statusText = "Complete!"
                } else {
                    // Only whole minutes are tracked, so the lower line is always "00". For
                    // example, 7 renders as "07\n00".
                    timerText = String.format(Locale.getDefault(), "%02d\n%02d", minutes, 0)
                }
            } else {
                // Not displayed. When idle, progress takes the !isRunning branch before minutes is
                // read.
                minutes = POMODORO_DURATION_MINUTES
                isCompleted = false
            }

            // Update timer bitmap
            val timerBitmap = createMultiLineTextBitmap(
                context,
                timerText,
                fontSize,
                ContextCompat.getColor(context, R.color.widget_text)
            )
            views.setImageViewBitmap(R.id.timer_text, timerBitmap)

            // Update status text if completed
            if (statusText.isNotEmpty()) {
                val statusBitmap = createTextBitmap(
                    context,
                    statusText,
                    (fontSize * 0.4f).toInt(),
                    ContextCompat.getColor(context, R.color.widget_text)
                )
                views.setImageViewBitmap(R.id.status_text, statusBitmap)
                views.setViewVisibility(R.id.status_text, android.view.View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.status_text, android.view.View.GONE)
            }

            // Update progress bar
            val progress = when {
                !isRunning -> INITIAL_PROGRESS_PERCENTAGE  // 50% when ready to start
                isCompleted -> COMPLETED_PROGRESS_PERCENTAGE
                else -> (minutes * MAX_PROGRESS) / POMODORO_DURATION_MINUTES
            }
            views.setProgressBar(R.id.progress_bar, MAX_PROGRESS, progress, false)

            // Set click listeners
            val toggleIntent = Intent(context, Pomodoro::class.java).apply {
                action = ACTION_TOGGLE_TIMER
            }
            val togglePendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The same intent goes on the container and each child so a tap anywhere toggles,
            // including on the image views that would otherwise take the touch.
            views.setOnClickPendingIntent(R.id.widget_container, togglePendingIntent)
            views.setOnClickPendingIntent(R.id.timer_text, togglePendingIntent)
            views.setOnClickPendingIntent(R.id.status_text, togglePendingIntent)
            views.setOnClickPendingIntent(R.id.progress_bar, togglePendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Updated widget: $timerText, Progress: $progress%, Status: $statusText")

        } catch (e: Exception) {
            Log.e(TAG, "Error updating pomodoro widget $appWidgetId", e)
        }
    }

    /**
     * A resize changes the minimum size and so the font size. Only this widget is redrawn, without
     * the isUpdating gate and without rescheduling.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updatePomodoroWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Only per-widget ratio settings are removed. Timer state is shared by all widgets and
        // stays.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Runs when the last widget is removed. It stops the screen receiver, the minute alarm and the
     * cached bitmaps together.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Pomodoro widget disabled")

        try {
            unregisterScreenReceiver(context)
            cancelScheduledUpdates(context)
            clearBitmapCache()
        } catch (e: Exception) {
            Log.e(TAG, "Error in onDisabled", e)
        }
    }

    /**
     * Runs when the first widget is added. State is initialised before the first render, and the
     * alarm is set once it exists.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "Pomodoro widget enabled")

        try {
            registerScreenReceiver(context)
            initializeWidgetState(context)
            updateAllWidgets(context)
            scheduleNextUpdate(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error in onEnabled", e)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an action are ignored here but still passed to super.
        intent.action?.let { action ->
            Log.d(TAG, "Received action: $action")

            when (action) {
                ACTION_TOGGLE_TIMER -> toggleTimer(context)
                ACTION_UPDATE_TIMER -> {
                    updateAllWidgets(context)
                    scheduleNextUpdate(context)
                }
                // The countdown uses wall-clock time, so clock, date or zone changes trigger a
                // fresh render and a new alarm.
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED -> {
                    updateAllWidgets(context)
                    scheduleNextUpdate(context)
                }
                AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                    updateAllWidgets(context)
                    scheduleNextUpdate(context)
                }
            }
        }
        // Custom actions are handled above. super then dispatches the standard widget broadcasts
        // to onUpdate, onDeleted, onEnabled, onDisabled and onAppWidgetOptionsChanged.
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray?) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds?.size ?: 0} widgets")
        // Registration is repeated here because a restarted process starts with screenReceiver
        // null again.
        registerScreenReceiver(context)

        appWidgetIds?.let {
            // Pending ratios are applied before the gate, so they are stored even when this render
            // pass is skipped.
            WidgetRatioPreferences.applyPendingToWidgets(context, it)
        }

        // Prevent concurrent updates
        if (!isUpdating.compareAndSet(false, true)) {
            Log.d(TAG, "Update already in progress, skipping")
            return
        }

        try {
            appWidgetIds?.forEach { appWidgetId ->
                try {
                    updatePomodoroWidget(context, appWidgetManager, appWidgetId)
                } catch (e: Exception) {
                    Log.e(TAG, "Error updating widget $appWidgetId", e)
                }
            }
            // Every completed pass through onUpdate moves the single alarm to the next minute
            // boundary.
            scheduleNextUpdate(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error in onUpdate", e)
        } finally {
            // Always released, so an exception in one pass cannot block every later update.
            isUpdating.set(false)
        }
    }
}
