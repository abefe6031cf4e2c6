package com.evviro.i.widgets.pack.widgets.weather

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class WeatherWidgetAirQ2 : WeatherWidgetProvider {
    override fun getLayoutResId(): Int = R.layout.widget_weather_air_quality2

    override fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cityName: String?,
        isCelsius: Boolean
    ) {
        // The texts are drawn as bitmaps by the provider, so the layout goes to the helper as
        // created.
        val views = RemoteViews(context.packageName, getLayoutResId())

        val updateIntent = AppWidgetHelper.createUpdateIntent(
            appWidgetManager,
            appWidgetId,
            views,
            context,
            WeatherAirQ2::class.java
        )
        // Only this widget id is sent, so just this instance fetches its weather.
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        context.sendBroadcast(updateIntent)
    }
}
