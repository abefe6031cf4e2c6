/*
 * Fills the wind layout with the city name, hands the views to AppWidgetHelper.createUpdateIntent
 * with Wind1 as the target, then broadcasts an APPWIDGET_UPDATE for this one widget.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class WidgetWeatherWind : WeatherWidgetProvider {

    override fun getLayoutResId(): Int = R.layout.wind1_layout

    override fun updateWidget(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, cityName: String?, isCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, getLayoutResId())
        
        views.setTextViewText(R.id.city_name, cityName)

        val updateIntent = AppWidgetHelper.createUpdateIntent(appWidgetManager, appWidgetId, views, context, Wind1::class.java)
        // This is set after the helper returns, so this action and the ids extra override any the
        // helper put there. Listing only appWidgetId limits the refresh to this instance.
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        context.sendBroadcast(updateIntent)
    }
}
