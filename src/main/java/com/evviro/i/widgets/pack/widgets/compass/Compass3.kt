/*
 * Draws a compass needle sized from the widget's smaller side and, while active, a dial rotated by
 * minus the azimuth; inactive, the dial is hidden, the needle dimmed and the rotation reset.
 * updateWidgets redraws every placed Compass3 through a new instance with one azimuth, so
 * per-widget rotation state is kept in the companion map rather than in the instance.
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

class Compass3 : BaseCompassWidget() {
    override val widgetType = "Compass3"
    override val layoutResId = R.layout.compass3_layout

    companion object {
        private const val TAG = "Compass3"
        private const val BASE_WIDGET_SIZE = 110
        private const val BASE_ARROW_SIZE = 80
        /**
         * Keyed by widget id; a value is replaced only when the rotation moves by more than 0.5°
         * or the widget turns inactive.
         */
        private val lastRotations = mutableMapOf<Int, Float>()

        fun updateWidgets(context: Context, azimuth: Float, isActive: Boolean) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = AppWidgetHelper.getAppWidgetIds(context, appWidgetManager, Compass3::class.java)

            val instance = Compass3()
            appWidgetIds.forEach { appWidgetId ->
                instance.updateWidget(context, appWidgetManager, appWidgetId, azimuth, isActive)
            }
        }
    }

    override fun updateWidgetViews(context: Context, views: RemoteViews, appWidgetManager: AppWidgetManager, appWidgetId: Int, azimuth: Float, isActive: Boolean) {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val minW = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, BASE_WIDGET_SIZE) ?: BASE_WIDGET_SIZE
        // Null options or a missing key fall back to 110, so the scale is 1.
        val minH = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, BASE_WIDGET_SIZE) ?: BASE_WIDGET_SIZE
        
        val scale = Math.min(minW, minH).toFloat() / BASE_WIDGET_SIZE
        // Example: a smaller side of 55 gives scale 0.5 and 80 × 0.6 = 48; sides under about 23
        // fall to the floor of 20.
        val arrowSize = (BASE_ARROW_SIZE * (scale * 1.2f)).toInt().coerceAtLeast(20)
        views.setInt(R.id.compass_arrow, "setMaxWidth", arrowSize)
        views.setInt(R.id.compass_arrow, "setMaxHeight", arrowSize)

        if (isActive) {
            views.setViewVisibility(R.id.compass_dial, View.VISIBLE)
            views.setFloat(R.id.compass_arrow, "setAlpha", 1.0f)
            val targetRotation = -azimuth
            val last = lastRotations[appWidgetId] ?: 0f
            // Changes of 0.5° or less keep the last stored rotation. No wrap-around at 360 is
            // applied.
            if (abs(targetRotation - last) > 0.5f) {
                views.setFloat(R.id.compass_dial, "setRotation", targetRotation)
                // Example: last -10 and azimuth 12 give target -12, a change of 2, so -12 is
                // stored and logged.
                lastRotations[appWidgetId] = targetRotation
                Log.d(TAG, "Updating widget $appWidgetId with azimuth: $azimuth")
            } else {
                views.setFloat(R.id.compass_dial, "setRotation", last)
            }
            
            val color = if (azimuth < 15 || azimuth > 345) R.color.widget_accent else R.color.widget_text
            // Accent within 15° of north, e.g. azimuth 5 or 350; 15 itself and 345 get the text
            // color.
            views.setInt(R.id.compass_arrow, "setColorFilter", context.resources.getColor(color, null))
        } else {
            views.setViewVisibility(R.id.compass_dial, View.GONE)
            views.setFloat(R.id.compass_arrow, "setAlpha", 0.5f)
            views.setFloat(R.id.compass_dial, "setRotation", 0f)
            lastRotations[appWidgetId] = 0f
            views.setInt(R.id.compass_arrow, "setColorFilter", context.resources.getColor(R.color.widget_text, null))
        }
    }
}
