/*
 * Shows a home-screen widget that switches the camera flashlight on tap and draws its state with
 * an icon tint, a full or empty progress line and a text status. Taps arrive as per-widget
 * broadcasts carrying the widget id. onReceive toggles the torch through FlashlightManager,
 * redraws the tapped widget and sends update broadcasts to the other flashlight widget classes so
 * they show the same state. Other redraws go through onUpdate, which applies pending ratios and
 * then rebuilds each widget. When the last instance is removed, a lit torch is turned off only if
 * no flashlight widget of any class remains.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class Light1 : AppWidgetProvider() {
    companion object {
        private const val TAG = "Torch1"
        private const val ACTION_TOGGLE_TORCH = "com.evviro.i.widgets.pack.ACTION_TOGGLE_TORCH1"

        /** Sends an update broadcast for each placed Light1 widget. */
        fun refreshAllWidgets(context: Context) {
            // Sends one update broadcast per widget, each carrying a single-element id array; for
            // example, three placed widgets give three broadcasts. Each one is handled by the
            // update branch of onReceive. Errors are logged and not rethrown.
            try {
                val widgetManager = AppWidgetManager.getInstance(context)
                val widgetIds = widgetManager.getAppWidgetIds(ComponentName(context, Light1::class.java))
                Log.d(TAG, "Manually refreshing ${widgetIds.size} Torch1 widgets")
                for (id in widgetIds) {
                    val updateIntent = Intent(context, Light1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
                    }
                    context.sendBroadcast(updateIntent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing widgets", e)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive runs first for every action, so the base lifecycle callbacks happen
        // before the custom branches below.
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")

        when (intent.action) {
            ACTION_TOGGLE_TORCH -> {
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                // A tap without a valid widget id is ignored entirely, and the torch is not
                // touched.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    toggleTorch(context)

                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    updateTorchWidget(context, appWidgetManager, appWidgetId)
                    // Only the tapped Light1 widget is redrawn here. Torch, Light2 and Light4
                    // widgets are refreshed by broadcast so they show the new torch state, and
                    // classes with no placed widgets are skipped.
                    listOf(Torch::class.java, Light2::class.java, Light4::class.java).forEach { cls ->
                        val ids = AppWidgetHelper.getWidgetIds(context, appWidgetManager, cls)
                        if (ids.isNotEmpty()) AppWidgetHelper.sendUpdateIntent(context, cls, AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    }
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Widget update requested")
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A missing id array means this branch redraws nothing.
                if (appWidgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        }
    }

    private fun toggleTorch(context: Context) {
        try {
            Log.d(TAG, "Attempting to toggle Torch")
            // Use FlashlightManager to toggle the flashlight
            val hasFlash = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
            // A device without a camera flash gets a toast instead and the torch state stays as it
            // was, so the redraw that follows shows the previous state.
            if (hasFlash) {
                FlashlightManager.toggleFlashlight(context)
            } else {
                Toast.makeText(context, "Your device doesn't have a flashlight", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error toggling torch", e)
        }
    }

    private fun updateTorchWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_global_settings_layout1)

            // Apply user's aspect ratio preference to ALL widgets
            WidgetRatioUtils.applyUserPreference(
                context = context,
                views = views,
                appWidgetManager = appWidgetManager,
                appWidgetId = appWidgetId,
                targetView = R.id.widget_root
            )

            // Check if torch is on
            val isTorchOn = FlashlightManager.isFlashlightOn()
            Log.d(TAG, "Current Torch state: on: $isTorchOn")

            // The on/off branch sets the icon, its tint, the progress line (100 of 100 when on, 0
            // of 100 when off) and the label passed to applyStatusAndState.
            val stateLabel: String
            if (isTorchOn) {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_torch_on)
                views.setInt(R.id.settings_icon, "setColorFilter",
                    ContextCompat.getColor(context, R.color.widget_accent_green))
                views.setProgressBar(R.id.status_line, 100, 100, false)
                stateLabel = "On"
            } else {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_torch_off)
                views.setInt(R.id.settings_icon, "setColorFilter",
                    ContextCompat.getColor(context, R.color.widget_text))
                views.setProgressBar(R.id.status_line, 100, 0, false)
                stateLabel = "Off"
            }

            SettingsTextBitmapFactory.applyStatusAndState(context, views, "Torch", stateLabel)

            // Create toggle intent
            val intent = Intent(context, Light1::class.java).apply {
                action = ACTION_TOGGLE_TORCH
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // The widget id is the request code, so each instance gets its own PendingIntent. With
            // a shared code, FLAG_UPDATE_CURRENT would overwrite the id extra and every widget
            // would report the last one drawn.
            val pendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully")

        } catch (e: Exception) {
            // Errors are swallowed so the loop in onUpdate goes on with the remaining ids.
            Log.e(TAG, "Error updating widget", e)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First Torch1 widget enabled")
    }

    /**
     * Pending ratios are applied for the whole batch before any widget is drawn.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // First, apply any pending ratios
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Then update all widgets with their current state
        for (appWidgetId in appWidgetIds) {
            updateTorchWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // Redraws only this widget whenever its size options change.
        updateTorchWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clean up ratio preferences for deleted widgets
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Last Torch1 widget disabled")
        // A lit torch is switched off only when no flashlight widget is left to switch it off.
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // For example, if a Light2 widget is still placed, the check finds it and the torch stays
        // lit. If none of the four classes has a widget and the torch is on, it is switched off.
        val flashlightWidgets = listOf(Torch::class.java, Light1::class.java, Light2::class.java, Light4::class.java)
        if (flashlightWidgets.none { appWidgetManager.getAppWidgetIds(ComponentName(context, it)).isNotEmpty() } &&
            FlashlightManager.isFlashlightOn()
        ) {
            FlashlightManager.setFlashlightState(context, false)
        }
    }
}
