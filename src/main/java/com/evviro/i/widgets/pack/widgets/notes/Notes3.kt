/*
 * Renders a notes widget from per-widget entries in the "NotesWidget9" preferences file. Framework
 * updates and size-option changes both go through updateAppWidget, which reads the notes, builds
 * the RemoteViews, applies the aspect ratio, text and font size, and opens NotesConfig on a tap. A
 * JSON list stored under notes_list_<id> takes priority over the older note_<id> and
 * note_title_<id> keys.
 */
package com.evviro.i.widgets.pack.widgets.notes

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Notes3 : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Update widget when options change
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Remove stored ratios for deleted widgets
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Pending ratios are applied before the loop, so every redraw below runs after they are
     * stored.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending ratios
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val prefs = context.getSharedPreferences("NotesWidget9", Context.MODE_PRIVATE)

            // Get saved notes from JSON (if present)
            val notesJson = prefs.getString("notes_list_$appWidgetId", null)

            // These defaults remain when the JSON array is empty, or when parsing fails before the
            // first note is read.
            var title = "Notes"
            var content = "Tap to write"

            // The older keys are read only when no JSON string exists at all; a stored but empty
            // array shows the defaults instead.
            if (notesJson != null) {
                // Notes from JSON format - show first note's title and content, separated by blank lines
                try {
                    // Malformed JSON, or an element that is not an object, throws into the catch.
                    // Title and content may already hold the first note's values, but the appended
                    // notes are kept only if the loop finishes, because content is reassigned
                    // after it.
                    val jsonArray = org.json.JSONArray(notesJson)
                    if (jsonArray.length() > 0) {
                        val firstNote = jsonArray.getJSONObject(0)
                        val noteTitle = firstNote.optString("title", "")
                        val noteContent = firstNote.optString("content", "")

                        // Use first note's title and content for main display
                        title = if (noteTitle.isNotEmpty() && noteTitle != "Untitled") noteTitle else "Notes"
                        // If the first note has no content, "Tap to write" comes before any later
                        // notes.
                        content = if (noteContent.isNotEmpty()) noteContent else "Tap to write"

                        // If there are more notes, append them with blank lines
                        if (jsonArray.length() > 1) {
                            val contentLines = StringBuilder(content)
                            for (i in 1 until jsonArray.length()) {
                                val note = jsonArray.getJSONObject(i)
                                val noteTitle = note.optString("title", "")
                                val noteContent = note.optString("content", "")

                                // A later note is skipped only when both its title and content are
                                // empty. Example: notes (Shop, Milk) and (Work, Call) give title
                                // "Shop" and content "Milk\n\nWork\nCall". A note titled
                                // "Untitled" with empty content still adds the "\n\n" separator
                                // but no text.
                                if (noteTitle.isNotEmpty() || noteContent.isNotEmpty()) {
                                    if (contentLines.isNotEmpty()) {
                                        contentLines.append("\n\n")  // Add 2 line breaks (blank line) between notes
                                    }
                                    if (noteTitle.isNotEmpty() && noteTitle != "Untitled") {
                                        contentLines.append("$noteTitle\n")
                                    }
                                    if (noteContent.isNotEmpty()) {
                                        contentLines.append(noteContent)
                                    }
                                }
                            }
                            content = contentLines.toString()
                        }
                    }
                } catch (e: Exception) {
                    // Keep whatever was read before the error
                    Log.e("NotesWidget9", "Error parsing notes JSON", e)
                }
            } else {
                // Older format: single note stored under separate keys
                content = prefs.getString("note_$appWidgetId", "Tap to write") ?: "Tap to write"
                title = prefs.getString("note_title_$appWidgetId", "Notes") ?: "Notes"
            }

            val views = RemoteViews(context.packageName, R.layout.notes3_layout)

            // Apply user-selected aspect ratio
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.RATIO_2X1
            )

            // Update texts
            views.setTextViewText(R.id.notes_title, title)
            views.setTextViewText(R.id.notes_content, content)

            // Apply saved font size
            val fontSize = prefs.getFloat("font_size_$appWidgetId", 17f)
            // The saved size is in sp and is applied only to the content view. The title keeps the
            // size set in the layout.
            views.setTextViewTextSize(R.id.notes_content, TypedValue.COMPLEX_UNIT_SP, fontSize)

            // Set click intent to open config
            val intent = Intent(context, NotesConfig::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // The request code is the widget ID, so each widget instance gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extra, and the same intent serves
            // both the content and the header.
            val pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.notes_content, pendingIntent)

            // Also set header click
            views.setOnClickPendingIntent(R.id.yellow_header_bar, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
