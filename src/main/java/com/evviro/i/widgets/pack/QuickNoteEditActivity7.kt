package com.evviro.i.widgets.pack

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.evviro.i.widgets.pack.widgets.notes.Notes1
import com.evviro.i.widgets.pack.widgets.notes.Notes2
import org.json.JSONArray
import org.json.JSONObject

/**
 * A transparent activity that displays a bottom sheet dialog to edit the note
 * at the given index of the widget's notes list, or to add a new one.
 */
class QuickNoteEditActivity7 : AppCompatActivity() {

    private var appWidgetId: Int = 0
    /**
     * -1 means no note was selected. Saving then appends a new note instead of editing one.
     */
    private var noteIndex: Int = -1
    private lateinit var bottomSheetDialog: BottomSheetDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the window to be transparent
        window.setBackgroundDrawableResource(android.R.color.transparent)
        setFinishOnTouchOutside(true)

        // Common extras
        appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Get the specific note index to edit
        noteIndex = intent?.extras?.getInt("note_index", -1) ?: -1

        // If the widget ID is invalid, finish the activity
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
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

    private fun isNotes2() = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)?.provider?.className == Notes2::class.java.name

    private fun showBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialogTheme)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_add_note, null)
        bottomSheetDialog.setContentView(view)

        val titleField = view.findViewById<TextInputEditText>(R.id.edit_title)
        val noteField = view.findViewById<TextInputEditText>(R.id.edit_note)
        val saveButton = view.findViewById<MaterialButton>(R.id.button_save_note)

        // A Notes2 widget uses the NotesWidget8 store and refreshes through Notes2; any other uses
        // NotesWidget7 and Notes1, the same pairing QuickNoteEditActivity uses.
        val prefs = getSharedPreferences(if (isNotes2()) Notes2.PREF_NAME else "NotesWidget7", MODE_PRIVATE)

        // Try to load existing note by index
        val notesJson = prefs.getString("notes_list_$appWidgetId", null)
        if (notesJson != null && noteIndex >= 0) {
            try {
                val notesArray = JSONArray(notesJson)
                // An index past the end of the stored list opens an empty sheet. Saving then
                // appends rather than edits.
                if (noteIndex < notesArray.length()) {
                    val noteObj = notesArray.getJSONObject(noteIndex)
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
                e.printStackTrace()
            }
        }

        saveButton.setOnClickListener { saveNote(titleField.text?.toString().orEmpty(), noteField.text?.toString().orEmpty()) }

        bottomSheetDialog.setOnDismissListener {
            finish()
        }

        bottomSheetDialog.show()
    }

    private fun saveNote(title: String, note: String) {
        if (title.isEmpty() && note.isEmpty()) {
            Toast.makeText(this, "Please enter a title or content", Toast.LENGTH_SHORT).show()
            return
        }

        val prefs = getSharedPreferences(if (isNotes2()) Notes2.PREF_NAME else "NotesWidget7", MODE_PRIVATE)

        val currentDate = java.text.SimpleDateFormat("MMM dd, yyyy HH:mm", java.util.Locale.getDefault())
            .format(java.util.Date())

        // A stored value that fails to parse lands in the catch below. Nothing is written, and the
        // sheet stays open with an error toast.
        try {
            // Read existing notes
            val existingNotesJson = prefs.getString("notes_list_$appWidgetId", null)
            val notesArray = if (existingNotesJson != null) {
                JSONArray(existingNotesJson)
            } else {
                JSONArray()
            }

            // An edit keeps the note's existing "id" and its position in the list. Only the title,
            // content and date change.
            if (noteIndex >= 0 && noteIndex < notesArray.length()) {
                // Update existing note
                val noteObj = notesArray.getJSONObject(noteIndex)
                noteObj.put("title", if (title.isEmpty()) "Untitled" else title)
                noteObj.put("content", note)
                noteObj.put("date", currentDate)
            } else {
                // Add new note to end
                val noteId = java.util.UUID.randomUUID().toString()
                val newNoteObj = JSONObject().apply {
                    put("id", noteId)
                    put("title", if (title.isEmpty()) "Untitled" else title)
                    put("content", note)
                    put("date", currentDate)
                }
                notesArray.put(newNoteObj)
            }

            // Save updated notes
            prefs.edit()
                .putString("notes_list_$appWidgetId", notesArray.toString())
                .apply()

            // Update the widget
            val appWidgetManager = AppWidgetManager.getInstance(this)
            if (isNotes2()) Notes2.updateAppWidget(this, appWidgetManager, appWidgetId)
            else Notes1.updateAppWidget(this, appWidgetManager, appWidgetId)

            Toast.makeText(this, "Note saved", Toast.LENGTH_SHORT).show()

            val resultValue = Intent().apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            setResult(Activity.RESULT_OK, resultValue)

            bottomSheetDialog.dismiss()
            finish()

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error saving note", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackPressed() {
        bottomSheetDialog.dismiss()
        super.onBackPressed()
    }
}
