/*
 * Draws a ringer capsule that switches between vibrate and normal on a tap. Each draw reads
 * AudioManager.ringerMode and swaps the container background, while the icon stays the same; the
 * tap broadcast targets this class with its own ACTION_TOGGLE_VIBRATE. On that action onReceive
 * runs toggleVibrate, then redraws all Vibrate4 instances through onUpdate, and update broadcasts
 * carrying an id array take the same path. Placing the first instance starts
 * ConnectivityMonitorService in the foreground. Ratio values are applied per batch in onUpdate,
 * set per draw by WidgetRatioUtils and dropped in onDeleted.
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
 * Vibrate capsule: the capsule background shows whether the ringer is on vibrate, and a tap
 * switches between vibrate and normal.
 */
class Vibrate4 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsVibrate4"
        /**
         * Vibrate3 appends a suffix to this string, so each provider's toggle branch matches only
         * its own broadcasts.
         */
        private const val ACTION_TOGGLE_VIBRATE = "com.evviro.i.widgets.pack.ACTION_TOGGLE_VIBRATE"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Pending ratio values are applied to the whole batch before the loop draws anything.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            // Errors inside updateWidget are caught there, so the remaining ids are still drawn.
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        // A redraw after an options change applies the ratio again with the new options.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops the ratio entries of the removed ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Runs when this provider's first instance is placed; a failed foreground service start is
     * logged and the widget still works.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting Connectivity monitor service")
        try {
            context.startForegroundService(Intent(context, ConnectivityMonitorService::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Connectivity monitor service", e)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super comes first, so the base class's handling of standard broadcasts runs before this
        // match.
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")

        when (intent.action) {
            ACTION_TOGGLE_VIBRATE -> {
                // The mode is switched before the redraw so the new background reflects it.
                toggleVibrate(context)
                // All instances show the same ringer state, so all are redrawn at once.
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Only this provider's instances are redrawn; Vibrate3 tiles are not sent an
                // update from here.
                val appWidgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Vibrate4::class.java)
                if (appWidgetIds.isNotEmpty()) {
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // Null or empty id arrays are ignored.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
                }
            }
        }
    }

    /**
     * Vibrate switches to normal, any other mode to vibrate. If setting the mode throws, the
     * system volume panel is opened instead.
     */
    private fun toggleVibrate(context: Context) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Example: from RINGER_MODE_SILENT the else branch sets vibrate; a second tap then
            // sets normal.
            if (audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                Toast.makeText(context, "Sound mode set to Normal", Toast.LENGTH_SHORT).show()
            } else {
                audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                Toast.makeText(context, "Sound mode set to Vibrate", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error toggling vibrate mode", e)
            try {
                // A receiver context can start an activity only with FLAG_ACTIVITY_NEW_TASK; a
                // failure here is logged and nothing else happens.
                context.startActivity(Intent(Settings.Panel.ACTION_VOLUME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to open volume panel", ex)
            }
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // Built fresh on every draw, so each view that changes is set again every time.
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout)

            // The ratio is applied to widget_root, the same root Light4 uses with this layout.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            // Icon at 80% of its size on both axes.
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Only RINGER_MODE_VIBRATE counts as on; silent and normal both show the plain
            // background.
            val isVibrateOn = audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE
            Log.d(TAG, "Current Vibrate state: $isVibrateOn")

            views.setImageViewResource(R.id.settings_icon, R.drawable.ic_vibrate)
            // The icon is the same in both states; the capsule background shows the state.
            views.setInt(
                R.id.widget_container,
                "setBackgroundResource",
                if (isVibrateOn) R.drawable.widget_background_on else R.drawable.widget_background
            )

            val toggleIntent = Intent(context, Vibrate4::class.java).apply {
                action = ACTION_TOGGLE_VIBRATE
            }
            // One shared PendingIntent is enough: the toggle redraws every instance.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Taps anywhere on the container send the toggle broadcast.
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            // A failed draw is logged and leaves the last posted views on screen.
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
