package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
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

/**
 * Home-screen widget that switches the ringer between vibrate and normal on tap. Silent or vibrate
 * shows the quiet icon on the accent background; normal shows the general icon on the default
 * background.
 */
class Sound4 : AppWidgetProvider() {
    companion object {
        private const val TAG = "WidgetSettingsSound"
        /**
         * Sound3 uses a different action string, so each provider's when branch matches only its
         * own taps.
         */
        private const val ACTION_TOGGLE_SOUND = "com.evviro.i.widgets.pack.ACTION_TOGGLE_SOUND"
    }

    // Check current sound mode state
    private fun isSilentMode(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val ringerMode = audioManager.ringerMode
        // Vibrate counts as quiet, so the widget never tells silent apart from vibrate.
        return ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE
    }

    // Toggle sound mode between vibrate and normal
    private fun toggleSoundMode(context: Context) {
        // Setting ringerMode throws SecurityException when the change would switch Do Not Disturb
        // and the app lacks notification policy access. The catch then tries the volume panel,
        // then the sound settings screen, and finally shows a failure toast.
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Toggle between vibrate and normal mode
            if (audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                // Vibrate to Normal
                audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                Toast.makeText(context, "Sound mode set to General", Toast.LENGTH_SHORT).show()
                Log.d(TAG, "Sound mode changed to General")
            } else {
                // Any other mode to Vibrate
                audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                // Silent also takes this branch, so repeated taps go silent -> vibrate -> normal
                // -> vibrate, and silent is never set again.
                Toast.makeText(context, "Sound mode set to Vibrate", Toast.LENGTH_SHORT).show()
                Log.d(TAG, "Sound mode changed to Vibrate")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to toggle sound mode directly", e)

            // For Android 10+, try to use the Volume panel
            try {
                Log.d(TAG, "Trying Volume panel as fallback for Android 10+")
                // If no activity handles this panel action, startActivity throws and the sound
                // settings screen is tried next.
                val intent = Intent(Settings.Panel.ACTION_VOLUME)
                // A broadcast receiver's context is not an Activity, so starting an activity needs
                // the new-task flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                Toast.makeText(context, "Adjust sound settings", Toast.LENGTH_SHORT).show()
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to open volume panel", e2)

                // Last resort: open Sound settings
                try {
                    val intent = Intent(Settings.ACTION_SOUND_SETTINGS)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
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
     * Rebuilds all view properties on each call, and any exception is logged so the loop in
     * onUpdate goes on. The ratio is applied to widget_root with a 2:1 landscape default when the
     * user has no preference. The background and click target are set on widget_container instead.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")

            // Layout for this widget
            val layoutResId = R.layout.widget_settings_global_layout

            // Create RemoteViews from the layout
            val views = RemoteViews(context.packageName, layoutResId)

            // Apply user preference or default aspect ratio (2:1 for Sound4)
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId, R.id.widget_root,
                WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1
            )

            // Scale the icon down
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            // Both axes use the same factor, which keeps the icon's proportions.
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)

            // Update the icon based on current sound mode
            val isQuiet = isSilentMode(context)
            Log.d(TAG, "Current Sound Mode: ${if (isQuiet) "Silent" else "General"}")

            if (isQuiet) {
                // Use silent icon
                Log.d(TAG, "Setting Sound Mode icon to Silent state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_silent)
                
                // Set accent background when silent
                Log.d(TAG, "Setting widget background to accent capsule")
                // The state is shown by swapping the background drawable, not by tinting the icon.
                views.setInt(R.id.widget_container, "setBackgroundResource", R.drawable.widget_background_on)
            } else {
                // Use normal icon
                Log.d(TAG, "Setting Sound Mode icon to General state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_general)
                
                // Set default background when general
                Log.d(TAG, "Setting widget background to default capsule")
                views.setInt(R.id.widget_container, "setBackgroundResource", R.drawable.widget_background)
            }

            // Create toggle intent
            val intent = Intent(context, Sound4::class.java).apply {
                action = ACTION_TOGGLE_SOUND
            }

            // Request code 0 with one fixed action means all instances share a single
            // PendingIntent. That works because the toggle changes the global ringer mode,
            // whichever widget was tapped.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Set click listener on the entire widget container
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Sound Mode ${if (isQuiet) "Silent" else "General"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Apply any pending ratio changes
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Pending ratio changes are applied before this loop, so every redraw comes after them.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clean up preferences when widgets are deleted
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * This runs when the first Sound4 instance is placed. On Android 12 and later,
     * startForegroundService can throw while the app is in the background; the error is only
     * logged.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        // Start the connectivity monitor service
        Log.d(TAG, "First widget instance enabled, starting Connectivity monitor service")
        val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Connectivity monitor service", e)
        }
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled")
        super.onDisabled(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")

        // Redraw the widget with the new options
        updateWidget(context, appWidgetManager, appWidgetId)

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class routes the standard widget broadcasts to the overrides above. The custom
        // toggle action reaches only the when below.
        super.onReceive(context, intent)

        Log.d(TAG, "Received action: ${intent.action}")

        when (intent.action) {
            ACTION_TOGGLE_SOUND -> {
                Log.d(TAG, "Toggling Sound Mode")
                toggleSoundMode(context)

                // Update all widgets of this type
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // The ringer mode is device-wide, so all placed Sound4 widgets are redrawn. The
                // array is empty when none is placed.
                val thisWidget = appWidgetManager.getAppWidgetIds(ComponentName(context, Sound4::class.java))

                if (thisWidget.isNotEmpty()) {
                    // Only update this specific widget type when toggle happens
                    Log.d(TAG, "Updating ${thisWidget.size} widgets after toggle")
                    onUpdate(context, appWidgetManager, thisWidget)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // For widget update requests from other components like the ConnectivityMonitorService
                // Process the widget IDs from the intent (which might be our specific IDs)
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                // This is null or empty when the sender left out the id list, and then nothing is
                // redrawn.
                val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)

                if (widgetIds != null && widgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${widgetIds.size} widgets from update request")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, widgetIds)
                }
            }
        }
    }
}
