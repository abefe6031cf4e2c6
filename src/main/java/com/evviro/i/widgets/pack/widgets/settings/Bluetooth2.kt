/*
 * A home-screen tile shows whether Bluetooth is enabled and opens the system Bluetooth settings
 * screen when tapped. Each redraw builds RemoteViews from a layout, applies the stored size ratio,
 * swaps both icon and background drawables by adapter state, and attaches a broadcast
 * PendingIntent that returns to this provider's onReceive. onUpdate applies pending ratios and
 * then redraws each id, and onReceive also turns ACTION_APPWIDGET_UPDATE broadcasts that carry ids
 * into onUpdate calls. onEnabled starts ConnectivityMonitorService, onDisabled stops it only when
 * AppWidgetHelper reports no placed tiles remain, and onDeleted drops stored ratios.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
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
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class Bluetooth2 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsBluetooth2"
        /**
         * Set as the tap intent's action in updateWidget and compared in onReceive; it differs
         * from the Bluetooth3 constant.
         */
        private const val ACTION_TOGGLE_BLUETOOTH = "com.evviro.i.widgets.pack.ACTION_TOGGLE_BLUETOOTH2"
    }

    /**
     * Maps adapter state constants to log labels, and any other value prints as, for example,
     * "UNKNOWN(99)"; updateWidget only passes STATE_ON or STATE_OFF, so the other branches are not
     * reached from this class.
     */
    private fun getBluetoothStateString(state: Int): String {
        return when (state) {
            BluetoothAdapter.STATE_ON -> "ON"
            BluetoothAdapter.STATE_OFF -> "OFF"
            BluetoothAdapter.STATE_TURNING_ON -> "TURNING ON"
            BluetoothAdapter.STATE_TURNING_OFF -> "TURNING OFF"
            else -> "UNKNOWN($state)"
        }
    }

    /**
     * Rebuilds the complete tile for one id and pushes it, and every exception is caught and
     * logged, so a failed redraw skips updateAppWidget, keeps the previous view and does not stop
     * the loop in onUpdate.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")

            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout3)

            // Apply global ratio using centralized utility
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            views.setTextViewText(R.id.widget_text, "Bluetooth")
            // Shrinks the icon to 80 percent on both axes, and it is set again on every redraw
            // because a new RemoteViews starts with no actions.
            views.setFloat(R.id.widget_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.widget_icon, "setScaleY", 0.8f)

            // Check Bluetooth state
            val bluetoothManager = context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // The adapter is null on devices without Bluetooth; the safe call then yields null,
            // and "== true" turns that into false, so the tile draws OFF.
            val bluetoothAdapter = bluetoothManager.adapter
            val isEnabled = bluetoothAdapter?.isEnabled == true
            // The state is reduced to ON or OFF only: isEnabled is true only in STATE_ON, so an
            // adapter that is turning on is drawn as OFF until a later redraw.
            val bluetoothState = if (isEnabled) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF

            Log.d(TAG, "Current Bluetooth state: $bluetoothState (${getBluetoothStateString(bluetoothState)}), enabled: $isEnabled")

            // Set icon based on Bluetooth state
            val isOn = isEnabled

            // The icon and the background capsule are swapped together, so the two always show the
            // same state.
            if (isOn) {
                Log.d(TAG, "Setting Bluetooth icon to ON state")
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_bluetooth_on)
                Log.d(TAG, "Setting widget background to accent capsule")
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_on)
            } else {
                Log.d(TAG, "Setting Bluetooth icon to OFF state")
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_bluetooth_off)
                Log.d(TAG, "Setting widget background to default capsule")
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background)
            }

            // Set click listener using PendingIntent.getBroadcast
            val intent = Intent(context, Bluetooth2::class.java).apply {
                action = ACTION_TOGGLE_BLUETOOTH
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Request code 0 with the same component and action gives every tile of this provider
            // one shared PendingIntent, which FLAG_UPDATE_CURRENT reuses; the intent carries no
            // widget id, so onReceive cannot tell which tile was tapped.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
            // The click target is the root view that the ratio was applied to, so the whole tile
            // is tappable.
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Bluetooth ${if (isOn) "ON" else "OFF"}")

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * Pending ratios are applied first and then every id is redrawn in turn; an empty array
     * redraws nothing.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Apply any pending widget ratios
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * A resize or other option change triggers a full redraw before the base class is told.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")

        // Update this widget when options change (like resize)
        updateWidget(context, appWidgetManager, appWidgetId)

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * super.onReceive runs first, so the standard widget broadcasts still reach onUpdate,
     * onDeleted, onEnabled and onDisabled before the custom checks below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive: $action")

        super.onReceive(context, intent)

        // A tap does not change the Bluetooth state itself; it only launches the system settings
        // screen, and FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
        // Activity.
        if (ACTION_TOGGLE_BLUETOOTH == action) {
            try {
                Log.d(TAG, "Attempting to toggle Bluetooth")

                // Open the Bluetooth settings screen
                val settingsIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(settingsIntent)
                Log.d(TAG, "Opening Bluetooth settings for Android 12+")

            } catch (e: Exception) {
                Log.e(TAG, "Error toggling Bluetooth", e)
                // Fallback: Open Bluetooth settings on any error
                val settingsIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(settingsIntent)
                    Log.d(TAG, "Opened Bluetooth settings as fallback due to error")
                } catch (e2: Exception) {
                    Log.e(TAG, "Could not open Bluetooth settings", e2)
                }
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE == action) {
            // Handle widget update requests
            Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
            val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            // A null or empty id array is ignored, so nothing is redrawn.
            if (widgetIds != null && widgetIds.isNotEmpty()) {
                Log.d(TAG, "Updating ${widgetIds.size} widgets from update request")
                val appWidgetManager = AppWidgetManager.getInstance(context)
                onUpdate(context, appWidgetManager, widgetIds)
            }
        }
    }

    /**
     * Called when the first instance of this provider is placed, and the service start follows the
     * base call.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Start the Connectivity monitor service when the first widget is added to the home screen.
        Log.d(TAG, "First widget instance enabled, starting Connectivity monitor service")
        val intent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            // Starting a service from the background can throw on Android 12 and later. The failure
            // is only logged, and the tiles still draw without the monitor.
            context.startForegroundService(intent)
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Connectivity monitor service", e)
        }
    }

    override fun onDisabled(context: Context) {
        // The monitor service is shared with the other tiles of the package, so it is stopped only
        // when AppWidgetHelper finds no placed widget; both paths still end with the base call.
        if (AppWidgetHelper.hasPlacedWidgets(context)) {
            Log.d(TAG, "Last widget instance disabled, other tiles still use the Connectivity monitor service")
            super.onDisabled(context)
            return
        }
        Log.d(TAG, "Last widget instance disabled, stopping Connectivity monitor service")
        // Stop the Connectivity monitor service when no tile of this package remains on the home screen.
        val intent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            context.stopService(intent)
            Log.d(TAG, "Connectivity monitor service stopped successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping Connectivity monitor service", e)
        }
        super.onDisabled(context)
    }

    /**
     * Stored ratios for the removed ids are dropped after the base call, so a later tile that
     * reuses an id does not inherit an old ratio.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)

        // Clean up widget preferences for deleted widgets using centralized utility
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }
}
