/*
 * A Robolectric test renders Quotes1 and opens QuotesConfig for the same widget. It picks a theme
 * in the bottom sheet and saves it. It then checks the stored theme, the activity result, the
 * update broadcast aimed at Quotes1 and the redrawn background colour. Provider info is set on the
 * widget so the config screen can tell which widget class it serves.
 */
package com.evviro.i.widgets.pack.widgets.quotes

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The quote widget draws on the theme QuotesConfig saves for it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuotesTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)

    /**
     * Reads the solid colour of the GradientDrawable behind the widget, taken from the view the
     * shadow manager holds.
     */
    private fun backgroundColour(id: Int) =
        (shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widget_background).background as GradientDrawable).color!!.defaultColor

    @Test
    fun choosingSolidSavesTheThemeAndRedrawsTheWidget() {
        val id = shadowOf(manager).createWidget(Quotes1::class.java, R.layout.quotes1_layout)
        shadowOf(manager).putWidgetInfo(id, AppWidgetProviderInfo().apply { provider = ComponentName(context, Quotes1::class.java) })
        Quotes1().onUpdate(context, manager, intArrayOf(id))
        // The colour drawn before any theme is saved, kept for the final comparison.
        val gradient = backgroundColour(id)

        val activity = Robolectric.buildActivity(
            QuotesConfig::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ).setup().get()
        val sheet = (ShadowDialog.getLatestDialog() as BottomSheetDialog).window!!.decorView
        // Clicks the first view in the sheet whose text matches.
        fun click(text: String) =
            ArrayList<View>().also { sheet.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first().performClick()
        click("Current Theme")
        click("SAVE")

        // The theme is stored per widget as Theme_<id>; this choice stores 1, while a missing key
        // reads as 0 here.
        assertEquals(1, context.getSharedPreferences("QuotesPrefs", Context.MODE_PRIVATE).getInt("Theme_$id", 0))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The last broadcast sent must be the update addressed to Quotes1.
        val update = shadowOf(context).broadcastIntents.last()
        assertEquals(Quotes1::class.java.name, update.component?.className)

        // Redrawing picks up the saved theme, so the background differs from the colour captured
        // before configuring.
        Quotes1().onUpdate(context, manager, intArrayOf(id))
        assertEquals(0xFF1C1C1E.toInt(), backgroundColour(id))
        assertEquals(0xFF4527A0.toInt(), gradient)
    }
}
