/*
 * A home-screen widget that marks whether the system reports an upcoming alarm clock by swapping
 * the container between an "on" and a normal background, and opens a clock screen when tapped.
 * Taps come back to this provider as a broadcast with its own action. onReceive opens the
 * show-alarms screen, or a clock app or the set-alarm screen as fallbacks, then redraws all placed
 * Alarm4 widgets. onUpdate sets the shared isAlarmOn flag before updateWidget draws each id, and
 * the ratio is applied to the root view with a two-to-one landscape default.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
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
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class Alarm4 : AppWidgetProvider() {

    companion object {
        /**
         * Shared by every Alarm4 instance in the process. It starts false and is refreshed only by
         * onUpdate.
         */
        private var isAlarmOn = false
        /**
         * Matched in onReceive to recognise taps on this widget.
         */
        private const val ACTION_TOGGLE_ALARM = "com.evviro.i.widgets.pack.ACTION_TOGGLE_ALARM"

        private const val TAG = "WidgetSettingsAlarm"
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Ratio handling for the ids happens before they are drawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // One AlarmManager query serves every id in this pass.
        isAlarmOn = isAlarmEnabled(context)
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled")
        try {
            val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
            // Runs when the first instance is placed. A failed start is only logged, so enabling
            // continues.
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Started ConnectivityMonitorService using startForegroundService")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting ConnectivityMonitorService: ${e.message}")
        }
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled")
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class still routes standard widget broadcasts to their callbacks before the
        // custom action is checked.
        super.onReceive(context, intent)

        when (intent.action) {
            ACTION_TOGGLE_ALARM -> {
                Log.d(TAG, "Opening alarm settings")
                // The alarm screen is launched before the redraw reads the alarm state.
                openAlarmSettings(context)
                val manager = AppWidgetManager.getInstance(context)
                val appWidgetIds = AppWidgetHelper.getWidgetIds(context, manager, Alarm4::class.java)
                // Skips the update pass when no Alarm4 widgets are placed.
                if (appWidgetIds.isNotEmpty()) {
                    onUpdate(context, manager, appWidgetIds)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // Only a non-empty id extra triggers a refresh.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Stored ratio choices for removed ids are deleted.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // No fresh alarm query here. The last value from onUpdate is drawn, or off when none has
        // run in this process.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    // An alarm counts as set when the system reports a next alarm clock
    private fun isAlarmEnabled(context: Context): Boolean {
        // Any exception yields false, so the widget shows the off state.
        return try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // True whenever some app has a next alarm clock scheduled through AlarmManager.
            val nextAlarm = alarmManager.nextAlarmClock != null

            Log.d(TAG, "Alarm state checked: $nextAlarm")
            nextAlarm
        } catch (e: Exception) {
            Log.e(TAG, "Error checking alarm state", e)
            false
        }
    }

    /**
     * The primary intent is tried first, and the fallbacks run only when it returns false. Throws
     * escaping both helpers end in a failure toast.
     */
    private fun openAlarmSettings(context: Context) {
        try {
            // Try primary method first
            if (!tryOpenAlarmWithPrimaryIntent(context)) {
                // Fallback to other methods if primary fails
                tryOpenAlarmWithFallbackIntents(context)
            }

            Log.d(TAG, "Attempted to open alarm settings")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to open alarm settings", e)
            Toast.makeText(context, "Failed to open alarm settings", Toast.LENGTH_SHORT).show()
        }
    }

    private fun tryOpenAlarmWithFallbackIntents(context: Context) {
        try {
            val packageManager = context.packageManager

            // The first of three clock packages that has a launch intent is used. Null means the
            // package is missing or has no launcher entry.
            var launchIntent = packageManager.getLaunchIntentForPackage("com.google.android.deskclock")
            if (launchIntent == null) {
                launchIntent = packageManager.getLaunchIntentForPackage("com.android.deskclock")
            }
            if (launchIntent == null) {
                launchIntent = packageManager.getLaunchIntentForPackage("com.sec.android.app.clockpackage")
            }

            if (launchIntent != null) {
                // A receiver context cannot start an activity without NEW_TASK.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(launchIntent)
                Toast.makeText(context, "Opening clock app", Toast.LENGTH_SHORT).show()
            } else {
                // Reached only when no listed package exists. EXTRA_SKIP_UI false keeps the clock
                // app's own screen visible.
                val alarmIntent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra(AlarmClock.EXTRA_SKIP_UI, false)
                }

                // The resolve check prevents startActivity from throwing when no app handles the
                // action.
                if (alarmIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(alarmIntent)
                    Toast.makeText(context, "Opening alarm creation", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "Could not open clock app on this device", Toast.LENGTH_SHORT).show()
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error with fallback intents: ${e.message}")
            Toast.makeText(context, "Failed to open alarm settings", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * True only after a resolved handler was started. A missing handler or an exception returns
     * false.
     */
    private fun tryOpenAlarmWithPrimaryIntent(context: Context): Boolean {
        return try {
            // Try the Android show-alarms intent
            val intent1 = Intent(AlarmClock.ACTION_SHOW_ALARMS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addCategory(Intent.CATEGORY_DEFAULT)
            }

            if (intent1.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent1)
                Toast.makeText(context, "Opening alarm settings", Toast.LENGTH_SHORT).show()
                return true
            }

            Log.d(TAG, "No app found to handle ACTION_SHOW_ALARMS")
            return false

        } catch (e: Exception) {
            Log.e(TAG, "Error with primary alarm intent: ${e.message}")
            false
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout)

            // Apply the user's aspect ratio preference
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1
            )


            // The icon is scaled to 80% on both axes.
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)

            // The icon drawable is the same in both branches, so state is shown by the container
            // background.
            if (isAlarmOn) {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_alarm_on)
                views.setInt(R.id.widget_container, "setBackgroundResource", R.drawable.widget_background_on)
            } else {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_alarm_on)
                views.setInt(R.id.widget_container, "setBackgroundResource", R.drawable.widget_background)
            }

            val toggleIntent = Intent(context, Alarm4::class.java).apply {
                action = ACTION_TOGGLE_ALARM
            }

            // One PendingIntent with request code 0 serves all Alarm4 instances. UPDATE_CURRENT
            // refreshes it, and IMMUTABLE stops the host from altering it.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context, 0, toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Tapping anywhere on the container sends the toggle broadcast.
            views.setOnClickPendingIntent(R.id.widget_container, togglePendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated with alarm ${if (isAlarmOn) "ON" else "OFF"}")

        } catch (e: Exception) {
            // Errors are logged per id without stopping the update loop.
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
