/*
 * Exercises the first tab's widget catalogue. Category cards must show counts that agree with
 * WidgetArrayUtils, and the search sheet must count and filter widgets. Pinning must either report
 * a missing provider or store the chosen ratio as pending. Expected values are computed from a
 * fresh WidgetArrayUtils rather than written in. countOf gives the doubled count for ratio-capable
 * widgets, and openCategory uses it to check a card before clicking it.
 */
package com.evviro.widgets.pack.ui

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.ActivityInfo
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.evviro.i.widgets.pack.MainActivity
import com.evviro.i.widgets.pack.utils.WidgetArrayUtils
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The widget catalogue of the first tab, its search sheet and pinning. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class WidgetCatalogueTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use builds a fresh WidgetArrayUtils on the current activity.
     */
    private val catalogue get() = WidgetArrayUtils(rule.activity)

    /**
     * Mirrors a category card's count: a widget with ratio options counts twice, so three widgets
     * of which one has the options give 4.
     */
    private fun countOf(category: String) =
        catalogue.getWidgetsByCategory(category).sumOf { if (it.supportsRatioOptions) 2 else 1 }

    private fun openCategory(name: String) {
        // Scrolls the list until a node with the name exists. The click target must be the
        // clickable node that carries both the name and its count.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
        rule.onNode(hasText(name) and hasClickAction()).assert(hasText(countOf(name).toString())).performClick()
        rule.waitForIdle()
    }

    @Test
    fun categoryCardShowsCountAndOpensItsGrid() {
        openCategory("Battery")
        rule.onNodeWithText("\u2190 Back to Categories").assertExists()
        // A ratio-capable Battery widget must show a "2" badge. With none, no node may read "2".
        rule.onAllNodesWithText("2").fetchSemanticsNodes().let { badges ->
            assertEquals(catalogue.getWidgetsByCategory("Battery").count { it.supportsRatioOptions } > 0, badges.isNotEmpty())
        }
        rule.onNodeWithText("\u2190 Back to Categories").performClick()
        rule.onNodeWithText("WIDGETS").assertExists()
    }

    @Test
    fun searchCountsAllWidgetsAndFiltersByQuery() {
        // The button's text is found only in the unmerged semantics tree.
        rule.onNodeWithText("Add Widget", useUnmergedTree = true).performClick()
        // Pairs each widget with its category name and leaves out a category named new in any
        // letter case.
        val all = catalogue.allCategories.filter { !it.name.equals("new", true) }
            .flatMap { c -> catalogue.getWidgetsByCategory(c.name).map { it to c.name } }
        // The search placeholder counts the same way as countOf, summed over all these pairs.
        rule.onNodeWithText("Search in ${all.sumOf { (w, _) -> if (w.supportsRatioOptions) 2 else 1 }} Widgets...").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("clock")
        // A pair is a hit when clock appears in the widget name or the category name, ignoring
        // case; each pair counts once, with no doubling.
        val clocks = all.count { (w, c) -> w.name.contains("clock", true) || c.contains("clock", true) }
        rule.onNodeWithText("$clocks widgets found").assertExists()
    }

    @Test
    fun pinningWithoutAProviderTellsTheUser() {
        // Pinning is reported as supported, but the receiver the app looks up,
        // package.widgets.<id>, is removed. Choosing a ratio therefore reaches the
        // missing-provider path.
        shadowOf(AppWidgetManager.getInstance(rule.activity)).setRequestPinAppWidgetSupported(true)
        val widget = catalogue.getWidgetsByCategory("Battery").first { it.supportsRatioOptions }
        shadowOf(rule.activity.packageManager).removeReceiver(
            ComponentName(rule.activity.packageName, "com.evviro.i.widgets.pack.widgets.${widget.id}")
        )
        openCategory("Battery")
        rule.onNodeWithText(widget.name).performClick()
        // Advances half a second so the ratio options are on screen before one is clicked.
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        rule.onNodeWithText("Fill").performClick()
        rule.waitForIdle()
        assertEquals("Widget provider not found", ShadowToast.getTextOfLatestToast())
        // The failed pin shows the toast and leaves the default ratio unset, reading null.
        assertNull(WidgetRatioPreferences.getDefaultFixedRatio(rule.activity))
    }

    @Test
    fun pinningARegisteredProviderStoresThePendingRatio() {
        val widget = catalogue.getWidgetsByCategory("Battery").first { it.supportsRatioOptions }
        // Registers a receiver under the class name the app builds from the widget id, so the
        // provider is found this time.
        shadowOf(rule.activity.packageManager).addOrUpdateReceiver(ActivityInfo().apply {
            packageName = rule.activity.packageName
            name = "com.evviro.i.widgets.pack.widgets.${widget.id}"
        })
        shadowOf(AppWidgetManager.getInstance(rule.activity)).setRequestPinAppWidgetSupported(true)
        openCategory("Battery")
        rule.onNodeWithText(widget.name).performClick()
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        rule.onNodeWithText("Fixed ratio").performClick()
        rule.waitForIdle()
        // The new widget's first update takes the pending choice as its own flag.
        WidgetRatioPreferences.applyPendingToWidgets(rule.activity, intArrayOf(42))
        // For widget id 42, the Fixed ratio choice must read back as true once the pending choice
        // is applied.
        assertEquals(true, WidgetRatioPreferences.isFixedRatio(rule.activity, 42))
    }
}
