/*
 * Renders a home-screen tile that shows whether the phone rings or is quiet, and changes the
 * ringer mode when the tile is tapped. Each render reads the current ringer mode from
 * AudioManager, builds the tile's RemoteViews and attaches a broadcast that carries the widget id
 * back to this provider. onReceive turns that broadcast into a mode change, then re-renders the
 * tapped tile half a second later. Update broadcasts, including those sent by refreshAllWidgets,
 * end in onUpdate, which renders every listed id.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper
import androidx.core.content.ContextCompat

class Sound1 : AppWidgetProvider() {
    companion object {
        private const val TAG = "Sound1"
        /**
         * onReceive matches this action string to recognise a tap on one of these tiles.
         */
        private const val ACTION_TOGGLE_SOUND = "com.evviro.i.widgets.pack.ACTION_TOGGLE_SOUND1"
        
        /**
         * Sends one explicit ACTION_APPWIDGET_UPDATE broadcast per placed tile, each carrying a
         * one-element id array, so every tile is re-rendered through onReceive and onUpdate. With
         * no tiles placed the loop sends nothing, and any failure is only logged.
         */
        fun refreshAllWidgets(context: Context) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, Sound1::class.java)
                val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
                
                Log.d(TAG, "Manually refreshing ${widgetIds.size} Sound1 widgets")
                
                for (widgetId in widgetIds) {
                    val updateIntent = Intent(context, Sound1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                    }
                    context.sendBroadcast(updateIntent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing widgets", e)
            }
        }
    }

    /**
     * This is a two-state cycle: silent or vibrate goes to normal, and normal or any other value
     * goes to vibrate. A tap from silent lands on normal and the next tap lands on vibrate, so
     * silent is never chosen here.
     */
    private fun toggleSound(context: Context) {
        try {
            Log.d(TAG, "Attempting to toggle Sound mode")

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            val mode = audioManager.ringerMode
            when (mode) {
                AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE -> {
                    audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                    Toast.makeText(context, "Sound mode set to General", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                    Toast.makeText(context, "Sound mode set to Vibrate", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // Any exception while reading or setting the mode lands here and sends the user to the
            // system volume panel instead. One example is the SecurityException the platform
            // raises when the change would toggle Do Not Disturb without that access.
            Log.e(TAG, "Error toggling sound mode", e)

            try {
                val intent = Intent(Settings.Panel.ACTION_VOLUME).apply {
                    // NEW_TASK is required because a receiver context has no activity task to
                    // start into. If the panel cannot be opened, the failure is only logged.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to open volume panel", e2)
            }
        }
    }

    /**
     * Rebuilds the tile from scratch on every call, so repeated calls for the same id give the
     * same result. The ratio preference is applied to the root first, then the icon, tint, status
     * line and text reflect the current ringer mode.
     */
    private fun updateSoundWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {

            val views = RemoteViews(context.packageName, R.layout.widget_global_settings_layout1)

            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Vibrate counts as silent here, so both quiet modes show the same green icon and full
            // status line.
            val isSilent = audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT || 
                          audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE
            
            Log.d(TAG, "Current Sound state: silent: $isSilent")

            val status: String
            if (isSilent) {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_silent)
                views.setInt(R.id.settings_icon, "setColorFilter", 
                    ContextCompat.getColor(context, R.color.widget_accent_green))
                status = "Silent"

                // setProgressBar takes max then progress: 100 of 100 fills the status line for the
                // quiet state, and 0 of 100 empties it for normal.
                views.setProgressBar(R.id.status_line, 100, 100, false)
            } else {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_sound_on)
                views.setInt(R.id.settings_icon, "setColorFilter", 
                    ContextCompat.getColor(context, R.color.widget_text))
                status = "Normal"

                views.setProgressBar(R.id.status_line, 100, 0, false)
            }

            SettingsTextBitmapFactory.applyStatusAndState(context, views, "Sound", status)

            val intent = Intent(context, Sound1::class.java).apply {
                action = ACTION_TOGGLE_SOUND
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }

            // FLAG_UPDATE_CURRENT refreshes the id extra on an existing PendingIntent with the
            // same request code, and FLAG_IMMUTABLE stops the host from filling in the intent.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId, // Use widget ID as request code for uniqueness
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Update the widget when its size changes
        updateSoundWidget(context, appWidgetManager, appWidgetId)
        
        // Call super after our custom update logic
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Runs before the per-widget renders, so any ratio setting it stores is already in place
        // when updateSoundWidget applies the preference.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Force update for each widget
        for (appWidgetId in appWidgetIds) {
            updateSoundWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops the stored ratio entries of the removed ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        // Called when the first widget is created
        super.onEnabled(context)
        Log.d(TAG, "First Sound1 widget enabled")
    }

    override fun onDisabled(context: Context) {
        // Called when the last widget is removed
        super.onDisabled(context)
        Log.d(TAG, "Last Sound1 widget disabled")
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive still dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled. The custom tap action is handled below.
        super.onReceive(context, intent)

        // A null result from logAction ends handling here.
        val action = AppWidgetHelper.logAction("onReceive: ", intent.action, TAG, intent) ?: return

        when (action) {
            ACTION_TOGGLE_SOUND -> {
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )

                // A tap intent without the id extra is ignored, since only a known id can be
                // re-rendered.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

                    toggleSound(context)

                    // The tapped tile is re-rendered 500 ms later on the main thread, reading the
                    // ringer mode again at that point. Other Sound1 tiles are not refreshed here.
                    Handler(Looper.getMainLooper()).postDelayed({
                        updateSoundWidget(context, AppWidgetManager.getInstance(context), appWidgetId)
                    }, 500)
                }
            }
            // super.onReceive has already passed this broadcast to onUpdate when it carries ids,
            // so each listed tile may be rendered twice. updateSoundWidget rebuilds everything, so
            // the result is the same.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Widget update requested")
                val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (widgetIds != null) {
                    onUpdate(context, AppWidgetManager.getInstance(context), widgetIds)
                }
            }
        }
    }
}
