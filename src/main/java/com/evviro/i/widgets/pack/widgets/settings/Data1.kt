/*
 * Draws each placed instance of the mobile-data tile from the state read in isMobileDataEnabled.
 * It sets the icon tint and a progress bar used as a status line, and passes the label and state
 * word to SettingsTextBitmapFactory. A tap sends a broadcast back to this provider, which opens
 * the system Internet connectivity panel or, if that fails, the network operator settings. Redraws
 * from onUpdate, options changes and explicit update broadcasts all go through updateDataWidget
 * one id at a time.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * Mobile-data status tile with a label, a state word and a status line. A tap opens the system
 * connectivity panel; it never switches mobile data itself.
 */
class Data1 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Data1"
        private const val ACTION_TOGGLE_DATA = "com.evviro.i.widgets.pack.ACTION_TOGGLE_DATA1"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Each id is drawn on its own; updateDataWidget catches its own exceptions, so a failure
        // for one id does not stop the rest.
        appWidgetIds.forEach { appWidgetId ->
            updateDataWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateDataWidget(context, appWidgetManager, appWidgetId)
        // The redraw runs before the base class sees the callback; newOptions is nullable here and
        // is only passed on.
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
            ACTION_TOGGLE_DATA -> {
                // When starting the panel throws, such as when no activity handles its action, the
                // catch opens the network operator settings instead; both starts need
                // FLAG_ACTIVITY_NEW_TASK because a receiver has no task.
                try {
                    context.startActivity(
                        Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Error opening Internet connectivity panel", e)
                    context.startActivity(
                        Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // Only a null extra is filtered here; an empty array still reaches onUpdate, which
                // logs a count of 0 and draws nothing.
                if (appWidgetIds != null) {
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
                }
            }
        }
    }

    private fun updateDataWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // A new RemoteViews is built per call and pushed whole with updateAppWidget, so every
            // element is set again on each redraw.
            val views = RemoteViews(context.packageName, R.layout.widget_global_settings_layout1)

            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            val isDataOn = isMobileDataEnabled(context)
            Log.d(TAG, "Current Mobile Data state: $isDataOn")

            // On: accent tint and a full status line; off: text colour and an empty line.
            views.setImageViewResource(R.id.settings_icon, R.drawable.ic_data_on)
            views.setInt(
                R.id.settings_icon,
                "setColorFilter",
                ContextCompat.getColor(context, if (isDataOn) R.color.widget_accent_green else R.color.widget_text)
            )
            views.setProgressBar(R.id.status_line, 100, if (isDataOn) 100 else 0, false)

            // The label stays "Data"; only the state word changes with isDataOn.
            SettingsTextBitmapFactory.applyStatusAndState(context, views, "Data", if (isDataOn) "On" else "Off")

            val toggleIntent = Intent(context, Data1::class.java).apply {
                action = ACTION_TOGGLE_DATA
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // The widget id as request code keeps one PendingIntent per instance.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                toggleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    private fun isMobileDataEnabled(context: Context): Boolean {
        // If reading TelephonyManager.isDataEnabled throws, the fallback asks whether the active
        // network uses a cellular transport. With data enabled but Wi-Fi active, it reports false.
        // With no active network, getNetworkCapabilities yields null, the ?. call gives null, and
        // == true turns that into false.
        return try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.isDataEnabled
        } catch (e: Exception) {
            Log.e(TAG, "Error checking mobile data state", e)
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }
    }
}
