/*
 * A digital clock widget built on DigitalBase. It overrides DigitalBase's font paths, scale
 * factors, default time style and background layout, and always forces a square root view instead
 * of reading a stored ratio choice.
 */
package com.evviro.i.widgets.pack.widgets.digital

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class digital33 : DigitalBase() {

    override val timeFontPath = "font/gobold.otf"
    override val dateFontPath = "font/mainb.otf"
    override val timeFontScaleFactor = 1.0f
    /**
     * Same 0.2 date-to-time scale as digital34 and digital35. The three differ in time font,
     * default time style, layout and ratio handling.
     */
    override val dateFontScaleFactor = 0.2f
    override val verticalSpacingFactor = 0.05f
    override val defaultTimeStyle: String = "newline"
    override val layoutId: Int = R.layout.digital_layout_with_bg

    override fun applyRatio(
        context: Context,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Unlike digital34 and digital35, no user preference is consulted here. widget_root is
        // made square on every redraw.
        WidgetRatioUtils.enforceSquareRatio(
            context,
            views,
            appWidgetManager,
            appWidgetId,
            R.id.widget_root
        )
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Any options change, such as a resize, redraws the whole clock. newOptions is not read.
        updateClockWidget(context, appWidgetManager, appWidgetId)
    }
}
