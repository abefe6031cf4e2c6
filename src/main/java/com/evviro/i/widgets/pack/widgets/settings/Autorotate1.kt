/*
 * Draws a home-screen widget that shows whether auto-rotate is on and flips it when tapped. Each
 * redraw goes through updateRotateWidget. It reads the state from AutoRotateManager, styles the
 * icon, status text and progress line, and binds a tap on the whole widget to a broadcast back to
 * this provider. A tap arrives in onReceive as ACTION_TOGGLE_ROTATE, toggles the setting, then
 * redraws only that widget half a second later on the main thread. Update broadcasts, including
 * those sent by refreshAllWidgets, reach onUpdate, which applies pending ratio preferences before
 * redrawing each listed widget.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Autorotate1 : AppWidgetProvider() {
    companion object {
        private const val TAG = "Rotate1"
        /**
         * Custom action carried by each widget's tap PendingIntent; onReceive recognises a tap
         * only by this exact string.
         */
        private const val ACTION_TOGGLE_ROTATE = "com.evviro.i.widgets.pack.ACTION_TOGGLE_ROTATE1"
        
        /**
         * Manually refresh all Rotate1 widgets
         */
        fun refreshAllWidgets(context: Context) {
            // Sends one update broadcast per placed widget, each carrying a single-id array, so
            // every widget is redrawn in its own onReceive call. With no widgets placed the loop
            // sends nothing. Any failure is only logged, so callers never see an exception.
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, Autorotate1::class.java)
                val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
                
                Log.d(TAG, "Manually refreshing ${widgetIds.size} Rotate1 widgets")
                
                for (widgetId in widgetIds) {
                    // Explicit intent naming this provider, so only Autorotate1 receives the
                    // update.
                    val intent = Intent(context, Autorotate1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                    }
                    context.sendBroadcast(intent)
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
        // Runs before the loop, so whatever it changes for these ids is in place when each widget
        // is drawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateRotateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Removes the stored ratio preferences of the deleted ids, so no entries outlive their
        // widgets.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First Rotate1 widget enabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Last Rotate1 widget disabled")
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Widget size has changed, update its layout
        updateRotateWidget(context, appWidgetManager, appWidgetId)
        // The redraw happens before the superclass call; newOptions is not read here, since
        // updateRotateWidget only receives the manager and the id.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")
        
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Widget update requested")
                // An update broadcast without the ids extra is ignored by this branch.
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
            ACTION_TOGGLE_ROTATE -> {
                // A tap intent missing the extra yields INVALID_APPWIDGET_ID and is dropped
                // without toggling anything.
                val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // First toggle the auto-rotate state
                    toggleRotate(context)
                    
                    // Then refresh the UI after a short delay
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Runs 500 ms after toggleRotate on the main looper, so the state read in
                        // updateRotateWidget comes after the toggle call has returned plus that
                        // delay. Only the tapped widget is redrawn; other Rotate1 widgets keep
                        // their old look until their next update.
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        updateRotateWidget(context, appWidgetManager, widgetId)
                    }, 500)
                }
            }
        }
    }

    private fun toggleRotate(context: Context) {
        // Errors from AutoRotateManager are logged and swallowed, so the delayed redraw still runs
        // and shows whatever state is current by then.
        try {
            Log.d(TAG, "Attempting to toggle Auto-rotate")
            // Toggle auto-rotate through AutoRotateManager
            AutoRotateManager.toggleAutoRotate(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error toggling auto-rotate", e)
        }
    }

    private fun updateRotateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Builds a fresh RemoteViews and pushes it with updateAppWidget, so state styling, text
        // and the click handler must all be set here on every call. If any step throws, the error
        // is logged and updateAppWidget is never reached, leaving the widget as it was.
        try {
            // Use the global settings layout
            val views = RemoteViews(context.packageName, R.layout.widget_global_settings_layout1)
            // The ratio preference is applied to widget_root before any state styling.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            
            // Get current Auto-rotate state from AutoRotateManager
            val isRotateOn = AutoRotateManager.isAutoRotateEnabled(context)
            Log.d(TAG, "Current Auto-rotate state: enabled: $isRotateOn")

            val status: String
            // On gives a green tint and a full progress line (100 of 100); off gives the
            // text-colour tint and an empty line (0 of 100). The chosen status, "On" or "Off", is
            // passed with the label to SettingsTextBitmapFactory.
            if (isRotateOn) {
                // Auto-rotate is on
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_rotate_on)
                // Set icon tint to green for ON state
                views.setInt(R.id.settings_icon, "setColorFilter", 
                    ContextCompat.getColor(context, R.color.widget_accent_green))
                status = "On"
                // Update the progress bar to show full
                views.setProgressBar(R.id.status_line, 100, 100, false)
            } else {
                // Auto-rotate is off
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_rotate_on)
                // Set icon tint to text color for OFF state
                views.setInt(R.id.settings_icon, "setColorFilter", 
                    ContextCompat.getColor(context, R.color.widget_text))
                status = "Off"
                // Update the progress bar to show empty
                views.setProgressBar(R.id.status_line, 100, 0, false)
            }
            
            // Update states using the utility class
            SettingsTextBitmapFactory.applyStatusAndState(context, views, "Auto-rotate", status)
            
            // Set up click intent to toggle auto-rotate - set on the entire widget
            val intent = Intent(context, Autorotate1::class.java).apply {
                action = ACTION_TOGGLE_ROTATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // The widget id is the request code because PendingIntents that differ only in extras
            // count as the same. With one shared code, FLAG_UPDATE_CURRENT would overwrite the
            // extra: widgets 7 and 12 would then both send 12. FLAG_IMMUTABLE supplies the
            // mutability flag that Android 12 and later require.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Set click listener on the entire widget root
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            // Replaces the widget's whole view set with the views built above.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Auto-rotate ${if (isRotateOn) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
