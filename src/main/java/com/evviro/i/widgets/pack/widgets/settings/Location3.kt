/*
 * Drives a one-tap home-screen widget that shows whether device location is on and opens the
 * system location settings when tapped. Each render in updateWidget reads the live state from
 * LocationManager, picks the icon and its tint, and binds a broadcast back to this provider.
 * onReceive turns that broadcast into a settings launch and turns update broadcasts into onUpdate
 * calls. The lifecycle callbacks start ConnectivityMonitorService when the first instance appears
 * and stop it only when AppWidgetHelper reports no placed widgets. WidgetRatioPreferences is
 * applied for updated ids and cleared for deleted ones.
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
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class Location3 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsLocation3"
        private const val ACTION_TOGGLE_LOCATION = "com.evviro.i.widgets.pack.ACTION_TOGGLE_LOCATION_3"
    }

    /**
     * Pending ratio preferences are applied for the whole batch of ids before any widget is
     * rendered. Each id is then rebuilt on its own, and a failure in one updateWidget call is
     * caught there, so it does not stop the rest.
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
        // The base class runs first and dispatches the standard widget broadcasts (update,
        // deleted, enabled, disabled, options changed) to the matching callbacks before the action
        // checks below.
        super.onReceive(context, intent)

        when (intent.action) {
            // Only this provider's own action string reaches openLocationSettings. The explicit
            // component on the click intent already routes the broadcast here.
            ACTION_TOGGLE_LOCATION -> {
                openLocationSettings(context)
            }
            // An update broadcast with no EXTRA_APPWIDGET_IDS array, or an empty one, is ignored
            // here. Otherwise every listed id is re-rendered through onUpdate with a freshly
            // obtained AppWidgetManager.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
                }
            }
        }
    }

    /**
     * Runs when the first instance of this provider is placed. Any exception from starting the
     * service is logged and swallowed, so the enable callback still completes.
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

    /**
     * Only the ids just removed are passed on, so ratio cleanup is scoped to the deleted
     * instances.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        Log.d(TAG, "Cleaned up preferences for ${appWidgetIds.size} deleted widgets")
    }

    /**
     * Runs when the last instance of this provider is removed. The stop decision is delegated to
     * areAnySettingsWidgetsActive, and the base implementation is called after it.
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
     * Reads the system-wide location switch. Any failure yields false, so the widget renders the
     * OFF icon instead of failing the update. This includes a null system service making the cast
     * throw.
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
     * FLAG_ACTIVITY_NEW_TASK is needed because the context here belongs to a broadcast receiver,
     * not an Activity. If the location settings screen cannot be started, the general settings
     * screen is opened instead.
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
     * Builds a complete RemoteViews for one id and pushes it. Each push replaces the widget's
     * views, so every step here must be repeated on each render: ratio, icon scale, icon, tint and
     * click. On any exception nothing is pushed, and the widget keeps what it last showed.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout2)

            // Apply user-defined aspect ratio
            WidgetRatioUtils.applyUserPreference(
                context = context,
                views = views,
                appWidgetManager = appWidgetManager,
                appWidgetId = appWidgetId,
                targetView = R.id.widget_container
            )

            // RemoteViews calls View.setScaleX and View.setScaleY by name, shrinking the icon to
            // 80% of its laid-out size around its pivot.
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)

            // Get current Location state from system
            val isLocationOn = isLocationEnabled(context)
            Log.d(TAG, "Current Location state: $isLocationOn")

            // Set Location icon based on current state
            if (isLocationOn) {
                Log.d(TAG, "Setting Location icon to ON state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_location_on)
                // setColorFilter with a single color tints the drawable using SRC_ATOP, so its own
                // colors are replaced by the green accent here or by the text color in the off
                // branch.
                views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_accent_green))
            } else {
                Log.d(TAG, "Setting Location icon to OFF state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_location_off)
                views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_text))
            }

            // Set click listener to toggle Location
            val intent = Intent(context, Location3::class.java).apply {
                // onReceive matches on this exact string, so the two must stay equal.
                action = ACTION_TOGGLE_LOCATION
            }
            // Request code 0 and an identical intent mean every instance shares one PendingIntent.
            // The click carries no widget id, because openLocationSettings needs none.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The whole container is the tap target. FLAG_IMMUTABLE satisfies the explicit
            // mutability flag required from Android 12 on, and FLAG_UPDATE_CURRENT refreshes the
            // shared instance with the latest intent.
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            // Replaces the widget's entire view set with this one; nothing from a previous render
            // carries over.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Location ${if (isLocationOn) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * Options change on events such as a resize. newOptions is not read here; the widget is simply
     * rebuilt, so the ratio step runs again.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }
}
