/*
 * Draws an alarm widget that shows whether any alarm clock is scheduled and opens a clock app on
 * tap, using the same intent chain as Alarm1. onUpdate reads the alarm state once into the
 * companion field isAlarmOn and then draws every requested widget from it, so updateWidget relies
 * on a prior onUpdate in the process. The tap broadcast carries no widget ID; onReceive opens the
 * clock app and immediately redraws every placed Alarm2 widget. Placing the first instance also
 * starts ConnectivityMonitorService.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.AlarmClock
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Alarm2 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsAlarm2"
        private const val ACTION_TOGGLE_ALARM = "com.evviro.i.widgets.pack.ACTION_TOGGLE_ALARM2"
        /**
         * Shared by all instances and widget IDs in this process and written only in onUpdate. A
         * draw from onAppWidgetOptionsChanged therefore shows the value from the last onUpdate, or
         * false if none has run yet.
         */
        private var isAlarmOn = false
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        when (intent.action) {
            ACTION_TOGGLE_ALARM -> {
                Log.d(TAG, "Opening alarm settings")

                // Directly open alarm settings
                openAlarmSettings(context)

                // Update widget
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Redraws all placed Alarm2 widgets, not only the tapped one, because the tap
                // intent does not say which widget sent it. The state is read right away, before
                // anything can change in the clock app.
                val componentName = ComponentName(context, Alarm2::class.java)
                val widgetIds = appWidgetManager.getAppWidgetIds(componentName)

                if (widgetIds.isNotEmpty()) {
                    onUpdate(context, appWidgetManager, widgetIds)
                }
            }

            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // Null or empty ID arrays are skipped.
                if (widgetIds != null && widgetIds.isNotEmpty()) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, widgetIds)
                }
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Apply any pending ratio
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Check current alarm state
        isAlarmOn = isAlarmEnabled(context)

        // isAlarmOn was refreshed just above, so every widget in this batch draws the same state.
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
        // Redraws using the cached isAlarmOn without checking AlarmManager again; newOptions is
        // not read.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Removes the stored ratio entries for the deleted IDs.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled")

        // Start the monitoring service
        try {
            // Runs only when the first Alarm2 instance is placed, because that is when the
            // framework calls onEnabled.
            val startIntent = Intent(context, ConnectivityMonitorService::class.java)
            // On Android 12 and later, startForegroundService while the app is in the background
            // can throw. The catch keeps onEnabled from failing, and the widgets still draw.
            context.startForegroundService(startIntent)
            Log.d(TAG, "Started ConnectivityMonitorService using startForegroundService")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting ConnectivityMonitorService: ${e.message}")
        }
    }

    override fun onDisabled(context: Context) {
        // When last widget is removed
        Log.d(TAG, "Last widget instance disabled")

        super.onDisabled(context)
    }

    private fun openAlarmSettings(context: Context) {
        // The fallback runs only when the primary attempt returns false. Failures inside either
        // helper are caught there and end in a log entry or a toast.
        try {
            // Try to open the default clock app
            val success = tryOpenAlarmWithPrimaryIntent(context)

            if (!success) {
                // Try to open a specific clock app
                tryOpenAlarmWithFallbackIntents(context)
            }

            // Log the attempt
            Log.d(TAG, "Attempted to open alarm settings")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open alarm settings", e)
            Toast.makeText(context, "Failed to open alarm settings", Toast.LENGTH_SHORT).show()
        }
    }

    private fun tryOpenAlarmWithPrimaryIntent(context: Context): Boolean {
        // Returns true only after a resolving activity has been started; NEW_TASK is required to
        // start an activity from a receiver context.
        try {
            // Try ACTION_SHOW_ALARMS first (opens default clock app)
            val intent = Intent(AlarmClock.ACTION_SHOW_ALARMS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addCategory(Intent.CATEGORY_DEFAULT)
            }

            // Check if any app can handle this intent
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                Toast.makeText(context, "Opening alarm settings", Toast.LENGTH_SHORT).show()
                return true
            }

            Log.d(TAG, "No app found to handle ACTION_SHOW_ALARMS")
        } catch (e: Exception) {
            Log.e(TAG, "Error with primary alarm intent: ${e.message}")
        }

        return false
    }

    private fun tryOpenAlarmWithFallbackIntents(context: Context) {
        // The three package names are tried in order and the first that has a launcher intent
        // wins. ACTION_SET_ALARM is the last resort, and a toast reports when nothing resolves.
        try {
            // Try common clock app packages
            val packageManager = context.packageManager

            // Try Google Clock
            var intent = packageManager.getLaunchIntentForPackage("com.google.android.deskclock")

            // Try AOSP Clock
            if (intent == null) {
                intent = packageManager.getLaunchIntentForPackage("com.android.deskclock")
            }

            // Try Samsung Clock
            if (intent == null) {
                intent = packageManager.getLaunchIntentForPackage("com.sec.android.app.clockpackage")
            }

            // If found a specific clock app, launch it
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                Toast.makeText(context, "Opening clock app", Toast.LENGTH_SHORT).show()
                return
            }

            // If no specific app found, try a more generic intent
            val genericIntent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(AlarmClock.EXTRA_SKIP_UI, false)
            }

            if (genericIntent.resolveActivity(packageManager) != null) {
                context.startActivity(genericIntent)
                Toast.makeText(context, "Opening alarm creation", Toast.LENGTH_SHORT).show()
                return
            }

            // No suitable app found
            Toast.makeText(context, "Could not open clock app on this device", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Error with fallback intents: ${e.message}")
            Toast.makeText(context, "Failed to open alarm settings", Toast.LENGTH_SHORT).show()
        }
    }

    private fun isAlarmEnabled(context: Context): Boolean {
        // Check if there are any alarms scheduled
        return try {
            // Any alarm scheduled by any app through setAlarmClock counts as On, and any exception
            // counts as Off.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            val nextAlarm = alarmManager.nextAlarmClock != null
            Log.d(TAG, "Alarm state checked: $nextAlarm")
            nextAlarm
        } catch (e: Exception) {
            Log.e(TAG, "Error checking alarm state", e)
            false
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // Unlike Alarm1, this layout uses a text label, a scaled icon and a background image
            // instead of a status bar.
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout3)

            // Apply user's ratio preference
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            views.apply {
                setTextViewText(R.id.widget_text, "Alarm")
                // The icon is drawn at 80% size on both axes by calling View.setScaleX and
                // setScaleY by name.
                setFloat(R.id.widget_icon, "setScaleX", 0.8f)
                setFloat(R.id.widget_icon, "setScaleY", 0.8f)
            }

            // Apply background and colors based on state
            if (isAlarmOn) {
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_alarm_on)
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_on)
                views.setTextColor(R.id.widget_text, context.resources.getColor(R.color.widget_text, null))
            } else {
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_alarm_on)
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background)
                views.setTextColor(R.id.widget_text, context.resources.getColor(R.color.widget_text, null))
            }

            // Set click intent - opens alarm settings
            val toggleIntent = Intent(context, Alarm2::class.java).apply {
                action = ACTION_TOGGLE_ALARM
            }
            // Request code 0 and no extras give every Alarm2 widget the same PendingIntent. That
            // works because onReceive redraws all of them, whichever one was tapped.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context, 0, toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, togglePendingIntent)

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated with alarm ${if (isAlarmOn) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
