/*
 * Home-screen widget provider that shows one saved contact for each widget instance. It keeps the
 * contact's name and number in a private SharedPreferences file, keyed by widget id. Each render
 * reads those two values and draws the name into a bitmap using an asset font. It then wires three
 * taps: the name opens the matched contact, the call button opens the dialer and the message
 * button opens an SMS composer. Until both values exist, the widget shows a tap-to-configure
 * bitmap, and tapping the container opens ContactWidgetConfigActivity for that id. onUpdate,
 * onAppWidgetOptionsChanged and onReceive all go through updateAppWidget, and onDeleted clears the
 * stored keys.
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
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.edit
import androidx.core.net.toUri

import com.evviro.i.widgets.pack.ContactWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * The class has no instance fields, so every callback reloads the widget's state from preferences
 * by id.
 */
class Contact10 : AppWidgetProvider() {

    companion object {
        /**
         * The log tag and the preference file name use the string "WidgetContact4" as it stands.
         */
        private const val TAG = "WidgetContact4"
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.WidgetContact4"
        /**
         * Keys are built as prefix + id + suffix; for widget id 12 they are
         * "widget_contact_12_name" and "widget_contact_12_number".
         */
        private const val PREF_PREFIX_KEY = "widget_contact_"
        private const val PREF_NAME_KEY = "_name"
        private const val PREF_NUMBER_KEY = "_number"
        private const val FONT_PATH = "font/mainb.otf"

        /**
         * Writes both keys in one androidx edit block, which applies asynchronously because commit
         * defaults to false.
         */
        fun saveContactPref(context: Context, appWidgetId: Int, name: String, number: String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit {
                putString(PREF_PREFIX_KEY + appWidgetId + PREF_NAME_KEY, name)
                putString(PREF_PREFIX_KEY + appWidgetId + PREF_NUMBER_KEY, number)
            }
        }

        fun loadContactNamePref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(PREF_PREFIX_KEY + appWidgetId + PREF_NAME_KEY, null)
        }

        fun loadContactNumberPref(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(PREF_PREFIX_KEY + appWidgetId + PREF_NUMBER_KEY, null)
        }

        /**
         * A widget counts as configured only when both keys are present; an empty string still
         * counts as present.
         */
        fun isWidgetConfigured(context: Context, appWidgetId: Int): Boolean {
            val name = loadContactNamePref(context, appWidgetId)
            val number = loadContactNumberPref(context, appWidgetId)
            return name != null && number != null
        }

        /**
         * Renders text into a bitmap, centred and word-wrapped; the caller shows it with
         * setImageViewBitmap, so the font and the wrapping are fixed in pixels.
         */
        private fun createTextBitmap(context: Context, text: String, textSize: Float, textColor: Int): Bitmap {
            // If the asset font fails to load, the error is logged and drawing falls back to the
            // default typeface.
            val typeface = try {
                Typeface.createFromAsset(context.assets, FONT_PATH)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading font: ${e.message}")
                Typeface.DEFAULT
            }

            val paint = Paint().apply {
                this.typeface = typeface
                this.textSize = textSize
                this.color = textColor
                isAntiAlias = true
                isDither = true
                isFilterBitmap = true
                isSubpixelText = true
                textAlign = Paint.Align.CENTER
            }

            // The wrap limit is 80% of the widget_default_width dimension; it does not depend on
            // the widget's actual size.
            val widgetWidth = context.resources.getDimension(R.dimen.widget_default_width) * 0.8f
            val textWidth = paint.measureText(text)

            // Greedy wrap: with a limit of 200px, if "Aa Bb" measures 180 and "Aa Bb Cc" measures
            // 260, the lines become "Aa Bb" and "Cc".
            val lines = if (textWidth > widgetWidth) {
                val words = text.split(" ")
                val lines = mutableListOf<String>()
                var currentLine = words.first()

                // A new line starts only when the next word would overflow the limit, so a single
                // word wider than the limit keeps a line to itself, unbroken.
                for (i in 1 until words.size) {
                    val word = words[i]
                    val testLine = "$currentLine $word"
                    if (paint.measureText(testLine) <= widgetWidth) {
                        currentLine = testLine
                    } else {
                        lines.add(currentLine)
                        currentLine = word
                    }
                }
                lines.add(currentLine)
                lines
            } else {
                listOf(text)
            }

            // Example: textSize 40 gives padding 8; with top -42 and bottom 11, textHeight is 53,
            // spacing 5.3 and lineHeight 58.3. Two lines give a total of 111.3, so the bitmap
            // height is 111 + 16 = 127.
            val fontMetrics = paint.fontMetrics
            val textHeight = fontMetrics.bottom - fontMetrics.top
            val lineSpacing = textHeight * 0.1f
            val lineHeight = textHeight + lineSpacing
            val totalHeight = lines.size * textHeight + (lines.size - 1) * lineSpacing
            val padding = textSize * 0.2f

            // The width is always the wrap limit plus padding on both sides, whatever the text's
            // own width.
            val bitmapWidth = widgetWidth.toInt() + (padding * 2).toInt()
            val bitmapHeight = totalHeight.toInt() + (padding * 2).toInt()
            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Because textAlign is CENTER, x is the bitmap's midpoint. The baseline is the bottom
            // of each line's box, moved up by the descent.
            lines.forEachIndexed { index, line ->
                canvas.drawText(
                    line,
                    bitmap.width / 2f,
                    padding + (lineHeight * index) + textHeight - paint.descent(),
                    paint
                )
            }

            return bitmap
        }
    }

    /**
     * Removes the ratio preferences and both contact keys for every deleted id; apply writes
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
     * The request code separates one PendingIntent from another; FLAG_UPDATE_CURRENT replaces the
     * extras of a match, and FLAG_IMMUTABLE sets the mutability that recent Android versions
     * require.
     */
    private fun createPendingIntent(context: Context, appWidgetId: Int, intent: Intent): PendingIntent {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, appWidgetId, intent, flags)
    }

    /**
     * Looks up by phone number first, then by exact display name; returns null if neither finds a
     * row or any query throws.
     */
    private fun findContactUri(context: Context, name: String, number: String): Uri? {
        try {
            // Try phone number lookup first
            val phoneBase = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number))
            // A return inside use leaves findContactUri at once, and the cursor is still closed.
            context.contentResolver.query(
                phoneBase,
                arrayOf(ContactsContract.PhoneLookup._ID),
                null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID))
                    return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id.toString())
                }
            }

            // Try exact name match
            val base = ContactsContract.Contacts.CONTENT_URI
            // Only exact equality on DISPLAY_NAME matches; the first row found wins.
            context.contentResolver.query(
                base,
                arrayOf(ContactsContract.Contacts._ID),
                "${ContactsContract.Contacts.DISPLAY_NAME} = ?",
                arrayOf(name),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                    return Uri.withAppendedPath(base, id.toString())
                }
            }

            return null
        } catch (e: Exception) {
            Log.e(TAG, "Error finding contact URI: ${e.message}")
            return null
        }
    }

    /**
     * If no contact matches, the tap opens the general contacts list instead.
     */
    private fun setupContactNameClick(context: Context, remoteViews: RemoteViews, appWidgetId: Int, name: String, number: String) {
        val contactUri = findContactUri(context, name, number)
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            data = contactUri ?: ContactsContract.Contacts.CONTENT_URI
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pendingIntent = createPendingIntent(context, appWidgetId, viewIntent)
        remoteViews.setOnClickPendingIntent(R.id.contact_name, pendingIntent)
    }

    /**
     * ACTION_DIAL only pre-fills the dialer. The request code is id * 10, so widget 7 uses 70.
     */
    private fun setupCallButton(context: Context, remoteViews: RemoteViews, appWidgetId: Int, number: String) {
        val dialIntent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.fromParts("tel", number, null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pendingIntent = createPendingIntent(context, appWidgetId * 10, dialIntent)
        remoteViews.setOnClickPendingIntent(R.id.call_button, pendingIntent)
    }

    /**
     * Opens an SMS composer addressed to the number; widget 7 uses request code 71.
     */
    private fun setupMessageButton(context: Context, remoteViews: RemoteViews, appWidgetId: Int, number: String) {
        val messageIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = "smsto:$number".toUri()
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pendingIntent = createPendingIntent(context, appWidgetId * 10 + 1, messageIntent)
        remoteViews.setOnClickPendingIntent(R.id.message_button, pendingIntent)
    }

    /**
     * The data URI includes the widget id, so the config intents of different widgets are not
     * equal under Intent.filterEquals, which ignores extras.
     */
    private fun createConfigIntent(context: Context, appWidgetId: Int): Intent {
        return Intent(context, ContactWidgetConfigActivity::class.java).apply {
            putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            data = "widget://contact/config/$appWidgetId".toUri()
        }
    }

    /**
     * Leaves the reconfigure button hidden in the configured state.
     */
    private fun setupReconfigureButton(context: Context, remoteViews: RemoteViews, appWidgetId: Int) {
        val configIntent = createConfigIntent(context, appWidgetId)
        val pendingIntent = createPendingIntent(context, appWidgetId + 100, configIntent)
        remoteViews.setViewVisibility(R.id.reconfigure_button, View.GONE)
    }

    /**
     * Builds the whole RemoteViews for one widget and pushes it. Any exception is logged, and that
     * widget keeps its previous display.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val contactName = loadContactNamePref(context, appWidgetId)
            val contactNumber = loadContactNumberPref(context, appWidgetId)

            val views = RemoteViews(context.packageName, R.layout.contact10_layout)
            // Applies the stored ratio preference to the root before any content is set.
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            // Configured state: shows the name bitmap and wires the call, message and name taps.
            if (contactName != null && contactNumber != null) {
                val textSize = context.resources.getDimension(R.dimen.widget_text_size)
                val textColor = context.getColor(R.color.widget_text)
                val textBitmap = createTextBitmap(context, contactName, textSize, textColor)

                views.setImageViewBitmap(R.id.contact_name, textBitmap)
                setupCallButton(context, views, appWidgetId, contactNumber)
                setupMessageButton(context, views, appWidgetId, contactNumber)
                // The enabled state is set explicitly in both branches, so it never depends on a
                // previous render.
                views.setBoolean(R.id.call_button, "setEnabled", true)
                views.setBoolean(R.id.message_button, "setEnabled", true)
                setupContactNameClick(context, views, appWidgetId, contactName, contactNumber)
                setupReconfigureButton(context, views, appWidgetId)
            } else {
                val textSize = context.resources.getDimension(R.dimen.widget_text_size)
                val textColor = context.getColor(R.color.widget_text)
                val text = context.getString(R.string.tap_to_configure)
                val textBitmap = createTextBitmap(context, text, textSize, textColor)

                views.setImageViewBitmap(R.id.contact_name, textBitmap)
                val configIntent = createConfigIntent(context, appWidgetId)
                val pendingIntent = createPendingIntent(context, appWidgetId, configIntent)
                views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
                views.setBoolean(R.id.call_button, "setEnabled", false)
                views.setBoolean(R.id.message_button, "setEnabled", false)
                views.setViewVisibility(R.id.reconfigure_button, View.GONE)
            }

            // This is reached only when every earlier step succeeded.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId: ${e.message}")
        }
    }

    /**
     * Pending ratio preferences are applied before rendering, so the rendering uses them.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Re-renders on option changes such as a resize, using the same stored state.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * super.onReceive already sends this action to onUpdate, so the ids below are processed again.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (appWidgetIds != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                for (appWidgetId in appWidgetIds) {
                    // Configured widgets are always re-rendered here.
                    if (isWidgetConfigured(context, appWidgetId)) {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    } else {
                        // An unconfigured id is re-rendered only when its provider's class name
                        // contains "WidgetContact4".
                        val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
                        if (appWidgetInfo != null && appWidgetInfo.provider != null) {
                            val className = appWidgetInfo.provider.className
                            if (className != null && className.contains("WidgetContact4")) {
                                updateAppWidget(context, appWidgetManager, appWidgetId)
                            }
                        }
                    }
                }
            }
        }
    }
}
