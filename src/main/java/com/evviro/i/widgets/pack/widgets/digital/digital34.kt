/*
 * A digital clock widget on DigitalBase that draws its time and date in the same font with a colon
 * time style over the background layout. The root view's ratio is chosen through WidgetRatioUtils'
 * user-preference path, passing RATIO_2X1.
 */
package com.evviro.i.widgets.pack.widgets.digital

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class digital34 : DigitalBase() {

    override val timeFontPath = "font/mainb.otf"
    override val dateFontPath = "font/mainb.otf"
    override val timeFontScaleFactor = 1.0f
    override val dateFontScaleFactor = 0.2f
    override val verticalSpacingFactor = 0.05f
    override val defaultTimeStyle: String = "colon"
    /**
     * Shares digital_layout_with_bg with digital33, so both place content in the same views,
     * including widget_root.
     */
    override val layoutId: Int = R.layout.digital_layout_with_bg

    override fun applyRatio(
        context: Context,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // The shape comes from applyUserPreference, which is given RATIO_2X1 as its ratio
        // argument, rather than a fixed square as in digital33.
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
        // Options changes such as a resize trigger a full redraw, so the ratio is re-applied at
        // the new size. newOptions itself is ignored.
        updateClockWidget(context, appWidgetManager, appWidgetId)
    }
}
