/*
 * A digital clock widget on DigitalBase that matches digital34 in every font, scale, time style
 * and ratio setting. It differs only in inflating digital_layout_with_apple. Ratio is applied
 * through WidgetRatioUtils' user-preference path with RATIO_2X1.
 */
package com.evviro.i.widgets.pack.widgets.digital

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class digital35 : DigitalBase() {

    override val timeFontPath = "font/mainb.otf"
    override val dateFontPath = "font/mainb.otf"
    override val timeFontScaleFactor = 1.0f
    override val dateFontScaleFactor = 0.2f
    override val verticalSpacingFactor = 0.05f
    override val defaultTimeStyle: String = "colon"
    /**
     * The only value that sets this class apart from digital34. That layout must still contain
     * widget_root, because applyRatio targets that id.
     */
    override val layoutId: Int = R.layout.digital_layout_with_apple

    override fun applyRatio(
        context: Context,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        WidgetRatioUtils.applyUserPreference(
            context,
            views,
            appWidgetManager,
            appWidgetId,
            R.id.widget_root,
            WidgetRatioUtils.AspectRatio.RATIO_2X1
        )
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Resizes and other options changes redraw the clock so the ratio is recomputed. The
        // newOptions bundle is not used.
        updateClockWidget(context, appWidgetManager, appWidgetId)
    }
}
