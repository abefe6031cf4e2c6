/*
 * Configuration screen for a notes home-screen widget: it reads the widget id from the launching
 * intent, picks single-note or multi-note mode from the widget's provider class, and edits data
 * kept in a SharedPreferences file chosen per provider. Stored notes live as a JSON array under
 * "notes_list_<id>" and are loaded into views. Each edit restarts a shared debounce on
 * autoSaveHandler, which then saves and calls updateWidget. The save button does a final save,
 * returns RESULT_OK and closes. The view fields are set only for the active mode, so each mode's
 * methods may run only in that mode.
 */
package com.evviro.i.widgets.pack.widgets.notes

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evviro.i.widgets.pack.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class NotesConfig : AppCompatActivity() {

    /**
     * These four single-mode views are assigned only in the single-note branch of onCreate;
     * reading them in multi-note mode throws UninitializedPropertyAccessException.
     */
    private lateinit var editTitle: EditText
    private lateinit var editContent: EditText
    private lateinit var seekBarFontSize: SeekBar
    private lateinit var tvFontSizeValue: TextView
    /**
     * These three multi-mode views are assigned only in the multi-note branch of onCreate, under
     * the same rule as the single-mode fields above.
     */
    private lateinit var itemsContainer: LinearLayout
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var etWidgetTitle: EditText

    /**
     * Stays SINGLE_NOTE until onCreate resolves the provider; getPrefsName and autoSave branch on
     * it, so it must be set before any load or save.
     */
    private var widgetType: WidgetType = WidgetType.SINGLE_NOTE
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    // notes for multi note mode, each with content and title
    private val notesList = ArrayList<NoteItem>()

    /**
     * The code here fills only content, so title always keeps its empty default.
     */
    data class NoteItem(
        var content: String,
        var title: String = ""
    )

    enum class WidgetType {
        SINGLE_NOTE,
        MULTI_NOTE
    }

    // auto save handler
    private val autoSaveHandler = Handler(Looper.getMainLooper())
    /**
     * Every watcher cancels and reposts this one instance, so at most one auto-save is pending at
     * any time.
     */
    private val autoSaveRunnable = Runnable { autoSave() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that any exit before the save button, including the early finish below or
        // the back key, reports a cancelled configuration to the host.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.activity_notes_config)

        // setup fullscreen mode
        setupFullScreen()

        // A launch without extras keeps INVALID_APPWIDGET_ID and is closed by the check that
        // follows.
        val extras = intent?.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Determine widget type at runtime
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // getAppWidgetInfo may return null for an unknown id; the safe calls then give a null
        // class name, which falls to SINGLE_NOTE.
        val config = appWidgetManager.getAppWidgetInfo(appWidgetId)
        val widgetClassName = config?.provider?.className

        // Only Notes1 and Notes2 select multi-note mode; Notes3, Notes4 and any unmatched or null
        // name use single-note mode.
        widgetType = when (widgetClassName) {
            Notes1::class.java.name,
            Notes2::class.java.name -> WidgetType.MULTI_NOTE

            else -> WidgetType.SINGLE_NOTE
        }

        // common uI elements
        val headerTitle = findViewById<TextView>(R.id.header_title)
        val btnSave = findViewById<Button>(R.id.btn_save)
        val singleContainer = findViewById<ViewGroup>(R.id.single_note_container)
        val multiContainer = findViewById<ViewGroup>(R.id.multi_note_container)

        // setup ui based on widget type
        if (widgetType == WidgetType.MULTI_NOTE) {
            singleContainer?.visibility = View.GONE
            multiContainer?.visibility = View.VISIBLE

            itemsContainer = findViewById(R.id.items_container)
            fabAdd = findViewById(R.id.btn_add)
            etWidgetTitle = findViewById(R.id.et_widget_title)

            headerTitle.text = "Edit Notes"

            // Loading runs before setupMultiNoteUI attaches the title watcher, so filling the
            // fields does not schedule an auto-save.
            loadMultiNotes()
            loadWidgetTitle()
            setupMultiNoteUI()
        } else {
            singleContainer?.visibility = View.VISIBLE
            multiContainer?.visibility = View.GONE

            editTitle = findViewById<EditText>(R.id.et_title)
            editContent = findViewById<EditText>(R.id.et_content)
            seekBarFontSize = findViewById<SeekBar>(R.id.seekbar_font_size)
            tvFontSizeValue = findViewById<TextView>(R.id.tv_font_size_value)

            headerTitle.text = "Edit Note"

            // As in the multi branch, loading comes before the watchers and seek bar listener are
            // attached, so restored values do not trigger saves.
            loadNote()
            loadFontSize()
            setupSingleNoteUI()
        }

        // save button click
        btnSave.setOnClickListener {
            if (widgetType == WidgetType.MULTI_NOTE) {
                saveMultiNotes()
            } else {
                saveNote()
            }

            // Runs after the save so the widget is redrawn from the data just written.
            updateWidget()

            val result = Intent()
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // RESULT_OK with the same id tells the host to keep the widget that the initial
            // RESULT_CANCELED would otherwise discard.
            setResult(RESULT_OK, result)
            finish()
        }
    }

    private fun setupFullScreen() {
        // hide status bar and navigation bar
        window.decorView.post {
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // Hidden bars reappear briefly on a swipe from the screen edge and then hide
                // again.
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }

        // make status bar and navigation bar transparent
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // draw behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    private fun setupMultiNoteUI() {

        // widget title auto save
        etWidgetTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                autoSaveHandler.removeCallbacks(autoSaveRunnable)
                // Debounce: with keystrokes 100 ms apart, each one reschedules the save, so it
                // runs once, 500 ms after the last key.
                autoSaveHandler.postDelayed(autoSaveRunnable, 500)
            }
        })

        fabAdd.setOnClickListener {
            addNoteItem("")
            // The new row is empty, and saveMultiNotes skips empty content, so this save does not
            // store the blank note; it is stored once it has text.
            autoSave() // auto save new note

            // Scroll to bottom when adding new note
            findViewById<NestedScrollView>(R.id.multi_scroll_view)?.post {
                findViewById<NestedScrollView>(R.id.multi_scroll_view)
                    ?.fullScroll(android.view.View.FOCUS_DOWN)
            }
        }
    }

    private fun setupSingleNoteUI() {
        // auto save listeners
        editTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                autoSaveHandler.removeCallbacks(autoSaveRunnable)
                autoSaveHandler.postDelayed(autoSaveRunnable, 500)
            }
        })

        editContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                autoSaveHandler.removeCallbacks(autoSaveRunnable)
                autoSaveHandler.postDelayed(autoSaveRunnable, 500)
            }
        })

        seekBarFontSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Progress maps to size by adding 10, so progress 7 gives 17sp, matching the
                    // default of 17f that loadFontSize reads.
                    val size = progress + 10 // Minimum 10sp
                    tvFontSizeValue.text = size.toString()
                    // The font size is written at once, while the note save and widget refresh
                    // wait 300 ms after the last move.
                    saveFontSize(size.toFloat())
                    autoSaveHandler.removeCallbacks(autoSaveRunnable)
                    autoSaveHandler.postDelayed(autoSaveRunnable, 300)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    private fun addNoteItem(content: String) {
        // Inflated with attachToRoot false so the view gets the container's layout params but is
        // added only after its listeners are set.
        val view = layoutInflater.inflate(R.layout.item_reminder_config, itemsContainer, false)

        val etItem = view.findViewById<EditText>(R.id.et_item)
        val btnDelete = view.findViewById<ImageView>(R.id.btn_delete)

        // The row layout is shared with a checklist screen; its checkbox is hidden because notes
        // have no checked state.
        view.findViewById<ImageView>(R.id.checkbox).visibility = View.GONE

        // The text is set before the watcher is attached, so prefilling from stored notes does not
        // schedule a save.
        etItem.setText(content)
        etItem.hint = "Enter note"

        etItem.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                autoSaveHandler.removeCallbacks(autoSaveRunnable)
                autoSaveHandler.postDelayed(autoSaveRunnable, 500)
            }
        })

        btnDelete.setOnClickListener {
            // autoSave rebuilds notesList from the remaining child views, so the deletion reaches
            // storage and the widget immediately.
            itemsContainer.removeView(view)
            autoSave() // auto save after deletion
        }

        itemsContainer.addView(view)

        // During loading each added row takes focus in turn, so the last loaded note ends up
        // focused.
        etItem.requestFocus()
    }

    /**
     * Saves and refreshes at once. Debounced edits reach here through autoSaveRunnable, and adding
     * or deleting a row calls it directly.
     */
    private fun autoSave() {
        if (widgetType == WidgetType.MULTI_NOTE) {
            saveMultiNotes()
        } else {
            saveNote()
        }
        updateWidget()
    }

    /**
     * Chooses the preferences file per provider, and every key inside is suffixed with the widget
     * id so several instances can share one file. For example, Notes2 uses NotesWidget8 and Notes3
     * uses NotesWidget9, while Notes4 or an unknown provider in single mode uses NotesWidget4.
     */
    private fun getPrefsName(): String {
        return when (widgetType) {
            WidgetType.SINGLE_NOTE -> {
                val appWidgetManager = AppWidgetManager.getInstance(this)
                val config = appWidgetManager.getAppWidgetInfo(appWidgetId)
                val widgetClassName = config?.provider?.className

                when (widgetClassName) {
                Notes3::class.java.name -> "NotesWidget9"
                    else -> "NotesWidget4"
                }
            }

            WidgetType.MULTI_NOTE -> {
                val appWidgetManager = AppWidgetManager.getInstance(this)
                val config = appWidgetManager.getAppWidgetInfo(appWidgetId)
                val widgetClassName = config?.provider?.className

                when (widgetClassName) {
                    Notes1::class.java.name -> "NotesWidget7"
                    Notes2::class.java.name -> "NotesWidget8"
                    else -> "NotesWidget7"
                }
            }
        }
    }

    private fun loadMultiNotes() {
        val prefsName = getPrefsName()
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        val json = prefs.getString("notes_list_$appWidgetId", null)

        // Both the list and the views are cleared, so a repeated call does not duplicate rows.
        notesList.clear()
        itemsContainer.removeAllViews()

        if (json != null) {
            try {
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val content = obj.optString("content", "")
                    // Only content is read back; stored titles and entries with empty content are
                    // dropped.
                    if (content.isNotEmpty()) {
                        notesList.add(NoteItem(content))
                    }
                }
            } catch (e: Exception) {
                Log.e("NotesWidget3Config", "Error loading notes", e)
            }
        }

        // default notes
        if (notesList.isEmpty()) {
            // NotesWidget7 is used by Notes1 and by unmatched providers, so those get Notes1
            // defaults, and only Notes2 gets Notes2 defaults.
            val defaults = if (getPrefsName() == "NotesWidget7")
                Notes1.DEFAULT_NOTES_ITEMS
            else
                Notes2.DEFAULT_NOTES_ITEMS

            defaults.forEach {
                notesList.add(NoteItem(it))
            }
        }

        // Rows are built from notesList, and from then on the rows, not the list, hold the current
        // notes.
        notesList.forEach { addNoteItem(it.content) }
    }

    private fun loadFontSize() {
        val prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE)
        val fontSize = prefs.getFloat("font_size_$appWidgetId", 17f)

        // subtract 10 because the minimum is 10sp
        val progress = (fontSize - 10).toInt().coerceIn(0, 30)
        seekBarFontSize.progress = progress
        tvFontSizeValue.text = fontSize.toInt().toString()
    }

    private fun loadNote() {
        val prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE)
        val json = prefs.getString("notes_list_$appWidgetId", null)
        if (json != null) {
            try {
                val arr = JSONArray(json)
                if (arr.length() > 0) {
                    val obj = arr.getJSONObject(0)
                    val title = obj.optString("title", "")
                    val content = obj.optString("content", "")
                    // The "Untitled" placeholder written by saveNote is not put back into the
                    // field, so the title field stays empty and a later save writes "Untitled"
                    // again.
                    if (title.isNotEmpty() && title != "Untitled") {
                        editTitle.setText(title)
                    }
                    if (content.isNotEmpty()) {
                        editContent.setText(content)
                    }
                }
            } catch (e: Exception) {
                Log.e("NotesWidget3Config", "Error loading note", e)
            }
        }
    }

    private fun loadWidgetTitle() {
        val prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE)
        val title = prefs.getString("widget_title_$appWidgetId", null)
        if (title != null && title.isNotEmpty()) {
            etWidgetTitle.setText(title)
        }
    }

    private fun saveNote() {
        val title = editTitle.text.toString().trim()
        val content = editContent.text.toString().trim()

        val prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE)
        val sdf = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault())
        val currentDate = sdf.format(Date())

        val obj = JSONObject()
        // The note gets a fresh random id on each save, and the whole list is replaced by this
        // single-entry array.
        obj.put("id", UUID.randomUUID().toString())
        obj.put("title", if (title.isEmpty()) "Untitled" else title)
        obj.put("content", content)
        obj.put("date", currentDate)

        val arr = JSONArray()
        arr.put(obj)

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so reads in this process see the new value immediately.
        prefs.edit()
            .putString("notes_list_$appWidgetId", arr.toString())
            .apply()
    }

    private fun saveFontSize(size: Float) {
        val prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE)
        prefs.edit().putFloat("font_size_$appWidgetId", size).apply()
    }

    private fun saveMultiNotes() {
        // The widget title is stored under its own key, separate from the notes array.
        saveWidgetTitle()

        // notesList is rebuilt from the rows on screen, trimming each one and skipping empty ones,
        // so it always mirrors the current views before writing.
        notesList.clear()
        for (i in 0 until itemsContainer.childCount) {
            val view = itemsContainer.getChildAt(i)
            val etItem = view.findViewById<EditText>(R.id.et_item)
            val content = etItem.text.toString().trim()
            if (content.isNotEmpty()) {
                notesList.add(NoteItem(content))
            }
        }

        val prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE)
        val sdf = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault())

        val arr = JSONArray()
        notesList.forEach {
            val obj = JSONObject()
            obj.put("id", UUID.randomUUID().toString())
            obj.put("title", "")
            obj.put("content", it.content)
            // The timestamp is formatted per note, so notes saved across a minute boundary can
            // carry different times.
            obj.put("date", sdf.format(Date()))
            arr.put(obj)
        }
        prefs.edit().putString("notes_list_$appWidgetId", arr.toString()).apply()
    }

    private fun saveWidgetTitle() {
        val title = etWidgetTitle.text.toString().trim()
        val prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE)
        if (title.isNotEmpty()) {
            // A blank title removes the key rather than storing an empty string, so
            // loadWidgetTitle leaves the field empty next time.
            prefs.edit().putString("widget_title_$appWidgetId", title).apply()
        } else {
            prefs.edit().remove("widget_title_$appWidgetId").apply()
        }
    }

    private fun updateWidget() {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val config = appWidgetManager.getAppWidgetInfo(appWidgetId)
        val widgetClassName = config?.provider?.className

        // Redraws only the matching provider; a null or unmatched class name updates nothing.
        when (widgetClassName) {
            Notes1::class.java.name -> Notes1.updateAppWidget(this, appWidgetManager, appWidgetId)
            Notes2::class.java.name -> Notes2.updateAppWidget(this, appWidgetManager, appWidgetId)
            Notes3::class.java.name -> Notes3.updateAppWidget(this, appWidgetManager, appWidgetId)
            Notes4::class.java.name -> Notes4.updateAppWidget(this, appWidgetManager, appWidgetId)
        }
    }
}
