/*
 * Shows on a home-screen widget whether mobile data is on by tinting a single icon, and opens the
 * system internet panel when tapped. All drawing goes through updateWidget. It reads the data
 * state, applies a green or text-colored tint and attaches a tap broadcast aimed back at this
 * provider. onUpdate, resizes and update broadcasts with widget IDs all reach it. The first
 * instance starts the connectivity monitor service that providers of the package share, and
 * removing the last instance stops it only when no provider still has instances.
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

import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class Data3 : AppWidgetProvider() {
    
    companion object {
        private const val TAG = "WidgetSettingsData3"
        /**
         * onReceive matches taps against this string, so the PendingIntent and the when branch
         * must agree; it also differs from the other providers' toggle actions.
         */
        private const val ACTION_TOGGLE_DATA = "com.evviro.i.widgets.pack.ACTION_TOGGLE_DATA_3"
        /**
         * The icon is scaled through view transforms about its pivot, so its layout bounds stay
         * the same.
         */
        private const val ICON_SCALE = 0.8f // Scale icon down to 80%
    }

    /**
     * True when any provider of this package, this one included, still has at least one placed
     * instance. An empty ID array counts as inactive.
     */
    private fun areAnySettingsWidgetsActive(context: Context): Boolean =
        AppWidgetHelper.hasPlacedWidgets(context)

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Runs once for the whole ID batch before any instance is rebuilt.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        
        // Update each widget
        for (appWidgetId in appWidgetIds) {
            // updateWidget catches its own errors, so one failing instance does not stop the rest
            // of the batch.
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
        // Only the removed IDs lose their stored ratios, and this happens after super has run.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        Log.d(TAG, "Cleaned up preferences for ${appWidgetIds.size} deleted widgets")
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting connectivity monitor service")

        // Start ConnectivityMonitorService
        try {
            // A failure is logged and swallowed so the widget is still placed; each update then
            // reads the state directly.
            ConnectivityMonitorService.Companion.startService(context)
            Log.d(TAG, "Started ConnectivityMonitorService")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting ConnectivityMonitorService: ${e.message}")
        }
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled, checking if any settings widgets remain")

        // Check if any of the settings widgets are still active
        if (!areAnySettingsWidgetsActive(context)) {
            Log.d(TAG, "No settings widgets remain, stopping ConnectivityMonitorService")
            // Other providers rely on the same service, so it is stopped only when no provider of
            // this package has instances.
            ConnectivityMonitorService.Companion.stopService(context)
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
        // A complete RemoteViews is built on each call, since updateAppWidget replaces the
        // instance's whole view. An exception anywhere skips that call and leaves the old view
        // shown.
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            
            // Get the RemoteViews for our widget
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout2)
            
            // Use shared ratio utility to apply user preference
            WidgetRatioUtils.applyUserPreference(
                context, 
                views, 
                appWidgetManager, 
                appWidgetId,
                R.id.widget_container
            )
            
            // Make icon smaller
            views.setFloat(R.id.settings_icon, "setScaleX", ICON_SCALE)
            views.setFloat(R.id.settings_icon, "setScaleY", ICON_SCALE)
            
            // Get current Mobile Data state
            val mobileDataEnabled = isMobileDataEnabled(context)
            Log.d(TAG, "Current Mobile Data state: $mobileDataEnabled")
            
            // Update appearance based on mobile data state
            updateWidgetAppearance(context, views, mobileDataEnabled)
            
            // Set up the click intent to toggle Mobile Data
            val intent = Intent(context, Data3::class.java).apply {
                action = ACTION_TOGGLE_DATA
            }
            // Request code 0, an explicit component and a fixed action make all instances share
            // one PendingIntent with no widget ID, so a tap on any instance is handled
            // identically. FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later
            // require, and FLAG_UPDATE_CURRENT reuses the existing PendingIntent.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
            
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
            // If this call throws, for instance a SecurityException when a needed permission is
            // missing, the connectivity check below answers instead.
            telephonyManager.isDataEnabled
        } catch (e: Exception) {
            Log.e(TAG, "Error checking mobile data state", e)
            // Fallback to ConnectivityManager if TelephonyManager fails
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // This answers true only when the active network is cellular. Data on while Wi-Fi is
            // connected gives false. No network gives a null activeNetwork, null capabilities and
            // false from the safe call. Exceptions here fall through to updateWidget's catch.
            val network = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }
    }
    
    private fun updateWidgetAppearance(context: Context, views: RemoteViews, isMobileDataEnabled: Boolean) {
        // Both branches use the same icon resource, so on and off differ only in the tint color.
        if (isMobileDataEnabled) {
            // Mobile Data is ON - Green icon
            Log.d(TAG, "Setting Data icon to ON state")
            views.setImageViewResource(R.id.settings_icon, R.drawable.ic_data_on)
            // ContextCompat resolves the color resource to an ARGB int, because setColorFilter
            // takes a color value rather than a resource ID.
            views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_accent_green))
        } else {
            // Mobile Data is OFF - text-colored icon
            Log.d(TAG, "Setting Data icon to OFF state")
            views.setImageViewResource(R.id.settings_icon, R.drawable.ic_data_on)
            views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_text))
        }
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive: $action")
        // super.onReceive dispatches the standard widget broadcasts to the lifecycle callbacks
        // before the custom actions below are compared.
        super.onReceive(context, intent)

        when {
            ACTION_TOGGLE_DATA == action -> {
                handleDataToggle(context)
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE == action -> {
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A null or empty ID array means no instance is refreshed.
                if (widgetIds != null && widgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${widgetIds.size} widgets from update request")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, widgetIds)
                }
            }
        }
    }
    
    /**
     * Mobile data is not switched here; only a system screen is opened. Nothing refreshes the
     * widget here, so the tint changes on a later update.
     */
    private fun handleDataToggle(context: Context) {
        try {
            Log.d(TAG, "Attempting to open mobile data quick settings panel")
            
            // Open the Internet connectivity panel
            val intent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY).apply {
                // NEW_TASK is required to start an activity from a receiver's context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Settings.Panel exists only from Android 10. If no activity handles the action,
            // startActivity throws and the catch opens network operator settings.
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
