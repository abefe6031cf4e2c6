/*
 * Compass widget whose needle size follows the smaller side of the widget and whose dial, while
 * active, rotates opposite to the azimuth; inactive, the dial is hidden and the needle dimmed.
 * updateWidgets redraws every placed Compass2 with one azimuth through a new instance. Last
 * rotations sit in the companion, keyed by widget id, so they survive between those throwaway
 * instances.
 */
package com.evviro.i.widgets.pack.widgets.compass

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

import kotlin.math.abs

class Compass2 : BaseCompassWidget() {
    override val widgetType = "Compass2"
    override val layoutResId = R.layout.compass2_layout

    companion object {
        private const val TAG = "Compass2"
        private const val BASE_WIDGET_SIZE = 110
        private const val BASE_ARROW_SIZE = 80
        private val lastRotations = mutableMapOf<Int, Float>()

        fun updateWidgets(context: Context, azimuth: Float, isActive: Boolean) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = AppWidgetHelper.getAppWidgetIds(context, appWidgetManager, Compass2::class.java)

            val instance = Compass2()
            appWidgetIds.forEach { appWidgetId ->
                instance.updateWidget(context, appWidgetManager, appWidgetId, azimuth, isActive)
            }
        }
    }

    override fun updateWidgetViews(context: Context, views: RemoteViews, appWidgetManager: AppWidgetManager, appWidgetId: Int, azimuth: Float, isActive: Boolean) {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val minW = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, BASE_WIDGET_SIZE) ?: BASE_WIDGET_SIZE
        // Null options or missing keys fall back to 110, which means a scale of 1.
        val minH = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, BASE_WIDGET_SIZE) ?: BASE_WIDGET_SIZE
        
        // Needle size
        val scale = Math.min(minW, minH).toFloat() / BASE_WIDGET_SIZE
        // Example: a 165 by 200 widget gives scale 1.5 and 80 × 1.8 = 144; the floor of 20 holds
        // below a scale of about 0.21.
        val arrowSize = (BASE_ARROW_SIZE * (scale * 1.2f)).toInt().coerceAtLeast(20)
        views.setInt(R.id.compass_arrow, "setMaxWidth", arrowSize)
        views.setInt(R.id.compass_arrow, "setMaxHeight", arrowSize)

        if (isActive) {
            views.setViewVisibility(R.id.compass_dial, View.VISIBLE)
            views.setFloat(R.id.compass_arrow, "setAlpha", 1.0f)
            // Rotation logic
            val targetRotation = -azimuth
            val last = lastRotations[appWidgetId] ?: 0f
            // Rotations within 0.5° of the stored value are not stored; the stored value is sent
            // again. The difference does not wrap at 360.
            if (abs(targetRotation - last) > 0.5f) {
                views.setFloat(R.id.compass_dial, "setRotation", targetRotation)
                lastRotations[appWidgetId] = targetRotation
                // Logged only when a new rotation is stored, not on every redraw.
                Log.d(TAG, "Updating widget $appWidgetId with azimuth: $azimuth")
            } else {
                views.setFloat(R.id.compass_dial, "setRotation", last)
            }
            
            // Alignment check
            val color = if (azimuth < 15 || azimuth > 345) R.color.widget_accent else R.color.widget_text
            // Accent color when azimuth is below 15 or above 345, i.e. within 15° of north for
            // values in 0..360; e.g. 350 gives accent, 340 gives text.
            views.setInt(R.id.compass_arrow, "setColorFilter", context.resources.getColor(color, null))
        } else {
            views.setViewVisibility(R.id.compass_dial, View.GONE)
            views.setFloat(R.id.compass_arrow, "setAlpha", 0.5f)
            views.setFloat(R.id.compass_dial, "setRotation", 0f)
            // Resetting to 0 makes the next active draw compare against 0, so any heading over
            // 0.5° is applied at once.
            lastRotations[appWidgetId] = 0f
            views.setInt(R.id.compass_arrow, "setColorFilter", context.resources.getColor(R.color.widget_text, null))
        }
    }
}
