/*
 * Shows whether device location is on in a home-screen widget and, when tapped, sends the user to
 * the system location settings screen rather than changing the setting itself. Updates reach
 * onUpdate either from the system or through the ACTION_APPWIDGET_UPDATE broadcasts sent by
 * refreshAllWidgets. For each ID, updateLocationWidget reads LocationManager, chooses the icon,
 * tint, status bar and label, and attaches a click broadcast for that widget. A tap returns
 * through onReceive with the custom action, which opens settings and redraws that widget 500 ms
 * later. Deleting instances removes their stored ratio preferences.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import androidx.core.content.ContextCompat

class Location1 : AppWidgetProvider() {
    private val TAG = "Location1"
    /**
     * onReceive only acts on this action for intents built in updateLocationWidget, which always
     * carry the widget ID as an extra.
     */
    private val ACTION_TOGGLE_LOCATION = "com.evviro.i.widgets.pack.ACTION_TOGGLE_LOCATION1"

    companion object {
        /**
         * Static helper method to refresh all Location widgets - can be called from other classes
         */
        fun refreshAllWidgets(context: Context) {
            // Any failure is logged and swallowed, so callers in other classes never see an
            // exception from a refresh.
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, Location1::class.java)
                // If no Location1 widgets are placed this array is empty and no broadcast is sent.
                val widgetIds = appWidgetManager.getAppWidgetIds(componentName)

                Log.d("Location1", "Manually refreshing ${widgetIds.size} Location1 widgets")

                // Update all widgets
                for (appWidgetId in widgetIds) {
                    // One broadcast is sent per ID, each with a one-element ID array. For example,
                    // three placed widgets produce three broadcasts, and each one goes through
                    // onReceive and then onUpdate.
                    val intent = Intent(context, Location1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    }
                    context.sendBroadcast(intent)
                }
            } catch (e: Exception) {
                Log.e("Location1", "Error refreshing widgets", e)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Pending ratio preferences are handed to these IDs before any of them is rendered below.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateLocationWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // The whole widget is rebuilt on a resize or options change. newOptions is not read here;
        // the ratio helper is given the manager and ID instead.
        updateLocationWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First Location1 widget enabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Last Location1 widget disabled")
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Cleans up the stored ratios for removed IDs so they do not outlive their widgets.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action
        Log.d(TAG, "onReceive: $action")

        when (action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // An update broadcast without an ID array is ignored.
                if (appWidgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }

            ACTION_TOGGLE_LOCATION -> {
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )
                // An intent without the ID extra falls back to INVALID_APPWIDGET_ID and is
                // dropped, so nothing opens.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // Open Location settings
                    openLocationSettings(context)

                    // Update widget after a short delay
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            // Runs on the main thread 500 ms after the tap and reads the location
                            // state again at that moment. Changes the user makes later in settings
                            // show only on a later update or refresh.
                            val appWidgetManager = AppWidgetManager.getInstance(context)
                            updateLocationWidget(context, appWidgetManager, appWidgetId)
                        },
                        500
                    )
                }
            }
        }
    }

    /**
     * Builds a complete RemoteViews on every call, so updateAppWidget replaces the widget's
     * previous views entirely. Exceptions are caught here, so one failing ID does not stop the
     * loop in onUpdate.
     */
    private fun updateLocationWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_global_settings_layout1)
            
            // Apply user's preferred ratio
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            // Check current Location state using LocationManager
            val locationEnabled = isLocationEnabled(context)

            Log.d(TAG, "Current Location state: $locationEnabled")

            val isOn = locationEnabled
            // Picks the whole visual state from one flag. When location is enabled, the icon is
            // ic_location_on with a green tint, the bar is 100 of 100 and the label reads "On".
            // When it is disabled, the icon is ic_location_off with the text colour, the bar is 0
            // of 100 and the label reads "Off".
            val stateStr = if (isOn) {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_location_on)
                views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_accent_green))
                // The progress bar works as a status line that is only ever full or empty, never
                // in between.
                views.setProgressBar(R.id.status_line, 100, 100, false)
                "On"
            } else {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_location_off)
                views.setInt(R.id.settings_icon, "setColorFilter", ContextCompat.getColor(context, R.color.widget_text))
                views.setProgressBar(R.id.status_line, 100, 0, false)
                "Off"
            }

            // Show widget name and state using bitmap text
            SettingsTextBitmapFactory.applyStatusAndState(context, views, "Location", stateStr)

            // Set up click intent
            val clickIntent = Intent(context, Location1::class.java).apply {
                action = ACTION_TOGGLE_LOCATION
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }

            // The request code is the widget ID. PendingIntent matching ignores extras, so if all
            // widgets shared one code, FLAG_UPDATE_CURRENT would overwrite every widget's ID extra
            // with the last one written.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The click target is the root view, so a tap anywhere on the widget sends the toggle
            // broadcast.
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            // Update widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully")

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    private fun isLocationEnabled(context: Context): Boolean {
        return try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Any exception is treated as location off, so the widget shows the "Off" state rather
            // than failing to render.
            locationManager.isLocationEnabled
        } catch (e: Exception) {
            Log.e(TAG, "Error checking location state", e)
            false
        }
    }
    private fun openLocationSettings(context: Context) {
        try {
            Log.d(TAG, "Opening Location settings")

            // Always open the Location settings screen.
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                // FLAG_ACTIVITY_NEW_TASK is needed because the context here is a receiver context,
                // not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)

            Toast.makeText(context, "Toggle Location in settings", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            // There is no fallback screen; if the settings activity cannot start, only a log entry
            // remains and no toast appears.
            Log.e(TAG, "Error opening location settings", e)
        }
    }
}
