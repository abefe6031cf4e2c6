/*
 * Shows current weather for a configured city in a home-screen widget. A refresh reads the city
 * and unit choice from one preferences file, draws cached weather or a placeholder at once, then
 * starts a background fetch. The fetch geocodes the city name to coordinates with the Open-Meteo
 * geocoding service, then requests current and daily temperatures and a weather code from its
 * forecast service. The result is cached per widget id in a second preferences file and drawn on
 * the main thread. A failed fetch falls back to the cache, or to a "Tap to configure" view when
 * nothing is cached.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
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
import java.util.Locale
import kotlin.math.roundToInt

class WeatherBar1 : AppWidgetProvider() {

    /**
     * Both preference files key their entries by widget id, so each placed widget keeps its own
     * settings and cache. Each file has a "city_<id>" key: the one in WIDGET_PREFS is the
     * configured city, and the one in PREF_NAME is the city of the cached reading.
     */
    companion object {
        private const val PREF_NAME = "WeatherWidgetData"
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"
        private const val TAG = "WeatherCard"
        private const val GEOCODING_API_URL = "https://geocoding-api.open-meteo.com/v1/search"
        private const val FORECAST_API_URL = "https://api.open-meteo.com/v1/forecast"

        /**
         * Maps the forecast's numeric weather_code to a label, and unlisted codes become
         * "Unknown". These labels are what getWeatherIcon later matches by keyword, so renaming
         * one can change which icon is shown.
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
                61, 63, 65 -> "Rain"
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
    }

    /**
     * The "temp_<id>" key marks whether a reading was ever saved. Without it the method returns
     * null, and callers then show the loading or configuration view instead of zeros. The values
     * come back in whatever unit was requested when they were fetched, because no unit is stored
     * with them.
     */
    private fun getLastSavedWeatherData(context: Context, appWidgetId: Int): WeatherData? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        if (!prefs.contains("temp_$appWidgetId")) {
            return null
        }

        val data = WeatherData().apply {
            temperature = prefs.getFloat("temp_$appWidgetId", 0f).toDouble()
            minTemp = prefs.getFloat("min_temp_$appWidgetId", 0f).toDouble()
            maxTemp = prefs.getFloat("max_temp_$appWidgetId", 0f).toDouble()
            condition = prefs.getString("condition_$appWidgetId", "")
            cityName = prefs.getString("city_$appWidgetId", "")
        }

        return data
    }

    /**
     * A mutable holder that the fetch fills and that is also rebuilt from the cache. condition
     * holds a label from getWeatherCondition, not the raw code.
     */
    class WeatherData {
        var temperature: Double = 0.0
        var condition: String? = null
        var minTemp: Double = 0.0
        var maxTemp: Double = 0.0
        var cityName: String? = null
    }

    /**
     * Runs the fetch off the main thread and hands the result back to the widget methods. Network
     * and parsing work happens on Dispatchers.IO, and only onPostExecute touches the RemoteViews,
     * on Dispatchers.Main.
     */
    object FetchWeatherTask {

        fun execute(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            useCelsius: Boolean,
            city: String
        ) {
            // The coroutine is not tied to the receiver's lifetime. Whether the widget updates
            // depends on the process staying alive until the request finishes.
            GlobalScope.launch(Dispatchers.IO) {
                val data = doInBackground(context, useCelsius, city)

                withContext(Dispatchers.Main) {
                    onPostExecute(context, appWidgetManager, appWidgetId, useCelsius, data)
                }
            }
        }

        /**
         * Returns null when there is no active network, the city cannot be geocoded, the HTTP
         * status is not 200, or any read or parse step throws. onPostExecute reads every null the
         * same way and falls back to cached data.
         */
        suspend fun doInBackground(context: Context, isCelsius: Boolean, city: String): WeatherData? {
            if (!isNetworkAvailable(context)) {
                return null
            }

            val coordinates = geocodeCity(city) ?: return null

            // The unit is chosen on the server side, so all three temperatures arrive already
            // converted. For example, useCelsius false sends temperature_unit=fahrenheit.
            val tempUnit = if (isCelsius) "celsius" else "fahrenheit"

            var urlConnection: HttpURLConnection? = null
            return try {
                // forecast_days=1 asks for a single day, so index 0 of each daily array is the
                // day's minimum and maximum.
                val urlString = "$FORECAST_API_URL?" +
                        "latitude=${coordinates.first}&" +
                        "longitude=${coordinates.second}&" +
                        "current=temperature_2m,weather_code&" +
                        "daily=temperature_2m_max,temperature_2m_min,weather_code&" +
                        "temperature_unit=$tempUnit&" +
                        "timezone=auto&" +
                        "forecast_days=1"

                val url = URL(urlString)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.connectTimeout = 15000
                urlConnection.readTimeout = 15000

                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = urlConnection.inputStream
                    val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                    val stringBuilder = StringBuilder()
                    var line: String?

                    while (bufferedReader.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                    }
                    bufferedReader.close()

                    val response = stringBuilder.toString()
                    val jsonObject = JSONObject(response)
                    val currentData = jsonObject.getJSONObject("current")
                    val weatherCode = currentData.getInt("weather_code")
                    val currentTemp = currentData.getDouble("temperature_2m")

                    val dailyData = jsonObject.getJSONObject("daily")
                    val maxTemps = dailyData.getJSONArray("temperature_2m_max")
                    val minTemps = dailyData.getJSONArray("temperature_2m_min")

                    // cityName is set from the configured name, not from anything the API returns.
                    WeatherData().apply {
                        temperature = currentTemp
                        condition = getWeatherCondition(weatherCode)
                        cityName = city

                        // With empty daily arrays, the current temperature stands in for both
                        // bounds, so the low/high line shows the same value twice instead of
                        // zeros.
                        if (maxTemps.length() > 0 && minTemps.length() > 0) {
                            maxTemp = maxTemps.getDouble(0)
                            minTemp = minTemps.getDouble(0)
                        } else {
                            minTemp = temperature
                            maxTemp = temperature
                        }
                    }
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching weather", e)
                null
            } finally {
                urlConnection?.disconnect()
            }
        }

        /**
         * The name is trimmed and form-encoded, so "New York" is sent as "New+York". Up to five
         * matches are requested, but only the first one's coordinates are used. Any failure
         * returns null without logging, and doInBackground then gives up before the forecast
         * request.
         */
        private suspend fun geocodeCity(city: String): Pair<Double, Double>? {
            var urlConnection: HttpURLConnection? = null
            return try {
                val encodedCity = URLEncoder.encode(city.trim(), "UTF-8")
                val urlString = "$GEOCODING_API_URL?name=$encodedCity&count=5&language=en&format=json"

                val url = URL(urlString)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.connectTimeout = 15000
                urlConnection.readTimeout = 15000

                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = urlConnection.inputStream
                    val response = inputStream.bufferedReader().readText()
                    val jsonObject = JSONObject(response)

                    if (jsonObject.has("results")) {
                        val resultsArray = jsonObject.getJSONArray("results")
                        if (resultsArray.length() > 0) {
                            val firstResult = resultsArray.getJSONObject(0)
                            val latitude = firstResult.getDouble("latitude")
                            val longitude = firstResult.getDouble("longitude")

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
                null
            } finally {
                urlConnection?.disconnect()
            }
        }

        /**
         * Returns false when there is no active network or it is not connected. doInBackground
         * then skips both HTTP calls.
         */
        private fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

        /**
         * Builds a new provider instance only to reach the widget's private drawing and cache
         * methods. All per-widget state lives in SharedPreferences, so no instance fields are
         * needed. A fresh result is cached before it is drawn, so the next refresh can show it at
         * once.
         */
        fun onPostExecute(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            isCelsius: Boolean,
            result: WeatherData?
        ) {
            val widget = WeatherBar1()

            if (result != null) {
                widget.saveWeatherData(context, appWidgetId, result)
                widget.updateWidgetView(context, appWidgetManager, appWidgetId, result, isCelsius)
            } else {
                val savedData = widget.getLastSavedWeatherData(context, appWidgetId)
                if (savedData != null) {
                    widget.updateWidgetView(context, appWidgetManager, appWidgetId, savedData, isCelsius)
                } else {
                    widget.showConfigurationNeeded(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }

    /**
     * The label follows the unrounded temperature, so a displayed 20° can still read "Fresh Feel".
     * For example, 19.6 rounds to "20°" but is below 20.0. In Fahrenheit, 68 becomes (68 − 32) × 5
     * / 9 = 20.0, which lands in "Lovely Day" because 20.0 is not below 20.0.
     */
    private fun getTemperatureText(temperature: Double, isCelsius: Boolean): String {
        // Thresholds are in Celsius
        val temp = if (isCelsius) temperature else (temperature - 32) * 5 / 9

        return when {
            temp < 0 -> "Stay Warm"
            temp < 11.0 -> "Bundle Up"
            temp < 20.0 -> "Fresh Feel"
            temp < 27.0 -> "Lovely Day"
            temp < 34.0 -> "Sun's Out"
            else -> "Stay Cool"
        }
    }

    /**
     * A null condition gives the sunny icon, as any label that no branch matches does.
     */
    private fun getWeatherIcon(weatherCondition: String?): Int {
        if (weatherCondition == null) return R.drawable.ic_weather_sunny

        val condition = weatherCondition.lowercase(Locale.getDefault())

        // Branches are checked in order and the first match wins, so labels are only as specific
        // as the earliest keyword they contain: "Thunderstorm with Hail" hits "storm" and
        // "Freezing Rain" hits the rain check before the snow check.
        return when {
            condition.contains("thunder") || condition.contains("lightning") || condition.contains("storm") ->
                R.drawable.ic_weather_thunder
            (condition.contains("rain") && !condition.contains("snow")) || condition.contains("drizzle") ||
                    (condition.contains("shower") && !condition.contains("snow")) ||
                    condition.contains("precipitation") || condition.contains("downpour") ->
                R.drawable.ic_weather_rainy
            // "Snow Showers" reaches this branch, because both the rain and the shower checks
            // above exclude labels containing "snow".
            condition.contains("snow") || condition.contains("sleet") || condition.contains("ice") ||
                    condition.contains("blizzard") || condition.contains("frost") || condition.contains("freezing") ->
                R.drawable.ic_weather_snowy
            (condition.contains("cloud") && !condition.contains("partly")) || condition.contains("overcast") || condition.contains("grey") ||
                    condition.contains("gray") || condition.contains("gloomy") ->
                R.drawable.ic_weather_cloudy
            condition.contains("mist") || condition.contains("fog") || condition.contains("haze") ||
                    condition.contains("smoke") ->
                R.drawable.ic_weather_foggy
            // "Clear Sky" and "Mainly Clear" both match "clear". "Foggy" has already matched the
            // fog branch above.
            condition.contains("sun") || condition.contains("clear") || condition.contains("fair") ||
                    condition.contains("bright") ->
                R.drawable.ic_weather_sunny
            condition.contains("partly") || condition.contains("scattered") || condition.contains("broken") ->
                R.drawable.ic_weather_partly_cloudy
            else -> R.drawable.ic_weather_sunny
        }
    }

    /**
     * Writes all the fields in one editor, and apply() persists them asynchronously. Doubles are
     * stored as floats, so the values read back may differ slightly from those fetched. Null
     * condition or city strings are written as null entries, and the temp key still marks the
     * reading as present.
     */
    private fun saveWeatherData(context: Context, appWidgetId: Int, result: WeatherData) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putFloat("temp_$appWidgetId", result.temperature.toFloat())
            .putFloat("min_temp_$appWidgetId", result.minTemp.toFloat())
            .putFloat("max_temp_$appWidgetId", result.maxTemp.toFloat())
            .putString("condition_$appWidgetId", result.condition)
            .putString("city_$appWidgetId", result.cityName)
            .putLong("timestamp_$appWidgetId", System.currentTimeMillis())
            .apply()
    }

    /**
     * Draws placeholder values and makes the whole widget open the configuration screen for this
     * widget id. Using the widget id as the request code keeps each widget's PendingIntent
     * distinct, so FLAG_UPDATE_CURRENT does not overwrite another widget's extras.
     */
    private fun showConfigurationNeeded(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val views = RemoteViews(context.packageName, R.layout.weatherbar1_layout)

        views.setTextViewText(R.id.temperature, "--°")
        views.setTextViewText(R.id.weather_text, "Tap to configure")
        views.setTextViewText(R.id.low_high_temp, "L:--° H:--°")
        views.setImageViewResource(R.id.weather_icon, R.drawable.ic_weather_sunny)

        val configIntent = Intent(context, WeatherWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        val configPendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId,
            configIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, configPendingIntent)

        val updateIntent = Intent(context, WeatherBar1::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        PendingIntent.getBroadcast(
            context,
            appWidgetId,
            updateIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * The city and unit come from the configuration file, and Celsius is assumed when no unit was
     * saved. An empty city stops here without any network call. Otherwise something is drawn at
     * once, the cached reading or a "Loading..." placeholder, and the asynchronous fetch replaces
     * it later.
     */
    private fun updateWeatherWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        val city = prefs.getString("city_$appWidgetId", "") ?: ""
        val isCelsius = prefs.getBoolean("celsius_$appWidgetId", true)

        if (city.isEmpty()) {
            showConfigurationNeeded(context, appWidgetManager, appWidgetId)
            return
        }

        val lastSavedData = getLastSavedWeatherData(context, appWidgetId)
        if (lastSavedData != null) {
            updateWidgetView(context, appWidgetManager, appWidgetId, lastSavedData, isCelsius)
        } else {
            val views = RemoteViews(context.packageName, R.layout.weatherbar1_layout)
            views.setTextViewText(R.id.temperature, "--°")
            views.setTextViewText(R.id.weather_text, "Loading...")
            views.setTextViewText(R.id.low_high_temp, "L:--° H:--°")
            views.setImageViewResource(R.id.weather_icon, R.drawable.ic_weather_sunny)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        FetchWeatherTask.execute(context, appWidgetManager, appWidgetId, isCelsius, city)
    }

    /**
     * Each number is rounded with roundToInt, which rounds halves upward, so 21.5 shows as "22°"
     * and −0.5 as "0°". Tapping the widget sends an update broadcast carrying only this widget's
     * id. onReceive turns it into onUpdate for that single widget, which refetches.
     */
    private fun updateWidgetView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        result: WeatherData,
        isCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, R.layout.weatherbar1_layout)

        val temperature = result.temperature.roundToInt()
        val minTemp = result.minTemp.roundToInt()
        val maxTemp = result.maxTemp.roundToInt()

        views.setTextViewText(R.id.temperature, "$temperature°")
        views.setTextViewText(R.id.low_high_temp, "L:$minTemp° H:$maxTemp°")

        val conditionText = getTemperatureText(result.temperature, isCelsius)
        views.setTextViewText(R.id.weather_text, conditionText)
        views.setImageViewResource(R.id.weather_icon, getWeatherIcon(result.condition))

        val intent = Intent(context, WeatherBar1::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * The base class is skipped for update broadcasts because it only acts when they carry
     * EXTRA_APPWIDGET_IDS. Such a broadcast is handled below instead. Calling super as well would
     * run onUpdate twice for system broadcasts. Every other action, such as deletion or enabling,
     * still goes to the base class.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }

        val action = intent.action
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        when (action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // System updates carry an array of ids, while the tap intent from updateWidgetView
                // carries a single id. A broadcast with neither is ignored.
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                } else if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
                }
            }
        }
    }

    /**
     * Each id is refreshed independently, and each one that has a configured city starts its own
     * fetch.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWeatherWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Resizing or other option changes redraw the widget through the full refresh path, including
     * a new network fetch.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateWeatherWidget(context, appWidgetManager, appWidgetId)
    }
}
