/*
 * Configuration screen for a notes home-screen widget. It reads the widget id from the launching
 * intent, picks single-note or multi-note mode from the provider class, and shows the matching
 * container. Notes are stored as a JSON array under "notes_list_<id>" in a SharedPreferences file
 * named by getPrefsName. Single mode keeps only element 0 plus a font size, and multi mode keeps
 * one element per non-empty row plus a widget title. Edits are debounced through one shared
 * runnable that saves and redraws the widget, and widgetType must be set before any load or save
 * because getPrefsName branches on it.
 */
package com.evviro.i.widgets.pack.widgets.notes

import android.appwidget.AppWidgetManager
import android.content.Intent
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
import androidx.core.widget.NestedScrollView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evviro.i.widgets.pack.R

import androidx.core.view.WindowCompat

import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Widget Type:
 * - MULTI_NOTE: Uses Notes1/Notes2 providers, supports multiple notes
 * - SINGLE_NOTE: Uses the other notes providers, supports single note + font size
 *
 * Layout:
 * - activity_notes_config.xml
 * - item_reminder_config.xml (for note items)
 */
class NotesWidget3ConfigActivity : AppCompatActivity() {

    /**
     * Stays invalid if the launching intent carries no id, in which case onCreate finishes at
     * once. Every preference key is suffixed with this value, so each widget instance has its own
     * data.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * In multi mode this mirrors the rows only at load and save time. saveMultiNotes rebuilds it
     * from the EditTexts, so the live text is in the views, not here.
     */
    private val notesList = mutableListOf<NoteItem>()

    // Single Note UI
    private lateinit var editTitle: EditText
    /**
     * The single-mode views, editTitle included, are assigned only in the single branch of
     * onCreate. Touching them in multi mode throws UninitializedPropertyAccessException.
     */
    private lateinit var editContent: EditText
    private lateinit var seekBarFontSize: SeekBar
    private lateinit var tvFontSizeValue: TextView

    // Multi Note UI
    private lateinit var itemsContainer: LinearLayout
    /**
     * Assigned only in the multi branch of onCreate. Single-mode code must not reach these.
     */
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var etWidgetTitle: EditText

    /**
     * Overwritten in onCreate before any preferences are read.
     */
    private var widgetType = WidgetType.SINGLE_NOTE

    enum class WidgetType {
        SINGLE_NOTE,  // single note with font size
        MULTI_NOTE    // Notes1, Notes2 - multiple notes
    }

    /**
     * Every path shown stores an empty title here, and saveMultiNotes writes "" for the title
     * regardless.
     */
    data class NoteItem(
        var content: String,
        var title: String = ""
    )

    /**
     * Bound to the main looper, so autoSave runs on the UI thread and can read views. Since one
     * runnable is shared, removeCallbacks followed by postDelayed restarts the timer: keystrokes
     * at 0 ms and 300 ms produce a single save at 800 ms.
     */
    private val autoSaveHandler = Handler(Looper.getMainLooper())
    private val autoSaveRunnable = Runnable { autoSave() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else so that a back press or early finish reports cancellation to
        // the widget host.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.activity_notes_config)
        setupFullScreen()

        val intent = intent
        val extras = intent?.extras
        appWidgetId = extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Without a valid id, no preference key or provider lookup would mean anything.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val appWidgetManager = AppWidgetManager.getInstance(this)
        val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
        val widgetClassName = appWidgetInfo?.provider?.className

        // Determine widget type based on provider class
        widgetType = when (widgetClassName) {
            // Any provider other than Notes1 and Notes2, including a missing widget info, falls
            // back to single-note mode.
            Notes1::class.java.name, Notes2::class.java.name -> WidgetType.MULTI_NOTE
            Notes3::class.java.name, Notes4::class.java.name -> WidgetType.SINGLE_NOTE
            else -> WidgetType.SINGLE_NOTE // Default fallback
        }

        val tvHeaderTitle = findViewById<TextView>(R.id.header_title)
        val btnSave = findViewById<Button>(R.id.btn_save)
        val singleContainer = findViewById<ViewGroup>(R.id.single_note_container)
        val multiContainer = findViewById<ViewGroup>(R.id.multi_note_container)

        // Setup based on widget type
        if (widgetType == WidgetType.MULTI_NOTE) {
            // Show multi-note UI
            singleContainer?.visibility = View.GONE
            multiContainer?.visibility = View.VISIBLE

            // These must be bound before loadMultiNotes, which clears and fills itemsContainer.
            itemsContainer = findViewById(R.id.items_container)
            fabAdd = findViewById(R.id.btn_add)
            etWidgetTitle = findViewById(R.id.et_widget_title)
            tvHeaderTitle.text = "Edit Notes"

            // Loading runs before setupMultiNoteUI, so setText on the title does not trigger an
            // autosave. Rows added by loadMultiNotes get their text before their own watcher is
            // attached.
            loadMultiNotes()
            loadWidgetTitle()
            setupMultiNoteUI()
        } else {
            // Show single-note UI
            singleContainer?.visibility = View.VISIBLE
            multiContainer?.visibility = View.GONE

            editTitle = findViewById(R.id.et_title)
            editContent = findViewById(R.id.et_content)
            seekBarFontSize = findViewById(R.id.seekbar_font_size)
            tvFontSizeValue = findViewById(R.id.tv_font_size_value)
            tvHeaderTitle.text = "Edit Note"

            // Loading before setupSingleNoteUI keeps the initial setText calls from posting an
            // autosave. The seek bar listener also ignores changes that do not come from the user.
            loadNote()
            loadFontSize()
            setupSingleNoteUI()
        }

        // Save writes the current fields, redraws the widget, and returns the id with RESULT_OK so
        // the host keeps the widget.
        btnSave.setOnClickListener {
            if (widgetType == WidgetType.MULTI_NOTE) {
                saveMultiNotes()
            } else {
                saveNote()
            }
            updateWidget()
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        }
    }

    /**
     * Reads only the first array element. The "Untitled" placeholder that saveNote writes for an
     * empty title is shown as an empty field. Missing or malformed JSON leaves both fields blank,
     * and parse errors are only logged.
     */
    private fun loadNote() {
        val prefsName = getPrefsName()
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        val json = prefs.getString("notes_list_$appWidgetId", null)

        if (json != null) {
            try {
                val array = JSONArray(json)
                if (array.length() > 0) {
                    val obj = array.getJSONObject(0)
                    val title = obj.optString("title", "")
                    val content = obj.optString("content", "")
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

    /**
     * Defaults to 17 when nothing is stored. Progress is the size minus 10, clamped to 0..30, so
     * 17 gives 7 and a stored 45 gives 30. The label still shows the unclamped stored value.
     */
    private fun loadFontSize() {
        val prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE)
        val fontSize = prefs.getFloat("font_size_$appWidgetId", 17f)

        // Seek bar progress is the font size offset from 10
        val progress = (fontSize - 10)
            .toInt()
            .coerceIn(0, 30)

        seekBarFontSize.progress = progress
        tvFontSizeValue.text = fontSize.toInt().toString()
    }

    /**
     * Both text fields debounce into autoSave with a 500 ms delay.
     */
    private fun setupSingleNoteUI() {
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
                    // Inverse of the mapping in loadFontSize: progress 7 gives size 17. The font
                    // size is saved immediately, and the 300 ms delay only affects the note save
                    // and the widget redraw.
                    val size = progress + 10
                    tvFontSizeValue.text = size.toString()
                    saveFontSize(size.toFloat())
                    autoSaveHandler.removeCallbacks(autoSaveRunnable)
                    autoSaveHandler.postDelayed(autoSaveRunnable, 300)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Shared debounce target and also called directly after add and delete. It always redraws the
     * widget after writing.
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
     * A missing or empty stored title leaves the field showing its hint.
     */
    private fun loadWidgetTitle() {
        val prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE)
        val widgetTitle = prefs.getString("widget_title_$appWidgetId", null)
        if (!widgetTitle.isNullOrEmpty()) {
            etWidgetTitle.setText(widgetTitle)
        }
    }

    /**
     * A blank title, after trimming, removes the key instead of storing an empty string.
     */
    private fun saveWidgetTitle() {
        val title = etWidgetTitle.text.toString().trim()
        val prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE)
        if (title.isNotEmpty()) {
            prefs.edit().putString("widget_title_$appWidgetId", title).apply()
        } else {
            prefs.edit().remove("widget_title_$appWidgetId").apply()
        }
    }

    /**
     * Only each element's content is kept, and entries with empty content are skipped. If nothing
     * survives (no key, bad JSON, or all entries empty), the provider's default items are used
     * instead. The list is then turned into views.
     */
    private fun loadMultiNotes() {
        val prefsName = getPrefsName()
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        val json = prefs.getString("notes_list_$appWidgetId", null)

        notesList.clear()
        itemsContainer.removeAllViews()

        if (json != null) {
            try {
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val content = obj.optString("content", "")
                    if (content.isNotEmpty()) {
                        notesList.add(NoteItem(content, ""))
                    }
                }
            } catch (e: Exception) {
                Log.e("NotesWidget3Config", "Error loading notes", e)
            }
        }

        if (notesList.isEmpty()) {
            // Add default items based on provider
            val defaults = if (getPrefsName() == "NotesWidget7") {
                Notes1.DEFAULT_NOTES_ITEMS
            } else {
                Notes2.DEFAULT_NOTES_ITEMS
            }

            defaults.forEach { item ->
                notesList.add(NoteItem(item, ""))
            }
        }

        // Each item is inflated in list order. Because addNoteItem requests focus each time, the
        // last row ends up focused.
        notesList.forEach { item ->
            addNoteItem(item.content)
        }
    }

    private fun setupMultiNoteUI() {
        etWidgetTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                autoSaveHandler.removeCallbacks(autoSaveRunnable)
                autoSaveHandler.postDelayed(autoSaveRunnable, 500)
            }
        })

        // The blank row is saved immediately, but saveMultiNotes drops empty rows, so it persists
        // only once text is typed. The scroll is posted so it runs after layout has measured the
        // new row.
        fabAdd.setOnClickListener {
            addNoteItem("")
            autoSave()
            val scrollView = findViewById<NestedScrollView>(R.id.multi_scroll_view)
            scrollView?.post {
                val sv = findViewById<NestedScrollView>(R.id.multi_scroll_view)
                sv?.fullScroll(android.view.View.FOCUS_DOWN)
            }
        }
    }

    /**
     * The row is inflated with attachToRoot false and then added explicitly. Its text is set
     * before the watcher is attached, so filling the row does not post a save. Delete removes the
     * view and saves at once rather than waiting for the debounce.
     */
    private fun addNoteItem(content: String) {
        val itemView = layoutInflater.inflate(R.layout.item_reminder_config, itemsContainer, false)
        val etItem = itemView.findViewById<EditText>(R.id.et_item)
        val btnDelete = itemView.findViewById<ImageView>(R.id.btn_delete)
        val checkbox = itemView.findViewById<ImageView>(R.id.checkbox)

        // Notes mode shows no checkbox on the row.
        checkbox.visibility = View.GONE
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
            itemsContainer.removeView(itemView)
            autoSave()
        }

        itemsContainer.addView(itemView)
        etItem.requestFocus()
    }

    /**
     * Overwrites the whole key with a one-element array. A fresh UUID is generated on every save,
     * so the id is not stable across saves. An empty trimmed title is stored as "Untitled", which
     * loadNote later hides. The date uses the default locale with an abbreviated month and a
     * 24-hour time.
     */
    private fun saveNote() {
        val title = editTitle.text.toString().trim()
        val content = editContent.text.toString().trim()
        val prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE)

        val dateFormat = java.text.SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault())
        val date = dateFormat.format(Date())

        val uuid = java.util.UUID.randomUUID().toString()
        val obj = JSONObject().apply {
            put("id", uuid)
            put("title", title.ifEmpty { "Untitled" })
            put("content", content)
            put("date", date)
        }
        val array = JSONArray()
        array.put(obj)

        prefs.edit().putString("notes_list_$appWidgetId", array.toString()).apply()
    }

    /**
     * Rebuilds notesList from the row views in on-screen order, trimming each entry and dropping
     * empty ones. Every note gets a new id and the current time on each save. If all rows are
     * blank, an empty array is stored, and the next load shows the defaults again.
     */
    private fun saveMultiNotes() {
        saveWidgetTitle()

        notesList.clear()
        for (i in 0 until itemsContainer.childCount) {
            val itemView = itemsContainer.getChildAt(i)
            val etItem = itemView.findViewById<EditText>(R.id.et_item)
            val content = etItem.text.toString().trim()
            if (content.isNotEmpty()) {
                notesList.add(NoteItem(content, ""))
            }
        }

        val prefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE)
        val dateFormat = java.text.SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault())

        val array = JSONArray()
        notesList.forEach { note ->
            val obj = JSONObject().apply {
                put("id", java.util.UUID.randomUUID().toString())
                put("title", "")
                put("content", note.content)
                put("date", dateFormat.format(Date()))
            }
            array.put(obj)
        }

        prefs.edit().putString("notes_list_$appWidgetId", array.toString()).apply()
    }


    /**
     * Written directly, not through the debounced autosave.
     */
    private fun saveFontSize(fontSize: Float) {
        getSharedPreferences(getPrefsName(), MODE_PRIVATE)
            .edit().putFloat("font_size_$appWidgetId", fontSize).apply()
    }

    /**
     * Queries AppWidgetManager on every call instead of caching. Notes1 or an unknown multi
     * provider maps to "NotesWidget7", Notes2 to "NotesWidget8", Notes3 to "NotesWidget9", and any
     * other single provider, Notes4 included, to "NotesWidget4".
     */
    private fun getPrefsName(): String {
        return when (widgetType) {
            WidgetType.MULTI_NOTE -> {
                // Determine if Notes1 or Notes2 based on provider
                val appWidgetManager = AppWidgetManager.getInstance(this)
                val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
                val className = appWidgetInfo?.provider?.className
                when (className) {
                    Notes1::class.java.name -> "NotesWidget7"
                    Notes2::class.java.name -> "NotesWidget8"
                    else -> "NotesWidget7"
                }
            }
            WidgetType.SINGLE_NOTE -> {
                // Determine if Notes3 or another single-note provider
                val appWidgetManager = AppWidgetManager.getInstance(this)
                val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
                val className = appWidgetInfo?.provider?.className
                when (className) {
                    Notes3::class.java.name -> "NotesWidget9"
                    else -> "NotesWidget4"
                }
            }
        }
    }

    /**
     * Dispatches to the matching provider's updateAppWidget. If the provider is unrecognised or
     * has no info, nothing is redrawn.
     */
    private fun updateWidget() {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
        val className = appWidgetInfo?.provider?.className

        when (className) {
            Notes1::class.java.name -> Notes1.updateAppWidget(this, appWidgetManager, appWidgetId)
            Notes2::class.java.name -> Notes2.updateAppWidget(this, appWidgetManager, appWidgetId)
            Notes3::class.java.name -> Notes3.updateAppWidget(this, appWidgetManager, appWidgetId)
            Notes4::class.java.name -> Notes4.updateAppWidget(this, appWidgetManager, appWidgetId)
        }
    }


    /**
     * Hiding the bars is posted so it runs once the decor view is attached, and swiping shows them
     * temporarily. Transparent bar colours together with decorFitsSystemWindows false let the
     * content draw behind the system bars.
     */
    private fun setupFullScreen() {
        window.decorView.post {
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode through the deprecated
     * systemUiVisibility flags. The layout flags keep content laid out as if the bars were absent.
     */
    private fun applyLegacySystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
            )
    }
}
