/*
 * Renders a widget that opens a Telegram chat with one saved contact, storing a name, a phone
 * number and an optional username per widget id in its own SharedPreferences file. The companion's
 * load and save functions hold the key format that the update path and isWidgetConfigured read
 * through. Each update builds fresh RemoteViews and sets one click target on the whole container:
 * a Telegram link when a name and either identifier exist, otherwise ContactWidgetConfigActivity
 * with a "telegram" type extra. Deleting a widget clears its ratio entry and its three keys.
 */
package com.evviro.i.widgets.pack.widgets.contacts

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.net.toUri
import com.evviro.i.widgets.pack.ContactWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class ContactTelegram : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetContactTelegram"
        const val PREF_PREFIX_KEY = "widget_contact_telegram_"
        const val PREF_NAME_KEY = "_name"
        const val PREF_NUMBER_KEY = "_number"
        const val PREF_USERNAME_KEY = "_username"
        const val PREFS_NAME = "com.evviro.i.widgets.pack.WidgetContactTelegram"

        fun loadContactNamePref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY$appWidgetId$PREF_NAME_KEY", null)
        }

        fun loadContactNumberPref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY$appWidgetId$PREF_NUMBER_KEY", null)
        }

        fun loadContactUsernamePref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY$appWidgetId$PREF_USERNAME_KEY", null)
        }

        /**
         * A name plus at least one of number or username counts as configured; only null is
         * tested, so a saved empty number with no username still passes.
         */
        fun isWidgetConfigured(context: Context, appWidgetId: Int): Boolean {
            val name = loadContactNamePref(context, appWidgetId)
            val number = loadContactNumberPref(context, appWidgetId)
            val username = loadContactUsernamePref(context, appWidgetId)
            return name != null && (number != null || username != null)
        }

        /**
         * Passing null as contactUsername removes that key, since SharedPreferences treats
         * putString with null as a removal, so an earlier username is cleared. The literal
         * suffixes equal the *_KEY constants and must stay in step with them.
         */
        fun saveContactPref(context: Context, appWidgetId: Int, name: String, number: String, contactUsername: String?) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("$PREF_PREFIX_KEY${appWidgetId}_name", name)
            editor.putString("$PREF_PREFIX_KEY${appWidgetId}_number", number)
            editor.putString("$PREF_PREFIX_KEY${appWidgetId}_username", contactUsername)
            editor.apply()
        }
    }

    /**
     * Reads all three values once and pushes freshly built RemoteViews, so the container's click
     * handler is set on every call.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val contactName = loadContactNamePref(context, appWidgetId)
        val phoneNumber = loadContactNumberPref(context, appWidgetId)
        val telegramUsername = loadContactUsernamePref(context, appWidgetId)

        val views = RemoteViews(context.packageName, R.layout.contact13_layout)
        WidgetRatioUtils.applyUserPreference(
            context,
            views,
            appWidgetManager,
            appWidgetId,
            R.id.widget_root,
            WidgetRatioUtils.AspectRatio.RATIO_2_2_1
        )

        // Built on every update but attached only in the unconfigured branch. It has no data URI,
        // so its identity rests on the request code, the widget id, and FLAG_UPDATE_CURRENT
        // refreshes its extras.
        val configIntent = Intent(context, ContactWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra("contact_widget_type", "telegram")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val configPendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId,
            configIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Mirrors isWidgetConfigured; the two tests must change together.
        if (contactName != null && (phoneNumber != null || telegramUsername != null)) {
            views.setTextViewText(R.id.contact_name, contactName)
            views.setViewVisibility(R.id.reconfigure_button, android.view.View.GONE)

            val messageIntent = Intent(Intent.ACTION_VIEW)
            if (!telegramUsername.isNullOrEmpty()) {
                // Prioritize username if provided
                messageIntent.data = "tg://resolve?domain=${telegramUsername.removePrefix("@")}".toUri()
            } else if (!phoneNumber.isNullOrEmpty()) {
                // Fallback to phone number if username is not set
                val normalizedNumber = phoneNumber.replace("[^0-9]".toRegex(), "")
                // Only digits survive, so "+1 (555) 010-2000" becomes "15550102000".
                messageIntent.data = "https://t.me/+$normalizedNumber".toUri()
            } else {
                // This case should ideally not be reached if isWidgetConfigured is true
                Log.e(TAG, "No username or number found for configured widget $appWidgetId")
                // Reached when the stored values are non-null but empty, for example a saved empty
                // number and no username, which isWidgetConfigured accepts.
                messageIntent.data = "https://telegram.org".toUri()
            }
            messageIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            // Shares its request code with configPendingIntent, yet is a separate PendingIntent
            // because its action and data differ; only one of the two is attached per update.
            val messagePendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                messageIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // No other view gets a click handler here.
            views.setOnClickPendingIntent(R.id.widget_container, messagePendingIntent)
        } else {
            views.setTextViewText(R.id.contact_name, context.getString(R.string.tap_to_configure))
            views.setViewVisibility(R.id.reconfigure_button, android.view.View.GONE)
            views.setOnClickPendingIntent(R.id.widget_container, configPendingIntent)
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // After the standard dispatch, an update broadcast's ids are rebuilt again when they hold
        // contact data or their provider class name contains "ContactTelegram"; a broadcast
        // without the ids extra does nothing more.
        super.onReceive(context, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (appWidgetIds != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                for (appWidgetId in appWidgetIds) {
                    if (isWidgetConfigured(context, appWidgetId) ||
                        appWidgetManager.getAppWidgetInfo(appWidgetId)?.provider?.className?.contains("ContactTelegram") == true
                    ) {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            }
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // Any option change, such as a resize, reruns the full rebuild.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Ratio entries go first, then the three contact keys of each deleted id are removed in
        // one batch committed by apply().
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        for (appWidgetId in appWidgetIds) {
            editor.remove("$PREF_PREFIX_KEY${appWidgetId}_name")
            editor.remove("$PREF_PREFIX_KEY${appWidgetId}_number")
            editor.remove("$PREF_PREFIX_KEY${appWidgetId}_username")
        }
        editor.apply()
    }
}
