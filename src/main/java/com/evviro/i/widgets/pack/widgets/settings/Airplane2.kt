/*
 * Draws a second airplane-mode widget style: a capsule with a label and an icon, whose background
 * drawable marks the airplane mode state read from Settings.Global. A tap sends one shared
 * broadcast, which opens the system Airplane Mode settings and then redraws every placed instance.
 * The first placed instance starts ConnectivityMonitorService in the foreground. The last removed
 * one stops it, unless AppWidgetHelper reports other placed widgets. Update broadcasts carrying
 * widget IDs go to onUpdate, which applies pending ratio preferences and redraws each widget
 * through updateWidget.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class Airplane2 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsAirplane2"
        /**
         * This differs from the Airplane1 action, so taps on one style never match the other's
         * handler.
         */
        private const val ACTION_TOGGLE_AIRPLANE = "com.evviro.i.widgets.pack.ACTION_TOGGLE_AIRPLANE2"
    }

    /**
     * getInt with a default does not throw for a missing setting, so an absent value reads as 0
     * and returns false; any other failure is logged and also reported as off.
     */
    private fun isAirplaneModeEnabled(context: Context): Boolean {
        return try {
            val airplaneModeSetting = Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON,
                0
            )
            airplaneModeSetting == 1
        } catch (e: Exception) {
            Log.e(TAG, "Error checking airplane mode state", e)
            false
        }
    }

    private fun openAirplaneModeSettings(context: Context) {
        try {
            // The receiver context has no activity task of its own, so a new task is required.
            val intent = Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)

            Log.d(TAG, "Opening Airplane Mode settings")
            Toast.makeText(context, "Opening Airplane Mode settings", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open airplane mode settings", e)
            // Unlike the success path, this toast tells the user that the screen could not open.
            Toast.makeText(context, "Failed to open Airplane Mode settings", Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")

            // Each call builds a new RemoteViews, so every setting below is applied again in full
            // on every redraw.
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout3)

            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId, R.id.widget_root
            )

            val textView = "Airplane mode"
            views.setTextViewText(R.id.widget_text, textView)

            // The icon is scaled to 80% on both axes at every redraw; the scale does not build up,
            // because the views start fresh each time.
            views.setFloat(R.id.widget_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.widget_icon, "setScaleY", 0.8f)

            val isAirplaneMode = isAirplaneModeEnabled(context)
            Log.d(TAG, "Current Airplane Mode state: $isAirplaneMode")

            // Both branches set the same icon. Only the background shows the state:
            // widget_background_on when on, widget_background when off.
            if (isAirplaneMode) {
                Log.d(TAG, "Setting Airplane Mode icon to ON state")
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_airplane_on)

                Log.d(TAG, "Setting widget background to accent capsule")
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_on)

            } else {
                Log.d(TAG, "Setting Airplane Mode icon to OFF state")
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_airplane_on)

                Log.d(TAG, "Setting widget background to default capsule")
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background)
            }

            val intent = Intent(context, Airplane2::class.java).apply {
                action = ACTION_TOGGLE_AIRPLANE
            }
            // Request code 0 and no extras give every instance the same PendingIntent, so a tap on
            // any instance is handled alike and refreshes all of them in onReceive.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Airplane Mode ${if (isAirplaneMode) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        // Redraws so the ratio preference is applied again after a resize.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        // onDisabled runs once, when the last instance is removed. The service is stopped before
        // the superclass call, unless tiles of other providers in this package remain.
        Log.d(TAG, "Last widget instance disabled, stopping Airplane Mode monitor service")

        val intent = Intent(context, ConnectivityMonitorService::class.java)
        // Errors, including any from the hasPlacedWidgets check, are only logged, so
        // super.onDisabled below still runs.
        try {
            if (!AppWidgetHelper.hasPlacedWidgets(context)) {
                context.stopService(intent)
                Log.d(TAG, "Airplane Mode monitor service stopped successfully")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping Airplane Mode monitor service", e)
        }

        super.onDisabled(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting Airplane Mode monitor service")

        val intent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            // The service is started in the foreground; if the system refuses the start, the
            // exception is caught and logged and enabling carries on.
            context.startForegroundService(intent)
            Log.d(TAG, "Airplane Mode monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Airplane Mode monitor service", e)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        val action = intent.action
        Log.d(TAG, "Received action: $action")

        if (action == ACTION_TOGGLE_AIRPLANE) {
            Log.d(TAG, "Opening Airplane Mode settings")
            // The redraw below runs at once, not after a delay as in Airplane1, so it reads
            // whatever state Settings.Global holds at the moment of the tap.
            openAirplaneModeSettings(context)

            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, Airplane2::class.java)
            // Every placed Airplane2 instance is redrawn, not only the tapped one, because the tap
            // intent carries no ID.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

            if (appWidgetIds.isNotEmpty()) {
                Log.d(TAG, "Updating ${appWidgetIds.size} widgets after toggle")
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
        else if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            Log.d(TAG, "Received widget update request, possibly from AirplaneMonitorService")
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            // Null or empty ID arrays are ignored, so no empty onUpdate pass runs.
            if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                val appWidgetManager = AppWidgetManager.getInstance(context)
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Pending ratio preferences are applied to these IDs before any widget in the loop is
        // drawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
