/*
 * Draws a home-screen widget that shows whether airplane mode is on, read from Settings.Global,
 * and turns a tap into a visit to the system Airplane Mode settings screen; the code here only
 * reads the setting and never writes it. Every redraw goes through updateAirplaneWidget, which is
 * reached from onUpdate, option changes, the tap handler and refreshAllWidgets broadcasts. A tap
 * arrives as a private broadcast that carries the widget ID. onReceive opens settings for it and
 * schedules a redraw of that one widget 500 ms later. Pending ratio preferences are applied in
 * onUpdate and dropped in onDeleted.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import androidx.core.content.ContextCompat

class Airplane1 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Airplane1"
        /**
         * The trailing 1 keeps this action apart from the Airplane2 action, so each provider
         * matches only its own taps.
         */
        private const val ACTION_TOGGLE_AIRPLANE = "com.evviro.i.widgets.pack.ACTION_TOGGLE_AIRPLANE1"

        /**
         * Asks the system for every placed Airplane1 instance and sends one explicit update
         * broadcast per ID, each with a one-element ID array; three widgets give three broadcasts,
         * and onReceive routes each of them to onUpdate. A failure is logged, not thrown, so
         * callers need no try block.
         */
        fun refreshAllWidgets(context: Context) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, Airplane1::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                Log.d(TAG, "Manually refreshing ${appWidgetIds.size} Airplane1 widgets")
                appWidgetIds.forEach { appWidgetId ->
                    val updateIntent = Intent(context, Airplane1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    }
                    context.sendBroadcast(updateIntent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing widgets", e)
            }
        }
    }

    private fun openAirplaneModeSettings(context: Context) {
        try {
            Log.d(TAG, "Opening Airplane Mode settings")
            val intent = Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS).apply {
                // A receiver context is not an Activity, so starting an activity from it needs a
                // new task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            // The toast shows only if startActivity did not throw; a failure is only logged, with
            // no message to the user.
            Toast.makeText(context, "Toggle Airplane Mode in settings", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Error opening airplane mode settings", e)
        }
    }

    /**
     * Builds a fresh RemoteViews for one widget and pushes it in a single updateAppWidget call.
     * The ratio preference is applied to the root first, then the icon tint, the status bar, the
     * text and the tap action follow. Any exception is logged, and that widget keeps its previous
     * look.
     */
    private fun updateAirplaneWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_global_settings_layout1)

            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId, R.id.widget_root
            )

            // A missing value falls back to 0, so only a stored 1 counts as on: 1 gives true,
            // while 0 or an absent value gives false.
            val isAirplaneOn = Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON,
                0
            ) == 1

            Log.d(TAG, "Current Airplane state: $isAirplaneOn")

            val stateStr: String
            // Both branches use the same icon drawable. The state shows through the tint colour,
            // the status_line fill (100 of 100 versus 0 of 100) and the On/Off word.
            if (isAirplaneOn) {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_airplane_on)
                views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_accent_green))
                views.setProgressBar(R.id.status_line, 100, 100, false)
                stateStr = "On"
            } else {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_airplane_on)
                views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_text))
                views.setProgressBar(R.id.status_line, 100, 0, false)
                stateStr = "Off"
            }

            SettingsTextBitmapFactory.applyStatusAndState(
                context, views, "Airplane", stateStr
            )

            val intent = Intent(context, Airplane1::class.java).apply {
                action = ACTION_TOGGLE_AIRPLANE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }

            // Using the widget ID as the request code gives each instance its own PendingIntent,
            // so widgets 7 and 9 get separate ones. FLAG_UPDATE_CURRENT refreshes the ID extra of
            // an existing one, and FLAG_IMMUTABLE keeps the launcher from altering it.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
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
        newOptions: android.os.Bundle?
    ) {
        // Redraws after a resize or options change, so the ratio preference is applied again.
        updateAirplaneWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops the stored ratio entries of removed widgets, so no entry outlives its widget.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Last Airplane1 widget disabled")
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First Airplane1 widget enabled")
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")

        when (intent.action) {
            ACTION_TOGGLE_AIRPLANE -> {
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )
                // A tap intent without an ID yields INVALID_APPWIDGET_ID and is ignored, so
                // settings are not opened.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    openAirplaneModeSettings(context)
                    // Refresh after a short delay so the new state is picked up
                    android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed({
                            // The manager is looked up inside the delayed block, and only the
                            // tapped widget is redrawn.
                            val appWidgetManager = AppWidgetManager.getInstance(context)
                            updateAirplaneWidget(context, appWidgetManager, appWidgetId)
                        }, 500)
                }
            }

            // Handles the one-ID broadcasts sent by refreshAllWidgets; an intent without an ID
            // array is ignored.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Runs before the redraw loop, so each updateAirplaneWidget call below comes after the
        // pending preferences for these IDs are applied.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        appWidgetIds.forEach { appWidgetId ->
            updateAirplaneWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
