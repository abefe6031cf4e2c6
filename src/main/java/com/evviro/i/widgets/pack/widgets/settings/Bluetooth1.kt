/*
 * Draws a Bluetooth status widget with an on/off icon, a tint, a full or empty status line and
 * status text, and a tap that opens the system Bluetooth settings rather than switching the radio.
 * Every redraw goes through updateWidget, which reads the adapter state at that moment.
 * refreshAllWidgets and the tap handler both lead back to it; refreshAllWidgets does so by
 * broadcasting ACTION_APPWIDGET_UPDATE, which onReceive routes to onUpdate. The first placed
 * widget starts ConnectivityMonitorService in the foreground, and removing the last one may stop
 * it. Aspect-ratio preferences are applied before drawing and removed on delete.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class Bluetooth1 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsBluetooth"
        /**
         * Shared by the tap intent built in updateWidget and the matching branch in onReceive.
         */
        private const val ACTION_TOGGLE_BLUETOOTH = "com.evviro.i.widgets.pack.ACTION_TOGGLE_BLUETOOTH"

        /**
         * Sends one update broadcast per placed widget, each carrying a one-element id array;
         * three placed widgets give three broadcasts, and none placed sends nothing. Any failure
         * is logged, so callers never see an exception.
         */
        fun refreshAllWidgets(context: Context) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, Bluetooth1::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                Log.d(TAG, "Manually refreshing ${appWidgetIds.size} Bluetooth widgets")
                for (appWidgetId in appWidgetIds) {
                    val updateIntent = Intent(context, Bluetooth1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    }
                    // Each broadcast comes back through onReceive's ACTION_APPWIDGET_UPDATE branch
                    // and redraws only its own widget.
                    context.sendBroadcast(updateIntent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing widgets", e)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Runs before any widget is drawn, so whatever it applies to these ids is in place when
        // updateWidget reads their ratio.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Resizing delivers this callback, and the widget is redrawn straight away to follow the new
     * options.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clean up preferences for deleted widgets
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * startForegroundService can throw when the app may not start background services, as from
     * Android 12. The failure is logged and the widget still draws without the monitor.
     */
    override fun onEnabled(context: Context) {
        // 1st widget created
        super.onEnabled(context)
        Log.d(TAG, "First Bluetooth widget enabled, starting Connectivity monitor service")
        val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Connectivity monitor service", e)
        }
    }

    /**
     * The monitor service is stopped before super, unless widgets of other providers in this
     * package remain. stopService on a service that is not running returns false rather than throwing.
     */
    override fun onDisabled(context: Context) {
        // Last widget removed
        Log.d(TAG, "Last Bluetooth widget disabled, stopping Connectivity monitor service")
        val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            // hasPlacedWidgets decides whether the shared monitor keeps running. An exception from
            // it or from stopService lands in the catch, and super still runs afterwards.
            if (AppWidgetHelper.hasPlacedWidgets(context)) {
                Log.d(TAG, "Other widgets remain, keeping Connectivity monitor service running")
            } else {
                context.stopService(serviceIntent)
                Log.d(TAG, "Connectivity monitor service stopped successfully")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping Connectivity monitor service", e)
        }
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first, so the framework's standard widget callbacks are dispatched before the
        // actions below are matched.
        super.onReceive(context, intent)

        Log.d(TAG, "onReceive: ${intent.action}")
        val action = intent.action

        when (action) {
            ACTION_TOGGLE_BLUETOOTH -> {
                // A tap intent without the extra yields INVALID_APPWIDGET_ID, and such a tap is
                // ignored entirely.
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // Open Bluetooth settings
                    openBluetoothSettings(context)

                    // Update widget after a delay
                    val handler = Handler(Looper.getMainLooper())
                    // The redraw runs 500 ms later on the main thread and covers only the tapped
                    // widget, using whatever state Bluetooth has reached by then.
                    handler.postDelayed({
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        updateWidget(context, appWidgetManager, appWidgetId)
                    }, 500)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A null id array is skipped. An empty one reaches onUpdate, whose loop then draws
                // nothing.
                if (appWidgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        }
    }

    /**
     * Rebuilds the whole widget from the live adapter state and pushes it in one updateAppWidget
     * call. Any exception is logged, and the widget then keeps its previous look.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_global_settings_layout1).apply {
                // No ratio argument is passed here, so applyUserPreference falls back to its own
                // declared default, unlike the landscape 2:1 default Autorotate4 passes.
                WidgetRatioUtils.applyUserPreference(
                    context,
                    this,
                    appWidgetManager,
                    appWidgetId,
                    R.id.widget_root
                )
            }

            // Check current Bluetooth state
            val bluetoothManager = context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // A device without an adapter gives null, and null == true is false, so it is drawn as
            // off.
            val isBluetoothOn = bluetoothManager.adapter?.isEnabled == true
            Log.d(TAG, "Current Bluetooth state: ${if (isBluetoothOn) "ON" else "OFF"}")

            // Update UI based on Bluetooth state
            if (isBluetoothOn) {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_bluetooth_on)
                // setInt calls setColorFilter by name with a resolved color int: the accent green
                // when on, the plain text color when off.
                views.setInt(R.id.settings_icon, "setColorFilter", context.getColor(R.color.widget_accent_green))
                val onText = "On"
                // With max 100, progress 100 fills the status line and 0 empties it; false keeps
                // the bar determinate.
                views.setProgressBar(R.id.status_line, 100, 100, false)
                SettingsTextBitmapFactory.applyStatusAndState(context, views, "Bluetooth", onText)
            } else {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_bluetooth_off)
                views.setInt(R.id.settings_icon, "setColorFilter", context.getColor(R.color.widget_text))
                val offText = "Off"
                views.setProgressBar(R.id.status_line, 100, 0, false)
                SettingsTextBitmapFactory.applyStatusAndState(context, views, "Bluetooth", offText)
            }

            // Set up click handling to open Bluetooth settings
            val toggleIntent = Intent(context, Bluetooth1::class.java).apply {
                action = ACTION_TOGGLE_BLUETOOTH
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // Using the widget id as request code keeps one PendingIntent per widget, so widgets
            // 12 and 15 each carry their own id extra. FLAG_UPDATE_CURRENT refreshes the extras
            // when a widget is redrawn.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The listener sits on widget_root, so a tap anywhere on the widget sends the toggle
            // broadcast.
            views.setOnClickPendingIntent(R.id.widget_root, togglePendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)

            Log.d(TAG, "Widget $appWidgetId updated successfully with Bluetooth ${if (isBluetoothOn) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * This only opens the Bluetooth settings screen. The catch retries the same intent, and a
     * second failure is logged.
     */
    private fun openBluetoothSettings(context: Context) {
        try {
            Log.d(TAG, "Attempting to toggle Bluetooth")

            // Open the system Bluetooth settings
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                // NEW_TASK is needed because the context of a broadcast receiver is not an
                // activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Log.d(TAG, "Opening Bluetooth settings for Android 12+")
        } catch (e: Exception) {
            Log.e(TAG, "Error toggling Bluetooth", e)
            // Fallback to settings
            val settingsIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(settingsIntent)
                Log.d(TAG, "Opened Bluetooth settings as fallback due to error")
            } catch (e2: Exception) {
                Log.e(TAG, "Error opening Bluetooth settings", e2)
            }
        }
    }

    /**
     * Maps an adapter state constant to a log label. STATE_TURNING_ON gives "TURNING ON", and an
     * unmatched value such as 99 gives "UNKNOWN(99)".
     */
    private fun getBluetoothStateString(state: Int): String {
        return when (state) {
            BluetoothAdapter.STATE_OFF -> "OFF"
            BluetoothAdapter.STATE_TURNING_ON -> "TURNING ON"
            BluetoothAdapter.STATE_ON -> "ON"
            BluetoothAdapter.STATE_TURNING_OFF -> "TURNING OFF"
            else -> "UNKNOWN($state)"
        }
    }
}
