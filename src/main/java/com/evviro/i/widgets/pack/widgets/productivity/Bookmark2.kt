/*
 * Shows a home-screen widget that lists saved links, each drawn as a title, a URL and an icon, and
 * opens the tapped link in a browser. Each widget's list comes from SharedPreferences: first a
 * JSON notes list written by the config screen, then an older joined string, and only then four
 * built-in URLs. updateAppWidget draws all text into bitmaps with an asset font and pushes a first
 * render with a placeholder icon. It then fetches favicons on an IO coroutine, caches them as PNG
 * files and redraws, while a per-widget generation number keeps a slow redraw from replacing a
 * newer render. Taps on rows come back to onReceive as broadcasts.
 */
package com.evviro.i.widgets.pack.widgets.productivity

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.NotesWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetListUtils
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no instance state; every piece of data and logic sits in the companion, so any instance
 * the system creates to handle a broadcast behaves the same.
 */
class Bookmark2 : AppWidgetProvider() {

    companion object {
        /**
         * Carries a row's URL from its PendingIntent to onReceive.
         */
        private const val EXTRA_ITEM_TEXT = "item_text"
        /**
         * Only addBrowserItem trims lists to this size; lists read back from preferences are shown
         * at whatever length they were saved.
         */
        private const val MAX_ITEMS = 10
        /**
         * Set on each row's broadcast intent; onReceive matches on it to open the URL.
         */
        private const val ACTION_ITEM_CLICK = "com.evviro.i.widgets.pack.widgets.ACTION_BROWSER_ITEM2_CLICK"
        private const val ACTION_WIDGET_CLICK = "com.evviro.i.widgets.pack.widgets.ACTION_BROWSER_WIDGET2_CLICK"
        const val PREF_NAME = "BrowserWidget2Prefs"
        /**
         * The widget id is appended to this prefix, so widget 17 stores its joined list under
         * "browser_items_17".
         */
        const val KEY_BROWSER_ITEMS = "browser_items_"

        /**
         * One counter shared by all widgets, so a generation number is unique across the app and
         * not just within one widget.
         */
        private val renderCounter = java.util.concurrent.atomic.AtomicInteger()
        /**
         * Maps widget id to the generation of its latest render. It is written on the caller's
         * thread and read from IO coroutines, which is why it is a concurrent map.
         */
        private val renderGenerations = java.util.concurrent.ConcurrentHashMap<Int, Int>()

        val DEFAULT_BROWSER_ITEMS = listOf(
            "https://www.google.com",
            "https://play.google.com/store/apps/details?id=com.example.widgets.alpha",
            "https://play.google.com/store/apps/details?id=com.example.widgets.beta",
            "https://play.google.com/store/apps/details?id=com.example.widgets.gamma"
        )
        
        /**
         * Returns the same items in the same order as getBrowserItemsWithTitle, with the titles
         * dropped.
         */
        fun getBrowserItems(context: Context, widgetId: Int): List<String> {
            return getBrowserItemsWithTitle(context, widgetId).map { it.url }
        }
        
        /**
         * title is only display text; url is what gets opened and what identifies the item
         * elsewhere.
         */
        data class BrowserItem(val title: String, val url: String)
        
        /**
         * Takes the first source that yields items: the notes JSON, then the legacy key, then
         * DEFAULT_BROWSER_ITEMS.
         */
        fun getBrowserItemsWithTitle(context: Context, widgetId: Int): List<BrowserItem> {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            
            // Items saved by the notes config screen take precedence over the legacy list
            val notesListKey = "notes_list_$widgetId"
            val notesListJson = prefs.getString(notesListKey, null)
            if (notesListJson != null) {
                try {
                    val jsonArray = org.json.JSONArray(notesListJson)
                    val items = mutableListOf<BrowserItem>()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        // optString returns the fallback when a key is absent, so an object
                        // missing "content" is skipped below instead of throwing.
                        val title = jsonObject.optString("title", "")
                        val content = jsonObject.optString("content", "")
                        if (content.isNotEmpty()) {
                            items.add(BrowserItem(if (title.isEmpty() || title == "Untitled") extractDomainName(content) else title, content))
                        }
                    }
                    // If parsing yields no usable entries, or throws, control falls through to the
                    // legacy key rather than showing an empty widget.
                    if (items.isNotEmpty()) {
                        Log.d("Bookmark2", "Loaded ${items.size} items from notes_list format")
                        return items
                    }
                } catch (e: Exception) {
                    Log.e("Bookmark2", "Error parsing notes JSON", e)
                }
            }
            
            val key = KEY_BROWSER_ITEMS + widgetId
            val saved = prefs.getString(key, null)
            Log.d("Bookmark2", "Reading browser items for widget $widgetId, key: $key, value: $saved")
            
            val urls = if (saved != null) {
                // Empty items are dropped, so a saved "" yields an empty list. Defaults appear only
                // when the key is missing.
                WidgetListUtils.splitItems(saved).filter { it.isNotEmpty() }
            } else {
                Log.d("Bookmark2", "No saved items found, using default items: $DEFAULT_BROWSER_ITEMS")
                DEFAULT_BROWSER_ITEMS
            }
            
            /**
             * Legacy and default entries store no title, so each one is labelled with its host.
             */
            return urls.map { url ->
                val domainName = extractDomainName(url)
                BrowserItem(domainName, url)
            }
        }
        
        fun extractDomainName(url: String): String {
            return try {
                val uri = java.net.URI(url)
                val domain = uri.host
                if (domain != null) {
                    val name = domain.removePrefix("www.")
                    name
                } else {
                    url
                }
            } catch (_: Exception) {
                url
            }
        }

        /**
         * Builds the widget in two passes. First it pushes rows with placeholder icons right away,
         * then it may push a second full set of views once favicons are cached.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            Log.d("Bookmark2", "updateAppWidget called for widget ID: $appWidgetId")
            // The generation is recorded before any work starts. This lets the background pass
            // tell whether a later call for the same widget has started since.
            val generation = renderCounter.incrementAndGet()
            renderGenerations[appWidgetId] = generation

            val views = RemoteViews(context.packageName, R.layout.widget_browser2)
            
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.SQUARE)

            // The size becomes Paint.textSize, which is in pixels, so 42 here is 42 px whatever
            // the screen density.
            val titleBitmap = createTextBitmap(context, "Reading List", 42, R.color.widget_text, "mainb")
            views.setImageViewBitmap(R.id.iv_browser_title, titleBitmap)

            val items = getBrowserItemsWithTitle(context, appWidgetId)
            Log.d("Bookmark2", "Retrieved browser items for widget $appWidgetId: ${items.size} items")

            // Empties the container first, so the only rows shown are the ones added in the loop
            // below.
            views.removeAllViews(R.id.browser_items_container)

            items.forEach { item ->
                val itemViews = RemoteViews(context.packageName, R.layout.browser_item)

                val titleTextBitmap = createTextBitmap(context, item.title, 38, R.color.widget_text, "mainb")
                itemViews.setImageViewBitmap(R.id.iv_browser_title_text, titleTextBitmap)
                
                val screenWidth = context.resources.displayMetrics.widthPixels
                // The URL is ellipsized to 70% of the screen width; on a 1080 px wide screen that
                // is 756 px.
                val maxWidth = (screenWidth * 0.7).toInt()
                val urlTextBitmap = createEllipsizedTextBitmap(context, item.url, 38, R.color.widget_text_secondary, maxWidth, "mainm")
                itemViews.setImageViewBitmap(R.id.iv_browser_url, urlTextBitmap)
                
                val intent = Intent(context, Bookmark2::class.java).apply {
                    action = ACTION_ITEM_CLICK
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra(EXTRA_ITEM_TEXT, item.url)
                }
                // The request code is the URL's hash, so two rows with the same URL, even on
                // different widgets, share one PendingIntent, and FLAG_UPDATE_CURRENT gives it the
                // extras written last.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    item.url.hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                itemViews.setOnClickPendingIntent(R.id.browser_item_root, pendingIntent)

                // Placeholder until the background pass below swaps in a cached favicon.
                itemViews.setImageViewResource(R.id.iv_favicon, R.drawable.ic_safari)

                views.addView(R.id.browser_items_container, itemViews)
            }

            val configIntent = Intent(context, NotesWidgetConfigActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // The widget id is the request code, so each widget keeps its own config PendingIntent
            // and its own EXTRA_APPWIDGET_ID.
            val configPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_layout_root, configPendingIntent)

            // This first render is pushed before any network work, so the list appears even if
            // every favicon fetch fails.
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // Load favicons in the background and redraw the widget once any are available
            CoroutineScope(Dispatchers.IO).launch {
                var anyDownloaded = false
                for (item in items) {
                    // The host is the cache key. When there is none, the whole URL is used, and
                    // faviconCacheFile turns it into a valid file name.
                    val host = try {
                        java.net.URI(item.url).host ?: item.url
                    } catch (_: Exception) { item.url }
                    val url = getFaviconUrl(item.url)
                    val bmp = getCachedOrFetchFavicon(context, url, host)
                    // anyDownloaded is also set when the icon was already cached, not only after a
                    // fresh download.
                    if (bmp != null) { anyDownloaded = true }
                }

                // A favicon that was already cached also sets anyDownloaded. The redraw happens
                // whenever at least one icon is available, unless a newer update of this widget
                // has started. If none are, the first render stays.
                if (anyDownloaded && renderGenerations[appWidgetId] == generation) {
                    // A new RemoteViews is built from the layout, because each push replaces the
                    // widget's whole view. The first pass is repeated, with icons now taken from
                    // the cache files.
                    val updatedViews = RemoteViews(context.packageName, R.layout.widget_browser2)
                    WidgetRatioUtils.applyUserPreference(context, updatedViews, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.SQUARE)
                    updatedViews.removeAllViews(R.id.browser_items_container)
                    updatedViews.setImageViewBitmap(R.id.iv_browser_title, titleBitmap)
                    for (item in items) {
                        val itemViews = RemoteViews(context.packageName, R.layout.browser_item)
                        val titleTextBitmap = createTextBitmap(context, item.title, 38, R.color.widget_text, "mainb")
                        itemViews.setImageViewBitmap(R.id.iv_browser_title_text, titleTextBitmap)

                        val screenWidth = context.resources.displayMetrics.widthPixels
                        val maxWidth = (screenWidth * 0.7).toInt()
                        val urlTextBitmap = createEllipsizedTextBitmap(context, item.url, 38, R.color.widget_text_secondary, maxWidth, "mainm")
                        itemViews.setImageViewBitmap(R.id.iv_browser_url, urlTextBitmap)

                        val intent = Intent(context, Bookmark2::class.java).apply {
                            action = ACTION_ITEM_CLICK
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            putExtra(EXTRA_ITEM_TEXT, item.url)
                        }
                        val pendingIntent = PendingIntent.getBroadcast(
                            context,
                            item.url.hashCode(),
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                        )
                        itemViews.setOnClickPendingIntent(R.id.browser_item_root, pendingIntent)

                        val host = try {
                            java.net.URI(item.url).host ?: item.url
                        } catch (_: Exception) { item.url }
                        // Reads the file that getCachedOrFetchFavicon writes for the same host, so
                        // the two must use the same key. A row whose fetch failed keeps the
                        // placeholder.
                        val file = faviconCacheFile(context, host)
                        if (file.exists()) {
                            val cached = kotlinx.coroutines.withContext(Dispatchers.IO) {
                                android.graphics.BitmapFactory.decodeFile(file.absolutePath)
                            }
                            if (cached != null) {
                                itemViews.setImageViewBitmap(R.id.iv_favicon, cached)
                            } else {
                                itemViews.setImageViewResource(R.id.iv_favicon, R.drawable.ic_safari)
                            }
                        } else {
                            itemViews.setImageViewResource(R.id.iv_favicon, R.drawable.ic_safari)
                        }
                        updatedViews.addView(R.id.browser_items_container, itemViews)
                    }
                    updatedViews.setOnClickPendingIntent(R.id.widget_layout_root, configPendingIntent)
                    // Checked a second time because decoding the files takes time, and a newer
                    // render may have started during it.
                    if (renderGenerations[appWidgetId] == generation) {
                        appWidgetManager.updateAppWidget(appWidgetId, updatedViews)
                    }
                }
            }

        }

        /**
         * Every character other than letters, digits, '.', '_' and '-' becomes '_', so
         * "example.com/a b" maps to "favicon_example.com_a_b.png" in the app's cache dir.
         */
        private fun faviconCacheFile(context: Context, domain: String): File {
            val sanitized = Pattern.compile("[^a-zA-Z0-9._-]").matcher(domain).replaceAll("_")
            return File(context.cacheDir, "favicon_${sanitized}.png")
        }

        /**
         * Returns null on any non-200 status, on any exception such as a timeout after 8 s to
         * connect or 8 s between reads, and when the body does not decode as an image.
         */
        private suspend fun fetchBitmapFromUrlSuspend(url: String): Bitmap? = withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.instanceFollowRedirects = true
                connection.requestMethod = "GET"
                connection.doInput = true
                connection.connect()
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    connection.errorStream?.close()
                    connection.disconnect()
                    return@withContext null
                }
                val inputStream = connection.inputStream
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                connection.disconnect()
                bitmap
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Returns the cached bitmap if its file decodes. Otherwise it downloads the icon and
         * writes it back as PNG; a write that fails is ignored and the bitmap is still returned.
         */
        private suspend fun getCachedOrFetchFavicon(context: Context, url: String, domain: String): Bitmap? {
            val file = faviconCacheFile(context, domain)
            if (file.exists()) {
                // A failed read of the cached file falls back to downloading
                try {
                    val cached = withContext(Dispatchers.IO) {
                        BitmapFactory.decodeFile(file.absolutePath)
                    }
                    // decodeFile returns null for a truncated or corrupt file, and that also falls
                    // through to a new download.
                    if (cached != null) return cached
                } catch (_: Exception) { }
            }
            val bmp = fetchBitmapFromUrlSuspend(url)
            if (bmp != null) {
                try { withContext(Dispatchers.IO) {
                    FileOutputStream(file).use { out ->
                        bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
                    }
                } } catch (_: Exception) { }
            }
            return bmp
        }

        private fun getFaviconUrl(url: String): String {
            return try {
                val uri = java.net.URI(url)
                val domain = uri.host ?: "google.com"
                "https://www.google.com/s2/favicons?domain=$domain&sz=32"
            } catch (_: Exception) {
                "https://www.google.com/s2/favicons?domain=google.com&sz=32"
            }
        }

        /**
         * Moves newItem to the front, dropping any earlier copy. With 10 items and a new URL the
         * list grows to 11 and the last is removed. With a URL already present it is moved and the
         * size stays the same.
         */
        fun addBrowserItem(context: Context, widgetId: Int, newItem: String) {
            // getBrowserItems reads the notes list first when one exists, so the list edited here
            // is that list's URLs.
            val items = getBrowserItems(context, widgetId).toMutableList()
            items.remove(newItem)
            items.add(0, newItem)
            if (items.size > MAX_ITEMS) {
                items.removeAt(items.size - 1)
            }
            saveBrowserItems(context, widgetId, items)
            // getBrowserItemsWithTitle prefers notes_list_, so the addition goes into that list as
            // well. Entries already there keep their title, id and date.
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // Without a notes list the legacy key written above is the only source, so the method
            // stops here.
            val notesJson = prefs.getString("notes_list_$widgetId", null) ?: return
            try {
                val notes = org.json.JSONArray(notesJson)
                val byUrl = (0 until notes.length()).map { notes.getJSONObject(it) }
                    .associateBy { it.optString("content") }
                val updated = org.json.JSONArray()
                // The rewritten array follows the new order. A note whose URL dropped off the list
                // is removed, and a new URL gets an object with only "content", which later reads
                // give a host title.
                items.forEach { updated.put(byUrl[it] ?: org.json.JSONObject().put("content", it)) }
                prefs.edit().putString("notes_list_$widgetId", updated.toString()).apply()
            } catch (e: Exception) {
                Log.e("Bookmark2", "Error parsing notes JSON", e)
            }
        }

        fun saveBrowserItems(context: Context, widgetId: Int, items: List<String>) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val key = KEY_BROWSER_ITEMS + widgetId
            // WidgetListUtils.joinItems must stay the inverse of the splitItems call used when
            // reading this key.
            prefs.edit().putString(key, WidgetListUtils.joinItems(items)).apply()
        }

        /**
         * Sizes the bitmap to the text's ink bounds and draws at (-left, -top), so the glyphs
         * start at its top-left corner. Empty text gives 0x0 bounds, and maxOf turns that into a
         * 1x1 bitmap. A missing font asset falls back to Typeface.DEFAULT.
         */
        private fun createTextBitmap(
            context: Context,
            text: String,
            fontSizeDp: Int,
            colorRes: Int,
            fontName: String = "mainm"
        ): Bitmap {
            val typeface = try {
                Typeface.createFromAsset(context.assets, "font/$fontName.ttf")
            } catch (_: Exception) {
                Typeface.DEFAULT
            }

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                textSize = fontSizeDp.toFloat()
                color = ContextCompat.getColor(context, colorRes)
                isSubpixelText = true
                isFilterBitmap = true
            }
            val bounds = android.graphics.Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            val bitmap = Bitmap.createBitmap(maxOf(1, bounds.width()), maxOf(1, bounds.height()), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
            return bitmap
        }
        
        private fun createEllipsizedTextBitmap(
            context: Context,
            text: String,
            fontSizeDp: Int,
            colorRes: Int,
            maxWidthPx: Int,
            fontName: String = "mainm"
        ): Bitmap {
            val typeface = try {
                Typeface.createFromAsset(context.assets, "font/$fontName.ttf")
            } catch (_: Exception) {
                Typeface.DEFAULT
            }

            val paint = TextPaint().apply {
                flags = Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
                isAntiAlias = true
                isSubpixelText = true
                this.typeface = typeface
                textSize = fontSizeDp.toFloat()
                color = ContextCompat.getColor(context, colorRes)
            }
            
            // Cuts the text and adds an ellipsis so that its measured width fits in maxWidthPx;
            // text that already fits is returned whole.
            val ellipsized = TextUtils.ellipsize(text, paint, maxWidthPx.toFloat(), TextUtils.TruncateAt.END).toString()
            
            val fm = paint.fontMetrics
            val textWidth = paint.measureText(ellipsized)
            val textHeight = fm.bottom - fm.top
            
            val bounds = android.graphics.Rect()
            paint.getTextBounds(ellipsized, 0, ellipsized.length, bounds)
            
            // The width is the larger of the ink bounds and the advance width. The height is the
            // larger of the ink bounds and the font's full top-to-bottom extent, which keeps each
            // row's height close to the same whatever letters the URL holds.
            val finalWidth = maxOf(bounds.width(), textWidth.toInt())
            val finalHeight = maxOf(bounds.height(), textHeight.toInt())
            
            val bitmap = Bitmap.createBitmap(maxOf(1, finalWidth), maxOf(1, finalHeight), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Drawing is offset by the ink bounds, as in createTextBitmap; any extra height from
            // the font metrics stays empty below the text.
            canvas.drawText(ellipsized, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
            return bitmap
        }
    }

    /**
     * Pending ratio preferences are applied to these ids first, so the renders that follow read
     * the updated values.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d("Bookmark2", "onUpdate called with widget IDs: ${appWidgetIds.contentToString()}")
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Triggered when the host changes the widget's options, such as on resize, and redraws with
     * the current ratio preference.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Removes each deleted widget's ratio preferences and its legacy item key in one batched edit.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.clearForWidgets(context, appWidgetIds)
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
        for (id in appWidgetIds) {
            prefs.remove(KEY_BROWSER_ITEMS + id)
        }
        prefs.apply()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Called first so the standard widget broadcasts still reach onUpdate, onDeleted and
        // onAppWidgetOptionsChanged; only the two custom actions are handled below.
        super.onReceive(context, intent)

        Log.d("Bookmark2", "onReceive called with action: ${intent.action}")

        when (intent.action) {
            ACTION_WIDGET_CLICK -> {
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                // An intent with no widget id gets INVALID_APPWIDGET_ID as its default, and
                // nothing is opened.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val configIntent = Intent(context, NotesWidgetConfigActivity::class.java).apply {
                        // Starting an activity from a receiver's context needs
                        // FLAG_ACTIVITY_NEW_TASK because there is no calling task.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    }
                    context.startActivity(configIntent)
                }
            }
            ACTION_ITEM_CLICK -> {
                val text = intent.getStringExtra(EXTRA_ITEM_TEXT)
                if (text != null) {
                    try {
                        // The stored URL is opened as is with ACTION_VIEW. A failure, such as no
                        // app to handle it, is only logged.
                        val browserIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(text)).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        context.startActivity(browserIntent)
                    } catch (e: Exception) {
                        Log.e("Bookmark2", "Error opening URL: ${e.message}")
                    }
                }
            }
        }
    }
}
