/*
 * Renders a home-screen widget that shows whether the Wi-Fi hotspot appears to be on; a tap opens
 * the tethering settings screen rather than switching the hotspot itself. Taps arrive as a private
 * broadcast in onReceive, which opens settings and schedules one redraw of every instance two
 * seconds later. System update requests, lifecycle callbacks and option changes also lead to
 * updateWidget. updateWidget probes the hotspot state through reflective calls on WifiManager and
 * ConnectivityManager, picks an icon and background from the result, and replaces each widget's
 * whole view tree. The class keeps no instance state, so the companion can redraw through a
 * throwaway instance.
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

class Hotspot2 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsHotspot2"
        /**
         * Custom action set on the explicit tap intent built in updateWidget and matched in
         * onReceive; sharing one constant keeps the sender and the receiver in step.
         */
        private const val ACTION_TOGGLE_HOTSPOT = "com.evviro.i.widgets.pack.ACTION_TOGGLE_HOTSPOT2"
        /**
         * Delay in milliseconds before the redraw that follows a tap: 2000L is two seconds.
         */
        private const val UPDATE_DELAY_MS = 2000L

        /**
         * Value that the reflective getWifiApState result is compared with; only an exact match
         * counts as enabled.
         */
        private const val WIFI_AP_STATE_ENABLED = 13

        /**
         * Redraws every placed instance of this provider by asking AppWidgetManager for the ids
         * bound to the Hotspot2 component. With no ids it does nothing; otherwise it runs onUpdate
         * on a new instance, which behaves the same because the provider holds no per-instance
         * fields.
         */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, Hotspot2::class.java)
            val widgetIds = appWidgetManager.getAppWidgetIds(componentName)

            if (widgetIds.isNotEmpty()) {
                Hotspot2().onUpdate(context, appWidgetManager, widgetIds)
            }
        }
    }

    /**
     * Sends the tap action and update broadcasts to their handlers, then passes the intent to the
     * superclass, which dispatches the standard callbacks such as onEnabled and onDeleted.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive: $action")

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

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Runs once for the whole batch of ids, before the loop, so every updateWidget call below
        // comes after it.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Each id is drawn on its own; updateWidget catches its own exceptions, so one failing
        // widget does not stop the rest.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        
        // Start the Connectivity monitor service when the first widget is added
        Log.d(TAG, "First widget instance enabled, starting Connectivity monitor service")
        val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            // startForegroundService exists from API 26; any exception is logged and swallowed, so
            // adding the widget still completes.
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Connectivity monitor service", e)
        }
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled")
        super.onDisabled(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Hands the same deleted ids to WidgetRatioPreferences after the superclass has processed
        // the deletion.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Handles a tap. Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK
     * because there is no calling task. If launching the tethering screen throws, for example when
     * no activity handles that action, the catch opens the general wireless settings instead.
     */
    private fun handleToggleHotspot(context: Context) {
        try {
            Log.d(TAG, "Attempting to toggle Hotspot")

            // Open tethering settings so the user can toggle the hotspot there
            val intent = Intent().apply {
                action = "android.settings.TETHER_SETTINGS"
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Toast.makeText(context, "Please toggle the Hotspot in settings", Toast.LENGTH_SHORT).show()
            // Posts one redraw of all instances to the main looper after UPDATE_DELAY_MS; nothing
            // here redraws again if the user changes the hotspot later.
            Handler(Looper.getMainLooper()).postDelayed({
                updateAllWidgets(context)
            }, UPDATE_DELAY_MS)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening tethering settings", e)
            val fallbackIntent = Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(fallbackIntent)
            Log.d(TAG, "Opened wireless settings as fallback due to error")
        }
    }

    /**
     * Uses the ids in EXTRA_APPWIDGET_IDS when that array is present and non-empty; a null or
     * empty array falls back to updateAllWidgets, which looks up every placed instance.
     */
    private fun handleWidgetUpdate(context: Context, intent: Intent) {
        Log.d(TAG, "Received widget update request")
        val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
        if (widgetIds != null && widgetIds.isNotEmpty()) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            Log.d(TAG, "Updating ${widgetIds.size} widgets from update request")
            onUpdate(context, appWidgetManager, widgetIds)
        } else {
            updateAllWidgets(context)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        // Redraws only the id whose options changed, before the superclass call.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Tries three reflective probes in order and returns true at the first that reports the
     * hotspot on. A probe that throws is logged and skipped; this includes getDeclaredMethod
     * finding no such method on the manager's exact runtime class, or a result of an unexpected
     * type. Example: isWifiApEnabled returns false and getTetheredIfaces returns an empty array,
     * but getWifiApState returns WIFI_AP_STATE_ENABLED, so the result is true.
     */
    private fun detectHotspotStateModernAndroid(context: Context): Boolean {
        val connectivityManager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        try {
            try {
                val isWifiApEnabledMethod = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
                // isAccessible lets the reflective call reach a method that is not public.
                isWifiApEnabledMethod.isAccessible = true
                val isEnabled = isWifiApEnabledMethod.invoke(wifiManager) as Boolean
                if (isEnabled) {
                    return true
                }
            } catch (e: Exception) {
                Log.d(TAG, "Method isWifiApEnabled not available, trying next method")
            }

            try {
                // Any non-empty array counts as on; the interfaces themselves are not inspected.
                val getTetheredIfacesMethod = connectivityManager.javaClass.getDeclaredMethod("getTetheredIfaces")
                getTetheredIfacesMethod.isAccessible = true
                val ifaces = getTetheredIfacesMethod.invoke(connectivityManager) as Array<*>
                if (ifaces.isNotEmpty()) {
                    return true
                }
            } catch (e: Exception) {
                Log.d(TAG, "Method getTetheredIfaces not available, trying next method")
            }

            try {
                val getWifiApStateMethod = wifiManager.javaClass.getDeclaredMethod("getWifiApState")
                getWifiApStateMethod.isAccessible = true
                val state = getWifiApStateMethod.invoke(wifiManager) as Int
                // This last probe decides the result either way once the call succeeds, so only
                // its exception reaches the final return false.
                return state == WIFI_AP_STATE_ENABLED
            } catch (e: Exception) {
                Log.d(TAG, "Method getWifiApState not available")
            }

            return false
        } catch (e: Exception) {
            Log.e(TAG, "Error in hotspot detection methods", e)
            return false
        }
    }

    private fun detectHotspotStateLegacyAndroid(context: Context): Boolean {
        val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        try {
            val isWifiApEnabledMethod = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
            isWifiApEnabledMethod.isAccessible = true
            return isWifiApEnabledMethod.invoke(wifiManager) as Boolean
        } catch (e: Exception) {
            Log.e(TAG, "Error checking hotspot state on older Android", e)
            return false
        }
    }

    /**
     * Called by updateWidget; any exception that escapes the probes yields false, so the widget
     * then shows the off state.
     */
    private fun isHotspotEnabled(context: Context): Boolean {
        return try {
            detectHotspotStateModernAndroid(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking hotspot state", e)
            false
        }
    }

    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        try {
            // A fresh RemoteViews is built on every redraw and updateAppWidget replaces the
            // previous one wholesale, so the text, the icons and the click handler must all be set
            // here each time.
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout3)

            // Receives the manager, the id and the widget_root view id, and runs before the text
            // and icons are set.
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root
            )

            views.setTextViewText(R.id.widget_text, "Hotspot")

            // Scales the icon to 80% on both axes through RemoteViews' reflective setters.
            views.setFloat(R.id.widget_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.widget_icon, "setScaleY", 0.8f)

            val isEnabled = isHotspotEnabled(context)
            Log.d(TAG, "Current Hotspot state: $isEnabled")

            // Example: a detected hotspot gives ic_hotspot_on over widget_background_on; otherwise
            // ic_hotspot_off over widget_background.
            val iconRes = if (isEnabled) R.drawable.ic_hotspot_on else R.drawable.ic_hotspot_off
            val backgroundRes = if (isEnabled) R.drawable.widget_background_on else R.drawable.widget_background

            views.setImageViewResource(R.id.widget_icon, iconRes)
            views.setImageViewResource(R.id.widget_background, backgroundRes)

            val toggleIntent = Intent(context, Hotspot2::class.java).apply {
                action = ACTION_TOGGLE_HOTSPOT
            }

            // Request code 0 and an intent without extras mean every instance shares one
            // PendingIntent that FLAG_UPDATE_CURRENT reuses. Android 12 and later require an
            // explicit mutability flag, here FLAG_IMMUTABLE.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The whole widget root is the tap target.
            views.setOnClickPendingIntent(R.id.widget_root, togglePendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)

            Log.d(TAG, "Widget $appWidgetId updated successfully with Hotspot ${if (isEnabled) "ON" else "OFF"}")
        } catch (e: Exception) {
            // Failures are only logged, so the widget keeps whatever views it last received.
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
