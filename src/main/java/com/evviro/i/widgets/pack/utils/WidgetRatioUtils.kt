package com.evviro.i.widgets.pack.utils

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import kotlin.math.min

object WidgetRatioUtils {

    /**
     * Defines widget aspect ratios
     */
    enum class AspectRatio(val widthRatio: Float, val heightRatio: Float) {
        SQUARE(1f, 1f),              // 1:1
        PORTRAIT_2_3(2f, 3f),        // 2:3
        PORTRAIT_3_4(3f, 4f),        // 3:4
        PORTRAIT_9_16(9f, 16f),      // 9:16
        LANDSCAPE_3_2(3f, 2f),       // 3:2
        LANDSCAPE_4_3(4f, 3f),       // 4:3
        LANDSCAPE_16_9(16f, 9f),     // 16:9
        LANDSCAPE_2_1(2f, 1f),       // 2:1
        RATIO_2X1(2.3f, 1f),         // 2.3:1
        PORTRAIT_1_2(1f, 2f),       // 1:2
        RATIO_2_2_1(2.2f, 1f);

        /**
         * Values above 1 are wider than tall. This is compared with the widget's width/height.
         * RATIO_2X1 gives 2.3 and RATIO_2_2_1 gives 2.2.
         */
        fun getRatio(): Float = widthRatio / heightRatio
    }

    /**
     * Result class containing all calculated dimension values
     */
    data class WidgetDimensions(
        val widthDp: Int,
        val heightDp: Int,
        val targetDimensionDp: Int,
        val widthPaddingPx: Int,
        val heightPaddingPx: Int,
        val targetDimensionPx: Int,  // Square size in pixels
        val density: Float
    )

    /**
     * Calculates the largest dimension that fits the target aspect ratio
     */
    private fun calculateTargetDimensions(width: Int, height: Int, ratio: AspectRatio): Pair<Int, Int> {
        val targetRatio = ratio.getRatio()
        
        // If current is wider than target, we are width-constrained
        if (width.toFloat() / height.toFloat() > targetRatio) {
            // The widget is wider than the target, so the height is kept and the width shrinks.
            // For example, 400x200 dp with SQUARE gives 200x200, and with PORTRAIT_3_4 on 300x500
            // the else branch gives 300x400. A zero height gives Infinity here (0x0 result), and
            // 0x0 input gives NaN, which falls to the else branch and also returns 0x0.
            val targetWidth = (height * targetRatio).toInt()
            return Pair(targetWidth, height)
        } else {
            // Otherwise, we are height-constrained (or exact match)
            val targetHeight = (width / targetRatio).toInt()
            return Pair(width, targetHeight)
        }
    }

    /**
     * Enforces aspect ratio using only AppWidgetManager (no RemoteViews required)
     */
    fun enforceAspectRatio(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        aspectRatio: AspectRatio
    ): WidgetDimensions {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        return enforceAspectRatio(context, options, aspectRatio)
    }

    /**
     * Enforces aspect ratio using Bundle options directly
     */
    fun enforceAspectRatio(
        context: Context,
        options: Bundle,
        aspectRatio: AspectRatio
    ): WidgetDimensions {
        // These are the lower size bounds the host reports, in dp. Bundle.getInt returns 0 when a
        // key is absent, so a missing option yields a zero-sized result.
        val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val density = context.resources.displayMetrics.density

        val (targetWidth, targetHeight) = calculateTargetDimensions(widthDp, heightDp, aspectRatio)
        
        // For any non-square ratio this is only the shorter side of the fitted box, not its area.
        // 300x400 reports 300.
        val targetDim = min(targetWidth, targetHeight)
        val targetPx = (targetDim * density).toInt()

        // Padding is halved and truncated in dp and only then scaled by density, so an odd
        // leftover loses half a dp. For example, a 101 dp gap gives 50 dp, which is 137 px at
        // density 2.75. It is never negative, because the fitted size never exceeds the widget
        // size.
        val widthPadding = ((widthDp - targetWidth) / 2f).toInt()
        val heightPadding = ((heightDp - targetHeight) / 2f).toInt()

        return WidgetDimensions(
            widthDp = widthDp,
            heightDp = heightDp,
            targetDimensionDp = targetDim,
            widthPaddingPx = (widthPadding * density).toInt(),
            heightPaddingPx = (heightPadding * density).toInt(),
            targetDimensionPx = targetPx,
            density = density
        )
    }

    /**
     * Enforces a square ratio, applies the padding to the target view and returns calculated dimensions
     */
    fun enforceSquareRatio(
        context: Context,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        targetViewId: Int
    ): WidgetDimensions {
        val dimensions = enforceSquareRatio(context, appWidgetManager, appWidgetId)

        // Equal padding on opposite sides centres the fitted box inside the container.
        views.setViewPadding(
            targetViewId,
            dimensions.widthPaddingPx,
            dimensions.heightPaddingPx,
            dimensions.widthPaddingPx,
            dimensions.heightPaddingPx
        )

        return dimensions
    }

    /**
     * Enforces a square ratio using only AppWidgetManager
     */
    fun enforceSquareRatio(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ): WidgetDimensions {
        return enforceAspectRatio(context, appWidgetManager, appWidgetId, AspectRatio.SQUARE)
    }

    /**
     * Applies the calculated padding to the given container view.
     *
     * @param views The RemoteViews to modify
     * @param viewId The view ID of the container to apply padding
     * @param dimensions Pre-calculated dimensions, e.g. from enforceAspectRatio
     */
    fun applyRatioPadding(
        views: RemoteViews,
        viewId: Int,
        dimensions: WidgetDimensions
    ) {
        views.setViewPadding(
            viewId,
            dimensions.widthPaddingPx,
            dimensions.heightPaddingPx,
            dimensions.widthPaddingPx,
            dimensions.heightPaddingPx
        )
    }

    /**
     * Enforces a square ratio for a fixed ratio widget if the user has set this option to true.
     *
     * @param context Application context
     * @param views The RemoteViews to modify
     * @param appWidgetId The widget instance ID
     * @param targetView The view ID of the container to apply padding to
     * @return WidgetDimensions with new calculated dimensions, or default dimensions without fixed ratio
     */
    fun applyUserPreference(
        context: Context,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        targetView: Int,
    ): WidgetDimensions {
        return applyUserPreference(
            context,
            views,
            appWidgetManager,
            appWidgetId,
            targetView,
            AspectRatio.SQUARE
        )
    }
    /**
     * Enforces aspect ratio for a fixed ratio widget if the user has set this option to true.
     *
     * @param context Application context
     * @param views The RemoteViews to modify
     * @param appWidgetId The widget instance ID
     * @param targetView The view ID of the container to apply padding to
     * @param aspectRatio The aspect ratio to enforce
     * @return WidgetDimensions with new calculated dimensions, or default dimensions without fixed ratio
     */
    fun applyUserPreference(
        context: Context,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        targetView: Int,
        aspectRatio: AspectRatio
    ): WidgetDimensions {
        // Check if user has chosen fixed ratio
        val hasFixedRatio = WidgetRatioPreferences.isFixedRatio(
            context,
            appWidgetId
        )

        // Padding is applied only when the stored per-widget preference is set. Otherwise the
        // container is reset below.
        if (hasFixedRatio) {
            // Apply ratio: calculate dimensions to fit aspect ratio and add padding
            val dimensions = enforceAspectRatio(
                context,
                appWidgetManager,
                appWidgetId,
                aspectRatio
            )
            applyRatioPadding(views, targetView, dimensions)
            return dimensions
        } else {
            // Reset padding and return the unconstrained dimensions
            views.setViewPadding(targetView, 0, 0, 0, 0)
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            val density = context.resources.displayMetrics.density
            // With no fixed ratio, the shorter side of the whole widget is reported, and there is
            // no padding.
            val minDim = minOf(widthDp, heightDp)
            return WidgetDimensions(
                widthDp = widthDp,
                heightDp = heightDp,
                targetDimensionDp = minDim,
                widthPaddingPx = 0,
                heightPaddingPx = 0,
                targetDimensionPx = (minDim * density).toInt(),
                density = density
            )
        }
    }

    /**
     * Enforces a fixed 2x1 grid ratio for a widget.
     *
     * @param context Application context
     * @param views The RemoteViews to modify
     * @param appWidgetManager The AppWidgetManager
     * @param appWidgetId The widget instance ID
     * @param targetViewId The view ID of the container to apply padding to
     * @return WidgetDimensions with new calculated dimensions
     */
    fun enforce2x1GridRatio(
        context: Context,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        targetViewId: Int
    ): WidgetDimensions {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val density = context.resources.displayMetrics.density

        // 8 dp is removed from the width before it is split into two equal items side by side. For
        // example, 250x180 dp gives items of 121 dp, so the square is 121 dp with (180-121)/2 = 29
        // dp of top and bottom padding.
        val padding = 8 

        val availableWidth = widthDp - padding
        val targetWidthDp = availableWidth / 2

        // The item height is bounded by the widget height.
        val targetHeightDp = heightDp

        val minDimensionDp = minOf(targetHeightDp, targetWidthDp)
        val targetDimensionPx = (minDimensionDp * density).toInt()


        // Horizontal padding is always zero here; only the vertical slack is padded.
        val widthPaddingPx = 0
        // Half of the vertical space left over by the item, in dp
        val verticalHeightDifference = maxOf(0, (heightDp - minDimensionDp) / 2)
        val heightPaddingPx = (verticalHeightDifference * density).toInt()

        views.setViewPadding(
            targetViewId,
            widthPaddingPx, // left
            heightPaddingPx, // top
            widthPaddingPx, // right
            heightPaddingPx  // bottom
        )

        // Return the dimensions object
        return WidgetDimensions(
            widthDp = widthDp,
            heightDp = heightDp,
            targetDimensionDp = minDimensionDp,
            widthPaddingPx = widthPaddingPx,
            heightPaddingPx = heightPaddingPx,
            targetDimensionPx = targetDimensionPx,
            density = density
        )
    }

    /**
     * Enforces custom aspect ratio using custom width and height values
     *
     * @param context Application context
     * @param appWidgetManager The AppWidgetManager
     * @param appWidgetId The widget instance ID
     * @param customWidth Custom width value for aspect ratio (e.g., 2.3)
     * @param customHeight Custom height value for aspect ratio (e.g., 1.0)
     * @return WidgetDimensions with new calculated dimensions
     */
    fun enforceCustomRatio(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        customWidth: Float,
        customHeight: Float
    ): WidgetDimensions {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val density = context.resources.displayMetrics.density

        // Float division does not throw. A customHeight of 0 gives an infinite ratio, which takes
        // the else branch with a height of 0. For example, 2.3:1 on 300x100 dp gives 230x100 with
        // 35 dp of side padding.
        val targetRatio = customWidth / customHeight
        val currentRatio = widthDp.toFloat() / heightDp.toFloat()

        val targetWidth: Int
        val targetHeight: Int

        if (currentRatio > targetRatio) {
            // Current is too wide, fit to height
            targetWidth = (heightDp * targetRatio).toInt()
            targetHeight = heightDp
        } else {
            // Current is too tall, fit to width
            targetWidth = widthDp
            targetHeight = (widthDp / targetRatio).toInt()
        }

        val targetDimensionPx = (min(targetWidth, targetHeight) * density).toInt()
        val targetDimensionDp = min(targetWidth, targetHeight)

        val widthPadding = ((widthDp - targetWidth) / 2f).toInt()
        val heightPadding = ((heightDp - targetHeight) / 2f).toInt()

        return WidgetDimensions(
            widthDp = widthDp,
            heightDp = heightDp,
            targetDimensionDp = targetDimensionDp,
            widthPaddingPx = (widthPadding * density).toInt(),
            heightPaddingPx = (heightPadding * density).toInt(),
            targetDimensionPx = targetDimensionPx,
            density = density
        )
    }
}
