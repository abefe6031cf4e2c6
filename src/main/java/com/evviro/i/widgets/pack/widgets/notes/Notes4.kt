package com.evviro.i.widgets.pack.widgets.notes

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import org.json.JSONArray

/**
 * Notes widget.
 *
 * - Displays the note content saved by the configuration activity
 * - Shows the note title in the header
 * - Opens the configuration activity when clicked
 * - Applies the saved font size to the content text
 * - Supports multiple notes stored in JSON format, with a fallback to the old per-key format
 */
class Notes4 : AppWidgetProvider() {

    /**
     * Pending size overrides are applied first so that the renders below already see the new
     * ratios.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending size overrides before re-rendering.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: android.os.Bundle
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drop the stored ratios of removed widgets so stale entries don't pile up.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    companion object {
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            // Load note data from SharedPreferences
            val prefs = context.getSharedPreferences("NotesWidget4", Context.MODE_PRIVATE)
            
            // Try new format first (JSON)
            val notesJson = prefs.getString("notes_list_$appWidgetId", null)
            // These defaults survive a parse failure. If an exception hits after the first note is
            // read, its title and content stay in place.
            var contentToShow: String = "Tap to write"
            var titleToShow: String = "Notes"
            
            Log.d("NotesWidget4", "Loading notes for widget $appWidgetId")
            Log.d("NotesWidget4", "  - SharedPreferences: NotesWidget4")
            Log.d("NotesWidget4", "  - Key: notes_list_$appWidgetId")
            Log.d("NotesWidget4", "  - Value: $notesJson")
            
            if (notesJson != null) {
                try {
                    val notesArray = JSONArray(notesJson)
                    // Handle multiple notes: combine all note contents
                    if (notesArray.length() > 0) {
                        // Get first note's title and content as primary
                        val firstNote = notesArray.getJSONObject(0)
                        var firstTitle = firstNote.optString("title", "")
                        var firstContent = firstNote.optString("content", "")
                        
                        // Ensure title is never blank - use "Notes" as fallback
                        if (firstTitle.isEmpty() || firstTitle == "Untitled") {
                            firstTitle = "Notes"
                        }
                        
                        // Ensure content is never blank - use "Tap to write" as fallback
                        if (firstContent.isEmpty()) {
                            firstContent = "Tap to write"
                        }
                        
                        titleToShow = firstTitle
                        contentToShow = firstContent
                        
                        // If there are more notes, combine them
                        if (notesArray.length() > 1) {
                            // Keep the combined content as main content
                            val contentBuilder = StringBuilder(firstContent)
                            for (i in 1 until notesArray.length()) {
                                val noteObj = notesArray.getJSONObject(i)
                                var noteTitle = noteObj.optString("title", "")
                                var noteContent = noteObj.optString("content", "")
                                
                                // Only add note if it has content
                                if (noteTitle.isNotEmpty() || noteContent.isNotEmpty()) {
                                    // The builder starts from firstContent, which is never empty
                                    // here, so every note added is preceded by a blank line. For
                                    // example, "A" then {title "T", content "B"} gives
                                    // "A\n\nT\nB".
                                    if (contentBuilder.isNotEmpty()) contentBuilder.append("\n\n")
                                    // The title goes on its own line above the content. "Untitled"
                                    // is left out here too.
                                    if (noteTitle.isNotEmpty() && noteTitle != "Untitled") contentBuilder.append("$noteTitle\n")
                                    if (noteContent.isNotEmpty()) contentBuilder.append(noteContent)
                                }
                            }
                            // The header still shows only the first note's title. Later titles
                            // appear inside the content instead.
                            contentToShow = contentBuilder.toString()
                        }
                    }
                    // Content is cut to 50 characters to keep log lines short.
                    Log.d("NotesWidget4", "Successfully loaded note: title='$titleToShow', content='${contentToShow.take(50)}...'")
                } catch (e: Exception) {
                    Log.e("NotesWidget4", "Error parsing notes JSON", e)
                }
            } else {
                Log.d("NotesWidget4", "No JSON data found, trying old format")
                // Try old format for backward compatibility
                val oldKey = "note_$appWidgetId"
                // The old keys are read only when the JSON key is absent. A present but unparsable
                // JSON value does not fall back; it keeps the defaults.
                contentToShow = prefs.getString(oldKey, "Tap to write") ?: contentToShow
                titleToShow = prefs.getString("note_title_$appWidgetId", "Notes") ?: titleToShow
                Log.d("NotesWidget4", "Old format result: title='$titleToShow', content='${contentToShow.take(50)}...'")
            }

            val views = RemoteViews(context.packageName, R.layout.notes3_layout)
            
            // Apply user-selected widget size preference
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            
            // Set note title in the header
            views.setTextViewText(R.id.notes_title, titleToShow)
            
            // Set note content directly in the individual text view
            views.setTextViewText(R.id.notes_content, contentToShow)
            
            // Apply font size adjustment
            val fontSize = prefs.getFloat("font_size_$appWidgetId", 17.0f)
            // The size is in sp, so it follows the user's font scale. 17sp is used when nothing
            // has been saved.
            views.setTextViewTextSize(R.id.notes_content, android.util.TypedValue.COMPLEX_UNIT_SP, fontSize)
            
            // Set up click intent to open the configuration activity
            val configIntent = Intent(context, NotesConfig::class.java).apply {
                 flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
             
            // The request code is the widget id, so each widget keeps its own PendingIntent. With
            // FLAG_UPDATE_CURRENT, a shared code would let one widget overwrite another's
            // EXTRA_APPWIDGET_ID.
            val configPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Set click listeners to open configuration
            views.setOnClickPendingIntent(R.id.notes_content, configPendingIntent)
            views.setOnClickPendingIntent(R.id.yellow_header_bar, configPendingIntent)
            
            // Update the widget with the content RemoteViews
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
