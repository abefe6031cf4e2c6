/*
 * Draws an unlabeled flashlight capsule and turns taps into torch toggles. Each draw picks the
 * icon from FlashlightManager.isFlashlightOn and swaps the container's background drawable to
 * match, and the tap broadcast targets this class with its own ACTION_TOGGLE_TORCH. On that action
 * onReceive toggles the torch, redraws Light4 instances directly and sends Torch, Light1 and
 * Light2 an update with their ids, keeping every flashlight widget on one state. Ratio values are
 * applied per batch in onUpdate, set on each draw by WidgetRatioUtils and removed in onDeleted.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

/**
 * Flashlight capsule. The icon and capsule background show the torch state kept by
 * FlashlightManager, and a tap switches the torch.
 */
class Light4 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsLight4"
        /**
         * Light2 appends a suffix to this string, so a toggle broadcast meant for one provider
         * never matches the toggle branch of the other.
         */
        private const val ACTION_TOGGLE_TORCH = "com.evviro.i.widgets.pack.ACTION_TOGGLE_TORCH"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        // Pending ratio values are applied to the whole batch before any instance is drawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            // updateWidget swallows its own errors, so every id in the array gets a draw attempt.
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // The redraw comes before super, so the new views are posted before the base handling
        // runs.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Removes the ratio entries kept for the deleted ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * A lit torch is switched off only when no flashlight widget is left to switch it off.
     */
    override fun onDisabled(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val flashlightWidgets = listOf(Torch::class.java, Light1::class.java, Light2::class.java, Light4::class.java)
        // The check spans all four flashlight classes, this one included. Example: if a Light1 is
        // still placed, the torch is left as it is; if none is placed and the torch is lit, it is
        // turned off.
        if (flashlightWidgets.none { AppWidgetHelper.getWidgetIds(context, appWidgetManager, it).isNotEmpty() } &&
            FlashlightManager.isFlashlightOn()
        ) {
            FlashlightManager.setFlashlightState(context, false)
        }
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first, so the base class's handling of standard broadcasts happens before the
        // action match.
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")

        when (intent.action) {
            ACTION_TOGGLE_TORCH -> {
                // Only a device reporting a camera flash is toggled; otherwise a short toast
                // appears and the widgets are still redrawn.
                if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    FlashlightManager.toggleFlashlight(context)
                } else {
                    Toast.makeText(context, "Your device doesn't have a flashlight", Toast.LENGTH_SHORT).show()
                }
                // Nothing else reports torch changes, so every instance is redrawn here.
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Light4::class.java)
                if (appWidgetIds.isNotEmpty()) {
                    // Redraws this provider's instances in place rather than through a broadcast.
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
                listOf(Torch::class.java, Light1::class.java, Light2::class.java).forEach { cls ->
                    val ids = AppWidgetHelper.getWidgetIds(context, appWidgetManager, cls)
                    // Each other flashlight class with placed instances gets an update intent with
                    // its ids; classes with none are skipped.
                    if (ids.isNotEmpty()) AppWidgetHelper.sendUpdateIntent(context, cls, AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // Null or empty id arrays are ignored.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
                }
            }
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // Built fresh on each draw, so every view this widget changes is set again each time.
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout)

            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            val isTorchOn = FlashlightManager.isFlashlightOn()
            Log.d(TAG, "Current Torch state: on: $isTorchOn")

            // The icon is drawn at 80% of its size on both axes.
            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)
            views.setImageViewResource(R.id.settings_icon, if (isTorchOn) R.drawable.ic_torch_on else R.drawable.ic_torch_off)
            // The state goes onto the container's background by resource id through
            // setBackgroundResource, not into an ImageView as in Light2.
            views.setInt(
                R.id.widget_container,
                "setBackgroundResource",
                if (isTorchOn) R.drawable.widget_background_on else R.drawable.widget_background
            )

            val toggleIntent = Intent(context, Light4::class.java).apply {
                action = ACTION_TOGGLE_TORCH
            }
            // One shared PendingIntent is enough: the toggle redraws every instance.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Taps anywhere on the container send the toggle broadcast.
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            // A failed draw is logged and leaves the previous views in place.
            Log.e(TAG, "Error updating widget", e)
        }
    }
}
