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
 * Pedometer Widget 2
 * Uses the "steps" label under the large count display with a progress bar
 *
 * Uses modular pedometer architecture from BasePedometerWidget
 */
class Pedometer2 : BasePedometerWidget() {

    companion object {
        private const val TAG = "Pedometer2"
        /**
         * Differs from the other pedometer widgets' config actions, so each widget class has its
         * own.
         */
        private const val ACTION_OPEN_CONFIG = "com.evviro.i.widgets.pack.OPEN_PEDOMETER_CONFIG_2"

        // Font sizes for bitmap-based text
        private const val STEPS_COUNT_FONT_SIZE = 280
        private const val STEPS_LABEL_FONT_SIZE = 140
    }

    override val widgetClass: Class<*>
        get() = Pedometer2::class.java

    override val actionOpenConfig: String
        get() = ACTION_OPEN_CONFIG

    /**
     * Update the widget view with step count and progress.
     * Implementation specific to Pedometer2 design with progress bar and custom text bitmaps.
     */
    override fun updateWidgetView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        steps: Int,
        goal: Int
    ) {
        try {
            // This layout must contain widget_root, steps_count_image, steps_label_image and
            // progress_bar.
            val views = RemoteViews(context.packageName, R.layout.pedometer2_layout)

            // Apply user's selected aspect ratio
            WidgetRatioUtils.applyUserPreference(
                context, 
                views, 
                appWidgetManager, 
                appWidgetId, 
                R.id.widget_root, 
                WidgetRatioUtils.AspectRatio.RATIO_2X1  // Specific ratio for Pedometer 2
            )

            // Calculate progress percentage (0-100)
            val progressPercent = if (goal > 0) {
                // Float division avoids truncating to 0 before scaling and avoids integer overflow
                // of steps * 100. For example, 2,500 of 10,000 gives 25. Values above the goal are
                // clamped to 100.
                val progress = ((steps.toFloat() / goal.toFloat()) * 100).toInt()
                if (progress > 100) 100 else progress
            } else {
                // A goal of zero or less shows an empty bar rather than dividing by it.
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

            // Create bitmaps using mainr.otf for "steps" label (regular)
            val stepsLabelBitmap = createTextBitmap(
                context,
                "steps",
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
            // Every element repeats the config action, so a tap anywhere on the widget opens the
            // config.
            setupConfigClickAction(context, views, R.id.steps_count_image)
            setupConfigClickAction(context, views, R.id.steps_label_image)
            setupConfigClickAction(context, views, R.id.progress_bar)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            // Thousands separators follow the default locale, so the displayed count can differ
            // from the plain number logged here.
            Log.d(TAG, "Updated widget $appWidgetId: $steps steps ($progressPercent%)")

        } catch (e: Exception) {
            // On failure the widget keeps its previous views.
            Log.e(TAG, "Error updating pedometer widget", e)
        }
    }
}
