/*
 * Loads wallpaper metadata from a fixed list of JSON sources and caches it in private
 * SharedPreferences for 24 hours. getWallpapers serves the cache first. On a miss or a forced
 * refresh it fetches all sources concurrently and writes the combined list back. The cache is
 * split into numbered slots, each with a JSON array and its own write time, and reads merge every
 * unexpired slot. Network and cache data go through the same parser, so both accept the same
 * fields and defaults.
 */
package com.evviro.i.widgets.pack.repository

import android.content.Context
import android.content.SharedPreferences
import com.evviro.i.widgets.pack.model.Wallpaper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

class WallpaperRepository(private val context: Context) {
    private companion object {
        const val CACHE_KEY_PREFIX = "wallpapers_json_"
        const val LAST_UPDATED_KEY_PREFIX = "wallpapers_last_updated_"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in Int and is widened when compared with
         * Long timestamps.
         */
        const val CACHE_DURATION = 24 * 60 * 60 * 1000 // 24 hours in milliseconds
    }

    /**
     * Cache slot numbers are indices into this list, so resizing it changes which slots are read,
     * written and cleared.
     */
    private val wallpaperJsonUrls = listOf(
        "https://wallpapers.example/2k25/i/wall.json",
        "https://wallpaperapi.com/storage/apps/YOUR_APP_ID/wallpapers.json"
    )
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences("wallpaper_cache", Context.MODE_PRIVATE) }

    /**
     * Returns cached wallpapers unless the cache is expired or [forceRefresh] is set;
     * otherwise fetches from all sources and caches the result.
     * Falls back to the cache on error.
     */
    suspend fun getWallpapers(forceRefresh: Boolean = false): List<Wallpaper> {
        return withContext(Dispatchers.IO) {
            try {
                if (!forceRefresh) {
                    getCachedWallpapers()?.let { return@withContext it }
                }
                val wallpapers = fetchWallpapersFromAllSources()
                // An empty fetch, such as when every source fails, prefers any valid cache. If
                // there is none, the empty list is returned and cacheWallpapers writes no slot,
                // because every group lookup yields null.
                if (wallpapers.isEmpty()) getCachedWallpapers()?.let { return@withContext it }
                cacheWallpapers(wallpapers)
                wallpapers
            } catch (e: Exception) {
                // Per-source failures never reach here. The exception is rethrown only when no
                // valid cache exists.
                getCachedWallpapers() ?: throw e
            }
        }
    }

    /**
     * Fetches wallpapers from all sources concurrently and combines the results.
     * A source that fails yields an empty list.
     */
    private suspend fun fetchWallpapersFromAllSources(): List<Wallpaper> = coroutineScope {
        // Each source catches its own exception, so one failing URL yields an empty list instead
        // of failing awaitAll and cancelling the other fetch.
        wallpaperJsonUrls.map { url ->
            async {
                try {
                    URL(url).openStream().use { input ->
                        val json = input.readBytes().toString(Charsets.UTF_8)
                        parseWallpapers(json)
                    }
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }.awaitAll().flatten()
    }

    /**
     * Returns cached wallpapers if valid and not expired, otherwise null.
     */
    private fun getCachedWallpapers(): List<Wallpaper>? {
        val now = System.currentTimeMillis()
        val all = mutableListOf<Wallpaper>()
        for (i in wallpaperJsonUrls.indices) {
            val lastUpdated = prefs.getLong("$LAST_UPDATED_KEY_PREFIX$i", 0)
            // A slot never written reads lastUpdated 0, so now - 0 exceeds the limit and the slot
            // is skipped. Each slot expires on its own.
            if (now - lastUpdated > CACHE_DURATION) continue
            val json = prefs.getString("$CACHE_KEY_PREFIX$i", null) ?: continue
            all += try { parseWallpapers(json) } catch (_: Exception) { emptyList() }
        }
        // An empty merge, including one caused by corrupt slots, is reported as null so callers
        // treat it as a miss.
        return all.takeIf { it.isNotEmpty() }
    }

    /**
     * Caches wallpapers grouped by their 'collections' field, one group per source slot.
     * Each group is saved as a JSON array in SharedPreferences.
     */
    private fun cacheWallpapers(wallpapers: List<Wallpaper>) {
        // groupBy keeps the order in which collections first appear. With two slots and
        // collections A, B, C, slot 0 stores A and the last slot stores B and C together.
        val grouped = wallpapers.groupBy { it.collections }.values
        wallpaperJsonUrls.forEachIndexed { i, _ ->
            val group = (if (i == wallpaperJsonUrls.lastIndex) grouped.drop(i).flatten().takeIf { it.isNotEmpty() } else grouped.elementAtOrNull(i)) ?: return@forEachIndexed
            val jsonArray = JSONArray().apply {
                group.forEach { wall ->
                    put(
                        JSONObject(mapOf(
                            "name" to wall.name,
                            "author" to wall.author,
                            "url" to wall.url,
                            "thumbnail" to wall.thumbnail,
                            "collections" to wall.collections,
                            "downloadable" to wall.downloadable,
                            "size" to wall.size,
                            "dimensions" to wall.dimensions,
                            "copyright" to wall.copyright
                        ))
                    )
                }
            }
            // Data and timestamp are written in one edit, so a slot's age always matches its
            // contents.
            prefs.edit()
                .putString("$CACHE_KEY_PREFIX$i", jsonArray.toString())
                .putLong("$LAST_UPDATED_KEY_PREFIX$i", System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * Clears all cached wallpaper data for every collection.
     */
    fun clearCache() {
        for (i in wallpaperJsonUrls.indices) {
            prefs.edit()
                .remove("$CACHE_KEY_PREFIX$i")
                .remove("$LAST_UPDATED_KEY_PREFIX$i")
                .apply()
        }
    }

    private fun parseWallpapers(json: String): List<Wallpaper> {
        val jsonArray = JSONArray(json)
        val wallpapers = mutableListOf<Wallpaper>()

        // Missing fields become empty, false or 0. A non-array document or a non-object element
        // throws instead.
        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.getJSONObject(i)
            wallpapers.add(
                Wallpaper(
                    name = item.optString("name", ""),
                    author = item.optString("author", ""),
                    url = item.optString("url", ""),
                    thumbnail = item.optString("thumbnail", ""),
                    collections = item.optString("collections", ""),
                    downloadable = item.optBoolean("downloadable", false),
                    size = item.optLong("size", 0),
                    dimensions = item.optString("dimensions", ""),
                    copyright = item.optString("copyright", "")
                )
            )
        }

        return wallpapers
    }
}
