/*
 * Shows whether the phone's ringer is in vibrate mode in a home-screen widget and toggles that
 * mode when the widget is tapped. Each drawn instance gets a click PendingIntent that broadcasts a
 * private toggle action, carrying its own widget id, back to this provider. onReceive flips the
 * AudioManager ringer mode and, half a second later, redraws only that instance from the live
 * ringer state. System update broadcasts, and the per-widget broadcasts sent by refreshAllWidgets,
 * reach onUpdate. onUpdate applies pending ratio settings and then redraws every listed id through
 * updateVibrateWidget.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Vibrate1 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Vibrate1"
        /**
         * The click intent built in updateVibrateWidget uses this action, and onReceive matches it
         * exactly, so the two must change together.
         */
        private const val ACTION_TOGGLE_VIBRATE = "com.evviro.i.widgets.pack.ACTION_TOGGLE_VIBRATE1"

        /**
         * Sends one ACTION_APPWIDGET_UPDATE broadcast per placed instance, each with a one-element
         * id array, so three placed widgets produce three broadcasts. An exception anywhere in the
         * loop is logged, and the ids after it are not sent.
         */
        fun refreshAllWidgets(context: Context) {
            try {
                val widgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, Vibrate1::class.java)
                val allWidgetIds = widgetManager.getAppWidgetIds(componentName)

                Log.d(TAG, "Manually refreshing ${allWidgetIds.size} Vibrate1 widgets")

                allWidgetIds.forEach { appWidgetId ->
                    val appWidgetIds = intArrayOf(appWidgetId)
                    val updateIntent = Intent(context, Vibrate1::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
                    }
                    context.sendBroadcast(updateIntent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing widgets", e)
            }
        }
    }

    /**
     * super.onReceive runs first, and AppWidgetProvider already dispatches ACTION_APPWIDGET_UPDATE
     * to onUpdate, so the matching branch below calls onUpdate a second time for the same ids.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")
        when (intent.action) {
            ACTION_TOGGLE_VIBRATE -> {
                // An intent without a widget id falls back to INVALID_APPWIDGET_ID and is ignored,
                // so neither the toggle nor the redraw happens.
                val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    toggleVibrate(context)
                    // The redraw is posted on the main looper 500 ms later and reads the ringer
                    // mode afresh. Only the tapped instance is redrawn; other instances keep their
                    // old look until their next update.
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            val widgetManager = AppWidgetManager.getInstance(context)
                            updateVibrateWidget(context, widgetManager, widgetId)
                        },
                        500
                    )
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (widgetIds != null) {
                    val widgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, widgetManager, widgetIds)
                }
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Runs once for the whole batch, before any instance is redrawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        appWidgetIds.forEach { widgetId ->
            updateVibrateWidget(context, appWidgetManager, widgetId)
        }
    }

    /**
     * Redraws the instance whenever the host reports new options, such as after a resize, and only
     * then hands them to the base class.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateVibrateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First Vibrate1 widget enabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Last Vibrate1 widget disabled")
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clears the ratios kept by WidgetRatioPreferences for the deleted ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Rebuilds the whole RemoteViews for one instance on each call, reading the ringer state live
     * from AudioManager rather than caching it. Any exception is logged, and the host keeps
     * showing the last views it received.
     */
    private fun updateVibrateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_global_settings_layout1)

            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId, R.id.widget_root
            )

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Only RINGER_MODE_VIBRATE counts as on; normal and silent both show as off.
            val isVibrateOn = audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE
            Log.d(TAG, "Current Vibrate state: $isVibrateOn")

            val stateText: String
            if (isVibrateOn) {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_vibrate)
                // setInt calls ImageView.setColorFilter by name, tinting the icon green while
                // vibrate is on.
                views.setInt(
                    R.id.settings_icon,
                    "setColorFilter",
                    ContextCompat.getColor(context, R.color.widget_accent_green)
                )
                stateText = "On"
                // Status line shows progress when On
                views.setProgressBar(R.id.status_line, 100, 100, false)
            } else {
                views.setImageViewResource(R.id.settings_icon, R.drawable.ic_general)
                views.setInt(
                    R.id.settings_icon,
                    "setColorFilter",
                    ContextCompat.getColor(context, R.color.widget_text)
                )
                stateText = "Off"
                // Status line empty when Off
                views.setProgressBar(R.id.status_line, 100, 0, false)
            }

            SettingsTextBitmapFactory.applyStatusAndState(context, views, "Vibrate", stateText)

            val toggleIntent = Intent(context, Vibrate1::class.java).apply {
                action = ACTION_TOGGLE_VIBRATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // The widget id serves as the request code, so each instance gets its own
            // PendingIntent. Widgets 7 and 12 get codes 7 and 12, and FLAG_UPDATE_CURRENT cannot
            // overwrite one instance's id extra with another's.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * Vibrate goes to normal, while normal or silent goes to vibrate. If setting the mode throws,
     * the system volume panel opens instead; FLAG_ACTIVITY_NEW_TASK is required because a
     * receiver's context is not an activity. The caller schedules its redraw either way.
     */
    private fun toggleVibrate(context: Context) {
        try {
            Log.d(TAG, "Attempting to toggle Vibrate mode")
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            if (audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                Toast.makeText(context, "Sound mode set to Normal", Toast.LENGTH_SHORT).show()
            } else {
                audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                Toast.makeText(context, "Sound mode set to Vibrate", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error toggling vibrate mode", e)
            try {
                val panelIntent = Intent(Settings.Panel.ACTION_VOLUME)
                panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(panelIntent)
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to open volume panel", ex)
            }
        }
    }
}
