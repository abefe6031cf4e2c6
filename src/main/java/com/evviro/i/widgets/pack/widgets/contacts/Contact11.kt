/*
 * Contact widget provider that stores a name and number for each widget id under "contact5_" keys
 * in its own SharedPreferences file. It renders the name as plain text, using the RATIO_2_2_1
 * aspect preset. When both values are saved, a tap anywhere opens the dialer with the number.
 * Otherwise the widget shows the tap-to-configure string, and a tap opens
 * ContactWidgetConfigActivity marked with the type "contact5". All update paths go through
 * updateAppWidget, and onDeleted clears the stored keys.
 */
package com.evviro.i.widgets.pack.widgets.contacts

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.edit

import com.evviro.i.widgets.pack.ContactWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Contact11 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetContact5"
        /**
         * These constants are public, so code outside the class can build the same keys; widget
         * 12's name key is "contact5_12_name".
         */
        const val PREFS_NAME = "com.evviro.i.widgets.pack.WidgetContact5"
        const val PREF_PREFIX_KEY = "contact5_"
        const val PREF_NAME_KEY = "_name"
        const val PREF_NUMBER_KEY = "_number"

        // Save contact details to SharedPreferences
        fun saveContactPref(context: Context, appWidgetId: Int, name: String, number: String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit {
                putString(PREF_PREFIX_KEY + appWidgetId + PREF_NAME_KEY, name)
                putString(PREF_PREFIX_KEY + appWidgetId + PREF_NUMBER_KEY, number)
            }
        }

        // Load contact name from SharedPreferences
        fun loadContactNamePref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(PREF_PREFIX_KEY + appWidgetId + PREF_NAME_KEY, null)
        }

        // Load contact number from SharedPreferences
        fun loadContactNumberPref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(PREF_PREFIX_KEY + appWidgetId + PREF_NUMBER_KEY, null)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "onEnabled called")
    }

    /**
     * Clears the ratio preferences and both contact keys for each deleted id; apply writes
     * asynchronously.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeWidgetPrefs(context, appWidgetIds)
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        for (id in appWidgetIds) {
            editor.remove("${PREF_PREFIX_KEY}$id${PREF_NAME_KEY}")
            editor.remove("${PREF_PREFIX_KEY}$id${PREF_NUMBER_KEY}")
        }
        editor.apply()
    }

    /**
     * There is no try/catch here, so an exception propagates to the calling callback.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val contactName = loadContactNamePref(context, appWidgetId)
        val contactNumber = loadContactNumberPref(context, appWidgetId)

        val views = RemoteViews(context.packageName, R.layout.contact11_layout)
        WidgetRatioUtils.applyUserPreference(
            context, views, appWidgetManager, appWidgetId,
            R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2_2_1
        )

        // Intent for configuration mode
        val configIntent = Intent(context, ContactWidgetConfigActivity::class.java).apply {
            putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // This extra is passed along with the widget id to the configuration activity.
            putExtra("contact_widget_type", "contact5") // Identify this specific widget type for configuration
            // NEW_TASK lets the activity start from the widget's context; CLEAR_TOP removes any
            // activities above an existing instance of it in the task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // This intent has no data URI, so the intents of different widgets differ only in their
        // extras. Using the widget id as the request code keeps FLAG_UPDATE_CURRENT from
        // overwriting another widget's extras.
        val configPendingIntent = PendingIntent.getActivity(
            context, appWidgetId, configIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        if (contactName != null && contactNumber != null) {
            // Contact exists - display name and set up dial intent
            views.setTextViewText(R.id.contact_name, contactName)
            views.setViewVisibility(R.id.reconfigure_button, View.GONE)

            // Set up an intent that opens the dialer with the number when clicked
            val callIntent = Intent(Intent.ACTION_CALL).apply {
                data = Uri.fromParts("tel", contactNumber, null)
                action = Intent.ACTION_DIAL
            }

            // This shares its request code with the config PendingIntent, but the two intents are
            // not equal, so they remain separate.
            val callPendingIntent = PendingIntent.getActivity(
                context, appWidgetId, callIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // In this state the whole container is the dial target; the reconfigure button stays
            // hidden.
            views.setOnClickPendingIntent(R.id.widget_container, callPendingIntent)
        } else {
            // No contact is selected - show configuration message
            views.setTextViewText(R.id.contact_name, context.getString(R.string.tap_to_configure))
            views.setViewVisibility(R.id.reconfigure_button, View.GONE)

            // Set click intent for configuration
            views.setOnClickPendingIntent(R.id.widget_container, configPendingIntent)
        }

        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // Update the widget when options change (like resize)
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    // Called when the last widget instance is removed
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "onDisabled called")
    }

    // Handles widget update broadcasts
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // super.onReceive already sends this action to onUpdate, so each id is rendered a second
        // time here.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (appWidgetIds != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                for (appWidgetId in appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }
}
