/*
 * updateWidget rebuilds one capsule, reading NotificationManager's current filter on every draw,
 * so nothing is stored per widget. A tap broadcasts a private action back to this provider, and
 * onReceive picks the settings screen then. Redraws come from the system update cycle, from option
 * changes and from ACTION_APPWIDGET_UPDATE broadcasts that carry ids. onEnabled starts
 * ConnectivityMonitorService when the first instance appears.
 */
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
 * Do-Not-Disturb capsule. The capsule background shows whether any interruption filter other than
 * "all" is active; a tap opens the system DND screen, with Sound settings as a fallback.
 */
class DND4 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsDND"
        /**
         * Delivered only to this provider, because the click intent names DND4 explicitly.
         */
        private const val ACTION_TOGGLE_DND = "com.evviro.i.widgets.pack.ACTION_TOGGLE_DND"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Pending ratio choices are applied once for the batch, before any instance is drawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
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
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Runs when the first instance of this provider is added. A failed start, such as a
     * background-start restriction, is only logged, and the capsule still draws without the
     * service.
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
        // super.onReceive first dispatches the standard widget broadcasts to the overrides above.
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")

        when (intent.action) {
            ACTION_TOGGLE_DND -> {
                // If no activity handles the zen action, startActivity throws
                // ActivityNotFoundException and Sound settings opens instead.
                try {
                    // The zen mode settings action is not among the public SDK constants.
                    context.startActivity(
                        Intent("android.settings.ZEN_MODE_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Error opening DND settings", e)
                    context.startActivity(
                        Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // Broadcasts without ids, or with an empty array, are ignored.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
                }
            }
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Any failure while building or pushing the views is logged, and the widget keeps its
        // previous content.
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout)

            // Ratio handling targets widget_root. The click and the background go on
            // widget_container.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            // Shrinks the icon to 80 percent in both directions.
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Every filter except ALL counts as on: priority only, alarms only, total silence.
            val isDndOn = notificationManager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
            Log.d(TAG, "Current DND state: $isDndOn")

            // The icon is the same in both states; only the background resource changes.
            views.setImageViewResource(R.id.settings_icon, R.drawable.ic_dnd_on)
            views.setInt(
                R.id.widget_container,
                "setBackgroundResource",
                if (isDndOn) R.drawable.widget_background_on else R.drawable.widget_background
            )

            val toggleIntent = Intent(context, DND4::class.java).apply {
                action = ACTION_TOGGLE_DND
            }
            // Request code 0 and an intent without a widget id make all instances share one
            // PendingIntent. The tap does the same thing for each instance.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
