/*
 * Renders a home-screen widget for one saved contact, offering dial, SMS and open-contact actions,
 * with the contact's name and number kept per widget id in a private SharedPreferences file. The
 * companion's load and save functions read and write those keys, and the provider callbacks and
 * isWidgetConfigured go through the load functions. Each update reads the two values, builds fresh
 * RemoteViews, then either wires the buttons to the stored number or shows a prompt whose tap
 * opens ContactWidgetConfigActivity. Until saveContactPref has stored both values for an id, that
 * widget stays in its prompt state.
 */
package com.evviro.i.widgets.pack.widgets.contacts

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.widget.RemoteViews
import androidx.core.net.toUri
import com.evviro.i.widgets.pack.ContactWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Contact9 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetContact3"
        /**
         * Keys take the form prefix, widget id, suffix, so widget 42 stores its name under
         * "widget_contact3_42_name".
         */
        private const val PREF_PREFIX_KEY = "widget_contact3_"
        private const val PREF_NAME_KEY = "_name"
        private const val PREF_NUMBER_KEY = "_number"
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.WidgetContact3"

        fun loadContactNamePref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY$appWidgetId$PREF_NAME_KEY", null)
        }

        fun loadContactNumberPref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY$appWidgetId$PREF_NUMBER_KEY", null)
        }

        /**
         * Both values must be non-null; an empty string still counts as configured because only
         * null is tested.
         */
        fun isWidgetConfigured(context: Context, appWidgetId: Int): Boolean {
            val name = loadContactNamePref(context, appWidgetId)
            val number = loadContactNumberPref(context, appWidgetId)
            return name != null && number != null
        }

        /**
         * The literal suffixes here equal PREF_NAME_KEY and PREF_NUMBER_KEY, which is what lets
         * the load functions find these values, so change them together. apply() writes to disk
         * asynchronously but updates the in-memory preferences at once, so a load right after sees
         * the new values.
         */
        fun saveContactPref(context: Context, appWidgetId: Int, name: String, number: String) {
            val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            editor.putString("$PREF_PREFIX_KEY${appWidgetId}_name", name)
            editor.putString("$PREF_PREFIX_KEY${appWidgetId}_number", number)
            editor.apply()
        }
    }

    /**
     * Resolves a content URI for the contact, first by phone number through PhoneLookup and, only
     * if that finds no row, by an exact DISPLAY_NAME match; the first row of either query wins.
     * The return inside use leaves this whole function because use is inline, and the cursor is
     * still closed. Any exception, such as a SecurityException when contacts permission is
     * missing, is logged and yields null.
     */
    private fun findContactUri(context: Context, contactName: String, phoneNumber: String): Uri? {
        return try {
            // Uri.encode escapes characters such as '+' and spaces so the number stays a single
            // path segment.
            val phoneLookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber)
            )

            val projection = arrayOf(ContactsContract.PhoneLookup._ID)

            context.contentResolver.query(
                phoneLookupUri, projection, null, null, null
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    val id = cursor.getLong(
                        cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID)
                    )
                    return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id.toString())
                }
            }

            val contactUri = ContactsContract.Contacts.CONTENT_URI
            context.contentResolver.query(
                contactUri,
                arrayOf(ContactsContract.Contacts._ID),
                "${ContactsContract.Contacts.DISPLAY_NAME} = ?",
                arrayOf(contactName),
                null
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    val id = cursor.getLong(
                        cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)
                    )
                    return Uri.withAppendedPath(contactUri, id.toString())
                }
            }

            // Neither the number nor the name matched a contact.
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error finding contact URI: ${e.message}")
            null
        }
    }

    /**
     * The per-widget data URI keeps this intent distinct from other widgets' config intents even
     * where request codes coincide, because PendingIntent matching uses Intent.filterEquals, which
     * ignores extras.
     */
    private fun createConfigIntent(context: Context, appWidgetId: Int): Intent {
        return Intent(context, ContactWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            data = "widget://contact3/config/$appWidgetId".toUri()
        }
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a rebuilt
     * widget points at the current values; FLAG_IMMUTABLE keeps the host from altering the intent.
     */
    private fun createPendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun setupReconfigureButton(context: Context, views: RemoteViews, appWidgetId: Int) {
        val intent = createConfigIntent(context, appWidgetId)
        createPendingIntent(context, appWidgetId + 100, intent)
        views.setViewVisibility(R.id.reconfigure_button, android.view.View.GONE)
    }

    /**
     * Request codes come from the widget id so each widget's actions stay separate: widget 7 uses
     * 70 for dial and 71 for SMS, and its name tap uses 7. ACTION_DIAL only opens the dialer with
     * the number filled in and needs no call permission.
     */
    private fun setupCallButton(context: Context, views: RemoteViews, appWidgetId: Int, phoneNumber: String) {
        val callIntent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.fromParts("tel", phoneNumber, null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val callPendingIntent = createPendingIntent(context, appWidgetId * 10, callIntent)
        views.setOnClickPendingIntent(R.id.call_button, callPendingIntent)
    }

    /**
     * smsto: opens an SMS app addressed to the stored number.
     */
    private fun setupMessageButton(context: Context, views: RemoteViews, appWidgetId: Int, phoneNumber: String) {
        val messageIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = "smsto:$phoneNumber".toUri()
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val messagePendingIntent = createPendingIntent(context, appWidgetId * 10 + 1, messageIntent)
        views.setOnClickPendingIntent(R.id.message_button, messagePendingIntent)
    }

    /**
     * This runs a contacts query on every update; when no contact matches, the tap opens the
     * general contacts list instead.
     */
    private fun setupContactNameClick(context: Context, views: RemoteViews, appWidgetId: Int, contactName: String, phoneNumber: String) {
        val contactUri = findContactUri(context, contactName, phoneNumber)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = contactUri ?: ContactsContract.Contacts.CONTENT_URI
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pendingIntent = createPendingIntent(context, appWidgetId, intent)
        views.setOnClickPendingIntent(R.id.contact_name, pendingIntent)
    }

    /**
     * Rebuilds the whole RemoteViews each time and pushes it with updateAppWidget, so every click
     * handler has to be set again here. Any exception is logged and the widget keeps whatever it
     * showed before.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val contactName = loadContactNamePref(context, appWidgetId)
            val phoneNumber = loadContactNumberPref(context, appWidgetId)
            val views = RemoteViews(context.packageName, R.layout.contact9_layout)

            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            if (contactName != null && phoneNumber != null) {
                views.setTextViewText(R.id.contact_name, contactName)
                setupCallButton(context, views, appWidgetId, phoneNumber)
                setupMessageButton(context, views, appWidgetId, phoneNumber)
                // setBoolean invokes setEnabled on the view by name; the unconfigured branch sets
                // it to false, so it is set to true explicitly here.
                views.setBoolean(R.id.call_button, "setEnabled", true)
                views.setBoolean(R.id.message_button, "setEnabled", true)
                setupContactNameClick(context, views, appWidgetId, contactName, phoneNumber)
                setupReconfigureButton(context, views, appWidgetId)
            } else {
                views.setTextViewText(R.id.contact_name, context.getString(R.string.tap_to_configure))
                // Only in this state does the whole container open the configuration screen.
                val widgetIntent = createPendingIntent(context, appWidgetId, createConfigIntent(context, appWidgetId))
                views.setOnClickPendingIntent(R.id.widget_container, widgetIntent)
                views.setBoolean(R.id.call_button, "setEnabled", false)
                views.setBoolean(R.id.message_button, "setEnabled", false)
                views.setViewVisibility(R.id.reconfigure_button, android.view.View.GONE)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId: ${e.message}")
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Runs before the per-widget rebuilds, so those rebuilds see whatever this stores.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive still dispatches the standard callbacks. For an update broadcast, each
        // listed id is then rebuilt again when it has stored contact data or its provider class
        // name contains the given string; a broadcast without the ids extra does nothing more.
        super.onReceive(context, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (appWidgetIds != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                for (appWidgetId in appWidgetIds) {
                    if (isWidgetConfigured(context, appWidgetId) ||
                        appWidgetManager.getAppWidgetInfo(appWidgetId)?.provider?.className?.contains("WidgetContact3") == true
                    ) {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            }
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // A resize or other option change runs the same full rebuild, so the ratio step runs again
        // as well.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * The contact keys are removed on the editor opened after the ratios are removed, and
     * everything is committed by the single apply().
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        for (appWidgetId in appWidgetIds) {
            // Only the deleted ids lose their keys; other widgets' entries in the same file stay.
            editor.remove("$PREF_PREFIX_KEY${appWidgetId}_name")
            editor.remove("$PREF_PREFIX_KEY${appWidgetId}_number")
        }
        editor.apply()
    }
}
