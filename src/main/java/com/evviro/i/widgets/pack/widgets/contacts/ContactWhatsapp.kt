/*
 * Renders a home-screen widget that opens a chat with one saved contact through the com.whatsapp
 * app, or opens ContactWidgetConfigActivity when no contact is stored. The companion object keeps
 * each widget's contact name and number in a private SharedPreferences file, under keys built from
 * the widget id. saveContactPref writes both keys. updateAppWidget reads them back on every
 * update, options change and matching update broadcast, and onDeleted removes them together with
 * the widget's ratio settings. A widget counts as configured only when both values are present.
 */
package com.evviro.i.widgets.pack.widgets.contacts

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.ContactWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import java.util.regex.Pattern

class ContactWhatsapp : AppWidgetProvider() {
    companion object {
        const val PREFS_NAME = "com.evviro.i.widgets.pack.WidgetContactWhatsapp"
        const val PREF_PREFIX_KEY = "widget_contact_whatsapp_"
        const val PREF_NAME_KEY = "_name"
        const val PREF_NUMBER_KEY = "_number"

        /**
         * Keys follow prefix + id + suffix; for widget id 7 the name goes under
         * "widget_contact_whatsapp_7_name". Both values go through one editor, and apply updates
         * the in-memory preferences at once, so a load that follows sees them even before the disk
         * write finishes.
         */
        fun saveContactPref(context: Context, appWidgetId: Int, name: String, number: String) {
            val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val prefs = sharedPrefs.edit()
            prefs.putString("${PREF_PREFIX_KEY}${appWidgetId}${PREF_NAME_KEY}", name)
            prefs.putString("${PREF_PREFIX_KEY}${appWidgetId}${PREF_NUMBER_KEY}", number)
            prefs.apply()
        }

        fun loadContactNamePref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val keyName = "${PREF_PREFIX_KEY}${appWidgetId}${PREF_NAME_KEY}"
            return prefs.getString(keyName, null)
        }

        fun loadContactNumberPref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val keyName = "${PREF_PREFIX_KEY}${appWidgetId}${PREF_NUMBER_KEY}"
            return prefs.getString(keyName, null)
        }

        /**
         * A stored name without a number, or the reverse, still counts as unconfigured, so the
         * widget keeps showing the configuration prompt.
         */
        fun isWidgetConfigured(context: Context, appWidgetId: Int): Boolean {
            val contactName = loadContactNamePref(context, appWidgetId)
            val contactNumber = loadContactNumberPref(context, appWidgetId)
            return contactName != null && contactNumber != null
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Applies any pending ratio settings to these ids before the loop redraws them, so the
        // redraw uses them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * A resize or other options change rebuilds the whole view, so the ratio logic runs again with
     * the widget's current options.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Ratio settings and both contact keys are cleared for every removed id; all removals share
     * one editor and one apply.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()


        for (appWidgetId in appWidgetIds) {
            prefs.remove("$PREF_PREFIX_KEY${appWidgetId}$PREF_NAME_KEY")
            prefs.remove("$PREF_PREFIX_KEY${appWidgetId}$PREF_NUMBER_KEY")
        }
        prefs.apply()
    }

    /**
     * super.onReceive already routes ACTION_APPWIDGET_UPDATE to onUpdate, so every id that passes
     * the check below is drawn a second time here. Configured ids are always redrawn.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (widgetIds != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                for (appWidgetId in widgetIds) {
                    if (!isWidgetConfigured(context, appWidgetId)) {
                        val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
                        // An unconfigured id is skipped when its provider info is missing or its
                        // class name does not contain "ContactWhatsapp".
                        if (appWidgetInfo?.provider?.className == null ||
                            !appWidgetInfo.provider.className.contains("ContactWhatsapp")) {
                            continue
                        }
                    }

                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }

    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val name = loadContactNamePref(context, appWidgetId)
        val number = loadContactNumberPref(context, appWidgetId)
        val views = RemoteViews(context.packageName, R.layout.contact14_layout)
        // The stored ratio preference is applied to widget_root, with RATIO_2_2_1 passed as the
        // fallback ratio.
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2_2_1)
        val widgetClickIntent = Intent(context, ContactWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra("contact_widget_type", "whatsapp")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val widgetClickPendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId,
            widgetClickIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        if (name != null && number != null) {
            views.setTextViewText(R.id.contact_name, name)
            views.setViewVisibility(R.id.reconfigure_button, android.view.View.GONE)
            // Keep only digits and '+' for the WhatsApp link
            val cleanedNumber = Pattern.compile("[^0-9+]").matcher(number).replaceAll("")
            val whatsappIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://api.whatsapp.com/send?phone=$cleanedNumber")
                // setPackage limits resolution to the com.whatsapp package, so no other handler of
                // the https link is offered.
                setPackage("com.whatsapp")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // The request code is the widget id, so each widget keeps its own chat intent, and
            // FLAG_UPDATE_CURRENT refreshes its data when the stored number changes.
            val whatsappPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                whatsappIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.widget_container, whatsappPendingIntent)
        } else {
            // Unconfigured: the label shows the tap-to-configure text, and a tap opens the
            // configuration activity with this widget id and the type "whatsapp".
            views.setTextViewText(R.id.contact_name, context.getString(R.string.tap_to_configure))
            views.setViewVisibility(R.id.reconfigure_button, android.view.View.GONE)
            views.setOnClickPendingIntent(R.id.widget_container, widgetClickPendingIntent)
        }
        // Pushes the finished views to the host; until this call none of the setters above take
        // effect.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
