/*
 * Runs a home-screen weather widget that shows the current temperature and condition, plus a short
 * run of hourly forecasts, for a city stored per widget. Update broadcasts reach
 * updateWeatherForecastWidget, which reads the widget's city and unit. With no city it shows a
 * tap-to-configure prompt; otherwise it draws a loading view and starts a fetch. The fetch runs on
 * the IO dispatcher and geocodes the city, then requests the forecast from the Open-Meteo APIs. On
 * the main thread it either caches and renders the result, falls back to a cached forecast saved
 * in the same unit, or shows an error view. A shared goAsync result and a counter keep the
 * broadcast alive until the last fetch has pushed its views.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.edit
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class WeatherForecast3 : AppWidgetProvider() {

    /**
     * With a SupervisorJob, one failed fetch coroutine does not cancel the others launched for
     * other widgets; onDisabled cancels it.
     */
    private val providerJob = SupervisorJob()
    /**
     * Network calls run on the IO dispatcher; each fetch switches back to Main before touching
     * views, preferences or the counter.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + providerJob)

    /**
     * Held from the first goAsync call of a batch and finished when pendingFetches falls back to
     * zero.
     */
    private var asyncResult: BroadcastReceiver.PendingResult? = null
    /**
     * The counter is raised in fetchAndRefreshWeatherForecast and lowered inside
     * withContext(Dispatchers.Main), so it is only touched on the main thread.
     */
    private var pendingFetches = 0

    /**
     * Temperatures are in whichever unit was requested from the API, and no conversion is done
     * locally.
     */
    data class ForecastData(
        val currentTemp: Double,
        val currentWeatherCode: Int,
        val hourlyForecasts: List<HourlyForecast>
    )

    /**
     * time is the API's local time string in the form yyyy-MM-dd'T'HH:mm, which getHourText
     * parses.
     */
    data class HourlyForecast(
        val time: String,
        val temperature: Double,
        val weatherCode: Int
    )

    companion object {
        private const val TAG = "WeatherForecast3"
        /**
         * Holds each widget's configuration, under keys city_<id> and celsius_<id>; this class
         * only reads it.
         */
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"
        /**
         * Holds the per-widget forecast cache written by saveForecastData, plus the unit it was
         * fetched in.
         */
        private const val PREF_NAME = "WeatherForecast3Data"


        // Font size limits
        private const val MAX_TEXT_SIZE = 100f


        // API endpoints
        private const val GEOCODING_API_URL = "https://geocoding-api.open-meteo.com/v1/search"
        private const val FORECAST_API_URL = "https://api.open-meteo.com/v1/forecast"

        /**
         * Sent as forecast_hours. If the hourly arrays come back with 18 entries, the sampling
         * loop keeps indices 3, 6, 9, 12 and 15, and its bounds check skips 18.
         */
        private const val FORECAST_HOURS = 18
        private const val HOUR_INTERVAL = 3
        /**
         * Five matches are requested, but geocodeCity uses only the first.
         */
        private const val GEOCODING_RESULT_COUNT = 5

        // HTTP timeouts
        private const val CONNECT_TIMEOUT = 10000
        /**
         * Timeouts in milliseconds, so 10 s to connect and 15 s to read, used by both requests.
         */
        private const val READ_TIMEOUT = 15000

        /**
         * Icons are grouped more coarsely than the labels in getWeatherCondition: codes 1 to 3
         * share one icon, and freezing drizzle or rain use the snowy icon. Any unlisted code,
         * including negative ones, falls back to the cloudy icon.
         */
        private fun getWeatherIcon(weatherCode: Int): Int {
            return when (weatherCode) {
                0 -> R.drawable.ic_weather_sunny // Clear sky
                1, 2, 3 -> R.drawable.ic_weather_partly_cloudy // Mainly clear, partly cloudy, overcast
                45, 48 -> R.drawable.ic_weather_foggy // Fog
                51, 53, 55 -> R.drawable.ic_weather_rainy // Drizzle
                56, 57 -> R.drawable.ic_weather_snowy // Freezing Drizzle
                61, 63, 65 -> R.drawable.ic_weather_rainy // Rain
                66, 67 -> R.drawable.ic_weather_snowy // Freezing Rain
                71, 73, 75, 77 -> R.drawable.ic_weather_snowy // Snow fall
                80, 81, 82 -> R.drawable.ic_weather_rainy // Rain showers
                85, 86 -> R.drawable.ic_weather_snowy // Snow showers
                95, 96, 99 -> R.drawable.ic_weather_thunder // Thunderstorm
                else -> R.drawable.ic_weather_cloudy
            }
        }

        /**
         * Gives the text under the current temperature. Code 77 gets its own label here, though it
         * shares the snow icon, and any unlisted code yields "Unknown".
         */
        private fun getWeatherCondition(weatherCode: Int): String {
            return when (weatherCode) {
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

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Runs once for the whole id array, before any widget below is rendered.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Each id renders at once and starts its own fetch, so several ids in one broadcast share
        // one goAsync result through the counter.
        for (appWidgetId in appWidgetIds) {
            updateWeatherForecastWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A resize causes a full update, including a new network fetch, not just a new layout.
        updateWeatherForecastWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // AppWidgetProvider.onReceive would itself call onUpdate for this action from
        // EXTRA_APPWIDGET_IDS. Skipping it here avoids a second update, and lets the single-id
        // refresh intent be handled too.
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                // A system update carries an id array, while a tap from setupRefreshAction carries
                // only one id. With neither, nothing happens.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
                } else if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(appWidgetId))
                }
            }
        }
    }

    private fun updateWeatherForecastWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        // An empty or missing city means the widget has not been configured yet.
        val cityName = prefs.getString("city_$appWidgetId", "") ?: ""
        // The unit defaults to Celsius when no choice has been stored.
        val isCelsius = prefs.getBoolean("celsius_$appWidgetId", true)

        if (cityName.isEmpty()) {
            showConfigurationNeeded(context, appWidgetManager, appWidgetId)
        } else {
            // The loading view goes out at once; the coroutine later replaces it with data, cache
            // or error.
            showLoadingState(context, appWidgetManager, appWidgetId, cityName)
            fetchAndRefreshWeatherForecast(context, appWidgetManager, appWidgetId, cityName, isCelsius)
        }
    }

    private fun fetchAndRefreshWeatherForecast(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cityName: String,
        isCelsius: Boolean
    ) {
        // goAsync keeps this broadcast alive after onUpdate returns, so the network work below can
        // finish. One pending result is shared by all widgets of this broadcast, and finish() is
        // only reached after the last of them has pushed its final views.
        if (pendingFetches++ == 0) {
            asyncResult = goAsync()
        }
        coroutineScope.launch {
            // A null result, whether from no match, an HTTP error or an exception, skips the
            // forecast request and goes straight to the cache fallback.
            val coordinates = geocodeCity(cityName)
            val forecastData = if (coordinates != null) {
                fetchForecastData(context, coordinates.first, coordinates.second, isCelsius)
            } else {
                Log.w(TAG, "Failed to geocode city: $cityName")
                null
            }

            // Saving, rendering and lowering the counter all happen on Main, so the counter needs
            // no locking.
            withContext(Dispatchers.Main) {
                when {
                    forecastData != null -> {
                        saveForecastData(context, appWidgetId, forecastData, cityName)
                        // The unit is stored in a separate edit right after the data, so the
                        // fallback branch can reject a cache fetched in the other unit.
                        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit { putBoolean("cached_celsius_$appWidgetId", isCelsius) }
                        updateWidgetView(
                            context,
                            appWidgetManager,
                            appWidgetId,
                            forecastData,
                            cityName,
                            isCelsius
                        )
                    }
                    else -> {
                        // Cached data is used only if it was saved in the same unit
                        val cachePrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        // Returns null if the cache belongs to another city or is empty.
                        val cachedData = getLastSavedForecastData(context, appWidgetId, cityName)
                            ?.takeIf { cachePrefs.getBoolean("cached_celsius_$appWidgetId", isCelsius) == isCelsius }
                        if (cachedData != null) {
                            updateWidgetView(
                                context,
                                appWidgetManager,
                                appWidgetId,
                                cachedData,
                                cityName,
                                isCelsius
                            )
                        } else {
                            // The error view keeps a tap-to-refresh action, so the user can retry.
                            showErrorState(context, appWidgetManager, appWidgetId, cityName)
                        }
                    }
                }
                // The counter is lowered only after this widget's final views are pushed; the last
                // one finishes the broadcast.
                if (--pendingFetches == 0) {
                    asyncResult?.finish()
                    asyncResult = null
                }
            }
        }
    }

    /**
     * Returns the latitude and longitude of the first match. It returns null on a non-200 status,
     * an absent or empty results array, or any exception.
     */
    private suspend fun geocodeCity(cityName: String): Pair<Double, Double>? {
        var connection: HttpURLConnection? = null
        return try {
            // The name is trimmed and then form-encoded, so " New York " is sent as New+York.
            val encodedCityName = URLEncoder.encode(cityName.trim(), "UTF-8")
            val url =
                URL("$GEOCODING_API_URL?name=$encodedCityName&count=$GEOCODING_RESULT_COUNT&language=en&format=json")

            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT

            // Reading responseCode is what actually sends the request.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response =
                    connection.inputStream.bufferedReader().readText()
                val json = JSONObject(response)

                if (json.has("results")) {
                    val results = json.getJSONArray("results")
                    if (results.length() > 0) {
                        val firstResult = results.getJSONObject(0)
                        // This return still passes through finally, so the connection is
                        // disconnected.
                        return Pair(
                            firstResult.getDouble("latitude"),
                            firstResult.getDouble("longitude")
                        )
                    }
                }
            } else {
                Log.e(TAG, "Geocoding API returned error code: ${connection.responseCode}")
            }
            // Reached for a non-200 status, or a 200 response without usable results.
            null
        } catch (e: IOException) {
            Log.e(TAG, "Network error during geocoding for city: $cityName", e)
            null
        } catch (e: Exception) {
            // Catches JSON errors, such as a result with no latitude field, and logs them as
            // unexpected.
            Log.e(TAG, "Unexpected error during geocoding for city: $cityName", e)
            null
        } finally {
            connection?.disconnect()
        }
    }

    private suspend fun fetchForecastData(
        context: Context,
        latitude: Double,
        longitude: Double,
        isCelsius: Boolean
    ): ForecastData? {
        // Only this request checks the network first. When offline, geocodeCity has usually
        // already failed with an IOException before this point.
        if (!isNetworkAvailable(context)) {
            Log.w(TAG, "Network not available")
            return null
        }

        var connection: HttpURLConnection? = null
        return try {
            // The unit is chosen by the server, so cached values hold whatever unit this call
            // used.
            val tempUnit = if (isCelsius) "celsius" else "fahrenheit"

            val urlString = "$FORECAST_API_URL?" +
                    "latitude=$latitude&longitude=$longitude&" +
                    "current=temperature_2m,weather_code&" +
                    "hourly=temperature_2m,weather_code&" +
                    "temperature_unit=$tempUnit&" +
                    "timezone=auto&" +
                    "forecast_hours=$FORECAST_HOURS"

            connection = URL(urlString).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response =
                    connection.inputStream.bufferedReader().readText()
                val json = JSONObject(response)

                // A missing object or field throws a JSONException, which the generic catch turns
                // into null.
                val current = json.getJSONObject("current")
                val currentTemp = current.getDouble("temperature_2m")
                val currentWeatherCode = current.getInt("weather_code")

                val hourly = json.getJSONObject("hourly")
                val hourlyTimes = hourly.getJSONArray("time")
                val hourlyTemps = hourly.getJSONArray("temperature_2m")
                val hourlyWeatherCodes = hourly.getJSONArray("weather_code")

                // Every third hour, starting three hours ahead
                val hourlyForecasts = mutableListOf<HourlyForecast>()
                for (i in 3..18 step 3) {
                    // Only the time array is bounds-checked; the temperature and code arrays are
                    // indexed on the assumption that they have the same length.
                    if (i < hourlyTimes.length()) {
                        hourlyForecasts.add(
                            HourlyForecast(
                                time = hourlyTimes.getString(i),
                                temperature = hourlyTemps.getDouble(i),
                                weatherCode = hourlyWeatherCodes.getInt(i)
                            )
                        )
                    }
                }

                ForecastData(
                    currentTemp = currentTemp,
                    currentWeatherCode = currentWeatherCode,
                    hourlyForecasts = hourlyForecasts
                )
            } else {
                Log.e(TAG, "Weather API returned error code: ${connection.responseCode}")
                null
            }
        } catch (e: IOException) {
            Log.e(TAG, "Network error fetching weather data", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error fetching weather data", e)
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Reports a network only when the active one uses Wi-Fi, cellular or Ethernet transport; any
     * other transport counts as unavailable.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Stores the forecast as flat keys per widget id, with indexed keys for each hour, all in one
     * edit. Temperatures are narrowed to Float. hours_count tells the reader how many indexed
     * entries are valid, so stale keys from a longer earlier save are ignored.
     */
    private fun saveForecastData(
        context: Context,
        appWidgetId: Int,
        forecast: ForecastData,
        cityName: String
    ) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        prefs.edit {
            putFloat("current_temp_$appWidgetId", forecast.currentTemp.toFloat())
            putInt("current_weather_code_$appWidgetId", forecast.currentWeatherCode)
            forecast.hourlyForecasts.forEachIndexed { index, hour ->
                putString("hour_time_${appWidgetId}_$index", hour.time)
                putFloat("hour_temp_${appWidgetId}_$index", hour.temperature.toFloat())
                putInt("hour_weather_code_${appWidgetId}_$index", hour.weatherCode)
            }
            putInt("hours_count_$appWidgetId", forecast.hourlyForecasts.size)
            putString("cached_city_$appWidgetId", cityName)
            putLong("timestamp_$appWidgetId", System.currentTimeMillis())
        }
    }

    /**
     * Rebuilds a forecast from the keys written by saveForecastData. It returns null when the
     * saved city differs from cityName, for example after the user picks another city, or when no
     * hours were stored.
     */
    private fun getLastSavedForecastData(
        context: Context,
        appWidgetId: Int,
        cityName: String
    ): ForecastData? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val savedCity = prefs.getString("cached_city_$appWidgetId", "")
        val hoursCount = prefs.getInt("hours_count_$appWidgetId", 0)

        if (savedCity != cityName || hoursCount == 0) {
            return null
        }

        val currentTemp = prefs.getFloat("current_temp_$appWidgetId", 0f).toDouble()
        val currentWeatherCode = prefs.getInt("current_weather_code_$appWidgetId", 0)

        val hourlyForecasts = mutableListOf<HourlyForecast>()
        for (i in 0 until hoursCount) {
            // A missing time key yields "", which getHourText fails to parse and returns as "".
            val time = prefs.getString("hour_time_${appWidgetId}_$i", "")
            if (time != null) {
                hourlyForecasts.add(
                    HourlyForecast(
                        time = time,
                        temperature = prefs.getFloat(
                            "hour_temp_${appWidgetId}_$i",
                            0f
                        ).toDouble(),
                        weatherCode = prefs.getInt("hour_weather_code_${appWidgetId}_$i", 0)
                    )
                )
            }
        }

        // An empty hour list counts as no cache, so the caller shows the error view instead.
        return if (hourlyForecasts.isNotEmpty()) {
            ForecastData(
                currentTemp = currentTemp,
                currentWeatherCode = currentWeatherCode,
                hourlyForecasts = hourlyForecasts
            )
        } else {
            null
        }
    }

    private fun updateWidgetView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        forecast: ForecastData,
        cityName: String,
        isCelsius: Boolean
    ) {
        // Builds a complete new view tree; updateAppWidget replaces whatever was shown before.
        val views = RemoteViews(context.packageName, R.layout.widget_weather_forecast3)

        // Apply theme
        applyTheme(context, views, appWidgetId)

        // Apply ratio
        if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
            // Requests a 2:1 width-to-height ratio, applied as equal padding on opposite sides.
            val dims =
                WidgetRatioUtils.enforceCustomRatio(context, appWidgetManager, appWidgetId, 2f, 1f)
            views.setViewPadding(
                R.id.widget_root, dims.widthPaddingPx, dims.heightPaddingPx,
                dims.widthPaddingPx, dims.heightPaddingPx
            )
        } else {
            // Padding is set to zero explicitly when the ratio is not fixed.
            views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
        }

        val tempUnit = if (isCelsius) "°C" else "°F"
        // The city and the temperature are drawn into bitmaps so the asset font can be used, which
        // a RemoteViews text view cannot take directly.
        views.setImageViewBitmap(
            R.id.city_name,
            createTextBitmap(context, cityName.replaceFirstChar { it.uppercaseChar() })
        )

        views.setImageViewBitmap(
            R.id.current_temperature,
            createTextBitmap(context, "${forecast.currentTemp.roundToInt()}$tempUnit")
        )

        views.setTextViewText(
            R.id.current_condition,
            getWeatherCondition(forecast.currentWeatherCode)
        )

        val currentWeatherIcon = getWeatherIcon(forecast.currentWeatherCode)
        views.setImageViewResource(R.id.current_weather_icon, currentWeatherIcon)


        val hourlyViewIds = listOf(
            Triple(R.id.hour1_time, R.id.hour1_icon, R.id.hour1_temp),
            Triple(R.id.hour2_time, R.id.hour2_icon, R.id.hour2_temp),
            Triple(R.id.hour3_time, R.id.hour3_icon, R.id.hour3_temp),
            Triple(R.id.hour4_time, R.id.hour4_icon, R.id.hour4_temp),
            Triple(R.id.hour5_time, R.id.hour5_icon, R.id.hour5_temp),
            Triple(R.id.hour6_time, R.id.hour6_icon, R.id.hour6_temp)
        )

        // The first slot repeats the current conditions, labelled with the device clock's hour.
        val (currentTimeId, currentIconId, currentTempId) = hourlyViewIds[0]
        views.setTextViewText(currentTimeId, getCurrentTime())
        views.setImageViewResource(currentIconId, currentWeatherIcon)
        views.setTextViewText(
            currentTempId,
            "${forecast.currentTemp.roundToInt()}°"
        )

        // Forecast entry n goes to slot n+1, so at most five entries show and any more are
        // dropped. Slots without data keep their layout defaults.
        forecast.hourlyForecasts.forEachIndexed { index, hourlyForecast ->
            if (index + 1 < hourlyViewIds.size) {
                val (timeId, iconId, tempId) = hourlyViewIds[index + 1]
                views.setTextViewText(timeId, getHourText(hourlyForecast.time))
                views.setImageViewResource(iconId, getWeatherIcon(hourlyForecast.weatherCode))
                views.setTextViewText(
                    tempId,
                    "${hourlyForecast.temperature.roundToInt()}°"
                )
            }
        }

        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun getCurrentTime(): String {
        // Uses the device's time zone, not the forecast location's. Hour 0 gives "12am" and hour
        // 13 gives "1pm".
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        return when {
            hour == 0 -> "12am"
            hour < 12 -> "${hour}am"
            hour == 12 -> "12pm"
            else -> "${hour - 12}pm"
        }
    }

    // --- Helper to format time text ---
    private fun getHourText(timeStr: String): String {
        return try {
            // Parsing and the Calendar below both use the default zone, so the label keeps the
            // hour as written in the string. For example, T15:00 becomes "3pm", and on a parse
            // failure the date part before 'T' is returned.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault())
            val date = inputFormat.parse(timeStr)
            if (date == null) return timeStr.substringBefore("T")
            val calendar = Calendar.getInstance()
            calendar.time = date
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            when {
                hour == 0 -> "12am"
                hour < 12 -> "${hour}am"
                hour == 12 -> "12pm"
                else -> "${hour - 12}pm"
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error parsing time: $timeStr", e)
            timeStr.substringBefore("T")
        }
    }

    private fun applyTheme(context: Context, views: RemoteViews, appWidgetId: Int) {
        // Theme 2 uses the weather background with a bottom panel at 20% alpha. Theme 1 and any
        // other value use the default background with an opaque panel. The panel resource is the
        // same in both branches.
        val theme = WeatherForecastTheme.getTheme(context, appWidgetId)
        val bgRes = when (theme) {
            1 -> R.drawable.widget_background
            2 -> R.drawable.widget_background_weather1
            else -> R.drawable.widget_background
        }
        views.setInt(R.id.widget_background, "setBackgroundResource", bgRes)
        if (theme == 2) {
            views.setInt(R.id.bottom_section_background, "setBackgroundResource", R.drawable.widget_background_small_corners)
            views.setFloat(R.id.bottom_section_background, "setAlpha", 0.2f)
        } else {
            views.setInt(R.id.bottom_section_background, "setBackgroundResource", R.drawable.widget_background_small_corners)
            views.setFloat(R.id.bottom_section_background, "setAlpha", 1.0f)
        }
    }

    private fun setupRefreshAction(context: Context, views: RemoteViews, appWidgetId: Int) {
        // Targets this provider with a single EXTRA_APPWIDGET_ID, which onReceive handles as a
        // refresh of that widget.
        val refreshIntent =
            Intent(context, WeatherForecast3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
        // The widget id is used as the request code because PendingIntent matching ignores extras.
        // Without it, FLAG_UPDATE_CURRENT would let widgets overwrite each other's id.
        val refreshPendingIntent = PendingIntent.getBroadcast(
            context, appWidgetId, refreshIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_forecast_layout, refreshPendingIntent)
    }

    /**
     * Shows a tap-to-configure view that opens the configuration activity for this widget. Unlike
     * the data and error views, it has no refresh action.
     */
    private fun showConfigurationNeeded(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_forecast3)

        // Apply theme
        applyTheme(context, views, appWidgetId)

        if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
            val dims =
                WidgetRatioUtils.enforceCustomRatio(context, appWidgetManager, appWidgetId, 2f, 1f)
            views.setViewPadding(
                R.id.widget_root, dims.widthPaddingPx, dims.heightPaddingPx,
                dims.widthPaddingPx, dims.heightPaddingPx
            )
        } else {
            views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
        }

        views.setImageViewBitmap(R.id.city_name, createTextBitmap(context, "TAP TO CONFIGURE"))

        val configIntent = Intent(context, WeatherWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // A per-widget request code, for the same reason as in setupRefreshAction.
        val configPendingIntent = PendingIntent.getActivity(
            context, appWidgetId, configIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_forecast_layout, configPendingIntent)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Sets only the city and "Loading...", and attaches no click action, so taps do nothing until
     * the fetch completes.
     */
    private fun showLoadingState(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cityName: String
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_forecast3)

        // Apply theme
        applyTheme(context, views, appWidgetId)

        if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
            val dims =
                WidgetRatioUtils.enforceCustomRatio(context, appWidgetManager, appWidgetId, 2f, 1f)
            views.setViewPadding(
                R.id.widget_root, dims.widthPaddingPx, dims.heightPaddingPx,
                dims.widthPaddingPx, dims.heightPaddingPx
            )
        } else {
            views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
        }
        views.setImageViewBitmap(
            R.id.city_name,
            createTextBitmap(context, cityName.replaceFirstChar { it.uppercaseChar() })
        )
        views.setImageViewBitmap(R.id.current_temperature, createTextBitmap(context, "Loading..."))
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Shows the city with an " - ERROR" suffix and keeps tap-to-refresh so the user can retry.
     */
    private fun showErrorState(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cityName: String
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_forecast3)

        // Apply theme
        applyTheme(context, views, appWidgetId)

        if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
            val dims =
                WidgetRatioUtils.enforceCustomRatio(context, appWidgetManager, appWidgetId, 2f, 1f)
            views.setViewPadding(
                R.id.widget_root, dims.widthPaddingPx, dims.heightPaddingPx,
                dims.widthPaddingPx, dims.heightPaddingPx
            )
        } else {
            views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
        }
        views.setImageViewBitmap(
            R.id.city_name, createTextBitmap(
                context,
                "${cityName.replaceFirstChar { it.uppercaseChar() }} - ERROR"
            )
        )
        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Renders white text at 200 px and then halves the bitmap. A measured width of 400 and height
     * of 240 gives a 400×288 bitmap (the extra 20% is for height), scaled to 200×144. Empty text
     * still yields at least a 1-pixel dimension.
     */
    private fun createTextBitmap(context: Context, text: String): Bitmap {
        // The asset font is loaded on every call; bold default is used if loading throws.
        val typeface = try {
            Typeface.createFromAsset(context.assets, "font/mainb.otf")
        } catch (e: Exception) {
            Typeface.DEFAULT_BOLD
        }

        val paint = Paint().apply {
            this.typeface = typeface
            textSize = MAX_TEXT_SIZE * 2
            color = Color.WHITE
            isAntiAlias = true
            isDither = true
            isFilterBitmap = true
            isSubpixelText = true
            textAlign = Paint.Align.LEFT
        }

        val textWidth = paint.measureText(text)
        val metrics = paint.fontMetrics
        val textHeight = metrics.bottom - metrics.top

        val safeWidth = max(1, textWidth.toInt())
        val safeHeight = max(1, (textHeight * 1.2f).toInt())

        val bitmap = createBitmap(safeWidth, safeHeight)
        val canvas = Canvas(bitmap)

        // The value equals -metrics.top, which puts the top of the font box at y=0. With top -190
        // and bottom 50, textHeight is 240 and the baseline sits at 190.
        val yPosition = textHeight - paint.fontMetrics.bottom

        canvas.drawText(text, 0f, yPosition, paint)

        // Drawn at double size, then scaled down by half
        val newWidth = max(1, (textWidth / 2.0f).toInt())
        val newHeight = max(1, (textHeight * 1.2f / 2.0f).toInt())
        val finalBitmap = bitmap.scale(newWidth, newHeight)

        // The full-size intermediate is released once the half-size copy exists.
        bitmap.recycle()
        return finalBitmap
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Only the ratio settings of the deleted widgets are removed here.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Runs when the last widget is removed and cancels any fetch coroutines still running in
        // this instance.
        providerJob.cancel()
    }
}
