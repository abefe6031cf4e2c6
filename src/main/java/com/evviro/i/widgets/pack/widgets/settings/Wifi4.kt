/*
 * Shows a capsule-style home-screen widget whose icon and background reflect whether Wi-Fi is
 * enabled, and opens a system Wi-Fi or connectivity screen when tapped. Redraws come from
 * onUpdate, from options changes and from update broadcasts. All of them funnel into updateWidget,
 * which applies a ratio preference, reads the WifiManager state, swaps both the icon and the
 * container's background drawable, and wires a tap broadcast back to this provider. onReceive
 * turns that tap into a chain of three settings screens. The lifecycle callbacks start
 * ConnectivityMonitorService on first placement, may stop it on last removal, and clear ratio
 * preferences for deleted ids.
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
 * Receiver instances are not kept between broadcasts, so nothing is cached in fields and each
 * redraw starts from the system state.
 */
class Wifi4 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsWifi"
        /**
         * Tap action matched by onReceive. Its string differs from the other Wi-Fi provider's
         * action, and the explicit component in the PendingIntent keeps the broadcast inside this
         * class.
         */
        private const val ACTION_TOGGLE_WIFI = "com.evviro.i.widgets.pack.ACTION_TOGGLE_WIFI"
    }

    /**
     * Called when the first instance of this provider appears. Any failure to start the service is
     * logged and not rethrown, so widget setup still completes.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting connectivity monitor service")
        
        try {
            // Start the connectivity monitoring service when the first widget is added
            ConnectivityMonitorService.startService(context)
            Log.d(TAG, "Started ConnectivityMonitorService")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting ConnectivityMonitorService: ${e.message}")
        }
    }
    
    /**
     * The service is shared, so it stops only when no provider of this package has instances
     * left. The check runs before super.onDisabled.
     */
    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled, checking if any settings widgets remain")
        
        // Only stop the service if there are no other settings widgets active
        if (!areAnySettingsWidgetsActive(context)) {
            Log.d(TAG, "No settings widgets remain, stopping ConnectivityMonitorService")
            ConnectivityMonitorService.stopService(context)
        } else {
            Log.d(TAG, "Other settings widgets still active, keeping ConnectivityMonitorService running")
        }
        
        super.onDisabled(context)
    }
    
    /**
     * Depends wholly on AppWidgetHelper; a false result is the only case in which onDisabled stops
     * the service.
     */
    private fun areAnySettingsWidgetsActive(context: Context): Boolean =
        AppWidgetHelper.hasPlacedWidgets(context)

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive: $action")
        // Calling super first lets the standard widget broadcasts, such as enable, disable, delete
        // and options, reach their callbacks before the custom action is checked.
        super.onReceive(context, intent)

        when (action) {
            // Wi-Fi is never switched here. The widget shows a changed state only once a later
            // redraw reads it.
            ACTION_TOGGLE_WIFI -> {
                Log.d(TAG, "Attempting to toggle WiFi")

                // Open the Internet connectivity panel, falling back to the WiFi panel and then WiFi settings
                try {
                    val panelIntent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY).apply {
                        // A receiver context has no activity task, so FLAG_ACTIVITY_NEW_TASK is
                        // needed on all three intents for startActivity to be allowed.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(panelIntent)
                    Log.d(TAG, "Opening Internet connectivity panel for Android 10+")
                } catch (e: Exception) {
                    Log.e(TAG, "Error opening Internet connectivity panel", e)

                    // First fallback - try WiFi-only panel
                    try {
                        val wifiPanelIntent = Intent(Settings.Panel.ACTION_WIFI).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(wifiPanelIntent)
                        Log.d(TAG, "Opened WiFi panel as first fallback")
                    } catch (e2: Exception) {
                        // Second fallback - try WiFi settings
                        Log.e(TAG, "Error opening WiFi panel", e2)
                        // Used only after both panel intents have thrown; it opens the full Wi-Fi
                        // settings screen.
                        val settingsIntent = Intent(Settings.ACTION_WIFI_SETTINGS).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(settingsIntent)
                        Log.d(TAG, "Opened WiFi settings as last fallback")
                    }
                }
            }

            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                // Update the widgets named in the request
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A null or empty id array redraws nothing. Otherwise each id is redrawn once, so
                // [3, 8, 9] gives three updateWidget calls.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Called once for the whole batch before the loop, so its stored result for these ids
        // exists before the first updateWidget call applies the ratio.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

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
        // This is called when the widget is moved or resized
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        // Rebuilds the full RemoteViews, since updateAppWidget replaces rather than merges them;
        // the ratio preference is reapplied after the resize or move.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Builds one instance's complete view and hands it to the manager. An exception anywhere is
     * logged, and the host keeps that id's previous views.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            
            // Create RemoteViews with our layout directly
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout)
            
            // Apply aspect ratio from preferences, defaulting to Landscape 2:1
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1
            )
            
            // Shrink the icon slightly
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            // Scaling is a draw-time transform, so the icon shrinks visually without changing
            // layout size or the container's tap area.
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)
            
            // Get WiFi manager for state checking
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiState = wifiManager.wifiState
            // Only WIFI_STATE_ENABLED means on. A widget drawn during ENABLING shows the off icon
            // and off background until the next redraw.
            val isEnabled = wifiState == WifiManager.WIFI_STATE_ENABLED
            
            Log.d(TAG, "Current WiFi state: $wifiState (${getWifiStateString(wifiState)}), enabled: $isEnabled")
            
            // Set icon and container background directly based on WiFi state
            if (isEnabled) {
                Log.d(TAG, "Setting WiFi icon to ON state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_wifi_on)
                
                // ON state: accent capsule background
                Log.d(TAG, "Setting widget background to accent capsule")
                // No tint is applied in this provider; only the background drawable changes, so
                // the icon keeps its own colours in both states.
                views.setInt(
                    R.id.widget_container,
                    "setBackgroundResource",
                    R.drawable.widget_background_on
                )
            } else {
                Log.d(TAG, "Setting WiFi icon to OFF state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_wifi_off)
                
                // OFF state: default capsule background
                Log.d(TAG, "Setting widget background to default capsule")
                views.setInt(
                    R.id.widget_container,
                    "setBackgroundResource",
                    R.drawable.widget_background
                )
            }
            
            // Set click intent to the container, not just the icon
            val intent = Intent(context, Wifi4::class.java).apply {
                action = ACTION_TOGGLE_WIFI
            }
            // Request code 0 with the same explicit intent for every instance yields one shared
            // PendingIntent. FLAG_IMMUTABLE is needed on Android 12 and later, and nothing in the
            // intent identifies which widget was tapped.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Set the click listener on the container layout instead of just the icon
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
            
            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with WiFi ${if (isEnabled) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }
    
    /**
     * Serves only the log line. An unrecognised value such as 9 prints as "INVALID(9)".
     */
    private fun getWifiStateString(state: Int): String {
        return when(state) {
            WifiManager.WIFI_STATE_DISABLED -> "DISABLED"
            WifiManager.WIFI_STATE_DISABLING -> "DISABLING"
            WifiManager.WIFI_STATE_ENABLED -> "ENABLED"
            WifiManager.WIFI_STATE_ENABLING -> "ENABLING"
            WifiManager.WIFI_STATE_UNKNOWN -> "UNKNOWN"
            else -> "INVALID($state)"
        }
    }
    
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Runs after super and clears the ratio entries for the removed ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }
}
