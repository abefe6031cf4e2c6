/*
 * Places each weather widget through the shadow AppWidgetManager and checks its rendered views.
 * Before calling onUpdate directly, the place helper writes the city and unit into
 * WeatherWidgetPrefs under the new id and runs an optional seed step. It then idles the main
 * looper until a done predicate holds. Expected values come from reading the same URLs the widgets
 * use through answer, geocode and forecast, so widget and test see the same answers. The offline
 * cases turn the default network off and seed cached data, so the widget must draw from that
 * cache.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StandInServer
import java.net.URL
import java.net.URLEncoder
import kotlin.math.roundToInt

/**
 * Each weather widget fetches through the stand-in server for its configured city and
 * shows what the server answers for the same request.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherWidgetsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)

    companion object {
        // JUnit requires a static @BeforeClass method, so @JvmStatic exposes this companion
        // function as one, and StandInServer starts once before every test in the class.
        @JvmStatic
        @BeforeClass
        fun mapHosts() {
            StandInServer.start()
        }

        /** The icon the WMO code's condition gets in the current-weather widgets. */
        val ICONS = mapOf(
            0 to R.drawable.ic_weather_sunny, 1 to R.drawable.ic_weather_sunny,
            2 to R.drawable.ic_weather_partly_cloudy, 3 to R.drawable.ic_weather_cloudy,
            45 to R.drawable.ic_weather_foggy, 51 to R.drawable.ic_weather_rainy,
            61 to R.drawable.ic_weather_rainy, 71 to R.drawable.ic_weather_snowy,
            73 to R.drawable.ic_weather_snowy, 75 to R.drawable.ic_weather_snowy,
            77 to R.drawable.ic_weather_snowy, 80 to R.drawable.ic_weather_rainy, 95 to R.drawable.ic_weather_thunder
        )
    }

    /** Places the widget with its city and runs its update until [done] holds. */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int, city: String, celsius: Boolean = true,
                      seed: (Int) -> Unit = {}, done: (Int) -> Boolean): Int {
        // createWidget returns a fresh id, and every preference key below is suffixed with it.
        val id = shadowOf(manager).createWidget(provider, layout)
        context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE).edit {
            putString("city_$id", city)
            putBoolean("celsius_$id", celsius)
        }
        // Seeding runs after the city is stored and before onUpdate, so cached or coordinate data
        // is already there when the update reads it.
        seed(id)
        // A new instance from the no-argument constructor gets onUpdate called directly, with no
        // broadcast involved.
        provider.getDeclaredConstructor().newInstance().onUpdate(context, manager, intArrayOf(id))
        // Up to 400 rounds of 25 ms, about ten seconds; the looper is idled before each check so
        // views posted from background work have been applied.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(id)) return id
            Thread.sleep(25)
        }
        // fail throws, so the return after it exists only to satisfy the Int return type.
        fail("${provider.simpleName} did not finish its update")
        return id
    }

    /**
     * Builds a done predicate that holds once the provider has stored timestamp_ plus the id in
     * the named preferences file, which marks a finished fetch.
     */
    private fun cached(prefs: String) = { id: Int ->
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).contains("timestamp_$id")
    }

    /**
     * Reads the view the shadow manager has built from the widget's latest RemoteViews.
     */
    private fun <T : android.view.View> view(id: Int, viewId: Int): T = shadowOf(manager).getViewFor(id).findViewById(viewId)

    private fun answer(url: String) = JSONObject(URL(url).readText())

    /**
     * Takes the first geocoding result; a city with no results makes getJSONArray throw.
     */
    private fun geocode(city: String) = answer(
        "https://geocoding-api.open-meteo.com/v1/search?name=${URLEncoder.encode(city, "UTF-8")}&count=5&language=en&format=json"
    ).getJSONArray("results").getJSONObject(0)

    /**
     * The forecast URL is built from the geocoded coordinates plus the given query, with
     * timezone=auto always appended.
     */
    private fun forecast(city: String, query: String): JSONObject {
        val p = geocode(city)
        return answer("https://api.open-meteo.com/v1/forecast?latitude=${p.getDouble("latitude")}" +
            "&longitude=${p.getDouble("longitude")}&$query&timezone=auto")
    }

    @Test
    fun currentWeatherShowsTheServedConditionAndTemperatureBar() {
        val id = place(Weather1::class.java, R.layout.widget_weather_1, "Paris", done = cached("WeatherWidgetData"))
        val current = forecast("Paris", "current=temperature_2m,weather_code&temperature_unit=celsius")
            .getJSONObject("current")
        val temperature = current.getDouble("temperature_2m")
        // The served code is looked up in ICONS; a code missing there gives null and fails the
        // check.
        assertEquals(ICONS[current.getInt("weather_code")], shadowOf(view<ImageView>(id, R.id.weather_icon).drawable).createdFromResId)
        // Same formula as the widget: 15°C gives (15 + 20) / 70 × 100 = 50, truncated by toInt and
        // clamped to 0..100.
        assertEquals(((temperature + 20) / 70 * 100).toInt().coerceIn(0, 100), view<ProgressBar>(id, R.id.progress_bar).progress)
    }

    @Test
    fun currentWeatherFallsBackToTheCacheWhenOffline() {
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        // The cached 15°C "Snow" entry is the only data offline, so the snowy icon shows it was
        // used and the bar reads 50 by the same formula.
        val id = place(Weather1::class.java, R.layout.widget_weather_1, "Oslo",
            seed = { Weather1().saveWeatherData(context, it, Weather1.WeatherData(15.0, "Snow", "Oslo")) }) {
            shadowOf(view<ImageView>(it, R.id.weather_icon).drawable).createdFromResId == R.drawable.ic_weather_snowy
        }
        assertEquals(50, view<ProgressBar>(id, R.id.progress_bar).progress)
    }

    @Test
    fun airQualityFallsBackToTheCachedIndexWhenOffline() {
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        // A cached index of 100 must give a bar of 50, since (200 − 100) × 100 / 200 = 50; the
        // done predicate is itself the check, and place fails if it never holds.
        place(WeatherAirQ2::class.java, R.layout.widget_weather_air_quality2, "Berlin", seed = {
            context.getSharedPreferences("WeatherAirQ2Data", Context.MODE_PRIVATE).edit {
                putFloat("aqi_$it", 100f)
                putString("cached_city_$it", "Berlin")
            }
        }) { view<ProgressBar>(it, R.id.progress_bar).progress == 50 }
    }

    @Test
    fun forecastRowsShowTheServedDays() {
        val id = place(WeatherForecast1::class.java, R.layout.widget_weather_forecast1, "Tokyo", celsius = false,
            done = cached("WeatherForecast1Data"))
        val daily = forecast("Tokyo", "current=temperature_2m&daily=temperature_2m_max,temperature_2m_min,weather_code" +
            "&temperature_unit=fahrenheit").getJSONObject("daily")
        // Row i reads daily index i + 1, so index 0 is skipped: day1 shows the second day in the
        // served arrays.
        listOf(R.id.day1_temp, R.id.day2_temp, R.id.day3_temp, R.id.day4_temp).forEachIndexed { i, viewId ->
            val max = daily.getJSONArray("temperature_2m_max").getDouble(i + 1).roundToInt()
            val min = daily.getJSONArray("temperature_2m_min").getDouble(i + 1).roundToInt()
            // Both values are rounded to whole degrees and shown with arrows, for example "↑75°
            // ↓61°".
            assertEquals("↑$max° ↓$min°", view<TextView>(id, viewId).text.toString())
        }
    }

    @Test
    fun airQualityBarFollowsTheServedIndex() {
        val id = place(WeatherAirQ::class.java, R.layout.widget_weather_air_quality, "Berlin", done = cached("WeatherAirQData"))
        val p = geocode("Berlin")
        val aqi = answer("https://air-quality-api.open-meteo.com/v1/air-quality?latitude=${p.getDouble("latitude")}" +
            "&longitude=${p.getDouble("longitude")}&current=european_aqi,pm10,pm2_5&timezone=auto")
            .getJSONObject("current").getDouble("european_aqi").roundToInt()
        // The AQI bar is inverted over 0..200 with integer arithmetic: an index of 40 gives (200 −
        // 40) × 100 / 200 = 80, and anything above 200 gives 0.
        assertEquals((200 - aqi.coerceAtMost(200)) * 100 / 200, view<ProgressBar>(id, R.id.progress_bar).progress)
        // An index of 40 or less shows ic_airq2, anything higher ic_airq.
        assertEquals(if (aqi <= 40) R.drawable.ic_airq2 else R.drawable.ic_airq,
            shadowOf(view<ImageView>(id, R.id.aqi_icon).drawable).createdFromResId)
    }

    @Test
    fun uvBarFollowsTheServedIndex() {
        val id = place(WeatherUV1::class.java, R.layout.widget_weather_uv1, "Sydney", done = cached("WeatherUV1Data"))
        val uv = forecast("Sydney", "current=uv_index&daily=uv_index_max&forecast_days=1")
            .getJSONObject("current").getDouble("uv_index")
        // The UV bar spans 0..11: an index of 5.5 gives 50, and anything above 11 is capped at
        // 100.
        assertEquals((minOf(uv, 11.0) / 11.0 * 100).roundToInt(), view<ProgressBar>(id, R.id.progress_bar).progress)
    }

    @Test
    fun sunriseAndSunsetShowTheServedTimesAndScheduleTheNextDay() {
        // A widget placed after the last one was removed loads as the first did.
        SunSetRise().onDisabled(context)
        // Geocoded once so the seeded coordinates and the expected request use the same numbers.
        val p = geocode("Madrid")
        // SunSetRise asks for a network with the internet capability.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // The capabilities are set on the currently active network with WiFi transport plus the
        // internet capability.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // Seeded coordinates stand for the platform Geocoder's answer.
        val id = place(SunSetRise::class.java, R.layout.sunsetrisep, "Madrid", seed = {
            context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE).edit {
                // Coordinates are stored as Double.toString strings under lat_ and lng_ keys for
                // this id.
                putString("lat_$it", p.getDouble("latitude").toString())
                putString("lng_$it", p.getDouble("longitude").toString())
            }
        }) { view<TextView>(it, R.id.sunriseTimeText).text.toString() != "Loading..." }
        // The expected times come from the same coordinates the widget was seeded with.
        val results = answer("https://api.sunrisesunset.io/json?lat=${p.getDouble("latitude")}&lng=${p.getDouble("longitude")}")
            .getJSONObject("results")
        // The raw times go through the same formatters, so the expected text drops seconds just as
        // the widget does.
        val sunrise = SunSetRise.SunriseSunsetData(results.getString("sunrise"), results.getString("sunset"), "", "")
        assertEquals(sunrise.getFormattedSunrise(), view<TextView>(id, R.id.sunriseTimeText).text.toString())
        assertEquals(sunrise.getFormattedSunset(), view<TextView>(id, R.id.sunsetTimeText).text.toString())
        // At least one alarm must have been set by the update.
        assertTrue(shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
    }
}
