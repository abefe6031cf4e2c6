/*
 * Lets the user edit the list of strings behind one home-screen widget instance, with one screen
 * serving several widget kinds. onCreate reads the widget id, picks a ConfigType, loads the list
 * from that kind's SharedPreferences into the shared items list, and binds it to a RecyclerView.
 * Every add, edit, drag, swipe, undo or paste changes items in place, notifies GenericListAdapter,
 * then calls autoSaveAndUpdate, which saves and refreshes the widget. onPause saves once more and
 * reports RESULT_OK to the widget host.
 */
package com.evviro.i.widgets.pack.widgets.notes

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evviro.i.widgets.pack.utils.WidgetListUtils
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.productivity.Bookmark1
import com.evviro.i.widgets.pack.widgets.productivity.Clipboard

import java.net.URI
import java.util.Collections

/**
 * The activity holds the list in memory and writes it under a prefs file and key chosen by
 * configType and appWidgetId, so each widget instance keeps its own list.
 */
class GenericConfig : AppCompatActivity() {

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launch extras; onCreate finishes at once
     * if no real id arrives.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Assigned in onCreate before setupUI, loadItems or any save runs, because every later branch
     * switches on it.
     */
    private lateinit var configType: ConfigType
    private lateinit var rvItems: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var toolbar: MaterialToolbar
    private lateinit var adapter: GenericListAdapter
    /**
     * The very list object handed to GenericListAdapter, so edits here show up once the matching
     * notify call is made.
     */
    private val items = mutableListOf<String>()

    enum class ConfigType {
        CLIPBOARD, REMINDERS, REMINDERS2, BROWSER1, TODO, NOTES
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Set first so that if the activity ends before onPause can set RESULT_OK, such as the
        // finish() below, the host receives a cancel.
        setResult(RESULT_CANCELED)

        // Any missing intent, extras or key falls back to the invalid id, which the next check
        // rejects.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Resolved before setContentView because setupUI, loadItems and the toolbar menu below all
        // depend on it.
        configType = determineConfigType(appWidgetId)
        setContentView(R.layout.activity_generic_list_config)

        rvItems = findViewById(R.id.rv_items)
        fabAdd = findViewById(R.id.fab_add)
        toolbar = findViewById(R.id.toolbar)

        setupUI()
        // loadItems must fill items before the adapter is built, or the first layout shows an
        // empty list.
        loadItems()
        adapter = GenericListAdapter(items) { position -> showAddEditDialog(position) }
        rvItems.layoutManager = LinearLayoutManager(this)
        rvItems.adapter = adapter

        // Vertical drags reorder rows and horizontal swipes in either direction delete them.
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Rows are moved one step at a time instead of with a single remove and insert, so
                // every row in between shifts by one.
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition
                // Example: a move from 1 to 4 swaps (1,2), (2,3) and (3,4), carrying the item to
                // index 4 while items 2 to 4 move up; a move from 4 to 1 swaps (4,3), (3,2) and
                // (2,1).
                if (fromPosition < toPosition) {
                    for (i in fromPosition until toPosition) {
                        Collections.swap(items, i, i + 1)
                    }
                } else {
                    for (i in fromPosition downTo toPosition + 1) {
                        Collections.swap(items, i, i - 1)
                    }
                }
                adapter.notifyItemMoved(fromPosition, toPosition)
                // Saves on every single step of a drag, not only when the drag ends.
                autoSaveAndUpdate()
                return true
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Read when the swipe finishes, because earlier moves may have changed this row's
                // index since it was bound.
                val position = viewHolder.adapterPosition
                val removedItem = items[position]
                items.removeAt(position)
                adapter.notifyItemRemoved(position)
                autoSaveAndUpdate()
                // The Undo action captures the removed text and its index, and puts the item back
                // at that same index with another save and widget refresh.
                com.google.android.material.snackbar.Snackbar.make(rvItems, "Item deleted", com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
                    .setAction("Undo") {
                        items.add(position, removedItem)
                        adapter.notifyItemInserted(position)
                        autoSaveAndUpdate()
                    }.show()
            }
            // Overrides the default drawing without calling super, so this method alone raises the
            // dragged row and moves it with the finger.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val itemView = viewHolder.itemView
                // The tag check makes the lift happen only once per drag. The tag key is the one
                // ItemTouchHelper's default clearView reads, and clearView is not overridden here,
                // so it can restore the saved elevation when the gesture ends.
                if (isCurrentlyActive && itemView.getTag(androidx.recyclerview.R.id.item_touch_helper_previous_elevation) == null) {
                    val originalElevation = ViewCompat.getElevation(itemView)
                    var maxElevation = 0f
                    for (i in 0 until recyclerView.childCount) {
                        val child = recyclerView.getChildAt(i)
                        if (child != itemView && ViewCompat.getElevation(child) > maxElevation) {
                            maxElevation = ViewCompat.getElevation(child)
                        }
                    }
                    // Puts the dragged row just above its highest sibling. Example: siblings at 2f
                    // and 4f give 5f.
                    ViewCompat.setElevation(itemView, maxElevation + 1f)
                    itemView.setTag(androidx.recyclerview.R.id.item_touch_helper_previous_elevation, originalElevation)
                }
                // Both offsets are applied as they come, so swipes slide sideways and drags follow
                // the finger up and down.
                itemView.translationX = dX
                itemView.translationY = dY
            }
        })
        itemTouchHelper.attachToRecyclerView(rvItems)
        fabAdd.setOnClickListener { showAddEditDialog() }
        toolbar.setNavigationOnClickListener { finish() }

        // Only the clipboard kind gets a Paste action, always shown in the toolbar.
        if (configType == ConfigType.CLIPBOARD) {
            toolbar.menu.add("Paste").setOnMenuItemClickListener {
                pasteAndAddToList()
                true
            }.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: intent action, then the widget_type
     * extra, then the caller's package name, then the widget's provider class. Anything unmatched
     * ends as CLIPBOARD.
     */
    private fun determineConfigType(appWidgetId: Int): ConfigType {
        if (intent.action == "com.evviro.i.widgets.pack.CONFIG_CLIPBOARD") {
            return ConfigType.CLIPBOARD
        }
        if (intent.action == "com.evviro.i.widgets.pack.CONFIG_REMINDERS") {
            return ConfigType.REMINDERS
        }
        if (intent.action == "com.evviro.i.widgets.pack.CONFIG_REMINDERS2") {
            return ConfigType.REMINDERS2
        }
        if (intent.action == "com.evviro.i.widgets.pack.CONFIG_BROWSER1") {
            return ConfigType.BROWSER1
        }
        if (intent.getStringExtra("widget_type") == "clipboard") {
            return ConfigType.CLIPBOARD
        }
        if (intent.getStringExtra("widget_type") == "reminders") {
            return ConfigType.REMINDERS
        }
        if (intent.getStringExtra("widget_type") == "reminders2") {
            return ConfigType.REMINDERS2
        }
        if (intent.getStringExtra("widget_type") == "browser1") {
            return ConfigType.BROWSER1
        }
        if (intent.getStringExtra("widget_type") == "todo") {
            return ConfigType.TODO
        }
        if (intent.getStringExtra("widget_type") == "notes") {
            return ConfigType.NOTES
        }
        // callingActivity is non-null only when this screen was started for a result. Only
        // clipboard, reminders and browser kinds can be picked at this step.
        val callingActivity = callingActivity
        if (callingActivity?.packageName?.contains("clipboard", ignoreCase = true) == true) {
            return ConfigType.CLIPBOARD
        }
        if (callingActivity?.packageName?.contains("reminders", ignoreCase = true) == true) {
            return ConfigType.REMINDERS
        }
        if (callingActivity?.packageName?.contains("browser", ignoreCase = true) == true) {
            return ConfigType.BROWSER1
        }

        val appWidgetManager = AppWidgetManager.getInstance(this)
        val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
        // A missing provider info maps to an empty name, which falls to the else branch and gives
        // CLIPBOARD.
        return when (appWidgetInfo?.provider?.className ?: "") {
            Clipboard::class.java.name -> ConfigType.CLIPBOARD
            Reminders1::class.java.name -> ConfigType.REMINDERS
            Reminders2::class.java.name -> ConfigType.REMINDERS2
            Bookmark1::class.java.name -> ConfigType.BROWSER1
            else -> ConfigType.CLIPBOARD
        }
    }

    private fun setupUI() {
        when (configType) {
            ConfigType.CLIPBOARD -> {
                toolbar.title = "Edit Clipboard List"
            }
            ConfigType.REMINDERS -> {
                toolbar.title = "Edit Reminders"
            }
            ConfigType.REMINDERS2 -> {
                toolbar.title = "Edit Reminders 2"
            }
            ConfigType.BROWSER1 -> {
                toolbar.title = "Edit Reading List"
            }
            ConfigType.TODO -> {
                toolbar.title = "Edit Todo List"
            }
            ConfigType.NOTES -> {
                toolbar.title = "Edit Notes List"
            }
            else -> {
                toolbar.title = "Edit List"
            }
        }
    }

    /**
     * Each kind reads from its own prefs file and key, ending in the widget id. The same names
     * must appear in saveItems, or saved edits won't load back.
     */
    private fun loadItems() {
        when (configType) {
            ConfigType.CLIPBOARD -> {
                val prefs = getSharedPreferences("ClipboardWidgetPrefs", MODE_PRIVATE)
                loadFromString(prefs.getString("clipboard_items_$appWidgetId", null), Clipboard.DEFAULT_CLIPBOARD_ITEMS)
            }
            ConfigType.REMINDERS -> {
                val prefs = getSharedPreferences("RemindersWidgetPrefs", MODE_PRIVATE)
                loadFromString(prefs.getString("reminders_items_$appWidgetId", null), Reminders1.DEFAULT_REMINDERS_ITEMS)
            }
            ConfigType.REMINDERS2 -> {
                val prefs = getSharedPreferences("RemindersWidget2Prefs", MODE_PRIVATE)
                // Uses the same key prefix as REMINDERS, but the two are kept apart by their
                // different prefs files.
                loadFromString(prefs.getString("reminders_items_$appWidgetId", null), Reminders2.DEFAULT_REMINDERS_ITEMS)
            }
            ConfigType.BROWSER1 -> {
                val prefs = getSharedPreferences("BrowserWidget1Prefs", MODE_PRIVATE)
                loadFromString(prefs.getString("browser_items_$appWidgetId", null), Bookmark1.DEFAULT_BROWSER_ITEMS)
            }
            ConfigType.TODO -> {
                val prefs = getSharedPreferences("TodoWidgetPrefs", MODE_PRIVATE)
                loadFromString(prefs.getString("todo_items_$appWidgetId", null), listOf("Task 1", "Task 2", "Task 3"))
            }
            ConfigType.NOTES -> {
                val prefs = getSharedPreferences("NotesWidgetPrefs", MODE_PRIVATE)
                loadFromString(prefs.getString("notes_items_$appWidgetId", null), listOf("Note 1", "Note 2"))
            }
        }
    }

    /**
     * Only a missing key (null) loads the defaults. A stored value, even one with no non-empty
     * pieces, replaces them, so a list the user emptied stays empty.
     */
    private fun loadFromString(itemsString: String?, defaultList: List<String>) {
        items.clear()
        if (itemsString != null) {
            // Empty pieces are dropped, so they never show as blank rows.
            items.addAll(WidgetListUtils.splitItems(itemsString).filter { it.isNotEmpty() })
        } else {
            items.addAll(defaultList)
        }
    }

    /**
     * A null position means add mode; otherwise it is the index of the row to edit, taken from the
     * adapter's click callback.
     */
    private fun showAddEditDialog(position: Int? = null) {
        val isEditMode = position != null
        val title = if (isEditMode) "Edit Item" else "Add New Item"
        val positiveButton = if (isEditMode) "Save" else "Add"
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_edit_item, null)
        val etItemText = dialogView.findViewById<TextInputEditText>(R.id.et_item_text)
        if (isEditMode) {
            etItemText.setText(items[position!!])
        }
        if (configType == ConfigType.BROWSER1) {
            // Only a hint: the URL is checked when the positive button is pressed.
            etItemText.hint = "https://example.com"
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setView(dialogView)
            .setPositiveButton(positiveButton) { _, _ ->
                val itemText = etItemText.text.toString().trim()
                // Text that is empty after trimming is ignored without a message, and nothing is
                // saved.
                if (itemText.isNotEmpty()) {
                    // For the reading list, an invalid URL shows a toast and returns before items
                    // is changed.
                    if (configType == ConfigType.BROWSER1 && !isValidUrl(itemText)) {
                        Toast.makeText(this, "Please enter a valid URL", Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    }
                    if (isEditMode) {
                        items[position!!] = itemText
                        adapter.notifyItemChanged(position)
                    } else {
                        items.add(itemText)
                        // New items always go at the end of the list. Only additions, not edits,
                        // are copied to the system clipboard, and only for the clipboard kind.
                        adapter.notifyItemInserted(items.size - 1)
                        // Copy new item to clipboard
                        if (configType == ConfigType.CLIPBOARD) {
                            copyTextToClipboard(itemText)
                        }
                    }
                    autoSaveAndUpdate()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun isValidUrl(urlString: String): Boolean {
        return try {
            val uri = URI(urlString)
            uri.scheme?.let { it.equals("http", ignoreCase = true) || it.equals("https", ignoreCase = true) } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Any failure is logged and shown as a toast, so adding the item still succeeds.
     */
    private fun copyTextToClipboard(text: String) {
        try {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = android.content.ClipData.newPlainText("Clipboard Widget", text)
            clipboard.setPrimaryClip(clip)
        } catch (e: Exception) {
            Log.e("GenericListConfig", "Error copying to clipboard: ${e.message}")
            Toast.makeText(this, "Error copying to clipboard", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads only the first item of the current primary clip and appends its trimmed text as a new
     * row, then saves and scrolls to it.
     */
    private fun pasteAndAddToList() {
        try {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                val item = clip.getItemAt(0)
                // The text can be null, such as for a clip holding only a URI or intent; that case
                // shows the same empty message as having no clip.
                val rawText = item.text
                if (!rawText.isNullOrEmpty()) {
                    val text = rawText.toString().trim()
                    // Text made only of whitespace is dropped after trimming, and no toast is
                    // shown.
                    if (text.isNotEmpty()) {
                        items.add(text)
                        adapter.notifyItemInserted(items.size - 1)
                        autoSaveAndUpdate()
                        Toast.makeText(this, "Added from clipboard", Toast.LENGTH_SHORT).show()
                        rvItems.scrollToPosition(items.size - 1)
                    }
                } else {
                    Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show()
            }
        } catch (e: SecurityException) {
            Toast.makeText(this, "Cannot access clipboard. Please paste manually.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Error accessing clipboard", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called after each change to the list: it saves first, so the widget refresh that follows
     * reads the new data.
     */
    private fun autoSaveAndUpdate() {
        saveItems()
        val appWidgetManager = AppWidgetManager.getInstance(this)
        when (configType) {
            ConfigType.CLIPBOARD -> {
                Clipboard.updateAppWidget(this, appWidgetManager, appWidgetId)
                val intentClip = Intent(this, Clipboard::class.java)
                intentClip.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                intentClip.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                sendBroadcast(intentClip)
            }
            ConfigType.REMINDERS -> {
                Reminders1.updateAppWidget(this, appWidgetManager, appWidgetId)
                val intentRem = Intent(this, Reminders1::class.java)
                intentRem.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                intentRem.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                sendBroadcast(intentRem)
            }
            ConfigType.REMINDERS2 -> {
                Reminders2.updateAppWidget(this, appWidgetManager, appWidgetId)
                val intentRem2 = Intent(this, Reminders2::class.java)
                intentRem2.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                intentRem2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                sendBroadcast(intentRem2)
            }
            ConfigType.BROWSER1 -> {
                Bookmark1.updateAppWidget(this, appWidgetManager, appWidgetId)
                val intentBrowser = Intent(this, Bookmark1::class.java)
                intentBrowser.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                intentBrowser.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                sendBroadcast(intentBrowser)
            }
            else -> {
            }
        }
    }

    private fun saveItems() {
        // joinItems must match the splitItems in loadFromString.
        val itemsString = WidgetListUtils.joinItems(items)
        // Logs only the count, not the item text.
        Log.d("GenericListConfig", "Saving items for widget $appWidgetId, configType: $configType, items: ${items.size}")
        // apply() queues the write asynchronously, so a read made at once from the same
        // SharedPreferences object still sees the new value.
        when (configType) {
            ConfigType.CLIPBOARD -> {
                getSharedPreferences("ClipboardWidgetPrefs", MODE_PRIVATE)
                    .edit()
                    .putString("clipboard_items_$appWidgetId", itemsString)
                    .apply()
            }
            ConfigType.REMINDERS -> {
                getSharedPreferences("RemindersWidgetPrefs", MODE_PRIVATE)
                    .edit()
                    .putString("reminders_items_$appWidgetId", itemsString)
                    .apply()
            }
            ConfigType.REMINDERS2 -> {
                getSharedPreferences("RemindersWidget2Prefs", MODE_PRIVATE)
                    .edit()
                    .putString("reminders_items_$appWidgetId", itemsString)
                    .apply()
            }
            ConfigType.BROWSER1 -> {
                getSharedPreferences("BrowserWidget1Prefs", MODE_PRIVATE)
                    .edit()
                    .putString("browser_items_$appWidgetId", itemsString)
                    .apply()
            }
            ConfigType.TODO -> {
                getSharedPreferences("TodoWidgetPrefs", MODE_PRIVATE)
                    .edit()
                    .putString("todo_items_$appWidgetId", itemsString)
                    .apply()
            }
            ConfigType.NOTES -> {
                getSharedPreferences("NotesWidgetPrefs", MODE_PRIVATE)
                    .edit()
                    .putString("notes_items_$appWidgetId", itemsString)
                    .apply()
            }
        }
    }

    /**
     * Runs each time the screen leaves the foreground, so the list is saved and the result becomes
     * RESULT_OK with this widget id even if the user never made a change.
     */
    override fun onPause() {
        super.onPause()
        saveItems()
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
    }

    /**
     * Only reads the list it is given; the activity changes it and then calls the matching notify
     * method.
     */
    class GenericListAdapter(
        private val items: List<String>,
        private val onEditClick: (Int) -> Unit
    ) : RecyclerView.Adapter<GenericListAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_generic_config, parent, false)
            return ViewHolder(v)
        }

        /**
         * Each bind replaces both click listeners, so a recycled holder never keeps the listeners
         * of a previous row.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvItemText.text = item
            
            // The index is read from adapterPosition at click time, not from the bound position,
            // because a drag moves rows without binding them again.
            holder.btnEdit.setOnClickListener {
                val pos = holder.adapterPosition
                onEditClick(pos)
            }
            
            // Click on whole item to edit
            holder.itemView.setOnClickListener {
                val pos = holder.adapterPosition
                onEditClick(pos)
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Views are looked up once per holder. A layout without any of these three ids would fail
         * here when the holder is created.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvItemText: TextView = itemView.findViewById(R.id.tv_item_text)
            val ivDragHandle: ImageView = itemView.findViewById(R.id.iv_drag_handle)
            val btnEdit: ImageButton = itemView.findViewById(R.id.btn_edit_item)
        }
    }
}
