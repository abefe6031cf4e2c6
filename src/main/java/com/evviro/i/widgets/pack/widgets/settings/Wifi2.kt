/*
 * Draws a capsule-style Wi-Fi widget; every redraw comes from updateWidget, which reads
 * WifiManager's state, swaps the icon and capsule background between on and off drawables, and
 * installs a tap broadcast. onReceive opens the internet panel on that tap and routes
 * ACTION_APPWIDGET_UPDATE broadcasts with a non-empty id list to onUpdate. Placing the first
 * instance starts ConnectivityMonitorService, and onDisabled stops it only when AppWidgetHelper
 * reports no placed widget of this package. Ratio preferences are applied before drawing and
 * removed along with deleted instances.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

/**
 * Capsule-style Wi-Fi widget. It shares ConnectivityMonitorService with the other widgets of this
 * package.
 */
class Wifi2 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsWifi2"
        /**
         * Matched in onReceive; it must equal the action set on the tap intent in updateWidget.
         */
        private const val ACTION_TOGGLE_WIFI = "com.evviro.i.widgets.pack.ACTION_TOGGLE_WIFI2"
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Runs before drawing, so whatever it stores for these ids is in place when updateWidget
        // calls WidgetRatioUtils.applyUserPreference.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting connectivity monitor service")

        try {
            // A failed start is logged and swallowed, so enabling the provider still completes.
            ConnectivityMonitorService.startService(context)
            Log.d(TAG, "ConnectivityMonitorService started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting ConnectivityMonitorService", e)
        }
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled, checking if any settings widgets remain")
        // The service is shared, so it stops only when no provider of this package has a placed
        // instance.
        if (!areAnySettingsWidgetsActive(context)) {
            Log.d(TAG, "No settings widgets remain, stopping ConnectivityMonitorService")
            ConnectivityMonitorService.stopService(context)
        } else {
            Log.d(TAG, "Other settings widgets still active, keeping ConnectivityMonitorService running")
        }
        super.onDisabled(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Removes the stored ratio settings of deleted instances.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive: $action")
        // super dispatches the standard widget actions to the callbacks above before the custom
        // action is checked here.
        super.onReceive(context, intent)

        // Tries the internet connectivity panel, then the Wi-Fi panel, then the full Wi-Fi
        // settings, each only if the previous start threw; FLAG_ACTIVITY_NEW_TASK is needed to
        // start an activity from a receiver. The tap itself does not redraw the widget, so the new
        // state shows only after a later update.
        if (ACTION_TOGGLE_WIFI == action) {
            try {
                Log.d(TAG, "Attempting to toggle WiFi")

                val panelIntent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(panelIntent)
                Log.d(TAG, "Opening Internet connectivity panel for Android 10+")

            } catch (e: Exception) {
                Log.e(TAG, "Error opening Internet connectivity panel", e)

                try {
                    @Suppress("DEPRECATION")
                    val panelIntent = Intent(Settings.Panel.ACTION_WIFI).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(panelIntent)
                    Log.d(TAG, "Opened WiFi panel as first fallback")
                } catch (e2: Exception) {
                    Log.e(TAG, "Error opening WiFi panel", e2)
                    val wifiSettingsIntent = Intent(Settings.ACTION_WIFI_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(wifiSettingsIntent)
                    Log.d(TAG, "Opened WiFi settings as last fallback")
                }
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE == action) {
            Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")

            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            // A broadcast without EXTRA_APPWIDGET_IDS, or with an empty array, is ignored here.
            if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
            }
        }
    }

    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")

            // A fresh RemoteViews is built on every redraw, and updateAppWidget replaces the
            // previous views, so every view state must be set below.
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout3)

            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root
            )

            views.setTextViewText(R.id.widget_text, "Wi-Fi")
            // Shrinks the icon to 80% on both axes within its view.
            views.setFloat(R.id.widget_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.widget_icon, "setScaleY", 0.8f)

            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiState = wifiManager.wifiState
            // Only WIFI_STATE_ENABLED counts as on; ENABLING, for example, draws the off icon and
            // the default capsule.
            val isEnabled = wifiState == WifiManager.WIFI_STATE_ENABLED

            Log.d(TAG, "Current WiFi state: $wifiState (${getWifiStateString(wifiState)}), enabled: $isEnabled")

            if (isEnabled) {
                Log.d(TAG, "Setting WiFi icon to ON state")
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_wifi_on)

                Log.d(TAG, "Setting widget background to accent capsule")
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_on)
            } else {
                Log.d(TAG, "Setting WiFi icon to OFF state")
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_wifi_off)

                Log.d(TAG, "Setting widget background to default capsule")
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background)
            }

            val toggleIntent = Intent(context, Wifi2::class.java).apply {
                action = ACTION_TOGGLE_WIFI
            }
            // Request code 0 with no extras means every instance shares one PendingIntent. This
            // works because the tap broadcast carries no widget id and the handler does not depend
            // on which instance was tapped.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, togglePendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with WiFi ${if (isEnabled) "ON" else "OFF"}")

        } catch (e: Exception) {
            // On failure the instance keeps its previous look.
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * True while any provider of this package still has an instance placed, since they share
     * ConnectivityMonitorService.
     */
    private fun areAnySettingsWidgetsActive(context: Context): Boolean =
        AppWidgetHelper.hasPlacedWidgets(context)

    /**
     * Used only for logging. Any unlisted value n is shown as "INVALID(n)".
     */
    private fun getWifiStateString(state: Int): String {
        return when (state) {
            WifiManager.WIFI_STATE_DISABLING -> "DISABLING"
            WifiManager.WIFI_STATE_DISABLED -> "DISABLED"
            WifiManager.WIFI_STATE_ENABLING -> "ENABLING"
            WifiManager.WIFI_STATE_ENABLED -> "ENABLED"
            WifiManager.WIFI_STATE_UNKNOWN -> "UNKNOWN"
            else -> "INVALID($state)"
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        // Redraws when the host reports new options such as a resize, so the ratio preference is
        // applied again.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }
}
