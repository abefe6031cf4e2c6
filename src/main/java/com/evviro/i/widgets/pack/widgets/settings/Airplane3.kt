/*
 * Renders an airplane-mode tile for each placed instance and handles the tap broadcast that the
 * tile sends back to itself. updateWidget is the one rendering path. It builds fresh RemoteViews,
 * applies the stored ratio, reads the global AIRPLANE_MODE_ON flag, tints the icon to match and
 * wires the tap. onUpdate, onAppWidgetOptionsChanged and both branches of onReceive all end in
 * updateWidget, so any change to the tile's look belongs there. A tap never changes the setting
 * itself; it opens the system settings screen and redraws every instance of this provider from the
 * value read at that moment.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

/**
 * Widget provider for an airplane-mode tile. It shows the current state and opens the system
 * Airplane Mode settings on tap. The first instance starts a connectivity service and the last one
 * stops it, unless tiles of other providers in this package remain.
 */
class Airplane3 : AppWidgetProvider() {
    
    companion object {
        /**
         * Compared in onReceive with the action of the tap intent built in updateWidget; the
         * string differs from the one Airplane4 uses.
         */
        private const val ACTION_TOGGLE_AIRPLANE = "com.evviro.i.widgets.pack.ACTION_TOGGLE_AIRPLANE_3"
        private const val TAG = "WidgetSettingsAirplane3"
    }

    /**
     * A missing setting falls back to 0 and so counts as off. Any error while reading is logged
     * and also reported as off, so a failed read never stops rendering.
     */
    private fun isAirplaneModeEnabled(context: Context): Boolean {
        return try {
            Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON,
                0
            ) == 1
        } catch (e: Exception) {
            Log.e(TAG, "Error checking airplane mode state", e)
            false
        }
    }

    /**
     * NEW_TASK is needed because the context here comes from a broadcast receiver, not an
     * activity. A failure to start the screen is caught and shown as a toast instead of escaping
     * from onReceive.
     */
    private fun openAirplaneModeSettings(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            
            Log.d(TAG, "Opening Airplane Mode settings")
            Toast.makeText(context, "Opening Airplane Mode settings", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open airplane mode settings", e)
            Toast.makeText(context, "Failed to open Airplane Mode settings", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Renders one instance: ratio on widget_container, shrunken icon, state tint and tap action,
     * then pushes the views. Any exception is logged and the instance keeps whatever it showed
     * before.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout2)
            
            // Apply user-defined aspect ratio
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_container
            )
            
            // Shrinks the icon to 80% on both axes, so a 48dp icon is drawn about 38.4dp across.
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)
            
            val isAirplaneModeOn = isAirplaneModeEnabled(context)
            
            Log.d(TAG, "Current Airplane Mode state: $isAirplaneModeOn")
            
            // Both branches set the same drawable, so only the colour filter tells the states
            // apart: the green accent when the flag is 1, the text colour otherwise.
            if (isAirplaneModeOn) {
                Log.d(TAG, "Setting Airplane Mode icon to ON state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_airplane_on)
                views.setInt(R.id.settings_icon, "setColorFilter", 
                    ContextCompat.getColor(context, R.color.widget_accent_green))
            } else {
                Log.d(TAG, "Setting Airplane Mode icon to OFF state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_airplane_on)
                views.setInt(R.id.settings_icon, "setColorFilter", 
                    ContextCompat.getColor(context, R.color.widget_text))
            }
            
            // An explicit intent to this provider, so the broadcast arrives in this class's
            // onReceive and is told apart there by its action.
            val toggleIntent = Intent(context, Airplane3::class.java).apply {
                action = ACTION_TOGGLE_AIRPLANE
            }
            // Request code 0 and an intent without a widget id give every instance the same
            // PendingIntent, so a tap on any of them sends one shared broadcast. FLAG_IMMUTABLE is
            // required on Android 12 and later, and FLAG_UPDATE_CURRENT reuses an existing match
            // in place.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            views.setOnClickPendingIntent(R.id.widget_container, togglePendingIntent)
            
            // Replaces the instance's whole view, which is why each call sets every property again
            // rather than only what changed.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Airplane Mode ${if (isAirplaneModeOn) "ON" else "OFF"}")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Runs before the render loop, so whatever pending ratios it applies are in place when
        // updateWidget calls applyUserPreference for each id.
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
        // Re-renders after a resize or option change, so the ratio is applied against the new
        // options.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops the stored ratios of the deleted instances; with an empty array there is nothing
        // to remove.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        Log.d(TAG, "Cleaned up preferences for ${appWidgetIds.size} deleted widgets")
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting connectivity monitor service")
        
        val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
        // startForegroundService can throw when the app may not start a service from the
        // background. The catch keeps enabling the widget from failing.
        try {
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting connectivity monitor service", e)
        }
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled, stopping connectivity monitor service")
        
        val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            // The service is stopped only when the helper reports no placed widgets; otherwise it
            // keeps running for the tiles left. super.onDisabled runs after this check.
            if (!AppWidgetHelper.hasPlacedWidgets(context)) {
                context.stopService(serviceIntent)
                Log.d(TAG, "Connectivity monitor service stopped successfully")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping connectivity monitor service", e)
        }
        
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class handles the standard widget broadcasts first; the checks below add this
        // provider's tap action and update requests.
        super.onReceive(context, intent)
        
        Log.d(TAG, "Received action: ${intent.action}")
        
        // The redraw happens right after the settings screen opens, so it shows the state from
        // before the user changes anything there.
        if (intent.action == ACTION_TOGGLE_AIRPLANE) {
            Log.d(TAG, "Opening Airplane Mode settings")
            openAirplaneModeSettings(context)
            
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Ids are looked up here because the shared tap intent carries none; with no placed
            // instance nothing is redrawn.
            val widgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Airplane3::class.java)
            
            if (widgetIds.isNotEmpty()) {
                Log.d(TAG, "Updating ${widgetIds.size} widgets after toggle")
                onUpdate(context, appWidgetManager, widgetIds)
            }
        } else if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            Log.d(TAG, "Received widget update request, possibly from AirplaneMonitorService")
            // The ids come from the broadcast extra; a missing or empty array skips the update.
            val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (widgetIds != null && widgetIds.isNotEmpty()) {
                Log.d(TAG, "Updating ${widgetIds.size} widgets from update request")
                val appWidgetManager = AppWidgetManager.getInstance(context)
                onUpdate(context, appWidgetManager, widgetIds)
            }
        }
    }
}
