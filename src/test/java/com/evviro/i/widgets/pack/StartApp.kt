package com.evviro.i.widgets.pack

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: launches MainActivity under Robolectric, with the app's network hosts mapped onto the
 * stand-in server, and writes a PNG of each tab to target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val out = File("target/start").apply { mkdirs() }
        listOf("Widgets", "Wallpapers", "Settings").forEachIndexed { index, tab ->
            rule.onNodeWithText(tab).performClick()
            rule.mainClock.advanceTimeBy(3_000)
            rule.waitForIdle()
            Thread.sleep(1_500)
            rule.mainClock.advanceTimeBy(1_000)
            rule.waitForIdle()
            val bitmap = rule.activity.window.decorView.drawToBitmap()
            File(out, "tab-$index-${tab.lowercase()}.png").outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("Wrote target/start/tab-$index-${tab.lowercase()}.png")
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun mapHosts() {
            StandInServer.start()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
