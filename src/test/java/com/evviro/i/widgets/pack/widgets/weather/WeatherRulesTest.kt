/*
 * Checks the pure rules behind the weather widgets by reaching into private companion functions
 * through reflection: WMO code to condition to icon, the temperature bar's span, the AQI and UV
 * labels, sun-time formatting and the factory's name matching. The rule helper finds the static
 * Companion field and invokes the first declared method with the asked name on that object, so
 * every companion check goes through it. The temperature bar is the one check that renders a real
 * widget, through the shadowed AppWidgetManager, and reads the ProgressBar back. The icon table is
 * shared with WeatherWidgetsTest so both tests expect the same mapping.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.app.Application
import android.appwidget.AppWidgetManager
import android.widget.ProgressBar
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the weather widgets rest on: icons, the temperature bar, the AQI and UV labels, sun times. */
@RunWith(RobolectricTestRunner::class)
class WeatherRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Calls a private function of the provider's companion, where these rules live. */
    private fun rule(provider: Class<*>, name: String, vararg args: Any?): Any? {
        // The companion object lives in a static field named Companion, so get(null) reads it
        // without an instance; isAccessible lets the read go through whatever the field's
        // visibility is.
        val companion = provider.getDeclaredField("Companion").apply { isAccessible = true }.get(null)
        // Matching is by name only, so with overloads whichever method declaredMethods lists first
        // is used, and an unknown name throws NoSuchElementException; argument count and types
        // must fit that method or invoke throws.
        val function = companion.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }
        return function.invoke(companion, *args)
    }

    @Test
    fun wmoCodesGetTheirConditionIcon() {
        // Each code goes through both steps in turn, code to condition and then condition to icon,
        // so a wrong mapping in either step fails with the code in the message.
        WeatherWidgetsTest.ICONS.forEach { (code, icon) ->
            val condition = rule(Weather1::class.java, "getWeatherCondition", code)
            assertEquals("code $code", icon, rule(Weather1::class.java, "getWeatherIcon", condition))
        }
        // A null condition must still give the sunny icon.
        assertEquals(R.drawable.ic_weather_sunny, rule(Weather1::class.java, "getWeatherIcon", null))
        // WeatherForecast1 maps the code straight to an icon with no condition step; code 4, which
        // ICONS does not list, is expected to give the cloudy icon.
        mapOf(0 to R.drawable.ic_weather_sunny, 2 to R.drawable.ic_weather_partly_cloudy, 48 to R.drawable.ic_weather_foggy,
            65 to R.drawable.ic_weather_rainy, 86 to R.drawable.ic_weather_snowy, 99 to R.drawable.ic_weather_thunder,
            4 to R.drawable.ic_weather_cloudy
        ).forEach { (code, icon) -> assertEquals("code $code", icon, rule(WeatherForecast1::class.java, "getWeatherIcon", code)) }
        // WeatherBar1's getWeatherIcon takes a String, so it is looked up by exact signature and
        // invoked on a fresh instance instead of through rule.
        val barIcon = WeatherBar1::class.java.getDeclaredMethod("getWeatherIcon", String::class.java).apply { isAccessible = true }
        assertEquals(R.drawable.ic_weather_snowy, barIcon.invoke(WeatherBar1(), "Snow Showers"))
        assertEquals(R.drawable.ic_weather_partly_cloudy, barIcon.invoke(WeatherBar1(), "Partly Cloudy"))
        // "Snow Grains" must be snowy in WeatherBar1 and in Weather3 alike.
        assertEquals(R.drawable.ic_weather_snowy, barIcon.invoke(WeatherBar1(), "Snow Grains"))
        assertEquals(R.drawable.ic_weather_snowy, rule(Weather3::class.java, "getWeatherIcon", "Snow Grains"))
    }

    @Test
    fun temperatureBarSpansMinus20To50CelsiusOrMinus4To122Fahrenheit() {
        val manager = AppWidgetManager.getInstance(context)
        val id = shadowOf(manager).createWidget(Weather1::class.java, R.layout.widget_weather_1)
        // Renders the widget for one temperature and reads back the bar's progress from the view
        // the shadow manager holds.
        fun bar(temperature: Double, celsius: Boolean): Int {
            Weather1().updateWidgetView(context, manager, id, Weather1.WeatherData(temperature, "Clear Sky", "Rome"), celsius)
            return shadowOf(manager).getViewFor(id).findViewById<ProgressBar>(R.id.progress_bar).progress
        }
        // The Celsius span is 70 degrees wide: 15°C gives (15 + 20) / 70 × 100 = 50, while -30 and
        // 60 fall outside and clamp to 0 and 100.
        assertEquals(listOf(0, 0, 50, 100, 100), listOf(-30.0, -20.0, 15.0, 50.0, 60.0).map { bar(it, true) })
        // The Fahrenheit span is 126 degrees wide: 59°F gives (59 + 4) / 126 × 100 = 50.
        assertEquals(listOf(0, 50, 100), listOf(-4.0, 59.0, 122.0).map { bar(it, false) })
    }

    @Test
    fun airQualityLabelsFollowTheEuropeanBands() {
        // Each band is checked at its top edge and just above it, for example 20.0 still Good and
        // 20.5 already Fair.
        val bands = listOf(0.0 to "Good", 20.0 to "Good", 20.5 to "Fair", 40.0 to "Fair", 42.0 to "Moderate",
            60.0 to "Moderate", 61.0 to "Poor", 80.0 to "Poor", 81.0 to "V.Poor", 100.0 to "V.Poor")
        for ((aqi, label) in bands) {
            assertEquals("AQI $aqi", label, rule(WeatherAirQ::class.java, "getAQILevel", aqi))
            assertEquals("AQI $aqi", label, rule(WeatherAirQ2::class.java, "getAQILevel", aqi))
        }
        // Above 100 the two providers differ only in wording: WeatherAirQ gives "Hazardous" and
        // WeatherAirQ2 gives "Hazard".
        assertEquals("Hazardous", rule(WeatherAirQ::class.java, "getAQILevel", 101.0))
        assertEquals("Hazard", rule(WeatherAirQ2::class.java, "getAQILevel", 101.0))
    }

    @Test
    fun uvRiskLabelsRiseFromLowToExtreme() {
        // Pairs sit at each band's lower edge and just below the next, so 2.9 stays Low while 3.0
        // becomes Med, and 11.0 reaches Extreme.
        val bands = listOf(0.0 to "Low", 2.9 to "Low", 3.0 to "Med", 5.9 to "Med", 6.0 to "High", 7.9 to "High",
            8.0 to "V.High", 10.9 to "V.High", 11.0 to "Extreme")
        for ((uv, label) in bands) {
            assertEquals("UV $uv", label, rule(WeatherUV1::class.java, "getUVLevel", uv))
            assertEquals("UV $uv", label, rule(WeatherUV2::class.java, "getUVLevel", uv))
        }
    }

    @Test
    fun sunTimesDropTheirSeconds() {
        val data = SunSetRise.SunriseSunsetData("6:12:03 AM", "8:41:55 PM", "2025-07-02", "Europe/Paris")
        assertEquals("6:12 AM", data.getFormattedSunrise())
        assertEquals("8:41 PM", data.getFormattedSunset())
        // A 24-hour time carrying no AM or PM suffix must come back with its seconds kept.
        assertEquals("18:42:15", SunSetRise.SunriseSunsetData("", "18:42:15", "", "").getFormattedSunset())
    }

    @Test
    fun factoryPicksTheLongestMatchingName() {
        // Pairs such as SunSetRise2 and SunSetRise, or WeatherAirQ2 and WeatherAirQ, each name one
        // the other's prefix, so the longer name must win; an empty name must give WeatherWidget1.
        mapOf("Weather5" to WeatherWidgetCard1::class, "WeatherBar1" to WeatherWidgetCard::class,
            "SunSetRise2" to WidgetWeatherSunSetRise2::class, "SunSetRise" to WidgetWeatherSunSetRise::class,
            "WeatherAirQ2" to WeatherWidgetAirQ2::class, "WeatherAirQ" to WeatherWidgetAirQ::class,
            "Wind2" to WidgetWeatherWind2::class, "WeatherForecast5" to WeatherWidgetForecast5::class,
            "Weather1" to WeatherWidget1::class, "" to WeatherWidget1::class
        ).forEach { (name, adapter) -> assertEquals(name, adapter, WeatherWidgetFactory.createProvider(name)::class) }
    }
}
