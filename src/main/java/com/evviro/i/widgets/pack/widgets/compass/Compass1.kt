/*
 * Compass widget whose needle size and N/S/E/W label size follow the widget's smaller side, and
 * whose dial, while active, rotates opposite to the azimuth and is hidden otherwise. updateWidgets
 * redraws every placed Compass1 with one azimuth through a new instance, because updateWidget is
 * an instance method. The last rotation for each widget id lives in the companion, so it is shared
 * by all instances and outlives each call.
 */
package com.evviro.i.widgets.pack.widgets.compass

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

import kotlin.math.abs
import kotlin.math.min

class Compass1 : BaseCompassWidget() {
    override val widgetType = "Compass1"
    override val layoutResId = R.layout.compass1_layout

    companion object {
        private const val BASE_WIDGET_SIZE = 110
        private const val BASE_ARROW_SIZE = 80
        private const val BASE_TEXT_SIZE = 10f
        /**
         * Holds the last rotation set for each widget id; the inactive branch resets an entry to
         * 0.
         */
        private val lastRotations = mutableMapOf<Int, Float>()

        fun updateWidgets(context: Context, azimuth: Float, isActive: Boolean) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = AppWidgetHelper.getAppWidgetIds(context, appWidgetManager, Compass1::class.java)

            val instance = Compass1()
            appWidgetIds.forEach { appWidgetId ->
                instance.updateWidget(context, appWidgetManager, appWidgetId, azimuth, isActive)
            }
        }
    }

    override fun updateWidgetViews(context: Context, views: RemoteViews, appWidgetManager: AppWidgetManager, appWidgetId: Int, azimuth: Float, isActive: Boolean) {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        // A null options bundle or a missing key both fall back to 110, which gives a scale of 1.
        val minW = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, BASE_WIDGET_SIZE) ?: BASE_WIDGET_SIZE
        val minH = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, BASE_WIDGET_SIZE) ?: BASE_WIDGET_SIZE
        
        // Example: a 220 by 165 widget gives min 165 and a scale of 1.5.
        val scale = min(minW, minH).toFloat() / BASE_WIDGET_SIZE
        
        // Scale labels
        val textSize = (BASE_TEXT_SIZE * scale).coerceAtLeast(5f)
        // With scale 1.5 the labels are 15sp; below a scale of 0.5, that is a side under 55, the
        // 5sp floor applies.
        views.setTextViewTextSize(R.id.label_north, TypedValue.COMPLEX_UNIT_SP, textSize)
        views.setTextViewTextSize(R.id.label_south, TypedValue.COMPLEX_UNIT_SP, textSize)
        views.setTextViewTextSize(R.id.label_east, TypedValue.COMPLEX_UNIT_SP, textSize)
        views.setTextViewTextSize(R.id.label_west, TypedValue.COMPLEX_UNIT_SP, textSize)
        
        // Scale arrow
        val arrowSize = (BASE_ARROW_SIZE * scale * 1.2f).toInt().coerceAtLeast(20)
        // With scale 1.5 the needle gets 80 × 1.5 × 1.2 = 144; below a scale of about 0.21 the
        // floor of 20 applies.
        views.setInt(R.id.compass_arrow, "setMaxWidth", arrowSize)
        views.setInt(R.id.compass_arrow, "setMaxHeight", arrowSize)

        if (isActive) {
            views.setViewVisibility(R.id.compass_dial, View.VISIBLE)
            views.setFloat(R.id.compass_arrow, "setAlpha", 1.0f)
            // Rotation
            val targetRotation = -azimuth
            val last = lastRotations[appWidgetId] ?: 0f
            // A change of 0.5° or less keeps the last stored rotation. For example, last -10, new -10.3
            // gives a difference of 0.3, which keeps -10. The comparison does not wrap, so -359 against
            // -1 counts as 358.
            if (abs(targetRotation - last) > 0.5f) {
                views.setFloat(R.id.compass_dial, "setRotation", targetRotation)
                lastRotations[appWidgetId] = targetRotation
            } else {
                views.setFloat(R.id.compass_dial, "setRotation", last)
            }
            
            // Alignment check
            val color = if (azimuth < 15 || azimuth > 345) R.color.widget_accent else R.color.widget_text
            // Accent color within 15° either side of north, e.g. azimuth 350 or 10; 20 or 340 gets
            // the text color. The test expects azimuth in 0..360.
            views.setInt(R.id.compass_arrow, "setColorFilter", context.resources.getColor(color, null))
        } else {
            // Inactive also stores 0, so the next active draw compares its rotation against 0.
            views.setViewVisibility(R.id.compass_dial, View.GONE)
            views.setFloat(R.id.compass_arrow, "setAlpha", 0.5f)
            views.setFloat(R.id.compass_dial, "setRotation", 0f)
            lastRotations[appWidgetId] = 0f
            views.setInt(R.id.compass_arrow, "setColorFilter", context.resources.getColor(R.color.widget_text, null))
        }
    }
}
