/*
 * Renders a home-screen weather widget that shows a temperature, a city line and a condition icon,
 * each drawn from a bundled font or drawable. An update broadcast reaches onUpdate, and
 * updateWeatherWidget reads the city and unit set for that widget id and draws a loading state. It
 * then geocodes the city and asks the forecast service for current conditions on a coroutine. The
 * result is cached per widget and drawn by updateWidgetView. If the fetch fails, the last cached
 * reading is drawn, or a prompt to configure when there is none. The pendingFetches counter and
 * the goAsync result keep the broadcast alive until every widget in it has been redrawn.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.edit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import kotlin.math.max
import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * Holds no state across broadcasts except the coroutine job and the fetch counter, so per-widget
 * data lives only in the two preference files.
 */
class Weather1 : AppWidgetProvider() {
    /**
     * A SupervisorJob lets one widget's failed fetch end without cancelling the fetches of the
     * other widgets; onDisabled cancels it.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Set by goAsync when the first fetch of a broadcast starts, and finished and cleared when the
     * last one completes.
     */
    private var asyncResult: BroadcastReceiver.PendingResult? = null
    /**
     * Incremented in updateWeatherWidget and decremented inside withContext(Main), so both changes
     * happen on the main thread and need no lock.
     */
    private var pendingFetches = 0

    companion object {
        private const val TAG = "Weather1"
        /**
         * Both font paths are relative to the app's assets folder, because
         * Typeface.createFromAsset resolves them there.
         */
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"
        /**
         * Cache of the last successful reading per widget, kept apart from WIDGET_PREFS, which
         * holds the user's settings for that widget.
         */
        private const val PREF_NAME = "WeatherWidgetData"

        private const val WIDGET_PREFS = "WeatherWidgetPrefs"

        // API Constants
        private const val GEOCODING_API_URL = "https://geocoding-api.open-meteo.com/v1/search"
        private const val FORECAST_API_URL = "https://api.open-meteo.com/v1/forecast"



        // Font size constants
        private const val TEMPERATURE_FONT_SIZE = 280 // Large for temperature
        /**
         * Both sizes are passed to Paint.textSize, so they are pixels in the rendered bitmap, not
         * sp.
         */
        private const val CITY_FONT_SIZE = 140       // Smaller for city name

        // Map weather codes to descriptions
        private fun getWeatherCondition(weatherCode: Int): String {
            // Translates the WMO weather codes that the forecast returns as weather_code, so any
            // code not listed here, for example 4, becomes "Unknown".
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

        // Map weather condition to icon resource
        private fun getWeatherIcon(condition: String?): Int {
            // A null condition, such as a cache entry saved without one, falls back to the sunny
            // icon.
            condition ?: return R.drawable.ic_weather_sunny

            val normalizedCondition = condition.lowercase(Locale.getDefault())

            // The first matching branch wins, so order decides the icon. "Freezing Rain" contains
            // "rain" without "snow" and gets the rainy icon, not the snowy one. "Snow Showers"
            // skips the rain branch and lands on snowy, and "Thunderstorm with Hail" is caught by
            // the first branch.
            return when {
                normalizedCondition.contains("thunder") ||
                        normalizedCondition.contains("lightning") ||
                        normalizedCondition.contains("storm") -> R.drawable.ic_weather_thunder

                (normalizedCondition.contains("rain") && !normalizedCondition.contains("snow")) ||
                        normalizedCondition.contains("drizzle") ||
                        (normalizedCondition.contains("shower") && !normalizedCondition.contains("snow")) ||
                        normalizedCondition.contains("precipitation") ||
                        normalizedCondition.contains("downpour") -> R.drawable.ic_weather_rainy

                // This branch sees only text the earlier branches rejected, so "Freezing Drizzle"
                // never reaches it, while "Snow Grains" does.
                normalizedCondition.contains("snow") ||
                        normalizedCondition.contains("sleet") ||
                        normalizedCondition.contains("ice") ||
                        normalizedCondition.contains("blizzard") ||
                        normalizedCondition.contains("frost") ||
                        normalizedCondition.contains("freezing") -> R.drawable.ic_weather_snowy

                // Checked before "cloud" so that "Partly Cloudy" gets its own icon
                normalizedCondition.contains("partly") ||
                        normalizedCondition.contains("scattered") ||
                        normalizedCondition.contains("broken") -> R.drawable.ic_weather_partly_cloudy

                // "Overcast" lands here, but "Partly Cloudy" was taken by the branch above.
                normalizedCondition.contains("cloud") ||
                        normalizedCondition.contains("overcast") ||
                        normalizedCondition.contains("grey") ||
                        normalizedCondition.contains("gray") ||
                        normalizedCondition.contains("gloomy") -> R.drawable.ic_weather_cloudy

                normalizedCondition.contains("mist") ||
                        normalizedCondition.contains("fog") ||
                        normalizedCondition.contains("haze") ||
                        normalizedCondition.contains("smoke") -> R.drawable.ic_weather_foggy

                // "Clear Sky" and "Mainly Clear" match through "clear". "Unknown" and an empty
                // cached condition match nothing and take the sunny default below.
                normalizedCondition.contains("sun") ||
                        normalizedCondition.contains("clear") ||
                        normalizedCondition.contains("fair") ||
                        normalizedCondition.contains("bright") -> R.drawable.ic_weather_sunny

                else -> R.drawable.ic_weather_sunny
            }
        }
    }

    /**
     * The defaults allow a reading with no condition or city; updateWidgetView then draws "in "
     * and the sunny icon.
     */
    data class WeatherData(
        val temperature: Double = 0.0,
        val condition: String? = null,
        val cityName: String? = null
    )

    /**
     * Runs when the first instance of this provider is placed, and binds a tap on every instance
     * to an update broadcast that carries no widget ids.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        setupRefreshClickHandler(context)
    }

    /**
     * Cancelling the job stops any fetch still running once the last instance is removed.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        job.cancel()
    }

    /**
     * Drops the stored size ratios of the removed widgets; the weather cache and settings stay in
     * their preference files.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Update broadcasts skip super.onReceive and are dispatched here instead, so the single-id
     * extra set by a widget's refresh tap is also honoured. An update intent with neither extra
     * does nothing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE == intent.action) {
            val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (widgetIds != null && widgetIds.isNotEmpty()) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                onUpdate(context, appWidgetManager, widgetIds)
            } else {
                // Handle single widget broadcast
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                // The single-id form comes from the refresh PendingIntent built in
                // updateWidgetView, so a tap refreshes only the widget that was tapped.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
                }
            }
        }
    }

    // Create a bitmap with the text in the specified font
    private fun createTextBitmap(context: Context, text: String, fontSize: Int, fontPath: String = FONT_PATH_MAINB): Bitmap {
        // Any failure, such as a missing font asset, is caught and yields a 1x1 transparent
        // bitmap, so the widget still renders.
        try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = fontSize.toFloat()
                this.color = Color.WHITE
                this.isSubpixelText = true
                this.isFilterBitmap = true
            }

            // Measure text to create appropriate sized bitmap
            val bounds = android.graphics.Rect()
            // getTextBounds returns the tight ink box relative to the baseline, so bounds.top is
            // negative for glyphs that rise above it. The bitmap is sized to this box, and max(1,
            // …) keeps createBitmap from getting a zero size for empty or blank text.
            paint.getTextBounds(text, 0, text.length, bounds)

            // Create bitmap sized to the text bounds
            val bitmap = Bitmap.createBitmap(
                max(1, bounds.width()), max(1, bounds.height()),
                Bitmap.Config.ARGB_8888
            )

            // Draw text on canvas
            val canvas = Canvas(bitmap)
            // Drawing at (-left, -top) shifts the ink box to the bitmap origin. For ink spanning
            // top -200 to bottom 10, the baseline lands at y=200 and the 210-pixel-high bitmap is
            // filled exactly.
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

            return bitmap
        } catch (e: Exception) {
            // Return empty bitmap as fallback
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    private fun setupRefreshClickHandler(context: Context) {
        val intent = Intent(context, Weather1::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        }

        // Request code 0 and an intent with no extras give every instance the same PendingIntent.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val views = RemoteViews(context.packageName, R.layout.widget_weather_1)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val thisWidget = ComponentName(context, Weather1::class.java)
        
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
        // Updating by ComponentName applies these views to every instance of this provider at
        // once.
        appWidgetManager.updateAppWidget(thisWidget, views)
    }

    // Show configuration needed view
    private fun showConfigurationNeeded(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // The view starts from the layout again, so the ratio must be reapplied each time before
        // the view is pushed.
        val views = RemoteViews(context.packageName, R.layout.widget_weather_1)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

        // Create bitmap for "Config" text
        val configBitmap = createTextBitmap(context, "Config", TEMPERATURE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.temperature, configBitmap)

        // Set default weather icon
        views.setImageViewResource(R.id.weather_icon, R.drawable.ic_weather_sunny)

        val configIntent = Intent(context, WeatherWidgetConfigActivity::class.java)
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // The widget id is the request code because intents that differ only in extras are treated
        // as the same PendingIntent. Without it, widgets would share one config target, and
        // FLAG_UPDATE_CURRENT would overwrite the extras with the latest id.
        val pendingIntent = PendingIntent.getActivity(
            context, appWidgetId, configIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun updateWeatherWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // The city and unit are written under keys suffixed with the widget id; Celsius is assumed
        // when no unit is stored.
        val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)

        val cityName = prefs.getString("city_$appWidgetId", "")
        val isCelsius = prefs.getBoolean("celsius_$appWidgetId", true)

        // With no city the method returns before goAsync and before the counter changes, so no
        // network call is made for that widget.
        if (cityName.isNullOrEmpty()) {
            showConfigurationNeeded(context, appWidgetManager, appWidgetId)
            return
        }

        val views = RemoteViews(context.packageName, R.layout.widget_weather_1)

        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

        // Create loading bitmap
        val loadingBitmap = createTextBitmap(context, "...", TEMPERATURE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.temperature, loadingBitmap)
        views.setImageViewResource(R.id.weather_icon, R.drawable.ic_weather_sunny)

        // The "..." placeholder is pushed first so the widget shows it during the network round
        // trip.
        appWidgetManager.updateAppWidget(appWidgetId, views)

        // goAsync keeps the broadcast alive after onUpdate returns, so the coroutine can finish
        // its network calls. One pending result is shared by all widgets of this broadcast, and
        // finish() runs on Main only after the last of them has been redrawn.
        if (pendingFetches++ == 0) {
            asyncResult = goAsync()
        }
        coroutineScope.launch(Dispatchers.IO) {
            // Runs on IO, so the blocking HttpURLConnection calls stay off the main thread.
            val weatherData = fetchWeatherData(context, cityName, isCelsius)

            withContext(Dispatchers.Main) {
                if (weatherData != null) {
                    saveWeatherData(context, appWidgetId, weatherData)
                    updateWidgetView(context, appWidgetManager, appWidgetId, weatherData, isCelsius)
                } else {
                    // A failed fetch falls back to the cached reading, but draws it with the
                    // current unit setting, not the one it was fetched with.
                    val lastData = getLastSavedWeatherData(context, appWidgetId)
                    if (lastData != null) {
                        updateWidgetView(context, appWidgetManager, appWidgetId, lastData, isCelsius)
                    } else {
                        showConfigurationNeeded(context, appWidgetManager, appWidgetId)
                    }
                }
                if (--pendingFetches == 0) {
                    asyncResult?.finish()
                    asyncResult = null
                }
            }
        }
    }

    /**
     * Rebuilds every part of the widget from scratch, because a RemoteViews update replaces the
     * previous one.
     */
    fun updateWidgetView(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, weatherData: WeatherData, isCelsius: Boolean) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_1)

        // Temperatures are rounded half up, so 21.5 shows as "22°" and -0.4 as "0°". The city is
        // lowercased with the default locale, so "London" appears as "in london".
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

        // Format temperature with degree sign
        val formattedTemp = "${weatherData.temperature.roundToInt()}°"

        // Create bitmap for temperature with larger font
        val tempBitmap = createTextBitmap(context, formattedTemp, TEMPERATURE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.temperature, tempBitmap)

        // Create bitmap for city name with smaller font
        val cityNameWithIn = "in ${weatherData.cityName ?: ""}"
        val cityBitmap = createTextBitmap(context, cityNameWithIn.lowercase(), CITY_FONT_SIZE, FONT_PATH_MAINR)
        views.setImageViewBitmap(R.id.city_name, cityBitmap)

        // Set weather icon based on condition
        val iconResource = getWeatherIcon(weatherData.condition)
        views.setImageViewResource(R.id.weather_icon, iconResource)

        // Progress bar visualization
        val temp = weatherData.temperature
        // The value already arrives in the chosen unit, so each branch maps its own scale to
        // 0–100. For Celsius, 20°C gives (20+20)/70*100 = 57.1, truncated to 57. For Fahrenheit
        // the span -4 to 122 covers the same range, so 68°F also gives 57; values outside the
        // range are clamped.
        val progressValue = if (isCelsius) {
            // Assuming range from -20°C to 50°C (70 degree range)
            val progress = ((temp - (-20)) / 70 * 100).toInt()
            // Clamped because a reading below -20°C would give a negative value and one above 50°C
            // would exceed the bar's maximum of 100.
            progress.coerceIn(0, 100)
        } else {
            val tempFahrenheit = temp
            val progressPercentage = ((tempFahrenheit - (-4)) / 126 * 100).toInt()
            progressPercentage.coerceIn(0, 100)
        }

        views.setProgressBar(R.id.progress_bar, 100, progressValue, false)

        val refreshIntent = Intent(context, Weather1::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // The request code is again the widget id, so each widget's refresh broadcast keeps its
        // own EXTRA_APPWIDGET_ID.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            refreshIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Stored ratio choices are applied before any redraw, so applyUserPreference inside the
        // update sees them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWeatherWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A resize or options change triggers a full refetch, because the ratio and all bitmaps
        // are rebuilt by the same path.
        updateWeatherWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Returns null when there is no active network, the city cannot be geocoded, the response is
     * not HTTP 200 or anything throws. Every null sends the caller to the cache fallback.
     */
    private suspend fun fetchWeatherData(context: Context, cityName: String, isCelsius: Boolean): WeatherData? {
        // Check internet connectivity
        if (!isNetworkAvailable(context)) {
            return null
        }

        // First, geocode the city name to get coordinates
        val coordinates = geocodeCity(cityName) ?: return null

        // Now fetch current weather using Open-Meteo API
        var urlConnection: HttpURLConnection? = null

        try {
            // Setting temperature_unit makes the service convert, so temperature_2m comes back in
            // the user's unit with no local conversion.
            val temperatureUnit = if (isCelsius) "celsius" else "fahrenheit"
            val apiUrl = "$FORECAST_API_URL?latitude=${coordinates.first}&longitude=${coordinates.second}" +
                    "&current=temperature_2m,weather_code" +
                    "&temperature_unit=$temperatureUnit" +
                    "&timezone=auto"

            val url = URL(apiUrl)
            // Each of the two timeouts is 15 seconds, so one stalled call can hold the broadcast
            // for up to about 30 seconds.
            urlConnection = url.openConnection() as? HttpURLConnection
            urlConnection?.requestMethod = "GET"
            urlConnection?.connectTimeout = 15000
            urlConnection?.readTimeout = 15000

            if (urlConnection?.responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(urlConnection?.inputStream))
                val response = StringBuilder()
                var line: String?

                while (reader.readLine().also { line = it } != null) {
                    // Lines are joined without separators, which is harmless for JSON.
                    response.append(line)
                }
                reader.close()

                // A missing "current" object or field throws JSONException, which the generic
                // catch turns into null.
                val jsonResponse = JSONObject(response.toString())
                val current = jsonResponse.getJSONObject("current")

                val weatherCode = current.getInt("weather_code")
                val temperature = current.getDouble("temperature_2m")
                val conditionText = getWeatherCondition(weatherCode)

                // The city stored is the name the user entered, not the geocoder's spelling.
                return WeatherData(
                    temperature = temperature,
                    condition = conditionText,
                    cityName = cityName
                )
            }
        } catch (e: IOException) {
            Log.e(TAG, "Network error fetching weather", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching weather", e)
        } finally {
            urlConnection?.disconnect()
        }

        return null
    }

    /**
     * Returns latitude as first and longitude as second, matching how fetchWeatherData builds its
     * query.
     */
    private suspend fun geocodeCity(cityName: String): Pair<Double, Double>? {
        var urlConnection: HttpURLConnection? = null

        try {
            // URL encode the city name
            val encodedCityName = URLEncoder.encode(cityName.trim().toString(), "UTF-8")

            // URLEncoder turns spaces into '+', which the query string reads as spaces. Up to five
            // matches are requested, but only the first is used.
            val apiUrl = "$GEOCODING_API_URL?name=$encodedCityName&count=5&language=en&format=json"

            val url = URL(apiUrl)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"
            urlConnection.connectTimeout = 15000
            urlConnection.readTimeout = 15000

            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = urlConnection.inputStream.bufferedReader().readText()

                val jsonResponse = JSONObject(response)

                // Check if results exist
                if (jsonResponse.has("results")) {
                    // The service omits "results" when nothing matches, so an unknown city returns
                    // null instead of throwing.
                    val results = jsonResponse.getJSONArray("results")

                    if (results.length() > 0) {
                        // Get first result
                        val firstResult = results.getJSONObject(0)
                        val latitude = firstResult.getDouble("latitude")
                        val longitude = firstResult.getDouble("longitude")

                        return Pair(latitude, longitude)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error geocoding city: $cityName", e)
        } finally {
            urlConnection?.disconnect()
        }

        return null
    }

    /**
     * core-ktx edit applies the changes asynchronously. The temperature is stored as Float, so a
     * cached 21.37 may come back slightly different, though the rounded display is unchanged.
     */
    fun saveWeatherData(context: Context, appWidgetId: Int, weatherData: WeatherData) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit {
            putFloat("temp_$appWidgetId", weatherData.temperature.toFloat())
            putString("condition_$appWidgetId", weatherData.condition)
            putString("city_$appWidgetId", weatherData.cityName)
            putLong("timestamp_$appWidgetId", System.currentTimeMillis())
        }
    }

    fun getLastSavedWeatherData(context: Context, appWidgetId: Int): WeatherData? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        // The temperature key alone marks a cached entry. Missing condition or city strings come
        // back empty, which still give the sunny icon and "in ".
        if (prefs.contains("temp_$appWidgetId")) {
            val tempStr = prefs.getFloat("temp_$appWidgetId", 0.0f)
            return WeatherData(
                temperature = tempStr.toDouble(),
                condition = prefs.getString("condition_$appWidgetId", ""),
                cityName = prefs.getString("city_$appWidgetId", "")
            )
        }
        return null
    }

    // Network availability check
    private fun isNetworkAvailable(context: Context): Boolean {
        // Reports only that an active network exists, not that it can reach the internet; a null
        // manager counts as offline.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = connectivityManager?.activeNetwork
        return network != null
    }
}
