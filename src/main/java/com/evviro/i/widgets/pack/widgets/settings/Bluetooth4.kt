/*
 * Draws a home-screen widget that shows whether the Bluetooth adapter is on and opens the system
 * Bluetooth settings screen when tapped. Every redraw goes through updateWidget, which builds a
 * fresh RemoteViews from the adapter state and pushes it for one widget ID. That method is reached
 * from onUpdate (after pending ratio preferences are applied), from options changes, and from
 * onReceive for the tap action or an update broadcast. A tap sends the toggle broadcast back to
 * this provider, which opens settings and redraws every instance. Enabling the first instance
 * starts ConnectivityMonitorService, and deleting instances drops their stored ratios.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Bluetooth4 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsBluetooth"
        /**
         * onReceive compares against this string exactly, so the value set on the tap intent in
         * updateWidget and the value checked in onReceive must stay the same.
         */
        private const val ACTION_TOGGLE_BLUETOOTH = "com.evviro.i.widgets.pack.ACTION_TOGGLE_BLUETOOTH"
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        // Rebuilds the whole view for this ID, so the state, tap action and ratio are all redrawn
        // in one pass; the newOptions bundle itself is not read here.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops the stored ratio entries for the removed IDs after the framework has done its own
        // handling, so preferences do not outlive their widgets.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled")
        super.onDisabled(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting Connectivity monitor service")

        val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            // startForegroundService can throw when a background service start is not allowed. The
            // failure is only logged, so enabling the widget still completes.
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Connectivity monitor service", e)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action
        Log.d(TAG, "Received action: $action")

        // The tap broadcast carries no widget ID, so this branch looks up every instance of this
        // provider and redraws them all; with no instances placed, nothing is redrawn.
        if (action == ACTION_TOGGLE_BLUETOOTH) {
            Log.d(TAG, "Toggling Bluetooth")
            openBluetoothSettings(context)

            val appWidgetManager = AppWidgetManager.getInstance(context)
            val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Bluetooth4::class.java))
            if (widgetIds.isNotEmpty()) {
                Log.d(TAG, "Updating ${widgetIds.size} widgets after toggle")
                onUpdate(context, appWidgetManager, widgetIds)
            }
        } else if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
            // A missing extra or an empty array skips the redraw entirely.
            val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (widgetIds != null && widgetIds.isNotEmpty()) {
                Log.d(TAG, "Updating ${widgetIds.size} widgets from update request")
                val appWidgetManager = AppWidgetManager.getInstance(context)
                onUpdate(context, appWidgetManager, widgetIds)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        
        // Apply any pending ratio preferences first
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Any exception is logged and swallowed, so one failing ID does not stop the loop in onUpdate
     * from drawing the remaining IDs.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout)
            
            // Apply user's saved ratio preference
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1
            )
            
            // setScaleX and setScaleY set an absolute scale, so repeated redraws keep the icon at
            // 80% instead of shrinking it further each time.
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)
            
            val bluetoothAdapter = (context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            // A device without an adapter yields null and is drawn as off, the same as a disabled
            // adapter.
            val isBluetoothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled
            
            Log.d(TAG, "Current Bluetooth state: ${if (isBluetoothEnabled) "ON" else "OFF"}")
            
            // Each branch sets both the icon and the container background, so a redraw after a
            // state change replaces both rather than leaving one from the old state.
            if (isBluetoothEnabled) {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_bluetooth_on)
                views.setInt(R.id.widget_container, "setBackgroundResource", R.drawable.widget_background_on)
            } else {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_bluetooth_off)
                views.setInt(R.id.widget_container, "setBackgroundResource", R.drawable.widget_background)
            }
            
            val intent = Intent(context, Bluetooth4::class.java)
            intent.action = ACTION_TOGGLE_BLUETOOTH
            
            // Request code 0 with the same explicit intent gives every instance one shared
            // PendingIntent; FLAG_UPDATE_CURRENT reuses it, and FLAG_IMMUTABLE stops the sender
            // from altering the intent.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
            
            // Replaces the widget's whole view with these RemoteViews, so anything not set above
            // falls back to the layout's defaults.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Bluetooth ${if (isBluetoothEnabled) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * This only opens the system Bluetooth screen and never changes the adapter
     * state. The redraw that follows therefore shows the state at tap time.
     */
    private fun openBluetoothSettings(context: Context) {
        try {
            Log.d(TAG, "Attempting to toggle Bluetooth")
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Log.d(TAG, "Opening Bluetooth settings for Android 12+")
        } catch (e: Exception) {
            Log.e(TAG, "Error toggling Bluetooth", e)

            try {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                Log.d(TAG, "Opened Bluetooth settings as fallback due to error")
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to open Bluetooth settings as fallback", ex)
            }
        }
    }
}
