/*
 * Renders a home-screen battery widget entirely as bitmaps: a glass-shaped drawable filled from
 * the bottom in the accent color up to the charge level, plus percentage and charging-status text
 * drawn in a bundled font. Data arrives by two paths. onUpdate and option changes go through the
 * base class's updateWidget. The custom BATTERY_UPDATE broadcast carries a level and a status
 * string, which onReceive turns into BatteryData and pushes straight to updateWidgetViews for
 * every Battery3 instance. Tapping the glass area sends ACTION_WIDGET_CLICK back to this receiver,
 * which opens battery saver settings and re-runs onUpdate. Per-widget ratios from
 * WidgetRatioPreferences are applied before updates and removed on deletion.
 */
package com.evviro.i.widgets.pack.widgets.battery

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.BaseBatteryWidget
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class Battery3 : BaseBatteryWidget() {

    companion object {
        /**
         * Action for the tap broadcast. updateWidgetViews puts it on an explicit intent to this
         * class, and onReceive matches it, so both must use this constant.
         */
        private const val ACTION_WIDGET_CLICK = "com.evviro.i.widgets.pack.ACTION_BATTERY_GLASS_WIDGET_CLICK"
    }

    override fun getWidgetIdentifier(): String = "BatteryGlassWidget"

    override fun getLayoutResourceId(): Int = R.layout.battery3_layout

    /**
     * Pending ratio preferences are stored before any widget is drawn, so the first render already
     * uses them. startBatteryMonitorService is called on every update pass, before each listed
     * widget is redrawn through updateWidget.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        Log.d("BatteryGlassWidget", "onUpdate called for ${appWidgetIds.size} widgets")
        startBatteryMonitorService(context)
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base receiver runs first for every broadcast; the branches below only add the two
        // action strings this widget defines.
        super.onReceive(context, intent)

        when (intent.action) {
            "com.evviro.i.widgets.pack.BATTERY_UPDATE" -> {
                // A missing extra yields -1, which the check below treats as no reading, so
                // nothing is redrawn. A missing status becomes "Unknown", which maps to not
                // charging.
                val batteryLevel = intent.getIntExtra("battery_percentage", -1)
                val batteryStatus = intent.getStringExtra("battery_status") ?: "Unknown"

                Log.d("BatteryGlassWidget", "Received battery update: $batteryLevel% - $batteryStatus")

                if (batteryLevel >= 0) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val widgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Battery3::class.java)
                    // Every Battery3 instance gets the same reading. Traced examples:
                    // "Discharging" and "Not charging" give false, "Charging" and "Full" give
                    // true, and "Unknown" gives false. A full battery is therefore shown as
                    // charging.
                    widgetIds.forEach { appWidgetId ->
                        val statusLower = batteryStatus.lowercase()
                        // "discharging" and "not charging" also contain "charging", so they are excluded first
                        val isCharging = !statusLower.contains("discharging", true) &&
                                !statusLower.contains("not charging", true) &&
                                (statusLower == "charging" ||
                                        statusLower == "full" ||
                                        statusLower.contains("charging", true))

                        // The status constant and isCharging both come from the same flag, and the
                        // lowercased string is passed along as the status text.
                        val batteryData = BatteryData(
                            batteryLevel,
                            batteryLevel,
                            100,
                            if (isCharging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING,
                            statusLower,
                            isCharging,
                            true
                        )

                        Log.d("BatteryGlassWidget", "Updating widget $appWidgetId: $batteryLevel% $statusLower (isCharging=$isCharging)")
                        // Calls updateWidgetViews directly, bypassing the updateWidget path that
                        // onUpdate uses.
                        updateWidgetViews(context, appWidgetManager, appWidgetId, batteryData)
                    }
                }
            }

            ACTION_WIDGET_CLICK -> {
                // FLAG_ACTIVITY_NEW_TASK is required because a broadcast receiver's context is not
                // an activity.
                val intent = Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)

                val appWidgetManager = AppWidgetManager.getInstance(context)
                val widgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Battery3::class.java)
                // Redraws every Battery3 instance after the settings screen is launched, including
                // the pending ratio step in onUpdate.
                onUpdate(context, appWidgetManager, widgetIds)
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Redraws only the widget whose options changed.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops the stored ratios of removed widgets so entries for dead IDs do not remain.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Returns the y coordinate where the fill starts, measured from the top; the fill then spans
     * from that y to the bottom. Example: height 180 at 40% gives 180 - 72 = 108. Values of 100 or
     * more give 0 (full), and 0 or less give height (empty), which also keeps out-of-range input
     * inside the bitmap.
     */
    private fun calculateProgressHeight(percentage: Int, height: Int): Int {
        val filledHeight = (height - height * percentage / 100.0f).toInt()
        return if (percentage >= 100) 0 else if (percentage <= 0) height else filledHeight
    }

    /**
     * textSize is multiplied by display density, so 100 on a density-2 screen draws at 200px. Any
     * failure returns a 1x1 transparent bitmap instead. That includes an empty string, whose zero
     * width makes createBitmap throw.
     */
    private fun createCustomTextBitmap(context: Context, text: String, textSize: Float, fontPath: String): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                setTypeface(typeface)
                setTextSize(textSize * context.resources.displayMetrics.density)
                color = ContextCompat.getColor(context, R.color.widget_accent)
                textAlign = Paint.Align.CENTER
                isSubpixelText = true
                isFilterBitmap = true
                isDither = true
            }

            // ascent is negative, so negating it places the baseline low enough that the tallest
            // glyphs start at y 0.
            val baseline = -paint.ascent()
            val width = (paint.measureText(text) + 0.5f).toInt()
            val height = (baseline + paint.descent() + 0.5f).toInt()

            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                // With center alignment, x = width/2 makes drawText center the text horizontally
                // in the bitmap.
                Canvas(this).drawText(text, (width / 2).toFloat(), baseline, paint)
            }
        } catch (e: Exception) {
            Log.e("BatteryGlassWidget", "Error creating text bitmap for '$text'", e)
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Returns null if the drawable cannot be loaded or drawing throws. isCharging does not affect
     * the result.
     */
    private fun createGlassFillBitmap(context: Context, percentage: Int, isCharging: Boolean): Bitmap? {
        return try {
            val drawable = ContextCompat.getDrawable(context, R.drawable.ic_battery_glass) ?: return null

            // Some drawables report a non-positive intrinsic size; fixed dp sizes scaled by
            // density are used then.
            val originalWidth = drawable.intrinsicWidth.takeIf { it > 0 }
                ?: (64.93 * context.resources.displayMetrics.density).toInt()
            val originalHeight = drawable.intrinsicHeight.takeIf { it > 0 }
                ?: (81.16 * context.resources.displayMetrics.density).toInt()

            // Enlarges the bitmap 1.5x beyond the intrinsic size, e.g. 100x120 becomes 150x180.
            val densityScale = 1.5f
            val fixedWidth = (originalWidth * densityScale).toInt()
            val fixedHeight = (originalHeight * densityScale).toInt()

            val bitmap = Bitmap.createBitmap(fixedWidth, fixedHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            drawable.apply {
                setBounds(0, 0, fixedWidth, fixedHeight)
                draw(canvas)
            }

            // SRC_IN keeps only pixels where the glass drawable already has alpha. The rectangle
            // therefore paints the accent color inside the glass outline and leaves everything
            // outside it transparent.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = ContextCompat.getColor(context, R.color.widget_accent)
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            }
            // In the 150x180 example at 40%, the rect runs from y 108 to 180, filling the bottom
            // 72 pixels.
            val fillHeight = calculateProgressHeight(percentage, fixedHeight)
            canvas.drawRect(0f, fillHeight.toFloat(), fixedWidth.toFloat(), fixedHeight.toFloat(), paint)
            bitmap
        } catch (e: Exception) {
            Log.e("BatteryGlassWidget", "Error creating glass fill bitmap", e)
            null
        }
    }

    /**
     * Only isCharging decides the label, so a "full" reading, which onReceive marks as charging,
     * shows "charging".
     */
    private fun getStatusText(batteryData: BatteryData): String {
        val statusText = when {
            batteryData.isCharging -> "charging"
            else -> "discharging"
        }

        Log.d("BatteryGlassWidget", "Status text: '$statusText' (charging: ${batteryData.isCharging}, percentage: ${batteryData.percentage})")

        return statusText
    }

    override fun updateWidgetViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        batteryData: BatteryData
    ) {
        try {
            val views = RemoteViews(context.packageName, getLayoutResourceId())

            // Applied to the fresh RemoteViews first, since each update rebuilds the whole view
            // set.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            val percentageText = "${batteryData.percentage}%"
            // Both labels use the same asset font; the sizes are scaled by density inside
            // createCustomTextBitmap.
            val percentageBitmap = createCustomTextBitmap(context, percentageText, 100f, "font/mainb.otf")

            val statusText = getStatusText(batteryData)
            val statusBitmap = createCustomTextBitmap(context, statusText, 60f, "font/mainb.otf")

            Log.d("BatteryGlassWidget", "Setting text bitmaps - Status: '$statusText', Percentage: '${batteryData.percentage}%'")

            percentageBitmap?.let {
                views.setImageViewBitmap(R.id.battery_percentage, it)
            }

            statusBitmap?.let {
                views.setImageViewBitmap(R.id.status_text, it)
            }

            // A null result is passed on as is, clearing the glass_fill image rather than keeping
            // an older one.
            val glassFillBitmap = createGlassFillBitmap(context, batteryData.percentage, batteryData.isCharging)
            views.setImageViewBitmap(R.id.glass_fill, glassFillBitmap)

            // An explicit component means the tap broadcast reaches only this receiver, where
            // onReceive handles ACTION_WIDGET_CLICK.
            val clickIntent = Intent(context, Battery3::class.java).apply {
                action = ACTION_WIDGET_CLICK
            }
            // The intents are otherwise equal, so using appWidgetId as the request code keeps one
            // PendingIntent per widget. Android 12 and later require a mutability flag such as
            // FLAG_IMMUTABLE.
            val clickPendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.glass_area, clickPendingIntent)

            // Replaces this widget's whole view set. If any step above throws, this call is
            // skipped and the widget keeps its previous look.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d("BatteryGlassWidget", "Updated widget $appWidgetId: ${batteryData.percentage}% ${batteryData.statusString}")

        } catch (e: Exception) {
            Log.e("BatteryGlassWidget", "Error updating widget views", e)
        }
    }
}
