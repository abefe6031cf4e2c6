/*
 * A home-screen widget that shows an alarm icon, tinted green when the system reports an upcoming
 * alarm clock and in the normal text colour otherwise, and opens a clock screen when tapped. A tap
 * sends a broadcast back to this provider. onReceive then tries the show-alarms intent, falls back
 * to known clock packages or the set-alarm intent, and redraws every placed Alarm3 instance.
 * onUpdate recomputes the shared isAlarmOn flag before drawing each id, so updateWidget shows
 * fresh state only after that step. Ratio preferences are handled per id on update and removed on
 * delete.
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
import androidx.core.content.ContextCompat

class Alarm3 : AppWidgetProvider() {

    companion object {
        /**
         * Held in the companion, so one value is shared by every Alarm3 instance in the process.
         * It starts false and is recomputed only in onUpdate.
         */
        private var isAlarmOn = false
        /**
         * Action of the broadcast sent by a tap on the widget and matched in onReceive.
         */
        private const val ACTION_TOGGLE_ALARM = "com.evviro.i.widgets.pack.ACTION_TOGGLE_ALARM_3"

        private const val TAG = "WidgetSettingsAlarm3"
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Ratio handling for these ids runs before any of them is drawn in this pass.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Queried once per pass and reused for every id drawn below.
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
            // Runs when the first instance is placed. Any exception from the start is caught and
            // logged, so enabling the widget still completes.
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
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks before the custom action below is checked.
        super.onReceive(context, intent)

        when (intent.action) {
            ACTION_TOGGLE_ALARM -> {
                Log.d(TAG, "Opening alarm settings")
                // The clock screen is opened first, and the redraw below then re-reads the alarm
                // state as it is at tap time.
                openAlarmSettings(context)
                val manager = AppWidgetManager.getInstance(context)
                val appWidgetIds = AppWidgetHelper.getWidgetIds(context, manager, Alarm3::class.java)
                // With no placed Alarm3 widgets there is nothing to redraw, so onUpdate is
                // skipped.
                if (appWidgetIds.isNotEmpty()) {
                    onUpdate(context, manager, appWidgetIds)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A missing or empty id extra is ignored.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops stored ratio choices for the removed ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        Log.d(TAG, "Cleaned up preferences for ${appWidgetIds.size} deleted widgets")
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Redraws with the current isAlarmOn value without querying AlarmManager. A resize
        // therefore shows the state from the last onUpdate, or off if none has run in this
        // process.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    // An alarm counts as set when the system reports a next alarm clock
    private fun isAlarmEnabled(context: Context): Boolean {
        // Any exception, including a failed service lookup or cast, is reported as no alarm.
        return try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // nextAlarmClock is the next alarm-clock alarm set through AlarmManager by any app, or
            // null when none is scheduled.
            val nextAlarm = alarmManager.nextAlarmClock != null

            Log.d(TAG, "Alarm state checked: $nextAlarm")
            nextAlarm
        } catch (e: Exception) {
            Log.e(TAG, "Error checking alarm state", e)
            false
        }
    }

    /**
     * The fallback chain runs only when the primary helper returns false. This catch covers
     * anything thrown outside the helpers' own catches.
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

            // Clock packages are tried in a fixed order, and the first with a launch intent wins.
            // getLaunchIntentForPackage returns null when a package is absent or has no launcher
            // activity.
            var launchIntent = packageManager.getLaunchIntentForPackage("com.google.android.deskclock")
            if (launchIntent == null) {
                launchIntent = packageManager.getLaunchIntentForPackage("com.android.deskclock")
            }
            if (launchIntent == null) {
                launchIntent = packageManager.getLaunchIntentForPackage("com.sec.android.app.clockpackage")
            }

            if (launchIntent != null) {
                // NEW_TASK is required because the activity is started from a receiver context
                // rather than an activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(launchIntent)
                Toast.makeText(context, "Opening clock app", Toast.LENGTH_SHORT).show()
            } else {
                // Used only when none of the three packages is found. EXTRA_SKIP_UI false asks the
                // handling app to show its screen instead of creating an alarm silently.
                val alarmIntent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra(AlarmClock.EXTRA_SKIP_UI, false)
                }

                // Checking resolveActivity first avoids the exception startActivity throws when
                // nothing handles the action.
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
     * Returns true only when a handler resolved and was started. Any other outcome, including an
     * exception, returns false and sends openAlarmSettings to the fallbacks.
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
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout2)

            // The user's ratio choice is applied to the container before the icon is styled.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_container)


            // The icon is drawn at 80% size on both axes.
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)

            // Both branches set the same drawable, so the on and off states differ only in the
            // colour filter.
            if (isAlarmOn) {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_alarm_on)
                views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_accent_green))

            } else {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_alarm_on)
                views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_text))

            }

            val toggleIntent = Intent(context, Alarm3::class.java).apply {
                action = ACTION_TOGGLE_ALARM
            }

            // Request code 0 with an identical intent means all Alarm3 instances share one
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE keeps the host
            // from changing it.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context, 0, toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The whole container is the tap target.
            views.setOnClickPendingIntent(R.id.widget_container, togglePendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated with alarm ${if (isAlarmOn) "ON" else "OFF"}")

        } catch (e: Exception) {
            // A failure for one id is logged, and onUpdate's loop continues with the next id.
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
