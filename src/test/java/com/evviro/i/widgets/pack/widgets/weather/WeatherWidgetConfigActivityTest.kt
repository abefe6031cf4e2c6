/*
 * Drives WeatherWidgetConfigActivity under Robolectric for one widget id at a time. The open
 * helper binds the id to a provider in the shadow AppWidgetManager and then starts the activity
 * with that id in its intent. The configure helper fills in the city and runs a per-test pick
 * step. It then presses confirm and checks that the last broadcast went to that provider for
 * exactly that id, with RESULT_OK set. The tests then read back what was saved in
 * SharedPreferences or in WeatherForecastTheme, and one test polls the city field's suggestions
 * against StandInServer.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** The config screen saves the city, unit and theme and asks that widget's provider to update. */
@RunWith(RobolectricTestRunner::class)
class WeatherWidgetConfigActivityTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun open(id: Int, provider: Class<out AppWidgetProvider>): Activity {
        // The binding must exist before the activity is built, because setup() runs the lifecycle
        // straight away and the activity needs a provider to look up for the id.
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, AppWidgetProviderInfo().apply {
            this.provider = ComponentName(context, provider)
        })
        return Robolectric.buildActivity(
            WeatherWidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ).setup().get()
    }

    /** Configures a widget of [provider] with [city] and returns the finished activity. */
    private fun configure(id: Int, provider: Class<out AppWidgetProvider>, city: String, pick: (Activity) -> Unit): Activity {
        val activity = open(id, provider)
        activity.findViewById<AutoCompleteTextView>(R.id.city_input).setText(city)
        pick(activity)
        activity.findViewById<View>(R.id.confirm_button).performClick()
        // Only the most recent broadcast is checked, so the update must be the last one sent; with
        // no broadcast at all last() throws.
        val update = shadowOf(context).broadcastIntents.last()
        assertEquals(ComponentName(context, provider), update.component)
        // single() fails if the update names more than one id.
        assertEquals(id, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.single())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return activity
    }

    @Test
    fun confirmSavesTheCityBeforeTheCommaAndTheUnit() {
        // "Paris, France" must be saved as just "Paris", the text before the comma, under city_7.
        configure(7, Weather6::class.java, "Paris, France") {
            it.findViewById<ChipGroup>(R.id.temp_unit_group).check(R.id.fahrenheit)
        }
        val prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
        assertEquals("Paris", prefs.getString("city_7", null))
        // The getBoolean default is true, so reading false proves the Fahrenheit choice was
        // written.
        assertFalse(prefs.getBoolean("celsius_7", true))
    }

    @Test
    fun forecastWidgetsAlsoKeepTheChosenTheme() {
        configure(8, WeatherForecast3::class.java, "Tokyo") {
            // The theme card must be visible for a forecast provider before a theme chip can be
            // picked.
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.theme_card).visibility)
            it.findViewById<ChipGroup>(R.id.theme_group).check(R.id.theme_weather1)
        }
        // Picking the theme_weather1 chip must store theme 2 for widget 8.
        assertEquals(2, WeatherForecastTheme.getTheme(context, 8))
    }

    @Test
    fun eachQueryShowsItsOwnSuggestions() {
        // This class has no class-level setup, so StandInServer is started here before the first
        // query.
        StandInServer.start()
        val input = open(9, Weather6::class.java).findViewById<AutoCompleteTextView>(R.id.city_input)
        input.requestFocus()
        // Rebuilt on every call, because the adapter's items change as answers arrive.
        val shown = { (0 until input.adapter.count).map { input.adapter.getItem(it) as String } }
        for (query in listOf("Spr", "Lon", "Par")) {
            input.setText(query)
            // Every item must start with the current query, so leftover suggestions from the
            // previous query do not count.
            val found = { shown().isNotEmpty() && shown().all { it.startsWith(query) } }
            var tries = 0
            // Polls up to 400 times with 25 ms sleeps, about ten seconds, idling the main looper
            // each round so adapter updates posted there can run.
            while (!found() && tries++ < 400) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(25)
            }
            assertTrue("suggestions for $query: ${shown()}", found())
        }
    }
}
