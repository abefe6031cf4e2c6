/*
 * Checks the Wallpapers tab end to end. The test reads the wallpaper list itself through
 * WallpaperRepository and expects every collection name on screen. It then opens the first image
 * tile and sets it on the home screen. Finally it compares the bitmap held by Robolectric's
 * WallpaperManager with the served images. StandInServer answers the network requests and is
 * started once for the class, before any activity exists.
 */
package com.evviro.widgets.pack.ui

import android.app.WallpaperManager
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evviro.i.widgets.pack.MainActivity
import com.evviro.i.widgets.pack.repository.WallpaperRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandInServer
import java.net.URL

/** The wallpapers tab shows the served collections and sets a served image as wallpaper. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class WallpaperScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun chosenWallpaperIsSetOnTheHomeScreen() {
        // forceRefresh = true asks the repository for a fresh fetch. This list is the reference
        // for both the collection names and the final pixel check.
        val wallpapers = runBlocking { WallpaperRepository(rule.activity).getWallpapers(forceRefresh = true) }
        rule.onNodeWithText("Wallpapers").performClick()
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        wallpapers.flatMap { it.collectionsList }.distinct().forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNodeWithText("All").performClick()
        rule.waitForIdle()
        // An empty substring matches every node that has text, so the negation keeps clickable
        // nodes with no text at all, and the first of them is taken as an image tile.
        rule.onAllNodes(hasClickAction() and !hasText("", substring = true))[0].performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        rule.onNodeWithText("Set").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Home screen").performClick()

        val manager = shadowOf(WallpaperManager.getInstance(rule.activity))
        // Setting the wallpaper completes off the test thread, so this polls for up to 10 real
        // seconds, draining the main looper every 50 ms, until a system bitmap appears.
        val deadline = System.currentTimeMillis() + 10_000
        while (manager.getBitmap(WallpaperManager.FLAG_SYSTEM) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val set = manager.getBitmap(WallpaperManager.FLAG_SYSTEM)
        assertNotNull(set)
        val served = wallpapers.map { URL(it.url).openStream().use(BitmapFactory::decodeStream) }
        // Only the top-left pixel is compared, so a set bitmap whose size differs from the served
        // file can still match one of them.
        assertEquals(true, served.any { it.getPixel(0, 0) == set!!.getPixel(0, 0) })
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun mapHosts() {
            StandInServer.start()
        }
    }
}
