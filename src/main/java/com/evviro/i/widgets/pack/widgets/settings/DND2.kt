package com.evviro.i.widgets.pack.widgets.settings

import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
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

/**
 * Home-screen tile that shows whether Do Not Disturb is active. A tap cannot change the mode; it
 * opens the system DND screen instead.
 */
class DND2 : AppWidgetProvider() {
    
    companion object {
        private const val TAG = "WidgetSettingsDND2"
        /**
         * onReceive compares against this exact string, which the click intent in updateWidget
         * sets. DND3 uses a different string, so each provider reacts only to its own taps.
         */
        private const val ACTION_TOGGLE_DND = "com.evviro.i.widgets.pack.ACTION_TOGGLE_DND2"
    }

    /**
     * Opens the DND settings on a toggle action and handles widget update requests for the DND2 widget.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive: $action")
        // The base class passes standard widget broadcasts (update, options, deleted, enabled) to
        // the overrides below. The custom toggle action is not one of them and falls through to
        // the checks here.
        super.onReceive(context, intent)
        if (ACTION_TOGGLE_DND == action) {
            try {
                Log.d(TAG, "Attempting to toggle DND")
                // The zen mode settings action is not part of the public SDK constants
                val intent = Intent("android.settings.ZEN_MODE_SETTINGS").apply {
                    // Required because a receiver context has no activity task to launch into.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                Log.d(TAG, "Opening DND settings")
            } catch (e: Exception) {
                // Reached when no activity handles the zen mode action, for example on a build
                // that lacks that screen.
                Log.e(TAG, "Error opening DND settings", e)
                
                // Provide fallback option for sound settings
                val fallbackIntent = Intent(Settings.ACTION_SOUND_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallbackIntent)
                Log.d(TAG, "Opened Sound settings as fallback due to error")
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE == action) {
            Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
            
            // Update the requested widgets
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            // A missing or empty id array leaves every widget unchanged.
            if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                val appWidgetManager = AppWidgetManager.getInstance(context)
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
    }
    
    /**
     * Updates the widget with current DND state and sets up toggle functionality.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        
        // Runs once for the whole batch, before any widget is rendered.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
    
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Errors are caught per widget. A failure leaves only that widget on its previous views,
        // and the loop in onUpdate goes on.
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout3)
            
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            
            views.setTextViewText(R.id.widget_text, "DND")

            // Shrinks the icon to 80% of its laid-out size on both axes.
            views.setFloat(R.id.widget_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.widget_icon, "setScaleY", 0.8f)
            
            val currentDNDState = getCurrentDNDState(context)
            val isEnabled = isDNDEnabled(currentDNDState)
            
            Log.d(TAG, "Current DND state: $currentDNDState (${getDNDStateString(currentDNDState)}), enabled: $isEnabled")
            
            // Both states use the same icon, so only the background drawable shows whether DND is
            // on.
            if (isEnabled) {
                Log.d(TAG, "Setting DND icon to ON state")
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_dnd_on)

                Log.d(TAG, "Setting widget background to accent capsule")
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_on)
            } else {
                Log.d(TAG, "Setting DND icon to OFF state")
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_dnd_on)

                Log.d(TAG, "Setting widget background to default capsule")
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background)
            }
            
            // Set up click functionality
            val intent = Intent(context, DND2::class.java).apply {
                action = ACTION_TOGGLE_DND
            }
            
            // All instances share one PendingIntent, since the request code (0) and the intent are
            // the same. That is enough because the action ignores which widget was tapped.
            // FLAG_IMMUTABLE is required when targeting Android 12 or later.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
            
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with DND ${if (isEnabled) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }
    
    private fun getCurrentDNDState(context: Context): Int {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return notificationManager.currentInterruptionFilter
    }
    
    private fun isDNDEnabled(dndState: Int): Boolean {
        // Any filter other than ALL counts as on: PRIORITY, ALARMS, NONE and UNKNOWN.
        return dndState != NotificationManager.INTERRUPTION_FILTER_ALL
    }
    
    /**
     * Used only for log output.
     */
    private fun getDNDStateString(dndState: Int): String {
        return when (dndState) {
            NotificationManager.INTERRUPTION_FILTER_ALL -> "OFF"
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "PRIORITY ONLY"
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> "ALARMS ONLY"
            NotificationManager.INTERRUPTION_FILTER_NONE -> "TOTAL SILENCE"
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> "UNKNOWN"
            else -> "UNKNOWN($dndState)"
        }
    }
    
    /**
     * Handles user manual resizing of the widget.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Re-renders only this widget. Unlike onUpdate, it does not apply pending ratio
        // preferences first.
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        
        // Refresh the widget when its size changes
        updateWidget(context, appWidgetManager, appWidgetId)
        
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }
    
    // This is called when the first widget instance is added to the home screen
    /**
     * Called when the first instance of this widget is added to the home screen.
     * Starts the connectivity monitor service.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting Connectivity monitor service")
        val intent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            // Starting a service while the app is in the background can throw on Android 12 and
            // later. The catch keeps that from breaking the enable callback.
            context.startForegroundService(intent)
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Connectivity monitor service", e)
        }
    }
    
    // This is called when the last widget instance is removed from the home screen
    /**
     * Called when the last instance of this widget is removed from the home screen.
     */
    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled")
        super.onDisabled(context)
    }
    
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drops stored ratios only for the removed ids, so other instances keep theirs.
        super.onDeleted(context, appWidgetIds)
        
        // Clean up preferences
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }
}
