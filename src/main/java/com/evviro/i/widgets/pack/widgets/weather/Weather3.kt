/*
 * Draws a home-screen weather widget for each widget id, using a city name and unit choice read
 * from shared preferences. Update broadcasts reach updateWeatherWidget through onReceive and
 * onUpdate. That method shows a loading view and then starts a coroutine that geocodes the city,
 * fetches current conditions and redraws the widget with updateWidgetView. If the fetch fails, it
 * falls back to values cached by saveWeatherData, or else shows a tap-to-configure view. The
 * broadcast is kept alive with goAsync, and the instance fields asyncResult and pendingFetches
 * count the open fetches so that finish() runs once, after the last of them.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

class Weather3 : AppWidgetProvider() {
    /**
     * Pending result from goAsync, taken by the first fetch of a broadcast and finished and
     * cleared when pendingFetches drops back to zero.
     */
    private var asyncResult: BroadcastReceiver.PendingResult? = null
    /**
     * Number of launched coroutines that have not yet ended. It is raised in updateWeatherWidget
     * and lowered at the end of each coroutine on Main.
     */
    private var pendingFetches = 0


    companion object {
        private const val TAG = "Weather3"
        /**
         * User settings file, read here with keys city_<id> and celsius_<id>. PREF_NAME is a
         * separate file for fetched results, so its own city_<id> key does not clash with this
         * one.
         */
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"
        private const val PREF_NAME = "WeatherWidgetData"
        private const val GEOCODING_API_URL = "https://geocoding-api.open-meteo.com/v1/search"
        private const val FORECAST_API_URL = "https://api.open-meteo.com/v1/forecast"

        /**
         * Turns the numeric weather_code from the forecast response into the label stored as the
         * condition. Any code not listed, such as 4, becomes "Unknown"; for example, 63 gives
         * "Rain".
         */
        private fun getWeatherCondition(code: Int): String {
            return when (code) {
                0 -> "Clear Sky"
                1 -> "Mainly Clear"
                2 -> "Partly Cloudy"
                3 -> "Overcast"
                45, 48 -> "Foggy"
                51, 53, 55 -> "Drizzle"
                56, 57 -> "Freezing Drizzle"
                61, 63 -> "Rain"
                65 -> "Rain"
                66, 67 -> "Freezing Rain"
                71, 73, 75 -> "Snow"
                77 -> "Snow Grains"
                80, 81, 82 -> "Rain Showers"
                85, 86 -> "Snow Showers"
                95 -> "Thunderstorm"
                96, 99 -> "Thunderstorm with Hail"
                else -> "Unknown"
            }
        }

        /**
         * Chooses the icon by searching the label for keywords rather than switching on the code.
         * This also covers the "Windy" and "Cloudy & Windy" labels that fetchWeatherData builds.
         */
        private fun getWeatherIcon(condition: String?): Int {
            if (condition == null) return R.drawable.ic_weather_sunny

            val lowerCondition = condition.lowercase(Locale.getDefault())

            // Branches are tested top to bottom and the first keyword hit wins, so "Thunderstorm
            // with Hail" gets the thunder icon and "Freezing Rain" gets the rainy icon. Null,
            // "Unknown", "Windy" and an empty cached condition all fall to the sunny default.
            return when {
                lowerCondition.contains("thunder") ||
                        lowerCondition.contains("lightning") ||
                        lowerCondition.contains("storm") -> R.drawable.ic_weather_thunder

                (lowerCondition.contains("rain") && !lowerCondition.contains("snow")) ||
                        lowerCondition.contains("drizzle") ||
                        (lowerCondition.contains("shower") && !lowerCondition.contains("snow")) ||
                        lowerCondition.contains("precipitation") ||
                        lowerCondition.contains("downpour") -> R.drawable.ic_weather_rainy

                // "Snow", "Snow Grains" and "Snow Showers" land here. The snow exclusions in the
                // rain branch keep "Snow Showers" from being drawn as rain.
                lowerCondition.contains("snow") ||
                        lowerCondition.contains("sleet") ||
                        lowerCondition.contains("ice") ||
                        lowerCondition.contains("blizzard") ||
                        lowerCondition.contains("frost") ||
                        lowerCondition.contains("freezing") -> R.drawable.ic_weather_snowy

                (lowerCondition.contains("cloud") && !lowerCondition.contains("partly")) ||
                        lowerCondition.contains("overcast") ||
                        lowerCondition.contains("grey") ||
                        lowerCondition.contains("gray") ||
                        lowerCondition.contains("gloomy") -> R.drawable.ic_weather_cloudy

                // "Foggy" lands here, because none of the earlier keywords occur in it.
                lowerCondition.contains("mist") ||
                        lowerCondition.contains("fog") ||
                        lowerCondition.contains("haze") ||
                        lowerCondition.contains("smoke") -> R.drawable.ic_weather_foggy

                // "Clear Sky" and "Mainly Clear" match "clear" here.
                lowerCondition.contains("sun") ||
                        lowerCondition.contains("clear") ||
                        lowerCondition.contains("fair") ||
                        lowerCondition.contains("bright") -> R.drawable.ic_weather_sunny

                // Reached by "Partly Cloudy": the cloudy branch excludes "partly", and "Partly
                // Cloudy" contains none of the keywords tested before this branch.
                lowerCondition.contains("partly") ||
                        lowerCondition.contains("scattered") ||
                        lowerCondition.contains("broken") -> R.drawable.ic_weather_partly_cloudy

                else -> R.drawable.ic_weather_sunny
            }
        }
    }

    /**
     * Each id is handled on its own, and every configured id starts its own network fetch.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWeatherWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Runs when the first instance of this provider is added, and installs a generic tap target
     * before any per-widget views are drawn.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        setupRefreshClickHandler(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Update broadcasts skip super.onReceive, which would call onUpdate for EXTRA_APPWIDGET_IDS
        // a second time; they are handled only below. The single-id branch handles the tap intent
        // from setupRefreshAction, which has only EXTRA_APPWIDGET_ID and which super does not
        // route.
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE == intent.action) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)

            // System update broadcasts carry the array of ids, so they take this branch.
            if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                onUpdate(context, appWidgetManager, appWidgetIds)
            } else {
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
                }
            }
        }
    }

    /**
     * Builds a broadcast PendingIntent with request code 0 and no widget id. updateAppWidget on
     * the ComponentName applies these views to every instance of the provider. Views drawn later
     * for a single id replace this click target with the id-specific one from setupRefreshAction
     * or showConfigurationNeeded.
     */
    private fun setupRefreshClickHandler(context: Context) {
        val refreshIntent = Intent(context, Weather3::class.java)
        refreshIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

        val refreshPendingIntent = android.app.PendingIntent.getBroadcast(
            context, 0, refreshIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val views = RemoteViews(context.packageName, R.layout.widget_weather_3)
        views.setOnClickPendingIntent(R.id.widget_layout3, refreshPendingIntent)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, Weather3::class.java)
        appWidgetManager.updateAppWidget(componentName, views)
    }

    private fun updateWeatherWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val widgetPrefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)

        // A missing key returns the "" default, which sends an unconfigured widget to
        // showConfigurationNeeded.
        val cityName = widgetPrefs.getString("city_$appWidgetId", "")!!
        // Celsius is the default when no unit was ever saved for this id.
        val isCelsius = widgetPrefs.getBoolean("celsius_$appWidgetId", true)

        if (cityName.isNotEmpty()) {
            // updateAppWidget replaces the whole view, so while loading every field except these
            // two shows the layout's default.
            val views = RemoteViews(context.packageName, R.layout.widget_weather_3)
            views.setTextViewText(R.id.temperature, "Loading...")
            views.setTextViewText(R.id.city_name, cityName)
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // goAsync keeps the broadcast alive after onUpdate returns, so the coroutine can finish
            // its network calls. One pending result is shared by all widgets of this broadcast, and
            // finish() runs on Main only after the last of them has been redrawn.
            if (pendingFetches++ == 0) {
                asyncResult = goAsync()
            }
            // The coroutine runs on Main and fetchWeatherData moves itself to IO. The preference
            // writes and view updates that follow therefore run back on the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                val weatherData = fetchWeatherData(context, cityName, isCelsius)

                if (weatherData != null) {
                    saveWeatherData(context, appWidgetId, weatherData)
                    // Records which unit the cached numbers are in. For example, values cached in
                    // Fahrenheit are rejected later by the takeIf check when the widget is set to
                    // Celsius, so a stale number is never shown with the wrong sign.
                    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean("cached_celsius_$appWidgetId", isCelsius).apply()
                    updateWidgetView(context, appWidgetManager, appWidgetId, weatherData, isCelsius)
                } else {
                    // Fall back to the last stored values in the same unit when fetching fails
                    val cachePrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    // If no cached_celsius key exists yet, the default equals isCelsius, so the
                    // unit check passes.
                    val cachedData = getLastSavedWeatherData(context, appWidgetId)
                        ?.takeIf { cachePrefs.getBoolean("cached_celsius_$appWidgetId", isCelsius) == isCelsius }

                    // The cache holds only temperature, feels-like, condition and city, so this
                    // view shows "Humidity: 0% • Rain: 0.0" and leaves wind and update time at the
                    // layout's defaults.
                    if (cachedData != null) {
                        updateWidgetView(context, appWidgetManager, appWidgetId, cachedData, isCelsius)
                    } else {
                        showConfigurationNeeded(context, appWidgetManager, appWidgetId)
                    }
                }
                // Only the coroutine that brings the count to zero releases the broadcast.
                // Finishing earlier could let the process be stopped while other widgets are still
                // fetching.
                if (--pendingFetches == 0) {
                    asyncResult?.finish()
                    asyncResult = null
                }
            }
        } else {
            showConfigurationNeeded(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Blanks every text field, so values from an earlier successful draw do not stay beside "Tap
     * to configure".
     */
    private fun showConfigurationNeeded(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_3)
        views.setTextViewText(R.id.temperature, "--°")
        views.setTextViewText(R.id.city_name, "Tap to configure")
        views.setTextViewText(R.id.feels_like_temp, "")
        views.setTextViewText(R.id.last_updated, "")
        views.setTextViewText(R.id.wind_info, "")
        views.setTextViewText(R.id.additional_info, "")

        val configIntent = Intent(context, WeatherWidgetConfigActivity::class.java)
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

        // The request code is the widget id because PendingIntents that differ only in their
        // extras are treated as the same one. Using the id keeps each widget's configuration
        // intent separate.
        val pendingIntent = android.app.PendingIntent.getActivity(
            context, appWidgetId, configIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.widget_layout3, pendingIntent)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun updateWidgetView(context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        weatherData: WeatherData,
        isCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_3)
        val unit = if (isCelsius) "°C" else "°F"

        // roundToInt rounds halves upward, so 21.5 becomes 22 and -0.5 becomes 0.
        val temp = weatherData.temperature.roundToInt()
        val feelsLike = weatherData.feelsLike.roundToInt()

        views.setTextViewText(R.id.city_name, weatherData.cityName)
        views.setTextViewText(R.id.temperature, "${temp}${unit}")
        views.setTextViewText(R.id.feels_like_temp, "Feels like ${feelsLike}${unit}")

        val lastUpdated = weatherData.lastUpdated
        // A full stamp in the format written by fetchWeatherData is 16 characters long, and the
        // substring yields its last five (HH:mm). Cached data has no lastUpdated, so the label
        // keeps its layout default.
        if (lastUpdated != null && lastUpdated.length > 11) {
            // Keep only the time part of the "yyyy-MM-dd'T'HH:mm" timestamp
            val timeOnly = lastUpdated.substring(11)
            views.setTextViewText(R.id.last_updated, "Updated: $timeOnly")
        }

        // Both wind fields are null for cached data, so the wind label is left at its layout
        // default.
        if (weatherData.windSpeed != null && weatherData.windDir != null) {
            views.setTextViewText(R.id.wind_info, "${weatherData.windSpeed} ${weatherData.windDir}")
        }

        // Matches the precipitation_unit requested in fetchWeatherData, where "inch" is shown as
        // "in". For example, humidity 65 and precipitation 1.24 in Celsius mode give "Humidity:
        // 65% • Rain: 1.2mm", with the locale's decimal separator.
        val precipUnit = if (isCelsius) "mm" else "in"
        val additionalInfo = String.format(
            Locale.getDefault(),
            "Humidity: %d%% • Rain: %.1f%s",
            weatherData.humidity,
            weatherData.precipitation,
            precipUnit
        )
        views.setTextViewText(R.id.additional_info, additionalInfo)

        val iconResId = getWeatherIcon(weatherData.condition)
        views.setImageViewResource(R.id.weather_icon, iconResId)

        // Tapping a drawn widget then refreshes just this widget.
        setupRefreshAction(context, views, appWidgetId)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Uses the widget id as the request code so each widget keeps its own broadcast.
     * FLAG_UPDATE_CURRENT rewrites the id extra on an existing matching PendingIntent.
     */
    private fun setupRefreshAction(context: Context, views: RemoteViews, appWidgetId: Int) {
        val refreshIntent = Intent(context, Weather3::class.java)
        refreshIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

        val refreshPendingIntent = android.app.PendingIntent.getBroadcast(
            context, appWidgetId, refreshIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.widget_layout3, refreshPendingIntent)
    }

    /**
     * Makes two requests in order, geocoding and then the forecast. It returns null when there is
     * no network, when the city cannot be resolved, on a non-200 reply, or on any exception,
     * including a JSONException from a missing field.
     */
    private suspend fun fetchWeatherData(context: Context, city: String, isCelsius: Boolean): WeatherData? {
        return withContext(Dispatchers.IO) {
            if (!isNetworkAvailable(context)) {
                Log.w(TAG, "Network not available")
                return@withContext null
            }

            var connection: HttpURLConnection? = null
            try {
                // geocodeCity blocks on its own connection and has no suspension point, so calling
                // it inside this IO context keeps it off the main thread.
                val coordinates = geocodeCity(city)
                if (coordinates == null) {
                    Log.e(TAG, "Failed to geocode city: $city")
                    return@withContext null
                }

                val tempUnit = if (isCelsius) "celsius" else "fahrenheit"
                val precipUnit = if (isCelsius) "mm" else "inch"

                // The units are sent with the request, so the values arrive already converted.
                // Coordinates are formatted by Double.toString, which always uses a dot as the
                // decimal separator.
                val urlString = "$FORECAST_API_URL?latitude=${coordinates.first}" +
                        "&longitude=${coordinates.second}" +
                        "&current=temperature_2m,relative_humidity_2m,apparent_temperature," +
                        "precipitation,weather_code,wind_speed_10m,wind_direction_10m" +
                        "&temperature_unit=$tempUnit" +
                        "&precipitation_unit=$precipUnit" +
                        "&timezone=auto"

                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Each request allows 15 seconds to connect and 15 seconds to read, so one refresh
                // can wait for up to two such pairs.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                val responseCode = connection.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                    val response = reader.readText()
                    reader.close()

                    val json = JSONObject(response)
                    val current = json.getJSONObject("current")

                    val weatherData = WeatherData()
                    weatherData.cityName = city
                    weatherData.temperature = current.getDouble("temperature_2m")
                    weatherData.feelsLike = current.getDouble("apparent_temperature")
                    weatherData.humidity = current.getInt("relative_humidity_2m")

                    val weatherCode = current.getInt("weather_code")
                    var condition = getWeatherCondition(weatherCode)

                    val windSpeed = current.getDouble("wind_speed_10m")
                    val windDirection = current.getInt("wind_direction_10m")
                    // Degrees are turned into one of 16 compass labels by getWindDirection.
                    val windDir = getWindDirection(windDirection)

                    // Stored as ready-made text, so for example 12.34 becomes "12.3 km/h".
                    weatherData.windSpeed = String.format(Locale.getDefault(), "%.1f km/h", windSpeed)
                    weatherData.windDir = windDir

                    // Any nonzero wind renames a clear or partly cloudy sky. Code 2 with 0.1 wind
                    // becomes "Cloudy & Windy", which draws the cloudy icon rather than the partly
                    // cloudy one.
                    if (windSpeed > 0) {
                        if (condition == "Clear Sky" || condition == "Mainly Clear") {
                            condition = "Windy"
                        } else if (condition == "Partly Cloudy") {
                            condition = "Cloudy & Windy"
                        }
                    }
                    weatherData.condition = condition

                    weatherData.precipitation = current.getDouble("precipitation")

                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault())
                    // The time comes from the device clock at fetch time in its default time zone,
                    // not from the response.
                    weatherData.lastUpdated = sdf.format(Date())

                    return@withContext weatherData
                } else {
                    Log.e(TAG, "Failed to fetch weather data. Response code: $responseCode")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching weather data", e)
            } finally {
                connection?.disconnect()
            }

            // Reached after a non-200 reply or a caught exception.
            return@withContext null
        }
    }

    /**
     * Trims and URL-encodes the name, so "New York" is sent as "New+York". It asks for up to five
     * matches and uses only the first. It returns null when the reply has no "results" array or an
     * empty one.
     */
    private suspend fun geocodeCity(city: String): Pair<Double, Double>? {
        var connection: HttpURLConnection? = null
        return try {
            val encodedCity = URLEncoder.encode(city.trim(), "UTF-8")
            val urlString = "${GEOCODING_API_URL}?name=$encodedCity&count=5&language=en&format=json"

            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            val responseCode = connection.responseCode

            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                val response = reader.readText()

                val json = JSONObject(response)

                if (json.has("results")) {
                    val results = json.getJSONArray("results")

                    if (results.length() > 0) {
                        val topResult = results.getJSONObject(0)
                        val latitude = topResult.getDouble("latitude")
                        val longitude = topResult.getDouble("longitude")
                        Pair(latitude, longitude)
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error geocoding city: $city", e)
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Adding 11.25 before dividing centres each 22.5-degree sector on its heading, and % 16 folds
     * the top back to north. For example, 100 gives 111.25 / 22.5 = 4.94, index 4, "E"; both 350
     * and 360 give index 16 % 16 = 0, "N".
     */
    private fun getWindDirection(degrees: Int): String {
        val directions = arrayOf(
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
        )
        // Each of the 16 compass points covers 22.5 degrees, centred on its heading
        val index = ((degrees + 11.25) / 22.5).toInt() % 16
        return directions[index]
    }

    /**
     * Caches only temperature, feels-like, condition and city, with temperatures narrowed to
     * Float. apply() writes in the background. The timestamp is stored but getLastSavedWeatherData
     * does not read it.
     */
    private fun saveWeatherData(context: Context, appWidgetId: Int, weatherData: WeatherData) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()

        editor.putFloat("temp_$appWidgetId", weatherData.temperature.toFloat())
            .putFloat("feels_like_$appWidgetId", weatherData.feelsLike.toFloat())
            .putString("condition_$appWidgetId", weatherData.condition)
            .putString("city_$appWidgetId", weatherData.cityName)
            .putLong("timestamp_$appWidgetId", System.currentTimeMillis())
            .apply()
    }

    /**
     * The presence of temp_<id> alone decides whether a cache exists. The other fields fall back
     * to 0 or "" if absent.
     */
    private fun getLastSavedWeatherData(context: Context, appWidgetId: Int): WeatherData? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val hasData = prefs.contains("temp_$appWidgetId")

        if (hasData) {
            val data = WeatherData()
            data.temperature = prefs.getFloat("temp_$appWidgetId", 0f).toDouble()
            data.feelsLike = prefs.getFloat("feels_like_$appWidgetId", 0f).toDouble()
            data.condition = prefs.getString("condition_$appWidgetId", "")
            data.cityName = prefs.getString("city_$appWidgetId", "")
            return data
        }

        return null
    }

    /**
     * Only Wi-Fi or cellular transport counts as online, so a network reporting neither, such as
     * ethernet, makes fetchWeatherData return null without trying.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /**
     * Mutable holder for one reading. fetchWeatherData fills every field, while the cache path
     * sets only four, leaving humidity and precipitation at 0 and the text fields null.
     */
    class WeatherData {
        var cityName: String? = null
        var temperature: Double = 0.0
        var condition: String? = null
        var humidity: Int = 0
        var windSpeed: String? = null
        var windDir: String? = null
        var precipitation: Double = 0.0
        var feelsLike: Double = 0.0
        var lastUpdated: String? = null
    }
}
