package com.evviro.i.widgets.pack

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.ViewGroup
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.widgets.notes.Notes1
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

/** C34: a note typed into the quick editor's sheet is stored and shows in the Notes1 widget. */
@RunWith(RobolectricTestRunner::class)
class QuickNoteEditTest {

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun save(id: Int, index: Int, title: String, note: String) {
        val intent = Intent(context, QuickNoteEditActivity7::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("note_index", index)
        val activity = Robolectric.buildActivity(QuickNoteEditActivity7::class.java, intent).setup().get()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<EditText>(R.id.edit_title)!!.setText(title)
        sheet.findViewById<EditText>(R.id.edit_note)!!.setText(note)
        sheet.findViewById<android.view.View>(R.id.button_save_note)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedNoteIsAppendedOrEditedInPlaceAndShownByTheWidget() {
        val manager = AppWidgetManager.getInstance(context)
        val id = shadowOf(manager).createWidget(Notes1::class.java, R.layout.notes1_layout)
        save(id, -1, "", "milk")
        save(id, -1, "Errands", "post office")
        save(id, 1, "Errands", "stamps")

        val notes = JSONArray(context.getSharedPreferences("NotesWidget7", 0).getString("notes_list_$id", null))
        assertEquals(2, notes.length())
        assertEquals("Untitled", notes.getJSONObject(0).getString("title"))
        assertEquals("stamps", notes.getJSONObject(1).getString("content"))
        assertTrue(notes.getJSONObject(1).getString("id").isNotEmpty())
        assertEquals(listOf("milk", "stamps"), Notes1.getNotesItems(context, id))
        assertEquals(2, shadowOf(manager).getViewFor(id).findViewById<ViewGroup>(R.id.notes_content).childCount)
    }
}
