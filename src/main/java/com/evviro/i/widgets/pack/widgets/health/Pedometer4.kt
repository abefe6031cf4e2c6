package com.evviro.i.widgets.pack.widgets.health

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.util.Locale

/**
 * Pedometer Widget 4
 *
 * Features:
 * - Large steps count rendered as a bitmap with mainb.otf
 * - "steps" label rendered with mainr.otf
 * - Simple horizontal progress bar
 */
class Pedometer4 : BasePedometerWidget() {

    companion object {
        private const val TAG = "Pedometer4"
        /**
         * Differs from the other pedometer widgets' config actions, so each widget class has its
         * own.
         */
        private const val ACTION_OPEN_CONFIG = "com.evviro.i.widgets.pack.OPEN_PEDOMETER_CONFIG_4"

        // Font sizes for bitmap-based text
        private const val STEPS_COUNT_FONT_SIZE = 400
        private const val STEPS_LABEL_FONT_SIZE = 150
    }

    override val widgetClass: Class<*>
        get() = Pedometer4::class.java

    override val actionOpenConfig: String
        get() = ACTION_OPEN_CONFIG

    /**
     * Update the widget view with step count and progress.
     * Implementation specific to Pedometer4 design with progress bar and custom text bitmaps.
     */
    override fun updateWidgetView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        steps: Int,
        goal: Int
    ) {
        try {
            val views = RemoteViews(context.packageName, R.layout.pedometer4_layout)

            // No ratio is passed here, unlike Pedometer2.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            
            // Format step count with thousands separator
            val formattedSteps = String.format(Locale.getDefault(), "%,d", steps)

            // Create bitmaps using mainb.otf for the count and mainr.otf for the label
            val stepsCountBitmap = createTextBitmap(
                context, formattedSteps, STEPS_COUNT_FONT_SIZE, Color.WHITE, "font/mainb.otf"
            )

            val stepsLabelBitmap = createTextBitmap(
                context, "steps", STEPS_LABEL_FONT_SIZE, Color.WHITE, "font/mainr.otf"
            )

            // Set the bitmap images to views
            views.setImageViewBitmap(R.id.steps_count, stepsCountBitmap)
            views.setImageViewBitmap(R.id.steps_label, stepsLabelBitmap)

            // Calculate and set progress (0-100)
            val progressPercent = if (goal > 0) {
                // Float division avoids truncating to 0 and avoids integer overflow of steps *
                // 100. For example, 12,000 of 10,000 gives 120, clamped to 100.
                val percent = ((steps.toFloat() / goal.toFloat()) * 100).toInt()
                if (percent > 100) 100 else percent
            } else {
                // A goal of zero or less shows an empty bar instead of dividing by it.
                0
            }

            views.setProgressBar(R.id.steps_progress, 100, progressPercent, false)

            // Make widget tappable to open config (on entire widget and elements)
            setupConfigClickAction(context, views, R.id.widget_root)
            setupConfigClickAction(context, views, R.id.steps_count)
            setupConfigClickAction(context, views, R.id.steps_label)
            // Every element repeats the config action, so a tap anywhere on the widget opens the
            // config.
            setupConfigClickAction(context, views, R.id.steps_progress)

            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            // On failure the widget keeps its previous views.
            Log.e(TAG, "Error updating widget $appWidgetId", e)
        }
    }
}
