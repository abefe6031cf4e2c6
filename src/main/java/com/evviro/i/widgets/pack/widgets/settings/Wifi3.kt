/*
 * Shows a home-screen widget whose icon reflects whether Wi-Fi is enabled, and opens a system
 * Wi-Fi or connectivity screen when tapped instead of switching Wi-Fi itself. Every redraw goes
 * through updateWidget, which is reached from onUpdate, from options changes and from update
 * broadcasts handled in onReceive. updateWidget reads the WifiManager state, tints the icon, and
 * attaches a broadcast that comes back to this same provider. A tap then arrives in onReceive,
 * which tries three settings screens in turn. Separately, placing the first instance starts
 * ConnectivityMonitorService, removing the last may stop it, and deleting instances drops their
 * stored ratio preferences.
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
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

/**
 * Holds no state between calls, since the framework can create a new receiver instance for each
 * broadcast; every redraw reads Wi-Fi state and preferences again.
 */
class Wifi3 : AppWidgetProvider() {

    companion object {
        /**
         * Action carried by the tap broadcast, and the only custom action that onReceive acts on.
         * The PendingIntent names this class explicitly, so the broadcast reaches this provider
         * alone. The value also differs from the other Wi-Fi provider's action string.
         */
        private const val ACTION_TOGGLE_WIFI = "com.evviro.i.widgets.pack.ACTION_TOGGLE_WIFI_3"
        private const val TAG = "WidgetSettingsWifi3"
    }

    /**
     * Runs when the first instance of this provider is placed. If starting the service throws, the
     * error is logged and not rethrown, so the broadcast still completes normally.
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
     * The check runs before super.onDisabled. The service is shared, so it is stopped only when
     * no provider of this package has an instance left.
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
     * Leaves the whole decision to AppWidgetHelper; onDisabled stops the shared service only when
     * this returns false.
     */
    private fun areAnySettingsWidgetsActive(context: Context): Boolean =
        AppWidgetHelper.hasPlacedWidgets(context)

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive: $action")
        // super.onReceive runs first, so the standard widget broadcasts reach their callbacks
        // before the custom action below is matched.
        super.onReceive(context, intent)

        when (action) {
            // Nothing in this branch changes the Wi-Fi state. The icon changes only when a later
            // redraw reads the new state.
            ACTION_TOGGLE_WIFI -> {
                Log.d(TAG, "Attempting to toggle WiFi")

                // Open the Internet connectivity panel, falling back to the WiFi panel and then WiFi settings
                try {
                    val panelIntent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY).apply {
                        // A receiver context has no task of its own, so starting an activity from
                        // it needs FLAG_ACTIVITY_NEW_TASK. Each of the three intents sets this
                        // flag.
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
                        // Reached only when both panel intents have thrown; it opens the full
                        // Wi-Fi settings screen.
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
                // A missing extra or an empty array skips the redraw. Otherwise every listed id is
                // redrawn, so [12, 15] gives two updateWidget calls.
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
        // Runs once for the whole batch before any widget is drawn, so whatever it stores for
        // these ids is already in place when updateWidget applies the ratio preference.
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
        // The view is rebuilt in full, not patched, because updateAppWidget replaces the whole
        // RemoteViews; this also reapplies the ratio setting after each move or resize.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Builds a complete RemoteViews for one instance and pushes it to the host. Any exception is
     * logged, and that id keeps showing its previous views.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            
            // Create RemoteViews with our layout directly
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout2)
            
            // Apply aspect ratio from preferences
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_container
            )
            
            // Shrink the icon slightly
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            // Scaling applies at draw time around the view's pivot. The icon looks smaller, but
            // its layout bounds stay the same.
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)
            
            // Get WiFi manager for state checking
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiState = wifiManager.wifiState
            // Only WIFI_STATE_ENABLED counts as on. ENABLING, DISABLING and UNKNOWN all draw the
            // off icon, so a widget refreshed mid-transition shows off until a later redraw.
            val isEnabled = wifiState == WifiManager.WIFI_STATE_ENABLED
            
            Log.d(TAG, "Current WiFi state: $wifiState (${getWifiStateString(wifiState)}), enabled: $isEnabled")
            
            // Set icon and tint based on WiFi state
            if (isEnabled) {
                Log.d(TAG, "Setting WiFi icon to ON state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_wifi_on)
                
                // Use the green accent color for ON state
                val onColor = ContextCompat.getColor(context, R.color.widget_accent_green)
                // setColorFilter with an int tints the drawable using SRC_ATOP, so the resolved
                // colour replaces the icon's own colours while its shape is kept.
                views.setInt(R.id.settings_icon, "setColorFilter", onColor)
            } else {
                Log.d(TAG, "Setting WiFi icon to OFF state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_wifi_off)
                
                // Use text color when off
                val offColor = ContextCompat.getColor(context, R.color.widget_text)
                views.setInt(R.id.settings_icon, "setColorFilter", offColor)
            }
            
            // Set click intent to the container, not just the icon
            val intent = Intent(context, Wifi3::class.java).apply {
                action = ACTION_TOGGLE_WIFI
            }
            // Request code 0 and an identical explicit intent make every instance share one
            // PendingIntent, which FLAG_UPDATE_CURRENT reuses. FLAG_IMMUTABLE is required because
            // Android 12 and later insist on a declared mutability. No widget id is attached,
            // since every tap does the same thing.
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
     * Used only in the log line. Any value outside the five known states comes out as its number,
     * so 7 gives "INVALID(7)".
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
        // Runs after super and removes the stored ratio entries for the deleted ids, so no entry
        // outlives its widget.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        Log.d(TAG, "Cleaned up preferences for ${appWidgetIds.size} deleted widgets")
    }
}
