/*
 * Builds the first view for a newly configured Weather3 widget: the layout with the chosen city
 * and a loading temperature. It passes these views to AppWidgetHelper.createUpdateIntent, then
 * sends the returned intent as an update broadcast to Weather3 for this widget id only.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class WeatherWidget3 : WeatherWidgetProvider {
    override fun getLayoutResId(): Int = R.layout.widget_weather_3

    override fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cityName: String?,
        isCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, getLayoutResId())
        // The same placeholder Weather3 shows while it fetches.
        views.setTextViewText(R.id.temperature, "Loading...")
        views.setTextViewText(R.id.city_name, cityName)

        // The placeholder views and the target class go to the helper together, and the intent it
        // returns is turned into an update broadcast below.
        val updateIntent = AppWidgetHelper.createUpdateIntent(
            appWidgetManager,
            appWidgetId,
            views,
            context,
            Weather3::class.java
        )
        // Only this widget id is sent, so just this instance fetches its weather.
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        context.sendBroadcast(updateIntent)
    }
}
