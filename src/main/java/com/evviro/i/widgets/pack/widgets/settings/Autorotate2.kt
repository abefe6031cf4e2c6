/*
 * Provides a capsule-style auto-rotate widget whose tap toggles the setting through
 * AutoRotateManager. Every update broadcast first asks AutoRotateManager to re-check permission
 * and apply its state. It then redraws the listed widgets through onUpdate and updateWidget.
 * updateWidget picks the icon and background drawables from the current state and binds a tap on
 * widget_root to a toggle broadcast back to this provider. Toggle and permission-granted
 * broadcasts only call into AutoRotateManager, so the widget's picture changes on a later update
 * or options change, not in those branches.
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
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Autorotate2 : AppWidgetProvider() {
    companion object {
        private const val TAG = "WidgetSettingsAutorotate2"
        /**
         * Actions onReceive recognises; the tap intent carries only the toggle action and no
         * widget id.
         */
        private const val ACTION_TOGGLE_AUTOROTATE = "com.evviro.i.widgets.pack.ACTION_TOGGLE_AUTOROTATE2"
        private const val ACTION_PERMISSION_GRANTED = "com.evviro.i.widgets.pack.ACTION_PERMISSION_GRANTED_AUTOROTATE2"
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
        // Removes the stored ratio preferences of the deleted ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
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
                
                // The permission check above runs even when the broadcast has no ids; a null or
                // empty array then skips the redraw entirely.
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
            ACTION_TOGGLE_AUTOROTATE -> {
                // This branch does not redraw any widget; the new state shows once the widget is
                // next updated.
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
        // Rebuilds every view of one widget from scratch and hands it to updateAppWidget. An
        // exception at any step is logged, and the widget keeps its previous views.
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")
            
            // Create RemoteViews with our widget layout
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout3)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            
            // Set the text content
            views.setTextViewText(R.id.widget_text, "Auto rotate")
            
            // Draws the icon at 80% of its size on both axes; the view's setScaleX and setScaleY
            // are called by name.
            views.setFloat(R.id.widget_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.widget_icon, "setScaleY", 0.8f)
            
            // Get the current auto-rotate state
            val isAutoRotateOn = AutoRotateManager.isAutoRotateEnabled(context)
            Log.d(TAG, "Current Auto rotate state: $isAutoRotateOn")
            
            // Apply the appropriate icon and background
            if (isAutoRotateOn) {
                // ON state: on icon and accent background
                Log.d(TAG, "Setting Auto rotate icon to ON state")
                // ON pairs ic_rotate_on with widget_background_on, and OFF pairs ic_rotate_off
                // with widget_background, so the icon and the capsule always change together.
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_rotate_on)
                Log.d(TAG, "Setting widget background to accent capsule")
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background_on)
            } else {
                // OFF state: off icon and default background
                Log.d(TAG, "Setting Auto rotate icon to OFF state")
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_rotate_off)
                Log.d(TAG, "Setting widget background to default capsule")
                views.setImageViewResource(R.id.widget_background, R.drawable.widget_background)
            }
            
            // Set click intent for toggling auto-rotate
            val toggleIntent = Intent(context, Autorotate2::class.java).apply {
                action = ACTION_TOGGLE_AUTOROTATE
            }
            // Request code 0 and no extras mean all Autorotate2 widgets share one PendingIntent.
            // That works because the toggle is global and needs no widget id. FLAG_IMMUTABLE
            // supplies the mutability flag that Android 12 and later require.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The tap target is widget_root, the same view the ratio preference was applied to.
            views.setOnClickPendingIntent(R.id.widget_root, togglePendingIntent)
            
            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully with Auto rotate ${if (isAutoRotateOn) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

}
