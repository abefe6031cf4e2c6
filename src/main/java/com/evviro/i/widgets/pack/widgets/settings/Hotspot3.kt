/*
 * Drives a second hotspot widget style that tints its icon green when the Wi-Fi hotspot seems
 * active, and opens the tethering settings screen on tap instead of changing the hotspot. Taps and
 * update broadcasts enter through onReceive. A tap launches settings and queues one redraw of all
 * instances after two seconds, while update requests, lifecycle callbacks and option changes lead
 * to updateWidget. Each redraw probes the hotspot state through reflection on the Wi-Fi and
 * connectivity managers, then swaps the icon, sets its color filter and rewrites the full view
 * tree. With no instance fields, the companion can redraw everything through a newly created
 * provider.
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

import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Hotspot3 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsHotspot3"
        /**
         * Action string for this provider's tap intent; updateWidget sets it and onReceive
         * compares against it, so both read this one constant.
         */
        private const val ACTION_TOGGLE_HOTSPOT = "com.evviro.i.widgets.pack.ACTION_TOGGLE_HOTSPOT_3"
        /**
         * Milliseconds to wait after a tap before redrawing: 2000L equals two seconds.
         */
        private const val UPDATE_DELAY_MS = 2000L
        /**
         * Compared for exact equality with the reflective getWifiApState result; any other value
         * means not enabled.
         */
        private const val WIFI_AP_STATE_ENABLED = 13

        /**
         * Looks up every id bound to the Hotspot3 component and, if at least one exists, redraws
         * them through onUpdate on a fresh instance. An empty array skips the call entirely.
         */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, Hotspot3::class.java)
            val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
            if (widgetIds.isNotEmpty()) {
                Hotspot3().onUpdate(context, appWidgetManager, widgetIds)
            }
        }
    }

    /**
     * Dispatches custom taps and update broadcasts itself, then calls the superclass so the
     * standard widget callbacks still fire.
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
        // Called with the full id batch before any single widget is drawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // updateWidget traps its own exceptions, so a failure on one id leaves the others to be
        // drawn.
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
            // Requires API 26 or later; errors are logged and otherwise ignored so enabling the
            // widget is not interrupted.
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
        // Passes the deleted ids on after the superclass has handled the deletion.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        Log.d(TAG, "Cleaned up preferences for ${appWidgetIds.size} deleted widgets")
    }

    /**
     * Runs on each tap. FLAG_ACTIVITY_NEW_TASK is needed because a receiver has no activity task
     * to launch into. If the tethering screen cannot be started, the catch opens the wireless
     * settings screen instead.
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
            // A single delayed redraw on the main thread after UPDATE_DELAY_MS; later hotspot
            // changes are not picked up by this call.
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
     * Prefers the ids carried in EXTRA_APPWIDGET_IDS; when that extra is null or empty, it redraws
     * every placed instance through updateAllWidgets.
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
        // Rebuilds just this widget's views when its options change.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Checks three reflective sources in turn and returns true as soon as one reports the hotspot
     * active. A source that throws is logged and passed over; this covers getDeclaredMethod
     * missing on the manager's exact runtime class and a failed cast of the result. Example:
     * isWifiApEnabled returns false, getTetheredIfaces throws, and getWifiApState returns some
     * value other than WIFI_AP_STATE_ENABLED, so the method returns false.
     */
    private fun detectHotspotStateModernAndroid(context: Context): Boolean {
        val connectivityManager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        try {
            try {
                val isWifiApEnabledMethod = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
                // Making the method accessible allows invoking it even when it is not public.
                isWifiApEnabledMethod.isAccessible = true
                val isEnabled = isWifiApEnabledMethod.invoke(wifiManager) as Boolean
                if (isEnabled) {
                    return true
                }
            } catch (e: Exception) {
                Log.d(TAG, "Method isWifiApEnabled not available, trying next method")
            }

            try {
                val getTetheredIfacesMethod = connectivityManager.javaClass.getDeclaredMethod("getTetheredIfaces")
                getTetheredIfacesMethod.isAccessible = true
                // A non-empty array is enough to report on; its entries are never examined.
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
                // Once this call succeeds its comparison is the answer, so return false below is
                // reached only when all three probes fail to decide.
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
     * Used by updateWidget; if anything escapes the detection, the result is false and the off
     * icon and color are drawn.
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
            // Builds a new RemoteViews from widget_settings_global_layout2 on every redraw;
            // updateAppWidget then replaces the old views entirely, so the icon, tint and click
            // handler are set anew each time.
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout2)

            // Targets widget_container as the root view, matching the view that receives the click
            // handler below.
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_container
            )

            // Shrinks settings_icon to 80% horizontally and vertically.
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)

            val isEnabled = isHotspotEnabled(context)
            Log.d(TAG, "Current Hotspot state: $isEnabled")

            val iconRes = if (isEnabled) R.drawable.ic_hotspot_on else R.drawable.ic_hotspot_off
            views.setImageViewResource(R.id.settings_icon, iconRes)

            // ContextCompat.getColor resolves the resource to an ARGB int. Example: enabled gives
            // widget_accent_green, disabled gives widget_text, applied through the ImageView's
            // setColorFilter.
            val iconTintColor = ContextCompat.getColor(context,
                if (isEnabled) R.color.widget_accent_green else R.color.widget_text)
            views.setInt(R.id.settings_icon, "setColorFilter", iconTintColor)

            val toggleIntent = Intent(context, Hotspot3::class.java).apply {
                action = ACTION_TOGGLE_HOTSPOT
            }

            // All instances share this PendingIntent because the request code is always 0 and the
            // intent has no extras; FLAG_IMMUTABLE satisfies the mutability flag Android 12 and
            // later require.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // A tap anywhere on widget_container fires the toggle broadcast.
            views.setOnClickPendingIntent(R.id.widget_container, togglePendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)

            Log.d(TAG, "Widget $appWidgetId updated successfully with Hotspot ${if (isEnabled) "ON" else "OFF"}")
        } catch (e: Exception) {
            // The error is logged and the widget keeps its previous views.
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
