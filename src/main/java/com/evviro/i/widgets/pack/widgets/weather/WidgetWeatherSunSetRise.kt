/*
 * Fills the sunsetrisep layout with the city name and loading text for both times. It then passes
 * the views to AppWidgetHelper with SunSetRise as the target class and broadcasts the returned
 * intent as an update for this widget id.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class WidgetWeatherSunSetRise : WeatherWidgetProvider {
    override fun getLayoutResId(): Int = R.layout.sunsetrisep

    override fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cityName: String?,
        isCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, getLayoutResId())

        // cityName is passed as it stands, so a null or empty name is not replaced by any default.
        views.setTextViewText(R.id.cityNameText, cityName)
        // Sunrise and sunset start with the same "Loading..." placeholder.
        views.setTextViewText(R.id.sunriseTimeText, "Loading...")
        views.setTextViewText(R.id.sunsetTimeText, "Loading...")

        val updateIntent = AppWidgetHelper.createUpdateIntent(
            appWidgetManager,
            appWidgetId,
            views,
            context,
            SunSetRise::class.java
        )
        // Only appWidgetId goes into the id extra of the update broadcast.
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        context.sendBroadcast(updateIntent)
    }
}
