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
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * DND tile variant that shows state by tinting the icon instead of swapping the background. A tap
 * opens the system DND screen, with Sound settings as a fallback.
 */
class DND3 : AppWidgetProvider() {
    
    companion object {
        private const val TAG = "WidgetSettingsDND3"
        /**
         * Must stay different from DND2's action, because each provider reacts only to its own
         * string.
         */
        private const val ACTION_TOGGLE_DND = "com.evviro.i.widgets.pack.ACTION_TOGGLE_DND_3"
    }

    /**
     * Opens the DND settings on a toggle action and handles widget update requests for the DND3 widget.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d(TAG, "onReceive: $action")
        // The base class handles the standard widget broadcasts. The custom toggle action passes
        // through it and is matched below.
        super.onReceive(context, intent)
        if (ACTION_TOGGLE_DND == action) {
            try {
                Log.d(TAG, "Attempting to toggle DND")
                // The zen mode settings action is not part of the public SDK constants
                val intent = Intent("android.settings.ZEN_MODE_SETTINGS").apply {
                    // Needed to start an activity from a broadcast receiver context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                Log.d(TAG, "Opening DND settings")
            } catch (e: Exception) {
                // Reached when no activity resolves the zen mode action, so the user gets Sound
                // settings instead.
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
            // A null or empty id array means no widget is re-rendered.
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
        
        // Applied for the whole batch before any instance is drawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
    
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Failures are logged per widget. The rest of the batch still renders, and the failed
        // widget keeps its last views.
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            
            // Create RemoteViews and apply user preference
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout2)
            
            // Apply user's preferred size/ratio
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_container)

            // Set appropriate scale factors for settings widget
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            // Together with setScaleX above, this draws the icon at 80% of its laid-out size.
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)
            
            val currentDNDState = getCurrentDNDState(context)
            val isEnabled = isDNDEnabled(currentDNDState)
            
            Log.d(TAG, "Current DND state: $currentDNDState (${getDNDStateString(currentDNDState)}), enabled: $isEnabled")
            
            // Both branches load the same drawable. Only the tint marks the state: accent green
            // when on, the text color when off.
            if (isEnabled) {
                Log.d(TAG, "Setting DND icon to ON state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_dnd_on)
                // The color is read from the context on every render, so a theme or configuration
                // change shows up on the next update.
                views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_accent_green))
            } else {
                Log.d(TAG, "Setting DND icon to OFF state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_dnd_on)
                views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_text))
            }
            
            // Set up click functionality
            val intent = Intent(context, DND3::class.java).apply {
                action = ACTION_TOGGLE_DND
            }
            
            // Request code 0 and an identical intent make every instance share this PendingIntent.
            // The tap does the same thing whichever widget is pressed. FLAG_IMMUTABLE is mandatory
            // when targeting Android 12 or later.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The tap target is the same root view that gets the ratio preference.
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
            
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
        // Treats every filter except ALL as on, including UNKNOWN, which the system reports when
        // the value is unavailable.
        return dndState != NotificationManager.INTERRUPTION_FILTER_ALL
    }
    
    /**
     * Log labels only. Values outside the known constants keep their number in the label.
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
        // Refreshes this single widget. Pending ratio preferences are not applied first, as they
        // are in onUpdate.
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
            // Can throw on Android 12 and later if the app is in the background. The catch logs the
            // error so the enable callback still completes.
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
        // Only ratios stored for the deleted ids are removed.
        super.onDeleted(context, appWidgetIds)
        
        // Clean up preferences
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        Log.d(TAG, "Cleaned up preferences for ${appWidgetIds.size} deleted widgets")
    }
}
