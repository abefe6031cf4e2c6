/*
 * Draws a home-screen widget that shows whether any alarm clock is scheduled on the device and
 * opens a clock app when tapped. Every draw goes through updateAlarmWidget, which reads
 * AlarmManager's next alarm clock, tints the icon, fills or empties a status bar, and attaches a
 * broadcast back to this provider that carries the widget ID. A tap arrives in onReceive, which
 * launches a clock screen through a chain of intents that stops at the first one that resolves,
 * then redraws that one widget half a second later. refreshAllWidgets lets other code start the
 * same redraw through the standard update broadcast.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.AlarmClock
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Alarm1 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Alarm1"
        /**
         * Custom action used only by the click PendingIntent built in updateAlarmWidget; onReceive
         * matches on it to tell taps apart from framework broadcasts.
         */
        private const val ACTION_TOGGLE_ALARM = "com.evviro.i.widgets.pack.ACTION_TOGGLE_ALARM1"

        /**
         * Force refresh all widgets
         */
        fun refreshAllWidgets(context: Context) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Alarm1::class.java))

                Log.d(TAG, "Manually refreshing ${widgetIds.size} Alarm1 widgets")

                // Update each widget individually with a clean intent
                for (widgetId in widgetIds) {
                    val idArray = intArrayOf(widgetId)
                    val refreshIntent = Intent(context, Alarm1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray)
                    }
                    context.sendBroadcast(refreshIntent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing widgets", e)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Apply any pending ratio
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Update all widgets
        for (appWidgetId in appWidgetIds) {
            // Each ID is drawn on its own; updateAlarmWidget catches its own errors, so one
            // failing widget does not stop the rest of the batch.
            updateAlarmWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // newOptions is not read here; the widget is redrawn through the same path as onUpdate,
        // but pending ratios are not applied first.
        updateAlarmWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clears the stored ratio entries for the removed IDs, the counterpart to the pending
        // ratios applied in onUpdate.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First Alarm1 widget enabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Last Alarm1 widget disabled")
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive dispatches the standard widget lifecycle broadcasts to onUpdate,
        // onDeleted and the other callbacks; the when below adds handling on top of that.
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")

        when (intent.action) {
            ACTION_TOGGLE_ALARM -> {
                // The ID comes from the extra set when the click intent was built; if the extra is
                // missing the result is INVALID_APPWIDGET_ID and the tap is ignored.
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )

                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // Open alarm settings
                    openAlarmSettings(context)

                    // Force update after delay
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Runs 500 ms later on the main thread, after the clock app launch has
                        // been started, and reads the alarm state again; only the tapped widget is
                        // redrawn.
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        updateAlarmWidget(context, appWidgetManager, appWidgetId)
                    }, 500)
                }
            }

            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Widget update requested")
                // A broadcast without the ID array redraws nothing here.
                val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (widgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, widgetIds)
                }
            }
        }
    }

    /**
     * Check if alarm is enabled
     */
    private fun isAlarmEnabled(context: Context): Boolean {
        // nextAlarmClock covers alarms that any app has set through AlarmManager.setAlarmClock, so
        // On means some alarm is pending, not one owned by this widget; any exception is reported
        // as Off.
        return try {
            // Check if there are any alarms scheduled
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Use getNextAlarmClock to check if any alarm is set
            val nextAlarmClock = alarmManager.nextAlarmClock
            val isOn = nextAlarmClock != null

            Log.d(TAG, "Alarm state checked: $isOn")
            isOn
        } catch (e: Exception) {
            Log.e(TAG, "Error checking alarm state", e)
            false
        }
    }

    /**
     * Open alarm settings
     */
    private fun openAlarmSettings(context: Context) {
        // The fallback chain runs only when the primary attempt returns false. That covers both
        // the case where no activity resolves and an exception inside that helper, because the
        // helper catches its own errors.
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

    /**
     * Try to open alarm using primary intents
     */
    private fun tryOpenAlarmWithPrimaryIntent(context: Context): Boolean {
        // Returns true only after startActivity has been called. FLAG_ACTIVITY_NEW_TASK is needed
        // because the context here is a receiver context, not an activity.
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

    /**
     * Try to open alarm using fallback intents
     */
    private fun tryOpenAlarmWithFallbackIntents(context: Context) {
        // Tries three clock package names in a fixed order and launches the first whose launcher
        // intent is non-null; getLaunchIntentForPackage returns null when the package is absent or
        // has no launcher entry.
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

    /**
     * Update the alarm widget
     */
    private fun updateAlarmWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // Get the widget's layout
            val views = RemoteViews(context.packageName, R.layout.widget_global_settings_layout1)

            // Apply user's ratio preference
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            // Check if alarm is enabled
            val isAlarmOn = isAlarmEnabled(context)
            Log.d(TAG, "Current Alarm state: on: $isAlarmOn")

            // Set icon based on state
            val statusText = if (isAlarmOn) "On" else "Off"
            // When on, the icon is tinted with the accent green and status_line is filled 100 of
            // 100; when off, the icon takes the text color and the bar is at 0 of 100.
            // setColorFilter is called on the ImageView by name through setInt.
            if (isAlarmOn) {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_alarm_on)
                views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_accent_green))
                views.setProgressBar(R.id.status_line, 100, 100, false)
            } else {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_alarm_on)
                views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_text))
                views.setProgressBar(R.id.status_line, 100, 0, false)
            }
            SettingsTextBitmapFactory.applyStatusAndState(
                context, views, "Alarm", statusText
            )
            // Set click intent
            val intent = Intent(context, Alarm1::class.java).apply {
                action = ACTION_TOGGLE_ALARM
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }

            // The request code is the widget ID because PendingIntents that differ only in their
            // extras count as the same intent. With FLAG_UPDATE_CURRENT, a shared code would let
            // the widget drawn last overwrite the ID that every other widget's tap delivers.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId, // Use widget ID to ensure uniqueness
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The whole root view is the tap target.
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            // Apply the update
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Alarm ${if (isAlarmOn) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
