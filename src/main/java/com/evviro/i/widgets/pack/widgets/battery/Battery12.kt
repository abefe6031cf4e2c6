/*
 * Draws a battery widget showing the charge level and charging state as a rendered text image
 * above a row of five stick views. onUpdate applies pending ratio settings, starts the battery
 * monitor service and refreshes each widget id. updateWidgetViews gets BatteryData and builds a
 * fresh RemoteViews each time. The status text font path is read once from a view tag in the
 * layout, then kept in a companion cache that all instances share. A missing or blank tag falls
 * back to a bundled asset font.
 */
package com.evviro.i.widgets.pack.widgets.battery

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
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

class Battery12 : BaseBatteryWidget() {

    companion object {
        private const val DEFAULT_PERCENT_FONT_PATH = "font/mainb.otf"
        private const val DEFAULT_STATUS_FONT_PATH = "font/mainr.otf"
        private const val TOTAL_STICKS = 5

        /**
         * Filled on the first font lookup and only read after that, so the layout is inflated for
         * its tags once per process.
         */
        private var fontPathCache: Map<Int, String>? = null
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.battery12_layout
    }

    override fun getWidgetIdentifier(): String = "Battery12"

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending ratios first
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        
        Log.d("Battery12", "onUpdate called for ${appWidgetIds.size} widgets")
        startBatteryMonitorService(context)
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A resize redraws the whole widget, so the ratio preference and the bitmaps are rebuilt
        // for the new options.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        batteryData: BatteryData
    ) {
        try {
            val views = RemoteViews(context.packageName, getLayoutResourceId())
            // The ratio setting is applied to the root before the content is filled in, on the
            // same RemoteViews that is pushed at the end.
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root
            )

            val chargeState = if (batteryData.isCharging) "charging" else "discharging"
            // For example, 73 percent while charging gives "73% • charging".
            val statusText = "${batteryData.percentage}% \u2022 $chargeState"
            val statusFontPath = resolveFontPath(context, R.id.battery_status, DEFAULT_STATUS_FONT_PATH)
            // If rendering fails, a blank 1x1 bitmap comes back and is set in place of the text.
            val statusBitmap = createCustomTextBitmap(context, statusText, 50f, statusFontPath)
            if (statusBitmap != null) {
                views.setImageViewBitmap(R.id.battery_status, statusBitmap)
            }

            updateSticks(context, views, batteryData.percentage)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(getWidgetIdentifier(), "Updated widget $appWidgetId: ${batteryData.percentage}% $chargeState")
        } catch (e: Exception) {
            Log.e(getWidgetIdentifier(), "Error updating widget views", e)
        }
    }

    // Renders white text with the given asset font, cropped to the text bounds
    private fun createCustomTextBitmap(
        context: Context,
        text: String,
        textSizeDp: Float,
        fontPath: String
    ): Bitmap? {
        return try {
            // The size is converted from dp to pixels. For example, 50 dp at density 2.75 gives
            // 137.5 px.
            val textSizePx = textSizeDp * context.resources.displayMetrics.density
            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                textSize = textSizePx
                color = android.graphics.Color.WHITE
                isSubpixelText = true
                isFilterBitmap = true
                isDither = true
            }
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            // The bitmap is cut to the text's ink bounds. Each side is at least 1 because
            // createBitmap rejects zero sizes, which can come from empty or whitespace-only text.
            val bitmap = Bitmap.createBitmap(
                maxOf(1, bounds.width()),
                maxOf(1, bounds.height()),
                Bitmap.Config.ARGB_8888
            )
            // bounds.top is negative because it lies above the baseline. Drawing at -left and -top
            // moves the glyphs to the bitmap's origin; a top of -100 puts the baseline at y=100.
            Canvas(bitmap).drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
            bitmap
        } catch (e: Exception) {
            Log.e("Battery12", "Error creating text bitmap for '$text'", e)
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    private fun resolveFontPath(context: Context, viewId: Int, defaultPath: String): String {
        val fontMap = getFontPathMap(context)
        val fontPath = fontMap[viewId]
        // A missing entry or an empty tag both fall back to the default asset path.
        return if (fontPath.isNullOrBlank()) {
            defaultPath
        } else {
            fontPath
        }
    }

    private fun updateSticks(context: Context, views: RemoteViews, percentage: Int) {
        // The container is cleared first, or each update would append five more sticks to the
        // earlier ones.
        views.removeAllViews(R.id.sticks_container)
        repeat(TOTAL_STICKS) { index ->
            val threshold = (index + 1) * 20
            val layoutId = if (percentage >= threshold) {
                R.layout.battery_sticks_filled
            } else {
                R.layout.battery_sticks_empty
            }
            val stickView = RemoteViews(context.packageName, layoutId)
            views.addView(R.id.sticks_container, stickView)
        }
    }

    // Reads font paths from the view tags of the inflated layout, once
    private fun getFontPathMap(context: Context): Map<Int, String> {
        fontPathCache?.let { return it }

        val inflater = LayoutInflater.from(context)
        // The layout is inflated without a parent only to read its tags. It is never attached or
        // shown.
        val inflated = inflater.inflate(R.layout.battery12_layout, null)
        val fontPathMap = mapOf<Int, String?>(
            R.id.battery_status to inflated.findViewById<View?>(R.id.battery_status)?.tag as? String
        ).mapValues { entry ->
            entry.value.orEmpty()
        }
        fontPathCache = fontPathMap
        return fontPathMap
    }

    /**
     * This widget turns off the base class's bitmap caching option.
     */
    override val enableBitmapCaching: Boolean
        get() = false

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Saved ratios for the deleted ids are removed before the base class does its own cleanup.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
}
