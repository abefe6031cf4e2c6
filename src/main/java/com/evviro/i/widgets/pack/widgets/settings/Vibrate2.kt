/*
 * Shows whether the ringer is in vibrate mode in a second widget, which swaps its background
 * rather than its icon to mark the state. Tapping any instance broadcasts a private toggle action
 * to this provider. onReceive flips the AudioManager ringer mode and then redraws every placed
 * instance at once through onUpdate. onUpdate, which ACTION_APPWIDGET_UPDATE broadcasts also
 * reach, applies pending ratio settings and rebuilds each instance in updateWidget. Adding the
 * first instance also starts ConnectivityMonitorService as a foreground service.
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
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Vibrate2 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsVibrate2"
        /**
         * Differs from Vibrate1's action string; onReceive matches it exactly against the click
         * intent built in updateWidget.
         */
        private const val ACTION_TOGGLE_VIBRATE = "com.evviro.i.widgets.pack.ACTION_TOGGLE_VIBRATE2"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Runs once for the whole batch, before any instance is redrawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Redraws the instance whenever the host reports new options, such as after a resize, before
     * the base class handles them.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")

        updateWidget(context, appWidgetManager, appWidgetId)

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting Connectivity monitor service")
        // Starts ConnectivityMonitorService when the first instance is added. If
        // startForegroundService throws, for example because a background start is refused, the
        // error is only logged and the widget still works.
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

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clears the ratios kept by WidgetRatioPreferences for the deleted ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        Log.d(TAG, "onReceive: $action")

        // AppWidgetProvider's own onReceive already dispatches ACTION_APPWIDGET_UPDATE to
        // onUpdate. An update broadcast with ids therefore reaches onUpdate twice, once here and
        // once through the branch below.
        super.onReceive(context, intent)

        when {
            ACTION_TOGGLE_VIBRATE == action -> {
                try {
                    Log.d(TAG, "Attempting to toggle Vibrate mode")
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

                    if (audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                        // Currently in vibrate mode, switch to normal
                        audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                        Toast.makeText(context, "Sound mode set to Normal", Toast.LENGTH_SHORT).show()
                    } else {
                        // Otherwise, switch to vibrate
                        audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                        Toast.makeText(context, "Sound mode set to Vibrate", Toast.LENGTH_SHORT).show()
                    }

                    // Every placed instance is redrawn, not only the tapped one, because the click
                    // intent carries no widget id. If no instances are placed, the refresh is
                    // skipped.
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val componentName = ComponentName(context, Vibrate2::class.java)
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

                    if (appWidgetIds.isNotEmpty()) {
                        onUpdate(context, appWidgetManager, appWidgetIds)
                    }
                } catch (e: Exception) {
                    // If changing the mode or the refresh throws, the system volume panel opens
                    // instead; FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is
                    // not an activity.
                    Log.e(TAG, "Error toggling vibrate mode", e)
                    try {
                        val volumePanelIntent = Intent(Settings.Panel.ACTION_VOLUME)
                        volumePanelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(volumePanelIntent)
                    } catch (ex: Exception) {
                        Log.e(TAG, "Failed to open volume panel", ex)
                    }
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE == action -> {
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A missing or empty id array is ignored, so a bare ACTION_APPWIDGET_UPDATE with
                // no ids does nothing in this branch.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        }
    }

    /**
     * Rebuilds the whole RemoteViews for one instance from the live ringer state on each call. Any
     * exception is logged, and the host keeps its last views.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")

            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout3)

            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId, R.id.widget_root
            )

            views.setTextViewText(R.id.widget_text, "Vibrate")

            // setFloat calls View.setScaleX and setScaleY by name, drawing the icon at 80 percent
            // of its laid-out size on both axes.
            views.setFloat(R.id.widget_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.widget_icon, "setScaleY", 0.8f)

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val isVibrateOn = audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE
            Log.d(TAG, "Current Vibrate state: $isVibrateOn")

            // The icon is ic_vibrate in both branches. Only the background changes:
            // widget_background_on for vibrate, and widget_background for normal or silent.
            if (isVibrateOn) {
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_vibrate)
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_on)
            } else {
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_vibrate)
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background)
            }

            val toggleIntent = Intent(context, Vibrate2::class.java).apply {
                action = ACTION_TOGGLE_VIBRATE
            }
            // Every instance uses request code 0 and an identical intent with no extras, so all
            // instances share one PendingIntent, which FLAG_UPDATE_CURRENT reuses on each redraw.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, togglePendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated with vibrate ${if (isVibrateOn) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
