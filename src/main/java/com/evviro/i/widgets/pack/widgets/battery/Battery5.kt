package com.evviro.i.widgets.pack.widgets.battery

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.BaseBatteryWidget

/**
 * Every update rebuilds this widget's text bitmaps from scratch, because enableBitmapCaching is
 * turned off below.
 */
@Suppress("squid:S110", "SynchronizeOnNonFinalField", "DEPRECATION")
class Battery5 : BaseBatteryWidget() {

    override fun getLayoutResourceId(): Int = R.layout.battery5_layout

    override fun getWidgetIdentifier(): String = "Battery5"

    override val enableBitmapCaching: Boolean
        get() = false

    // Font file paths (you can easily swap these for different fonts)
    companion object {
        // Default fonts for percentage and status
        private const val DEFAULT_PERCENT_FONT_PATH = "font/mainb.otf"
        private const val DEFAULT_STATUS_FONT_PATH = "font/mainr.otf"

        // Cache font paths so the layout is only inflated once
        private var fontPathCache: Map<Int, String>? = null
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // This runs before the per-widget loop, so every update below is built after the pending
        // ratios have been applied.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        Log.d("Battery5", "onUpdate called for ${appWidgetIds.size} widgets")
        // super.onUpdate is not called, so this override starts the service and updates each id
        // itself.
        startBatteryMonitorService(context)
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // Rebuild RemoteViews so the custom ratio override is applied again
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun updateWidgetViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, batteryData: BatteryData) {
        try {
            val views = RemoteViews(context.packageName, getLayoutResourceId())

            // Apply user-defined ratio override (or revert to default if none)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId,
                R.id.widget_root)

            // Create main text bitmap for percentage (pass resource ID to avoid parsing XML each time)
            val percentFontPath = resolveFontPath(context, R.id.battery_percentage, DEFAULT_PERCENT_FONT_PATH)
            // The size is passed in sp but multiplied by plain density, so the user's font scale
            // does not change it.
            val percentageBitmap = createCustomTextBitmap(
                context,
                "${batteryData.percentage}%",
                50f, // 50sp
                percentFontPath
            )

            // Create status text bitmap (pass resource ID to avoid parsing XML each time)
            val statusText = if (batteryData.isCharging) "charging" else "discharging"
            val statusBitmap = createCustomTextBitmap(
                context,
                statusText,
                50f, // 50sp
                resolveFontPath(context, R.id.battery_status, DEFAULT_STATUS_FONT_PATH)
            )

            // Update percentage text with custom font bitmap
            percentageBitmap?.let {
                // createCustomTextBitmap never returns null (it falls back to a 1x1 bitmap), so
                // this branch always runs.
                views.setImageViewBitmap(R.id.battery_percentage, it)
            }

            // Update status text with custom font bitmap
            statusBitmap?.let {
                views.setImageViewBitmap(R.id.battery_status, it)
            }

            // Update progress bar (0-100)
            views.setProgressBar(R.id.battery_progress, 100, batteryData.percentage, false)

            // Update the widget (skip bitmap caching to avoid issues)
            appWidgetManager.updateAppWidget(appWidgetId, views)

            Log.d("Battery5", "Updated widget $appWidgetId: ${batteryData.percentage}% $statusText")
        } catch (e: Exception) {
            // If anything fails, updateAppWidget is never reached and the widget keeps showing its
            // previous views.
            Log.e("Battery5", "Error updating widget views", e)
        }
    }

    /**
     * Creates a bitmap from text using the specified custom font.
     *
     * @param context Android context for accessing fonts
     * @param text The text to render in the bitmap
     * @param textSize Font size in scaled pixels (sp)
     * @param fontPath Path to the font file in assets folder (e.g., "font/mainr.otf")
     * @return Bitmap containing the rendered text with transparent background
     */
    private fun createCustomTextBitmap(
        context: Context,
        text: String,
        textSize: Float,
        fontPath: String
    ): Bitmap {
        try {
            val density = context.resources.displayMetrics.density
            // For example, 50 at density 2.625 gives a text size of 131.25 px.
            val scaledTextSize = textSize * density

            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = scaledTextSize
                color = Color.WHITE
                isSubpixelText = true
                isFilterBitmap = true
                isDither = true
            }

            // Get accurate text bounds including descenders (g, j, p, q, y)
            // Use getTextBounds instead of measureText to capture vertical metrics
            val bounds = Rect()
            // getTextBounds returns the tight ink box. top is negative (above the baseline) and
            // left may be non-zero, unlike the advance width from measureText.
            paint.getTextBounds(text, 0, text.length, bounds)

            // Use actual bounds dimensions for bitmap size
            val width = bounds.width().coerceAtLeast(1)
            // Empty or whitespace-only text gives zero bounds, and createBitmap throws on a zero
            // dimension.
            val height = bounds.height().coerceAtLeast(1)

            Log.d("Battery5", "Creating text bitmap: '$text' - width: $width, height: $height (bounds: $bounds)")

            // Create bitmap and draw text
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Draw text adjusting for bounds offset
            val x = -bounds.left.toFloat()
            // Shifting by the negative top puts the baseline so the highest ink sits on row 0. For
            // example, with top = -100 the baseline is drawn at y = 100.
            val y = -bounds.top.toFloat()
            canvas.drawText(text, x, y, paint)

            return bitmap
        }
        catch (e: Exception) {
            Log.e("Battery5", "Error creating text bitmap for '$text'", e)
            // The fallback bitmap is fully transparent.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) // Return minimal bitmap
        }
    }

    /**
     * Tag-based font cache.
     *
     * Inflates the layout once and reads the font paths from the android:tag
     * attributes of the percentage and status views. Later calls use the cached map.
     */
    private fun ensureFontCache(context: Context) {
        // The check and the assignment are not synchronized. Concurrent first calls may each
        // inflate the layout, but they build identical maps.
        if (fontPathCache != null) return

        // Read font paths from layout XML tags
        val inflater = LayoutInflater.from(context)
        // The view is inflated with no parent only to read its tags. It is never attached or
        // shown.
        val tempView = inflater.inflate(R.layout.battery5_layout, null)

        val cache = mutableMapOf<Int, String>()

        // Extract from battery_percentage tag
        val percentageView = tempView.findViewById<View>(R.id.battery_percentage)
        val percentFontPath = percentageView?.tag as? String
        // A missing or non-String tag is stored as "". resolveFontPath treats that as blank and
        // falls back to the default.
        cache[R.id.battery_percentage] = percentFontPath ?: ""

        // Extract from battery_status tag
        val statusView = tempView.findViewById<View>(R.id.battery_status)
        val statusFontPath = statusView?.tag as? String
        cache[R.id.battery_status] = statusFontPath ?: ""

        fontPathCache = cache
    }

    /**
     * Resolves the font path for a given TextView ID from the cached map.
     * Uses cache to avoid re-parsing XML on every widget update.
     *
     * @param context Android context for resolving resources
     * @param viewId Resource ID of the TextView
     * @param defaultFont Fallback font path if resolution fails
     * @return Font path relative to assets folder
     */
    private fun resolveFontPath(context: Context, viewId: Int, defaultFont: String): String {
        ensureFontCache(context)
        // A blank or absent entry yields defaultFont, so a layout without tags still renders.
        return fontPathCache?.get(viewId)?.takeUnless(String::isBlank) ?: defaultFont
    }
}
