/*
 * Drives a home-screen weather widget that reads each widget's city and unit choice from
 * preferences, shows a loading view at once, then fetches current conditions in a coroutine and
 * redraws. An update broadcast reaches updateWeatherWidget. A coroutine geocodes the city, queries
 * the Open-Meteo forecast and switches to the main thread. There it saves and shows the fresh
 * data, or falls back to the cached copy, or to a setup prompt. All text is drawn into bitmaps
 * with asset fonts. The pendingFetches counter and the asyncResult field tie the broadcast's
 * goAsync lifetime to the fetches still running.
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
import android.graphics.Rect
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One provider instance owns the coroutine scope, the goAsync result and the fetch counter that
 * every widget id in a broadcast shares.
 */
class Weather5 : AppWidgetProvider() {

    /**
     * Temperature is in whichever unit was requested at fetch time. cityName is the name the user
     * entered, not the name the geocoder returns.
     */
    data class WeatherData(
        val temperature: Double = 0.0,
        val weatherCode: Int = 0,
        val cityName: String? = null
    )

    companion object {
        private const val TAG = "WeatherCard1"
        /**
         * Holds the last successful result per widget, keyed with a widget-id suffix. It is
         * separate from WIDGET_PREFS, which holds the user's city and unit settings under the same
         * suffix scheme.
         */
        private const val PREF_NAME = "WeatherCard1Data"
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"
        private const val GEOCODING_API_URL = "https://geocoding-api.open-meteo.com/v1/search"
        private const val FORECAST_API_URL = "https://api.open-meteo.com/v1/forecast"
        /**
         * Both timeouts are in milliseconds. A fetch makes two requests in sequence, geocoding
         * then forecast, so a slow network can hold one widget's update for several of these
         * windows.
         */
        private const val CONNECT_TIMEOUT = 10000
        private const val READ_TIMEOUT = 15000

        // Maps WMO weather codes to a short description
        private fun getWeatherCondition(code: Int): String {
            // Any code not listed here, including any future or invalid one, reads "Unknown".
            return when (code) {
                0 -> "Clear"
                1 -> "Mostly Clear"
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
                95, 96, 99 -> "Thunderstorm"
                else -> "Unknown"
            }
        }

        // Maps WMO weather codes to an icon
        private fun getWeatherIcon(code: Int): Int {
            // Codes 1 to 3 share one icon while the text still tells them apart. Unlisted codes
            // get the cloudy icon rather than an error.
            return when (code) {
                0 -> R.drawable.ic_weather_sunny
                1, 2, 3 -> R.drawable.ic_weather_partly_cloudy
                45, 48 -> R.drawable.ic_weather_foggy
                51, 53, 55, 61, 63, 65, 80, 81, 82 -> R.drawable.ic_weather_rainy
                56, 57, 66, 67, 71, 73, 75, 77, 85, 86 -> R.drawable.ic_weather_snowy
                95, 96, 99 -> R.drawable.ic_weather_thunder
                else -> R.drawable.ic_weather_cloudy
            }
        }
    }

    /**
     * A SupervisorJob keeps one widget's failed coroutine from cancelling the fetches of the other
     * widgets.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Both fields are read and written only on the main thread: from onUpdate during the
     * broadcast, and from the withContext(Main) block. A plain var therefore needs no locking.
     */
    private var asyncResult: BroadcastReceiver.PendingResult? = null
    private var pendingFetches = 0

    /**
     * Scales the existing alpha rather than replacing it. For example, alpha 200 with opacity 0.5
     * gives 100. coerceIn keeps the result within 0..255 when opacity is above 1 or negative.
     */
    private fun applyOpacity(color: Int, opacity: Float): Int {
        val newOpacity = (Color.alpha(color) * opacity).toInt()
        return Color.argb(
            newOpacity.coerceIn(0, 255),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Runs once for the whole batch, before any widget is redrawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWeatherWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class would itself call onUpdate for this action. Skipping super here keeps
        // each update broadcast from being handled twice.
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE == intent.action) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                onUpdate(context, appWidgetManager, appWidgetIds)
            } else {
                // This branch serves the tap-to-refresh broadcast built in updateWidgetView. That
                // intent carries a single EXTRA_APPWIDGET_ID, not the id array.
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
                }
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A resize redraws the widget and also starts a fresh network fetch.
        updateWeatherWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    // Renders text with a custom font into a tightly cropped bitmap; falls back to the default font on failure
    private fun createTextBitmap(
        context: Context,
        text: String,
        textSizePx: Int,
        colorInt: Int,
        fontPath: String = "font/nothing.ttf",
        isBold: Boolean = false
    ): Bitmap {
        try {
            val tf = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = tf
                textSize = textSizePx.toFloat()
                color = colorInt
                isSubpixelText = true
                isFilterBitmap = true
                if (isBold) {
                    isFakeBoldText = true
                }
            }

            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            // Empty text gives zero-sized bounds. Bitmap.createBitmap rejects a zero width or
            // height, so both are kept at least 1.
            val width = maxOf(1, bounds.width())
            val height = maxOf(1, bounds.height())

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Bounds are measured from the baseline, so top is negative for glyphs above it. With
            // top at -130, drawing at y 130 puts the glyph's top edge on row 0. The left offset
            // likewise removes the side bearing, so the bitmap is cropped to the ink.
            val x = -bounds.left.toFloat()
            val y = -bounds.top.toFloat()
            canvas.drawText(text, x, y, paint)
            return bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap for '$text'", e)
            try {
                // Reached when the font asset cannot be loaded. No typeface is set, so the paint
                // uses the system default with the same size, colour and weight.
                val fallbackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = textSizePx.toFloat()
                    color = colorInt
                    isSubpixelText = true
                    isFilterBitmap = true
                    if (isBold) {
                        isFakeBoldText = true
                    }
                }

                val bounds = Rect()
                fallbackPaint.getTextBounds(text, 0, text.length, bounds)
                val width = maxOf(1, bounds.width())
                val height = maxOf(1, bounds.height())

                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), fallbackPaint)
                return bitmap
            } catch (ex: Exception) {
                Log.e(TAG, "Error creating fallback bitmap", ex)
                // The last resort is a blank 1x1 bitmap, so callers always get a non-null image to
                // set.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }
    }

    private fun updateWeatherWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val widgetPrefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        // An empty city means the widget has not been set up, and no network call is made.
        val cityName = widgetPrefs.getString("city_$appWidgetId", "") ?: ""
        // Celsius is assumed when no unit has been saved for this widget.
        val useCelsius = widgetPrefs.getBoolean("celsius_$appWidgetId", true)

        if (cityName.isEmpty()) {
            showConfigurationNeeded(context, appWidgetManager, appWidgetId)
            return
        }

        // Show a loading state until the forecast arrives
        val views = RemoteViews(context.packageName, R.layout.weather5_layout).apply {
            WidgetRatioUtils.applyUserPreference(context, this, appWidgetManager, appWidgetId, R.id.widget_root)
            // Sizes are pixel sizes for the bitmap. The loading view reuses the same fonts and
            // sizes as the final view, so the layout does not jump when data arrives.
            val cityBitmap = createTextBitmap(context, cityName, 70, ContextCompat.getColor(context, R.color.widget_text), "font/mainb.otf", true)
            setImageViewBitmap(R.id.city_name, cityBitmap)

            val tempBitmap = createTextBitmap(context, "--°", 180, ContextCompat.getColor(context, R.color.widget_accent), "font/mainb.otf", true)
            val tempText = createTextBitmap(context, "Loading...", 40, ContextCompat.getColor(context, R.color.widget_text), "font/mainr.otf")
            setImageViewBitmap(R.id.temperature, tempBitmap)
            setImageViewBitmap(R.id.weather_text, tempText)
            setImageViewResource(R.id.weather_icon, R.drawable.ic_weather_sunny)
        }
        // Pushed before the network work starts, so the loading state is visible while the
        // coroutine runs.
        appWidgetManager.updateAppWidget(appWidgetId, views)

        // Network work runs on IO and view updates on Main. The fallback order is fresh data, then
        // the cached copy for this widget, then the setup prompt. Fresh data is saved before
        // display so a later failed fetch can still show it.
        // goAsync keeps the broadcast alive after onUpdate returns, so the coroutine can finish
        // its network calls. One pending result is shared by all widgets of this broadcast, and
        // finish() runs on Main only after the last of them has been redrawn.
        if (pendingFetches++ == 0) {
            // Postfix increment compares the old value, so only the first widget of a batch calls
            // goAsync. With three ids the counter goes 1, 2, 3 and goAsync runs once.
            asyncResult = goAsync()
        }
        coroutineScope.launch {
            val weatherData = fetchWeatherData(context, cityName, useCelsius)
            withContext(Dispatchers.Main) {
                if (weatherData != null) {
                    saveWeatherData(context, appWidgetId, weatherData)
                    updateWidgetView(context, appWidgetManager, appWidgetId, weatherData, useCelsius)
                } else {
                    // The cache is keyed only by widget id. After a city change, a failed fetch
                    // can still show the previous city's cached result and name.
                    val lastData = getLastSavedWeatherData(context, appWidgetId)
                    if (lastData != null) {
                        updateWidgetView(context, appWidgetManager, appWidgetId, lastData, useCelsius)
                    } else {
                        showConfigurationNeeded(context, appWidgetManager, appWidgetId)
                    }
                }
                // Prefix decrement: with three fetches, the third to finish takes the counter from
                // 1 to 0 and alone releases the broadcast. Finishing earlier would let the system
                // end the process mid-fetch.
                if (--pendingFetches == 0) {
                    asyncResult?.finish()
                    asyncResult = null
                }
            }
        }
    }

    private suspend fun fetchWeatherData(context: Context, cityName: String, useCelsius: Boolean): WeatherData? {
        return withContext(Dispatchers.IO) {
            // Returns null at once when offline. The caller then shows the cache or the setup
            // prompt.
            if (!isNetworkAvailable(context)) {
                return@withContext null
            }

            // A geocoding failure of any kind also yields null, and the forecast request is never
            // made.
            val coordinates = geocodeCity(cityName) ?: return@withContext null

            val latitude = coordinates.first
            val longitude = coordinates.second
            var connection: HttpURLConnection? = null

            try {
                val tempUnit = if (useCelsius) "celsius" else "fahrenheit"
                // The coordinates are inserted as Double text. With useCelsius false the query
                // asks for fahrenheit, so the number shown later is already in that unit.
                val urlString = "$FORECAST_API_URL?latitude=$latitude&longitude=$longitude&current=temperature_2m,weather_code&temperature_unit=$tempUnit&timezone=auto"
                val url = URL(urlString)

                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = CONNECT_TIMEOUT
                connection.readTimeout = READ_TIMEOUT

                val responseCode = connection.responseCode
                // Any non-200 status skips the body and falls through to the null at the end.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()

                    val jsonResponse = JSONObject(response.toString())
                    // A missing "current", "temperature_2m" or "weather_code" key throws
                    // JSONException. The catch below logs it and the method returns null.
                    val currentWeather = jsonResponse.getJSONObject("current")
                    val temperature = currentWeather.getDouble("temperature_2m")
                    val weatherCode = currentWeather.getInt("weather_code")
                    return@withContext WeatherData(temperature, weatherCode, cityName)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching weather data", e)
            } finally {
                // Runs on every path, including the early return with data, so the connection is
                // always released.
                connection?.disconnect()
            }
            return@withContext null
        }
    }

    // Resolves a city name to (latitude, longitude) using the first geocoding result
    private suspend fun geocodeCity(cityName: String): Pair<Double, Double>? {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                // The name is trimmed and form-encoded, so "New York " becomes "New+York".
                val encodedCity = URLEncoder.encode(cityName.trim(), "UTF-8")
                // Up to five matches are requested, but only the first is used.
                val urlString = "$GEOCODING_API_URL?name=$encodedCity&count=5&language=en&format=json"
                val url = URL(urlString)

                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = CONNECT_TIMEOUT
                connection.readTimeout = READ_TIMEOUT

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()

                    val jsonResponse = JSONObject(response.toString())
                    // A response with no "results" key, or with an empty array, yields null, just
                    // as a failed request does.
                    if (jsonResponse.has("results")) {
                        val results = jsonResponse.getJSONArray("results")
                        if (results.length() > 0) {
                            val firstResult = results.getJSONObject(0)
                            val latitude = firstResult.getDouble("latitude")
                            val longitude = firstResult.getDouble("longitude")
                            return@withContext Pair(latitude, longitude)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error geocoding city: $cityName", e)
            } finally {
                connection?.disconnect()
            }
            return@withContext null
        }
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A non-null active network only means a network is attached, not that it reaches the
        // internet. Unreachable hosts surface later as request exceptions.
        return connectivityManager?.activeNetwork != null
    }

    /**
     * Fahrenheit is converted before the checks. For example, 68°F gives (68 − 32) × 5 / 9 =
     * 20.0°C, which lands in "Lovely Day".
     */
    private fun getTemperatureText(temp: Double, isCelsius: Boolean): String {
        // Thresholds are in Celsius
        val tempC = if (isCelsius) temp else (temp - 32) * 5 / 9

        // Branches are tried top to bottom, so any value below zero returns "Stay Warm" before the
        // ranges are checked.
        return when {
            tempC < 0 -> "Stay Warm"
            tempC in 0.0..10.0 -> "Bundle Up"
            tempC in 11.0..19.0 -> "Fresh Feel"
            tempC in 20.0..26.0 -> "Lovely Day"
            tempC in 27.0..33.0 -> "Sun's Out"
            else -> "Stay Cool"
        }
    }

    private fun updateWidgetView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        weatherData: WeatherData,
        useCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, R.layout.weather5_layout).apply {
            WidgetRatioUtils.applyUserPreference(context, this, appWidgetManager, appWidgetId, R.id.widget_root)
            val cityName = weatherData.cityName ?: ""
            if (cityName.isNotEmpty()) {
                val cityBitmap = createTextBitmap(context, cityName, 70, ContextCompat.getColor(context, R.color.widget_text), "font/mainb.otf", true)
                setImageViewBitmap(R.id.city_name, cityBitmap)
            }
            // Rounds half up, so 21.5 shows as 22 and −3.4 as −3.
            val temperature = weatherData.temperature.roundToInt()
            // Both units show the same bare degree sign, so the unit is not visible on the widget.
            val unit = "°"
            val tempBitmap = createTextBitmap(context, "$temperature$unit", 180, ContextCompat.getColor(context, R.color.widget_accent), "font/mainb.otf", true)
            setImageViewBitmap(R.id.temperature, tempBitmap)
            val tempText = createTextBitmap(context, getWeatherCondition(weatherData.weatherCode), 40, ContextCompat.getColor(context, R.color.widget_text), "font/mainr.otf")
            setImageViewBitmap(R.id.weather_text, tempText)
            setImageViewResource(R.id.weather_icon, getWeatherIcon(weatherData.weatherCode))

            // Tapping the widget triggers a refresh
            val updateIntent = Intent(context, Weather5::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // Using the widget id as the request code gives each widget its own PendingIntent,
            // since extras alone do not make intents distinct. FLAG_UPDATE_CURRENT refreshes the
            // stored extra, and FLAG_IMMUTABLE is required on recent Android versions.
            val updatePendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            setOnClickPendingIntent(R.id.widget_layout, updatePendingIntent)
        }
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun showConfigurationNeeded(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.weather5_layout).apply {
            WidgetRatioUtils.applyUserPreference(context, this, appWidgetManager, appWidgetId, R.id.widget_root)
            val headerTextBitmap = createTextBitmap(context, "City Name", 70, ContextCompat.getColor(context, R.color.widget_text), "font/mainb.otf", true)
            setImageViewBitmap(R.id.city_name, headerTextBitmap)
            val tempBitmap = createTextBitmap(context, "--°", 180, ContextCompat.getColor(context, R.color.widget_accent), "font/mainb.otf", true)
            val tempText = createTextBitmap(context, "Tap to setup", 40, ContextCompat.getColor(context, R.color.widget_text), "font/mainr.otf")
            setImageViewBitmap(R.id.temperature, tempBitmap)
            setImageViewBitmap(R.id.weather_text, tempText)
            setImageViewResource(R.id.weather_icon, R.drawable.ic_weather_sunny)

            // The config activity receives the widget id so it can save that widget's city and
            // unit settings.
            val configIntent = Intent(context, WeatherWidgetConfigActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            val configPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            setOnClickPendingIntent(R.id.widget_layout, configPendingIntent)
        }
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun saveWeatherData(context: Context, appWidgetId: Int, weatherData: WeatherData) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Stored as a Float, so the cached temperature loses some Double precision. It still
        // rounds the same way for display.
        editor.putFloat("temp_$appWidgetId", weatherData.temperature.toFloat())
        editor.putInt("weather_code_$appWidgetId", weatherData.weatherCode)
        editor.putString("city_$appWidgetId", weatherData.cityName)
        editor.putLong("timestamp_$appWidgetId", System.currentTimeMillis())
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a read right after sees the new values.
        editor.apply()
    }

    private fun getLastSavedWeatherData(context: Context, appWidgetId: Int): WeatherData? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The temperature key alone marks a cached entry. The value stays in the unit used at
        // fetch time even if the unit setting changes later.
        if (prefs.contains("temp_$appWidgetId")) {
            val temperature = prefs.getFloat("temp_$appWidgetId", 0.0f).toDouble()
            val weatherCode = prefs.getInt("weather_code_$appWidgetId", 0)
            // A missing city reads as an empty string, and updateWidgetView then leaves the city
            // view as the layout has it.
            val cityName = prefs.getString("city_$appWidgetId", "")
            return WeatherData(temperature, weatherCode, cityName)
        }
        return null
    }
}
