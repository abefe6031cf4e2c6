/*
 * A home-screen widget that shows the phone's ringer mode and moves it one step through silent,
 * vibrate and normal on each tap. A tap sends ACTION_CYCLE_SOUND_MODE back to this provider.
 * onReceive then reads the mode from AudioManager, picks the next one, writes it and redraws every
 * placed instance through onUpdate. Each redraw builds the RemoteViews from the live ringer mode,
 * so the widget keeps no mode state of its own. Switching to silent needs Do Not Disturb access.
 * When that access is missing, or writing the mode throws, the user is sent to a settings screen
 * instead.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.NotificationManager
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
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class AlertSlider3 : AppWidgetProvider() {

    companion object {
        /**
         * The same text is also written as a literal in several later log calls, so changing this
         * constant does not change those tags.
         */
        private const val TAG = "WidgetSoundThreeState3"
        /**
         * Only broadcasts with exactly this action change the mode in onReceive.
         * setupClickListener puts it on the tap intent.
         */
        private const val ACTION_CYCLE_SOUND_MODE = "com.evviro.i.widgets.pack.ACTION_CYCLE_SOUND_MODE"
        /**
         * The PendingIntent is identified by this code together with the intent. The intent
         * carries no widget ID, so every instance and every redraw share one PendingIntent, which
         * FLAG_UPDATE_CURRENT refreshes.
         */
        private const val REQUEST_CODE_CYCLE = 30
    }

    /**
     * Runs once, when the first instance is placed. startForegroundService can throw, for example
     * when the app is not allowed to start a service from the background, so the error is logged
     * and enabling carries on.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting connectivity monitor service")
        
        try {
            val intent = Intent(context, ConnectivityMonitorService::class.java)
            context.startForegroundService(intent)
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting connectivity monitor service", e)
        }
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled")
        super.onDisabled(context)
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        // The base AppWidgetProvider.onReceive already passes ACTION_APPWIDGET_UPDATE broadcasts
        // that carry IDs to onUpdate. With the branch below, such a broadcast leads to two
        // onUpdate passes over the same IDs.
        super.onReceive(context, intent)
        val action = intent.action
        Log.d(TAG, "Received action: $action")

        when (action) {
            // The redraw reads the ringer mode again rather than using nextMode. If the write did
            // not happen, for example silent without DND access, the widget keeps showing the old
            // mode.
            ACTION_CYCLE_SOUND_MODE -> {
                Log.d(TAG, "Cycling through sound modes")
                
                val currentMode = getCurrentSoundMode(context)
                val nextMode = getNextSoundMode(currentMode)
                
                Log.d(TAG, "Current: ${getSoundModeString(currentMode)}, Next: ${getSoundModeString(nextMode)}")
                
                setSoundMode(context, nextMode)
                updateAllWidgets(context)
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Received widget update request")
                val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A missing or empty ID array leaves this branch without doing anything.
                if (widgetIds != null && widgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${widgetIds.size} widgets from update request")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, widgetIds)
                }
            }
        }
    }
    
    /**
     * If the system service call throws, the result is RINGER_MODE_NORMAL. The widget then shows
     * the normal state, and the next tap targets silent.
     */
    private fun getCurrentSoundMode(context: Context): Int {
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.ringerMode
        } catch (e: Exception) {
            Log.e(TAG, "Error getting sound mode", e)
            AudioManager.RINGER_MODE_NORMAL
        }
    }
    
    /**
     * The cycle is silent → vibrate → normal → silent; for example, normal goes to silent. Any
     * unrecognised value goes to vibrate, so the cycle starts again from there.
     */
    private fun getNextSoundMode(currentMode: Int): Int {
        return when (currentMode) {
            AudioManager.RINGER_MODE_SILENT -> AudioManager.RINGER_MODE_VIBRATE
            AudioManager.RINGER_MODE_VIBRATE -> AudioManager.RINGER_MODE_NORMAL
            AudioManager.RINGER_MODE_NORMAL -> AudioManager.RINGER_MODE_SILENT
            else -> AudioManager.RINGER_MODE_VIBRATE
        }
    }
    
    /**
     * These labels are only used in logs and toasts. Normal is called "General" here, while
     * updateModeDisplay shows "Sound" on the widget.
     */
    private fun getSoundModeString(mode: Int): String {
        return when (mode) {
            AudioManager.RINGER_MODE_SILENT -> "Silent"
            AudioManager.RINGER_MODE_VIBRATE -> "Vibrate"
            AudioManager.RINGER_MODE_NORMAL -> "General"
            else -> "Unknown($mode)"
        }
    }

    /**
     * Silent is checked before the write. Without notification policy access the mode is left as
     * it is, the DND settings screen opens and the method returns before the toast. Any exception
     * from the write goes to handleSoundModeFailure.
     */
    private fun setSoundMode(context: Context, mode: Int) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            
            if (mode == AudioManager.RINGER_MODE_SILENT && !canSetSilentMode(context)) {
                Log.d(TAG, "DND permission not granted, requesting permission")
                requestDndPermission(context)
                return
            }
            
            audioManager.ringerMode = mode
            val modeString = getSoundModeString(mode)
            Toast.makeText(context, "Sound mode set to $modeString", Toast.LENGTH_SHORT).show()
            Log.d(TAG, "Sound mode changed to $modeString")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set sound mode directly", e)
            handleSoundModeFailure(context)
        }
    }

    /**
     * Only silent is gated on this check. Vibrate and normal are written without it.
     */
    private fun canSetSilentMode(context: Context): Boolean {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return notificationManager.isNotificationPolicyAccessGranted
    }
    
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context here comes from a broadcast, not an
     * activity. The ringer mode stays unchanged, so after granting access the user has to tap
     * again to reach silent.
     */
    private fun requestDndPermission(context: Context) {
        try {
            Log.d(TAG, "Opening DND settings to request permission")
            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            
            Toast.makeText(
                context, 
                "Please grant Do Not Disturb access to enable Silent mode", 
                Toast.LENGTH_LONG
            ).show()
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open DND settings", e)
            handleSoundModeFailure(context)
        }
    }

    /**
     * The fallbacks run in order: the volume panel, then Sound settings, then an error toast. Each
     * later step runs only if the startActivity before it threw.
     */
    private fun handleSoundModeFailure(context: Context) {
        try {
            Log.d(TAG, "Trying Volume panel as fallback")
            val panelIntent = Intent(Settings.Panel.ACTION_VOLUME)
            panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(panelIntent)
            
            Toast.makeText(context, "Adjust sound settings", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open volume panel", e)
            try {
                val intent = Intent(Settings.ACTION_SOUND_SETTINGS)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                Log.d(TAG, "Opening Sound settings as fallback")
                Toast.makeText(context, "Opening Sound settings", Toast.LENGTH_SHORT).show()
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to open sound settings", e2)
                Toast.makeText(context, "Failed to change sound mode", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        android.util.Log.d("WidgetSoundThreeState3", "Widget options changed for ID: $appWidgetId")
        // Resizing changes only this instance's options, so only this instance is redrawn, and
        // that happens before the base handler runs.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
    
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        android.util.Log.d("WidgetSoundThreeState3", "onUpdate called for ${appWidgetIds.size} widget(s)")
        // This runs before the per-widget loop, so whatever it applies is already stored when
        // updateWidget calls WidgetRatioUtils.applyUserPreference.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * If any step throws, the error is logged and nothing is pushed for this ID, so the host keeps
     * its previous views. The other IDs in onUpdate's loop are still processed.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            android.util.Log.d("WidgetSoundThreeState3", "Updating widget ID: $appWidgetId")
            
            val views = RemoteViews(context.packageName, R.layout.settings_alert_slider3)
            
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.SQUARE)
            
            val currentMode = getCurrentSoundMode(context)
            android.util.Log.d("WidgetSoundThreeState3", "Current Sound Mode: ${getSoundModeString(currentMode)}")

            updateModeDisplay(context, views, currentMode)
            // Each updateAppWidget call sends this whole RemoteViews, so the tap intent is
            // attached again on every redraw together with the display.
            setupClickListener(context, views)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            android.util.Log.d("WidgetSoundThreeState3", "Widget $appWidgetId updated successfully")
            
        } catch (e: Exception) {
            android.util.Log.e("WidgetSoundThreeState3", "Error updating widget ID: $appWidgetId", e)
        }
    }

    /**
     * Silent and vibrate share the "on" background and a white icon tint. Normal uses the plain
     * background, the widget_text tint and the label "Sound". Any other mode value sets nothing,
     * so the freshly inflated layout's defaults show.
     */
    private fun updateModeDisplay(context: Context, views: RemoteViews, mode: Int) {
        when (mode) {
            AudioManager.RINGER_MODE_SILENT -> {
                Log.d(TAG, "Displaying Silent mode")
                views.setInt(
                    R.id.status_icon_container,
                    "setBackgroundResource",
                    R.drawable.widget_background_small_corners_on
                )
                views.setImageViewResource(R.id.status_icon, R.drawable.ic_silent)
                views.setTextViewText(R.id.profile_text, "Silent")
                views.setInt(R.id.status_icon, "setColorFilter", ContextCompat.getColor(context, R.color.white))
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                Log.d(TAG, "Displaying Vibrate mode")
                views.setInt(
                    R.id.status_icon_container,
                    "setBackgroundResource",
                    R.drawable.widget_background_small_corners_on
                )
                views.setImageViewResource(R.id.status_icon, R.drawable.ic_vibrate)
                views.setTextViewText(R.id.profile_text, "Vibrate")
                views.setInt(R.id.status_icon, "setColorFilter", ContextCompat.getColor(context, R.color.white))
            }
            AudioManager.RINGER_MODE_NORMAL -> {
                Log.d(TAG, "Displaying General mode")
                views.setInt(
                    R.id.status_icon_container,
                    "setBackgroundResource",
                    R.drawable.widget_background_small_corners
                )
                views.setImageViewResource(R.id.status_icon, R.drawable.ic_general)
                views.setTextViewText(R.id.profile_text, "Sound")
                views.setInt(R.id.status_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_text))
            }
        }
    }

    /**
     * The explicit component means only this provider receives the tap. The whole root view is the
     * tap target.
     */
    private fun setupClickListener(context: Context, views: RemoteViews) {
        val cycleIntent = Intent(context, AlertSlider3::class.java).apply {
            action = ACTION_CYCLE_SOUND_MODE
        }
        val cyclePending = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_CYCLE,
            cycleIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, cyclePending)
    }
    
    /**
     * The IDs come from AppWidgetHelper, and onUpdate is called directly in this process rather
     * than through a broadcast. Nothing happens when no instance is placed.
     */
    private fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager, AlertSlider3::class.java)
        
        if (widgetIds.isNotEmpty()) {
            Log.d(TAG, "Updating ${widgetIds.size} widgets after mode change")
            onUpdate(context, appWidgetManager, widgetIds)
        }
    }
}
