/*
 * Renders a reminders home-screen widget as a red title, a count of open items and one row per
 * item, with each text drawn into a bitmap beside a ring-shaped checkbox icon. The item list and
 * the set of completed row indices live in one SharedPreferences file, under keys suffixed with
 * the widget id. Tapping a row sends a TOGGLE_REMINDER broadcast back to this provider: onReceive
 * flips that index in the completed set, then calls updateAppWidget to redraw the whole widget.
 * Tapping the header opens RemindersConfig, and onUpdate and size changes also re-render through
 * updateAppWidget.
 */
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
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetListUtils
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import kotlin.math.max

/**
 * Acts both as the broadcast receiver for widget events and, through its companion, as the store
 * and renderer for reminder data.
 */
class Reminders1 : AppWidgetProvider() {

    companion object {
        /**
         * One preferences file serves every widget instance, so all per-widget data must be keyed
         * by appending the widget id to these prefixes.
         */
        const val PREF_NAME = "RemindersWidgetPrefs"
        const val KEY_REMINDERS_ITEMS = "reminders_items_"
        /**
         * For widget 7 the keys are "reminders_items_7" and "reminders_completed_7", and the
         * completed value is a comma-joined index list such as "0,2".
         */
        const val KEY_REMINDERS_COMPLETED = "reminders_completed_"

        // Maximum number of items
        private const val MAX_ITEMS = 8

        // Default items when nothing has been saved yet
        val DEFAULT_REMINDERS_ITEMS = listOf(
            "Pick up arts & crafts supplies",
            "Send cookie recipe to mom",
            "Book club preparation"
        )

        // Shared helper to render text to a bitmap with optional ellipsis and strike-through line.
        private fun createTextBitmap(
            context: Context,
            text: String,
            textSizeSp: Int,
            textColor: Int,
            maxWidthPx: Int = 0,
            underline: Boolean = false
        ): Bitmap {
            // The asset font is loaded on every call, and the platform default typeface is used if
            // createFromAsset throws.
            val typeface = try {
                Typeface.createFromAsset(context.assets, "font/mainm.ttf")
            } catch (e: Exception) {
                Typeface.DEFAULT
            }

            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                    // The value is given to the paint as a raw pixel size, with no sp or density
                    // conversion, so 42 means 42 px.
                    this.textSize = textSizeSp.toFloat()
                this.color = textColor
                isSubpixelText = true
                isFilterBitmap = true
            }

            // Apply ellipsizing if needed
            val contentStr = if (maxWidthPx > 0) {
                // With a positive width, text that does not fit is cut at the end and an ellipsis
                // is added; a width of 0 keeps the whole string.
                TextUtils.ellipsize(text, paint, maxWidthPx.toFloat(), TextUtils.TruncateAt.END).toString()
            } else text

            // The bitmap is sized to the ink bounds of the final string, not its advance width, so
            // there is no empty margin around the glyphs.
            val bounds = Rect()
            paint.getTextBounds(contentStr, 0, contentStr.length, bounds)
            // For an empty or whitespace-only string the bounds are empty, so the advance width
            // and font metrics are used instead.
            val measuredWidth = if (bounds.width() > 0) bounds.width() else paint.measureText(contentStr).toInt()
            val width = max(1, measuredWidth)
            val measuredHeight = if (bounds.height() > 0) bounds.height() else (paint.fontMetrics.bottom - paint.fontMetrics.top).toInt()
            // Both sizes are held at 1 or more because Bitmap.createBitmap rejects a zero width or
            // height.
            val height = max(1, measuredHeight)

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Draw text aligned using bounds offsets so glyphs are fully visible
            canvas.drawText(contentStr, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

            // The line runs through the vertical middle of the bitmap, so it reads as a
            // strike-through rather than an underline.
            if (underline) {
                val underlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // Keeps the RGB of the text colour but sets alpha to 0xCC, so the line is
                    // slightly see-through.
                    this.color = (0xCC shl 24) or (textColor and 0x00FFFFFF)
                    strokeWidth = dpToPx(context, 2.5f).toFloat()
                    style = Paint.Style.STROKE
                }
                canvas.drawLine(0f, (height / 2f), width.toFloat(), (height / 2f), underlinePaint)
            }

            return bitmap
        }

        // Shared dp->px helper
        private fun dpToPx(context: Context, dp: Float): Int {
            // applyDimension returns a float and toInt truncates it, for example 12 dp at density
            // 2.75 gives 33 px.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
        }

        fun getRemindersItems(context: Context, appWidgetId: Int): List<String> {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val key = "$KEY_REMINDERS_ITEMS$appWidgetId"
            val itemsString = prefs.getString(key, null)
            
            // If no saved data exists, use default items
            // If data exists (even empty string), use it
            android.util.Log.d("RemindersWidget", "Reading reminders items for widget $appWidgetId, key: $key, value: $itemsString")
            
            // A missing key (null) means nothing was ever saved, so the defaults apply. A saved
            // string, even an empty one, is split by WidgetListUtils and blank entries are
            // dropped.
            val items = if (itemsString != null) {
                // A saved empty list yields no items, not the defaults.
                val parsedItems = WidgetListUtils.splitItems(itemsString).filter { it.isNotEmpty() }
                android.util.Log.d("RemindersWidget", "Parsed items: $parsedItems")
                parsedItems
            } else {
                android.util.Log.d("RemindersWidget", "No saved items found, using default items: $DEFAULT_REMINDERS_ITEMS")
                DEFAULT_REMINDERS_ITEMS
            }
            
            return items
        }

        /**
         * Overwrites the whole list for this widget. apply() writes in the background, and a later
         * read in this process already sees the new value.
         */
        fun saveRemindersItems(context: Context, appWidgetId: Int, items: List<String>) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putString("$KEY_REMINDERS_ITEMS$appWidgetId", WidgetListUtils.joinItems(items))
                .apply()
        }

        fun getCompletedItems(context: Context, appWidgetId: Int): Set<Int> {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val key = "$KEY_REMINDERS_COMPLETED$appWidgetId"
            val completedString = prefs.getString(key, null)
            return if (completedString != null) {
                // Empty pieces are filtered out, so a stored "" gives an empty set.
                completedString.split(",").filter { it.isNotEmpty() }.map { it.toInt() }.toSet()
            } else {
                emptySet()
            }
        }

        /**
         * Reads, flips and writes back, for example {0,2} with index 2 becomes {0}, stored as "0".
         * A fully cleared set is stored as "" rather than removed.
         */
        fun toggleReminderCompletion(context: Context, appWidgetId: Int, itemIndex: Int) {
            val currentCompleted = getCompletedItems(context, appWidgetId).toMutableSet()

            if (currentCompleted.contains(itemIndex)) {
                currentCompleted.remove(itemIndex)
            } else {
                currentCompleted.add(itemIndex)
            }

            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val key = "$KEY_REMINDERS_COMPLETED$appWidgetId"
            prefs.edit()
                .putString(key, currentCompleted.joinToString(","))
                .apply()
        }

        /**
         * Builds a fresh RemoteViews tree on each call and replaces the widget's whole layout,
         * which is why any state change must go through here to show up.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            android.util.Log.d("RemindersWidget", "updateAppWidget called for widget ID: $appWidgetId")
            
            val views = RemoteViews(context.packageName, R.layout.widget_reminders)
            
            // Apply ratio if set
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            
            // Set the title image
            views.setImageViewBitmap(
                R.id.reminders_title_image,
                createTextBitmap(context, "Reminders", 42, 0xFFFF4539.toInt())
            )

            // Load items
            val allItems = getRemindersItems(context, appWidgetId)
            android.util.Log.d("RemindersWidget", "Retrieved reminders items for widget $appWidgetId: $allItems")
            
            // The open count below is list size minus completed count, for example 3 items with
            // {1} completed shows "2".
            val completedItems = getCompletedItems(context, appWidgetId)

            // Calculate incomplete count
            val incompleteCount = allItems.size - completedItems.size

            // Update the count image
            val countBitmap = createTextBitmap(context, incompleteCount.toString(), 36, 0xFFFFFFFF.toInt())
            // The count is drawn in white as a bitmap, in the same way as the title.
            views.setImageViewBitmap(R.id.reminders_count_image, countBitmap)

            // Clear existing item views
            views.removeAllViews(R.id.reminders_content)

            // Calculate an appropriate maximum width (in px) for text based on provided widget size options.
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // A missing option bundle or a 0 min width makes the calculation assume a 200 dp wide
            // widget.
            val minWidthDp = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) ?: 0
            val widthDpForCalc = if (minWidthDp > 0) minWidthDp.toFloat() else 200f
            val containerWidthPx = dpToPx(context, widthDpForCalc)
            val paddingPx = dpToPx(context, 12f) * 2  // left+right padding in content
            val borderStrokePx = dpToPx(context, 4f) * 2 // left+right stroke
            val checkboxWidth = dpToPx(context, 16f)
            val innerMargin = dpToPx(context, 12f)
            val gapBetween = innerMargin
            // At density 2 with a 200 dp width: 400 minus 48 padding, 16 stroke, 32 checkbox and
            // 24 gap leaves 280 px for the text.
            val maxTextPx = containerWidthPx - paddingPx - borderStrokePx - checkboxWidth - gapBetween

            // Fallback minimal width to avoid extreme narrow ellipsis
            val fallbackMinWidth = dpToPx(context, 80f)
            // The 80 dp floor (160 px at density 2) keeps some text visible on very narrow
            // widgets, even if the row then overflows.
            val finalMaxTextPx = max(maxTextPx, fallbackMinWidth)

            // Add reminder items
            allItems.forEachIndexed { index, item ->
                val itemViews = RemoteViews(context.packageName, R.layout.reminder_item)
                // Completion is matched by position in the list, not by the item's text.
                val isCompleted = completedItems.contains(index)

                // Checkbox icons for the completion state
                val leftBorderDrawable = R.drawable.circular_ring
                // Completed rows use the filled ring and open rows use the plain ring.
                val leftBorderCompletedDrawable = R.drawable.circular_ring_filled

                // Render text into a bitmap with ellipsizing (single call)
                val textBitmap = createTextBitmap(context, item, 40, ContextCompat.getColor(context, R.color.widget_text), finalMaxTextPx, isCompleted)
                // Completed rows get the strike-through line drawn into this bitmap, and the 40 px
                // text is ellipsized to the computed width.
                itemViews.setImageViewBitmap(R.id.iv_reminder_text, textBitmap)

                // Set alpha for completed items
                itemViews.setFloat(R.id.iv_reminder_text, "setAlpha", if (isCompleted) 0.85f else 1.0f)

                // Update checkbox icon
                itemViews.setImageViewResource(R.id.reminder_checkbox,
                    if (isCompleted) leftBorderCompletedDrawable else leftBorderDrawable)

                // Set up click intent for toggling completion
                val toggleIntent = Intent(context, Reminders1::class.java).apply {
                    // This action string must match the check in onReceive, or taps are ignored.
                    action = "com.evviro.i.widgets.pack.TOGGLE_REMINDER"
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra("reminder_index", index)
                }
                // PendingIntents that differ only in extras count as the same, so each row needs
                // its own request code. Otherwise FLAG_UPDATE_CURRENT would make every row carry
                // the last row's index. Widget 5, row 2 gives 5002.
                val togglePendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId * 1000 + index, // Unique request code
                    toggleIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Set click listeners for both checkbox and text
                itemViews.setOnClickPendingIntent(R.id.reminder_checkbox, togglePendingIntent)
                // The checkbox and the text share one PendingIntent, so tapping either one toggles
                // the same row.
                itemViews.setOnClickPendingIntent(R.id.iv_reminder_text, togglePendingIntent)

                // Add the item view to the content
                views.addView(R.id.reminders_content, itemViews)
            }

            // Set up click intent to open the configuration activity
            val configIntent = Intent(context, RemindersConfig::class.java).apply {
                // NEW_TASK is required because the activity is started from a widget rather than
                // from an activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }

            // Using the widget id as the request code keeps each instance's config intent
            // separate, so each one opens with its own widget id.
            val configPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Set click listener for the header area
            views.setOnClickPendingIntent(R.id.reminders_header, configPendingIntent)

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Pending size overrides are applied before the loop so the re-render picks up the new ratio.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending size overrides before re-rendering.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Resizing changes OPTION_APPWIDGET_MIN_WIDTH, so re-rendering recomputes the text width and
     * re-ellipsizes the rows.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Only the ratio preferences of the removed widgets are deleted here.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass call dispatches the standard widget broadcasts such as update, options
        // change and delete. The custom toggle action is then handled below.
        super.onReceive(context, intent)

        if (intent.action == "com.evviro.i.widgets.pack.TOGGLE_REMINDER") {
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            val itemIndex = intent.getIntExtra("reminder_index", -1)

            // Both extras must be present. The defaults, INVALID_APPWIDGET_ID and -1, mark a
            // broadcast that came without them.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && itemIndex >= 0) {
                toggleReminderCompletion(context, appWidgetId, itemIndex)

                // Update the widget
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Redraws right away so the checkbox icon, strike-through and count reflect the
                // toggled state.
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }
}
