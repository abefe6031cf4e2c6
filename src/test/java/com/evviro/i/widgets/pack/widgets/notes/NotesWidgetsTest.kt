/*
 * Robolectric tests drive the notes, reminders and list widgets through their providers and config
 * activities. They then read back what those widgets stored in shared preferences and the view the
 * shadow AppWidgetManager holds for each widget id. Widgets are created on the shadow manager.
 * Config screens also get provider info from place and the widget id from configIntent. The
 * dialog-based list editor goes through addThroughDialog, which idles the main looper so posted
 * work finishes before the assertions. StandInServer is started once before any test in the class
 * runs.
 */
package com.evviro.i.widgets.pack.widgets.notes

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.productivity.Bookmark1
import com.evviro.i.widgets.pack.widgets.productivity.Clipboard
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StandInServer

/** The notes and reminders widgets and their list editors. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotesWidgetsTest {

    /**
     * Shared by every helper and test; the manager is reached through its shadow to create widgets
     * and read their rendered views.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)

    /**
     * Mode 0 is Context.MODE_PRIVATE; the tests open the same named preference files the widgets
     * read and write.
     */
    private fun prefs(name: String) = context.getSharedPreferences(name, 0)

    /** A placed widget whose provider info names its class, as the config screens look it up. */
    private fun place(cls: Class<out AppWidgetProvider>, layout: Int): Int {
        val id = shadowOf(manager).createWidget(cls, layout)
        shadowOf(manager).putWidgetInfo(id, AppWidgetProviderInfo().apply { provider = ComponentName(context, cls) })
        return id
    }

    /**
     * Config activities receive the widget id as EXTRA_APPWIDGET_ID; no component is needed
     * because buildActivity supplies the activity class.
     */
    private fun configIntent(id: Int) = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)

    @Test
    fun notesListShowsEachNoteAndOpensTheQuickEditorAtItsIndex() {
        val id = shadowOf(manager).createWidget(Notes1::class.java, R.layout.notes1_layout)
        // One note stored as JSON under notes_list_<id>, so the content view should get exactly
        // one row; commit writes synchronously, so the data is there before onUpdate reads it.
        prefs("NotesWidget7").edit().putString("notes_list_$id", """[{"content":"milk"}]""").commit()
        Notes1().onUpdate(context, manager, intArrayOf(id))

        val content = shadowOf(manager).getViewFor(id).findViewById<ViewGroup>(R.id.notes_content)
        assertEquals(1, content.childCount)
        // Clicking the first row starts the quick editor; note_index 0 names the first note, and
        // the -1 default makes a missing extra fail the check.
        content.getChildAt(0).performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(com.evviro.i.widgets.pack.QuickNoteEditActivity7::class.java.name, started.component?.className)
        assertEquals(0, started.getIntExtra("note_index", -1))
    }

    @Test
    fun notesJsonWinsAndTheOldPipeFormatIsTheFallback() {
        val notes = prefs("NotesWidget7").edit()
        // The old format splits on '|' with empty pieces dropped, so "a||b|" gives a and b; the
        // JSON entry's content c takes priority over it.
        notes.putString("notes_items_5", "a||b|").putString("notes_list_5", """[{"title":"t","content":"c"}]""").commit()
        assertEquals(listOf("c"), Notes1.getNotesItems(context, 5))
        // A JSON list whose only note has empty content gives nothing to show, so reading falls
        // back to the pipe list; a title alone does not count.
        notes.putString("notes_list_5", """[{"title":"only a title","content":""}]""").commit()
        assertEquals(listOf("a", "b"), Notes1.getNotesItems(context, 5))
        // Unparsable JSON also falls back to the pipe list rather than throwing.
        notes.putString("notes_list_5", "not json").commit()
        assertEquals(listOf("a", "b"), Notes1.getNotesItems(context, 5))
        // Id 6 has neither key, so the built-in defaults come back.
        assertEquals(Notes1.DEFAULT_NOTES_ITEMS, Notes1.getNotesItems(context, 6))
    }

    @Test
    fun singleNoteShowsTitleAndContentAtTheSavedFontSize() {
        val id = shadowOf(manager).createWidget(Notes3::class.java, R.layout.notes3_layout)
        // Two notes and a font size of 22 saved for this id; Notes3 titles the widget with the
        // first note and puts every content in the body.
        prefs("NotesWidget9").edit()
            .putString("notes_list_$id", """[{"title":"Shop","content":"milk"},{"title":"Untitled","content":"eggs"}]""")
            .putFloat("font_size_$id", 22f).commit()
        Notes3().onUpdate(context, manager, intArrayOf(id))

        val view = shadowOf(manager).getViewFor(id)
        assertEquals("Shop", view.findViewById<TextView>(R.id.notes_title).text.toString())
        val body = view.findViewById<TextView>(R.id.notes_content)
        // Contents are joined with a blank line between them (milk, two newlines, eggs); the
        // second title, Untitled, is not shown.
        assertEquals("milk\n\neggs", body.text.toString())
        // The saved size is in sp while textSize reports pixels, so 22sp is converted with the
        // test's display metrics before comparing.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22f, context.resources.displayMetrics)
        assertEquals(px, body.textSize, 0.01f)
    }

    @Test
    fun notesEditorSavesTheAddedNoteForNotes1() {
        val id = place(Notes1::class.java, R.layout.notes1_layout)
        val activity = Robolectric.buildActivity(NotesConfig::class.java, configIntent(id)).setup().get()
        // Adding appends an empty row at the end of items_container, so the last child is the new
        // one.
        activity.findViewById<android.view.View>(R.id.btn_add).performClick()
        val items = activity.findViewById<ViewGroup>(R.id.items_container)
        items.getChildAt(items.childCount - 1).findViewById<EditText>(R.id.et_item).setText("buy bread")
        activity.findViewById<Button>(R.id.btn_save).performClick()

        // The editor writes the whole list back as JSON under the key Notes1 reads, with the added
        // note last.
        val saved = JSONArray(prefs("NotesWidget7").getString("notes_list_$id", null))
        assertEquals("buy bread", saved.getJSONObject(saved.length() - 1).getString("content"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Reading through Notes1 confirms the saved list is in a form the widget accepts.
        assertTrue(Notes1.getNotesItems(context, id).contains("buy bread"))
    }

    @Test
    fun tappingAReminderTogglesItsCompletedMark() {
        val id = shadowOf(manager).createWidget(Reminders1::class.java, R.layout.widget_reminders)
        // The toggle goes straight to onReceive, carrying the widget id and the index of the first
        // reminder.
        val toggle = Intent(context, Reminders1::class.java).setAction("com.evviro.i.widgets.pack.TOGGLE_REMINDER")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("reminder_index", 0)
        Reminders1().onReceive(context, toggle)

        // Completed indexes are stored as a string; after one toggle it holds only 0.
        assertEquals("0", prefs("RemindersWidgetPrefs").getString("reminders_completed_$id", null))
        val row = shadowOf(manager).getViewFor(id).findViewById<ViewGroup>(R.id.reminders_content).getChildAt(0)
        val mark = row.findViewById<ImageView>(R.id.reminder_checkbox)
        // The re-rendered row for index 0 shows the filled ring drawable, read back through the
        // resource id it was created from.
        assertEquals(R.drawable.circular_ring_filled, shadowOf(mark.drawable).createdFromResId)

        // A second toggle of the same index removes it again, leaving an empty completed set.
        Reminders1().onReceive(context, toggle)
        assertEquals(emptySet<Int>(), Reminders1.getCompletedItems(context, id))
    }

    private fun addThroughDialog(activity: GenericConfig, text: String) {
        // fab_add opens an AlertDialog, which is then taken as the latest dialog from
        // ShadowDialog.
        activity.findViewById<android.view.View>(R.id.fab_add).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.et_item_text)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the positive button posted, such as saving the list, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listEditorAddsAnItemToTheClipboardList() {
        val id = place(Clipboard::class.java, R.layout.widget_clipboard)
        val activity = Robolectric.buildActivity(GenericConfig::class.java, configIntent(id)).setup().get()
        addThroughDialog(activity, "abc")
        // A pipe inside an item survives, so the stored list does not split on it.
        addThroughDialog(activity, "a|b")
        // takeLast(2) ignores whatever items the list started with; new items are appended in
        // order.
        assertEquals(listOf("abc", "a|b"), Clipboard.getClipboardItems(context, id).takeLast(2))
    }

    @Test
    fun readingListEditorTakesOnlyHttpUrls() {
        val id = place(Bookmark1::class.java, R.layout.widget_browser1)
        val activity = Robolectric.buildActivity(GenericConfig::class.java, configIntent(id)).setup().get()
        // example.com has no http or https scheme and is rejected; the upper-case HTTPS URL is
        // accepted, so the scheme check ignores case.
        addThroughDialog(activity, "example.com")
        addThroughDialog(activity, "HTTPS://a.example/page")
        // The result is the defaults plus only the accepted URL, appended at the end.
        assertEquals(Bookmark1.DEFAULT_BROWSER_ITEMS + "HTTPS://a.example/page", Bookmark1.getBrowserItems(context, id))
    }

    companion object {
        /** The reading-list editor refreshes Bookmark1, which fetches favicons. */
        @JvmStatic
        @BeforeClass
        fun mapHosts() {
            // @BeforeClass on a JvmStatic companion method runs once, before the first test of the
            // class.
            StandInServer.start()
        }
    }
}
