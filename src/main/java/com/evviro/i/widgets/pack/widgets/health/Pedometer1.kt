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
 * Pedometer Widget 1
 * Uses the "Steps" label under the large count display with a progress bar
 *
 * Uses modular pedometer architecture from BasePedometerWidget
 */
class Pedometer1 : BasePedometerWidget() {

    companion object {
        private const val TAG = "Pedometer1"
        /**
         * Differs from the other pedometer widgets' config actions, so each widget class has its
         * own.
         */
        private const val ACTION_OPEN_CONFIG = "com.evviro.i.widgets.pack.OPEN_PEDOMETER_CONFIG_1"

        // Font sizes for bitmap-based text
        private const val STEPS_COUNT_FONT_SIZE = 280
        private const val STEPS_LABEL_FONT_SIZE = 140
    }

    override val widgetClass: Class<*>
        get() = Pedometer1::class.java

    override val actionOpenConfig: String
        get() = ACTION_OPEN_CONFIG

    /**
     * Update the widget view with step count and progress.
     * Implementation specific to Pedometer1 design with progress bar and custom text bitmaps.
     */
    override fun updateWidgetView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        steps: Int,
        goal: Int
    ) {
        try {
            val views = RemoteViews(context.packageName, R.layout.pedometer1_layout)

            // No ratio is passed here, unlike Pedometer2, which passes RATIO_2X1.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            
            // Calculate progress percentage (0-100)
            val progressPercent = if (goal > 0) {
                // Float division avoids truncating to 0 before scaling and the overflow of steps *
                // 100 on very large counts. For example, 7,500 of 10,000 gives 75. Anything above
                // the goal is clamped to 100.
                val progress = ((steps.toFloat() / goal.toFloat()) * 100).toInt()
                if (progress > 100) 100 else progress
            } else {
                // A goal of zero or less shows an empty bar instead of dividing by it.
                0
            }

            // Format step count with thousands separator
            val formattedSteps = String.format(Locale.getDefault(), "%,d", steps)

            // Create bitmaps using mainb.otf for steps count (bold)
            val stepsCountBitmap = createTextBitmap(
                context,
                formattedSteps,
                STEPS_COUNT_FONT_SIZE,
                Color.WHITE,
                "font/mainb.otf"
            )

            // Create bitmaps using mainr.otf for "Steps" label (regular)
            val stepsLabelBitmap = createTextBitmap(
                context,
                "Steps",
                STEPS_LABEL_FONT_SIZE,
                Color.WHITE,
                "font/mainr.otf"
            )

            // Set the bitmap images to views
            views.setImageViewBitmap(R.id.steps_count_image, stepsCountBitmap)
            views.setImageViewBitmap(R.id.steps_label_image, stepsLabelBitmap)

            // Update progress bar
            views.setProgressBar(R.id.progress_bar, 100, progressPercent, false)

            // Make widget tappable to open config (on entire widget and elements)
            setupConfigClickAction(context, views, R.id.widget_root)
            // Each element gets the same config action, so a tap on any of them opens the config,
            // not only a tap on the root.
            setupConfigClickAction(context, views, R.id.steps_count_image)
            setupConfigClickAction(context, views, R.id.steps_label_image)
            setupConfigClickAction(context, views, R.id.progress_bar)

            // Thousands separators follow the default locale, for example 12345 as "12,345" with
            // US settings.
            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            // On failure the widget keeps its previous views.
            Log.e(TAG, "Error updating widget $appWidgetId", e)
        }
    }
}
