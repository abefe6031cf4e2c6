/*
 * Builds the first view for a newly configured WeatherBar1 widget: the bar layout with an empty
 * temperature and a loading text. It hands these to AppWidgetHelper.createUpdateIntent together
 * with WeatherBar1 as the target, then broadcasts the result as an update for this single widget
 * id, so that provider can fetch and draw the weather.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

/**
 * Serves WeatherBar1 (the "WeatherBar1" and "WeatherCard" names); Weather5 has WeatherWidgetCard1.
 */
class WeatherWidgetCard : WeatherWidgetProvider {
    override fun getLayoutResId(): Int = R.layout.weatherbar1_layout

    override fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cityName: String?,
        isCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, getLayoutResId())
        // The degree sign is kept, so the placeholder has the same form as a real reading.
        views.setTextViewText(R.id.temperature, "--°")
        views.setTextViewText(R.id.weather_text, "Loading...")

        val updateIntent = AppWidgetHelper.createUpdateIntent(
            appWidgetManager,
            appWidgetId,
            views,
            context,
            WeatherBar1::class.java
        )
        // Only this widget id is sent, so just this instance fetches its weather.
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        context.sendBroadcast(updateIntent)
    }
}
