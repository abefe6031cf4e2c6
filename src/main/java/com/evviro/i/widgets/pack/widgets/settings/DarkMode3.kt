/*
 * Draws each placed instance of the icon-only dark-mode tile, tinting and swapping its icon by the
 * night bits of the current configuration. A tap becomes a private broadcast back to this
 * provider, which starts the Display settings screen. Redraws from onUpdate, from an options
 * change and from an explicit update broadcast all reach updateWidget with one id at a time.
 * Nothing is stored in the provider between broadcasts.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * Icon-only dark-mode tile; the icon tint shows whether the system dark theme is on. An app cannot
 * switch the system theme, so a tap opens the Display settings, where dark theme is changed;
 * ConnectivityMonitorService redraws the tile when the night mode changes.
 */
class DarkMode3 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSettingsDarkMode3"
        private const val ACTION_TOGGLE_DARK_MODE = "com.evviro.i.widgets.pack.ACTION_TOGGLE_DARK_MODE_3"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            // updateWidget catches its own failures, so an exception for one id is logged and the
            // loop moves on to the next.
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // An options change, such as a resize, redraws only this instance, before the base class
        // handles the same callback.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")

        when (intent.action) {
            ACTION_TOGGLE_DARK_MODE -> {
                try {
                    // Started from a receiver, the settings activity needs FLAG_ACTIVITY_NEW_TASK;
                    // a missing handler is caught and logged, leaving the tile unchanged.
                    context.startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    Log.e(TAG, "Error opening display settings", e)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Received widget update request, possibly from ConnectivityMonitorService")
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A missing or empty ids extra skips the redraw in this branch.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
                }
            }
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_settings_global_layout2)

            // The ratio preference targets widget_container, the same view that later takes the
            // click.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_container)

            views.setFloat(R.id.settings_icon, "setScaleX", 0.8f)
            views.setFloat(R.id.settings_icon, "setScaleY", 0.8f)

            val isDarkOn = isDarkModeEnabled(context)
            views.setImageViewResource(R.id.settings_icon, if (isDarkOn) R.drawable.ic_dark_mode_on else R.drawable.ic_dark_mode_off)
            // ContextCompat.getColor turns the colour resource into an ARGB int, and
            // ImageView.setColorFilter(int) lays it over the icon: green when dark theme is on,
            // the text colour when it is off.
            views.setInt(
                R.id.settings_icon,
                "setColorFilter",
                ContextCompat.getColor(context, if (isDarkOn) R.color.widget_accent_green else R.color.widget_text)
            )
            Log.d(TAG, "Current Dark Mode state: $isDarkOn")

            val toggleIntent = Intent(context, DarkMode3::class.java).apply {
                action = ACTION_TOGGLE_DARK_MODE
            }
            // Request code 0 and FLAG_UPDATE_CURRENT make every instance share one PendingIntent;
            // FLAG_IMMUTABLE keeps the host that fires it from changing the intent.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            // Only logged; without updateAppWidget the host keeps showing what it last had for
            // this id.
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /** Night bits of the current configuration, as ConnectivityMonitorService reads them. */
    private fun isDarkModeEnabled(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
