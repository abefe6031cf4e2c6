package com.evviro.i.widgets.pack.widgets.weather

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** C63: the config screen saves the city, unit and theme and asks that widget's provider to update. */
@RunWith(RobolectricTestRunner::class)
class WeatherWidgetConfigActivityTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Configures a widget of [provider] with [city] and returns the finished activity. */
    private fun configure(id: Int, provider: Class<out AppWidgetProvider>, city: String, pick: (Activity) -> Unit): Activity {
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, AppWidgetProviderInfo().apply {
            this.provider = ComponentName(context, provider)
        })
        val activity = Robolectric.buildActivity(
            WeatherWidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ).setup().get()
        activity.findViewById<AutoCompleteTextView>(R.id.city_input).setText(city)
        pick(activity)
        activity.findViewById<View>(R.id.confirm_button).performClick()
        val update = shadowOf(context).broadcastIntents.last()
        assertEquals(ComponentName(context, provider), update.component)
        assertEquals(id, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.single())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return activity
    }

    @Test
    fun confirmSavesTheCityBeforeTheCommaAndTheUnit() {
        configure(7, Weather6::class.java, "Paris, France") {
            it.findViewById<ChipGroup>(R.id.temp_unit_group).check(R.id.fahrenheit)
        }
        val prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
        assertEquals("Paris", prefs.getString("city_7", null))
        assertFalse(prefs.getBoolean("celsius_7", true))
    }

    @Test
    fun forecastWidgetsAlsoKeepTheChosenTheme() {
        configure(8, WeatherForecast3::class.java, "Tokyo") {
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.theme_card).visibility)
            it.findViewById<ChipGroup>(R.id.theme_group).check(R.id.theme_weather1)
        }
        assertEquals(2, WeatherForecastTheme.getTheme(context, 8))
    }
}
