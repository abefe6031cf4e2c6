/*
 * Draws a Do Not Disturb widget that tints its icon, fills a status line and shows On or Off based
 * on the notification manager's current interruption filter, and it opens the system DND settings
 * screen when tapped. Every redraw goes through updateDNDWidget. That method is reached from
 * onUpdate (after pending ratio preferences are applied), from options changes, and from a delayed
 * callback after a tap. Each instance's tap intent carries its own widget ID, so only the tapped
 * widget is redrawn 500 ms later. refreshAllWidgets lets other code ask for a redraw by
 * broadcasting update intents back to this provider, one per instance.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class DND1 : AppWidgetProvider() {

    companion object {
        /**
         * onReceive matches this string exactly, and the tap intent built in updateDNDWidget also
         * carries the widget ID extra that the toggle branch reads.
         */
        private const val ACTION_TOGGLE_DND = "com.evviro.i.widgets.pack.ACTION_TOGGLE_DND1"
        private const val TAG = "DND1"

        /**
         * Sends one explicit update broadcast per placed instance, each with a one-element ID
         * array that onReceive passes to onUpdate; with three widgets, that is three broadcasts.
         * The redraws happen later when the broadcasts are received, not inside this call, and any
         * failure is only logged.
         */
        fun refreshAllWidgets(context: Context) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val thisWidget = ComponentName(context, DND1::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)

                Log.d(TAG, "Manually refreshing ${appWidgetIds.size} DND1 widgets")

                for (appWidgetId in appWidgetIds) {
                    val widgetIds = intArrayOf(appWidgetId)
                    val updateIntent = Intent(context, DND1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
                    }
                    context.sendBroadcast(updateIntent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing widgets", e)
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        
        // Apply any pending ratio preferences first
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateDNDWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateDNDWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First DND1 widget enabled")

        val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
        try {
            // startForegroundService can throw when a background start is not allowed. The failure
            // is logged and enabling continues.
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Connectivity monitor service", e)
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Last DND1 widget disabled")
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action
        Log.d(TAG, "onReceive: $action")

        when (action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Widget update requested")
                // Null skips the redraw, and an empty array redraws nothing.
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }

            ACTION_TOGGLE_DND -> {
                // INVALID_APPWIDGET_ID is the default when the extra is absent, and in that case
                // the tap is ignored and no settings screen opens.
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    openDNDSettings(context)
                    // Refresh the widget after the settings screen has had time to open
                    Handler(Looper.getMainLooper()).postDelayed({
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        updateDNDWidget(context, appWidgetManager, appWidgetId)
                    }, 500)
                }
            }
        }
    }

    /**
     * Builds and pushes a full view for one ID; failures are logged and swallowed, so the onUpdate
     * loop goes on with the next ID.
     */
    private fun updateDNDWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_global_settings_layout1)

            // Apply user's saved ratio preference
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            val dndState = getCurrentDNDState(context)
            val isDNDEnabled = isDNDEnabled(dndState)

            Log.d(TAG, "Current DND state: $dndState, enabled: $isDNDEnabled")

            val stateText: String
            // Update icon and color based on DND state
            if (isDNDEnabled) {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_dnd_on)
                views.setInt(
                    R.id.settings_icon,
                    "setColorFilter",
                    ContextCompat.getColor(context, R.color.widget_accent_green)
                )
                stateText = "On"
                // With a maximum of 100, a progress of 100 draws a full status line and 0 draws an
                // empty one; the false flag keeps the bar determinate.
                views.setProgressBar(R.id.status_line, 100, 100, false)
            } else {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_dnd_on)
                views.setInt(
                    R.id.settings_icon,
                    "setColorFilter",
                    ContextCompat.getColor(context, R.color.widget_text)
                )
                stateText = "Off"
                views.setProgressBar(R.id.status_line, 100, 0, false)
            }

            // Update title and state text
            SettingsTextBitmapFactory.applyStatusAndState(context, views, "DND", stateText)

            // Set click action
            val intent = Intent(context, DND1::class.java).apply {
                action = ACTION_TOGGLE_DND
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // Using the widget ID as the request code gives each instance its own PendingIntent.
            // With one shared code, FLAG_UPDATE_CURRENT would overwrite the ID extra, and every
            // tap would carry the last-drawn widget's ID.
            val pendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The click target is the root view, so the whole widget area responds to taps.
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with DND ${if (isDNDEnabled) "ON" else "OFF"}")

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * Reads the filter fresh on every redraw, so no DND state is kept between updates.
     */
    private fun getCurrentDNDState(context: Context): Int {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return notificationManager.currentInterruptionFilter
    }

    private fun isDNDEnabled(dndState: Int): Boolean {
        // Only INTERRUPTION_FILTER_ALL counts as off; priority-only, alarms-only and total silence
        // all show as On.
        return dndState != NotificationManager.INTERRUPTION_FILTER_ALL
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an activity, and
     * assigning flags replaces any other flags on the intent. If the sound settings screen also
     * fails to start, the second error is only logged.
     */
    private fun openDNDSettings(context: Context) {
        try {
            Log.d(TAG, "Attempting to open DND settings")
            val intent = Intent(Settings.ACTION_ZEN_MODE_SETTINGS).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            Log.d(TAG, "Opening DND settings")
        } catch (e: Exception) {
            Log.e(TAG, "Error opening DND settings", e)
            // Fallback to sound settings if DND settings can't be opened
            try {
                val intent = Intent(Settings.ACTION_SOUND_SETTINGS).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                Log.d(TAG, "Opened Sound settings as fallback due to error")
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to open Sound settings as fallback", e2)
            }
        }
    }
}
