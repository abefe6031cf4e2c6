/*
 * Draws each placed instance of the mobile-data capsule and manages the lifetime of
 * ConnectivityMonitorService. onEnabled starts the service with the first Data4 instance;
 * onDisabled, after the last one is removed, stops it only when AppWidgetHelper.hasPlacedWidgets
 * returns false. Redraws from onUpdate, options changes and explicit update broadcasts pass
 * through updateWidget one id at a time, reading the state from isMobileDataEnabled. A tap returns
 * as a broadcast handled by openDataPanel.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

/**
 * Mobile-data capsule. The state is shown by swapping the capsule background, and a tap opens the
 * system connectivity panel; the setting itself is changed there.
 */
class Data4 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsData"
        /**
         * The explicit component on the tap intent already routes it here; the action tells the
         * tap apart from the framework broadcasts onReceive also gets.
         */
        private const val ACTION_TOGGLE_DATA = "com.evviro.i.widgets.pack.ACTION_TOGGLE_DATA"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Each id is drawn separately, and updateWidget swallows its own failures, so the loop
        // continues past a bad id.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        // Logs the id, then redraws only that instance before the base class handles the options
        // change.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting connectivity monitor service")
        try {
            // A start failure is logged by message only, and the provider carries on without the
            // service.
            ConnectivityMonitorService.startService(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting ConnectivityMonitorService: ${e.message}")
        }
    }

    /**
     * The service is shared with every tile of this package, so it stops only when none of them
     * has an instance left.
     */
    override fun onDisabled(context: Context) {
        if (!AppWidgetHelper.hasPlacedWidgets(context)) {
            Log.d(TAG, "No settings widgets remain, stopping ConnectivityMonitorService")
            ConnectivityMonitorService.stopService(context)
        }
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive dispatches the standard broadcasts, including the ones that reach
        // onEnabled and onDisabled, before the branches below.
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")

        when (intent.action) {
            ACTION_TOGGLE_DATA -> openDataPanel(context)
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A null or empty ids extra skips the redraw here.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
                }
            }
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // The RemoteViews is rebuilt in full on each call because updateAppWidget replaces the
            // instance's whole view set.
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout)

            // The ratio is applied to widget_root, while the background swap and the click handler
            // below both target widget_container.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)

            val isDataOn = isMobileDataEnabled(context)
            Log.d(TAG, "Current Mobile Data state: $isDataOn")

            // The icon is the same in both states; the capsule background shows the state.
            views.setImageViewResource(R.id.settings_icon, R.drawable.ic_data_on)
            views.setInt(
                R.id.widget_container,
                "setBackgroundResource",
                if (isDataOn) R.drawable.widget_background_on else R.drawable.widget_background
            )

            val toggleIntent = Intent(context, Data4::class.java).apply {
                action = ACTION_TOGGLE_DATA
            }
            // Request code 0 means all instances share one PendingIntent, unlike Data1, which keys
            // its intent on the widget id.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * TelephonyManager first; if it throws, mobile data counts as on only while cellular carries
     * the active network.
     */
    private fun isMobileDataEnabled(context: Context): Boolean {
        // An exception of any type from isDataEnabled switches to the connectivity check; there, a
        // null active network gives null capabilities and so false.
        return try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.isDataEnabled
        } catch (e: Exception) {
            Log.e(TAG, "Error checking mobile data state", e)
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }
    }

    private fun openDataPanel(context: Context) {
        try {
            // A receiver has no task, hence FLAG_ACTIVITY_NEW_TASK; if no activity takes the panel
            // action, the catch starts the network operator settings instead.
            context.startActivity(
                Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error opening mobile data panel", e)
            context.startActivity(
                Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
