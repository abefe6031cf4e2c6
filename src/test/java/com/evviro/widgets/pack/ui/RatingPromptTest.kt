package com.evviro.widgets.pack.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.MainActivity
import com.evviro.i.widgets.pack.utils.RatingPromptManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rating sheet appears once, from the third launch, and Rate opens the store page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class RatingPromptTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun thirdLaunchShowsTheSheetOnceAndRateOpensTheStore() {
        RatingPromptManager(app).apply { initialize(); initialize() }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            rule.onNodeWithText("Rate").performClick()
            rule.waitForIdle()
            // nextStartedActivity takes the intent most recently started by the app, and its data
            // must be the store link for this package.
            assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
        }
        // A new instance, initialized once more, must still decline, so the prompt stays shown
        // only once across instances.
        val manager = RatingPromptManager(app).apply { initialize() }
        assertFalse(manager.shouldShowPrompt())
    }
}
