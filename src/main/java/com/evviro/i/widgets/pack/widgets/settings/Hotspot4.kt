/*
 * Shows a home-screen widget whose icon and background reflect whether the device's Wi-Fi hotspot
 * or tethering is active. Tapping it opens the system tethering settings instead of switching the
 * hotspot directly. Every redraw goes through onUpdate, which first applies pending ratio
 * preferences and then builds a fresh RemoteViews per widget in updateWidget, reading the state
 * through several reflective probes. A tap arrives as a private broadcast in onReceive, which
 * opens settings, shows a hint and schedules a redraw of all instances two seconds later, because
 * the state changes in another screen. The provider keeps no instance state, so the companion can
 * drive updates from a new instance.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Hotspot4 : AppWidgetProvider() {
    companion object {
        private const val TAG = "WidgetSettingsHotspot"
        private const val ACTION_TOGGLE_HOTSPOT = "com.evviro.i.widgets.pack.ACTION_TOGGLE_HOTSPOT"
        /**
         * Delay before the hotspot state is read again after the settings screen opens. The user
         * changes the state there, so a redraw right after the tap would still show the old state.
         */
        private const val UPDATE_DELAY_MS = 2000L

        // Constants for WifiManager state
        private const val WIFI_AP_STATE_ENABLED = 13

        /** Refreshes every placed Hotspot4 widget. */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val provider = Hotspot4::class.java
            val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, provider))
            if (widgetIds.isNotEmpty()) {
                // Builds a throwaway provider and calls onUpdate directly instead of broadcasting,
                // which works because the class holds no fields. With no placed widgets the id
                // array is empty and nothing runs.
                Hotspot4().apply { onUpdate(context, appWidgetManager, widgetIds) }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive: $action")

        // Only the two actions below are handled here. super.onReceive is still called afterwards
        // for every action, including these two, so the base class dispatches its own lifecycle
        // callbacks.
        when (action) {
            ACTION_TOGGLE_HOTSPOT -> {
                handleToggleHotspot(context)
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                handleWidgetUpdate(context, intent)
            }
        }

        super.onReceive(context, intent)
    }

    private fun handleToggleHotspot(context: Context) {
        try {
            Log.d(TAG, "Attempting to toggle Hotspot")

            // Open the tethering settings instead of direct toggle
            val intent = Intent().apply {
                // The tethering settings screen is opened with a raw action string.
                // FLAG_ACTIVITY_NEW_TASK is needed because a broadcast receiver context has no
                // task to start an activity in.
                action = "android.settings.TETHER_SETTINGS"
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)

            Toast.makeText(context, "Please toggle the Hotspot in settings", Toast.LENGTH_SHORT).show()

            // The handler is tied to the main looper, so the refresh runs on the main thread after
            // UPDATE_DELAY_MS, long after this receiver call has returned. Only the successful
            // path schedules it; the fallback below opens wireless settings without a later
            // refresh.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ updateAllWidgets(context) }, UPDATE_DELAY_MS)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening tethering settings", e)
            // Fall back to general wireless settings if tethering settings fail
            val fallbackIntent = Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(fallbackIntent)
            Log.d(TAG, "Opened wireless settings as fallback due to error")
        }
    }

    private fun handleWidgetUpdate(context: Context, intent: Intent) {
        Log.d(TAG, "Received widget update request")
        val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)

        // A null or empty id list is treated as a request to refresh everything through
        // updateAllWidgets, rather than being ignored.
        if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
            Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
            onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
        } else {
            updateAllWidgets(context)
        }
    }

    /**
     * Any exception from detection collapses to false, so the widget draws as off when the state
     * cannot be read.
     */
    private fun isHotspotEnabled(context: Context): Boolean {
        try {
            return detectHotspotStateModernAndroid(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking hotspot state", e)
            return false
        }
    }

    private fun detectHotspotStateLegacyAndroid(context: Context): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        try {
            val method = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
            method.isAccessible = true
            return method.invoke(wifiManager) as Boolean
        } catch (e: Exception) {
            Log.e(TAG, "Error checking hotspot state on older Android", e)
        }

        return false
    }

    /**
     * Runs three reflective probes in order and returns true at the first that reports an active
     * hotspot: isWifiApEnabled on WifiManager, then a non-empty getTetheredIfaces array on
     * ConnectivityManager, then getWifiApState equal to WIFI_AP_STATE_ENABLED. A probe that is
     * missing, inaccessible or returns an unexpected type throws, is logged at debug level and
     * falls through to the next one; a false or empty answer also falls through. For example,
     * isWifiApEnabled false plus one tethered interface gives true, and all three failing gives
     * false.
     */
    private fun detectHotspotStateModernAndroid(context: Context): Boolean {
        val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        try {
            // Try to use isWifiApEnabled method which still works on many devices
            try {
                val isWifiApEnabledMethod = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
                isWifiApEnabledMethod.isAccessible = true
                val isEnabled = isWifiApEnabledMethod.invoke(wifiManager) as Boolean
                if (isEnabled) {
                    return true
                }
            } catch (e: Exception) {
                Log.d(TAG, "Method isWifiApEnabled not available, trying next method")
            }

            // Try with getTetheredIfaces
            try {
                val getTetheredIfacesMethod = connectivityManager.javaClass.getDeclaredMethod("getTetheredIfaces")
                getTetheredIfacesMethod.isAccessible = true
                val tetherIfaces = getTetheredIfacesMethod.invoke(connectivityManager) as Array<*>
                // Any tethered interface counts, not only Wi-Fi ones, so another kind of tethering
                // on its own also draws the widget as on.
                if (tetherIfaces.isNotEmpty()) {
                    return true
                }
            } catch (e: Exception) {
                Log.d(TAG, "Method getTetheredIfaces not available, trying next method")
            }

            // Try with getWifiApState
            try {
                val getWifiApStateMethod = wifiManager.javaClass.getDeclaredMethod("getWifiApState")
                getWifiApStateMethod.isAccessible = true
                val state = getWifiApStateMethod.invoke(wifiManager) as Int
                if (state == WIFI_AP_STATE_ENABLED) {
                    return true
                }
            } catch (e: Exception) {
                Log.d(TAG, "Method getWifiApState not available")
            }

            // No available method found
            return false

        } catch (e: Exception) {
            Log.e(TAG, "Error in hotspot detection methods", e)
            return false
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // The whole view is built from scratch on each call, because the RemoteViews sent with
            // updateAppWidget replace the previous ones, so every setting below must be applied
            // again each time.
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout)

            // Apply user's aspect ratio preference to ALL widgets
            WidgetRatioUtils.applyUserPreference(
                context = context,
                views = views,
                appWidgetManager = appWidgetManager,
                appWidgetId = appWidgetId,
                targetView = R.id.widget_root,
                aspectRatio = WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1
            )

            // Shrinks the icon to 80% of its laid-out size on both axes.
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)

            // Update widget appearance based on Hotspot state
            val isHotspotOn = isHotspotEnabled(context)
            Log.d(TAG, "Current Hotspot state: $isHotspotOn")

            val iconResource = if (isHotspotOn) R.drawable.ic_hotspot_on else R.drawable.ic_hotspot_off
            val backgroundResource = if (isHotspotOn) R.drawable.widget_background_on else R.drawable.widget_background

            // Apply changes to RemoteViews
            views.setImageViewResource(R.id.settings_icon, iconResource)
            views.setInt(R.id.widget_container, "setBackgroundResource", backgroundResource)

            // Set the click intent to toggle Hotspot
            val intent = Intent(context, Hotspot4::class.java).apply {
                action = ACTION_TOGGLE_HOTSPOT
            }
            // Request code 0 and an intent with no extras give one PendingIntent shared by all
            // instances. That is enough because a tap does not depend on which widget was pressed.
            // FLAG_IMMUTABLE keeps the holder of the PendingIntent from changing the intent.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            // Apply changes to the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Hotspot ${if(isHotspotOn) "ON" else "OFF"}")

        } catch (e: Exception) {
            // Failures are logged and swallowed so that one failing widget does not stop the loop
            // in onUpdate for the rest.
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * Entry point for every redraw, whether it comes from the system, from handleWidgetUpdate or
     * from updateAllWidgets. Pending ratios are applied for the whole batch before any widget is
     * drawn.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // First, apply any pending ratios
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Then update all widgets with their current state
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
        // Redraws only this widget whenever its size options change.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // This is called when the first widget is created
        Log.d(TAG, "First widget instance enabled, starting Connectivity monitor service")

        // The service is started only here, when the first instance appears. Later instances do
        // not start it again.
        val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            // startForegroundService can throw, for example when the app is in the background on
            // Android 12 and later. The widget still works without the service.
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Connectivity monitor service", e)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clean up ratio preferences for deleted widgets
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        // This is called when the last widget is deleted
        Log.d(TAG, "Last widget instance disabled")
        super.onDisabled(context)
    }
}
