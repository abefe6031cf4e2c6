/*
 * Shows a transparent activity's bottom sheet for editing the single note kept for one home-screen
 * widget, prefilled from the first entry of that widget's stored notes list. The widget ID comes
 * from the launching intent, and without a valid ID the activity finishes before any sheet exists.
 * detectWidgetPrefsName picks the SharedPreferences file, first from a "widget_type" extra and
 * otherwise by asking AppWidgetManager which provider owns the ID. Loading and saving both call
 * it. Saving replaces the whole list under "notes_list_<id>" with a one-element array, refreshes
 * the matching provider and finishes. Dismissing the sheet in any way also finishes the activity.
 */
package com.evviro.i.widgets.pack

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.evviro.i.widgets.pack.widgets.notes.Notes1
import com.evviro.i.widgets.pack.widgets.notes.Notes2
import com.evviro.i.widgets.pack.widgets.notes.Notes3
import com.evviro.i.widgets.pack.widgets.notes.Notes4
import org.json.JSONArray
import org.json.JSONObject

/**
 * A transparent activity that displays a bottom sheet dialog to add a quick note.
 */
class QuickNoteEditActivity : AppCompatActivity() {

    /**
     * Set from the intent in onCreate; the preferences key and the widget refresh are both built
     * from it.
     */
    private var appWidgetId: Int = 0
    /**
     * Created only in showBottomSheet, so it stays uninitialized when onCreate returns early for
     * an invalid ID, which is why onDestroy checks isInitialized.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the window to be transparent
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // A touch outside the window finishes the activity, the same result as dismissing the
        // sheet.
        setFinishOnTouchOutside(true)

        // Get the widget ID from the intent extras
        appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // If the widget ID is invalid, finish the activity
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            // Returning here skips showBottomSheet, so no sheet is shown and bottomSheetDialog is
            // never assigned.
            return
        }

        showBottomSheet()
    }

    override fun onDestroy() {
        // The sheet is closed with the activity so its window does not outlive it; the listener is
        // cleared first because the activity is already going away.
        if (::bottomSheetDialog.isInitialized) {
            bottomSheetDialog.setOnDismissListener(null)
            bottomSheetDialog.dismiss()
        }
        super.onDestroy()
    }

    private fun showBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_add_note, null)
        bottomSheetDialog.setContentView(view)

        val titleField = view.findViewById<TextInputEditText>(R.id.edit_title)
        val noteField = view.findViewById<TextInputEditText>(R.id.edit_note)
        val saveButton = view.findViewById<MaterialButton>(R.id.button_save_note)

        // saveNote runs the same lookup again; both must resolve to the same name, or the note is
        // read from one file and written to another.
        val prefsName = detectWidgetPrefsName(appWidgetId)
        Log.d("QuickNoteEditActivity", "Detected prefsName: $prefsName for widget $appWidgetId")
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)

        // Load existing note data
        val existingJson = prefs.getString("notes_list_$appWidgetId", null)
        if (existingJson != null) {
            try {
                val notesArray = JSONArray(existingJson)
                // Only index 0 is read, matching saveNote, which always writes exactly one
                // element. "Untitled" is the placeholder saveNote stores for an empty title, so it
                // is kept out of the field rather than shown as real text.
                if (notesArray.length() > 0) {
                    val noteObj = notesArray.getJSONObject(0)
                    val title = noteObj.optString("title", "")
                    val content = noteObj.optString("content", "")
                    if (title.isNotEmpty() && title != "Untitled") {
                        titleField.setText(title)
                    }
                    if (content.isNotEmpty()) {
                        noteField.setText(content)
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON leaves both fields empty, and the sheet still opens.
                e.printStackTrace()
            }
        }

        saveButton.setOnClickListener {
            val title = titleField.text?.toString().orEmpty()
            val note = noteField.text?.toString().orEmpty()
            saveNote(title, note)
        }

        // Every dismissal, whether by swipe, back or save, ends the activity; onDestroy clears
        // this listener before its own dismiss.
        bottomSheetDialog.setOnDismissListener {
            finish()
        }

        bottomSheetDialog.show()
    }

    private fun detectWidgetPrefsName(widgetId: Int): String {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        // First try to get the widget type from intent extras
        val widgetType = intent?.extras?.getString("widget_type")
        if (widgetType != null) {
            // Only the four known type strings map directly. Any other value falls back to the
            // provider lookup, the same as a missing extra. For example, "notes7" yields
            // "NotesWidget7" without querying the manager.
            return when (widgetType) {
                "notes4" -> "NotesWidget4"
                "notes7" -> "NotesWidget7"
                "notes8" -> "NotesWidget8"
                "notes9" -> "NotesWidget9"
                else -> detectByComponentName(appWidgetManager, widgetId)
            }
        }

        // Fallback: try to detect by component name
        return detectByComponentName(appWidgetManager, widgetId)
    }

    /**
     * Each getAppWidgetIds call lists the IDs currently bound to one provider, and the first match
     * wins, checked in the order Notes4, Notes1, Notes2, Notes3. An ID that no provider owns gets
     * "NotesWidget4".
     */
    private fun detectByComponentName(appWidgetManager: AppWidgetManager, widgetId: Int): String {
        // Try to find the widget type by checking component names
        val notesWidget4Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Notes4::class.java))
        if (widgetId in notesWidget4Ids) return "NotesWidget4"

        val notesWidget7Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Notes1::class.java))
        if (widgetId in notesWidget7Ids) return "NotesWidget7"

        val notesWidget8Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Notes2::class.java))
        if (widgetId in notesWidget8Ids) return "NotesWidget8"

        val notesWidget9Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Notes3::class.java))
        if (widgetId in notesWidget9Ids) return "NotesWidget9"

        // If all else fails, default to Notes4
        return "NotesWidget4"
    }

    private fun saveNote(title: String, note: String) {
        // Only a note with both fields empty is rejected; an empty title alone is saved as
        // "Untitled".
        if (title.isEmpty() && note.isEmpty()) {
            Toast.makeText(this, "Please enter a title or content", Toast.LENGTH_SHORT).show()
            return
        }

        val prefsName = detectWidgetPrefsName(appWidgetId)
        Log.d("QuickNoteEditActivity", "Saving note with prefsName: $prefsName for widget $appWidgetId")
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)

        // Formatted with the default locale, so month abbreviations follow the device language.
        val currentDate = java.text.SimpleDateFormat("MMM dd, yyyy HH:mm", java.util.Locale.getDefault())
            .format(java.util.Date())

        // A new random ID is made on every save, so re-saving the same widget's note replaces the
        // earlier ID.
        val noteId = java.util.UUID.randomUUID().toString()
        val noteJson = JSONObject().apply {
            put("id", noteId)
            put("title", if (title.isEmpty()) "Untitled" else title)
            put("content", note)
            put("date", currentDate)
        }

        // A fresh array is built instead of the loaded one, so any further entries in the stored
        // list are dropped.
        val notesArray = JSONArray()
        notesArray.put(noteJson)

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read of this file later in the same process sees the new list.
        prefs.edit()
            .putString("notes_list_$appWidgetId", notesArray.toString())
            .apply()

        Log.d("QuickNoteEditActivity", "Saved note for widget $appWidgetId")
        Log.d("QuickNoteEditActivity", "  - SharedPreferences: $prefsName")
        Log.d("QuickNoteEditActivity", "  - Key: notes_list_$appWidgetId")
        Log.d("QuickNoteEditActivity", "  - Value: $notesArray")

        // Update the widget
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Mirrors the name mapping in detectByComponentName; "NotesWidget4" and any unexpected
        // name refresh through Notes4.
        when (prefsName) {
            "NotesWidget7" -> Notes1.updateAppWidget(this, appWidgetManager, appWidgetId)
            "NotesWidget8" -> Notes2.updateAppWidget(this, appWidgetManager, appWidgetId)
            "NotesWidget9" -> Notes3.updateAppWidget(this, appWidgetManager, appWidgetId)
            else -> Notes4.updateAppWidget(this, appWidgetManager, appWidgetId)
        }

        Toast.makeText(this, "Note saved", Toast.LENGTH_SHORT).show()

        // The result carries the widget ID back to any caller that started this activity for a
        // result.
        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        setResult(Activity.RESULT_OK, resultValue)

        bottomSheetDialog.dismiss()
        finish()
    }

    override fun onBackPressed() {
        // Dismissing runs the dismiss listener, which calls finish before the default back
        // handling.
        bottomSheetDialog.dismiss()
        super.onBackPressed()
    }
}
