/*
 * Turns a home-screen widget into a contact shortcut: it draws the contact's name as a bitmap in
 * an asset font and wires dial and SMS buttons, plus a tap on the name that opens the matching
 * contact. Each widget's name and number are stored in a SharedPreferences file under keys built
 * from the widget id. The update callbacks all lead to updateAppWidget, which reads both values
 * and picks the configured layout or the unconfigured one. When either value is missing, the
 * widget shows the tap-to-configure text, and its container launches ContactWidgetConfigActivity
 * for that id. onDeleted clears the stored values and ratio data for removed widgets.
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
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.ContactWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils


class Contact7 : AppWidgetProvider() {

    /**
     * All click targets go through this helper. FLAG_UPDATE_CURRENT makes a matching PendingIntent
     * that already exists take the new intent's extras, so a re-saved number replaces the old one.
     * FLAG_IMMUTABLE is the mutability flag that Android 12 and later require on every
     * PendingIntent.
     */
    private fun createPendingIntent(
        context: Context,
        requestCode: Int,
        intent: Intent
    ): PendingIntent =
        PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE
                    or PendingIntent.FLAG_UPDATE_CURRENT
        )

    private fun findContactUri(
        context: Context,
        name: String,
        number: String
    ): Uri? {
        // Any exception, such as the SecurityException thrown when contacts permission is missing,
        // is caught below and turns into null, so the caller falls back to the generic contacts
        // URI.
        try {
            // PhoneLookup's filter URI matches the number against stored numbers as phone numbers
            // rather than as plain text. Uri.encode keeps characters such as '+' or '#' from
            // breaking the path.
            val phoneUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
            )
            val contactUri = context.contentResolver.query(
                phoneUri,
                arrayOf(ContactsContract.PhoneLookup._ID),
                null, null, null
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                // Only the first matching row is used. If several contacts share the number, the
                // cursor's order decides which one opens.
                val id = cursor.getLong(
                    cursor.getColumnIndexOrThrow(
                        ContactsContract.PhoneLookup._ID
                    )
                )
                Uri.withAppendedPath(
                    ContactsContract.Contacts
                        .CONTENT_URI,
                    id.toString()
                )
            }
            // The number lookup has priority, and the name is consulted only when no contact
            // carries the number.
            if (contactUri != null) return contactUri

            val contactsUri =
                ContactsContract.Contacts.CONTENT_URI
            // The fallback needs DISPLAY_NAME to equal the saved name exactly, as a bound argument
            // rather than a LIKE pattern. A renamed contact therefore yields null here.
            return context.contentResolver.query(
                contactsUri,
                arrayOf(ContactsContract.Contacts._ID),
                "${ContactsContract.Contacts.DISPLAY_NAME} = ?",
                arrayOf(name),
                null
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val id = cursor.getLong(
                    cursor.getColumnIndexOrThrow(
                        ContactsContract.Contacts._ID
                    )
                )
                Uri.withAppendedPath(
                    contactsUri,
                    id.toString()
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error finding contact URI: ${e.message}")
            return null
        }
    }

    private fun setupCallButton(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        number: String
    ) {
        // ACTION_DIAL only pre-fills the dialer, so no call permission is needed.
        // FLAG_ACTIVITY_NEW_TASK is set because the widget host starts the activity from outside
        // any task.
        val callIntent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.fromParts("tel", number, null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Request codes are spread out per widget so each button keeps its own PendingIntent: for
        // widget 7 the dial button uses 70, SMS uses 71 and the name tap uses 7.
        views.setOnClickPendingIntent(
            R.id.call_button,
            createPendingIntent(
                context,
                appWidgetId * 10,
                callIntent
            )
        )
    }

    private fun setupMessageButton(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        number: String
    ) {
        val msgIntent = Intent(Intent.ACTION_SENDTO).apply {
            // smsto: with the number opens a conversation addressed to it in the default messaging
            // app.
            data = Uri.parse("smsto:$number")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        views.setOnClickPendingIntent(
            R.id.message_button,
            createPendingIntent(
                context,
                appWidgetId * 10 + 1,
                msgIntent
            )
        )
    }

    private fun setupContactNameClick(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        name: String,
        number: String
    ) {
        // Each update runs a content-resolver query on the calling thread, so the contact link is
        // recomputed every time the widget redraws.
        val contactUri =
            findContactUri(context, name, number)
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            // With no contact found, the tap opens the contacts directory instead of doing
            // nothing.
            data = contactUri
                ?: ContactsContract.Contacts.CONTENT_URI
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        views.setOnClickPendingIntent(
            R.id.contact_name,
            createPendingIntent(
                context,
                appWidgetId,
                viewIntent
            )
        )
    }

    private fun setupReconfigureButton(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int
    ) {
        // Offset 100 keeps this request code apart from the name tap's plain id. The returned
        // PendingIntent is not attached to any view, and the button is hidden.
        createPendingIntent(
            context,
            appWidgetId + 100,
            createConfigIntent(context, appWidgetId)
        )
        views.setViewVisibility(
            R.id.reconfigure_button,
            View.GONE
        )
    }

    private fun createConfigIntent(
        context: Context,
        appWidgetId: Int
    ) = Intent(
        context,
        ContactWidgetConfigActivity::class.java
    ).apply {
        putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId
        )
        // Intent equality ignores extras but compares data. The per-widget URI keeps config
        // PendingIntents for different widgets from merging into one that carries the wrong
        // EXTRA_APPWIDGET_ID.
        data = Uri.parse("widget://contact/config/$appWidgetId")
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The ratio helper runs for the whole batch before any widget is rebuilt, so each
        // updateAppWidget call below sees its result.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * The host calls this when a widget's options change, for example after a resize, so the whole
     * view, including the ratio step, is rebuilt.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(
            context,
            appWidgetManager,
            appWidgetId
        )
    }

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        // super dispatches ACTION_APPWIDGET_UPDATE to onUpdate, so for that action the loop below
        // redraws configured widgets a second time.
        super.onReceive(context, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetIds = intent.getIntArrayExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS
            ) ?: return
            val appWidgetManager =
                AppWidgetManager.getInstance(context)
            // Configured widgets are always redrawn. An unconfigured id is redrawn here only when
            // its provider class name contains "WidgetContact1". Ids with no widget info or
            // provider are skipped via return@forEach, which moves on to the next id without
            // leaving onReceive.
            appWidgetIds.forEach { appWidgetId ->
                if (isWidgetConfigured(context, appWidgetId)) {
                    updateAppWidget(
                        context,
                        appWidgetManager,
                        appWidgetId
                    )
                } else {
                    val widgetInfo = appWidgetManager
                        .getAppWidgetInfo(appWidgetId)
                        ?: return@forEach
                    val provider = widgetInfo.provider
                        ?: return@forEach
                    if (provider.className?.contains(
                            "WidgetContact1"
                        ) == true
                    ) {
                        updateAppWidget(
                            context,
                            appWidgetManager,
                            appWidgetId
                        )
                    }
                }
            }
        }
    }

    override fun onDeleted(
        context: Context,
        appWidgetIds: IntArray
    ) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        // Kotlin's apply block returns the Editor, so the trailing .apply() is
        // SharedPreferences.Editor.apply and writes both removals asynchronously in one batch.
        context.getSharedPreferences(PREFS_NAME, 0).edit().apply {
            for (appWidgetId in appWidgetIds) {
                remove("$PREF_PREFIX_KEY$appWidgetId$PREF_NAME_KEY")
                remove("$PREF_PREFIX_KEY$appWidgetId$PREF_NUMBER_KEY")
            }
        }.apply()
    }

    /**
     * Both the configured and unconfigured branches build a fresh RemoteViews, and the update is
     * pushed only at the end. Any exception skips the push and leaves the previous widget content
     * in place, with only a log entry.
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        try {
            val contactName =
                loadContactNamePref(context, appWidgetId)
            val contactNumber =
                loadContactNumberPref(
                    context,
                    appWidgetId
                )
            val views = RemoteViews(
                context.packageName,
                R.layout.contact7_layout
            )
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root
            )
            // Both values must be present. A widget with only a name saved takes the placeholder
            // branch, the same rule isWidgetConfigured applies.
            if (contactName != null
                && contactNumber != null
            ) {
                // The name is drawn into a bitmap because RemoteViews text views can't use an
                // asset font. The text is then set as an image on contact_name.
                val textBitmap = createTextBitmap(
                    context,
                    contactName,
                    context.resources
                        .getDimension(
                            R.dimen.widget_text_size
                        ),
                    context.getColor(
                        R.color.widget_text
                    )
                )
                views.setImageViewBitmap(
                    R.id.contact_name,
                    textBitmap
                )
                setupCallButton(
                    context,
                    views,
                    appWidgetId,
                    contactNumber
                )
                setupMessageButton(
                    context,
                    views,
                    appWidgetId,
                    contactNumber
                )
                // setBoolean calls View.setEnabled by reflection, which undoes the disabled state
                // a placeholder render may have left on these buttons.
                views.setBoolean(
                    R.id.call_button,
                    "setEnabled",
                    true
                )
                views.setBoolean(
                    R.id.message_button,
                    "setEnabled",
                    true
                )
                setupContactNameClick(
                    context,
                    views,
                    appWidgetId,
                    contactName,
                    contactNumber
                )
                setupReconfigureButton(
                    context,
                    views,
                    appWidgetId
                )
            } else {
                val placeholderBitmap =
                    createTextBitmap(
                        context,
                        context.getString(
                            R.string.tap_to_configure
                        ),
                        context.resources
                            .getDimension(
                                R.dimen.widget_text_size
                            ),
                        context.getColor(
                            R.color.widget_text
                        )
                    )
                views.setImageViewBitmap(
                    R.id.contact_name,
                    placeholderBitmap
                )
                // The click goes on the whole container and reuses the widget id as request code.
                // The per-widget data URI from createConfigIntent keeps it separate from the
                // name-tap intent that shares that code.
                views.setOnClickPendingIntent(
                    R.id.widget_container,
                    createPendingIntent(
                        context,
                        appWidgetId,
                        createConfigIntent(
                            context,
                            appWidgetId
                        )
                    )
                )
                views.setBoolean(
                    R.id.call_button,
                    "setEnabled",
                    false
                )
                views.setBoolean(
                    R.id.message_button,
                    "setEnabled",
                    false
                )
                views.setViewVisibility(
                    R.id.reconfigure_button,
                    View.GONE
                )
            }
            appWidgetManager.updateAppWidget(
                appWidgetId,
                views
            )
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Error updating widget $appWidgetId: ${e.message}"
            )
        }
    }

    companion object {
        private const val PREFS_NAME =
            "com.evviro.i.widgets.pack.WidgetContact1"
        private const val PREF_PREFIX_KEY =
            "widget_contact_"
        private const val PREF_NAME_KEY = "_name"
        private const val PREF_NUMBER_KEY = "_number"
        private const val TAG = "WidgetContact1"
        private const val FONT_PATH =
            "font/mainb.otf"

        /**
         * On any failure inside, a 1x1 bitmap is returned, so callers always get a non-null image
         * even if font loading or drawing throws.
         */
        private fun createTextBitmap(
            context: Context,
            text: String,
            textSize: Float,
            textColor: Int
        ): Bitmap {
            try {
                // A missing or unreadable font asset degrades to the default typeface and is
                // logged. The text is still drawn.
                val typeface = try {
                    Typeface.createFromAsset(
                        context.assets,
                        FONT_PATH
                    )
                } catch (e: Exception) {
                    Log.e(
                        TAG,
                        "Error loading font: ${e.message}"
                    )
                    Typeface.DEFAULT
                }

                val paint = Paint(
                    Paint.ANTI_ALIAS_FLAG
                ).apply {
                    this.typeface = typeface
                    this.textSize = textSize
                    this.color = textColor
                    isSubpixelText = true
                    isFilterBitmap = true
                    textAlign = Paint.Align.CENTER
                }

                // The wrap width is 80% of the widget_default_width dimension, not of the actual
                // widget size. At a 200px dimension, lines wrap past 160px.
                val maxWidth =
                    context.resources
                        .getDimension(
                            R.dimen.widget_default_width
                        ) * 0.8f

                // Greedy wrap on single spaces. With "Anna Maria Lopez", if "Anna Maria" fits but
                // adding "Lopez" doesn't, the lines are ["Anna Maria", "Lopez"]. A single word
                // wider than maxWidth stays on its own line unbroken and sets the bitmap width.
                // Empty text gives one empty line.
                val lines: List<String> =
                    if (paint.measureText(text) > maxWidth) {
                        val words = text.split(" ")
                        val wrappedLines =
                            mutableListOf<String>()
                        var currentLine =
                            words.first()
                        for (i in 1 until words.size) {
                            val testLine =
                                "$currentLine ${words[i]}"
                            if (paint.measureText(testLine)
                                <= maxWidth
                            ) {
                                currentLine = testLine
                            } else {
                                wrappedLines.add(currentLine)
                                currentLine = words[i]
                            }
                        }
                        wrappedLines.add(currentLine)
                        wrappedLines
                    } else listOf(text)

                // Measure the actual bounds of each line
                // to size the bitmap and place baselines.
                val lineBounds = lines.map { line ->
                    Rect().also {
                        paint.getTextBounds(
                            line,
                            0,
                            line.length,
                            it
                        )
                    }
                }
                // The bitmap is sized to the ink bounds of the glyphs, not to font ascent and
                // descent, so there is no padding around the text.
                val bitmapWidth =
                    lineBounds.maxOfOrNull { it.width() } ?: 1
                // The gap is 15% of the text size. At textSize 40 the gap is 6px, so lines of
                // heights 30 and 28 give 30 + 28 + 6 = 64px of total height.
                val lineSpacing = textSize * 0.15f
                val totalHeight = if (lines.size == 1) {
                    lineBounds.first().height()
                } else {
                    lineBounds.sumOf {
                        it.height().toDouble()
                    }.toInt() + ((lines.size - 1) * lineSpacing).toInt()
                }
                // maxOf(1, ...) guards empty or whitespace-only text, whose bounds are 0x0 and
                // would otherwise make createBitmap throw.
                val bitmap = Bitmap.createBitmap(
                    maxOf(1, bitmapWidth),
                    maxOf(1, totalHeight),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                val centerX = bitmap.width / 2f
                var y = 0f
                lines.forEachIndexed { index, line ->
                    val bounds = lineBounds[index]
                    // bounds.top is negative (above the baseline), so a baseline of -top puts the
                    // first line's highest glyph at y = 0. With top = -22, the baseline is 22.
                    val baseline = if (index == 0) {
                        -bounds.top.toFloat()
                    } else {
                        // y holds the lowest ink point of the previous line, so each next line
                        // starts lineSpacing below it. With a baseline of 22 and bottom 8, y is
                        // 30, and a line with top -22 gets baseline 30 + 6 + 22 = 58.
                        y + lineSpacing - bounds.top
                    }
                    canvas.drawText(
                        line,
                        centerX,
                        baseline,
                        paint
                    )
                    y = baseline + bounds.bottom
                }
                return bitmap
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "Error creating text bitmap for '$text': ${e.message}",
                    e
                )
                return Bitmap.createBitmap(
                    1,
                    1,
                    Bitmap.Config.ARGB_8888
                )
            }
        }

        /**
         * Both values go into one editor. Inside the Kotlin apply block, apply() resolves to the
         * Editor's own member, so both keys are written together asynchronously.
         */
        fun saveContactPref(
            context: Context,
            appWidgetId: Int,
            name: String,
            number: String
        ) {
            context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
            ).edit().apply {
                putString(
                    "$PREF_PREFIX_KEY$appWidgetId$PREF_NAME_KEY",
                    name
                )
                putString(
                    "$PREF_PREFIX_KEY$appWidgetId$PREF_NUMBER_KEY",
                    number
                )
                apply()
            }
        }

        /**
         * Returns null when nothing is saved. Keys take the form widget_contact_<id>_name, so
         * widget 12 reads widget_contact_12_name.
         */
        fun loadContactNamePref(
            context: Context,
            appWidgetId: Int
        ) = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        ).getString(
            "$PREF_PREFIX_KEY$appWidgetId$PREF_NAME_KEY",
            null
        )

        fun loadContactNumberPref(
            context: Context,
            appWidgetId: Int
        ) = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        ).getString(
            "$PREF_PREFIX_KEY$appWidgetId$PREF_NUMBER_KEY",
            null
        )

        /**
         * A widget counts as configured only when both keys hold values. An empty string still
         * counts as present.
         */
        fun isWidgetConfigured(
            context: Context,
            appWidgetId: Int
        ) = loadContactNamePref(context, appWidgetId) != null
                && loadContactNumberPref(context, appWidgetId) != null
    }
}
