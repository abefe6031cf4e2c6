/*
 * Shows the current ringer mode on each placed tile and changes it on tap. A tap broadcast carries
 * no widget id: onReceive changes the mode through toggleSoundMode, then asks AppWidgetHelper for
 * every id of this provider and re-renders them all through onUpdate, which reads the mode again
 * via isSilentMode. A foreground ConnectivityMonitorService is started when the first tile is
 * placed. Update broadcasts, whatever their sender, are routed to onUpdate as well.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.media.AudioManager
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

/**
 * Sound settings widget provider for the Settings & Actions Bar
 * Handles toggling between General mode and Vibrate mode
 */
class Sound2 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsSound2"
        /**
         * The tap intent built in updateWidget carries only this action, and onReceive matches on
         * it.
         */
        private const val ACTION_TOGGLE_SOUND = "com.evviro.i.widgets.pack.ACTION_TOGGLE_SOUND2"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Runs before the per-widget renders, so any ratio setting it stores is in place when
        // updateWidget applies the preference.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Update each widget instance
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops the stored ratio entries of the removed ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        // First widget instance added, start monitoring service
        super.onEnabled(context)

        Log.d(TAG, "First widget instance enabled, starting Connectivity monitor service")
        val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            // Start failures, such as the platform refusing a foreground-service start from the
            // background, are only logged. The tiles still render without the service.
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Connectivity monitor service", e)
        }
    }

    override fun onDisabled(context: Context) {
        // Last widget instance removed
        Log.d(TAG, "Last widget instance disabled")
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive dispatches the standard widget broadcasts, and a null action matches
        // neither branch below.
        super.onReceive(context, intent)
        val action = intent.action
        Log.d(TAG, "Received action: $action")

        when {
            action == ACTION_TOGGLE_SOUND -> {
                Log.d(TAG, "Toggling Sound Mode")
                // The mode is changed synchronously before rendering, so the tiles below already
                // show the new state unless toggleSoundMode fell back to opening a settings
                // screen.
                toggleSoundMode(context)

                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Every Sound2 tile is refreshed, not only the tapped one, since the tap intent
                // has no id. Nothing is done when no tiles are placed.
                val widgetIds = AppWidgetHelper.widgetIdsFor(context, appWidgetManager, Sound2::class.java)
                if (widgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${widgetIds.size} widgets after toggle")
                    onUpdate(context, appWidgetManager, widgetIds)
                }
            }
            // super.onReceive has already dispatched this broadcast to onUpdate when ids are
            // present, so tiles may render twice. The full rebuild in updateWidget gives the same
            // result each time.
            action == AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (widgetIds != null && widgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${widgetIds.size} widgets from update request")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, widgetIds)
                }
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Update the widget when its size changes
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Check if device is in silent/vibrate mode
     */
    private fun isSilentMode(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Vibrate counts as silent, so the tile shows the quiet state for both modes.
        return audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT ||
               audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE
    }

    /**
     * Toggle between General and Vibrate modes
     */
    private fun toggleSoundMode(context: Context) {
        try {
            // First try to use direct API call
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Only vibrate leads back to normal, while normal and silent both go to vibrate. For
            // example, from silent one tap gives vibrate and the next tap gives normal.
            if (audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                Toast.makeText(context, "Sound mode set to General", Toast.LENGTH_SHORT).show()
                Log.d(TAG, "Sound mode changed to General")
            } else {
                audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                Toast.makeText(context, "Sound mode set to Vibrate", Toast.LENGTH_SHORT).show()
                Log.d(TAG, "Sound mode changed to Vibrate")
            }
        } catch (e: Exception) {
            // Three fallbacks follow in order: the volume panel, the full sound settings screen,
            // then a failure toast. Each runs only if the one before it threw.
            Log.e(TAG, "Failed to toggle sound mode directly", e)

            try {
                Log.d(TAG, "Trying Volume panel as fallback for Android 10+")
                val intent = Intent(Settings.Panel.ACTION_VOLUME).apply {
                    // NEW_TASK is required because a receiver context has no activity task to
                    // start into.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                Toast.makeText(context, "Adjust sound settings", Toast.LENGTH_SHORT).show()
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to open volume panel", e2)

                try {
                    val intent = Intent(Settings.ACTION_SOUND_SETTINGS).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                    Log.d(TAG, "Opening Sound settings as last resort")
                    Toast.makeText(context, "Opening Sound settings", Toast.LENGTH_SHORT).show()
                } catch (e3: Exception) {
                    Log.e(TAG, "Failed to open sound settings", e3)
                    Toast.makeText(context, "Failed to change sound mode", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Update the widget UI based on current Sound settings
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")

            // The whole view is rebuilt on every call, so repeated renders for the same id give
            // the same result.
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout3)

            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            views.setTextViewText(R.id.widget_text, "Sound")


            // Shrinks the icon to 80% on both axes inside its view.
            views.setFloat(R.id.widget_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.widget_icon, "setScaleY", 0.8f)

            val isSilent = isSilentMode(context)
            Log.d(TAG, "Current Sound Mode: ${if (isSilent) "Silent" else "General"}")

            if (isSilent) {
                Log.d(TAG, "Setting Sound Mode icon to Silent state")
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_silent)

                Log.d(TAG, "Setting widget background to accent capsule")
                // The background image, not a tint, marks the quiet state; the normal state swaps
                // back to the default capsule.
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_on)
            } else {
                Log.d(TAG, "Setting Sound Mode icon to General state")
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_general)

                Log.d(TAG, "Setting widget background to default capsule")
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background)
            }

            // With request code 0 and no extras, every Sound2 tile shares one PendingIntent. That
            // is enough because a tap refreshes all tiles anyway.
            val intent = Intent(context, Sound2::class.java).apply {
                action = ACTION_TOGGLE_SOUND
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            // Pushes the finished views for this id only; any exception above skips the push and
            // is logged.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Sound Mode ${if (isSilent) "Silent" else "General"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
