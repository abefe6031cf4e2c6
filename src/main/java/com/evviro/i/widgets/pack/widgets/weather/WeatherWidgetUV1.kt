/*
 * Sets the city name on the widget_weather_uv1 layout, then passes the views to AppWidgetHelper
 * with WeatherUV1 as the target class. The returned intent is broadcast as ACTION_APPWIDGET_UPDATE
 * for this widget id.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class WeatherWidgetUV1 : WeatherWidgetProvider {
    override fun getLayoutResId(): Int = R.layout.widget_weather_uv1

    override fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cityName: String?,
        isCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, getLayoutResId())

        // cityName goes through unchanged, null included. uv_level_text is an image that WeatherUV1
        // draws, so it gets no placeholder text.
        views.setTextViewText(R.id.city_name, cityName)

        val updateIntent = AppWidgetHelper.createUpdateIntent(
            appWidgetManager,
            appWidgetId,
            views,
            context,
            WeatherUV1::class.java
        )
        // The action is set on the helper's intent, and the id array holds only appWidgetId, so
        // the update request covers this widget alone.
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        context.sendBroadcast(updateIntent)
    }
}
