/*
 * Shows a home-screen widget that reports whether the device's Wi‑Fi hotspot is on and, when
 * tapped, opens the system tethering settings. Every redraw goes through updateHotspotWidget. It
 * probes the hotspot state by reflection, sets the icon, tint, status line and text, and wires a
 * tap broadcast back to this provider. onReceive sends that tap to openTetherSettings and
 * schedules delayed redraws so the widget can pick up a state the user changed there. Connectivity
 * broadcasts and update requests also trigger redraws. Ratio preferences are applied before
 * drawing and removed when widgets are deleted.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.annotation.SuppressLint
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
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

/**
 * The provider keeps no fields between broadcasts, so each redraw reads the hotspot state afresh
 * from system services.
 */
class Hotspot1 : AppWidgetProvider() {
    
    companion object {
        private const val TAG = "HOTSPOT1"
        /**
         * Only this class builds and matches this action string: updateHotspotWidget puts it on
         * the tap intent and onReceive checks for it.
         */
        private const val ACTION_TOGGLE_HOTSPOT = "com.evviro.i.widgets.pack.ACTION_TOGGLE_HOTSPOT1"
        /**
         * Delay in milliseconds before openTetherSettings asks every widget to refresh, so 2000L
         * runs that refresh two seconds after the settings screen is launched.
         */
        private const val UPDATE_DELAY_MS = 2000L

        /**
         * Compared with the integer returned by the reflective getWifiApState call, and any other
         * value counts as off.
         */
        private const val WIFI_AP_STATE_ENABLED = 13

        /**
         * Sends one ACTION_APPWIDGET_UPDATE broadcast per placed widget, each carrying a
         * one-element id array, so onReceive sends each through onUpdate separately. With no
         * placed widgets nothing is sent. Errors are logged rather than thrown, so a Handler
         * callback that calls this does not crash.
         */
        fun refreshAllWidgets(context: Context) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val widgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(context, Hotspot1::class.java)
                )
                
                Log.d(TAG, "Manually refreshing ${widgetIds.size} ${TAG} widgets")
                
                widgetIds.forEach { appWidgetId ->
                    val intent = Intent(context, Hotspot1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    }
                    context.sendBroadcast(intent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing widgets", e)
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private fun detectHotspotStateLegacyAndroid(context: Context): Boolean {
        val appContext = context.applicationContext
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        
        try {
            val method = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
            method.isAccessible = true
            return method.invoke(wifiManager) as Boolean
        } catch (e: Exception) {
            Log.e(TAG, "Error checking hotspot state on older Android", e)
            return false
        }
    }

    /**
     * Tries three framework methods in turn, looked up by name through reflection, and returns
     * true as soon as one reports an active hotspot. Each probe has its own catch, so a missing or
     * blocked method only moves on to the next. The first two probes can only return true early;
     * the third decides the final answer whenever it runs without throwing.
     */
    @SuppressLint("MissingPermission")
    private fun detectHotspotStateModernAndroid(context: Context): Boolean {
        val appContext = context.applicationContext
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        
        try {
            try {
                val method = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
                method.isAccessible = true
                // A false result here does not end detection; the later probes still run.
                if (method.invoke(wifiManager) as Boolean) {
                    return true
                }
            } catch (e: Exception) {
                Log.d(TAG, "Method isWifiApEnabled not available, trying next method")
            }

            try {
                val method = connectivityManager.javaClass.getDeclaredMethod("getTetheredIfaces")
                method.isAccessible = true
                val ifaces = method.invoke(connectivityManager) as Array<*>
                // Any non-empty result counts as on, whatever produced the tethered interfaces.
                if (ifaces.isNotEmpty()) {
                    return true
                }
            } catch (e: Exception) {
                Log.d(TAG, "Method getTetheredIfaces not available, trying next method")
            }

            try {
                val method = wifiManager.javaClass.getDeclaredMethod("getWifiApState")
                method.isAccessible = true
                val state = method.invoke(wifiManager) as Int
                // When this call succeeds its comparison is returned directly, so any state other
                // than 13 yields false with no further probing.
                return state == WIFI_AP_STATE_ENABLED
            } catch (e: Exception) {
                Log.d(TAG, "Method getWifiApState not available")
            }

            // Reached only when the getWifiApState probe throws.
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Error in hotspot detection methods", e)
            return false
        }
    }

    /**
     * Turns any exception from detection into "off", so a drawing pass never fails because the
     * state could not be read.
     */
    private fun isHotspotEnabled(context: Context): Boolean {
        return try {
            detectHotspotStateModernAndroid(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking hotspot state", e)
            false
        }
    }

    /**
     * Opens the tethering screen by its action string and does not switch the hotspot itself.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context is not an activity. If the launch
     * throws, wireless settings open instead. Only the success path posts a refresh of all widgets
     * on the main looper after UPDATE_DELAY_MS.
     */
    private fun openTetherSettings(context: Context) {
        try {

            Log.d(TAG, "Attempting to toggle Hotspot")

            val intent = Intent().apply {
                action = "android.settings.TETHER_SETTINGS"
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)

            Log.d(TAG, "Opening tethering settings")

            // Schedule a delayed widget update after toggling
            Handler(Looper.getMainLooper()).postDelayed({
                refreshAllWidgets(context)
            }, UPDATE_DELAY_MS)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error opening tethering settings", e)
            
            try {
                val fallbackIntent = Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallbackIntent)
                Log.d(TAG, "Opened wireless settings as fallback")
            } catch (e2: Exception) {
                Log.e(TAG, "Error opening wireless settings", e2)
            }
        }
    }

    /**
     * Builds a new RemoteViews for one widget on each call and pushes it with updateAppWidget, so
     * every visual element must be set again here each time. The ratio preference is applied to
     * the root first, then the state-dependent icon, tint and status line, then the text, and last
     * the tap intent.
     */
    private fun updateHotspotWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_global_settings_layout1)

            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId , R.id.widget_root)

            val isEnabled = isHotspotEnabled(context)

            Log.d(TAG, "Current Hotspot state: enabled: ${isEnabled}")

            val stateText = if (isEnabled) {

                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_hotspot_on)

                // RemoteViews calls setColorFilter on the icon view by name, tinting it green
                // while the hotspot is on.
                views.setInt(R.id.settings_icon, "setColorFilter",
                    ContextCompat.getColor(context, R.color.widget_accent_green))

                // The progress bar serves as a status line with a maximum of 100: full at 100 when
                // on, empty at 0 when off, and false keeps it determinate.
                views.setProgressBar(R.id.status_line, 100, 100, false)
                "On"

            } else {

                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_hotspot_off)

                views.setInt(R.id.settings_icon, "setColorFilter",
                    ContextCompat.getColor(context, R.color.widget_text))

                views.setProgressBar(R.id.status_line, 100, 0, false)

                "Off"

            }

            SettingsTextBitmapFactory.applyStatusAndState(context, views, "Hotspot", stateText)

            val toggleIntent = Intent(context, Hotspot1::class.java).apply {
                action = ACTION_TOGGLE_HOTSPOT
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // Using the widget id as the request code gives each widget its own PendingIntent, so
            // FLAG_UPDATE_CURRENT replaces only that widget's extras. Android 12 and later require
            // a mutability flag such as FLAG_IMMUTABLE.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // The whole root view is the tap target.
            views.setOnClickPendingIntent(R.id.widget_root, togglePendingIntent)
            
            appWidgetManager.updateAppWidget(appWidgetId, views)
            
            Log.d(TAG, "Widget $appWidgetId updated successfully with Hotspot ${if(isEnabled) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Apply pending ratio preferences before redrawing
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Each id is redrawn on its own; updateHotspotWidget catches its own errors, so one
        // failing widget does not stop the rest.
        appWidgetIds.forEach { appWidgetId ->
            updateHotspotWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // Redraws when the host reports new options, since the layout ratio is applied per widget
        // during each redraw.
        updateHotspotWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First ${TAG} widget enabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Last ${TAG} widget disabled")
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops the stored ratio entries for the deleted ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class first handles the standard widget broadcasts; the when below adds this
        // provider's own handling.
        super.onReceive(context, intent)
        
        Log.d(TAG, "onReceive: ${intent.action}")
        
        when (intent.action) {
            ACTION_TOGGLE_HOTSPOT -> {
                // A tap intent without an id extra yields INVALID_APPWIDGET_ID, and the tap is
                // then ignored.
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    openTetherSettings(context)

                    // Refresh this widget shortly after opening the settings screen
                    Handler(Looper.getMainLooper()).postDelayed({
                        // This one-widget redraw after 1000 ms comes on top of the all-widget
                        // refresh that openTetherSettings posts after 2000 ms.
                        updateHotspotWidget(context, AppWidgetManager.getInstance(context), appWidgetId)
                    }, 1000L)
                }
            }
            // Each of these system broadcasts redraws every placed Hotspot1 widget, with the ids
            // taken from AppWidgetHelper.
            WifiManager.WIFI_STATE_CHANGED_ACTION, 
            ConnectivityManager.CONNECTIVITY_ACTION,
            Intent.ACTION_AIRPLANE_MODE_CHANGED -> {

                Log.d(TAG, "Connectivity state changed, updating widgets")

                val appWidgetManager = AppWidgetManager.getInstance(context)
                val widgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Hotspot1::class.java)
                widgetIds.forEach { appWidgetId ->
                    updateHotspotWidget(context, appWidgetManager, appWidgetId)
                }
            }

            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {

                Log.d(TAG, "Widget update requested")

                // Handles the broadcasts sent by refreshAllWidgets; a missing id array means
                // nothing is redrawn.
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        }
    }
}
