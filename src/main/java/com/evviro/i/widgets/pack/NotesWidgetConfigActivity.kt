/*
 * Lets the user edit the list of entries behind one home-screen widget instance, then stores that
 * list and asks the widget's provider to redraw. onCreate reads the widget id and works out which
 * provider owns it, by checking each provider's id list and the optional widget_type extra, and
 * from that picks a SharedPreferences file name. loadNotes and saveNotes run the same check again
 * through detectWidgetType and realign the flags if the answer differs. The type flags and
 * prefsName are shared state that every later step branches on: notes and bookmarks are stored as
 * a JSON array under notes_list_<id>, and reminders as a plain item list under
 * reminders_items_<id>. notesList is the in-memory copy; each add, edit or delete changes it,
 * writes it out, rebuilds the cards and refreshes the widget, and the activity result turns from
 * canceled to OK with the widget id.
 */
package com.evviro.i.widgets.pack

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView

import com.evviro.i.widgets.pack.utils.WidgetListUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.evviro.i.widgets.pack.widgets.notes.Notes1
import com.evviro.i.widgets.pack.widgets.notes.Notes2
import com.evviro.i.widgets.pack.widgets.notes.Notes3
import com.evviro.i.widgets.pack.widgets.notes.Notes4
import com.evviro.i.widgets.pack.widgets.notes.Reminders1
import com.evviro.i.widgets.pack.widgets.notes.Reminders2
import com.evviro.i.widgets.pack.widgets.productivity.Bookmark1
import com.evviro.i.widgets.pack.widgets.productivity.Bookmark2

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.google.android.material.bottomsheet.BottomSheetDialog

class NotesWidgetConfigActivity : AppCompatActivity() {
    /**
     * Set from the launching intent in onCreate; every storage key and provider refresh below is
     * suffixed with or addressed to this id.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Reassigned in onCreate and possibly again in loadNotes and saveNotes, so it is only
     * meaningful after onCreate's detection has run.
     */
    private var prefsName: String = "NotesWidget1" // Track which SharedPreferences we're using
    /**
     * Recomputed in onCreate as true only when every other type flag is false, which is the case
     * that falls to the NotesWidget1 default.
     */
    private var isWidget1: Boolean = true
    private var isWidget2: Boolean = false
    private var isWidget5: Boolean = false
    private var isWidget6: Boolean = false // Notes4
    private var isWidget7: Boolean =
        false // Notes1
    private var isWidget8: Boolean = false // Notes2
    private var isWidget9: Boolean = false // Notes3
    /**
     * Either reminders flag switches storage to the plain item list and the accent color to
     * widget_accent_4.
     */
    private var isRemindersWidget: Boolean = false
    private var isRemindersWidget2: Boolean = false
    /**
     * Either bookmark flag switches loading, the editor's hints and parsing, and saving to URL
     * entries.
     */
    private var isBrowserWidget1: Boolean = false
    private var isBrowserWidget2: Boolean = false

    // UI Components
    private lateinit var headerTitle: TextView
    private lateinit var notesContainer: LinearLayout
    private lateinit var fabAddNote: FloatingActionButton
    private lateinit var btnSave: Button

    // Data
    private val notesList = mutableListOf<Note>()
    /**
     * Id of the note the open bottom sheet edits, or null while adding; showBottomSheet overwrites
     * it each time it opens and the save listener reads it.
     */
    private var editingNoteId: String? = null

    companion object {
        private const val TAG = "NotesWidgetConfig"
        private const val NOTES_KEY = "notes_list"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the result to CANCELED initially
        setResult(RESULT_CANCELED)

        // The result was set to canceled just above, so an early finish here, or the user backing
        // out before saving anything, reports to the widget host that configuration did not
        // complete.
        setContentView(R.layout.activity_notes_widget_config)

        // Get the app widget ID from the intent
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // A missing extra, or a missing intent, becomes INVALID_APPWIDGET_ID through the default
        // and the elvis fallback, so the activity closes with the canceled result.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Invalid widget ID")
            Toast.makeText(this, "Invalid widget ID", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Detect widget type using AppWidgetManager to check actual widget providers
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Optional; only the values notes4, notes7, notes8 and notes9 change anything below, and
        // any other value is ignored.
        val widgetTypeFromIntent = intent?.extras?.getString("widget_type", null)
        Log.d(
            TAG,
            "Widget type from intent: $widgetTypeFromIntent for appWidgetId=$appWidgetId"
        )

        // Each provider is asked for all its live widget ids, and membership of appWidgetId in a
        // provider's list sets that provider's flag.
        val widget6Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Notes4::class.java)
        )
        isWidget6 = widget6Ids.contains(appWidgetId)
        Log.d(
            TAG,
            "ComponentName detection: widget6Ids=${widget6Ids.contentToString()}, contains $appWidgetId = $isWidget6"
        )

        // Flag numbers don't follow the provider class numbers: Notes1 sets isWidget7, Notes2
        // isWidget8, Notes3 isWidget9, while Notes4 above sets isWidget6.
        val notes1Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Notes1::class.java)
        )
        isWidget7 = notes1Ids.contains(appWidgetId)
        val notes2Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Notes2::class.java)
        )
        isWidget8 = notes2Ids.contains(appWidgetId)
        val notes3Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Notes3::class.java)
        )
        isWidget9 = notes3Ids.contains(appWidgetId)

        val remindersWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Reminders1::class.java)
        )
        isRemindersWidget = remindersWidgetIds.contains(appWidgetId)

        val remindersWidget2Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Reminders2::class.java)
        )
        isRemindersWidget2 = remindersWidget2Ids.contains(appWidgetId)

        val browserWidget1Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Bookmark1::class.java)
        )
        isBrowserWidget1 = browserWidget1Ids.contains(appWidgetId)

        val browserWidget2Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Bookmark2::class.java)
        )
        isBrowserWidget2 = browserWidget2Ids.contains(appWidgetId)

        // Override detection with intent data if available
        if (widgetTypeFromIntent != null) {
            // The override only sets a flag true and never clears one found by component name. An
            // id owned by Notes4 launched with widget_type=notes7 ends with both isWidget6 and
            // isWidget7 true, and the order below then picks NotesWidget7.
            when (widgetTypeFromIntent) {
                "notes4" -> {
                    isWidget6 = true
                    Log.d(
                        TAG,
                        "Overriding detection: widget_type=notes4, setting isWidget6=true"
                    )
                }

                "notes7" -> {
                    isWidget7 = true
                    Log.d(
                        TAG,
                        "Overriding detection: widget_type=notes7, setting isWidget7=true"
                    )
                }

                "notes8" -> {
                    isWidget8 = true
                    Log.d(
                        TAG,
                        "Overriding detection: widget_type=notes8, setting isWidget8=true"
                    )
                }

                "notes9" -> {
                    isWidget9 = true
                    Log.d(
                        TAG,
                        "Overriding detection: widget_type=notes9, setting isWidget9=true"
                    )
                }
            }
        }

        Log.d(
            TAG,
            "isWidget2=$isWidget2 isWidget5=$isWidget5 isWidget6=$isWidget6 isWidget7=$isWidget7 isWidget8=$isWidget8 isWidget9=$isWidget9 isRemindersWidget=$isRemindersWidget isRemindersWidget2=$isRemindersWidget2 isBrowserWidget1=$isBrowserWidget1 isBrowserWidget2=$isBrowserWidget2 for appWidgetId=$appWidgetId"
        )

        // Determine prefsName based on which widget type is detected
        prefsName = when {
            // Checked top to bottom, so the first true flag wins: bookmarks before reminders,
            // reminders before notes, and the higher-numbered notes flag first. updateWidget uses
            // the same order, so the file written and the provider refreshed stay matched.
            isBrowserWidget2 -> "BrowserWidget2Prefs"
            isBrowserWidget1 -> "BrowserWidget1Prefs"
            isRemindersWidget2 -> "RemindersWidget2Prefs"
            isRemindersWidget -> "RemindersWidgetPrefs"
            isWidget9 -> "NotesWidget9"
            isWidget8 -> "NotesWidget8"
            isWidget7 -> "NotesWidget7"
            isWidget6 -> "NotesWidget4"
            else -> "NotesWidget1" // Default fallback
        }
        Log.d(TAG, "Final prefsName determined: $prefsName for appWidgetId=$appWidgetId")

        // Must run after every other flag is final; loadOldFormatNotes reads it to decide whether
        // the older single-note keys apply.
        isWidget1 =
            !isWidget2 && !isWidget5 && !isWidget6 && !isWidget7 && !isWidget8 && !isWidget9 && !isRemindersWidget && !isRemindersWidget2 && !isBrowserWidget1 && !isBrowserWidget2

        Log.d(
            TAG,
            "Intent extras: ${intent?.extras?.keySet()?.joinToString()}"
        )

        // Setup edge-to-edge insets
        setupFullScreen()

        // Initialize views
        setupViews()

        // Load existing notes
        loadNotes()
    }

    /**
     * Draws the activity behind the system bars and hides them. Turning off
     * setDecorFitsSystemWindows stops the window from padding content for the bars, which is why
     * setupViews adds the top inset to the header itself.
     */
    private fun setupFullScreen() {
        // Hide status and navigation bars once the window is ready
        window.decorView.post {
            // Posted so it runs on a later pass of the main thread, after the content view set in
            // onCreate is attached to the window.
            hideSystemBars()
        }

        // Set bar colors to transparent for edge-to-edge
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    /**
     * Bars hidden this way reappear briefly on a swipe from the screen edge and then hide again;
     * with no insets controller nothing happens.
     */
    private fun hideSystemBars() {
        window.insetsController?.apply {
            hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    @Suppress("DEPRECATION")
    private fun setSystemUiFlags() {
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Must run before loadNotes, whose closing refreshNotesList uses notesContainer; reading a
     * lateinit view before this assignment throws.
     */
    private fun setupViews() {
        notesContainer = findViewById(R.id.notes_container)
        fabAddNote = findViewById(R.id.fab_add_note)
        headerTitle = findViewById(R.id.header_title)
        btnSave = findViewById(R.id.btn_save)

        // Apply edge-to-edge padding to header
        val headerLayout = findViewById<android.widget.LinearLayout>(R.id.header_layout)
        // Captured once so each insets pass sets base plus the current top inset instead of adding
        // to the last result; with a base of 16 px and a 24 px status bar the padding is 40 on
        // every pass, not 40, then 64.
        val headerBaseTopPadding = headerLayout.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(headerLayout) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft,
                headerBaseTopPadding + systemBars.top,
                view.paddingRight,
                view.paddingBottom
            )
            // Returned unconsumed so views further down still receive the same insets.
            insets
        }

        // Set accent color based on widget type - use the detected type directly
        val accentColor = if (isRemindersWidget || isRemindersWidget2) {
            ContextCompat.getColor(
                this,
                R.color.widget_accent_4
            )
        } else {
            ContextCompat.getColor(
                this,
                R.color.widget_accent_yellow
            )
        }

        // Set appropriate header title based on widget type
        headerTitle.text = when {
            // Bookmarks are checked first, matching the priority used for prefsName.
            isBrowserWidget1 || isBrowserWidget2 -> "Reading List"
            isRemindersWidget || isRemindersWidget2 -> "Manage Reminders"
            else -> "Manage Notes"
        }

        // Apply colors
        fabAddNote.backgroundTintList = android.content.res.ColorStateList.valueOf(accentColor)
        btnSave.backgroundTintList = android.content.res.ColorStateList.valueOf(accentColor)

        // Log the color being applied
        val colorName = if (isRemindersWidget || isRemindersWidget2) "widget_accent_4" else "widget_accent_yellow"
        Log.d(TAG, "FAB color set to: $colorName")

        // Null opens the sheet in add mode, leaving editingNoteId null.
        fabAddNote.setOnClickListener {
            showBottomSheet(null)
        }

        // Writes the list, refreshes the widget, then returns OK with the widget id, which is the
        // result the host needs to keep a newly placed widget, and closes.
        btnSave.setOnClickListener {
            saveNotes()
            updateWidget()
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        }
    }

    /**
     * Returns the prefs file name for the widget. A recognised widget_type extra wins outright; an
     * unknown value or no extra falls through to the component-name lookup. Unlike onCreate it
     * yields a single name, so it cannot report two matching types.
     */
    private fun detectWidgetType(appWidgetId: Int): String {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val widgetTypeFromIntent = intent?.extras?.getString("widget_type", null)

        if (widgetTypeFromIntent != null) {
            Log.d(TAG, "Using widget_type from intent: $widgetTypeFromIntent")
            return when (widgetTypeFromIntent) {
                "notes4" -> "NotesWidget4"
                "notes7" -> "NotesWidget7"
                "notes8" -> "NotesWidget8"
                "notes9" -> "NotesWidget9"
                else -> {
                    detectByComponentName(appWidgetManager, appWidgetId)
                }
            }
        }

        return detectByComponentName(appWidgetManager, appWidgetId)
    }

    /**
     * Checks providers in a fixed order and returns the first whose id list holds the widget,
     * falling back to NotesWidget1. This order, notes providers first and bookmarks last, is the
     * reverse of onCreate's priority, which only matters if an id were listed under two providers.
     */
    private fun detectByComponentName(appWidgetManager: AppWidgetManager, appWidgetId: Int): String {
        val widget4Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Notes4::class.java)
        )
        if (appWidgetId in widget4Ids) {
            Log.d(TAG, "Detected NotesWidget4 by ComponentName for widget $appWidgetId")
            return "NotesWidget4"
        }
        val widget7Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Notes1::class.java)
        )
        if (appWidgetId in widget7Ids) return "NotesWidget7"
        val widget8Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Notes2::class.java)
        )
        if (appWidgetId in widget8Ids) return "NotesWidget8"
        val widget9Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Notes3::class.java)
        )
        if (appWidgetId in widget9Ids) return "NotesWidget9"
        val reminders1Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Reminders1::class.java)
        )
        if (appWidgetId in reminders1Ids) return "RemindersWidgetPrefs"
        val reminders2Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Reminders2::class.java)
        )
        if (appWidgetId in reminders2Ids) return "RemindersWidget2Prefs"
        val browser1Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Bookmark1::class.java)
        )
        if (appWidgetId in browser1Ids) return "BrowserWidget1Prefs"
        val browser2Ids = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Bookmark2::class.java)
        )
        if (appWidgetId in browser2Ids) return "BrowserWidget2Prefs"
        Log.d(TAG, "No widget provider found for widget $appWidgetId, defaulting to NotesWidget1")
        return "NotesWidget1"
    }

    /**
     * Re-runs detection and, when its name differs from onCreate's, resets the flags so that only
     * the one matching the new name is true. It then fills notesList from the stored shape the
     * flags select and rebuilds the cards; the list is cleared first, so a second call does not
     * duplicate entries.
     */
    private fun loadNotes() {
        // Detect widget type from the intent or AppWidgetManager
        val detectedPrefsName = detectWidgetType(appWidgetId)
        // On a match the flags from onCreate are left untouched, including a double match caused
        // by the widget_type override.
        if (detectedPrefsName != prefsName) {
            Log.d(
                TAG,
                "loadNotes: Detected different prefsName=$detectedPrefsName (original=$prefsName), updating"
            )
            prefsName = detectedPrefsName
            isWidget6 = (prefsName == "NotesWidget4")
            isWidget7 = (prefsName == "NotesWidget7")
            isWidget8 = (prefsName == "NotesWidget8")
            isWidget9 = (prefsName == "NotesWidget9")
            isRemindersWidget = (prefsName == "RemindersWidgetPrefs")
            isRemindersWidget2 = (prefsName == "RemindersWidget2Prefs")
            isBrowserWidget1 = (prefsName == "BrowserWidget1Prefs")
            isBrowserWidget2 = (prefsName == "BrowserWidget2Prefs")
            isWidget1 = (prefsName == "NotesWidget1")
        }

        // Each widget type has its own file and each widget instance its own key suffixed with the
        // id, so two widgets of one type keep separate lists.
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        notesList.clear()

        // Debug: Print all SharedPreferences keys and values
        Log.d("NotesWidgetConfig", "All keys in SharedPreferences '$prefsName': ${prefs.all.keys}")
        // Logs every key and value in the file, including those of other widget instances sharing
        // it.
        prefs.all.forEach { (key, value) ->
            Log.d("NotesWidgetConfig", "  Key: $key, Value: $value")
        }

        // There are three stored shapes. Bookmarks and notes use a JSON array under
        // notes_list_<id>, with an older item list as fallback. Reminders use an item list, as
        // WidgetListUtils stores it, under reminders_items_<id>.
        if (isBrowserWidget1 || isBrowserWidget2) {
            // For browser widgets: try new format first (JSON), then old format
            val notesKey = "notes_list_$appWidgetId"
            val notesJson = prefs.getString(notesKey, null)

            Log.d("NotesWidgetConfig", "Loading browser items for widget $appWidgetId")
            Log.d("NotesWidgetConfig", "  - prefsName: $prefsName")
            Log.d("NotesWidgetConfig", "  - key: $notesKey")
            Log.d("NotesWidgetConfig", "  - value: $notesJson")

            // Null and empty both go straight to the older format, but a stored "[]" is non-empty,
            // parses to zero items without throwing, and so shows an empty list with no fallback.
            if (notesJson != null && notesJson.isNotEmpty()) {
                try {
                    val jsonArray = JSONArray(notesJson)
                    Log.d("NotesWidgetConfig", "  - Parsed JSON array with ${jsonArray.length()} items")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        // Missing fields get defaults: a fresh random id, an empty title or
                        // content, and today's date as M/d/yy in the device locale, with month and
                        // day unpadded.
                        val note = Note(
                            id = jsonObject.optString("id", UUID.randomUUID().toString()),
                            title = jsonObject.optString("title", ""),
                            content = jsonObject.optString("content", ""),
                            date = jsonObject.optString(
                                "date",
                                SimpleDateFormat("M/d/yy", Locale.getDefault()).format(Date())
                            )
                        )
                        notesList.add(note)
                        Log.d(
                            "NotesWidgetConfig",
                            "  - Added browser item: ${note.title} / ${note.content}"
                        )
                    }
                } catch (e: Exception) {
                    // Any parse error, such as bad JSON or an element that isn't an object, falls
                    // back to the old format.
                    Log.e("NotesWidgetConfig", "Error loading browser notes JSON", e)
                    // Fallback to old format
                    loadOldBrowserFormat(prefs)
                }
            } else {
                Log.d("NotesWidgetConfig", "  - No new format data found, trying old format")
                // No new format data, try old format
                loadOldBrowserFormat(prefs)
            }
        } else if (isRemindersWidget || isRemindersWidget2) {
            // For reminders widgets: load from reminders_items_ key
            val remindersKey = if (isRemindersWidget) {
                "reminders_items_$appWidgetId"
            } else {
                "reminders_items_$appWidgetId"
            }
            // Both reminders types use the same key name; they stay apart because they live in
            // different prefs files chosen by prefsName.
            val remindersValue = prefs.getString(remindersKey, null)

            Log.d("NotesWidgetConfig", "Loading reminders for widget $appWidgetId")
            Log.d("NotesWidgetConfig", "  - prefsName: $prefsName")
            Log.d("NotesWidgetConfig", "  - key: $remindersKey")
            Log.d("NotesWidgetConfig", "  - value: $remindersValue")

            // Empty items are dropped, so an older "a||b|" gives [a, b]. Only a null
            // value counts as no saved data; an empty value is an empty list.
            val reminderItems = if (remindersValue != null) {
                // Parse the saved items
                val items = WidgetListUtils.splitItems(remindersValue)
                    .filter { it.isNotEmpty() }
                Log.d(
                    "NotesWidgetConfig",
                    "  - Parsed ${items.size} items from saved data: $items"
                )
                items
            } else {
                // No saved data, use defaults based on widget type
                val defaultItems = if (isRemindersWidget) {
                    // Each reminders type has its own default set, picked by which flag is true.
                    Reminders1.DEFAULT_REMINDERS_ITEMS
                } else {
                    Reminders2.DEFAULT_REMINDERS_ITEMS
                }
                Log.d(
                    "NotesWidgetConfig",
                    "  - No saved data found, using ${defaultItems.size} default items: $defaultItems"
                )
                defaultItems
            }

            Log.d(
                "NotesWidgetConfig",
                "Final loaded ${reminderItems.size} reminder items: $reminderItems"
            )

            // Add each reminder item as a Note (with empty title, just content)
            reminderItems.forEach { item ->
                val note = Note(
                    id = UUID.randomUUID().toString(),
                    title = "", // Reminders don't have titles
                    content = item,
                    date = SimpleDateFormat(
                        "M/d/yy",
                        Locale.getDefault()
                    ).format(Date())
                )
                // Only the item text is stored for reminders, so ids and dates are created fresh
                // on every load and every reminder shows the day the list was loaded.
                notesList.add(note)
            }
            Log.d(
                "NotesWidgetConfig",
                "Added ${notesList.size} notes to notesList, adapter will be notified"
            )
        } else {
            // For notes widgets: load JSON array from SharedPreferences
            val notesKey = "notes_list_$appWidgetId"
            // Same key and JSON shape as the bookmark branch, kept apart from it by the prefs
            // file.
            val notesJson = prefs.getString(notesKey, null)

            Log.d("NotesWidgetConfig", "Loading notes for widget $appWidgetId")
            Log.d("NotesWidgetConfig", "  - prefsName: $prefsName")
            Log.d("NotesWidgetConfig", "  - key: $notesKey")
            Log.d("NotesWidgetConfig", "  - value: $notesJson")

            // As with bookmarks, null and empty fall back while "[]" yields an empty list.
            if (notesJson != null && notesJson.isNotEmpty()) {
                try {
                    val jsonArray = JSONArray(notesJson)
                    Log.d("NotesWidgetConfig", "  - Parsed JSON array with ${jsonArray.length()} items")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val note = Note(
                            id = jsonObject.optString("id", UUID.randomUUID().toString()),
                            title = jsonObject.optString("title", ""),
                            content = jsonObject.optString("content", ""),
                            date = jsonObject.optString(
                                "date",
                                SimpleDateFormat("M/d/yy", Locale.getDefault()).format(Date())
                            )
                        )
                        notesList.add(note)
                        Log.d(
                            "NotesWidgetConfig",
                            "  - Added note: ${note.title} / ${note.content}"
                        )
                    }
                } catch (e: Exception) {
                    // If parsing fails after some items were already added, those stay in
                    // notesList and any older-format note is appended after them.
                    Log.e("NotesWidgetConfig", "Error loading notes JSON", e)
                    // Fallback to old format
                    loadOldFormatNotes(prefs)
                }
            } else {
                Log.d("NotesWidgetConfig", "  - No new format data found, trying old format")
                // No new format data, try old format
                loadOldFormatNotes(prefs)
            }
        }

        Log.d("NotesWidgetConfig", "Final notesList size: ${notesList.size}")
        // Rebuilds the cards only after notesList is complete, so the screen shows exactly what
        // was loaded.
        refreshNotesList()
    }

    /**
     * Older bookmark format: a list of URLs under browser_items_<id>, each titled by
     * Bookmark1.extractDomainName. When neither format holds data, Bookmark1's defaults are used
     * for both bookmark types.
     */
    private fun loadOldBrowserFormat(prefs: SharedPreferences) {
        // Older key holding the bookmark list for this widget id.
        val oldFormatKey = "browser_items_$appWidgetId"
        val oldFormatData = prefs.getString(oldFormatKey, null)
        // Null or empty means nothing is stored here, so defaults are shown; they are written, in
        // the JSON format, only once the user saves.
        if (oldFormatData != null && oldFormatData.isNotEmpty()) {
            Log.d("NotesWidgetConfig", "  - Found old format browser items: $oldFormatData")
            // Parse old format
            val items = WidgetListUtils.splitItems(oldFormatData).filter { it.isNotEmpty() }
            items.forEach { item ->
                val title = Bookmark1.extractDomainName(item)
                val note = Note(
                    id = UUID.randomUUID().toString(),
                    title = title,
                    content = item,
                    date = SimpleDateFormat("M/d/yy", Locale.getDefault()).format(Date())
                )
                notesList.add(note)
            }
        } else {
            // No saved data, use defaults
            val defaultItems = Bookmark1.DEFAULT_BROWSER_ITEMS
            Log.d(
                "NotesWidgetConfig",
                "  - No saved data found, using ${defaultItems.size} default items: $defaultItems"
            )
            defaultItems.forEach { item ->
                val title = Bookmark1.extractDomainName(item)
                val note = Note(
                    id = UUID.randomUUID().toString(),
                    title = title,
                    content = item,
                    date = SimpleDateFormat("M/d/yy", Locale.getDefault()).format(Date())
                )
                notesList.add(note)
            }
        }
    }

    /**
     * Only the default notes type reads the older single-note keys: note_<id> for the text and
     * title_<id> for its title, which defaults to Notes. Any other notes type with no JSON list is
     * left with an empty list.
     */
    private fun loadOldFormatNotes(prefs: SharedPreferences) {
        // Try to load old format (note_$widgetId or title_$widgetId)
        if (isWidget1 || isWidget2) {
            val oldNote = prefs.getString("note_$appWidgetId", null)
            if (oldNote != null && oldNote.isNotEmpty()) {
                Log.d("NotesWidgetConfig", "  - Found old format note: $oldNote")
                val note = Note(
                    id = UUID.randomUUID().toString(),
                    title = prefs.getString("title_$appWidgetId", "Notes") ?: "Notes",
                    content = oldNote,
                    date = SimpleDateFormat("M/d/yy", Locale.getDefault()).format(Date())
                )
                notesList.add(note)
            }
        }
    }

    /**
     * Drops every card and inflates one per note in list order, so list order is screen order;
     * called after each load, save and delete.
     */
    private fun refreshNotesList() {
        notesContainer.removeAllViews()
        notesList.forEach { note ->
            addNoteItemView(note)
        }
    }

    private fun addNoteItemView(note: Note) {
        val inflater = layoutInflater
        // The container is passed for layout parameters, but attachToRoot is false because the
        // view is added explicitly at the end.
        val noteView = inflater.inflate(R.layout.item_note_card, notesContainer, false)

        val titleView = noteView.findViewById<TextView>(R.id.note_title)
        val dateView = noteView.findViewById<TextView>(R.id.note_date)
        val contentPreview = noteView.findViewById<TextView>(R.id.note_content_preview)
        val editIcon = noteView.findViewById<ImageView>(R.id.icon_edit)
        val deleteIcon = noteView.findViewById<ImageView>(R.id.icon_delete)

        // Set icon colors based on widget type
        val iconColor = if (isRemindersWidget || isRemindersWidget2) {
            ContextCompat.getColor(
                this,
                R.color.widget_accent_4
            )
        } else {
            ContextCompat.getColor(
                this,
                R.color.widget_accent_yellow
            )
        }
        editIcon.setColorFilter(iconColor)
        deleteIcon.setColorFilter(iconColor)

        // A title of "" with content "Buy milk" shows "Buy milk" as the title; a title of
        // "Untitled" with empty content shows "Untitled".
        titleView.text = if (note.title.isNotEmpty() && note.title != "Untitled") {
            note.title
        } else {
            note.content.ifEmpty { "Untitled" }
        }

        dateView.text = note.date

        // Show the content preview only when a separate title is shown
        if (note.title.isNotEmpty() && note.title != "Untitled" && note.content.isNotEmpty()) {
            contentPreview.text = note.content
            contentPreview.visibility = View.VISIBLE
        } else {
            contentPreview.visibility = View.GONE
        }

        // The listeners hold this note object, and because every change rebuilds all cards, each
        // card's captured note always matches the list.
        editIcon.setOnClickListener { editNote(note) }
        deleteIcon.setOnClickListener { deleteNote(note) }

        notesContainer.addView(noteView)
    }

    /**
     * Opens the editor for a new entry when note is null or for an existing one, and on its save
     * button turns the two fields into a Note according to widget type, adds or replaces it in
     * notesList, then saves, redraws and refreshes the widget.
     */
    private fun showBottomSheet(note: Note?) {
        // Recorded here and read later by the save listener; opening the sheet again replaces it.
        editingNoteId = note?.id

        val bottomSheetDialog = BottomSheetDialog(this, 0)

        val bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet_add_note, null)
        bottomSheetDialog.setContentView(bottomSheetView)

        // Apply accent color to input fields and button based on widget type
        val accentColor = if (isRemindersWidget || isRemindersWidget2) {
            ContextCompat.getColor(
                this,
                R.color.widget_accent_4
            )
        } else {
            ContextCompat.getColor(
                this,
                R.color.widget_accent_yellow
            )
        }

        val titleInputLayout =
            bottomSheetView.findViewById<TextInputLayout>(R.id.title_input_layout)
        val noteInputLayout =
            bottomSheetView.findViewById<TextInputLayout>(R.id.note_input_layout)

        // The input layouts are looked up nullable and styled only when the layout provides them;
        // the edit fields and button below are used without that check.
        if (titleInputLayout != null) {
            titleInputLayout.setBoxStrokeColorStateList(ColorStateList.valueOf(accentColor))
        }
        if (noteInputLayout != null) {
            noteInputLayout.setBoxStrokeColorStateList(ColorStateList.valueOf(accentColor))
        }

        val titleEdit = bottomSheetView.findViewById<TextInputEditText>(R.id.edit_title)
        val noteEdit = bottomSheetView.findViewById<TextInputEditText>(R.id.edit_note)
        val saveButton = bottomSheetView.findViewById<MaterialButton>(R.id.button_save_note)

        saveButton.backgroundTintList = ColorStateList.valueOf(accentColor)

        // Configure bottom sheet based on widget type
        if (isBrowserWidget1 || isBrowserWidget2) {
            // Browser widgets: title and URL
            if (titleInputLayout != null) {
                // For bookmarks the second field holds the URL, which the save listener
                // normalizes.
                titleInputLayout.hint = "Enter title here..."
            }
            // Change hint for URL field
            if (noteInputLayout != null) {
                noteInputLayout.hint = "Enter your URL here..."
            }
            // Prefilled only when editing; add mode opens with empty fields.
            if (note != null) {
                titleEdit.setText(note.title)
                noteEdit.setText(note.content)
            }
        } else {
            // Notes widgets: both title and content
            if (note != null) {
                titleEdit.setText(note.title)
                noteEdit.setText(note.content)
            }
        }

        saveButton.setOnClickListener {
            // Input is trimmed, so whitespace-only fields count as empty in the checks below.
            val titleText = titleEdit.text?.toString()?.trim() ?: ""
            val contentText = noteEdit.text?.toString()?.trim() ?: ""
            var title = ""
            var content: String

            if (isBrowserWidget1 || isBrowserWidget2) {
                // A URL typed into the title field becomes the link, titled by its domain
                if (titleText.isNotEmpty() &&
                    (titleText.startsWith("http://") || titleText.startsWith("https://"))
                ) {
                    title = Bookmark1.extractDomainName(titleText)
                    content = titleText
                } else {
                    title = titleText
                    content = contentText
                }
                // If title is empty and content exists, extract title from the URL
                if (content.isNotEmpty() && title.isEmpty()) {
                    if (!content.startsWith("http://") && !content.startsWith("https://")) {
                        // Not a URL, but add https:// prefix
                        if (!content.startsWith("http://") &&
                            !content.startsWith("https://")
                        ) {
                            content = "https://$content"
                        }
                        title = Bookmark1.extractDomainName(content)
                    } else {
                        title = Bookmark1.extractDomainName(content)
                    }
                }
                // Content doesn't start with http/https, add it
                if (content.isNotEmpty() && !content.startsWith("http://") &&
                    !content.startsWith("https://")
                ) {
                    // Also runs when a title was typed: title "My site" with a schemeless address
                    // keeps the title and gains the prefix. A title with an empty URL field passes
                    // too, leaving the content empty.
                    content = "https://$content"
                }
            } else if ((isRemindersWidget || isRemindersWidget2) && titleText.isNotEmpty() && contentText.isEmpty()) {
                // Reminders keep only content: a lone title becomes the content
                content = titleText
            } else {
                // Notes, and reminders that have content, keep both fields as typed; saveNotes
                // stores only the content of a reminder that has content, so such a title is lost
                // on reload.
                title = titleText
                content = contentText
            }

            // Require at least a title or content
            if (title.isEmpty() && content.isEmpty()) {
                // Nothing is changed and the sheet stays open when both fields end up empty.
                Toast.makeText(
                    this,
                    if (!isBrowserWidget1 && !isBrowserWidget2) "Please enter title or note content" else "Please enter a URL",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // If title is still empty but content exists, extract it
            if ((isBrowserWidget1 || isBrowserWidget2) && title.isEmpty() && content.isNotEmpty()) {
                title = Bookmark1.extractDomainName(content)
            }

            // Editing keeps the note's id and original date; only title and content are replaced.
            if (editingNoteId != null) {
                // Update existing note
                val index = notesList.indexOfFirst { it.id == editingNoteId }
                if (index != -1) {
                    // For notes widgets, use "Untitled" if title is empty
                    val finalTitle = if (!isBrowserWidget1 && !isBrowserWidget2 && title.isEmpty()) {
                        "Untitled"
                    } else {
                        title
                    }
                    notesList[index] = Note(
                        id = editingNoteId!!,
                        title = finalTitle,
                        content = content,
                        date = notesList[index].date
                    )
                    Log.d(
                        TAG,
                        "Updating note at index $index: ${notesList[index].toString()}"
                    )
                } else {
                    // If the note is no longer in the list nothing is replaced, yet the list is
                    // still saved, redrawn and pushed to the widget below.
                    Log.e(
                        TAG,
                        "Note with id $editingNoteId not found for update"
                    )
                }
            } else {
                // Add new note to the end of the list (bottom)
                // For notes widgets, use "Untitled" if title is empty
                val finalTitle = if (!isBrowserWidget1 && !isBrowserWidget2 && title.isEmpty()) {
                    "Untitled"
                } else {
                    title
                }
                // New entries go to the end of the list and so to the bottom of the screen and the
                // stored array.
                val newNote = Note(
                    id = UUID.randomUUID().toString(),
                    title = finalTitle,
                    content = content,
                    date = SimpleDateFormat(
                        "M/d/yy",
                        Locale.getDefault()
                    ).format(Date())
                )
                notesList.add(newNote)
                Log.d(
                    TAG,
                    "Adding new note at position ${notesList.size - 1}: ${newNote.toString()}, total notes: ${notesList.size}"
                )
            }

            // Saved before the widget refresh so the provider reads the updated list; updateWidget
            // also sets the result to OK.
            saveNotes()
            refreshNotesList()
            updateWidget()

            // Scroll to bottom to show the newly added item
            findViewById<androidx.core.widget.NestedScrollView>(R.id.scroll_view)?.let { scrollView ->
                scrollView.post {
                    scrollView.fullScroll(View.FOCUS_DOWN)
                }
            }

            // The sheet closes only on a successful save; the empty-input case returns before
            // this.
            bottomSheetDialog.dismiss()
            Toast.makeText(this, "Note saved", Toast.LENGTH_SHORT).show()
        }

        bottomSheetDialog.show()
    }

    /**
     * Reuses the bottom sheet in edit mode with the note's current values.
     */
    private fun editNote(note: Note) {
        showBottomSheet(note)
    }

    /**
     * Matches by id; an id that is not found changes nothing and shows no toast.
     */
    private fun deleteNote(note: Note) {
        val index = notesList.indexOfFirst { it.id == note.id }
        if (index != -1) {
            notesList.removeAt(index)
            refreshNotesList()
            saveNotes()
            updateWidget()
            Toast.makeText(this, "Note deleted", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Re-runs detection the same way loadNotes does, so a load and a save in one session pick the
     * file by the same rule and realign the flags the same way.
     */
    private fun saveNotes() {
        // Detect widget type from the intent or AppWidgetManager
        val detectedPrefsName = detectWidgetType(appWidgetId)
        if (detectedPrefsName != prefsName) {
            Log.d(
                TAG,
                "saveNotes: Detected different prefsName=$detectedPrefsName (original=$prefsName), updating"
            )
            prefsName = detectedPrefsName
            isWidget6 = (prefsName == "NotesWidget4")
            isWidget7 = (prefsName == "NotesWidget7")
            isWidget8 = (prefsName == "NotesWidget8")
            isWidget9 = (prefsName == "NotesWidget9")
            isRemindersWidget = (prefsName == "RemindersWidgetPrefs")
            isRemindersWidget2 = (prefsName == "RemindersWidget2Prefs")
            isBrowserWidget1 = (prefsName == "BrowserWidget1Prefs")
            isBrowserWidget2 = (prefsName == "BrowserWidget2Prefs")
            isWidget1 = (prefsName == "NotesWidget1")
        }

        Log.d("NotesWidgetConfig", "saveNotes: Using prefsName=$prefsName")
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)

        // Bookmarks are saved in the JSON shape under notes_list_<id>, so a list first loaded from
        // the older browser_items_ key is written back in the new format.
        if (isBrowserWidget1 || isBrowserWidget2) {
            // For browser widgets: save as JSON array to notes_list_* key
            val jsonArray = JSONArray()
            notesList.forEach { note ->
                val jsonObject = JSONObject().apply {
                    put("id", note.id)
                    put("title", note.title)
                    put("content", note.content)
                    put("date", note.date)
                }
                jsonArray.put(jsonObject)
            }
            val notesJson = jsonArray.toString()
            val key = "notes_list_$appWidgetId"
            // commit writes synchronously, so the list is stored before updateWidget asks the
            // provider to redraw.
            prefs.edit().putString(key, notesJson).commit()
            Log.d(
                "NotesWidgetConfig",
                "Saving browser items for widget $appWidgetId, saved ${notesList.size} items"
            )
        } else if (isRemindersWidget || isRemindersWidget2) {
            // For reminders widgets: save as an item list to reminders_items_* key
            val remindersKey = if (isRemindersWidget) {
                "reminders_items_$appWidgetId"
            } else {
                "reminders_items_$appWidgetId"
            }
            // Extract content from each note (the content is the reminder item)
            val remindersItems = notesList.map { note ->
                // Use content if available, otherwise use title, otherwise empty string
                when {
                    // Content wins; the title is used only when content is empty and the title
                    // isn't the Untitled placeholder, and entries with neither are dropped. For
                    // example, title "Untitled" with content "Call" stores "Call", while title
                    // "Untitled" with empty content stores nothing.
                    note.content.isNotEmpty() -> note.content
                    note.title.isNotEmpty() && note.title != "Untitled" -> note.title
                    else -> ""
                }
            }.filter { it.isNotEmpty() }

            // ["a", "b"] is written as a JSON array of strings. An empty list writes "[]".
            val remindersValue = WidgetListUtils.joinItems(remindersItems)
            Log.d(
                "NotesWidgetConfig",
                "Saving reminders for widget $appWidgetId, key: $remindersKey, items: $remindersItems, value: $remindersValue"
            )
            // As above, commit makes the write complete before the widget refresh that follows.
            prefs.edit().putString(remindersKey, remindersValue).commit()
        } else {
            // For notes widgets: save as JSON array
            val jsonArray = JSONArray()
            // Same shape as the bookmark branch, so loadNotes parses both with the same code.
            notesList.forEach { note ->
                val jsonObject = JSONObject().apply {
                    put("id", note.id)
                    put("title", note.title)
                    put("content", note.content)
                    put("date", note.date)
                }
                jsonArray.put(jsonObject)
            }
            val notesJson = jsonArray.toString()
            val key = "notes_list_$appWidgetId"
            // Writes the whole list each time; an empty list is stored as "[]", which loads back
            // as an empty list rather than falling back.
            prefs.edit().putString(key, notesJson).commit()
            Log.d("NotesWidgetConfig", "Saving notes for widget $appWidgetId")
            Log.d("NotesWidgetConfig", "  - SharedPreferences: $prefsName")
            Log.d("NotesWidgetConfig", "  - Key: $key")
            Log.d("NotesWidgetConfig", "  - Saved ${notesList.size} notes")
            Log.d("NotesWidgetConfig", "  - Value: $notesJson")
        }
    }

    /**
     * Asks the matching provider to redraw this widget, checking flags in the same order as
     * onCreate's prefsName choice so that a double match refreshes the provider whose file was
     * written.
     */
    private fun updateWidget() {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Update appropriate widget class based on widget type
        when {
            isBrowserWidget2 -> {
                Bookmark2.updateAppWidget(this, appWidgetManager, appWidgetId)
            }

            isBrowserWidget1 -> {
                Bookmark1.updateAppWidget(this, appWidgetManager, appWidgetId)
            }

            isRemindersWidget2 -> {
                Reminders2.updateAppWidget(this, appWidgetManager, appWidgetId)
            }

            isRemindersWidget -> {
                Reminders1.updateAppWidget(this, appWidgetManager, appWidgetId)
            }

            isWidget9 -> {
                Notes3.updateAppWidget(this, appWidgetManager, appWidgetId)
            }

            isWidget8 -> {
                Notes2.updateAppWidget(this, appWidgetManager, appWidgetId)
            }

            isWidget7 -> {
                Notes1.updateAppWidget(this, appWidgetManager, appWidgetId)
            }

            isWidget6 -> {
                Notes4.updateAppWidget(this, appWidgetManager, appWidgetId)
            }
        }

        // Setting OK on every change means a user who adds, edits or deletes an entry and then
        // backs out still returns OK with the widget id.
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
    }
}
