/*
 * Shows on a home-screen widget whether mobile data is on, and opens the system internet panel
 * when tapped, without switching data itself. All drawing goes through updateWidget. It reads the
 * current state, picks a background drawable and attaches a tap broadcast aimed back at this
 * provider. onUpdate, size changes and update broadcasts that carry widget IDs all lead into it.
 * The lifecycle callbacks start the shared connectivity monitor service for the first instance and
 * stop it only once no provider of the package has instances left.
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

class Data2 : AppWidgetProvider() {
    
    companion object {
        private const val TAG = "WidgetSettingsData2"
        /**
         * onReceive matches taps against this action string, so the PendingIntent and the when
         * branch must use the same value; it also differs from the other providers' toggle
         * actions.
         */
        private const val ACTION_TOGGLE_DATA = "com.evviro.i.widgets.pack.ACTION_TOGGLE_DATA2"
        /**
         * setScaleX and setScaleY scale the drawn icon about its pivot; the space the layout
         * reserves for it does not change.
         */
        private const val ICON_SCALE = 0.8f // Scale icon down to 80%
    }

    /**
     * True when any provider of this package still has at least one placed instance, since they
     * share the monitor service. A provider whose ID array is empty counts as inactive.
     */
    private fun areAnySettingsWidgetsActive(context: Context): Boolean =
        AppWidgetHelper.hasPlacedWidgets(context)

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Runs once for the whole batch of IDs, before any instance is rebuilt.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        
        // Update each widget
        for (appWidgetId in appWidgetIds) {
            // A failure in one instance is caught inside updateWidget and does not stop the
            // others.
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
        // Update the widget appearance when size changes
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Remove preferences for deleted widgets
        super.onDeleted(context, appWidgetIds)
        // Runs after super and drops stored ratios only for the removed IDs; remaining instances
        // keep theirs.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting connectivity monitor service")

        // Start ConnectivityMonitorService
        try {
            // A failure is logged and swallowed so placing the widget still succeeds; the widget
            // then shows whatever state each update reads directly.
            ConnectivityMonitorService.startService(context)
            Log.d(TAG, "ConnectivityMonitorService started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting ConnectivityMonitorService", e)
        }
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled, checking if any settings widgets remain")

        // Check if any of the settings widgets are still active
        if (!areAnySettingsWidgetsActive(context)) {
            Log.d(TAG, "No settings widgets remain, stopping ConnectivityMonitorService")
            // The service is shared by every provider of this package. It stops only when none of
            // them has a placed instance.
            ConnectivityMonitorService.stopService(context)
        } else {
            Log.d(TAG, "Other settings widgets still active, keeping ConnectivityMonitorService running")
        }

        super.onDisabled(context)
    }
    
    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // A new RemoteViews carrying the full state is built on every call, because
        // updateAppWidget replaces the instance's whole view. Any exception skips that call and
        // leaves the previous view on screen.
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            
            // Get the RemoteViews for our widget
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout3)
            
            // Use shared ratio utility to apply user preference
            WidgetRatioUtils.applyUserPreference(
                context, 
                views, 
                appWidgetManager, 
                appWidgetId,
                R.id.widget_root
            )
            
            // Set the label
            views.setTextViewText(R.id.widget_text, "Mobile data")

            // Make icon smaller
            views.setFloat(R.id.widget_icon, "setScaleX", ICON_SCALE)
            views.setFloat(R.id.widget_icon, "setScaleY", ICON_SCALE)

            // Get current Mobile Data state
            val mobileDataEnabled = isMobileDataEnabled(context)
            Log.d(TAG, "Current Mobile Data state: $mobileDataEnabled")
            
            // Update appearance based on mobile data state
            updateWidgetAppearance(context, views, mobileDataEnabled)
            
            // Set up the click intent to toggle Mobile Data
            val intent = Intent(context, Data2::class.java).apply {
                action = ACTION_TOGGLE_DATA
            }
            // Request code 0, an explicit component and a fixed action give every instance the
            // same PendingIntent. The intent holds no widget ID, so a tap on any instance is
            // handled the same way. FLAG_UPDATE_CURRENT reuses the existing PendingIntent, and
            // FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
            
            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Mobile Data ${if (mobileDataEnabled) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }
    
    private fun isMobileDataEnabled(context: Context): Boolean {
        return try {
            // Check if Mobile Data is enabled using TelephonyManager
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Any exception from this call, such as a SecurityException when a needed permission
            // is missing, sends control to the fallback.
            telephonyManager.isDataEnabled
        } catch (e: Exception) {
            Log.e(TAG, "Error checking mobile data state", e)
            // Fallback to ConnectivityManager if TelephonyManager fails
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // The fallback is true only when the active network is cellular. With data on but
            // Wi-Fi connected, activeNetwork is the Wi-Fi network and the result is false. With no
            // network, activeNetwork is null, getNetworkCapabilities returns null and the safe
            // call yields false. Exceptions here reach updateWidget's catch.
            val network = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)

            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }
    }
    
    private fun updateWidgetAppearance(context: Context, views: RemoteViews, isMobileDataEnabled: Boolean) {
        // Both branches set the same icon resource, so on and off differ only in the background
        // drawable.
        if (isMobileDataEnabled) {
            // Mobile Data is ON - highlighted background
            Log.d(TAG, "Setting Data icon to ON state")
            views.setImageViewResource(R.id.widget_icon, R.drawable.ic_data_on)
            views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_on)
        } else {
            // Mobile Data is OFF - default background
            Log.d(TAG, "Setting Data icon to OFF state")
            views.setImageViewResource(R.id.widget_icon, R.drawable.ic_data_on)
            views.setImageViewResource(R.id.widget_background, R.drawable.widget_background)
        }
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive: $action")
        // super.onReceive runs first, so the standard widget broadcasts reach the lifecycle
        // callbacks before the custom actions below are checked.
        super.onReceive(context, intent)

        when {
            ACTION_TOGGLE_DATA == action -> {
                handleDataToggle(context)
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE == action -> {
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A missing or empty ID array leaves every instance untouched.
                if (widgetIds != null && widgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${widgetIds.size} widgets from update request")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, widgetIds)
                }
            }
        }
    }
    
    /**
     * The data setting is not changed here, and nothing refreshes the widget, so its look changes
     * only on a later update.
     */
    private fun handleDataToggle(context: Context) {
        try {
            Log.d(TAG, "Attempting to open mobile data quick settings panel")
            
            // Open the Internet connectivity panel
            val intent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY).apply {
                // NEW_TASK is required because the activity is started from a receiver's context
                // rather than an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Settings.Panel exists only from Android 10. Where no activity handles the action,
            // startActivity throws and the catch opens network operator settings instead.
            context.startActivity(intent)
            
            Log.d(TAG, "Opening Internet connectivity panel")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error opening mobile data panel", e)
            
            // Fallback: open network settings
            val settingsIntent = Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(settingsIntent)
            
            Log.d(TAG, "Opened network settings as fallback due to error")
        }
    }
}
