/*
 * Inherits showPhoto, onUpdate and onDeleted from PhotoWidget and changes only the layout. The
 * companion passes widget_photo_2 and this class, so its alarm broadcasts come back to this
 * provider.
 */
package com.evviro.i.widgets.pack.widgets.photoframe

import android.appwidget.AppWidgetManager
import android.content.Context
import com.evviro.i.widgets.pack.R

/**
 * The PhotoWidget slideshow on widget_photo_2.
 */
class PhotoWidget2 : PhotoWidget() {

    override val layoutId: Int = R.layout.widget_photo_2

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            showPhoto(context, appWidgetManager, appWidgetId, R.layout.widget_photo_2, PhotoWidget2::class.java)
        }
    }
}
