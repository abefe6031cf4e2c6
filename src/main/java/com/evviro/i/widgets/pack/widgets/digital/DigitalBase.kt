/*
 * Draws a digital clock for home-screen widgets as one bitmap and redraws it at each minute
 * boundary. Subclasses supply fonts, the layout and scale factors through the open and abstract
 * members. Broadcasts and onUpdate lead to updateClockWidget, which reads per-widget preferences,
 * builds the time and date strings, renders them from font assets or per-character drawables, and
 * pushes the result through RemoteViews. The companion state is shared by every subclass in the
 * process: a bitmap cache, a registry of provider classes, and one settings observer and one
 * screen-on receiver that refresh every registered class. ensureInitialized sets this state up,
 * and onDisabled of the last registered class tears it down.
 */
package com.evviro.i.widgets.pack.widgets.digital

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Log
import android.util.LruCache
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.DigitalWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.ClockAppOpener
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

abstract class DigitalBase : AppWidgetProvider() {

    companion object {
        /**
         * Holds at most 10 bitmaps, keyed by every input that affects the pixels in
         * createCombinedBitmap, so a repeat render of the same minute, size and colour reuses the
         * same instance. Subclasses share it, and it is cleared when the last registered class is
         * disabled.
         */
        private val bitmapCache = LruCache<String, Bitmap>(10)
        private val isUpdating = AtomicBoolean(false)
        @Volatile
        private var lastUpdateTime = System.currentTimeMillis()
        private const val FROZEN_THRESHOLD_MS = 30_000L
        private const val TAG = "DigitalBase"

        /**
         * Registered at most once per process, on the application context, and shared by all
         * subclasses; null means not registered.
         */
        private var screenReceiver: BroadcastReceiver? = null

        /**
         * Watches the system 12/24-hour setting; a single instance serves every subclass, and null
         * means not registered.
         */
        private var timeFormatObserver: TimeFormatObserver? = null

        /**
         * Registry of all active digital clock widget providers.
         */
        private val activeWidgetClasses = mutableSetOf<Class<out AppWidgetProvider>>()

        /**
         * Sends ACTION_APPWIDGET_UPDATE to each registered class that has placed widgets, passing
         * its ids. The broadcast reaches that class's onReceive, which redraws and reschedules the
         * alarm. Classes with no ids are skipped.
         */
        fun updateAllRegisteredWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            synchronized(activeWidgetClasses) {
                for (cls in activeWidgetClasses) {
                    val ids = manager.getAppWidgetIds(ComponentName(context, cls))
                    if (ids != null && ids.isNotEmpty()) {
                        val updateIntent = Intent(context, cls).apply {
                            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                        }
                        context.sendBroadcast(updateIntent)
                    }
                }
            }
        }
    }

    // --- Configuration Hooks (override these in subclasses) ---
    open val timeFontScaleFactor: Float = 1.0f
    /**
     * Both font factors multiply the base size from calculateTimeFontSize; for a base of 100, time
     * is 100 px and date is 20 px.
     */
    open val dateFontScaleFactor: Float = 0.2f
    /**
     * Negative values pull the time up toward the date line: a base of 100 gives -10 px, plus
     * lineSpacingExtra.
     */
    open val verticalSpacingFactor: Float = -0.10f
    /**
     * "24h" and "12h" force a format; any other value follows DateFormat.is24HourFormat.
     */
    open val defaultTimeFormat: String = "system"
    /**
     * Accepted values are "colon", "newline", "dot" and "none"; unknown values fall back to a
     * colon.
     */
    open val defaultTimeStyle: String = "colon"
    open val defaultCustomColor: Int = Color.BLACK
    //colors = default, white, black, custom
    open val defaultColorMode: String = "default"
    open val defaultShowDate: Boolean = false

    // Layout hooks
    open val layoutId: Int = R.layout.digital_layout

    /**
     * Multiplies the largest intrinsic digit size; it is read only on the drawable path.
     */
    open val svgDigitScale: Float = 1f
    /**
     * Gap between characters as a fraction of the scaled digit width.
     */
    open val svgDigitSpacingFactor: Float = 0.05f
    open val lineSpacingExtra: Float = 0f

    // Hook for subclass-specific view adjustments
    open fun applyRatio(context: Context, views: RemoteViews, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Default: do nothing
    }

    /**
     * When true, time digits come from getDigitDrawable and timeFontPath is not read; the date is
     * still drawn with dateFontPath.
     */
    open val useDrawableFont: Boolean = false
    abstract val dateFontPath: String
    abstract val timeFontPath: String
    /**
     * Zero means the character has no drawable and is drawn as an empty gap one third of a digit
     * wide.
     */
    open fun getDigitDrawable(c: Char): Int = 0

    /**
     * Both actions end in the class's simple name, so each subclass's alarm and click intents
     * carry their own action, which onReceive matches on.
     */
    open val openClockAction: String
        get() = "com.evviro.i.widgets.pack.ACTION_OPEN_CLOCK_${javaClass.simpleName}"
    open val updateAction: String
        get() = "com.evviro.i.widgets.pack.ACTION_UPDATE_TIME_${javaClass.simpleName}"

    /**
     * Both onChange overloads lead to updateAllRegisteredWidgets, so any change to the watched
     * setting refreshes every registered class.
     */
    class TimeFormatObserver(handler: Handler, private val appContext: Context) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            onChange(selfChange, null)
        }
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            updateAllRegisteredWidgets(appContext)
        }
    }

    /**
     * Called from onEnabled and onUpdate. The class is added to the registry on each call, and a
     * set ignores repeats. The observer and receiver are registered only while their companion
     * field is null, so only the first caller in the process registers them.
     */
    private fun ensureInitialized(context: Context) {
        synchronized(activeWidgetClasses) {
            activeWidgetClasses.add(this::class.java as Class<out AppWidgetProvider>)
        }

        if (timeFormatObserver == null) {
            val handler = Handler(context.mainLooper)
            timeFormatObserver = TimeFormatObserver(handler, context.applicationContext).also {
                try {
                    // false means only this exact settings URI is watched, not its descendants.
                    context.contentResolver.registerContentObserver(
                        Settings.System.getUriFor(Settings.System.TIME_12_24),
                        false,
                        it
                    )
                } catch (e: Exception) {
                    // The field stays assigned even when registration fails, so it is not retried.
                    Log.e(TAG, "Could not register time format observer", e)
                }
            }
        }

        if (screenReceiver == null) {
            screenReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    when (intent.action) {
                        Intent.ACTION_SCREEN_ON -> {
                            Log.d(TAG, "Screen ON: Refreshing widgets")
                            updateAllRegisteredWidgets(ctx)
                        }
                    }
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
            // Registered on the application context, because the context a broadcast receiver is
            // given may not register receivers; screen-on can only be received by a receiver
            // registered at runtime.
            context.applicationContext.registerReceiver(screenReceiver, filter)
        }
    }

    private fun isScreenOn(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isInteractive
    }

    /**
     * Keys are suffixed with the widget id in "DigitalWidgetPrefs". Missing keys, and stored null
     * strings, fall back to the subclass defaults.
     */
    private fun loadWidgetSettings(context: Context, appWidgetId: Int): DigitalWidgetConfigActivity.WidgetSettings {
        val prefs = context.getSharedPreferences("DigitalWidgetPrefs", Context.MODE_PRIVATE)
        return DigitalWidgetConfigActivity.WidgetSettings(
            prefs.getBoolean("show_date_$appWidgetId", defaultShowDate),
            prefs.getString("color_mode_$appWidgetId", defaultColorMode) ?: defaultColorMode,
            prefs.getInt("custom_color_$appWidgetId", defaultCustomColor),
            prefs.getString("clock_format_$appWidgetId", defaultTimeFormat) ?: defaultTimeFormat,
            prefs.getString("time_style_$appWidgetId", defaultTimeStyle) ?: defaultTimeStyle
        )
    }

    /**
     * Covers only this subclass's widgets and goes through onUpdate, so the alarm is rescheduled
     * as well; with no ids, nothing is drawn.
     */
    private fun updateCurrentWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, this::class.java))
        if (appWidgetIds.isNotEmpty()) onUpdate(context, appWidgetManager, appWidgetIds)
    }

    /**
     * A resize or other options change redraws just this widget at its new size.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        updateClockWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Rebuilds a PendingIntent equal to the one in scheduleNextUpdate (same class, action and
     * request code 0), so cancel matches and removes this class's minute alarm.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val cls = this::class.java
        Log.d(TAG, "Clock widget disabled: ${cls.simpleName}")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(context, cls).setAction(updateAction)
        val alarmFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, alarmIntent, alarmFlags))

        synchronized(activeWidgetClasses) {
            activeWidgetClasses.remove(cls)

            // If this was the last type of digital widget, unregister everything
            if (activeWidgetClasses.isEmpty()) {
                timeFormatObserver?.let { context.contentResolver.unregisterContentObserver(it) }
                timeFormatObserver = null

                screenReceiver?.let {
                    try {
                        context.applicationContext.unregisterReceiver(it)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error unregistering screen receiver", e)
                    }
                    screenReceiver = null
                }

                bitmapCache.evictAll()
            }
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "Clock widget enabled: ${this.javaClass.simpleName}")
        ensureInitialized(context)
    }

    /**
     * Intents with no action return before super.onReceive, so no callback runs for them. The
     * update actions redraw this class's widgets and reschedule. super.onReceive then still
     * dispatches the standard widget callbacks, including onUpdate for ACTION_APPWIDGET_UPDATE.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val openAction = openClockAction
        when (action) {
            updateAction,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_USER_PRESENT,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                updateCurrentWidgets(context)
                scheduleNextUpdate(context)
            }
            // A tap opens the clock app, then redraws this class's widgets.
            openAction -> {
                ClockAppOpener.openClockApp(context)
                updateCurrentWidgets(context)
            }
        }
        super.onReceive(context, intent)
    }

    /**
     * Pending ratio values are applied to these ids before any of them is drawn. The alarm is
     * scheduled even when ids is null.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray?) {
        ensureInitialized(context)
        appWidgetIds?.let { ids ->
            WidgetRatioPreferences.applyPendingToWidgets(context, ids)
            for (id in ids) updateClockWidget(context, appWidgetManager, id)
        }
        scheduleNextUpdate(context)
    }

    /**
     * Targets the next whole minute: 10:41:37.250 becomes 10:41:00.000 once seconds and millis are
     * zeroed, then 10:42:00.000. The intent, request code 0 and FLAG_UPDATE_CURRENT yield the same
     * PendingIntent each time, so a new alarm replaces the pending one. RTC does not wake the
     * device.
     */
    fun scheduleNextUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.MINUTE, 1)
        val updateIntent = Intent(context, this::class.java).setAction(updateAction)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, flags)
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.timeInMillis, pendingIntent)
        } catch (e: SecurityException) {
            Log.e(TAG, "Exact alarm permission missing. Falling back to setWindow/set", e)
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, calendar.timeInMillis, pendingIntent)
        }
    }

    /**
     * Measures the widget, loads its settings, builds the strings, renders a bitmap, attaches the
     * tap intent and pushes the views. Any exception is logged and the widget keeps its previous
     * content.
     */
    fun updateClockWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val calendar = Calendar.getInstance()
            lastUpdateTime = System.currentTimeMillis()
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // Option sizes are in dp, with 180 by 110 when absent; the bitmap is sized at twice
            // the pixel size, so 180 dp at density 2.0 gives 720 px.
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
            val density = context.resources.displayMetrics.density
            val widthPx = (minWidth * density * 2f).toInt()
            val heightPx = (minHeight * density * 2f).toInt()

            // For 720 by 440 px, the base size is 440 × 0.8 × 0.8, truncated to 281, and vertical
            // spacing is 281 × -0.10 = -28.1.
            var mainTextFontSize = calculateTimeFontSize(widthPx, heightPx).toFloat()
            val timeFontSize = (mainTextFontSize * timeFontScaleFactor).toInt()
            val dateFontSize = (mainTextFontSize * dateFontScaleFactor).toInt()

            val dynamicVerticalSpacing = (mainTextFontSize * verticalSpacingFactor) + lineSpacingExtra

            val settings = loadWidgetSettings(context, appWidgetId)
            val views = RemoteViews(context.packageName, layoutId)

            // "default" and any unknown mode use R.color.widget_text.
            val currentTextColor = when (settings.colorMode) {
                "default" -> context.resources.getColor(R.color.widget_text)
                "white" -> Color.WHITE
                "black" -> Color.BLACK
                "custom" -> settings.customColor
                else -> context.resources.getColor(R.color.widget_text)
            }

            val dateFormat = SimpleDateFormat("EEE, dd MMM", Locale.getDefault())

            // An empty string tells both renderers to leave out the date line.
            val dateString = if (settings.showDate) dateFormat.format(calendar.time) else ""

            val is24h = when (settings.timeFormat) {
                "24h" -> true
                "12h" -> false
                else -> DateFormat.is24HourFormat(context)
            }
            val separator = when (settings.timeStyle) {
                "colon" -> ":"
                "newline" -> "\n"
                "dot" -> "."
                "none" -> ""
                else -> ":"
            }

            // Hour and minute are formatted separately so the separator can be swapped. At 14:05,
            // 12h with "newline" gives "02\n05", with no AM/PM marker.
            val hourPattern = if (is24h) "HH" else "hh"
            val timeString = SimpleDateFormat(hourPattern, Locale.getDefault()).format(calendar.time) +
                    separator + SimpleDateFormat("mm", Locale.getDefault()).format(calendar.time)

            // colorMode is passed only to the drawable path, where it decides whether digits are
            // tinted.
            val bitmap = if (useDrawableFont) {
                createCombinedDrawableBitmap(context, dateString, timeString, dateFontSize, heightPx, currentTextColor,settings.colorMode, dateFontPath, dynamicVerticalSpacing)
            } else {
                createCombinedBitmap(context, dateString, timeString, dateFontSize, timeFontSize, currentTextColor, dateFontPath, timeFontPath, dynamicVerticalSpacing)
            }

            views.setImageViewBitmap(R.id.widget_content, bitmap)
            val updateIntent = Intent(context, this::class.java).setAction(openClockAction)
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            // Using the widget id as request code keeps one PendingIntent per widget; a shared
            // code with FLAG_UPDATE_CURRENT would make them one intent.
            val pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, flags)
            views.setOnClickPendingIntent(R.id.widget_content, pendingIntent)

            // Apply subclass-specific view adjustments
            applyRatio(context, views, appWidgetManager, appWidgetId)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating clock widget $appWidgetId", e)
        }
    }

    /**
     * Gives 0.64 of the smaller side, truncated twice.
     */
    private fun calculateTimeFontSize(width: Int, height: Int): Int {
        val lineHeightEstimate = (min(width, height) * 0.8).toInt()
        return (lineHeightEstimate * 0.8).toInt()
    }

    /**
     * Measures the date and each time line, sizes the bitmap to the widest line and the summed
     * heights, then draws each line centred. A hit in the cache returns the stored bitmap without
     * drawing.
     */
    private fun createCombinedBitmap(context: Context, datePart: String, timePart: String, dateFontSize: Int, timeFontSize: Int, currentTextColor: Int, dateFontPath: String, timeFontPath: String, verticalSpacingPx: Float): Bitmap {
        val cacheKey = "$datePart|$timePart|$dateFontSize|$timeFontSize|$currentTextColor|$verticalSpacingPx|$dateFontPath|$timeFontPath"
        val cached = bitmapCache.get(cacheKey)
        if (cached != null) return cached

        try {
            val dateTypeface = Typeface.createFromAsset(context.assets, dateFontPath)
            val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = dateTypeface
                textSize = dateFontSize.toFloat()
                color = currentTextColor
                textAlign = Paint.Align.LEFT
            }

            val timeTypeface = Typeface.createFromAsset(context.assets, timeFontPath)
            val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = timeTypeface
                textSize = timeFontSize.toFloat()
                color = currentTextColor
                textAlign = Paint.Align.LEFT
            }

            val dateRect = Rect()
            datePaint.getTextBounds(datePart, 0, datePart.length, dateRect)
            val dateWidth = if (datePart.isNotEmpty()) dateRect.width() else 0
            val dateHeight = if (datePart.isNotEmpty()) dateRect.height() else 0

            // The "newline" style gives two lines. The gap of 5% of the font size (14 px for 281)
            // is added only between lines.
            val timeLines = timePart.split("\n")
            var maxTimeWidth = 0
            var totalTimeHeight = 0
            val timeRects = mutableListOf<Rect>()
            val lineGap = if (timeLines.size > 1) (timeFontSize * 0.05f).toInt() else 0

            for (line in timeLines) {
                val r = Rect()
                timePaint.getTextBounds(line, 0, line.length, r)
                timeRects.add(r)
                maxTimeWidth = max(maxTimeWidth, r.width())
                totalTimeHeight += r.height()
            }
            totalTimeHeight += (timeLines.size - 1) * lineGap

            val totalWidth = max(dateWidth, maxTimeWidth)
            // Spacing counts only when a date is shown, and a negative value shrinks the height.
            val totalHeight = dateHeight + totalTimeHeight + (if (datePart.isNotEmpty()) verticalSpacingPx.toInt() else 0)

            // createBitmap rejects zero sizes, so an empty measurement still yields a 1 by 1
            // bitmap.
            val bitmap = Bitmap.createBitmap(max(1, totalWidth), max(1, totalHeight), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            var yPos = 0f

            if (datePart.isNotEmpty()) {
                // Subtracting rect.left makes the ink, not the pen origin, start at the centred x,
                // and a baseline of -top puts the top of the ink at y = 0.
                val xOffset = (totalWidth - dateWidth) / 2f - dateRect.left
                canvas.drawText(datePart, xOffset, -dateRect.top.toFloat(), datePaint)
                yPos = dateHeight.toFloat() + verticalSpacingPx
            }

            timeLines.forEachIndexed { index, line ->
                val rect = timeRects[index]
                val xOffset = (totalWidth - rect.width()) / 2f - rect.left
                val yOffsetForRect = -rect.top.toFloat()
                canvas.drawText(line, xOffset, yPos + yOffsetForRect, timePaint)
                // Advances by the line's ink height plus the gap, so lines touch their measured
                // bounds.
                yPos += rect.height() + lineGap
            }

            bitmapCache.put(cacheKey, bitmap)
            return bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating combined bitmap", e)
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Maps each time character to a drawable or null and draws every drawable in the same box,
     * sized from the largest intrinsic size. The date stays text, and results are not cached.
     */
    private fun createCombinedDrawableBitmap(
        context: Context, datePart: String, timePart: String, dateFontSize: Int,
        digitHeightPx: Int, currentTextColor: Int, colorMode: String, dateFontPath: String, verticalSpacingPx: Float
    ): Bitmap {
        try {
            val lines = timePart.split("\n")
            val drawableLines = lines.map { line ->
                line.map { char ->
                    val resId = getDigitDrawable(char)
                    if (resId != 0) context.resources.getDrawable(resId, null) else null
                }
            }

            val allDrawables = drawableLines.flatten().filterNotNull()

            // Largest intrinsic size among the digit drawables, 50 when none is positive
            var maxW = 0
            var maxH = 0
            allDrawables.forEach {
                maxW = max(maxW, it.intrinsicWidth)
                maxH = max(maxH, it.intrinsicHeight)
            }
            // 50 is used when no drawable reports a positive size, including when none exist.
            if (maxW == 0) maxW = 50
            if (maxH == 0) maxH = 50

            // With maxW 60, maxH 80 and scale 1, the box is 60 by 80 and spacing is (60 × 0.05) =
            // 3.
            val digitTargetWidth = max(1, (maxW * svgDigitScale).toInt())
            val digitTargetHeight = max(1, (maxH * svgDigitScale).toInt())

            val spacingPx = (digitTargetWidth * svgDigitSpacingFactor).toInt()

            var totalTimeWidth = 0
            val lineWidths = drawableLines.map { line ->
                var currentWidth = 0
                // For "12:34" with an unmapped colon: 4 × 60 + 20 + 4 × 3 = 272 px.
                line.forEach { d -> currentWidth += if (d != null) digitTargetWidth else digitTargetWidth / 3 }
                currentWidth += max(line.size - 1, 0) * spacingPx
                totalTimeWidth = max(totalTimeWidth, currentWidth)
                currentWidth
            }

            val lineSpacing = (digitTargetHeight * 0.1f).toInt()
            // Two lines of 80 px with 10% spacing (8) give 168 px; one line gives 80.
            val timeHeight = drawableLines.size * digitTargetHeight + (drawableLines.size - 1) * lineSpacing

            val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.createFromAsset(context.assets, dateFontPath)
                textSize = dateFontSize.toFloat()
                color = currentTextColor
                textAlign = Paint.Align.LEFT
            }
            val dateRect = Rect()
            if (datePart.isNotEmpty()) datePaint.getTextBounds(datePart, 0, datePart.length, dateRect)
            val dateWidth = if (datePart.isNotEmpty()) dateRect.width() else 0
            val dateHeight = if (datePart.isNotEmpty()) dateRect.height() else 0

            val totalWidth = max(totalTimeWidth, dateWidth)
            val totalHeight = dateHeight + timeHeight + (if (datePart.isNotEmpty()) verticalSpacingPx.toInt() else 0)

            val bitmap = Bitmap.createBitmap(max(1, totalWidth), max(1, totalHeight), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            var yPos = 0f

            if (datePart.isNotEmpty()) {
                val xOffset = (totalWidth - dateWidth) / 2f - dateRect.left
                canvas.drawText(datePart, xOffset, -dateRect.top.toFloat(), datePaint)
                // Spacing is truncated to whole pixels here, unlike the text path.
                yPos = dateHeight.toFloat() + verticalSpacingPx.toInt()
            }

            drawableLines.forEachIndexed { lineIdx, line ->
                var xPos = (totalWidth - lineWidths[lineIdx]) / 2
                line.forEach { drawable ->
                    if (drawable != null) {
                        drawable.setBounds(xPos, yPos.toInt(), xPos + digitTargetWidth, (yPos + digitTargetHeight).toInt())
                        // Non-default modes tint each digit with the chosen colour; "default"
                        // clears the tint so the drawable's own colours show.
                        if (colorMode != "default") drawable.setTint(currentTextColor) else drawable.setTintList(null)
                        drawable.draw(canvas)
                        xPos += digitTargetWidth + spacingPx
                    } else {
                        // Null characters still advance, by a third of a digit plus spacing,
                        // matching the measured line width.
                        xPos += digitTargetWidth / 3 + spacingPx
                    }
                }
                yPos += digitTargetHeight + lineSpacing
            }
            return bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating drawable bitmap", e)
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }
}
