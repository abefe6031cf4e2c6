/*
 * Stores an on/off flag for each compass widget in SharedPreferences and keeps
 * CompassSensorService running while any flag is on. A tap on the root view broadcasts
 * ACTION_TOGGLE_COMPASS back to the same provider class with the widget id and type; onReceive
 * flips the flag, redraws and starts or stops the service. updateWidget is the one render path:
 * fresh RemoteViews, ratio preference, subclass views, then the tap intent. onDeleted clears flags
 * before checking whether the service can stop.
 */
package com.evviro.i.widgets.pack.widgets.compass

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.CompassSensorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

abstract class BaseCompassWidget : AppWidgetProvider() {

    abstract val widgetType: String
    abstract val layoutResId: Int
    open val rootViewId: Int get() = R.id.widget_container
    open val logTag: String get() = javaClass.simpleName

    companion object {
        const val PREFS_NAME = "CompassWidgetPrefs"
        const val ACTION_TOGGLE_COMPASS = "com.evviro.i.widgets.pack.ACTION_TOGGLE_COMPASS"

        /**
         * Example: type Compass1 and id 42 give "active_Compass1_42"; the shared "active_" prefix
         * is what checkAndStopService scans across all compass types.
         */
        fun getActiveKey(widgetType: String, appWidgetId: Int) = "active_${widgetType}_$appWidgetId"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(logTag, "onUpdate called for ${appWidgetIds.size} widgets")
        
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        appWidgetIds.forEach { appWidgetId ->
            val isActive = prefs.getBoolean(getActiveKey(widgetType, appWidgetId), false)
            // No sensor reading exists here, so each widget is drawn with azimuth 0 and its stored
            // flag; real headings arrive through later updateWidget calls.
            updateWidget(context, appWidgetManager, appWidgetId, 0f, isActive)
            
            if (isActive) {
                startCompassService(context)
            }
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // onDisabled runs once this provider has no widgets left, but flags of other compass types
        // can still keep the service running.
        checkAndStopService(context, prefs)
        super.onDisabled(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Keys are removed before the check below so deleted widgets cannot keep the service
        // alive; apply() updates the in-memory values at once, so the check already sees the
        // removal.
        appWidgetIds.forEach { editor.remove(getActiveKey(widgetType, it)) }
        editor.apply()
        
        checkAndStopService(context, prefs)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (ACTION_TOGGLE_COMPASS == intent.action) {
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            val targetWidgetType = intent.getStringExtra("widget_type")
            
            // Both a valid id and a matching type are required; broadcasts for other types or
            // without an id fall through to super unchanged.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && targetWidgetType == widgetType) {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val key = getActiveKey(widgetType, appWidgetId)
                val isActive = !prefs.getBoolean(key, false)
                
                prefs.edit().putBoolean(key, isActive).apply()
                Log.d(logTag, "Toggled $widgetType ID $appWidgetId to $isActive")
                
                // Immediately update view
                val appWidgetManager = AppWidgetManager.getInstance(context)
                updateWidget(context, appWidgetManager, appWidgetId, 0f, isActive)
                
                if (isActive) {
                    try {
                        context.startService(Intent(context, CompassSensorService::class.java))
                    } catch (e: Exception) {
                        Log.e(logTag, "Error starting compass service", e)
                        // On failure both the flag and the view go back to inactive, so the stored
                        // state matches what is shown.
                        prefs.edit().putBoolean(key, false).apply()
                        updateWidget(context, appWidgetManager, appWidgetId, 0f, false)
                    }
                }
                else checkAndStopService(context, prefs)
            }
        }
        // Runs for every intent, including the toggle, so the standard widget actions still reach
        // onUpdate, onDeleted and the other callbacks.
        super.onReceive(context, intent)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isActive = prefs.getBoolean(getActiveKey(widgetType, appWidgetId), false)
        updateWidget(context, appWidgetManager, appWidgetId, 0f, isActive)
    }

    /**
     * Each call replaces the whole widget view, which is why the tap intent is attached again
     * every time. Any exception is logged and swallowed, leaving the previous view in place.
     */
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, azimuth: Float, isActive: Boolean) {
        try {
            val views = RemoteViews(context.packageName, layoutResId)

            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, rootViewId)

            updateWidgetViews(context, views, appWidgetManager, appWidgetId, azimuth, isActive)

            // Click to toggle
            val intent = Intent(context, javaClass).apply {
                action = ACTION_TOGGLE_COMPASS
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra("widget_type", widgetType)
            }
            // The widget id as request code keeps one PendingIntent per widget; extras do not
            // count when intents are matched, so a shared code with FLAG_UPDATE_CURRENT would
            // overwrite another widget's id.
            val pendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(rootViewId, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(logTag, "Error updating compass widget $appWidgetId", e)
        }
    }

    /** Applies the layout-specific views of the subclass (e.g. compass dial). */
    abstract fun updateWidgetViews(context: Context, views: RemoteViews, appWidgetManager: AppWidgetManager, appWidgetId: Int, azimuth: Float, isActive: Boolean)

    // Stops the sensor service once no compass widget of any type is active.
    private fun checkAndStopService(context: Context, prefs: SharedPreferences) {
        // Counts only Boolean true values under "active_" keys of every compass type; e.g.
        // active_Compass2_7=true keeps the service running after the last Compass1 is removed.
        val anyActive = prefs.all.any { it.key.startsWith("active_") && it.value == true }
        if (!anyActive) {
            context.stopService(Intent(context, CompassSensorService::class.java))
        }
    }

    private fun startCompassService(context: Context) {
        try {
            val serviceIntent = Intent(context, CompassSensorService::class.java)
            // Unlike the toggle path, a failure here is only logged and the stored flag stays
            // true.
            context.startService(serviceIntent)
        } catch (e: Exception) {
             Log.e(logTag, "Error starting compass service", e)
        }
    }
}
