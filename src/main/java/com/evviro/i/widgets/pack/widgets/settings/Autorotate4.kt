/*
 * Draws a home-screen widget that shows whether auto-rotate is on and lets a tap toggle it.
 * onUpdate and option changes send every redraw through updateWidget, which reads the current
 * state from AutoRotateManager and picks the icon and background from it. Taps come back as an
 * explicit broadcast to this provider, and onReceive hands the toggle and permission actions to
 * AutoRotateManager. Saved aspect-ratio preferences are applied before drawing and removed when
 * widgets are deleted.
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

class Autorotate4 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Autorotate4"
        /**
         * Set on the tap intent in updateWidget and matched in onReceive, so the two uses must
         * stay identical or taps go unhandled.
         */
        private const val ACTION_TOGGLE_AUTOROTATE = "com.evviro.i.widgets.pack.ACTION_TOGGLE_AUTOROTATE"
        /**
         * Matched only in onReceive, where it makes AutoRotateManager check permission and apply
         * the state; that branch redraws nothing itself.
         */
        private const val ACTION_PERMISSION_GRANTED = "com.evviro.i.widgets.pack.ACTION_PERMISSION_GRANTED_AUTOROTATE"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Runs before the loop, so whatever it applies to these ids is already in place when
        // updateWidget calls applyUserPreference for each of them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Update each widget
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Resizing delivers this callback, and the widget is redrawn at once so its layout follows the
     * new options.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first, so the framework's standard callbacks are dispatched before the custom
        // actions below are matched.
        super.onReceive(context, intent)
        Log.d(TAG, "Received action: ${intent.action}")

        when (intent.action) {
            ACTION_TOGGLE_AUTOROTATE -> {
                Log.d(TAG, "Toggling Auto rotate")
                AutoRotateManager.toggleAutoRotate(context)
            }
            // Handle permission granted broadcast
            ACTION_PERMISSION_GRANTED -> {
                Log.d(TAG, "Received permission granted action")
                AutoRotateManager.checkPermissionAndApplyState(context)
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // Apply state immediately when widget updates
                AutoRotateManager.checkPermissionAndApplyState(context)

                // Update widgets from the intent
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A missing or empty id array still lets the state be applied above but redraws
                // nothing; for ids [4, 9], both are passed to onUpdate.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clean up preferences for deleted widgets
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        //1st widget created
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled")
    }

    override fun onDisabled(context: Context) {
        // Last widget removed
        super.onDisabled(context)
        Log.d(TAG, "Last widget instance disabled")
    }

    /**
     * Builds a fresh RemoteViews for one widget and pushes it whole. Any exception is caught and
     * logged, so updateAppWidget is skipped and the widget keeps its last drawn look.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")

            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout)

            // Apply user -chosen aspect ratio preference
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1  // Default for this widget
            )

            // Apply scaling to make the icon slightly smaller
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            // setFloat calls the icon's setScaleX and setScaleY by name, and 0.8 draws the icon at
            // 80% of its laid-out size in both directions.
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)

            // Get current Auto rotate state
            val isAutoRotateOn = AutoRotateManager.isAutoRotateEnabled(context)
            Log.d(TAG, "Current Auto rotate state: $isAutoRotateOn")

            // Update icon and background based on state
            if (isAutoRotateOn) {
                Log.d(TAG, "Setting Auto rotate icon to ON state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_rotate_on)

                // Set accent background
                Log.d(TAG, "Setting widget background to accent capsule")
                // setInt calls setBackgroundResource by name on the container. The off branch uses
                // widget_background instead.
                views.setInt(R.id.widget_container, "setBackgroundResource", R.drawable.widget_background_on)
            } else {
                Log.d(TAG, "Setting Auto rotate icon to OFF state")
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_rotate_off)

                // Set default background
                Log.d(TAG, "Setting widget background to default capsule")
                views.setInt(R.id.widget_container, "setBackgroundResource", R.drawable.widget_background)
            }

            // Immutable pending intent for the toggle action
            val intent = Intent(context, Autorotate4::class.java).apply {
                // The explicit component makes the broadcast reach only this provider's onReceive.
                action = ACTION_TOGGLE_AUTOROTATE
            }

            // Request code 0 with an identical intent means every Autorotate4 widget shares one
            // PendingIntent, which works because the intent carries no widget id. FLAG_IMMUTABLE
            // gives the mutability that apps targeting Android 12 or later must declare.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Make the whole widget clickable
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            // Update widget
            appWidgetManager.updateAppWidget(appWidgetId, views)

            Log.d(TAG, "Widget $appWidgetId updated successfully with Auto rotate ${if (isAutoRotateOn) "ON" else "OFF"}")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
