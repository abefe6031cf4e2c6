package com.evviro.i.widgets.pack.widgets.applauncher

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

/**
 * Small helpers the widget providers share: the placed ids of a provider class, and update
 * broadcasts to a provider class.
 */
object AppWidgetHelper {

    fun getWidgetIds(context: Context, appWidgetManager: AppWidgetManager, providerClass: Class<*>): IntArray =
        appWidgetManager.getAppWidgetIds(ComponentName(context, providerClass))

    fun getAppWidgetIds(context: Context, appWidgetManager: AppWidgetManager, providerClass: Class<*>) =
        getWidgetIds(context, appWidgetManager, providerClass)

    fun widgetIdsFor(context: Context, appWidgetManager: AppWidgetManager, providerClass: Class<*>) =
        getWidgetIds(context, appWidgetManager, providerClass)

    fun getProviderWidgetIds(context: Context, appWidgetManager: AppWidgetManager, providerClass: Class<*>) =
        getWidgetIds(context, appWidgetManager, providerClass)

    fun findWidgetIds(context: Context, appWidgetManager: AppWidgetManager, providerClass: Class<*>) =
        getWidgetIds(context, appWidgetManager, providerClass)

    fun getAppWidgetIdsOrNull(context: Context, appWidgetManager: AppWidgetManager, providerClass: Class<*>): IntArray? =
        getWidgetIds(context, appWidgetManager, providerClass)

    /** True while any provider of this package still has a widget placed; they share the monitor service. */
    fun hasPlacedWidgets(context: Context): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        return appWidgetManager.installedProviders.any {
            it.provider.packageName == context.packageName && appWidgetManager.getAppWidgetIds(it.provider).isNotEmpty()
        }
    }

    /** Broadcasts action with the ids under extraKey to the provider class. */
    fun sendUpdateIntent(context: Context, providerClass: Class<*>, action: String, extraKey: String, ids: IntArray) {
        context.sendBroadcast(Intent(context, providerClass).setAction(action).putExtra(extraKey, ids))
    }

    /**
     * Shows views on the widget at once and returns an update intent for the provider class with
     * this widget's id, for the caller to send.
     */
    fun createUpdateIntent(
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        views: RemoteViews,
        context: Context,
        providerClass: Class<*>
    ): Intent {
        appWidgetManager.updateAppWidget(appWidgetId, views)
        return Intent(context, providerClass)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
    }

    /** Logs the received action and returns it; null means there is nothing to handle. */
    fun logAction(prefix: String, action: String?, tag: String, intent: Intent): String? {
        Log.d(tag, prefix + action)
        return intent.action
    }
}
