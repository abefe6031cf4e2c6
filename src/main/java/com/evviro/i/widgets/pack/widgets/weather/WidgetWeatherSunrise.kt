/*
 * Builds the sunrise_layout views with nothing filled in and hands them to AppWidgetHelper with
 * Sunrise as the target class. It then broadcasts the returned intent as an update for this one
 * widget id.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class WidgetWeatherSunrise : WeatherWidgetProvider {
    override fun getLayoutResId(): Int = R.layout.sunrise_layout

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
            Sunrise::class.java
        )
        // The helper's intent gets the update action and a single-id array before it is sent.
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        context.sendBroadcast(updateIntent)
    }
}
