/*
 * Renders a home-screen widget that lists saved links, opens a tapped link with an ACTION_VIEW
 * intent, and opens NotesWidgetConfigActivity when the widget body is tapped. The links are stored
 * per widget id in the BrowserWidget1Prefs file. A JSON notes_list_ entry is read first, then a
 * delimited browser_items_ string, then a fixed default list; addBrowserItem writes to both
 * stores. updateAppWidget pushes a first render with placeholder icons, then starts a background
 * coroutine that loads cached favicons or fetches them. The coroutine pushes a second render only
 * if no newer render for that widget has started. All visible text is drawn into bitmaps using
 * asset fonts.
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
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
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
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no instance fields. Per-widget state lives in the preferences file and in the companion's
 * render maps, so any callback can run on a fresh instance.
 */
class Bookmark1 : AppWidgetProvider() {

    /**
     * Re-renders the widget whenever its options change, such as after a resize. newOptions is
     * never read; the full render is rebuilt from stored state.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drops the stored ratio entries and each browser_items_ key for the deleted ids. All
        // removals are batched into one editor and written asynchronously by apply.
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        WidgetRatioPreferences.removeWidgetRatios(context, appWidgetIds, PREF_NAME)
        val editor = prefs.edit()
        for (appWidgetId in appWidgetIds) {
            editor.remove(KEY_BROWSER_ITEMS + appWidgetId)
        }
        editor.apply()
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d("Bookmark1", "onUpdate called with widget IDs: ${appWidgetIds.contentToString()}")
        // Runs before any widget is rendered, so every updateAppWidget call in the loop below
        // comes after it.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The super call lets AppWidgetProvider route its standard broadcasts to onUpdate,
        // onDeleted and onAppWidgetOptionsChanged. The when below only handles this provider's own
        // two actions.
        super.onReceive(context, intent)
        Log.d("Bookmark1", "onReceive called with action: ${intent.action}")
        when (intent.action) {
            ACTION_ITEM_CLICK -> {
                // With no URL extra nothing happens. A URL that no installed app can open makes
                // startActivity throw, and the catch only logs it.
                intent.getStringExtra("item_text")?.let { url ->
                    try {
                        val openUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            // The flag is required here because a BroadcastReceiver context is not
                            // an Activity context.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        context.startActivity(openUrlIntent)
                    } catch (e: Exception) {
                        Log.e("Bookmark1", "Error opening URL: ${e.message}")
                    }
                }
            }
            ACTION_WIDGET_CLICK -> {
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )
                // A broadcast without a widget id falls back to INVALID_APPWIDGET_ID and is
                // ignored.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val configIntent = Intent(context, NotesWidgetConfigActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    }
                    context.startActivity(configIntent)
                }
            }
        }
    }

    companion object {
        /**
         * Both actions are only delivered back to this class through explicit intents.
         * ACTION_ITEM_CLICK is set on each row's PendingIntent in updateAppWidget.
         */
        private const val ACTION_WIDGET_CLICK = "com.evviro.i.widgets.pack.widgets.ACTION_BROWSER_WIDGET_CLICK"
        private const val ACTION_ITEM_CLICK = "com.evviro.i.widgets.pack.widgets.ACTION_BROWSER_ITEM_CLICK"
        /**
         * Same key as the "item_text" literal that onReceive reads.
         */
        private const val EXTRA_ITEM_TEXT = "item_text"
        /**
         * Upper bound applied by addBrowserItem only; lists read from storage are shown at
         * whatever length they have.
         */
        private const val MAX_ITEMS = 10

        /**
         * These are shown when no list is stored for the widget.
         */
        val DEFAULT_BROWSER_ITEMS = listOf(
            "https://www.google.com",
            "https://www.github.com",
            "https://www.stackoverflow.com",
            "https://www.medium.com"
        )

        const val PREF_NAME = "BrowserWidget1Prefs"
        /**
         * The widget id is appended to this prefix, so widget 7 uses "browser_items_7". The
         * companion notes list uses "notes_list_" in the same file.
         */
        const val KEY_BROWSER_ITEMS = "browser_items_"

        /**
         * A single counter shared by every widget id. Each updateAppWidget call takes the next
         * value as its generation.
         */
        private val renderCounter = java.util.concurrent.atomic.AtomicInteger()
        /**
         * Maps a widget id to the generation of its most recent render. It is written on the
         * caller's thread and read from the IO coroutine, hence the concurrent map.
         */
        private val renderGenerations = java.util.concurrent.ConcurrentHashMap<Int, Int>()

        /**
         * This moves or inserts newItem at the front and caps the list at MAX_ITEMS. The result is
         * written to the browser_items_ list, and to the notes_list_ entry when one is stored.
         */
        fun addBrowserItem(context: Context, appWidgetId: Int, newItem: String) {
            // Reads through getBrowserItemsWithTitle, so the starting list may come from
            // notes_list_, browser_items_ or the defaults. Example: [a, b, c] plus b becomes [a,
            // c], then [b, a, c].
            val current = getBrowserItems(context, appWidgetId).toMutableList()
            // If the item already exists, move it to the top
            current.remove(newItem)
            
            // Add at the top
            current.add(0, newItem)
            
            // Keep only the most recent MAX_ITEMS
            if (current.size > MAX_ITEMS) {
                // Removing a duplicate first means an insert grows the list by at most one. A
                // single removal of the last, oldest entry therefore brings a list of at most
                // MAX_ITEMS back to the cap.
                current.removeAt(current.size - 1)
            }
            
            // The browser_items_ string is always written, even when notes_list_ exists and takes
            // precedence on read.
            saveBrowserItems(context, appWidgetId, current)
            // getBrowserItemsWithTitle prefers notes_list_, so the addition goes into that list as
            // well. Entries already there keep their title, id and date.
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // Without a stored notes list there is nothing to keep in step, so only browser_items_
            // is written.
            val notesJson = prefs.getString("notes_list_$appWidgetId", null) ?: return
            try {
                val notes = JSONArray(notesJson)
                // Indexes the stored note objects by their URL. If two notes share a URL, the
                // later one wins. Notes whose URL is no longer in current are left out of the
                // rewritten array.
                val byUrl = (0 until notes.length()).map { notes.getJSONObject(it) }
                    .associateBy { it.optString("content") }
                val updated = JSONArray()
                // The new array follows current's order. A URL with no stored note gets a bare
                // object holding only content, which reads back with its domain as title.
                current.forEach { updated.put(byUrl[it] ?: JSONObject().put("content", it)) }
                prefs.edit().putString("notes_list_$appWidgetId", updated.toString()).apply()
            } catch (e: Exception) {
                Log.e("Bookmark1", "Error parsing notes JSON", e)
            }
        }

        /**
         * URLs only, in display order, after the same source precedence and empty-content
         * filtering.
         */
        fun getBrowserItems(context: Context, appWidgetId: Int): List<String> {
            return getBrowserItemsWithTitle(context, appWidgetId).map { it.url }
        }

        /**
         * title is already the display title, either the stored one or a derived domain name.
         */
        data class BrowserItem(val title: String, val url: String)

        fun getBrowserItemsWithTitle(context: Context, appWidgetId: Int): List<BrowserItem> {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            
            // First try to get items from notes_list format
            val notesJson = prefs.getString("notes_list_$appWidgetId", null)
            
            /**
             * A notes_list_ entry takes precedence over the browser_items_ list. If it fails to
             * parse or yields no item with content, reading falls through to that list.
             */
            if (notesJson != null) {
                try {
                    val jsonArray = JSONArray(notesJson)
                    val items = mutableListOf<BrowserItem>()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val title = jsonObject.optString("title", "")
                        val url = jsonObject.optString("content", "") // content field contains the URL
                        // Entries with an empty or missing content field are skipped entirely,
                        // whatever their title.
                        if (url.isNotEmpty()) {
                            // Use extracted domain name as title if title is empty or "Untitled"
                            val displayTitle = if (title.isEmpty() || title == "Untitled") {
                                extractDomainName(url)
                            } else {
                                title
                            }
                            items.add(BrowserItem(displayTitle, url))
                        }
                    }
                    // An array with only empty-content entries counts as no list, so reading falls
                    // through to browser_items_ instead of showing nothing.
                    if (items.isNotEmpty()) {
                        Log.d("Bookmark1", "Loaded ${items.size} items from notes_list format")
                        return items
                    }
                } catch (e: Exception) {
                    Log.e("Bookmark1", "Error parsing notes JSON", e)
                }
            }
            
            // Fall back to the browser_items_ list
            val key = KEY_BROWSER_ITEMS + appWidgetId
            val saved = prefs.getString(key, null)
            Log.d("Bookmark1", "Reading browser items for widget $appWidgetId, key: $key, value: $saved")
            
            val urls = if (saved != null) {
                // Defaults are used only when the key is absent. A stored value whose pieces are
                // all empty yields an empty list, not the defaults.
                WidgetListUtils.splitItems(saved).filter { it.isNotEmpty() }
            } else {
                Log.d("Bookmark1", "No saved items found, using default items: $DEFAULT_BROWSER_ITEMS")
                DEFAULT_BROWSER_ITEMS
            }
            
            // Convert URLs to BrowserItem with extracted domain names as titles
            return urls.map { url ->
                val title = extractDomainName(url)
                BrowserItem(title, url)
            }
        }
        
        fun extractDomainName(url: String): String {
            return try {
                val uri = java.net.URI(url)
                val host = uri.host ?: return url
                
                // Remove 'www.' prefix if present
                val domain = if (host.startsWith("www.")) {
                    host.substring(4)
                } else {
                    host
                }
                
                domain
            } catch (e: Exception) {
                // If URL parsing fails, return the original URL
                url
            }
        }

        fun saveBrowserItems(context: Context, appWidgetId: Int, items: List<String>) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val key = KEY_BROWSER_ITEMS + appWidgetId
            // WidgetListUtils.joinItems is the counterpart of the splitItems call used when
            // reading this key.
            prefs.edit().putString(key, WidgetListUtils.joinItems(items)).apply()
        }

        /**
         * Builds a 32-pixel favicon request URL for the link's host. A URL with no host or one
         * that fails to parse asks for the google.com icon instead.
         */
        internal fun getFaviconUrl(url: String): String {
            return try {
                val uri = java.net.URI(url)
                val domain = uri.host ?: "google.com"
                "https://www.google.com/s2/favicons?domain=$domain&sz=32"
            } catch (e: Exception) {
                "https://www.google.com/s2/favicons?domain=google.com&sz=32"
            }
        }

        // Cache file for a favicon, named after the sanitized key
        internal fun faviconCacheFile(context: Context, key: String): java.io.File {
            // Every character outside letters, digits, dot, underscore and hyphen becomes "_".
            // Example: key "a b/c" maps to favicon_a_b_c.png in the app cache directory.
            val safe = java.util.regex.Pattern.compile("[^a-zA-Z0-9._-]").matcher(key).replaceAll("_")
            return java.io.File(context.cacheDir, "favicon_${safe}.png")
        }

        internal suspend fun getCachedOrFetchFavicon(context: Context, urlString: String, key: String): Bitmap? {
            // A cached file is used with no network access and no expiry. Only a missing or
            // undecodable file leads to a download.
            val file = faviconCacheFile(context, key)
            
            // Check if we have a cached version
            if (file.exists()) {
                try {
                    // A file that decodes to null, such as a truncated one, falls through to the
                    // fetch below, as does one whose reading throws.
                    val cached = withContext(Dispatchers.IO) {
                        android.graphics.BitmapFactory.decodeFile(file.absolutePath)
                    }
                    if (cached != null) return cached
                } catch (e: Exception) {
                    // Reading the cache failed, continue to fetch a new one
                }
            }
            
            // Not cached, fetch new favicon
            val downloadedBitmap = fetchBitmapFromUrlSuspend(urlString)
            
            // Save the downloaded favicon to the cache
            if (downloadedBitmap != null) {
                try {
                    // A failed cache write is swallowed. The downloaded bitmap is still returned,
                    // so only later renders are affected.
                    withContext(Dispatchers.IO) {
                        file.outputStream().use { fos ->
                            downloadedBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)
                        }
                    }
                } catch (e: Exception) {
                    // Silent fail on cache write error
                }
            }
            
            return downloadedBitmap
        }

        internal fun createTextBitmap(
            context: Context,
            text: String,
            textSizeSp: Int,
            colorRes: Int,
            fontName: String = "mainm"
        ): Bitmap {
            // A missing or unreadable asset font makes createFromAsset throw, and the text is then
            // drawn with the default typeface.
            val typeface = try {
                Typeface.createFromAsset(context.assets, "font/$fontName.ttf")
            } catch (e: Exception) {
                Typeface.DEFAULT
            }
            
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                // textSizeSp is applied directly as the paint's pixel size, with no display
                // scaling.
                textSize = textSizeSp.toFloat()
                color = ContextCompat.getColor(context, colorRes)
                isSubpixelText = true
                isFilterBitmap = true
            }
            
            val bounds = Rect()
            // getTextBounds gives the tight ink box relative to the baseline, so top is usually
            // negative for glyphs above it.
            paint.getTextBounds(text, 0, text.length, bounds)
            
            // An empty string gives zero-size bounds, and maxOf turns that into a 1×1 bitmap,
            // because createBitmap rejects zero dimensions.
            val bitmap = Bitmap.createBitmap(
                maxOf(1, bounds.width()),
                maxOf(1, bounds.height()),
                Bitmap.Config.ARGB_8888
            )
            
            val canvas = Canvas(bitmap)
            // Shifting by -left and -top puts the ink's top-left corner at the origin. Example:
            // bounds top -30 and bottom 8 give a 38-pixel-high bitmap with the baseline at y 30.
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
            
            return bitmap
        }
        
        internal fun createEllipsizedTextBitmap(
            context: Context,
            text: String,
            textSizeSp: Int,
            colorRes: Int,
            maxWidth: Int,
            fontName: String = "mainm"
        ): Bitmap {
            val typeface = try {
                Typeface.createFromAsset(context.assets, "font/$fontName.ttf")
            } catch (e: Exception) {
                Typeface.DEFAULT
            }
            
            val textPaint = TextPaint().apply {
                flags = Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
                isAntiAlias = true
                isSubpixelText = true
                this.typeface = typeface
                textSize = textSizeSp.toFloat()
                color = ContextCompat.getColor(context, colorRes)
            }
            
            // Apply ellipsis if text is too long
            val ellipsizedText = TextUtils.ellipsize(
                text,
                textPaint,
                maxWidth.toFloat(),
                TextUtils.TruncateAt.END
            ).toString()
            
            // Measure the ellipsized text
            val fm = textPaint.fontMetrics
            val textWidth = textPaint.measureText(ellipsizedText)
            // The font's full line height, from the lowest descender to the highest ascender, is
            // used so the bitmap height does not change with the letters in the URL.
            val textHeight = fm.bottom - fm.top
            
            // Create bitmap with proper bounds
            val bounds = Rect()
            textPaint.getTextBounds(ellipsizedText, 0, ellipsizedText.length, bounds)
            
            // Each dimension takes the larger of the tight ink bounds and the measured advance or
            // line height. Bitmaps of different URLs therefore share a similar height.
            val bitmap = Bitmap.createBitmap(
                maxOf(1, maxOf(bounds.width(), textWidth.toInt())),
                maxOf(1, maxOf(bounds.height(), textHeight.toInt())),
                Bitmap.Config.ARGB_8888
            )
            
            val canvas = Canvas(bitmap)
            // Draw at correct position to avoid overflow
            canvas.drawText(ellipsizedText, -bounds.left.toFloat(), -bounds.top.toFloat(), textPaint)
            
            return bitmap
        }

        /**
         * Runs on the IO dispatcher and returns null instead of throwing, for any failure.
         */
        private suspend fun fetchBitmapFromUrlSuspend(urlString: String): Bitmap? = withContext(Dispatchers.IO) {
            try {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                // HttpURLConnection follows redirects only within the same protocol, so an
                // http-to-https hop ends with a non-200 code here.
                connection.instanceFollowRedirects = true
                connection.requestMethod = "GET"
                connection.doInput = true
                connection.connect()
                // Any status other than 200 returns null, including other 2xx codes.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    // For error status codes, the body is on errorStream, which is closed here
                    // before the connection is released.
                    connection.errorStream?.close()
                    connection.disconnect()
                    return@withContext null
                }
                val inputStream = connection.inputStream
                // decodeStream returns null for a body that is not an image, and that null is
                // passed on as the result.
                val bitmap = android.graphics.BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                connection.disconnect()
                bitmap
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Builds and pushes the complete widget view synchronously, then refines the favicons in
         * the background. Each call replaces the whole RemoteViews for the widget, not just the
         * changed parts.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            Log.d("Bookmark1", "updateAppWidget called for widget ID: $appWidgetId")
            val generation = renderCounter.incrementAndGet()
            // Marks this call as the latest render for the widget. Example: call A gets 5, then
            // call B for the same widget gets 6. A's coroutine later finds 6 in the map and pushes
            // nothing.
            renderGenerations[appWidgetId] = generation
            val views = RemoteViews(context.packageName, R.layout.widget_browser1)

            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1)
            val titleBitmap = createTextBitmap(context, "Reading List", 42, R.color.widget_text, "mainb")
            views.setImageViewBitmap(R.id.iv_browser_title, titleBitmap)

            // The item list is read once here. The background pass reuses this same list even if
            // storage changes meanwhile.
            val items = getBrowserItemsWithTitle(context, appWidgetId)
            Log.d("Bookmark1", "Retrieved browser items for widget $appWidgetId: ${items.size} items")

            // Clears the rows before adding new ones, so a rebuilt container never holds rows from
            // an earlier list.
            views.removeAllViews(R.id.browser_items_container)

            for (item in items) {
                val itemView = RemoteViews(context.packageName, R.layout.browser_item)
                val titleBitmap = createTextBitmap(context, item.title, 38, R.color.widget_text, "mainb")
                itemView.setImageViewBitmap(R.id.iv_browser_title_text, titleBitmap)
                // Calculate max width for URL
                val displayWidth = context.resources.displayMetrics.widthPixels
                val urlMaxWidth = (displayWidth * 0.7).toInt() // 70% of screen width
                val urlBitmap = createEllipsizedTextBitmap(
                    context,
                    item.url,
                    38,
                    R.color.widget_text_secondary,
                    urlMaxWidth,
                    "mainm"
                )
                itemView.setImageViewBitmap(R.id.iv_browser_url, urlBitmap)
    
                val itemClickIntent = Intent(context, Bookmark1::class.java).apply {
                    action = ACTION_ITEM_CLICK
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra(EXTRA_ITEM_TEXT, item.url) // Use full URL, not just domain
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    item.url.hashCode(), // Use full URL hash for uniqueness
                    itemClickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                itemView.setOnClickPendingIntent(R.id.browser_item_root, pendingIntent)
    
                // The first render always shows the placeholder icon. Real favicons appear only
                // through the background pass.
                itemView.setImageViewResource(R.id.iv_favicon, R.drawable.ic_safari)
    
                views.addView(R.id.browser_items_container, itemView)
            }

            val configIntent = Intent(context, NotesWidgetConfigActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // The widget id as request code keeps one configuration PendingIntent per widget.
            val configPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_layout_root, configPendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)

            // The scope is not tied to the provider, so this work outlives the onReceive call that
            // started it.
            CoroutineScope(Dispatchers.IO).launch {
                var anyUpdated = false
                for (item in items) {
                    // Cache files are named by host, so all links on the same host share one
                    // favicon file. A URL with no host uses the whole URL as its key.
                    val safeKey = try { java.net.URI(item.url).host ?: item.url } catch (_: Exception) { item.url }
                    val faviconUrl = getFaviconUrl(item.url)
                    val bitmap = getCachedOrFetchFavicon(context, faviconUrl, safeKey)
                    // True if at least one favicon came from cache or download. If none did, the
                    // placeholder render stays as it is.
                    if (bitmap != null) anyUpdated = true
                }
                // Checked before the rebuild, so a stale job skips the work of drawing bitmaps
                // again.
                if (anyUpdated && renderGenerations[appWidgetId] == generation) {
                    val updatedViews = RemoteViews(context.packageName, R.layout.widget_browser1)
                    WidgetRatioUtils.applyUserPreference(context, updatedViews, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1)
                    updatedViews.removeAllViews(R.id.browser_items_container)
                    // Here titleBitmap is still the header "Reading List" bitmap from the first
                    // render. The per-row titleBitmap below is scoped to the loop.
                    updatedViews.setImageViewBitmap(R.id.iv_browser_title, titleBitmap)
                    for (item in items) {
                        val itemView = RemoteViews(context.packageName, R.layout.browser_item)
                        val titleBitmap = createTextBitmap(context, item.title, 38, R.color.widget_text, "mainb")
                        itemView.setImageViewBitmap(R.id.iv_browser_title_text, titleBitmap)
                        // Calculate max width for URL
                        val displayWidth = context.resources.displayMetrics.widthPixels
                        val urlMaxWidth = (displayWidth * 0.7).toInt() // 70% of screen width
                        val urlBitmap = createEllipsizedTextBitmap(
                            context,
                            item.url,
                            38,
                            R.color.widget_text_secondary,
                            urlMaxWidth,
                            "mainm"
                        )
                        itemView.setImageViewBitmap(R.id.iv_browser_url, urlBitmap)
                        val itemClickIntent = Intent(context, Bookmark1::class.java).apply {
                            action = ACTION_ITEM_CLICK
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            putExtra(EXTRA_ITEM_TEXT, item.url) // Use full URL, not just domain
                        }
                        val pendingIntent = PendingIntent.getBroadcast(
                            context,
                            item.url.hashCode(), // Use full URL hash for uniqueness
                            itemClickIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                        )
                        itemView.setOnClickPendingIntent(R.id.browser_item_root, pendingIntent)
            
                        val safeKey = try { java.net.URI(item.url).host ?: item.url } catch (_: Exception) { item.url }
                        val file = faviconCacheFile(context, safeKey)
                        // The rows are rebuilt from cache files, not from the bitmaps fetched
                        // above. A file that is missing or fails to decode falls back to the
                        // placeholder icon.
                        if (file.exists()) {
                            val bmp = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.absolutePath) }
                            if (bmp != null) {
                                itemView.setImageViewBitmap(R.id.iv_favicon, bmp)
                            } else {
                                itemView.setImageViewResource(R.id.iv_favicon, R.drawable.ic_safari)
                            }
                        } else {
                            itemView.setImageViewResource(R.id.iv_favicon, R.drawable.ic_safari)
                        }
                        updatedViews.addView(R.id.browser_items_container, itemView)
                    }
                    updatedViews.setOnClickPendingIntent(R.id.widget_layout_root, configPendingIntent)
                    // Checked again after the rebuild, because a newer updateAppWidget call may
                    // have started while the rows were being drawn.
                    if (renderGenerations[appWidgetId] == generation) {
                        appWidgetManager.updateAppWidget(appWidgetId, updatedViews)
                    }
                }
            }
        }
    }
}
