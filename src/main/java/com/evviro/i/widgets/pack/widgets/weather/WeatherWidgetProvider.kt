package com.evviro.i.widgets.pack.widgets.weather

import android.appwidget.AppWidgetManager
import android.content.Context

/**
 * What WeatherWidgetConfigActivity needs from each weather widget type, as WeatherWidgetFactory
 * picks it: the layout, and a first update once a city has been chosen. Implementations push a
 * placeholder view and ask their widget provider to fetch the weather for that one id.
 */
interface WeatherWidgetProvider {
    fun getLayoutResId(): Int

    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cityName: String?,
        isCelsius: Boolean
    )
}
