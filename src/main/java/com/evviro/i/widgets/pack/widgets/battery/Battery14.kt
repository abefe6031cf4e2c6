package com.evviro.i.widgets.pack.widgets.battery

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.BaseBatteryWidget
import kotlin.math.max

// Battery14: Layout file battery14_layout.

class Battery14 : BaseBatteryWidget() {
    /**
     * Font sizes are raw pixel values and are not scaled by display density. The on-screen size
     * depends on how each ImageView scales its bitmap.
     */
    companion object {
        private const val TAG = "Battery15"
        
        // Fixed font sizes for bitmap rendering
        private const val LABEL_FONT_SIZE = 240
        private const val STATUS_FONT_SIZE = 140
        private const val PERCENTAGE_FONT_SIZE = 320
        
        // Font file paths
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"
    }

    override fun getLayoutResourceId(): Int = R.layout.battery14_layout
    override val enableBitmapCaching: Boolean
        get() = false
    
    override fun getWidgetIdentifier(): String = "Battery15"
    
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
    
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Pending ratio preferences are applied before the loop, so each widget's first render
        // already uses them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        
        // Start the battery monitor service
        startBatteryMonitorService(context)
        
        // Update all widgets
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
        updateWidget(context, appWidgetManager, appWidgetId)
    }
    
    /**
     * Creates a bitmap from text using the given font asset and font size
     */
    private fun createTextBitmapFontImageView(context: Context, text: String, fontSize: Int, fontPath: String): Bitmap {
        // Any failure, such as a missing font asset, yields a 1×1 transparent bitmap. Every
        // setImageViewBitmap call below therefore always receives a non-null bitmap.
        return try {
            // 1. typeface
            val typeface = Typeface.createFromAsset(context.assets, fontPath)

            // 2. paint
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = fontSize.toFloat()
                this.color = Color.WHITE
                this.isSubpixelText = true
                this.isFilterBitmap = true        // filtering for scaling
            }

            // 3. Calculate bounds for precise alignment (not just width/height)
            val bounds = Rect().also { rect ->
                paint.getTextBounds(text, 0, text.length, rect)
            }

            
            // Empty text has zero-size bounds. Bitmap.createBitmap rejects a zero dimension, hence
            // the 1 px floor.
            val width = max(1, bounds.width())
            val height = max(1, bounds.height())

            // 4. Create bitmap (Using ARGB_8888 for best quality/alpha)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // 5. Draw text perfectly aligned to top-left (0,0)
            // We subtract bounds.left/top to compensate for font padding
            canvas.drawText(
                text,
                -bounds.left.toFloat(),
                -bounds.top.toFloat(),
                paint
            )

            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap for '$text'", e)
            // Return a 1x1 transparent bitmap as fallback instead of null
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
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
        // On any exception the update is only logged, and the widget keeps its previous content.
        try {
            // Create RemoteViews
            val views = RemoteViews(context.packageName, getLayoutResourceId())
            
            // Apply aspect ratio based on user preference using utility
            WidgetRatioUtils.applyUserPreference(
                context = context,
                views = views,
                appWidgetManager = appWidgetManager,
                appWidgetId = appWidgetId,
                targetView = R.id.widget_root
            )
            
            // Update progress bar
            views.setProgressBar(
                R.id.battery_progress_bar,
                100,
                batteryData.percentage,
                false
            )
            
            // Create and apply "BATTERY" label - Extra Bold
            val labelBitmap = createTextBitmapFontImageView(context, "BATTERY", LABEL_FONT_SIZE, FONT_PATH_MAINB)
            views.setImageViewBitmap(R.id.battery_label_image, labelBitmap)

// Create and apply status text
            val statusText = when {
                batteryData.isCharging -> "charging"
                else -> "discharging"
            }
            val statusBitmap = createTextBitmapFontImageView(context, statusText, STATUS_FONT_SIZE, FONT_PATH_MAINR)
            views.setImageViewBitmap(R.id.battery_status_image, statusBitmap)

// Create and apply percentage text - Extra Bold
            val percentageBitmap = createTextBitmapFontImageView(context, "${batteryData.percentage}%", PERCENTAGE_FONT_SIZE, FONT_PATH_MAINB)
            views.setImageViewBitmap(R.id.battery_percentage_image, percentageBitmap)
            
            // Set up click to open battery settings
            val settingsIntent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
            // The widget id is the request code, so each widget gets a distinct PendingIntent.
            // FLAG_UPDATE_CURRENT replaces an existing one for the same id, and FLAG_IMMUTABLE is
            // required for apps targeting Android 12 and later.
            val pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The click target is the whole widget root, so any tap on the widget opens the
            // battery usage screen.
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
            
            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            
            Log.d(TAG, "Updated widget $appWidgetId: ${batteryData.percentage}% $statusText")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget views", e)
        }
    }
}
