/*
 * Renders a home-screen widget for one saved contact, keyed by widget id in a private preferences
 * file that the config activity fills through saveContactPref and that onDeleted clears. Every
 * update path (onUpdate, onAppWidgetOptionsChanged and the extra pass in onReceive) ends in
 * updateAppWidget. updateAppWidget reads the name and number, draws the label into a bitmap with
 * createTextBitmap, and attaches dial, message and open-contact intents. When either value is
 * missing, it shows a prompt and makes the whole widget open the config screen instead. Ratio
 * settings from WidgetRatioPreferences are pushed to widgets before each onUpdate pass and dropped
 * when a widget is deleted.
 */
package com.evviro.i.widgets.pack.widgets.contacts

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.edit
import androidx.core.graphics.createBitmap
import androidx.core.net.toUri

import com.evviro.i.widgets.pack.ContactWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * Simple Contact widget implementation
 */
class Contact8 : AppWidgetProvider() {

    /**
     * Each widget stores two keys built from the prefix, the id and a suffix; for widget 5 they
     * are "widget_contact2_5_name" and "widget_contact2_5_number". saveContactPref, the loaders
     * and onDeleted must all build keys the same way.
     */
    companion object {
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.WidgetContact2"
        private const val PREF_PREFIX_KEY = "widget_contact2_"
        private const val PREF_NAME_KEY = "_name"
        private const val PREF_NUMBER_KEY = "_number"
        private const val FONT_PATH = "font/mainb.otf"
        private const val TAG = "WidgetContact2"

        /**
         * Saves the selected contact name and number for a specific widget.
         */
        fun saveContactPref(context: Context, appWidgetId: Int, name: String, number: String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The androidx edit block writes both keys in one editor and applies them
            // asynchronously, so a widget never ends up with a name saved in a different batch
            // from its number.
            prefs.edit {
                putString("$PREF_PREFIX_KEY${appWidgetId}$PREF_NAME_KEY", name)
                putString("$PREF_PREFIX_KEY${appWidgetId}$PREF_NUMBER_KEY", number)
            }
        }

        /**
         * Loads the saved contact name for a specific widget.
         */
        fun loadContactNamePref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Returns null until saveContactPref has run for this id, and again after onDeleted
            // removes the key.
            return prefs.getString("$PREF_PREFIX_KEY${appWidgetId}$PREF_NAME_KEY", null)
        }

        /**
         * Loads the saved contact number for a specific widget.
         */
        fun loadContactNumberPref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY${appWidgetId}$PREF_NUMBER_KEY", null)
        }

        /**
         * Checks if the widget is configured
         */
        fun isWidgetConfigured(context: Context, appWidgetId: Int): Boolean {
            val contactName = loadContactNamePref(context, appWidgetId)
            val contactNumber = loadContactNumberPref(context, appWidgetId)
            
            // Only null counts as unconfigured; a saved empty name or number still counts as
            // configured.
            return contactName != null && contactNumber != null
        }

        /**
         * Creates a bitmap with text for the widget views.
         */
        private fun createTextBitmap(context: Context, text: String, textSize: Float, textColor: Int): Bitmap {
            // Load custom typeface if available
            val typeface = try {
                // The font asset is loaded again on every render; if it is missing or unreadable,
                // the label falls back to the default typeface instead of failing the update.
                Typeface.createFromAsset(context.assets, FONT_PATH)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading font: ${e.message}")
                Typeface.DEFAULT
            }
            
            // Configure paint for text rendering
            val paint = Paint().apply {
                this.typeface = typeface
                this.textSize = textSize
                this.color = textColor
                isAntiAlias = true
                isDither = true
                isFilterBitmap = true
                isSubpixelText = true
                // With center alignment, the x passed to drawText is the midpoint of each line,
                // which is why every line is drawn at half the bitmap width.
                textAlign = Paint.Align.CENTER
            }

            // Calculate max width for text
            val maxWidth = (context.resources.getDimension(R.dimen.widget_default_width) * 0.8f).toFloat()
            
            // Split text into lines if too wide
            val lines = if (paint.measureText(text) > maxWidth) {
                // This greedy wrap splits only on single spaces and adds words while the joined
                // line still fits maxWidth. A single word wider than maxWidth is kept whole on its
                // own line. For example, "Anna Maria Lopez" with only two words fitting becomes
                // "Anna Maria" and "Lopez".
                val words = text.split(" ")
                val result = mutableListOf<String>()
                var currentLine = words.first()
                
                for (i in 1 until words.size) {
                    val nextLine = "$currentLine ${words[i]}"
                    if (paint.measureText(nextLine) <= maxWidth) {
                        currentLine = nextLine
                    } else {
                        result.add(currentLine)
                        currentLine = words[i]
                    }
                }
                result.add(currentLine)
                result
            } else {
                listOf(text)
            }

            // Calculate bitmap dimensions
            val fontMetrics = paint.fontMetrics
            // top is negative, so bottom minus top gives the full height from the highest ascender
            // to the lowest descender for one line.
            val lineHeight = fontMetrics.bottom - fontMetrics.top
            val lineSpacing = lineHeight * 0.2f
            // For example, with lineHeight 40 and three lines, spacing is 8 and totalHeight is
            // 40*3 + 8*2 = 136. With textSize 30, padding is 6 on each side, so the bitmap is 148
            // pixels tall.
            val totalHeight = (lineHeight * lines.size + lineSpacing * (lines.size - 1)).toInt()
            val padding = textSize * 0.2f
            val totalPadding = (2 * padding).toInt()

            // Create bitmap with padding around the text
            val bitmap = createBitmap(
                maxWidth.toInt() + totalPadding,
                totalHeight + totalPadding
            )

            // Draw text on canvas
            val canvas = Canvas(bitmap)

            // Draw each line
            lines.forEachIndexed { index, line ->
                val x = bitmap.width / 2f
                // Each line's box starts at padding plus index times (lineHeight + lineSpacing).
                // The baseline sits lineHeight below that start, minus the descent, so descenders
                // land inside the line's box.
                val y = (lineHeight + lineSpacing) * index + padding + lineHeight - paint.descent()
                canvas.drawText(line, x, y, paint)
            }

            return bitmap
        }
    }

    /**
     * Creates an intent for configuring the widget
     */
    private fun createConfigIntent(context: Context, appWidgetId: Int): Intent {
        return Intent(context, ContactWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // A per-widget data URI makes these Intents differ under Intent.filterEquals, so
            // PendingIntents for different widgets stay separate even when their request codes
            // match.
            data = "widget://contact2/config/$appWidgetId".toUri()
        }
    }

    /**
     * Creates a pending intent with immutable flags
     */
    private fun createPendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and replaces its extras, so
        // repeated updates reuse one entry per request code. FLAG_IMMUTABLE stops the launcher
        // from altering the intent.
        return PendingIntent.getActivity(
            context, 
            requestCode, 
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Finds the URI for a contact by name and number
     */
    private fun findContactUri(context: Context, contactName: String, number: String): Uri? {
        try {
            // PhoneLookup matches the number by phone-number comparison rather than exact text,
            // and the first matching row's contact id is used.
            val lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
            )
            
            context.contentResolver.query(
                lookupUri,
                arrayOf(ContactsContract.PhoneLookup._ID),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idColumn = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID)
                    val contactId = cursor.getLong(idColumn)
                    
                    return Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI,
                        contactId.toString()
                    )
                }
            }
        
            // Fallback: try by name
            val contactsUri = ContactsContract.Contacts.CONTENT_URI
            // The fallback needs an exact display-name match and takes the first row when several
            // contacts share the name.
            val selection = ContactsContract.Contacts.DISPLAY_NAME + " = ?"
            
            context.contentResolver.query(
                contactsUri,
                arrayOf(ContactsContract.Contacts._ID),
                selection,
                arrayOf(contactName),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idColumn = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)
                    val contactId = cursor.getLong(idColumn)
                    
                    return Uri.withAppendedPath(
                        contactsUri,
                        contactId.toString()
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a SecurityException when contacts permission is not granted,
            // ends in a null return, just as no match does.
            Log.e(TAG, "Error finding contact URI: ${e.message}")
        }
        
        return null
    }

    /**
     * Sets up the call button click behavior
     */
    private fun setupCallButton(context: Context, views: RemoteViews, appWidgetId: Int, number: String) {
        val callIntent = Intent(Intent.ACTION_DIAL).apply {
            // ACTION_DIAL opens the dialer with the number filled in and places no call itself.
            // FLAG_ACTIVITY_NEW_TASK starts it in its own task, since the widget launches it from
            // outside any activity.
            data = Uri.fromParts("tel", number, null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        
        // Request codes are spread per widget so each action gets its own PendingIntent. For
        // widget 7 these are 70 for call, 71 for message, 7 for the name and 107 for reconfigure.
        val callPendingIntent = createPendingIntent(context, appWidgetId * 10, callIntent)
        views.setOnClickPendingIntent(R.id.call_button, callPendingIntent)
    }

    /**
     * Sets up the message button click behavior
     */
    private fun setupMessageButton(context: Context, views: RemoteViews, appWidgetId: Int, number: String) {
        val messageIntent = Intent(Intent.ACTION_SENDTO).apply {
            // The smsto scheme opens a messaging app with this number as the recipient.
            data = "smsto:$number".toUri()
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        
        val messagePendingIntent = createPendingIntent(context, appWidgetId * 10 + 1, messageIntent)
        views.setOnClickPendingIntent(R.id.message_button, messagePendingIntent)
    }

    /**
     * Sets up the contact name click to open the contact
     */
    private fun setupContactNameClick(context: Context, views: RemoteViews, appWidgetId: Int, contactName: String, number: String) {
        val contactUri = findContactUri(context, contactName, number)
        
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // When no contact row is found, tapping the name opens the contacts list instead.
            data = contactUri ?: ContactsContract.Contacts.CONTENT_URI
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        
        val pendingIntent = createPendingIntent(context, appWidgetId, intent)
        views.setOnClickPendingIntent(R.id.contact_name, pendingIntent)
    }

    /**
     * Sets up the reconfigure button to open the configuration screen
     */
    private fun setupReconfigureButton(context: Context, views: RemoteViews, appWidgetId: Int) {
        val configIntent = createConfigIntent(context, appWidgetId)
        createPendingIntent(context, appWidgetId + 100, configIntent)
        
        // Hide the reconfigure button in both cases (configured and not configured)
        views.setViewVisibility(R.id.reconfigure_button, android.view.View.GONE)
    }

    /**
     * Updates a single widget
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val contactName = loadContactNamePref(context, appWidgetId)
            val contactNumber = loadContactNumberPref(context, appWidgetId)
            
            // Create views
            val views = RemoteViews(context.packageName, R.layout.contact8_layout)
            // Called before the configured check, so both the configured and prompt layouts get
            // the ratio handling on widget_root.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            
            // Both values must be present, which matches isWidgetConfigured; a widget with only
            // one key shows the configure prompt.
            if (contactName != null && contactNumber != null) {
                // Widget is configured - set up contact info
                val bitmap = createTextBitmap(
                    context, 
                    contactName, 
                    context.resources.getDimension(R.dimen.widget_text_size), 
                    context.getColor(R.color.widget_text)
                )
                // The name is shown as an image on contact_name so that it is drawn with the asset
                // font.
                views.setImageViewBitmap(R.id.contact_name, bitmap)
                
                // Set up button actions
                setupCallButton(context, views, appWidgetId, contactNumber)
                setupMessageButton(context, views, appWidgetId, contactNumber)
                
                // Enable interactive elements
                views.setBoolean(R.id.call_button, "setEnabled", true)
                views.setBoolean(R.id.message_button, "setEnabled", true)
                
                // Set up contact name click
                setupContactNameClick(context, views, appWidgetId, contactName, contactNumber)
                
                // Set up reconfigure button
                setupReconfigureButton(context, views, appWidgetId)
            } else {
                // Widget is not configured - show "tap to configure" message
                val bitmap = createTextBitmap(
                    context,
                    context.getString(R.string.tap_to_configure),
                    context.resources.getDimension(R.dimen.widget_text_size),
                    context.getColor(R.color.widget_text)
                )
                views.setImageViewBitmap(R.id.contact_name, bitmap)
                
                // Make the entire widget clickable for configuration
                val configIntent = createConfigIntent(context, appWidgetId)
                val pendingIntent = createPendingIntent(context, appWidgetId, configIntent)
                // In the unconfigured state the click is attached to widget_container, so a tap
                // anywhere opens ContactWidgetConfigActivity for this id.
                views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
                
                // Disable buttons
                views.setBoolean(R.id.call_button, "setEnabled", false)
                views.setBoolean(R.id.message_button, "setEnabled", false)
                
                // Hide reconfigure button in non-configured state
                views.setViewVisibility(R.id.reconfigure_button, android.view.View.GONE)
            }
            
            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            
        } catch (e: Exception) {
            // An exception anywhere above skips updateAppWidget, so the widget keeps whatever
            // views were last pushed to it.
            Log.e(TAG, "Error updating widget $appWidgetId: ${e.message}")
        }
    }

    /**
     * Called when the widget options are changed.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Re-apply user preferences
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Called when widgets are updated
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Persist pending ratio preferences to each widget before updating
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Each id is rendered independently; a failure for one widget is logged inside
        // updateAppWidget and does not stop the others.
        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Called when a widget is removed from the screen
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Remove ratio preferences of the deleted widgets
        WidgetRatioPreferences.clearForWidgets(context, appWidgetIds)

        // Clean up preferences for each deleted widget
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both keys of every removed id are dropped in a single editor. Afterwards
        // loadContactNamePref returns null and isWidgetConfigured returns false for those ids.
        prefs.edit {
            for (appWidgetId in appWidgetIds) {
                remove("$PREF_PREFIX_KEY${appWidgetId}$PREF_NAME_KEY")
                remove("$PREF_PREFIX_KEY${appWidgetId}$PREF_NUMBER_KEY")
            }
        }
    }
    
    /**
     * Called when the widget receives broadcasts
     */
    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive dispatches standard widget broadcasts to onUpdate, onDeleted and
        // onAppWidgetOptionsChanged before the extra handling below runs.
        super.onReceive(context, intent)
        
        val action = intent.action
        // For an update broadcast carrying ids, each configured widget is rendered again here. An
        // unconfigured one is rendered only when its provider class name contains
        // "WidgetContact2"; any other unconfigured id is skipped, as is any id with no provider
        // info.
        if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (appWidgetIds != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                
                for (appWidgetId in appWidgetIds) {
                    if (!isWidgetConfigured(context, appWidgetId)) {
                        val info = appWidgetManager.getAppWidgetInfo(appWidgetId)
                        if (info != null) {
                            val provider = info.provider
                            if (provider != null && provider.className != null && 
                                provider.className.contains("WidgetContact2")) {
                                // Just update, without launching the configuration
                                updateAppWidget(context, appWidgetManager, appWidgetId)
                            }
                        }
                    } else {
                        // Widget is already configured, just update content
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            }
        }
    }
}
