/*
 * Tests WallpaperRepository's choice between cache and network. An entry written into the
 * wallpaper_cache preferences with the current time is returned without a fetch, and its
 * comma-separated collections are split and trimmed. A forced refresh reads both JSON hosts in
 * order and returns their names joined together. Then, with both hosts routed to port 1, a normal
 * call and a forced refresh each still return the cached set.
 */
package com.evviro.i.widgets.pack.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer
import java.net.URL

/** Wallpapers come from the day-old cache, and a refresh reads the wallpaper hosts. */
@RunWith(RobolectricTestRunner::class)
class WallpaperRepositoryTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun freshCacheIsServedWithoutFetching() = runBlocking {
        // The collections field is the single string "Saved, Old", and the test expects the list
        // Saved, Old, so the repository splits on the comma and trims the space.
        val cached = JSONArray().put(JSONObject().put("name", "Cached one").put("collections", "Saved, Old")
            .put("url", "https://wallpapers.example/x.png"))
        // Stamping the entry with the current time keeps it inside the freshness window, so
        // getWallpapers() without forceRefresh returns it as stored.
        context.getSharedPreferences("wallpaper_cache", Context.MODE_PRIVATE).edit()
            .putString("wallpapers_json_0", cached.toString())
            .putLong("wallpapers_last_updated_0", System.currentTimeMillis())
            .apply()
        val wallpapers = WallpaperRepository(context).getWallpapers()
        assertEquals(listOf("Cached one"), wallpapers.map { it.name })
        assertEquals(listOf("Saved", "Old"), wallpapers.single().collectionsList)
    }

    @Test
    fun refreshReadsEverySourceAndCachesIt() = runBlocking {
        // The expected names are read straight from the same two URLs in the same order, so the
        // assert checks order and joining without hard-coding any names.
        val served = listOf("https://wallpapers.example/2k25/i/wall.json",
            "https://wallpaperapi.com/storage/apps/YOUR_APP_ID/wallpapers.json")
            .flatMap { url -> JSONArray(URL(url).readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } } }
        val repository = WallpaperRepository(context)
        assertEquals(served, repository.getWallpapers(forceRefresh = true).map { it.name })
        assertTrue(served.isNotEmpty())
        // Offline (both hosts routed to a closed port), the next call is answered from the cache.
        val routes = listOf("wallpapers.example", "wallpaperapi.com").map { "stubs.hostmapping.route.$it" }
        // setProperty returns each route's previous value; these values are kept so the finally
        // block can put them back for later tests.
        val ports = routes.map { System.setProperty(it, "1") }
        try {
            // The lists are compared as sets, so only membership is checked once the result comes
            // back through the cache.
            assertEquals(served.toSet(), repository.getWallpapers().map { it.name }.toSet())
            // A refresh that reaches no host keeps the cached list.
            assertEquals(served.toSet(), repository.getWallpapers(forceRefresh = true).map { it.name }.toSet())
        } finally {
            routes.zip(ports).forEach { (route, port) -> System.setProperty(route, port) }
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun mapHosts() {
            // Runs once, before any test in the class.
            StandInServer.start()
        }
    }
}
