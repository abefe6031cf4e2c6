/*
 * Base widget provider for battery widgets, which collects battery state and hands it as a
 * BatteryData to the subclass's updateWidgetViews. The state arrives in one of two ways: onUpdate
 * calls updateWidget, which reads the sticky ACTION_BATTERY_CHANGED intent through getBatteryData,
 * or onReceive parses a custom battery update broadcast and refreshes every instance of the
 * concrete subclass. createTextBitmap renders text with an asset font into bitmaps and keeps them
 * in an LRU cache held in an instance field. That cache is built lazily on first use and dropped
 * in onDisabled. onEnabled and onUpdate both request the keep-alive and monitor services.
 */
package com.evviro.i.widgets.pack.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.BatteryManager
import android.util.Log
import android.util.LruCache

import com.evviro.i.widgets.pack.BatteryMonitorService
import com.evviro.i.widgets.pack.services.WidgetKeepAliveService

/**
 * Base class for all battery widgets with bitmap caching and error handling
 */
abstract class BaseBatteryWidget : AppWidgetProvider() {

    companion object {
        const val BATTERY_UNKNOWN = -1
        const val FONT_PATH_NOTHING = "font/mainb.otf"
        private const val TAG_PREFIX = "BatteryWidget"
        /**
         * Counted in kilobytes, because sizeOf below reports each bitmap in KB, so 4096 means
         * about 4 MB of pixels.
         */
        private const val DEFAULT_BITMAP_CACHE_SIZE = 4096 // 4MB cache
    }

    /**
     * Null until the first createTextBitmap call with caching enabled; onDisabled sets it back to
     * null so the next call rebuilds it.
     */
    private var bitmapCache: LruCache<String, Bitmap>? = null

    /**
     * When built from the sticky intent, percentage is level scaled to 0..100; when built from a
     * broadcast, level and scale are BATTERY_UNKNOWN and only percentage and status carry data.
     */
    data class BatteryData(
        val percentage: Int,
        val level: Int,
        val scale: Int,
        val status: Int,
        val statusString: String,
        val isCharging: Boolean,
        val isValid: Boolean
    ) {
        companion object {
            /**
             * Percentage is 0 here, so callers must test isValid rather than the number;
             * updateWidget skips the views entirely for this value.
             */
            fun invalid() = BatteryData(
                percentage = 0,
                level = BATTERY_UNKNOWN,
                scale = BATTERY_UNKNOWN,
                status = BATTERY_UNKNOWN,
                statusString = "Unknown",
                isCharging = false,
                isValid = false
            )
        }
    }

    /**
     * Abstract method that subclasses must implement to provide their layout resource ID
     */
    abstract fun getLayoutResourceId(): Int

    /**
     * Abstract method for widget-specific view updates
     */
    abstract fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        batteryData: BatteryData
    )

    /**
     * Widget identifier used for logging
     */
    abstract fun getWidgetIdentifier(): String

    /**
     * Get logging tag - can be overridden by subclasses
     */
    open fun getLogTag(): String = javaClass.simpleName

    /**
     * Bitmap cache size in KB - can be customized by subclasses
     */
    open fun getBitmapCacheSize(): Int = DEFAULT_BITMAP_CACHE_SIZE

    /**
     * Whether to enable bitmap caching
     */
    open val enableBitmapCaching: Boolean = true

    /**
     * Initialize bitmap cache
     */
    private fun initializeBitmapCache() {
        // The null check makes repeated calls reuse one cache, and the flag keeps it from being
        // created at all when a subclass turns caching off.
        if (enableBitmapCaching && bitmapCache == null) {
            val cacheSize = getBitmapCacheSize()
            bitmapCache = object : LruCache<String, Bitmap>(cacheSize) {
                override fun sizeOf(key: String, bitmap: Bitmap): Int {
                    // Integer KB, so a 200x40 ARGB_8888 bitmap (32000 bytes) counts as 31, and
                    // bitmaps under 1024 bytes count as 0 toward the limit.
                    return bitmap.byteCount / 1024 // Return size in KB
                }

                override fun entryRemoved(
                    evicted: Boolean,
                    key: String,
                    oldValue: Bitmap,
                    newValue: Bitmap?
                ) {
                    // Don't recycle here as it might be used elsewhere
                }
            }
        }
    }

    /**
     * Create a bitmap with text using the provided font and styling with caching
     */
    fun createTextBitmap(
        context: Context,
        text: String,
        textSize: Int,
        color: Int,
        fontPath: String = FONT_PATH_NOTHING
    ): Bitmap {
        // Every argument that affects the pixels is part of the key, so for example "85%", size
        // 48, white (-1) and the default font give "85%-48--1-font/mainb.otf".
        val cacheKey = "$text-$textSize-$color-$fontPath"

        // Check cache first
        if (enableBitmapCaching) {
            initializeBitmapCache()
            // A recycled cached bitmap is not returned; control falls through to render a new one,
            // and the put below replaces the stale entry.
            bitmapCache?.get(cacheKey)?.let { cachedBitmap ->
                if (!cachedBitmap.isRecycled) {
                    return cachedBitmap
                }
            }
        }

        val bitmap = try {
            // Throws when the asset path does not exist; the catch below then yields a blank
            // bitmap instead of failing the widget update.
            val typeface = Typeface.createFromAsset(context.assets, fontPath)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = color
                textAlign = Paint.Align.LEFT
                isSubpixelText = true
                isFilterBitmap = true
                isDither = true
            }

            val textWidth = paint.measureText(text)
            // Height is 1.2 times the text size to leave room below the baseline, e.g. size 48
            // gives 57.6, truncated to 57 pixels.
            val textHeight = textSize * 1.2f

            val padding = 4
            // The text width gets 4 pixels on each side, e.g. 100.3 becomes 108; coerceAtLeast(1)
            // matters for empty text, which measures 0 and would otherwise request a zero-width
            // bitmap.
            val width = (textWidth + padding * 2).toInt().coerceAtLeast(1)
            val height = textHeight.toInt().coerceAtLeast(1)

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // The baseline sits descent plus padding above the bottom edge, so descenders end
            // about 4 pixels above the bottom and the text starts 4 pixels from the left edge.
            canvas.drawText(text, padding.toFloat(), textHeight - paint.descent() - padding, paint)

            bitmap
        } catch (e: Exception) {
            Log.e(getLogTag(), "Error creating text bitmap for '$text'", e)
            // This 1x1 fallback is not recycled, so it is cached under the same key, and later
            // calls with the same arguments return it without retrying the font.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        // Cache the bitmap if caching is enabled
        if (enableBitmapCaching && !bitmap.isRecycled) {
            bitmapCache?.put(cacheKey, bitmap)
        }

        return bitmap
    }

    /**
     * Get common battery data with error handling and validation
     */
    fun getBatteryData(context: Context): BatteryData {
        return try {
            // A null receiver registers nothing and only returns the last sticky battery intent,
            // or null if none exists.
            val batteryStatus: Intent? =
                context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

            if (batteryStatus == null) {
                return BatteryData.invalid()
            }

            val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, BATTERY_UNKNOWN)
            val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, BATTERY_UNKNOWN)
            val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BATTERY_UNKNOWN)

            // Missing extras default to -1 and a zero scale would divide by zero below, so both
            // cases return the invalid marker.
            if (scale <= 0 || level < 0) {
                Log.w(getLogTag(), "Invalid battery data: level=$level, scale=$scale")
                return BatteryData.invalid()
            }

            // Integer division truncates, e.g. level 57 with scale 100 gives 57, and level 199
            // with scale 200 gives 99.
            val percentage = (level * 100) / scale

            val statusString = getStatusString(status)
            // A full battery counts as charging, the same rule onReceive applies to integer status
            // codes.
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL

            BatteryData(
                percentage = percentage,
                level = level,
                scale = scale,
                status = status,
                statusString = statusString,
                isCharging = isCharging,
                isValid = true
            )

        } catch (e: Exception) {
            Log.e(getLogTag(), "Error retrieving battery data", e)
            BatteryData.invalid()
        }
    }

    /**
     * Convert battery status code to readable string
     */
    private fun getStatusString(status: Int): String {
        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
            BatteryManager.BATTERY_STATUS_FULL -> "full"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not charging"
            else -> "unknown"
        }
    }

    /**
     * onEnabled with service management
     */
    override fun onEnabled(context: Context?) {
        // The platform signature here allows a null context, so services are requested only when
        // one is present.
        super.onEnabled(context)

        context?.let {
            Log.d(getLogTag(), "Widget enabled")
            startBatteryMonitorService(it)
        }
    }

    override fun onDisabled(context: Context) {
        Log.d(getLogTag(), "Widget disabled")

        // Evicting and then nulling frees the cached bitmaps; initializeBitmapCache builds a fresh
        // cache on the next createTextBitmap.
        bitmapCache?.evictAll()
        bitmapCache = null

        super.onDisabled(context)
    }

    /**
     * onUpdate with widget count logging
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(getLogTag(), "onUpdate called for ${appWidgetIds.size} widgets")

        // The services are requested on every update, not only in onEnabled, so each update asks
        // for them again.
        startBatteryMonitorService(context)

        // Update all widgets
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Handles battery update broadcasts and refreshes all instances of this widget
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(
            getLogTag(),
            "*** onReceive called *** Action: ${intent.action}, Component: ${intent.component}"
        )
        // The superclass dispatches the standard widget actions to onUpdate, onDeleted and the
        // others before the custom battery check below runs.
        super.onReceive(context, intent)

        val action = intent.action
        val hasPercentage = intent.hasExtra("battery_percentage")
        val hasStatus = intent.hasExtra("battery_status")
        // This compares the intent's explicit target with the runtime subclass, so a broadcast
        // that has only the extras updates just the widget class it was addressed to.
        val componentMatches = intent.component?.className == this::class.java.name

        Log.d(
            getLogTag(),
            "Action match check: action='$action', expected='com.evviro.i.widgets.pack.BATTERY_UPDATE', " +
                    "match=${action == "com.evviro.i.widgets.pack.BATTERY_UPDATE"}, hasExtras=${hasPercentage && hasStatus}, " +
                    "componentMatches=$componentMatches"
        )

        // The custom action is accepted whatever its target; without that action, both extras and
        // a matching component are required.
        if (action == "com.evviro.i.widgets.pack.BATTERY_UPDATE" || (hasPercentage && hasStatus && componentMatches)) {

            val percentage = intent.getIntExtra("battery_percentage", BATTERY_UNKNOWN)
            val statusString = intent.getStringExtra("battery_status") ?: "unknown"
            val statusInt = intent.getIntExtra(
                "battery_status_int",
                BatteryManager.BATTERY_STATUS_UNKNOWN
            )

            Log.d(
                getLogTag(),
                "*** BROADCAST RECEIVED *** ${getWidgetIdentifier()}: $percentage% $statusString"
            )

            // A missing percentage extra defaults to -1, so a broadcast without a usable value
            // changes no views.
            if (percentage >= 0) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, this::class.java)
                // Every placed instance of this subclass is refreshed, regardless of which ids, if
                // any, the broadcast carried.
                val widgetIds = appWidgetManager.getAppWidgetIds(componentName)

                Log.d(
                    getLogTag(),
                    "Found ${widgetIds.size} widget instances to update for ${getWidgetIdentifier()}"
                )

                if (widgetIds.isNotEmpty()) {
                    for (widgetId in widgetIds) {
                        // Each widget has its own try, so an exception in one instance's views
                        // does not stop the rest from updating.
                        try {
                            val statusLower = statusString.lowercase()
                            // Status codes above BATTERY_STATUS_UNKNOWN (1) are used directly. A
                            // missing int extra defaults to UNKNOWN, so only then is the status
                            // text parsed. "discharging" and "not charging" are tested first
                            // because they also contain "charging".
                            val isCharging = if (statusInt > 1) {
                                statusInt == BatteryManager.BATTERY_STATUS_CHARGING ||
                                        statusInt == BatteryManager.BATTERY_STATUS_FULL
                            } else {
                                // With no integer status, "charging" and "full" yield true,
                                // "discharging" matches the first test and "unknown" fails every
                                // charging check, so both of those yield false.
                                !(statusLower.contains("discharging", ignoreCase = true) ||
                                        statusLower.contains("not charging", ignoreCase = true) ||
                                        (!statusLower.equals("charging") && !statusLower.equals("full") && !statusLower.contains(
                                            "charging", ignoreCase = true
                                        )))
                            }

                            // The broadcast carries only a percentage, so level and scale are
                            // filled with BATTERY_UNKNOWN and the data is still marked valid.
                            val batteryData = BatteryData(
                                percentage = percentage,
                                level = BATTERY_UNKNOWN,
                                scale = BATTERY_UNKNOWN,
                                status = statusInt,
                                statusString = statusLower,
                                isCharging = isCharging,
                                isValid = true
                            )

                            Log.d(
                                getLogTag(),
                                "Updating widget $widgetId: $percentage% $statusLower (isCharging=$isCharging)"
                            )

                            updateWidgetViews(context, appWidgetManager, widgetId, batteryData)

                            Log.d(getLogTag(), "Successfully updated widget $widgetId")
                        } catch (e: Exception) {
                            Log.e(getLogTag(), "Error updating widget $widgetId", e)
                        }
                    }
                } else {
                    Log.w(getLogTag(), "No widget instances found for ${getWidgetIdentifier()}")
                }
            } else {
                Log.w(getLogTag(), "Invalid percentage received: $percentage")
            }
        } else {
            Log.d(getLogTag(), "Received other action: $action (not battery update)")
        }
    }

    /**
     * Widget update method with error handling
     */
    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        Log.d(getLogTag(), "Updating widget $appWidgetId")

        val batteryData = getBatteryData(context)

        // On unreadable battery data the views are left untouched, so the widget keeps showing its
        // previous content.
        if (!batteryData.isValid) {
            Log.w(getLogTag(), "Skipping widget update due to invalid battery data")
            return
        }

        try {
            updateWidgetViews(context, appWidgetManager, appWidgetId, batteryData)
            Log.d(
                getLogTag(),
                "Successfully updated widget $appWidgetId with ${batteryData.percentage}% battery"
            )
        } catch (e: Exception) {
            Log.e(getLogTag(), "Error updating widget $appWidgetId", e)
        }
    }

    /**
     * Start the keep-alive and battery monitor services
     */
    fun startBatteryMonitorService(context: Context) {
        try {
            Log.d(getLogTag(), "*** STARTING BATTERY MONITOR SERVICE *** from ${getWidgetIdentifier()}")

            // The keep-alive service is requested first; if that call throws, the catch also skips
            // the monitor service request.
            WidgetKeepAliveService.startService(context)

            val serviceIntent = Intent(context, BatteryMonitorService::class.java)
            // Plain startService can throw when the app is in the background on newer Android
            // versions; the catch below only logs such a failure.
            context.startService(serviceIntent)
            Log.d(
                getLogTag(),
                "WidgetKeepAliveService started for long-term persistence + BatteryMonitorService requested"
            )
        } catch (e: Exception) {
            Log.e(getLogTag(), "Error starting battery monitor service", e)
        }
    }

    /**
     * Stop the battery monitor service
     */
    fun stopBatteryMonitorService(context: Context) {
        try {
            val serviceIntent = Intent(context, BatteryMonitorService::class.java)
            // Only BatteryMonitorService is stopped here; the keep-alive service is not touched.
            context.stopService(serviceIntent)
        } catch (e: Exception) {
            Log.e(getLogTag(), "Error stopping battery monitor service", e)
        }
    }

    /**
     * Called when widgets are deleted
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Deletion only logs; neither this method nor onDisabled stops the services, and the
        // bitmap cache is cleared only when the last instance is removed.
        super.onDeleted(context, appWidgetIds)
        Log.d(getLogTag(), "Widgets deleted: ${appWidgetIds.joinToString(", ")}")
    }
}
