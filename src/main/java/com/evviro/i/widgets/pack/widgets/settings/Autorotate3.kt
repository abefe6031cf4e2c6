/*
 * Shows an icon-only auto-rotate widget, tinted by state, that toggles the setting when tapped.
 * Update broadcasts make AutoRotateManager re-check permission and apply its state, then pass
 * through onUpdate to updateWidget for each listed id. updateWidget chooses the icon and its tint
 * from AutoRotateManager's current value. It attaches a toggle broadcast to widget_container, the
 * same view the ratio preference is applied to. Toggle and permission-granted broadcasts only
 * reach AutoRotateManager and leave redrawing to later updates.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Autorotate3 : AppWidgetProvider() {
    companion object {
        private const val TAG = "WidgetSettingsAutorotate3"
        /**
         * Both strings end in _3, so they differ from the Autorotate2 actions and each provider
         * matches only its own.
         */
        private const val ACTION_TOGGLE_AUTOROTATE = "com.evviro.i.widgets.pack.ACTION_TOGGLE_AUTOROTATE_3"
        private const val ACTION_PERMISSION_GRANTED = "com.evviro.i.widgets.pack.ACTION_PERMISSION_GRANTED_AUTOROTATE_3"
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

        // Update each widget
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Removes the stored ratio preferences of the deleted ids; the log line reports how many
        // ids were passed in.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        Log.d(TAG, "Cleaned up preferences for ${appWidgetIds.size} deleted widgets")
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Last widget instance disabled")
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Widget size has changed, update its layout
        updateWidget(context, appWidgetManager, appWidgetId)
        // The redraw happens before the superclass call and does not read newOptions.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        Log.d(TAG, "Received action: ${intent.action}")

        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // Always re-check the AutoRotateManager state when a widget update is requested
                AutoRotateManager.checkPermissionAndApplyState(context)
                
                // The permission check runs even when the broadcast has no ids; a null or empty
                // array then skips the redraw.
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
            ACTION_TOGGLE_AUTOROTATE -> {
                // No redraw follows the toggle here, so the icon and tint update only on the next
                // update or options change.
                Log.d(TAG, "Toggling Auto rotate")
                // Let the AutoRotateManager handle the toggle
                AutoRotateManager.toggleAutoRotate(context)
            }
            ACTION_PERMISSION_GRANTED -> {
                // The same check as in the update branch, with no redraw afterwards.
                Log.d(TAG, "Received permission granted action")
                // Re-check the permission and apply the current state
                AutoRotateManager.checkPermissionAndApplyState(context)
            }
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Rebuilds one widget's views from scratch and pushes them with updateAppWidget. An
        // exception at any step is logged, and the widget keeps its previous views.
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            
            // Create RemoteViews with our widget layout - using the settings layout
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout2)
            // This layout's root is widget_container rather than widget_root, and the tap handler
            // below uses the same view.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_container)
            
            // Set the icon scales
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            // Scales the icon to 80% on both axes by calling the view's setScaleX and setScaleY by
            // name.
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)
            
            // Get the current auto-rotate state
            val isAutoRotateOn = AutoRotateManager.isAutoRotateEnabled(context)
            Log.d(TAG, "Current Auto rotate state: $isAutoRotateOn")
            
            // Apply the appropriate icon
            if (isAutoRotateOn) {
                // ON state: Using green color for ON state
                Log.d(TAG, "Setting Auto rotate icon to ON state")
                // The icon resource and its colour filter are set together in each branch: ON uses
                // ic_rotate_on with the green accent, and OFF uses ic_rotate_off with the text
                // colour.
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_rotate_on)
                // Set icon tint to green for ON state
                views.setInt(R.id.settings_icon, "setColorFilter", 
                    ContextCompat.getColor(context, R.color.widget_accent_green))
            } else {
                // OFF state: Using text color tint for OFF state
                Log.d(TAG, "Setting Auto rotate icon to OFF state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_rotate_off)
                // Set icon tint to text color for OFF state
                views.setInt(R.id.settings_icon, "setColorFilter", 
                    ContextCompat.getColor(context, R.color.widget_text))
            }
            
            // Set click intent for toggling auto-rotate
            val toggleIntent = Intent(context, Autorotate3::class.java).apply {
                action = ACTION_TOGGLE_AUTOROTATE
            }
            // Request code 0 with no extras makes every Autorotate3 widget share one
            // PendingIntent, which suffices because the toggle needs no widget id. FLAG_IMMUTABLE
            // supplies the mutability flag that Android 12 and later require.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The whole container is the tap target, not just the icon.
            views.setOnClickPendingIntent(R.id.widget_container, togglePendingIntent)
            
            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Auto rotate ${if (isAutoRotateOn) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

}
