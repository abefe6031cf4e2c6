/*
 * Shows device location state in a larger settings-style widget. A tap only opens the location
 * settings screen; it does not redraw the widget. Fresh state arrives through
 * ACTION_APPWIDGET_UPDATE broadcasts that onReceive passes to onUpdate, and from there to
 * updateWidget, which swaps the icon and background. The first instance starts
 * ConnectivityMonitorService. When the last instance is removed, the service is stopped only if
 * AppWidgetHelper reports that no placed widgets remain. Deleted IDs have their ratio preferences
 * removed.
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

class Location2 : AppWidgetProvider() {

    private val TAG = "WidgetSettingsLocation2"
    /**
     * This intent carries no widget ID, so every Location2 instance sends the same broadcast.
     */
    private val ACTION_TOGGLE_LOCATION = "com.evviro.i.widgets.pack.ACTION_TOGGLE_LOCATION2"

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting connectivity monitor service")

        // Start the service to monitor connectivity changes
        try {
            // A failure to start the service is only logged. The widget still works, but it then
            // gets no updates from this service.
            ConnectivityMonitorService.startService(context)
            Log.d(TAG, "Started ConnectivityMonitorService")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting ConnectivityMonitorService: ${e.message}")
        }
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled, checking if any settings widgets remain")

        // Only stop the service if no settings widgets are active
        if (!areAnySettingsWidgetsActive(context)) {
            Log.d(TAG, "No settings widgets remain, stopping ConnectivityMonitorService")
            ConnectivityMonitorService.stopService(context)
        } else {
            Log.d(TAG, "Other settings widgets still active, keeping ConnectivityMonitorService running")
        }

        super.onDisabled(context)
    }

    // Check if any settings widgets are currently active
    private fun areAnySettingsWidgetsActive(context: Context): Boolean =
        AppWidgetHelper.hasPlacedWidgets(context)

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Pending ratio preferences are applied to these IDs before any of them is rendered.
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
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        // Redraws on a resize or options change; newOptions itself is not read.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Stored ratios are removed only for the deleted IDs.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The action is read before super.onReceive runs; both calls use the same intent.
        val action = intent.action
        Log.d(TAG, "onReceive: $action")
        super.onReceive(context, intent)

        when (action) {
            // The widget is not redrawn after the tap, so it keeps its old state until the next
            // update broadcast.
            ACTION_TOGGLE_LOCATION -> {
                // Open location settings
                openLocationSettings(context)
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // Handle update request, possibly from ConnectivityMonitorService
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A missing or empty ID array is ignored, so a broadcast without targets causes no
                // work.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        }
    }

    /**
     * Rebuilds the full view set for one widget each time. Errors are logged per ID, so one
     * failure does not stop the rest of onUpdate.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")

            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout3)
            
            // Apply user's preferred ratio
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            // Set widget label to "Location"
            views.setTextViewText(R.id.widget_text, "Location")

            // Reduce icon size by 20% (scale to 0.8)
            views.setFloat(R.id.widget_icon, "setScaleX", 0.8f)
            // Both axes use the same 0.8 factor, so the icon keeps its aspect ratio.
            views.setFloat(R.id.widget_icon, "setScaleY", 0.8f)

            // Check current Location state using LocationManager
            val isLocationEnabled = isLocationEnabled(context)

            Log.d(TAG, "Current Location state: $isLocationEnabled")

            // The on state sets ic_location_on over widget_background_on. The off state sets
            // ic_location_off over the plain widget_background.
            if (isLocationEnabled) {
                Log.d(TAG, "Setting Location icon to ON state")
                // Location is ON
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_location_on)
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_on)
            } else {
                Log.d(TAG, "Setting Location icon to OFF state")
                // Location is OFF
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_location_off)
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background)
            }

            // Set up click intent to open location settings
            val locationIntent = Intent(context, Location2::class.java).apply {
                action = ACTION_TOGGLE_LOCATION
            }

            // Request code 0 is shared by all instances. That is enough here because the intent
            // has no per-widget data to keep apart.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                locationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            // Update widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Location ${if (isLocationEnabled) "ON" else "OFF"}")

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    private fun isLocationEnabled(context: Context): Boolean {
        return try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.isLocationEnabled
        } catch (e: Exception) {
            Log.e(TAG, "Error checking location state", e)
            // Any exception reads as location off, so the widget falls back to its off visuals.
            false
        }
    }

    private fun openLocationSettings(context: Context) {
        try {
            Log.d(TAG, "Attempting to open location settings")

            // Try to open location settings
            val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                // NEW_TASK is needed because a receiver context cannot start an activity in an
                // existing task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(locationIntent)

            Log.d(TAG, "Opening location settings")

        } catch (e: Exception) {
            Log.e(TAG, "Error opening location settings", e)
            // Fallback to general settings
            val settingsIntent = Intent(Settings.ACTION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(settingsIntent)
            Log.d(TAG, "Opened general settings as fallback due to error")
        }
    }
}
