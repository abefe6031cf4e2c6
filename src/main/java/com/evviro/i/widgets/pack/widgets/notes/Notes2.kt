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

class Notes2 : AppWidgetProvider() {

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
     * Ratios are applied before rendering so updateAppWidget picks them up.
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
        const val PREF_NAME = "NotesWidget8"
        const val KEY_NOTES_ITEMS = "notes_items_"
        private const val MAX_ITEMS = 8

        // Default notes items
        val DEFAULT_NOTES_ITEMS = listOf(
            "Welcome to Notes Widget",
            "Tap to edit your notes",
            "Each line shows 1 Note"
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
                // A missing or unreadable font asset throws. Falling back to the default face
                // keeps the update going.
                Typeface.createFromAsset(context.assets, "font/mainb.otf")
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
            // An empty or blank string gives an empty Rect. The max(1, …) below keeps createBitmap
            // from throwing on a zero dimension.
            paint.getTextBounds(text, 0, text.length, bounds)

            // Create bitmap
            val bitmap = Bitmap.createBitmap(
                Math.max(1, bounds.width()),
                Math.max(1, bounds.height()),
                Bitmap.Config.ARGB_8888
            )

            // Draw text
            val canvas = Canvas(bitmap)
            // The glyph box is shifted to the origin. top is negative above the baseline, so top =
            // -30 puts the baseline at y = 30.
            canvas.drawText(
                text,
                -bounds.left.toFloat(),
                -bounds.top.toFloat(),
                paint
            )

            return bitmap
        }

        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            Log.d("NotesWidget8", "updateAppWidget called for widget ID: $appWidgetId")
            // No default ratio is passed here, unlike Notes1. The layout is shared with Notes1,
            // but the data comes from the NotesWidget8 preferences.
            val views = RemoteViews(context.packageName, R.layout.notes1_layout)

            // Apply user-selected aspect ratio
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root
            )

            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

            // Set title using bitmap rendering
            val title = prefs.getString("widget_title_$appWidgetId", "Notes")
            // getString is typed nullable, hence the elvis. 42 and 40 are pixel sizes and do not
            // scale with density.
            val titleBitmap = createTextBitmap(context, title ?: "Notes", 42)
            views.setImageViewBitmap(R.id.notes_title_image, titleBitmap)

            // Get notes items (content only)
            val notesItems = getNotesItems(context, appWidgetId)
            Log.d("NotesWidget8", "Retrieved notes items for widget $appWidgetId: $notesItems")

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
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra("note_index", index)
                }
                // Extras do not distinguish PendingIntents, so each item needs its own request
                // code or FLAG_UPDATE_CURRENT would point every item at the last index. Widget 7,
                // item 2 gives 7002. This holds while indexes stay under 1000 and appWidgetId *
                // 1000 fits in an Int.
                val clickPendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId * 1000 + index,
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
            // Request code appWidgetId cannot collide with the item codes, since PendingIntent
            // identity includes the target component.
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

            // JSON wins only with at least one non-empty content. An empty array, all-empty
            // entries or a parse error fall back to the pipe key, discarding anything collected
            // before the error.
            if (notesListJson != null) {
                try {
                    val jsonArray = org.json.JSONArray(notesListJson)
                    val items = mutableListOf<String>()

                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val content = jsonObject.optString("content", "")
                        if (content.isNotEmpty()) {
                            // Only use content, ignore title for Notes2
                            items.add(content)
                        }
                    }

                    if (items.isNotEmpty()) {
                        Log.d("NotesWidget8", "Loaded ${items.size} notes from JSON format (content only)")
                        return items
                    }
                } catch (e: Exception) {
                    Log.e("NotesWidget8", "Error parsing notes JSON", e)
                }
            }

            // Fallback to pipe-separated format
            val key = KEY_NOTES_ITEMS + appWidgetId
            val itemsString = prefs.getString(key, null)

            Log.d("NotesWidget8", "Reading notes items for widget $appWidgetId, key: $key, value: $itemsString")

            return if (itemsString != null) {
                // "a||b|" reads as [a, b]. An empty stored string gives an empty list, not the
                // defaults, and a note containing "|" splits into several items.
                val parsed = itemsString.split("|").filter { it.isNotEmpty() }
                Log.d("NotesWidget8", "Parsed items: $parsed")
                parsed
            } else {
                Log.d("NotesWidget8", "No saved items found, using default items: $DEFAULT_NOTES_ITEMS")
                DEFAULT_NOTES_ITEMS
            }
        }

        // Save notes items to SharedPreferences in pipe-separated format
        fun saveNotesItems(context: Context, appWidgetId: Int, items: List<String>) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val key = KEY_NOTES_ITEMS + appWidgetId
            // The JSON key is left untouched. If it still has non-empty content, reads keep
            // preferring it over this value.
            prefs.edit().putString(key, items.joinToString("|")).apply()
        }
    }
}
