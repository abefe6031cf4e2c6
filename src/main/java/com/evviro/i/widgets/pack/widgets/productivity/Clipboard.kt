/*
 * Runs a home-screen widget that keeps a short per-instance list of text snippets in shared
 * preferences and lets the user copy any of them back to the system clipboard. The companion
 * object holds the storage and rendering logic: the list is read, changed (added to or rotated up
 * or down) and saved as one delimited string, and updateAppWidget then rebuilds the whole
 * RemoteViews tree from it. Button taps come back as broadcasts to this same provider, where
 * onReceive changes the list and redraws. The plus button reads the live clipboard and opens
 * GenericConfig when it cannot get text. Every list change must be followed by updateAppWidget,
 * because nothing else redraws the widget.
 */
package com.evviro.i.widgets.pack.widgets.productivity

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetListUtils
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.notes.GenericConfig

class Clipboard : AppWidgetProvider() {

    companion object {
        /**
         * One preferences file is shared by all instances of the widget; each instance's list is
         * stored under KEY_CLIPBOARD_ITEMS followed by its widget id, for example
         * clipboard_items_42.
         */
        const val PREF_NAME = "ClipboardWidgetPrefs"
        const val KEY_CLIPBOARD_ITEMS = "clipboard_items_"

        /**
         * Returned by getClipboardItems only while nothing has been saved for a widget; the first
         * add or rotation saves these entries together with the change, so adding one item to a
         * fresh widget leaves five stored entries.
         */
        val DEFAULT_CLIPBOARD_ITEMS = listOf(
            "Welcome to Clipboard Widget",
            "Copy text, then tap widget to add it",
            "Tap any item to copy it back",
            "Open app first for best results"
        )

        /**
         * The cap is applied only in addClipboardItem; rotating never changes the list's size.
         */
        private const val MAX_ITEMS = 10

        // Action constants
        private const val ACTION_ARROW_UP = "com.evviro.i.widgets.pack.widgets.ACTION_CLIPBOARD_ARROW_UP"
        private const val ACTION_ARROW_DOWN = "com.evviro.i.widgets.pack.widgets.ACTION_CLIPBOARD_ARROW_DOWN"
        private const val ACTION_WIDGET_CLICK = "com.evviro.i.widgets.pack.widgets.ACTION_CLIPBOARD_WIDGET_CLICK"
        private const val ACTION_PLUS = "com.evviro.i.widgets.pack.widgets.ACTION_CLIPBOARD_PLUS"
        private const val ACTION_ITEM_CLICK = "com.evviro.i.widgets.pack.widgets.ACTION_CLIPBOARD_ITEM_CLICK"
        private const val EXTRA_ITEM_TEXT = "item_text"

        /**
         * Renders the word "Clipboard" in the bundled bold font into a bitmap at half of a 140px
         * draw size, and falls back to the system bold typeface if loading the asset throws.
         */
        private fun createTextBitmap(context: Context, color: Int): Bitmap {
            val typeface = try {
                Typeface.createFromAsset(context.assets, "font/mainb.otf")
            } catch (e: Exception) {
                Typeface.DEFAULT_BOLD
            }

            val textPaint = Paint().apply {
                this.typeface = typeface
                textSize = 140f
                this.color = color
                isAntiAlias = true
                isDither = true
                isFilterBitmap = true
                isSubpixelText = true
                textAlign = Paint.Align.LEFT
            }

            val text = "Clipboard"
            val textWidth = textPaint.measureText(text)
            val textBounds = textPaint.fontMetrics
            val textHeight = textBounds.bottom - textBounds.top
            // Height is 1.2 times the font's full line height; for example, if top is -150 and
            // bottom is 40, textHeight is 190 and the bitmap is 228 pixels tall.
            val bitmapHeight = (textHeight * 1.2f).toInt()

            val bitmap = Bitmap.createBitmap(
                textWidth.toInt(),
                bitmapHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // The baseline at textHeight minus bottom equals -top, so the tallest glyphs touch the
            // top edge and the extra 20% of height is left as space below the text; with the
            // numbers above, the baseline is at y = 150.
            canvas.drawText(text, 0f, textHeight - textPaint.fontMetrics.bottom, textPaint)

            // Drawing large and then halving with filtering gives smoother edges; the example
            // bitmap becomes 114 pixels tall and half the measured width.
            val smallerBitmap = Bitmap.createScaledBitmap(
                bitmap,
                (textWidth / 2f).toInt(),
                (bitmapHeight / 2f).toInt(),
                true
            )
            // The full-size bitmap is not used after the scaled copy exists, so it is recycled
            // here to free its memory right away.
            bitmap.recycle()

            return smallerBitmap
        }

        /**
         * Starts GenericConfig as the fallback screen when the plus button cannot read clipboard
         * text; the reason is only logged.
         */
        private fun openHelperActivity(context: Context, appWidgetId: Int, reason: String) {
            android.util.Log.d("ClipboardWidget", "Opening helper activity. Reason: $reason")

            try {
                val intent = Intent(context, GenericConfig::class.java).apply {
                    action = "com.evviro.i.widgets.pack.CONFIG_CLIPBOARD"
                    // NEW_TASK is needed because this runs from a broadcast receiver's context,
                    // not from an activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra("widget_type", "clipboard")
                }
                context.startActivity(intent)
                android.util.Log.d("ClipboardWidget", "Helper activity started successfully")
            } catch (e: Exception) {
                // Failure is logged and swallowed, so the rest of the onReceive branch that called
                // this still completes.
                android.util.Log.e("ClipboardWidget", "Failed to start helper activity: ${e.message}")
            }
        }

        private fun setupArrowButtonIntents(context: Context, views: RemoteViews, appWidgetId: Int) {
            // Up arrow
            val upIntent = Intent(context, Clipboard::class.java).apply {
                action = ACTION_ARROW_UP
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // Offsetting the widget id by 1000, 2000 and 3000 gives each of a widget's three
            // buttons its own request code. FLAG_UPDATE_CURRENT refreshes the extras each time the
            // views are rebuilt.
            val upPendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId + 1000,
                upIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.btn_arrow_up, upPendingIntent)

            // Down arrow
            val downIntent = Intent(context, Clipboard::class.java).apply {
                action = ACTION_ARROW_DOWN
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            val downPendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId + 2000,
                downIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.btn_arrow_down, downPendingIntent)

            // Plus button
            val plusIntent = Intent(context, Clipboard::class.java).apply {
                action = ACTION_PLUS
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            val plusPendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId + 3000,
                plusIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.btn_plus, plusPendingIntent)
        }

        /**
         * Moves an existing copy of the text to the front instead of adding a duplicate. Example:
         * with ten stored items, a new text makes eleven, and the oldest (last) one is dropped;
         * re-adding an item already in the list only moves it to the front, so the size stays at
         * ten.
         */
        fun addClipboardItem(context: Context, appWidgetId: Int, newItem: String) {
            val currentItems = getClipboardItems(context, appWidgetId).toMutableList()
            currentItems.remove(newItem) // Remove if exists
            currentItems.add(0, newItem) // Add to start

            if (currentItems.size > MAX_ITEMS) {
                currentItems.removeAt(currentItems.size - 1)
            }

            saveClipboardItems(context, appWidgetId, currentItems)
        }

        /**
         * The label passed to newPlainText is a description shown by the system; only the text
         * itself is what gets pasted.
         */
        fun copyTextToClipboard(context: Context, text: String) {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Clipboard Widget", text)
            clipboardManager.setPrimaryClip(clip)
        }

        /**
         * A missing key means the widget has never saved a list, which is the only case that
         * yields the defaults.
         */
        fun getClipboardItems(context: Context, appWidgetId: Int): List<String> {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val saved = prefs.getString("$KEY_CLIPBOARD_ITEMS$appWidgetId", null)
            return if (saved != null) {
                // Empty segments are dropped, so a saved empty list (an empty string) reads back
                // as an empty list rather than the defaults.
                WidgetListUtils.splitItems(saved).filter { it.isNotEmpty() }
            } else {
                DEFAULT_CLIPBOARD_ITEMS
            }
        }

        /**
         * Rotates the list one step toward the top: [A, B, C] becomes [B, C, A]. Lists of zero or
         * one item are left unsaved because rotating them changes nothing.
         */
        fun reorderItemsDown(context: Context, appWidgetId: Int) {
            val items = getClipboardItems(context, appWidgetId).toMutableList()
            if (items.size > 1) {
                val first = items.removeAt(0)
                items.add(first)
                saveClipboardItems(context, appWidgetId, items)
            }
        }

        /**
         * Rotates the opposite way: [A, B, C] becomes [C, A, B].
         */
        fun reorderItemsUp(context: Context, appWidgetId: Int) {
            val items = getClipboardItems(context, appWidgetId).toMutableList()
            if (items.size > 1) {
                val last = items.removeAt(items.size - 1)
                items.add(0, last)
                saveClipboardItems(context, appWidgetId, items)
            }
        }

        /**
         * Overwrites the widget's whole stored list with the items as WidgetListUtils joins them,
         * the form getClipboardItems reads.
         */
        fun saveClipboardItems(context: Context, appWidgetId: Int, items: List<String>) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            prefs.edit {
                putString("$KEY_CLIPBOARD_ITEMS$appWidgetId", WidgetListUtils.joinItems(items))
            }
        }

        /**
         * Rebuilds every view from scratch on each call: aspect ratio, title bitmap, one row per
         * stored item, and all click targets. The result is then pushed in a single
         * updateAppWidget call, so any setup added later must come before that final line.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val layoutId = R.layout.widget_clipboard

            val views = RemoteViews(context.packageName, layoutId)

            // Apply user-selected aspect ratio
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId,
                R.id.widget_root, WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1
            )

            // Create and set title bitmap
            val textColor = ContextCompat.getColor(context, R.color.widget_text)
            val titleBitmap = createTextBitmap(context, textColor)
            views.setImageViewBitmap(R.id.iv_clipboard_title, titleBitmap)

            // Hide the TextView since we're using bitmap
            views.setViewVisibility(R.id.tv_clipboard_title, View.GONE)

            // Update clipboard items
            val items = getClipboardItems(context, appWidgetId)
            // Clearing the container first keeps rows from piling up, because RemoteViews addView
            // calls are applied on top of the container's existing children.
            views.removeAllViews(R.id.clipboard_items_container)
            items.forEach { item ->
                val itemViews = RemoteViews(context.packageName, R.layout.clipboard_item)
                itemViews.setTextViewText(R.id.tv_clipboard_text, item)

                val itemIntent = Intent(context, Clipboard::class.java).apply {
                    action = ACTION_ITEM_CLICK
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    // The row's own text travels in the extra, so a tap copies exactly what that
                    // row showed when it was rendered, whatever order the list has now.
                    putExtra(EXTRA_ITEM_TEXT, item)
                }
                val itemPendingIntent = PendingIntent.getBroadcast(
                    context,
                    item.hashCode(),
                    itemIntent,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                itemViews.setOnClickPendingIntent(R.id.clipboard_item_root, itemPendingIntent)

                views.addView(R.id.clipboard_items_container, itemViews)
            }

            // Content click - configure
            val configIntent = Intent(context, GenericConfig::class.java).apply {
                action = "com.evviro.i.widgets.pack.CONFIG_CLIPBOARD"
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra("widget_type", "clipboard")
            }
            // Tapping the widget body opens GenericConfig directly as an activity, using the
            // widget id as its request code.
            val configPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                configIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_layout_root, configPendingIntent)

            // Arrow button intents
            setupArrowButtonIntents(context, views, appWidgetId)

            // Nothing drawn above reaches the home screen until this call.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Pending ratio preferences are applied for the whole batch before any widget in it is
     * redrawn.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Size or option changes trigger a full redraw so the aspect-ratio handling runs again
        // with the new options.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Removes both the ratio settings and the stored item list for each deleted widget, with all
     * preference removals committed in one edit.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit {
            appWidgetIds.forEach { appWidgetId ->
                remove("$KEY_CLIPBOARD_ITEMS$appWidgetId")
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling the superclass first lets it dispatch the standard widget broadcasts to
        // onUpdate, onDeleted and the other callbacks; the custom actions below are then handled
        // on top.
        super.onReceive(context, intent)

        // Intents without the extra get INVALID_APPWIDGET_ID, and the branches that check for it
        // do nothing.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        when (intent.action) {
            ACTION_ARROW_UP -> {
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    reorderItemsUp(context, appWidgetId)
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
            ACTION_ARROW_DOWN -> {
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    reorderItemsDown(context, appWidgetId)
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
            ACTION_PLUS -> {
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    try {
                        val clipboardManager =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clipData = clipboardManager.primaryClip

                        if (clipData != null && clipData.itemCount > 0) {
                            // Only the first clip item is read; a non-text clip has null text,
                            // which becomes an empty string and takes the helper-activity branch.
                            val clipText = clipData.getItemAt(0).text?.toString() ?: ""
                            if (clipText.isNotEmpty()) {
                                addClipboardItem(context, appWidgetId, clipText)
                                val appWidgetManager = AppWidgetManager.getInstance(context)
                                updateAppWidget(context, appWidgetManager, appWidgetId)
                                android.util.Log.d("ClipboardWidget", "Successfully added clipboard text via plus: $clipText")
                            } else {
                                android.util.Log.d("ClipboardWidget", "Clipboard is empty")
                                // Open helper activity
                                openHelperActivity(context, appWidgetId, "Clipboard is empty")
                            }
                        } else {
                            android.util.Log.d("ClipboardWidget", "No clipboard data available")
                            // Open helper activity
                            openHelperActivity(context, appWidgetId, "No clipboard data available")
                        }
                    } catch (e: SecurityException) {
                        // When clipboard reading is refused, a guidance message is stored as an
                        // ordinary list item, the widget is redrawn to show it, and the helper
                        // screen is opened.
                        android.util.Log.w("ClipboardWidget", "Clipboard access denied: ${e.message}")
                        // Update widget with helpful message
                        addClipboardItem(context, appWidgetId, "Open app first, then copy text and tap +")
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        updateAppWidget(context, appWidgetManager, appWidgetId)

                        // Open helper activity
                        openHelperActivity(context, appWidgetId, "SecurityException: ${e.message}")
                    } catch (e: Exception) {
                        // Any other failure follows the same path as a refusal but stores a
                        // different message item.
                        android.util.Log.e("ClipboardWidget", "Error accessing clipboard: ${e.message}")
                        // Update widget with error message
                        addClipboardItem(context, appWidgetId, "Error accessing clipboard - use helper")
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        updateAppWidget(context, appWidgetManager, appWidgetId)

                        // Open helper activity
                        openHelperActivity(context, appWidgetId, "Exception: ${e.message}")
                    }
                }
            }
            ACTION_ITEM_CLICK -> {
                // This branch never checks the widget id; only the text extra is needed to copy.
                val itemText = intent.getStringExtra(EXTRA_ITEM_TEXT)
                if (itemText != null) {
                    copyTextToClipboard(context, itemText)
                }
            }
            ACTION_WIDGET_CLICK -> {
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // Builds the same GenericConfig intent as the body-click PendingIntent, but
                    // starts it from the receiver, which requires FLAG_ACTIVITY_NEW_TASK.
                    val configIntent = Intent(context, GenericConfig::class.java).apply {
                        action = "com.evviro.i.widgets.pack.CONFIG_CLIPBOARD"
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                        putExtra("widget_type", "clipboard")
                    }
                    context.startActivity(configIntent)
                }
            }
        }
    }
}
