/*
 * Follows the same flow with the widget_weather_wind2 layout and Wind2 as the broadcast target:
 * the city name goes into the views, the views go to AppWidgetHelper, then a single-id update is
 * broadcast.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class WidgetWeatherWind2 : WeatherWidgetProvider {

    override fun getLayoutResId(): Int = R.layout.widget_weather_wind2

    override fun updateWidget(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, cityName: String?, isCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, getLayoutResId())
        

        views.setTextViewText(R.id.city_name, cityName)

        val updateIntent = AppWidgetHelper.createUpdateIntent(appWidgetManager, appWidgetId, views, context, Wind2::class.java)
        // Overrides any action or ids extra set by createUpdateIntent. The array holds just
        // appWidgetId, so other instances are not refreshed.
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        context.sendBroadcast(updateIntent)
    }
}
