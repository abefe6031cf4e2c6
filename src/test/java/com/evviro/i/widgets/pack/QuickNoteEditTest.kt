/*
 * A Robolectric test that drives QuickNoteEditActivity7's bottom sheet three times against one
 * Notes2 widget: two new notes with index -1, then an edit of index 1. The helper starts the
 * activity with the widget ID and index, overwrites both fields and clicks save. The test then
 * checks the JSON stored in the NotesWidget8 preferences, the items Notes2 reports and the rows in
 * the widget's drawn view.
 */
package com.evviro.i.widgets.pack

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.ViewGroup
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.widgets.notes.Notes2
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A note typed into the quick editor's sheet is stored and shows in the Notes2 widget it was opened from. */
@RunWith(RobolectricTestRunner::class)
class QuickNoteEditTest {

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Opens the sheet, replaces its texts and saves; returns the note the sheet opened with. */
    private fun save(id: Int, index: Int, title: String, note: String): String {
        val intent = Intent(context, QuickNoteEditActivity7::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("note_index", index)
        // setup() runs the activity through to resumed, so the sheet is already showing when the
        // latest dialog is fetched.
        val activity = Robolectric.buildActivity(QuickNoteEditActivity7::class.java, intent).setup().get()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val noteField = sheet.findViewById<EditText>(R.id.edit_note)!!
        // Reading the note before setText is what lets the edit call return the stored text it
        // opened with.
        val shown = noteField.text.toString()
        sheet.findViewById<EditText>(R.id.edit_title)!!.setText(title)
        noteField.setText(note)
        sheet.findViewById<android.view.View>(R.id.button_save_note)!!.performClick()
        // Save must also finish the activity, or this assertion fails.
        assertTrue(activity.isFinishing)
        return shown
    }

    @Test
    fun savedNoteIsAppendedOrEditedInPlaceAndShownByTheWidget() {
        val manager = AppWidgetManager.getInstance(context)
        // The widget ID comes from the shadow manager. The provider info set next names Notes2 for
        // that ID.
        val id = shadowOf(manager).createWidget(Notes2::class.java, R.layout.notes1_layout)
        shadowOf(manager).putWidgetInfo(id, AppWidgetProviderInfo().apply { provider = ComponentName(context, Notes2::class.java) })
        // An empty title on a new note is stored as "Untitled", as the check on note 0 below
        // confirms.
        save(id, -1, "", "milk")
        save(id, -1, "Errands", "post office")
        // Index 1 opens the second note, "post office", and replaces it with "stamps". The list
        // stays at two notes, not three.
        assertEquals("post office", save(id, 1, "Errands", "stamps"))

        val notes = JSONArray(context.getSharedPreferences("NotesWidget8", 0).getString("notes_list_$id", null))
        assertEquals(2, notes.length())
        assertEquals("Untitled", notes.getJSONObject(0).getString("title"))
        assertEquals("stamps", notes.getJSONObject(1).getString("content"))
        assertTrue(notes.getJSONObject(1).getString("id").isNotEmpty())
        assertEquals(listOf("milk", "stamps"), Notes2.getNotesItems(context, id))
        // One child view per stored note is expected in the widget's notes_content container after
        // the saves.
        assertEquals(2, shadowOf(manager).getViewFor(id).findViewById<ViewGroup>(R.id.notes_content).childCount)
    }
}
