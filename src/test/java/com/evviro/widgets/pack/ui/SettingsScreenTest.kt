/*
 * Drives MainActivity's Settings tab through a Compose test rule under Robolectric and checks what
 * each control leaves behind: the stored default ratio, the activity that Rate the app starts, the
 * More Apps texts and the donation dialog's price. Each test first calls openSettings. The
 * class-wide mapHosts starts StandInServer, so the app's network requests get local answers.
 */
package com.evviro.widgets.pack.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evviro.i.widgets.pack.MainActivity
import com.evviro.i.widgets.pack.ui.components.MoreAppsConfig
import com.evviro.i.widgets.pack.ui.components.MoreAppsConstants
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandInServer
import java.net.URL

/** The settings tab sets the default ratio, rates the app, donates and lists more apps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class SettingsScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Switches to the Settings tab, moves the test clock a second ahead and waits for idle, so
     * timed UI work finishes before the next node lookup.
     */
    private fun openSettings() {
        rule.onNodeWithText("Settings").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
    }

    @Test
    fun defaultRatioChosenInTheSheetIsWhatPinningReads() {
        openSettings()
        rule.onNodeWithText("Default widget ratio").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Fill").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        // Choosing Fill must store false as the default fixed ratio, the value pinning later
        // reads; an unset default reads as null.
        assertEquals(false, WidgetRatioPreferences.getDefaultFixedRatio(rule.activity))
    }

    @Test
    fun rateOpensTheStoreOrElseTheWebPage() {
        openSettings()
        val app = shadowOf(rule.activity.application as Application)
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${rule.activity.packageName}"))
        val pm = shadowOf(rule.activity.packageManager)
        val store = ComponentName("com.android.vending", "Store")
        val browser = ComponentName("com.android.browser", "Browser")
        pm.addActivityIfNotPresent(store)
        pm.addActivityIfNotPresent(browser)
        // At first only the store activity accepts market: links, so the first click must start
        // the market intent.
        pm.addIntentFilterForActivity(store,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market") })
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent that nothing resolves, which is what lets the app's fallback path run.
        app.checkActivities(true)
        rule.onNodeWithText("Rate the app").performClick()
        // nextStartedActivity takes each started intent off the queue, so each assert sees only
        // its own click.
        assertEquals(market.data, app.nextStartedActivity.data)

        // Removing the store leaves the market intent unresolved, so the second click must fall
        // back to the https Play Store page, which only the browser's filter accepts.
        pm.removeActivity(store)
        pm.addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        rule.onNodeWithText("Rate the app").performClick()
        assertEquals("https://play.google.com/store/apps/details?id=${rule.activity.packageName}",
            app.nextStartedActivity.dataString)
    }

    @Test
    fun donationDialogShowsFallbackPricesAndMoreAppsListsTheServedApps() {
        openSettings()
        // Fetches the More Apps JSON through the same mapped URL and parser the app uses, so the
        // expected title and first app name come from the served data.
        val config = MoreAppsConstants.jsonParser.decodeFromString<MoreAppsConfig>(URL(MoreAppsConstants.MORE_APPS_URL).readText())
        // A real-time sleep, and not only the test clock, gives the app's own fetch time to arrive
        // before the texts are checked.
        Thread.sleep(1_000)
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        rule.onNodeWithText(config.title).assertExists()
        rule.onNodeWithText(config.apps.first().name).assertExists()

        rule.onNodeWithText("Donate").performClick()
        rule.waitForIdle()
        // substring = true lets the price sit inside a longer label.
        rule.onNodeWithText("$4.99", substring = true).assertExists()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun mapHosts() {
            // Runs once before any rule launches MainActivity, because URLs built before
            // HostMapping installs keep the JDK https handler.
            StandInServer.start()
        }
    }
}
