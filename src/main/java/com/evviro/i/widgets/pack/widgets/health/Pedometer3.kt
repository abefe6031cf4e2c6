package com.evviro.i.widgets.pack.widgets.health

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Pedometer Widget 3
 * Uses the "STEPS" label under the large count display with a 10-segment progress bar
 *
 * Uses modular pedometer architecture from BasePedometerWidget
 */
class Pedometer3 : BasePedometerWidget() {

    companion object {
        private const val TAG = "Pedometer3"
        /**
         * Differs from the other pedometer widgets' config actions, so each widget class has its
         * own.
         */
        private const val ACTION_OPEN_CONFIG = "com.evviro.i.widgets.pack.OPEN_PEDOMETER_CONFIG_3"

        // Font sizes for bitmap-based text
        private const val STEPS_COUNT_FONT_SIZE = 110
        private const val STEPS_LABEL_FONT_SIZE = 36
    }

    override val widgetClass: Class<*>
        get() = Pedometer3::class.java

    override val actionOpenConfig: String
        get() = ACTION_OPEN_CONFIG

    /**
     * Update the widget view with step count and progress.
     * Implementation specific to Pedometer3 design with segmented progress bar and custom text bitmaps.
     */
    override fun updateWidgetView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        steps: Int,
        goal: Int
    ) {
        try {
            val views = RemoteViews(context.getPackageName(), R.layout.pedometer3_layout)

            // No ratio is passed here, unlike Pedometer2.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            
            // Format step count with thousands separator
            val formattedSteps = String.format(Locale.getDefault(), "%,d", steps)

            // Create bitmaps using mainb.otf font for all text elements
            val stepsCountBitmap = createTextBitmap(
                context, formattedSteps, STEPS_COUNT_FONT_SIZE, Color.WHITE, "font/mainb.otf"
            )

            val stepsLabelBitmap = createTextBitmap(
                context, "STEPS", STEPS_LABEL_FONT_SIZE, Color.WHITE, "font/mainb.otf"
            )

            // Set the bitmap images to views
            views.setImageViewBitmap(R.id.steps_count, stepsCountBitmap)
            views.setImageViewBitmap(R.id.steps_label, stepsLabelBitmap)

            // Update progress dots
            updateProgressDots(context, views, steps, goal)

            // Make widget tappable to open config
            setupConfigClickAction(context, views, R.id.steps_count)
            setupConfigClickAction(context, views, R.id.steps_label)
            setupConfigClickAction(context, views, R.id.progress_dots_container)
            // Try to set on main layout too
            try {
                // Kept in its own try, so a failure on this one click target doesn't abort the
                // whole update.
                setupConfigClickAction(context, views, R.id.widget_layout)
            } catch (e: Exception) {
                // Ignore if widget_layout doesn't exist
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId", e)
        }
    }

    /**
     * Update the segmented progress bar - using 10 dots for clean segmented look
     */
    private fun updateProgressDots(context: Context, views: RemoteViews, steps: Int, goal: Int) {
        // Clearing first stops repeated updates from appending past the ten dots.
        views.removeAllViews(R.id.progress_dots_container) // Clear existing dots

        val progressRatio = if (goal > 0) {
            // Capped at 1, so a count above the goal fills every dot rather than adding more.
            kotlin.math.min(1.0f, steps.toFloat() / goal.toFloat())
        } else {
            0f
        }

        // roundToInt rounds half up. For example, 4,500 of 10,000 gives 4.5 and fills 5 dots.
        // coerceIn keeps negative step counts at 0 filled.
        val filledDots = progressRatio
            .times(10)
            .roundToInt()
            .coerceIn(0, 10)

        for (i in 0 until filledDots) {
            views.addView(R.id.progress_dots_container, createDotView(context, true))
        }

        // Filled plus empty always totals 10 dots.
        val remainingDots = 10 - filledDots
        for (i in 0 until remainingDots) {
            views.addView(R.id.progress_dots_container, createDotView(context, false))
        }
    }

    /**
     * Create a dot view for the progress bar
     */
    private fun createDotView(context: Context, filled: Boolean): RemoteViews {
        // Each dot is its own RemoteViews added to the container, each with its own bitmap.
        val dotView = RemoteViews(context.packageName, R.layout.widget_progress_dot)

        // Create proper sized bitmap for the dot
        val dotColor = if (filled) Color.parseColor("#f49c18") else Color.parseColor("#774d13")
        val density = context.resources.displayMetrics.density
        // dp values converted to pixels. At density 4 this gives 32×100 px. coerceAtLeast(1) keeps
        // createBitmap from receiving a zero size.
        val dotWidth = (8 * density).toInt().coerceAtLeast(1)   // 8dp = ~32px on high density screens
        val dotHeight = (25 * density).toInt().coerceAtLeast(1)   // 25dp = ~100px on high density screens

        val bitmap = Bitmap.createBitmap(dotWidth, dotHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = dotColor
            style = Paint.Style.FILL
        }

        // Draw a rounded rectangle (pill shape)
        val rect = RectF(0f, 0f, dotWidth.toFloat(), dotHeight.toFloat())
        // Half the narrower side rounds the short ends fully into a pill. For example, 32 px wide
        // gives a radius of 16.
        val radius = minOf(dotWidth, dotHeight) / 2f
        canvas.drawRoundRect(rect, radius, radius, paint)

        dotView.setImageViewBitmap(R.id.dot_image, bitmap)

        return dotView
    }
}
