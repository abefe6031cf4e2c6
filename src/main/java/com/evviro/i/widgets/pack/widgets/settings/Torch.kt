/*
 * Draws the flashlight home-screen widget and toggles the flashlight when it is tapped. Each
 * redraw reads the shared on/off state from FlashlightManager, picks the on or off image, and
 * attaches a click broadcast that comes back to this provider as ACTION_TOGGLE. That broadcast
 * flips the flashlight, redraws every Torch instance and asks the Light1, Light2 and Light4
 * widgets to redraw, so all of them show the same state. When the last Torch is removed, the
 * flashlight is turned off only if none of those widgets remain.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.RemoteViews
import android.widget.Toast

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class Torch : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_TOGGLE -> {
                // Check if the device actually has a flashlight
                if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    // Toggling happens only on devices with a camera flash; without one, a toast
                    // is shown, but the widgets below are still redrawn.
                    FlashlightManager.toggleFlashlight(context)
                } else {
                    Toast.makeText(context, "Your device doesn't have a flashlight", Toast.LENGTH_SHORT).show()
                }
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // All Torch instances are redrawn, not only the tapped one, because they share one
                // flashlight state.
                onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(ComponentName(context, Torch::class.java)))
                // Each of these classes that has at least one placed instance gets an update
                // broadcast carrying its own ids; a class with no instances is skipped.
                listOf(Light1::class.java, Light2::class.java, Light4::class.java).forEach { cls ->
                    val ids = AppWidgetHelper.getWidgetIds(context, appWidgetManager, cls)
                    if (ids.isNotEmpty()) AppWidgetHelper.sendUpdateIntent(context, cls, AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A missing or empty id array leaves every widget as it is.
                if (widgetIds != null && widgetIds.isNotEmpty()) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, widgetIds)
                }
            }
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_torch)

        // Get the current flashlight state from the shared manager
        val isFlashlightOn = FlashlightManager.isFlashlightOn()

        // Update the UI
        views.setImageViewResource(
            R.id.img_torch,
            if (isFlashlightOn) R.drawable.widget_flashlight_quote_on
            else R.drawable.widget_flashlight_quote_off
        )

        // Set up intent for click
        val intent = Intent(context, Torch::class.java).apply {
            action = ACTION_TOGGLE
            // The id extra rides on a PendingIntent whose request code is the widget id, so
            // widgets 5 and 9 get separate PendingIntents. Extras do not count when intents are
            // matched, so with one shared request code FLAG_UPDATE_CURRENT would make every widget
            // send the last id written.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.img_torch, pendingIntent)
        // Replaces the whole view of this instance, so the image and click handler must both be
        // set on every redraw.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
    }

    /**
     * This runs when the last Torch is removed. The flashlight is switched off only if no Torch,
     * Light1, Light2 or Light4 widget remains; for example, it stays on while a Light2 is still
     * placed.
     */
    override fun onDisabled(context: Context) {
        // Check if any other flashlight widgets exist
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val torchWidgets = appWidgetManager.getAppWidgetIds(ComponentName(context, Torch::class.java))
        val light1Widgets = appWidgetManager.getAppWidgetIds(ComponentName(context, Light1::class.java))
        val light4Widgets = appWidgetManager.getAppWidgetIds(ComponentName(context, Light4::class.java))
        val light2Widgets = appWidgetManager.getAppWidgetIds(
            ComponentName(context, Light2::class.java)
        )

        // If no more flashlight widgets, ensure flashlight is off
        if (torchWidgets.isEmpty() && light1Widgets.isEmpty() && light4Widgets.isEmpty() && light2Widgets.isEmpty() && FlashlightManager.isFlashlightOn()) {
            // This call runs only when the flashlight is still on, so an already-off flashlight is
            // left alone.
            FlashlightManager.setFlashlightState(context, false)
        }

        super.onDisabled(context)
    }

    companion object {
        private const val ACTION_TOGGLE = "com.evviro.i.widgets.pack.widgets.widgets.ACTION_TOGGLE_TORCH"
    }
}
