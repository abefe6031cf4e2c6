/*
 * Draws a home-screen widget that starts a text message to one saved contact. Each widget's name
 * and number live in SharedPreferences under keys built from its id. Every refresh path (onUpdate,
 * onReceive and onAppWidgetOptionsChanged) ends in updateAppWidget, which reads both values and
 * sets the tap action to either the SMS intent or the configuration screen. onDeleted removes the
 * same keys together with the stored ratio settings.
 */
package com.evviro.i.widgets.pack.widgets.contacts

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.core.net.toUri
import com.evviro.i.widgets.pack.ContactWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

@Suppress("SameParameterValue")
class Contact12 : AppWidgetProvider() {

    companion object {
        /**
         * Key parts shared by save, load and onDeleted: a widget with id 12 uses
         * "contact6_12_name" and "contact6_12_number", so all three must build keys the same way.
         */
        const val PREFS_NAME = "com.evviro.i.widgets.pack.WidgetContact6"
        const val PREF_PREFIX_KEY = "contact6_"
        const val PREF_NAME_KEY = "_name"
        const val PREF_NUMBER_KEY = "_number"

        /**
         * Writes both values in one asynchronous apply batch. It does not redraw, so the widget
         * shows the contact only after an update is triggered.
         */
        fun saveContactPref(
            context: Context,
            appWidgetId: Int,
            name: String,
            number: String
        ) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
                putString("""${PREF_PREFIX_KEY}${appWidgetId}$PREF_NAME_KEY""", name)
                putString("""${PREF_PREFIX_KEY}${appWidgetId}$PREF_NUMBER_KEY""", number)
                apply()
            }
        }

        /**
         * Returns null when nothing was saved for this id, and updateAppWidget treats that id as
         * unconfigured.
         */
        fun loadContactNamePref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("""${PREF_PREFIX_KEY}${appWidgetId}$PREF_NAME_KEY""", null)
        }

        fun loadContactNumberPref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("""${PREF_PREFIX_KEY}${appWidgetId}$PREF_NUMBER_KEY""", null)
        }
    }

    /**
     * Option changes such as a resize redraw the widget, so applyUserPreference runs again with
     * the current options.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    private fun updateAppWidget(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Both values must be present; if either the name or the number is missing, the widget
        // falls back to the configuration click.
        val contactName = loadContactNamePref(context, appWidgetId)
        val contactNumber = loadContactNumberPref(context, appWidgetId)

        val views = RemoteViews(context.packageName, R.layout.contact12_layout)

        // Apply the user's aspect ratio preference
        WidgetRatioUtils.applyUserPreference(
            context, views, manager, appWidgetId,
            R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2_2_1
        )

        // Built on every update but attached only in the unconfigured branch. The request code is
        // the widget id, so each widget gets its own PendingIntent carrying its id.
        val intent = Intent(context, ContactWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra("contact_widget_type", "contact6")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val configPendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        if (contactName != null && contactNumber != null) {
            views.setTextViewText(R.id.contact_name, contactName)

            // Hide reconfigure button when contact is configured
            views.setViewVisibility(R.id.reconfigure_button, View.GONE)

            // Set click to text
            val callIntent = Intent(Intent.ACTION_SENDTO).apply {
                // A saved number 12345 becomes smsto:12345, which ACTION_SENDTO passes to a
                // messaging app.
                data = "smsto:$contactNumber".toUri()
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // Shares its request code with the configuration PendingIntent, but the action differs
            // and there is no component, so the two are distinct PendingIntents.
            val callPendingIntent = PendingIntent.getActivity(
                context, appWidgetId, callIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, callPendingIntent)
        } else {
            views.setTextViewText(R.id.contact_name, context.getString(R.string.tap_to_configure))

            // Hide reconfigure button when not configured
            views.setViewVisibility(R.id.reconfigure_button, View.GONE)

            // Set click to open config
            views.setOnClickPendingIntent(R.id.widget_container, configPendingIntent)
        }

        // Pushes the complete RemoteViews, replacing whatever the widget showed before.
        manager.updateAppWidget(appWidgetId, views)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Ratio settings and both contact keys are removed for every deleted id, and all removals
        // are committed in one apply.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        for (appWidgetId in appWidgetIds) {
            editor.remove("""${PREF_PREFIX_KEY}${appWidgetId}$PREF_NAME_KEY""")
            editor.remove("""${PREF_PREFIX_KEY}${appWidgetId}$PREF_NUMBER_KEY""")
        }
        editor.apply()
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // super.onReceive has already routed the broadcast to the standard callbacks. This block
        // redraws each listed id again and returns early when the id array is absent.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                ?: return
            val appWidgetManager = AppWidgetManager.getInstance(context)
            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Called once for the whole id array before any widget is redrawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
