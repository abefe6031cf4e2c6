/*
 * Drives a home-screen weather widget that looks up a configured city's coordinates over HTTP,
 * fetches its current temperature and weather code, and draws them as text bitmaps rendered with
 * bundled fonts. Each update reads the widget's city and unit from one preferences file and shows
 * a loading state. It then runs the network work on an IO coroutine and switches to Main to
 * render, caching each successful result in a second preferences file keyed by widget id. When a
 * fetch fails the cached result is shown; with no cache, or with no city set, the widget shows a
 * setup prompt that opens the configuration activity. Tapping a rendered widget sends an update
 * broadcast that onReceive routes back into onUpdate for that widget.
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
import android.graphics.Rect
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.R

import java.io.IOException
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
 * Instances hold the coroutine job and the goAsync bookkeeping, so the fetch counter and pending
 * result only coordinate updates that run through the same provider instance.
 */
class Weather6 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Weather6"
        /**
         * Cache of the last successful result per widget, stored under temp_, weather_code_, city_
         * and timestamp_ followed by the widget id.
         */
        private const val PREF_NAME = "WeatherWidgetData"
        /**
         * Widget settings, read here as city_ and celsius_ plus the widget id; this is a separate
         * file from the cache even though both use a city_ key.
         */
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"

        /**
         * Paint text sizes in pixels; they fix the bitmap size because each bitmap is cropped to
         * its text bounds.
         */
        private const val TEMPERATURE_FONT_SIZE = 200
        private const val CITY_NAME_FONT_SIZE = 100

        /**
         * Asset paths given to Typeface.createFromAsset; a missing asset makes createTextBitmap
         * fall back to a 1x1 bitmap.
         */
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"

        private const val GEOCODING_API_URL = "https://geocoding-api.open-meteo.com/v1/search"
        private const val FORECAST_API_URL = "https://api.open-meteo.com/v1/forecast"
        /**
         * Milliseconds, applied to both the geocoding and the forecast connection.
         */
        private const val CONNECT_TIMEOUT = 15000
        private const val READ_TIMEOUT = 15000

        /**
         * Turns a numeric weather code into a label; several codes share one label, for example
         * 51, 53 and 55 all give Drizzle, and any code not listed gives Unknown.
         */
        private fun getWeatherCondition(code: Int): String = when (code) {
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

        /**
         * Groups codes more coarsely than the labels: 1 to 3 share the partly cloudy icon,
         * freezing drizzle and freezing rain use the snowy icon, and unlisted codes fall back to
         * the cloudy icon.
         */
        private fun getWeatherIcon(code: Int): Int = when (code) {
            0 -> R.drawable.ic_weather_sunny
            1, 2, 3 -> R.drawable.ic_weather_partly_cloudy
            45, 48 -> R.drawable.ic_weather_foggy
            51, 53, 55, 61, 63, 65, 80, 81, 82 -> R.drawable.ic_weather_rainy
            56, 57, 66, 67, 71, 73, 75, 77, 85, 86 -> R.drawable.ic_weather_snowy
            95, 96, 99 -> R.drawable.ic_weather_thunder
            else -> R.drawable.ic_weather_cloudy
        }

    }

    /**
     * SupervisorJob keeps one failed fetch from cancelling the others launched in this scope;
     * cancelling it stops every fetch this instance started.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Both fields are touched only on the main thread: the counter is incremented in
     * updateWeatherWidget and decremented inside the Main-context block.
     */
    private var asyncResult: BroadcastReceiver.PendingResult? = null
    private var pendingFetches = 0

    /**
     * Defaults let partial values be built; cityName is nullable because
     * SharedPreferences.getString can return null.
     */
    data class WeatherData(
        val temperature: Double = 0.0,
        val weatherCode: Int = 0,
        val cityName: String? = null
    )

    /**
     * Draws text onto a bitmap cropped to its measured bounds, which lets the bundled font appear
     * through RemoteViews via setImageViewBitmap.
     */
    private fun createTextBitmap(
        context: Context,
        text: String,
        fontSize: Int,
        fontPath: String = FONT_PATH_MAINB
    ): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)

            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                textSize = fontSize.toFloat()
                color = Color.WHITE
                isSubpixelText = true
                isFilterBitmap = true
            }

            val textBounds = Rect()
            // Bounds are measured with the baseline at the origin, so top is negative for glyphs
            // above it; a top of -140 and bottom of 5 give a height of 145.
            textPaint.getTextBounds(text, 0, text.length, textBounds)

            // Empty text gives zero-size bounds and createBitmap rejects zero sizes, so each side
            // is clamped to at least 1.
            val bitmapWidth = maxOf(1, textBounds.width())
            val bitmapHeight = maxOf(1, textBounds.height())

            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Negating left and top moves the bounding box to the bitmap's corner; with a top of
            // -140 the baseline lands at y 140.
            val x = -textBounds.left.toFloat()
            val y = -textBounds.top.toFloat()

            canvas.drawText(text, x, y, textPaint)

            bitmap
        } catch (_: Exception) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Returns null on no network, an unknown city, a non-200 reply or unparseable JSON, and the
     * caller then falls back to the cache; its HTTP calls block, and it is launched on
     * Dispatchers.IO.
     */
    private suspend fun fetchWeatherData(context: Context, cityName: String, useCelsius: Boolean): WeatherData? {
        if (!isNetworkAvailable(context)) {
            Log.w(TAG, "Network not available")
            return null
        }

        // The forecast query takes coordinates rather than a name, so geocoding must succeed
        // first.
        val coordinates = geocodeCity(cityName) ?: run {
            Log.w(TAG, "Failed to geocode city: $cityName")
            return null
        }

        // The unit is chosen in the request, so the returned and cached temperature is in whatever
        // unit was set at fetch time.
        val temperatureUnit = if (useCelsius) "celsius" else "fahrenheit"
        val forecastUrl = "$FORECAST_API_URL?latitude=${coordinates.first}&longitude=${coordinates.second}&current=temperature_2m,weather_code&temperature_unit=$temperatureUnit&timezone=auto"

        var connection: HttpURLConnection? = null
        return try {
            val url = URL(forecastUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT

            // Reading responseCode sends the request; any status other than 200 returns null
            // without reading the body.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val response = inputStream.bufferedReader().readText()

                val jsonObject = JSONObject(response)
                // getJSONObject, getInt and getDouble throw JSONException when a field is missing,
                // which the generic catch turns into null.
                val current = jsonObject.getJSONObject("current")

                val weatherCode = current.getInt("weather_code")
                val temperature = current.getDouble("temperature_2m")

                WeatherData(temperature, weatherCode, cityName)
            } else {
                Log.e(TAG, "Weather API returned error code: ${connection.responseCode}")
                null
            }
        } catch (e: IOException) {
            Log.e(TAG, "Network error fetching weather", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching weather data: ${e.message}", e)
            null
        } finally {
            // Runs on every path, including after the result value is built, to release the
            // connection.
            connection?.disconnect()
        }
    }

    /**
     * Trims and URL-encodes the name so spaces and non-ASCII letters survive the query string; New
     * York is sent as New+York.
     */
    private suspend fun geocodeCity(cityName: String): Pair<Double, Double>? {
        var connection: HttpURLConnection? = null
        return try {
            val encodedCityName = URLEncoder.encode(cityName.trim(), "UTF-8")
            // Up to five matches are requested but only the first is used, so an ambiguous name
            // resolves to whichever match is listed first.
            val geocodingUrl = "$GEOCODING_API_URL?name=$encodedCityName&count=5&language=en&format=json"
            val url = URL(geocodingUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val response = inputStream.bufferedReader().readText()
                val jsonObject = JSONObject(response)

                // A missing results array and an empty one both yield null, which fetchWeatherData
                // reports as a geocoding failure.
                if (jsonObject.has("results")) {
                    val results = jsonObject.getJSONArray("results")
                    if (results.length() > 0) {
                        val firstResult = results.getJSONObject(0)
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
        } catch (e: IOException) {
            Log.e(TAG, "Network error during geocoding for city: $cityName", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error geocoding city: $cityName", e)
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * A network counts only if the active one reports Wi-Fi, cellular or Ethernet transport; a
     * missing service, no active network or unknown capabilities all return false, and
     * fetchWeatherData then skips both requests.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Only the presence of the temp_ key decides whether a cache entry exists; the temperature
     * comes back as a float widened to double, so it carries float precision.
     */
    private fun getLastSavedWeatherData(context: Context, appWidgetId: Int): WeatherData? {
        val sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val hasData = "temp_$appWidgetId" in sharedPreferences

        if (!hasData) {
            return null
        }

        // Missing code or city keys fall back to 0 and the empty string.
        return WeatherData(
            temperature = sharedPreferences.getFloat("temp_$appWidgetId", 0f).toDouble(),
            weatherCode = sharedPreferences.getInt("weather_code_$appWidgetId", 0),
            cityName = sharedPreferences.getString("city_$appWidgetId", "")
        )
    }

    /**
     * Overwrites the cache for one widget; apply updates the in-memory values at once and writes
     * to disk in the background.
     */
    private fun saveWeatherData(context: Context, appWidgetId: Int, weatherData: WeatherData) {
        val sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        editor.putFloat("temp_$appWidgetId", weatherData.temperature.toFloat())
        editor.putInt("weather_code_$appWidgetId", weatherData.weatherCode)
        editor.putString("city_$appWidgetId", weatherData.cityName)
        // Epoch milliseconds of the save.
        editor.putLong("timestamp_$appWidgetId", System.currentTimeMillis())
        editor.apply()
    }

    /**
     * Attaches a refresh tap target when the first widget instance is added.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        setupRefreshClickHandler(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // All launches share this job, so deleting any widget cancels in-flight fetches for every
        // widget of this instance.
        job.cancel()
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        job.cancel()
    }

    /**
     * Resizing or other option changes refetch the weather for that one widget.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateWeatherWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWeatherWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Update broadcasts skip super.onReceive, whose default handling only reads an id array,
        // which lets the single-id refresh intents from updateWidgetView reach onUpdate as well.
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }
        // An id array takes priority; otherwise a single id from a refresh tap is used, and an
        // intent carrying neither is ignored.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE == intent.action) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                this.onUpdate(context, appWidgetManager, appWidgetIds)
            } else {
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    this.onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
                }
            }
        }
    }

    /**
     * Sends a click target with no widget ids to every instance through the ComponentName
     * overload, replacing each one's views with the bare layout plus that handler until a
     * per-widget update redraws it.
     */
    private fun setupRefreshClickHandler(context: Context) {
        val updateIntent = Intent(context, Weather6::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent.
        val updatePendingIntent = PendingIntent.getBroadcast(
            context, 0, updateIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val views = RemoteViews(context.packageName, R.layout.widget_weather_6)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val thisAppWidgetProvider = ComponentName(context, Weather6::class.java)

        views.setOnClickPendingIntent(R.id.widget_root, updatePendingIntent)
        appWidgetManager.updateAppWidget(thisAppWidgetProvider, views)
    }


    /**
     * Shows placeholder text and an empty progress bar, and sends a tap to the configuration
     * activity with this widget's id.
     */
    private fun showConfigurationNeeded(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_6)

        val tempBitmap = createTextBitmap(context, "Config", TEMPERATURE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.temperature, tempBitmap)

        val statusBitmap = createTextBitmap(context, "Tap to setup", CITY_NAME_FONT_SIZE, FONT_PATH_MAINR)
        views.setImageViewBitmap(R.id.city_name_bitmap, statusBitmap)

        views.setImageViewResource(R.id.weather_icon, R.drawable.ic_weather_sunny)

        views.setProgressBar(R.id.progress_bar, 100, 0, false)

        val configIntent = Intent(context, WeatherWidgetConfigActivity::class.java)
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // The widget id as request code keeps one PendingIntent per widget; with a shared code,
        // FLAG_UPDATE_CURRENT would overwrite another widget's id extra.
        val configPendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId,
            configIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, configPendingIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }


    /**
     * Returns early to the setup prompt when no city is saved; otherwise draws a loading state and
     * launches the fetch, with Celsius assumed when no unit was saved.
     */
    private fun updateWeatherWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val sharedPreferences = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        val cityName = sharedPreferences.getString("city_$appWidgetId", "") ?: ""
        val useCelsius = sharedPreferences.getBoolean("celsius_$appWidgetId", true)

        if (cityName.isEmpty()) {
            showConfigurationNeeded(context, appWidgetManager, appWidgetId)
            return
        }

        // The loading state is pushed before launching, so the user sees feedback before any
        // network work starts.
        val views = RemoteViews(context.packageName, R.layout.widget_weather_6)
        val loadingTempBitmap = createTextBitmap(context, "...", TEMPERATURE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.temperature, loadingTempBitmap)
        val loadingCityBitmap = createTextBitmap(context, "Loading...", CITY_NAME_FONT_SIZE, FONT_PATH_MAINR)
        views.setImageViewBitmap(R.id.city_name_bitmap, loadingCityBitmap)
        views.setImageViewResource(R.id.weather_icon, R.drawable.ic_weather_sunny)
        views.setProgressBar(R.id.progress_bar, 100, 0, false)
        appWidgetManager.updateAppWidget(appWidgetId, views)

        // goAsync keeps the broadcast alive after onUpdate returns, so the coroutine can finish
        // its network calls. One pending result is shared by all widgets of this broadcast, and
        // finish() runs on Main only after the last of them has been redrawn.
        if (pendingFetches++ == 0) {
            asyncResult = goAsync()
        }
        coroutineScope.launch(Dispatchers.IO) {
            val weatherData = fetchWeatherData(context, cityName, useCelsius)

            // RemoteViews updates and the counter decrement happen on Main.
            withContext(Dispatchers.Main) {
                if (weatherData != null) {
                    // Saving before drawing means a later failed fetch can redraw this exact
                    // reading from the cache.
                    saveWeatherData(context, appWidgetId, weatherData)
                    updateWidgetView(context, appWidgetManager, appWidgetId, weatherData, useCelsius)
                } else {
                    // A failed fetch keeps the last good reading on screen; only with no cache
                    // entry does the widget fall back to the setup prompt.
                    val lastData = getLastSavedWeatherData(context, appWidgetId)
                    if (lastData != null) {
                        updateWidgetView(context, appWidgetManager, appWidgetId, lastData, useCelsius)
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
     * Redraws one widget from a reading and makes a tap request an update for that widget only.
     */
    private fun updateWidgetView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        weatherData: WeatherData,
        useCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_6)

        // roundToInt rounds ties toward positive infinity, so 21.6 gives 22° and -3.5 gives -3°.
        val temperatureText = "${weatherData.temperature.roundToInt()}°"
        val temperatureBitmap = createTextBitmap(context, temperatureText, TEMPERATURE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.temperature, temperatureBitmap)

        // A null city becomes "in ", and the whole string is lowercased, so Paris is drawn as "in
        // paris".
        val cityLocationText = "in ${weatherData.cityName ?: ""}".lowercase()
        val cityNameBitmap = createTextBitmap(context, cityLocationText, CITY_NAME_FONT_SIZE, FONT_PATH_MAINR)
        views.setImageViewBitmap(R.id.city_name_bitmap, cityNameBitmap)

        views.setImageViewResource(R.id.weather_icon, getWeatherIcon(weatherData.weatherCode))

        // Maps -20..50 °C or -4..122 °F onto the 0..100 progress range
        val progressValue = if (useCelsius) {
            ((weatherData.temperature + 20) / 70 * 100).toInt().coerceIn(0, 100)
        } else {
            ((weatherData.temperature + 4) / 126 * 100).toInt().coerceIn(0, 100)
        }
        views.setProgressBar(R.id.progress_bar, 100, progressValue, false)

        // Carries a single widget id, which onReceive turns into an onUpdate for only this widget.
        val refreshIntent = Intent(context, Weather6::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }

        // The widget id as request code gives each widget its own refresh intent and id extra.
        val refreshPendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, refreshPendingIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

}
