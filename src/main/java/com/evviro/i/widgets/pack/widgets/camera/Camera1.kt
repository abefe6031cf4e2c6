/*
 * Renders the square camera widget: builds RemoteViews from layoutId, applies the user's ratio
 * preference on widget_root with SQUARE as the passed ratio, lets the inherited setupCameraIntent
 * add to the views, then pushes them to the widget.
 */
package com.evviro.i.widgets.pack.widgets.camera

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Camera1 : BaseCameraImageWidget() {
    override val layoutId: Int = R.layout.one_camera_layout1
    override val widgetTag: String = "Camera1"

    override fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val view = RemoteViews(context.packageName, layoutId)
        WidgetRatioUtils.applyUserPreference(context, view, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.SQUARE)
        setupCameraIntent(context, view, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, view)
    }
}
