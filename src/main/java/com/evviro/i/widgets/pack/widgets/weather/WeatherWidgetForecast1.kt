/*
 * Builds a RemoteViews from widget_weather_forecast1 without setting any view on it, hands it to
 * AppWidgetHelper with WeatherForecast1 as the target class, and broadcasts the returned intent as
 * ACTION_APPWIDGET_UPDATE for this widget id only.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class WeatherWidgetForecast1 : WeatherWidgetProvider {
    override fun getLayoutResId(): Int = R.layout.widget_weather_forecast1

    override fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cityName: String?,
        isCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, getLayoutResId())

        val updateIntent = AppWidgetHelper.createUpdateIntent(
            appWidgetManager,
            appWidgetId,
            views,
            context,
            WeatherForecast1::class.java
        )
        // Setting the action and a one-element id array on the helper's intent makes the broadcast
        // an update for this widget alone.
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        context.sendBroadcast(updateIntent)
    }
}
