/*
 * Shows the device location switch as a widget whose background turns to an "on" drawable when
 * location is enabled, and opens the location settings screen when tapped. updateWidget renders
 * each id from the live LocationManager state and binds a broadcast aimed at this provider.
 * onReceive routes that broadcast to openLocationSettings and re-runs onUpdate for update
 * broadcasts that carry ids. Enabling the first instance starts ConnectivityMonitorService;
 * disabling the last stops it only if AppWidgetHelper finds no placed widgets. Ratio preferences
 * are applied before each batch and removed for deleted ids.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class Location4 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsLocation"
        private const val ACTION_TOGGLE_LOCATION = "com.evviro.i.widgets.pack.ACTION_TOGGLE_LOCATION"
    }

    /**
     * Ratio preferences for these ids are settled before any of them is drawn. Each id is then
     * rendered on its own, with errors contained inside updateWidget.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive: ${intent.action}")
        // The base class dispatches standard widget broadcasts to the lifecycle callbacks before
        // the action switch below runs.
        super.onReceive(context, intent)

        when (intent.action) {
            // Taps on any Location4 widget arrive here. The action string differs from the other
            // location provider's, so each provider's switch matches only its own clicks.
            ACTION_TOGGLE_LOCATION -> {
                openLocationSettings(context)
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // Null or empty id arrays are skipped, so an update broadcast without
                // EXTRA_APPWIDGET_IDS renders nothing.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
                }
            }
        }
    }

    /**
     * Runs when the first Location4 instance is placed. A failure to start the service is logged
     * and does not abort the callback.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting connectivity monitor service")

        try {
            // Start the ConnectivityMonitorService
            ConnectivityMonitorService.startService(context)
            Log.d(TAG, "Started ConnectivityMonitorService")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting ConnectivityMonitorService: ${e.message}")
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clears ratio preferences only for the ids just removed.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Runs when the last Location4 instance is removed. Whether the service stops depends on
     * areAnySettingsWidgetsActive, and the base implementation runs afterwards.
     */
    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled, checking if any settings widgets remain")

        // Only stop the service if no other settings widgets are active
        if (!areAnySettingsWidgetsActive(context)) {
            Log.d(TAG, "No settings widgets remain, stopping ConnectivityMonitorService")
            ConnectivityMonitorService.stopService(context)
        } else {
            Log.d(TAG, "Other settings widgets still active, keeping ConnectivityMonitorService running")
        }

        super.onDisabled(context)
    }

    /**
     * Returns false when the LocationManager is unavailable or the query throws, which renders the
     * widget in its off style.
     */
    private fun isLocationEnabled(context: Context): Boolean {
        return try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isEnabled = locationManager.isLocationEnabled
            isEnabled
        } catch (e: Exception) {
            Log.e(TAG, "Error checking location state", e)
            false
        }
    }

    /**
     * Every provider of this package counts, since they all share the service.
     */
    private fun areAnySettingsWidgetsActive(context: Context): Boolean =
        AppWidgetHelper.hasPlacedWidgets(context)

    /**
     * Launching an Activity from a receiver context requires FLAG_ACTIVITY_NEW_TASK. When the
     * location settings screen cannot be opened, the general settings screen is tried instead.
     */
    private fun openLocationSettings(context: Context) {
        try {
            Log.d(TAG, "Attempting to open location settings")

            // Open location settings directly
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Log.d(TAG, "Opening location settings")
        } catch (e: Exception) {
            Log.e(TAG, "Error opening location settings", e)
            // Fallback to general settings
            val fallbackIntent = Intent(Settings.ACTION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(fallbackIntent)
            Log.d(TAG, "Opened general settings as fallback due to error")
        }
    }

    /**
     * Produces a full replacement RemoteViews per id. The ratio is applied to widget_root with
     * LANDSCAPE_2_1 passed as the extra argument. State is shown by swapping the background of
     * widget_container, and the icon itself is not tinted.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout)

            // Apply user-defined aspect ratio
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1
            )

            // RemoteViews invokes View.setScaleX and View.setScaleY by name, shrinking the icon to
            // 80% on both axes.
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)

            // Get current Location state from system
            val isLocationOn = isLocationEnabled(context)
            Log.d(TAG, "Current Location state: $isLocationOn")

            // Set Location icon based on current state
            if (isLocationOn) {
                Log.d(TAG, "Setting Location icon to ON state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_location_on)
                // setBackgroundResource is invoked by name on widget_container. It uses
                // widget_background_on while location is enabled and widget_background otherwise,
                // and the icon drawable swaps alongside it.
                views.setInt(R.id.widget_container, "setBackgroundResource", R.drawable.widget_background_on)
            } else {
                Log.d(TAG, "Setting Location icon to OFF state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_location_off)
                views.setInt(R.id.widget_container, "setBackgroundResource", R.drawable.widget_background)
            }

            // Set click listener to toggle Location
            val intent = Intent(context, Location4::class.java).apply {
                // onReceive matches this action, so both must use ACTION_TOGGLE_LOCATION.
                action = ACTION_TOGGLE_LOCATION
            }
            // The intent has no extras and uses request code 0, so every Location4 instance
            // resolves to the same PendingIntent. The other location provider's intent differs in
            // component and action, so the two never overwrite each other. FLAG_IMMUTABLE meets
            // the explicit mutability requirement from Android 12 on.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            // This is reached only if no earlier step threw; otherwise the widget keeps its
            // previous views.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Location ${if (isLocationOn) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * Rebuilds this id on any options change, such as a resize, so the ratio step runs again.
     * newOptions itself is not read.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }
}
