/*
 * Draws a home-screen widget that shows whether Wi-Fi is on and opens the system internet panel
 * when tapped. Every redraw goes through updateWifiWidget, which reads WifiManager's state, sets
 * the icon, tint, status text and a progress bar, and installs a tap broadcast that carries the
 * widget id. onReceive handles that tap by opening a panel and redrawing the tapped instance one
 * second later. Wi-Fi, connectivity and airplane-mode broadcasts redraw every instance, and update
 * broadcasts, including those sent by refreshAllWidgets, go through onUpdate.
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
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Wifi1 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WIFI1"
        /**
         * Must match in both places it is used, the tap intent built in updateWifiWidget and the
         * branch in onReceive, or taps are ignored.
         */
        private const val ACTION_WIFI_TOGGLE = "com.evviro.i.widgets.pack.WIFI_TOGGLE"

        /**
         * Forces a redraw of every placed instance by sending one ACTION_APPWIDGET_UPDATE
         * broadcast per id, each with a one-element id array, which onReceive turns into an
         * onUpdate call. With no placed instances nothing is sent, and any failure is logged and
         * swallowed.
         */
        fun refreshAllWidgets(context: Context) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, Wifi1::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

                Log.d(TAG, "Manually refreshing ${appWidgetIds.size} ${TAG} widgets")

                appWidgetIds.forEach { appWidgetId ->
                    val updateIntent = Intent(context, Wifi1::class.java)
                    updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    context.sendBroadcast(updateIntent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing widgets", e)
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Runs before any instance is drawn, so whatever it stores for these ids is in place when
        // updateWifiWidget calls WidgetRatioUtils.applyUserPreference.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        appWidgetIds.forEach { appWidgetId ->
            updateWifiWidget(context, appWidgetManager, appWidgetId)
        }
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
        // Drops the stored ratio settings of removed instances so they do not outlive the widgets.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")

        when (intent.action) {
            ACTION_WIFI_TOGGLE -> {
                // A missing extra falls back to INVALID_APPWIDGET_ID, and such a broadcast is
                // ignored instead of redrawing an unknown widget.
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    openInternetPanel(context)
                    // The panel changes Wi-Fi asynchronously, so the redraw waits one second on
                    // the main looper to pick up the new state. A change that comes later is left
                    // to the state broadcasts handled below.
                    Handler(Looper.getMainLooper()).postDelayed({
                        updateWifiWidget(context, AppWidgetManager.getInstance(context), appWidgetId)
                    }, 1000) // 1 second delay
                }
            }

            WifiManager.WIFI_STATE_CHANGED_ACTION,
            ConnectivityManager.CONNECTIVITY_ACTION,
            Intent.ACTION_AIRPLANE_MODE_CHANGED -> {
                Log.d(TAG, "WiFi state changed, updating widgets")
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Redraws every placed instance, since these broadcasts carry no widget id.
                val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Wifi1::class.java))
                widgetIds.forEach { appWidgetId ->
                    updateWifiWidget(context, appWidgetManager, appWidgetId)
                }
            }

            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Widget update requested")
                // A missing id array is ignored, and an empty one reaches onUpdate and draws
                // nothing.
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null) {
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
                }
            }
        }
    }

    /**
     * Tries three screens in order: the internet connectivity panel, then the Wi-Fi panel, then
     * the full Wi-Fi settings, each only if starting the previous one threw.
     * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no activity task to start
     * into.
     */
    @Suppress("DEPRECATION")
    private fun openInternetPanel(context: Context) {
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
    }


    private fun updateWifiWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        try {
            // A fresh RemoteViews is built on every redraw, and updateAppWidget replaces the
            // previous views, so everything the widget shows must be set here.
            val views = RemoteViews(context.packageName, R.layout.widget_global_settings_layout1)

            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root
            )

            val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiState = wifiManager.wifiState
            // Only WIFI_STATE_ENABLED counts as on. ENABLING, DISABLING and UNKNOWN all draw the
            // off look; for example, state ENABLING gives "Off", the text tint and an empty bar.
            val isWifiEnabled = wifiState == WifiManager.WIFI_STATE_ENABLED

            Log.d(TAG, "Current WiFi state: $wifiState, enabled: $isWifiEnabled")

            val statusText: String

            if (isWifiEnabled) {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_wifi_on)
                views.setInt(
                    R.id.settings_icon,
                    "setColorFilter",
                    ContextCompat.getColor(context, R.color.widget_accent_green)
                )
                statusText = "On"
                // With a max of 100, progress 100 fills the line, and the off branch passes 0 to
                // empty it.
                views.setProgressBar(R.id.status_line, 100, 100, false)
            } else {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_wifi_off)
                views.setInt(
                    R.id.settings_icon,
                    "setColorFilter",
                    ContextCompat.getColor(context, R.color.widget_text)
                )
                statusText = "Off"
                views.setProgressBar(R.id.status_line, 100, 0, false)
            }

            SettingsTextBitmapFactory.applyStatusAndState(context, views, "Wi-Fi", statusText)

            val toggleIntent = Intent(context, Wifi1::class.java).apply {
                action = ACTION_WIFI_TOGGLE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // The request code is the widget id, so each instance keeps its own PendingIntent.
            // With a shared code, FLAG_UPDATE_CURRENT would overwrite the extra and every tap
            // would report the last drawn id. Newer Android requires the mutability flag to be
            // stated.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, togglePendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with WiFi ${if (isWifiEnabled) "ON" else "OFF"}")

        } catch (e: Exception) {
            // On any failure the instance keeps its previous look.
            Log.e(TAG, "Error updating widget", e)
        }
    }


    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Rebuilds the views when the host reports new options such as a resize, so the ratio
        // preference is applied again.
        updateWifiWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }
}
