package com.evviro.i.widgets.pack.widgets.notes

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Notes1 : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Update widget when options change
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Remove stored ratios for deleted widgets
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Pending ratios are applied first so the updateAppWidget calls below read them.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending ratios
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Update each widget instance
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        const val PREF_NAME = "NotesWidget7"
        const val KEY_NOTES_ITEMS = "notes_items_"
        private const val MAX_ITEMS = 8

        // Default notes items
        val DEFAULT_NOTES_ITEMS = listOf(
            "Welcome to Notes Widget",
            "Tap to edit your notes",
            "Each line shows description only",
            "Titles are ignored"
        )

        /**
         * Create a bitmap from text with high quality settings
         * @param context Context for accessing resources
         * @param text Text to render
         * @param textSize Size of the text in pixels
         * @return Bitmap containing the text
         */
        private fun createTextBitmap(context: Context, text: String, textSize: Int): Bitmap {
            // Load font from assets
            val typeface = try {
                // createFromAsset throws when the font file is missing or unreadable. The default
                // face keeps the widget drawing instead of failing the whole update.
                Typeface.createFromAsset(context.assets, "font/mainm.ttf")
            } catch (e: Exception) {
                Typeface.DEFAULT
            }

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = ContextCompat.getColor(context, R.color.widget_text)
                isSubpixelText = true // Better text rendering
                isFilterBitmap = true // Improve scaling quality
            }

            // Measure text
            val bounds = Rect()
            // Empty or blank text yields an empty Rect. The sizes below are clamped to 1 because
            // createBitmap throws on a zero width or height.
            paint.getTextBounds(text, 0, text.length, bounds)

            // Create bitmap
            val bitmap = Bitmap.createBitmap(
                Math.max(1, bounds.width()),
                Math.max(1, bounds.height()),
                Bitmap.Config.ARGB_8888
            )

            // Draw text
            val canvas = Canvas(bitmap)
            // Drawing at (-left, -top) moves the glyph box to the bitmap origin. top is negative
            // above the baseline, so with top = -30 the baseline lands at y = 30 and ascenders are
            // not clipped.
            canvas.drawText(
                text,
                -bounds.left.toFloat(),
                -bounds.top.toFloat(),
                paint
            )

            return bitmap
        }

        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            Log.d("NotesWidget7", "updateAppWidget called for widget ID: $appWidgetId")
            val views = RemoteViews(context.packageName, R.layout.notes1_layout)

            // Apply user-selected aspect ratio
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.RATIO_2X1
            )

            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

            // Set title using bitmap rendering
            val title = prefs.getString("widget_title_$appWidgetId", "Notes")
            // getString is typed nullable even with a default, hence the elvis. Sizes 42 and 40
            // are raw pixels, so the text does not follow screen density.
            val titleBitmap = createTextBitmap(context, title ?: "Notes", 42)
            views.setImageViewBitmap(R.id.notes_title_image, titleBitmap)

            // Get notes items (content only)
            val notesItems = getNotesItems(context, appWidgetId)
            Log.d("NotesWidget7", "Retrieved notes items for widget $appWidgetId: $notesItems")

            // Clear the layout container to remove old views
            views.removeAllViews(R.id.notes_content)

            // Dynamically populate notes items using notes_item.xml
            notesItems.take(MAX_ITEMS).forEachIndexed { index, noteText ->
                val itemViews = RemoteViews(context.packageName, R.layout.notes_item)

                // Set note text using bitmap rendering
                val itemBitmap = createTextBitmap(context, noteText, 40)
                itemViews.setImageViewBitmap(R.id.iv_notes_text, itemBitmap)

                // Add click handler for this specific item using QuickNoteEditActivity7
                val clickIntent = Intent(context, com.evviro.i.widgets.pack.QuickNoteEditActivity7::class.java).apply {
                    // NEW_TASK is needed to start an activity from a non-Activity context.
                    // CLEAR_TOP finishes anything above an existing QuickNoteEditActivity7 in its
                    // task rather than stacking another on top.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra("note_index", index) // Pass the specific note index
                }
                // Extras are not part of PendingIntent identity. Without a distinct request code
                // per item, FLAG_UPDATE_CURRENT would make every item open the last index. Widget
                // 12, item 3 gives 12003. The codes stay distinct while indexes are below 1000 and
                // appWidgetId * 1000 fits in an Int.
                val clickPendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId * 1000 + index, // Unique request code for each item
                    clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                itemViews.setOnClickPendingIntent(R.id.notes_item_root, clickPendingIntent)

                // Add this item to the layout container
                views.addView(R.id.notes_content, itemViews)
            }

            // Set header click intent to open config (for editing items)
            val configIntent = Intent(context, NotesConfig::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // appWidgetId alone is the request code here. It cannot match an item intent, because
            // PendingIntent identity also compares the target component.
            val configPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.yellow_header_bar, configPendingIntent)

            // Also make the content area open config for editing (if not clicking on an item)
            views.setOnClickPendingIntent(R.id.notes_content, configPendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        // Get notes items from SharedPreferences (JSON format first)
        fun getNotesItems(context: Context, appWidgetId: Int): List<String> {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

            // First, try to read from the notes_list_ JSON format
            val notesListJson = prefs.getString("notes_list_$appWidgetId", null)

            // JSON is used only when it yields at least one non-empty content. An empty array,
            // all-empty entries or a parse error fall through to the pipe format, and items
            // gathered before an error are dropped.
            if (notesListJson != null) {
                try {
                    val jsonArray = org.json.JSONArray(notesListJson)
                    val items = mutableListOf<String>()

                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val content = jsonObject.optString("content", "")
                        if (content.isNotEmpty()) {
                            // Only use content, ignore title for Notes1
                            items.add(content)
                        }
                    }

                    if (items.isNotEmpty()) {
                        Log.d("NotesWidget7", "Loaded ${items.size} notes from JSON format (content only)")
                        return items
                    }
                } catch (e: Exception) {
                    Log.e("NotesWidget7", "Error parsing notes JSON", e)
                }
            }

            // Fallback to pipe-separated format
            val key = KEY_NOTES_ITEMS + appWidgetId
            val itemsString = prefs.getString(key, null)

            Log.d("NotesWidget7", "Reading notes items for widget $appWidgetId, key: $key, value: $itemsString")

            return if (itemsString != null) {
                // Empty segments are dropped, so "a||b|" reads as [a, b]. A stored empty string
                // gives an empty list, not the defaults. A note containing "|" comes back as
                // several items.
                val parsed = itemsString.split("|").filter { it.isNotEmpty() }
                Log.d("NotesWidget7", "Parsed items: $parsed")
                parsed
            } else {
                Log.d("NotesWidget7", "No saved items found, using default items: $DEFAULT_NOTES_ITEMS")
                DEFAULT_NOTES_ITEMS
            }
        }

        // Save notes items to SharedPreferences in pipe-separated format
        fun saveNotesItems(context: Context, appWidgetId: Int, items: List<String>) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val key = KEY_NOTES_ITEMS + appWidgetId
            // Only the pipe key is written. While notes_list_ holds non-empty content,
            // getNotesItems keeps returning that instead.
            prefs.edit().putString(key, items.joinToString("|")).apply()
        }
    }
}
