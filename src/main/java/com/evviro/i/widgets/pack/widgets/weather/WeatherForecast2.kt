/*
 * Shows a city's current temperature and condition plus one row per following day, fetched over
 * HTTP and cached per widget. updateForecastWidget reads the city and unit for the id, draws a
 * placeholder, keeps the broadcast alive with goAsync and fetches on an IO coroutine; back on the
 * main thread the result is cached and drawn by showForecast, or a cached forecast for the same
 * city or an error view is drawn instead. Subclasses change only layoutId and dayRows, and dayRows
 * also sets how many days are requested. A tap sends a refresh broadcast that onReceive turns back
 * into onUpdate for that single id.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.edit
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Today's temperature and condition with a row per coming day, as plain text on the background
 * theme chosen in the config. WeatherForecast5 is the same widget with more rows.
 */
open class WeatherForecast2 : AppWidgetProvider() {
    /**
     * SupervisorJob keeps one failed fetch from cancelling the others launched on this scope;
     * onDisabled cancels it.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Held from the first fetch until the last one ends, so the system keeps this receiver alive
     * while fetches run.
     */
    private var asyncResult: BroadcastReceiver.PendingResult? = null
    /**
     * Touched only on the main thread: incremented in updateForecastWidget and decremented inside
     * withContext(Dispatchers.Main). Example: onUpdate with three ids goes from 0 to 1 (goAsync is
     * called), then 2 and 3; the third completion brings it back to 0 and finishes the result.
     */
    private var pendingFetches = 0

    /**
     * An overriding layout must contain every view id this class sets, since all drawing code uses
     * the same ids.
     */
    protected open val layoutId = R.layout.widget_weather_forecast2

    /** The views of the rows for the days after today. */
    protected open val dayRows = listOf(
        Triple(R.id.day1_name, R.id.day1_icon, R.id.day1_temp),
        Triple(R.id.day2_name, R.id.day2_icon, R.id.day2_temp),
        Triple(R.id.day3_name, R.id.day3_icon, R.id.day3_temp)
    )

    companion object {
        private const val TAG = "WeatherForecast2"
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"

        // Maps a weather code from the response to an icon; codes outside the listed ones fall
        // back to the cloudy icon. Example: 2 gives the partly cloudy icon.
        private fun getWeatherIcon(weatherCode: Int): Int = when (weatherCode) {
            0 -> R.drawable.ic_weather_sunny
            1, 2 -> R.drawable.ic_weather_partly_cloudy
            3 -> R.drawable.ic_weather_cloudy
            45, 48 -> R.drawable.ic_weather_foggy
            51, 53, 55, 61, 63, 65, 80, 81, 82 -> R.drawable.ic_weather_rainy
            56, 57, 66, 67, 71, 73, 75, 77, 85, 86 -> R.drawable.ic_weather_snowy
            95, 96, 99 -> R.drawable.ic_weather_thunder
            else -> R.drawable.ic_weather_cloudy
        }

        // Text for the current condition; unlisted codes read "Unknown". Example: 2 reads "Partly
        // Cloudy" and 3 "Overcast".
        private fun getWeatherCondition(weatherCode: Int): String = when (weatherCode) {
            0 -> "Clear Sky"
            1 -> "Mainly Clear"
            2 -> "Partly Cloudy"
            3 -> "Overcast"
            45, 48 -> "Foggy"
            51, 53, 55, 56, 57 -> "Drizzle"
            61, 63, 65, 66, 67 -> "Rain"
            71, 73, 75, 77 -> "Snow"
            80, 81, 82 -> "Rain Showers"
            85, 86 -> "Snow Showers"
            95, 96, 99 -> "Thunderstorm"
            else -> "Unknown"
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Applied to the whole batch before any instance is redrawn or fetched.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateForecastWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // An options change redraws the placeholder and starts a new fetch for that id.
        updateForecastWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Cancels every fetch still running on this instance's scope.
        job.cancel()
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // The base class handles the id array; the tap to refresh sends a single id.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE == intent.action &&
            intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) == null
        ) {
            // The default is INVALID_APPWIDGET_ID, so an intent without an id is dropped.
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(appWidgetId))
            }
        }
    }

    /**
     * Every drawing path starts from these views, so the theme background and the ratio are set on
     * each draw.
     */
    private fun newViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, layoutId)
        // Theme value 2 selects widget_background_weather1; any other value uses the plain
        // background.
        val background = if (WeatherForecastTheme.getTheme(context, appWidgetId) == 2) {
            R.drawable.widget_background_weather1
        } else {
            R.drawable.widget_background
        }
        views.setInt(R.id.widget_background, "setBackgroundResource", background)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
        return views
    }

    private fun updateForecastWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        // Keys carry the widget id, so each instance has its own city and unit; a missing city
        // reads as empty.
        val city = prefs.getString("city_$appWidgetId", "").orEmpty()
        // Celsius is used when no unit was saved.
        val useCelsius = prefs.getBoolean("celsius_$appWidgetId", true)

        if (city.isEmpty()) {
            // Not configured yet: a tap opens the config activity.
            val views = newViews(context, appWidgetManager, appWidgetId)
            views.setTextViewText(R.id.city_name, "Tap to configure")
            views.setTextViewText(R.id.current_temperature, "--°")
            val configIntent = Intent(context, WeatherWidgetConfigActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The request code is the widget id because extras do not make PendingIntents
            // distinct; with a shared code, FLAG_UPDATE_CURRENT would make every unconfigured
            // widget open the config for the last id drawn.
            views.setOnClickPendingIntent(
                R.id.widget_forecast_layout,
                PendingIntent.getActivity(
                    context, appWidgetId, configIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            appWidgetManager.updateAppWidget(appWidgetId, views)
            return
        }

        val views = newViews(context, appWidgetManager, appWidgetId)
        views.setTextViewText(R.id.city_name, city.replaceFirstChar { it.uppercaseChar() })
        // This placeholder stays until the fetch below ends.
        views.setTextViewText(R.id.current_temperature, "...")
        appWidgetManager.updateAppWidget(appWidgetId, views)

        // WeatherForecast2Data or WeatherForecast5Data, like the caches of the other forecasts.
        val cache = context.getSharedPreferences(javaClass.simpleName + "Data", Context.MODE_PRIVATE)
        // Only the first of overlapping fetches calls goAsync, and only the last to complete
        // finishes the result; updateForecastWidget runs inside onReceive, where goAsync may be
        // called.
        if (pendingFetches++ == 0) {
            asyncResult = goAsync()
        }
        coroutineScope.launch {
            // Runs on the IO dispatcher, off the main thread.
            val fetched = fetchForecast(context, city, useCelsius)
            // Prefs, views and the counter are handled back on the main thread.
            withContext(Dispatchers.Main) {
                if (fetched != null) {
                    // The city is stored with the forecast so that the fallback below can check
                    // it.
                    cache.edit {
                        putString("forecast_$appWidgetId", fetched)
                        putString("cached_city_$appWidgetId", city)
                        putLong("timestamp_$appWidgetId", System.currentTimeMillis())
                    }
                }
                // A failed fetch shows the last forecast of the same city, if there is one.
                val json = fetched ?: cache.getString("forecast_$appWidgetId", null)
                    ?.takeIf { cache.getString("cached_city_$appWidgetId", null) == city }
                // Example: the city was changed from Paris to Rome and the new fetch failed; the
                // cached forecast belongs to Paris, takeIf yields null and the error view is
                // drawn.
                if (json != null) {
                    showForecast(context, appWidgetManager, appWidgetId, city, JSONObject(json))
                } else {
                    val errorViews = newViews(context, appWidgetManager, appWidgetId)
                    errorViews.setTextViewText(R.id.city_name, "${city.replaceFirstChar { it.uppercaseChar() }} - ERROR")
                    errorViews.setTextViewText(R.id.current_temperature, "--°")
                    // The error view keeps a tap to refresh, so the user can retry.
                    setupRefreshAction(context, errorViews, appWidgetId)
                    appWidgetManager.updateAppWidget(appWidgetId, errorViews)
                }
                // The last fetch to complete ends the broadcast and clears the held result.
                if (--pendingFetches == 0) {
                    asyncResult?.finish()
                    asyncResult = null
                }
            }
        }
    }

    private fun showForecast(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        city: String,
        json: JSONObject
    ) {
        val views = newViews(context, appWidgetManager, appWidgetId)
        // The daily block holds parallel arrays indexed by day, read together below.
        val current = json.getJSONObject("current")
        val daily = json.getJSONObject("daily")
        val times = daily.getJSONArray("time")
        val maxTemps = daily.getJSONArray("temperature_2m_max")
        val minTemps = daily.getJSONArray("temperature_2m_min")
        val codes = daily.getJSONArray("weather_code")

        views.setTextViewText(R.id.city_name, city.replaceFirstChar { it.uppercaseChar() })
        // Example: 21.6 becomes "22°"; roundToInt rounds halves up, so 12.5 gives 13.
        views.setTextViewText(R.id.current_temperature, "${current.getDouble("temperature_2m").roundToInt()}°")
        val currentCode = current.getInt("weather_code")
        views.setTextViewText(R.id.current_condition, getWeatherCondition(currentCode))
        views.setImageViewResource(R.id.current_weather_icon, getWeatherIcon(currentCode))

        // Index 0 is today, shown above; the rows take the days after it.
        for ((row, ids) in dayRows.withIndex()) {
            // Example: with the three rows of this class, row 0 reads index 1 and row 2 reads
            // index 3.
            val i = row + 1
            // When fewer days come back, the remaining rows keep what the layout defines.
            if (i >= times.length()) break
            val day = LocalDate.parse(times.getString(i)).dayOfWeek
            // Short weekday name in the device locale, uppercased, such as MON in English.
            views.setTextViewText(ids.first, day.getDisplayName(TextStyle.SHORT, Locale.getDefault()).uppercase())
            views.setImageViewResource(ids.second, getWeatherIcon(codes.getInt(i)))
            // Example text: "↑25° ↓14°".
            views.setTextViewText(ids.third, "↑${maxTemps.getDouble(i).roundToInt()}° ↓${minTemps.getDouble(i).roundToInt()}°")
        }
        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun setupRefreshAction(context: Context, views: RemoteViews, appWidgetId: Int) {
        // javaClass makes a subclass send the refresh to itself.
        val intent = Intent(context, javaClass)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // No id array is attached, so the base class ignores this broadcast and onReceive handles
        // the single id; the request code is the widget id so each instance keeps its own intent.
        views.setOnClickPendingIntent(
            R.id.widget_forecast_layout,
            PendingIntent.getBroadcast(
                context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    /** The forecast answer as text, or null when offline, when the city is unknown or on any error. */
    private fun fetchForecast(context: Context, city: String, useCelsius: Boolean): String? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // With no active network no request is made and null is returned.
        if (connectivityManager?.activeNetwork == null) return null
        return try {
            // The trimmed city is URL-encoded to fit the query string.
            val encodedCity = URLEncoder.encode(city.trim(), "UTF-8")
            // The inner ?: return null leaves fetchForecast when the geocoding request does not
            // answer 200.
            val places = JSONObject(
                get("https://geocoding-api.open-meteo.com/v1/search?name=$encodedCity&count=5&language=en&format=json")
                    ?: return null
            )
            // Up to five matches are requested but only the first is used; no match gives null.
            val place = places.optJSONArray("results")?.optJSONObject(0) ?: return null
            // forecast_days below is dayRows.size + 1, today plus one day per row: four for this
            // class.
            val unit = if (useCelsius) "celsius" else "fahrenheit"
            get(
                "https://api.open-meteo.com/v1/forecast?latitude=${place.getDouble("latitude")}" +
                    "&longitude=${place.getDouble("longitude")}" +
                    "&current=temperature_2m,weather_code" +
                    "&daily=temperature_2m_max,temperature_2m_min,weather_code" +
                    "&temperature_unit=$unit&timezone=auto&forecast_days=${dayRows.size + 1}"
            )
        } catch (e: Exception) {
            // Any exception from building the URL, connecting, reading or parsing JSON ends here
            // and yields null.
            Log.e(TAG, "Error fetching the forecast for $city", e)
            null
        }
    }

    private fun get(url: String): String? {
        // Opening happens outside the try, so its exceptions reach the catch in fetchForecast.
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            // 15-second limits for connecting and for reading.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // Reading responseCode sends the request; any status other than 200 gives null.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // Kotlin's bufferedReader decodes as UTF-8 by default.
                connection.inputStream.bufferedReader().readText()
            } else {
                null
            }
        } finally {
            // Disconnects on both the success path and when an exception is thrown.
            connection.disconnect()
        }
    }
}
