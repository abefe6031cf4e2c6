/*
 * Renders a battery widget whose status word, percentage and time-remaining line are drawn as
 * white text bitmaps in asset fonts and set into image views, beside a progress bar out of 100.
 * Each update runs through updateWidgetViews, which resolves a font path per view from tags in the
 * inflated layout (read once and cached), renders the three bitmaps and pushes one RemoteViews.
 * The time line first asks BatteryManager for an estimate and, when that yields nothing, projects
 * from a short history of timestamped percentage samples. That history and the font cache live in
 * the companion object, so every instance in the process shares them. getTimeRemainingText appends
 * a sample on each call before it estimates.
 */
package com.evviro.i.widgets.pack.widgets.battery

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.BaseBatteryWidget
import kotlin.math.roundToInt

// Battery13: Layout file battery13_layout.

class Battery13 : BaseBatteryWidget() {
    companion object {
        private const val DEFAULT_PERCENT_FONT_PATH = "font/mainb.otf"
        private const val DEFAULT_STATUS_FONT_PATH = "font/mainr.otf"

        // Time remaining estimation constants
        private const val MAX_SAMPLES = 6
        /**
         * One minute; a new sample this close to the last one is dropped only when its percentage
         * is unchanged, so a real change is always kept.
         */
        private const val MIN_SAMPLE_INTERVAL_MS = 60_000L
        /**
         * Minimum span between the two samples used for a projection, so that one quick jump does
         * not give a wildly short or long estimate.
         */
        private const val MIN_TIME_DELTA_MS = 2 * 60_000L
        /**
         * Samples older than 15 minutes before the newest one are trimmed, so the projection
         * follows the recent drain or charge rate.
         */
        private const val MAX_SAMPLE_AGE_MS = 15 * 60_000L
        private const val MIN_PERCENT_DELTA = 2
        /**
         * 3 days, that is 259,200 seconds; every estimate path clamps to this.
         */
        private const val MAX_TIME_SECONDS = 3 * 24 * 3600

        // Fixed bitmap font sizes
        private const val TEXT_SIZE_PERCENTAGE = 50f
        /**
         * These sizes are in dp and are multiplied by screen density in createCustomTextBitmap.
         */
        private const val TEXT_SIZE_STATUS = 36f
        private const val TEXT_SIZE_TIME = 32f
        /**
         * Null until ensureFontCache first runs; after that it is kept for the life of the process
         * and shared by all instances.
         */
        private var fontPathCache: Map<Int, String>? = null

        data class Sample(val timestamp: Long, val percentage: Int)
        /**
         * Only one of the two deques holds data at a time, because addSample clears the opposite
         * one on every call.
         */
        private val chargingSamples = ArrayDeque<Sample>()
        private val dischargingSamples = ArrayDeque<Sample>()

        private fun addSample(sample: Sample, isCharging: Boolean) {
            val deque = if (isCharging) chargingSamples else dischargingSamples
            val other = if (isCharging) dischargingSamples else chargingSamples
            /**
             * Switching between charging and discharging discards the other history, since its
             * rate says nothing about the new direction.
             */
            other.clear()

            if (deque.isNotEmpty()) {
                val last = deque.last()
                val timeDelta = sample.timestamp - last.timestamp
                // Skips a repeat reading, for example the same 50% arriving 30 seconds after the
                // last sample.
                if (timeDelta < MIN_SAMPLE_INTERVAL_MS && sample.percentage == last.percentage) return
            }

            deque.addLast(sample)

            // Drop the oldest samples beyond the size limit or older than the age limit
            val cutoff = sample.timestamp - MAX_SAMPLE_AGE_MS
            /**
             * When the deque is empty, firstOrNull gives null and the elvis substitutes cutoff
             * itself, which is not below cutoff, so the loop stops instead of calling removeFirst
             * on an empty deque.
             */
            while (deque.size > MAX_SAMPLES || (deque.firstOrNull()?.timestamp ?: cutoff) < cutoff) {
                deque.removeFirst()
            }
        }

        private fun estimateTimeRemainingSeconds(batteryData: BatteryData, isCharging: Boolean): Int {
            val deque = if (isCharging) chargingSamples else dischargingSamples
            // At least two samples are needed for a rate; -1 means no estimate and makes the
            // caller show its fallback text.
            if (deque.size < 2) return -1

            val current = deque.last()
            // Charging projects the percent still to gain and discharging the percent left; the
            // floor of 1 keeps a 100% charging or 0% discharging reading from giving zero time.
            val percentNow = (if (isCharging) 100 - current.percentage else current.percentage).coerceAtLeast(1)

            var previous: Sample? = null
            // Walks back from the second-newest sample and takes the newest one that is at least 2
            // percent and 2 minutes away from the current sample, giving the most recent usable
            // rate.
            for (index in (deque.size - 2) downTo 0) {
                val candidate = deque[index]
                val percentDelta = if (isCharging) {
                    current.percentage - candidate.percentage
                } else {
                    candidate.percentage - current.percentage
                }
                val timeDelta = current.timestamp - candidate.timestamp
                if (percentDelta >= MIN_PERCENT_DELTA && timeDelta >= MIN_TIME_DELTA_MS) {
                    previous = candidate
                    break
                }
            }

            if (previous == null) return -1

            val percentDelta = if (isCharging) {
                current.percentage - previous.percentage
            } else {
                previous.percentage - current.percentage
            }
            val timeDeltaMinutes = (current.timestamp - previous.timestamp).toFloat() / 60_000f
            // Example, discharging: 54% ten minutes ago and 50% now gives 10 / 4 = 2.5 minutes per
            // percent, so 50 × 2.5 = 125 minutes, or 7,500 seconds.
            val minutesPerPercent = timeDeltaMinutes / percentDelta
            if (minutesPerPercent <= 0f) return -1
            val minutesRemaining = (percentNow * minutesPerPercent)
            if (!minutesRemaining.isFinite() || minutesRemaining <= 0f) return -1

            var seconds = (minutesRemaining * 60f).roundToInt()
            // Very short projections are raised to one minute so the text never shows zero time.
            if (seconds < 60) {
                seconds = 60
            }
            
            // Cap at 3 days maximum
            if (seconds > MAX_TIME_SECONDS) {
                return MAX_TIME_SECONDS
            }
            
            return seconds
        }

        fun recordSample(batteryData: BatteryData) {
            addSample(Sample(System.currentTimeMillis(), batteryData.percentage), batteryData.isCharging)
        }
    }

    /**
     * Also inflated directly by ensureFontCache, whose font tags are read from this same layout.
     */
    override fun getLayoutResourceId(): Int = R.layout.battery13_layout
    /**
     * Returns false; this class renders fresh bitmaps on every call to updateWidgetViews.
     */
    override val enableBitmapCaching: Boolean
        get() = false

    override fun getWidgetIdentifier(): String = "Battery13"

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drops the stored ratio preferences for the removed ids before the base class's own
        // cleanup.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Pending ratio preferences are applied before drawing, so that the following updateWidget
        // calls see them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        Log.d("Battery13", "onUpdate called for ${appWidgetIds.size} widgets")
        startBatteryMonitorService(context)

        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Any resize or option change redraws only the affected widget.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    private fun ensureFontCache(context: Context) {
        if (fontPathCache != null) return
        // The layout is inflated only to read each text view's tag as a font asset path; a missing
        // or non-String tag becomes a blank entry.
        val template = LayoutInflater.from(context).inflate(R.layout.battery13_layout, null)
        fontPathCache = mapOf(
            R.id.battery_status to (template.findViewById<View>(R.id.battery_status)?.tag as? String ?: ""),
            R.id.battery_percentage to (template.findViewById<View>(R.id.battery_percentage)?.tag as? String ?: ""),
            R.id.battery_time_remaining to (template.findViewById<View>(R.id.battery_time_remaining)?.tag as? String ?: "")
        )
    }

    private fun resolveFontPath(context: Context, viewId: Int, default: String): String {
        ensureFontCache(context)
        // Blank or absent entries fall back to the supplied default asset path.
        return fontPathCache?.get(viewId).takeUnless { it.isNullOrBlank() } ?: default
    }

    private fun createCustomTextBitmap(
        context: Context,
        text: String,
        textSizeDp: Float,
        fontPath: String
    ): Bitmap? {
        return try {
            val density = context.resources.displayMetrics.density
            // Example: 36 dp on a density-2.75 screen gives a 99 px text size.
            val textSizePx = textSizeDp * density

            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSizePx
                // -1 is opaque white as an ARGB int.
                this.color = -1
                this.isSubpixelText = true
                this.isFilterBitmap = true
                this.isDither = true
            }

            val bounds = android.graphics.Rect().also { rect ->
                paint.getTextBounds(text, 0, text.length, rect)
            }

            // The bitmap is cut to the tight ink bounds of the text; the floor of 1 keeps
            // createBitmap from failing on empty or whitespace-only text.
            val width = maxOf(1, bounds.width())
            val height = maxOf(1, bounds.height())

            val bitmap = android.graphics.Bitmap.createBitmap(
                width,
                height,
                android.graphics.Bitmap.Config.ARGB_8888
            )

            val canvas = android.graphics.Canvas(bitmap)

            // Offsetting by -left and -top moves the glyphs' top-left ink corner to the bitmap
            // origin, since bounds are measured relative to the baseline.
            canvas.drawText(
                text,
                -bounds.left.toFloat(),
                -bounds.top.toFloat(),
                paint
            )

            bitmap
        } catch (e: Exception) {
            // Any failure, such as a missing font asset, is logged and replaced by a 1×1 blank
            // bitmap so the rest of the update can still proceed.
            Log.e("Battery13", "Error creating text bitmap for '$text'", e)
            android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Get the status text based on charging state
     */
    private fun getStatusText(batteryData: BatteryData): String {
        return when {
            batteryData.isCharging -> "charging"
            else -> "discharging"
        }
    }

    private fun formatTimeRemaining(seconds: Int, isCharging: Boolean): String {
        // Integer division truncates seconds and the floor keeps at least one minute; 7,500 s
        // gives 125 minutes, which is 2 hours and 5 minutes.
        val totalMinutes = (seconds / 60).coerceAtLeast(1)
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60

        val parts = mutableListOf<String>()
        if (hours > 0) {
            // Pluralises only above one, so 3,600 s yields "1 hr" with no minutes part.
            parts.add("$hours hr${if (hours > 1) "s" else ""}")
        }
        if (minutes > 0) {
            parts.add("$minutes min${if (minutes > 1) "s" else ""}")
        }

        if (parts.isEmpty()) parts.add("1 min")

        val base = parts.joinToString(" ")
        // Charging reads as "… left", discharging as "… remaining", e.g. "2 hrs 5 mins remaining".
        return if (isCharging) "$base left" else "$base remaining"
    }

    private fun computeDischargeTimeRemainingSeconds(batteryManager: BatteryManager): Int {
        // Estimate from CHARGE_COUNTER / CURRENT_NOW.
        val chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
        val currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        // Int.MIN_VALUE from getIntProperty marks the property as unavailable, so no estimate is
        // made.
        if (chargeCounter == Int.MIN_VALUE || currentNow == Int.MIN_VALUE) return -1
        val currentAbsMa = kotlin.math.abs(currentNow)
        if (currentAbsMa == 0) return -1
        // The charge counter is divided by the absolute current draw; example: 2,000,000 / 500,000
        // = 4 hours, or 14,400 seconds before clamping.
        val hoursLeft = chargeCounter.toDouble() / currentAbsMa.toDouble()
        if (!hoursLeft.isFinite() || hoursLeft <= 0.0) return -1
        val seconds = (hoursLeft * 3600.0).roundToInt()
        return when {
            seconds < 60 -> 60
            seconds > MAX_TIME_SECONDS -> MAX_TIME_SECONDS
            else -> seconds
        }
    }

    private fun computeChargeTimeRemainingSeconds(batteryManager: BatteryManager, batteryData: BatteryData): Int {
        val millis = try {
            // Called reflectively; any lookup or invocation failure, or a non-Long result, falls
            // back to -1.
            val method = BatteryManager::class.java.getMethod("computeChargeTimeRemaining")
            (method.invoke(batteryManager) as? Long) ?: -1L
        } catch (_: Exception) {
            -1L
        }
        // The platform value is in milliseconds; zero or negative means no platform estimate.
        val systemSeconds = if (millis > 0) (millis / 1000L).toInt() else -1
        if (systemSeconds > 0) return systemSeconds

        val chargeCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
        val currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        if (chargeCounter == Int.MIN_VALUE || currentNow == Int.MIN_VALUE) return -1

        val currentAbsMa = kotlin.math.abs(currentNow)
        if (currentAbsMa == 0) return -1

        // Estimate full capacity from the current charge and battery percentage
        val capacityPercent100 = batteryData.percentage.coerceIn(1, 99)
        val chargeNow = chargeCounter.toDouble()
        // Example: 40% with a counter of 1,600,000 estimates full at 4,000,000; with an 800,000
        // draw, 2,400,000 / 800,000 = 3 hours, or 10,800 seconds.
        val estimatedFull = chargeNow / (capacityPercent100 / 100.0)
        if (!estimatedFull.isFinite() || estimatedFull <= chargeNow) return -1

        // Calculate hours to charge remaining capacity
        val hours = (estimatedFull - chargeNow) / currentAbsMa
        if (!hours.isFinite() || hours <= 0) return -1

        val seconds = (hours * 3600.0).roundToInt()
        return seconds.coerceAtLeast(60).coerceAtMost(MAX_TIME_SECONDS)
    }

    private fun getTimeRemainingText(context: Context, batteryData: BatteryData): String {
        // When the service is missing, the fallback text returns before any sample is recorded.
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        if (manager == null) {
            return if (batteryData.isCharging) "Calculating..." else "Battery time unavailable"
        }

        // Recorded on every update, even when the platform estimate succeeds, so the sample
        // history is ready if that estimate later fails.
        recordSample(batteryData)

        var seconds = if (batteryData.isCharging) {
            val chargeEstimate = computeChargeTimeRemainingSeconds(manager, batteryData)
            if (chargeEstimate > 0) chargeEstimate else {
                // Fall back to sample-based linear projection
                estimateTimeRemainingSeconds(batteryData, true)
            }
        } else {
            val dischargeEstimate = computeDischargeTimeRemainingSeconds(manager)
            if (dischargeEstimate > 0) dischargeEstimate else estimateTimeRemainingSeconds(batteryData, false)
        }

        // Every estimator returns -1 for "unknown", which ends up here as placeholder text.
        if (seconds <= 0) {
            return if (batteryData.isCharging) "Calculating..." else "Battery time unavailable"
        }

        return formatTimeRemaining(seconds, batteryData.isCharging)
    }

    /**
     * Update a single widget's content
     */
    override fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        batteryData: BatteryData
    ) {
        // Any exception is logged and the widget keeps its previous content, because
        // updateAppWidget is not reached.
        try {
            // Create RemoteViews
            val views = RemoteViews(context.packageName, getLayoutResourceId())

            // Applied before the bitmaps are built, to the root view of the RemoteViews that is
            // pushed below.
            WidgetRatioUtils.applyUserPreference(
                context = context,
                views = views,
                appWidgetManager = appWidgetManager,
                appWidgetId = appWidgetId,
                targetView = R.id.widget_root
            )

            val statusTextPath = resolveFontPath(context, R.id.battery_status, DEFAULT_STATUS_FONT_PATH)
            val statusText = getStatusText(batteryData)
            val statusTextBitmap = createCustomTextBitmap(
                context,
                statusText,
                TEXT_SIZE_STATUS,
                statusTextPath
            )

            val percentTextPath = resolveFontPath(context, R.id.battery_percentage, DEFAULT_PERCENT_FONT_PATH)
            val percentTextBitmap = createCustomTextBitmap(
                context,
                "${batteryData.percentage}%",
                TEXT_SIZE_PERCENTAGE,
                percentTextPath
            )

            // The time line reuses the status default font when its tag gives no path.
            val timeTextPath = resolveFontPath(context, R.id.battery_time_remaining, DEFAULT_STATUS_FONT_PATH)
            val timeTextBitmap = createCustomTextBitmap(
                context,
                getTimeRemainingText(context, batteryData),
                TEXT_SIZE_TIME,
                timeTextPath
            )

            // Apply bitmap to status ImageView
            if (statusTextBitmap != null) {
                views.setImageViewBitmap(R.id.battery_status, statusTextBitmap)
            }

            // Apply bitmap to percentage ImageView
            if (percentTextBitmap != null) {
                views.setImageViewBitmap(R.id.battery_percentage, percentTextBitmap)
            }

            // Apply bitmap to time remaining ImageView
            if (timeTextBitmap != null) {
                views.setImageViewBitmap(R.id.battery_time_remaining, timeTextBitmap)
            }

            // Update progress bar
            views.setProgressBar(
                R.id.battery_progress,
                100,
                batteryData.percentage,
                false
            )

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // The log line carries the percentage and the status word for this widget id.
            Log.d("Battery13", "Updated widget $appWidgetId: ${batteryData.percentage}% $statusText")
        } catch (e: Exception) {
            Log.e("Battery13", "Error updating widget views", e)
        }
    }
}
