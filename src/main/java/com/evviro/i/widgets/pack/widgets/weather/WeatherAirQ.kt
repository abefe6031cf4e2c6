/*
 * Runs a home-screen widget that shows the current European air quality index for a city stored
 * per widget. An update or resize reads the city from the widget prefs, draws a "..." placeholder,
 * then geocodes the city and fetches air quality on an IO coroutine. Back on the main thread it
 * draws the AQI as bitmaps from asset fonts, caches fresh values per widget, and falls back to the
 * cache or an error message. The pendingFetches counter and asyncResult are shared by every fetch
 * started from one broadcast, so that broadcast stays alive until the last widget has been drawn.
 * A widget with no city shows "Config" and opens the configuration activity when tapped.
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
import android.graphics.Paint
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.edit

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import java.io.BufferedReader
import java.io.IOException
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

class WeatherAirQ : AppWidgetProvider() {
    /**
     * SupervisorJob means that a failed fetch coroutine does not cancel the fetches for other
     * widgets. onDisabled cancels it when the last widget is removed.
     */
    private val job = SupervisorJob()
    /**
     * IO dispatcher, because geocoding and fetching use blocking HttpURLConnection calls.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Set by the first fetch of a broadcast and cleared once the last fetch has been drawn.
     */
    private var asyncResult: BroadcastReceiver.PendingResult? = null
    /**
     * Number of fetches started but not yet drawn. It is incremented in
     * fetchAndRefreshAirQualityData on the caller's thread and decremented inside the Main block,
     * so both changes happen on the main thread without locking.
     */
    private var pendingFetches = 0

    /**
     * Values are kept as Double here but cached as Float in SharedPreferences.
     */
    private data class AirQualityData(
        val aqi: Double,
        val pm25: Double,
        val pm10: Double
    )

    companion object {
        private const val AQI_VALUE_FONT_SIZE = 280  // Large font for AQI value
        private const val AQI_LEVEL_FONT_SIZE = 140  // Smaller font for AQI level text
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"
        private const val TAG = "WeatherAirQ"
        private const val PREF_NAME = "WeatherAirQData"
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"

        /**
         * Inclusive upper bounds in steps of 20, checked on the unrounded value. For example, 20.0
         * gives "Good", 20.4 gives "Fair" (shown as "20 AQI"), and anything above 100 gives
         * "Hazardous".
         */
        private fun getAQILevel(aqi: Double): String = when {
            aqi <= 20 -> "Good"
            aqi <= 40 -> "Fair"
            aqi <= 60 -> "Moderate"
            aqi <= 80 -> "Poor"
            aqi <= 100 -> "V.Poor"
            else -> "Hazardous"
        }

        /**
         * Values up to 40 get ic_airq2, and both higher branches return ic_airq.
         */
        private fun getAQIIcon(aqi: Double): Int = when {
            aqi <= 40 -> R.drawable.ic_airq2
            aqi <= 80 -> R.drawable.ic_airq
            else -> R.drawable.ic_airq
        }
    }

    /**
     * Measures the ink bounds of the text in the asset font, allocates a bitmap exactly that size,
     * and draws the text shifted so the glyphs touch the top-left corner. Empty text has
     * zero-sized bounds, which are coerced to 1x1. Any exception, such as a missing font asset, is
     * logged and returns a blank 1x1 bitmap.
     */
    private fun createTextBitmap(context: Context, text: String, fontSize: Int, fontPath: String): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = fontSize.toFloat()
                this.color = android.graphics.Color.WHITE
                this.isSubpixelText = true
                this.isFilterBitmap = true
            }

            val bounds = android.graphics.Rect()
            paint.getTextBounds(text, 0, text.length, bounds)

            val bitmap = Bitmap.createBitmap(
                bounds.width().coerceAtLeast(1),
                bounds.height().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)

            // Bounds are measured relative to the baseline, so top is negative. For example, top =
            // -200 puts the baseline at y = 200, and the tallest glyph starts at row 0.
            // Subtracting left likewise removes the leading side bearing.
            val y = -bounds.top.toFloat()
            val x = -bounds.left.toFloat()

            canvas.drawText(text, x, y, paint)
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap for '$text'", e)
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Pending ratio choices are applied before any views are built, so applyUserPreference in
        // each render sees them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateAirQualityWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // For the update action, super.onReceive would itself call onUpdate from
        // EXTRA_APPWIDGET_IDS. Skipping it here and dispatching below avoids a second fetch, and
        // it also accepts the single-id extra sent by the refresh tap.
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }

        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )

                // System updates carry the id array, and the tap intent from setupRefreshAction
                // carries one id. An intent with neither does nothing.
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

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A resize rebuilds the layout for the new size and starts a fresh fetch.
        updateAirQualityWidget(context, appWidgetManager, appWidgetId)
    }

    private fun updateAirQualityWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        // A missing or empty city sends the widget to the configuration prompt instead of the
        // network.
        val cityName = prefs.getString("city_$appWidgetId", "") ?: ""

        if (cityName.isNotEmpty()) {
            val views = RemoteViews(context.packageName, R.layout.widget_weather_air_quality)

            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId,
                R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1
            )

            // Placeholder shown while the fetch runs. This layout sets no click handler, so the
            // tap-to-refresh action only returns when a result, the cached data or the error state
            // is drawn.
            views.setImageViewBitmap(
                R.id.aqi_value_text,
                createTextBitmap(context, "...", AQI_VALUE_FONT_SIZE, FONT_PATH_MAINB)
            )

            appWidgetManager.updateAppWidget(appWidgetId, views)
            fetchAndRefreshAirQualityData(context, appWidgetManager, appWidgetId, cityName)
        } else {
            showConfigurationNeeded(context, appWidgetManager, appWidgetId)
        }
    }

    private fun fetchAndRefreshAirQualityData(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, cityName: String
    ) {
        // goAsync keeps the broadcast alive after this method returns, so the coroutine can finish
        // its work. One pending result is shared by all widgets of this broadcast, and finish is
        // called on the main thread once the last of them has pushed the result, the cached data
        // or the error state.
        if (pendingFetches++ == 0) {
            asyncResult = goAsync()
        }

        // Each widget gets its own coroutine, so several ids from one broadcast fetch in parallel.
        coroutineScope.launch {
            Log.d(TAG, "Starting air quality fetch for city: $cityName")

            val coordinates = geocodeCity(cityName)
            Log.d(TAG, "Geocoding result: $coordinates")

            // A failed geocoding or fetch leaves the data null, so the cached-data path below is
            // used.
            val airQualityData: AirQualityData? = if (coordinates != null) {
                Log.d(TAG, "Fetching air quality data for lat: ${coordinates.first}, lon: ${coordinates.second}")

                fetchAirQualityData(context, coordinates.first, coordinates.second)
            } else {
                Log.e(TAG, "Failed to get coordinates for city: $cityName")
                null
            }

            // RemoteViews updates and the pendingFetches decrement both run on the main thread.
            withContext(Dispatchers.Main) {
                if (airQualityData != null) {
                    Log.d(TAG, "Successfully fetched air quality data: AQI=${airQualityData.aqi}")

                    // Only freshly fetched data is saved. Showing cached data does not rewrite it
                    // or its timestamp.
                    saveAirQualityData(context, appWidgetId, airQualityData, cityName)
                    updateWidgetView(context, appWidgetManager, appWidgetId, airQualityData, cityName)
                } else {
                    Log.e(TAG, "Failed to fetch air quality data, trying cached data")

                    val cachedData = getLastSavedAirQualityData(context, appWidgetId, cityName)
                    if (cachedData != null) {
                        Log.d(TAG, "Using cached air quality data")
                        updateWidgetView(context, appWidgetManager, appWidgetId, cachedData, cityName)
                    } else {
                        Log.e(TAG, "No cached data available, showing error state")
                        showErrorState(
                            context, appWidgetManager, appWidgetId, cityName,
                            "Unable to fetch air quality data"
                        )
                    }
                }
                // Only the last outstanding fetch releases the shared pending result. Earlier
                // fetches just decrement the count.
                if (--pendingFetches == 0) {
                    asyncResult?.finish()
                    asyncResult = null
                }
            }
        }
    }

    private suspend fun fetchAirQualityData(context: Context, latitude: Double, longitude: Double): AirQualityData? {
        // Offline returns null at once, which sends the caller to the cached data.
        if (!isNetworkAvailable(context)) {
            return null
        }

        var connection: HttpURLConnection? = null
        return try {
            // Asks for the current European AQI, PM10 and PM2.5 at the geocoded point.
            val apiUrl =
                "https://air-quality-api.open-meteo.com/v1/air-quality?latitude=$latitude&longitude=$longitude&current=european_aqi,pm10,pm2_5&timezone=auto"

            val url = URL(apiUrl)
            val urlConnection = url.openConnection() as HttpURLConnection
            connection = urlConnection

            urlConnection.requestMethod = "GET"
            // Connect and read each time out after 15 seconds. A timeout is an IOException, which
            // is handled by the catch below and returns null.
            urlConnection.connectTimeout = 15000
            urlConnection.readTimeout = 15000

            // A non-200 response reads the error body only to log it and returns null. The finally
            // block still disconnects.
            val response = if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = urlConnection.inputStream
                val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                val response = reader.readText()
                Log.d(TAG, "API Response: $response")
                response.toString()
            } else {
                Log.e(TAG, "HTTP Error: ${urlConnection.responseCode}")
                val errorStream = urlConnection.errorStream
                val errorResponse = if (errorStream != null) {
                    BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).readText()
                } else null
                Log.e(TAG, "Error response: $errorResponse")
                return null
            }

            val jsonObject = JSONObject(response)
            // If "current" is missing, getJSONObject throws JSONException. The generic catch turns
            // that into null.
            val current = jsonObject.getJSONObject("current")

            // A missing field becomes 0.0, so a response without european_aqi is drawn as "0 AQI",
            // "Good".
            val aqi = current.optDouble("european_aqi", 0.0)
            val pm25 = current.optDouble("pm2_5", 0.0)
            val pm10 = current.optDouble("pm10", 0.0)

            Log.d(TAG, "Parsed data - AQI: $aqi, PM2.5: $pm25, PM10: $pm10")

            AirQualityData(aqi, pm25, pm10)

        } catch (e: IOException) {
            Log.e(TAG, "Network error: ${e.message}")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
            null
        } finally {
            // Runs on every path, including the early return for a non-200 response.
            connection?.disconnect()
        }
    }

    private fun updateWidgetView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        data: AirQualityData,
        cityName: String
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_air_quality)

        WidgetRatioUtils.applyUserPreference(
            context, views, appWidgetManager, appWidgetId,
            R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1
        )

        // Rounded for display, for example 42.6 becomes 43. The level and icon still use the raw
        // value.
        val aqiValue = data.aqi.roundToInt()

        // Create bitmaps with different font sizes
        val aqiValueBitmap = createTextBitmap(context, "$aqiValue AQI", AQI_VALUE_FONT_SIZE, FONT_PATH_MAINB)
        val aqiLevelBitmap = createTextBitmap(context, getAQILevel(data.aqi), AQI_LEVEL_FONT_SIZE, FONT_PATH_MAINR)

        views.setImageViewResource(R.id.aqi_icon, getAQIIcon(data.aqi))
        views.setImageViewBitmap(R.id.aqi_value_text, aqiValueBitmap)
        views.setImageViewBitmap(R.id.aqi_level_text, aqiLevelBitmap)

        // The bar is inverted so that cleaner air fills more of it. For AQI 50: 200 - 50 = 150,
        // and 150 * 100 / 200 = 75%. Any AQI of 200 or more gives an empty bar.
        val inverseProgress = 200 - aqiValue.coerceAtMost(200)
        val progressValue = (inverseProgress * 100) / 200
        views.setProgressBar(R.id.progress_bar, 100, progressValue, false)

        // The tap-to-refresh handler must be set before updateAppWidget, because each update
        // replaces the whole view set.
        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Replaces only the value image with the message. The icon, level text and progress bar keep
     * their layout defaults, and a tap still triggers a refresh.
     */
    private fun showErrorState(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cityName: String,
        errorMessage: String
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_air_quality)

        WidgetRatioUtils.applyUserPreference(
            context, views, appWidgetManager, appWidgetId,
            R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1
        )

        // The message is drawn at the large value size, and the bitmap is sized to the whole
        // string.
        views.setImageViewBitmap(
            R.id.aqi_value_text,
            createTextBitmap(context, errorMessage, AQI_VALUE_FONT_SIZE, FONT_PATH_MAINB)
        )

        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun showConfigurationNeeded(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_air_quality)

        WidgetRatioUtils.applyUserPreference(
            context, views, appWidgetManager, appWidgetId,
            R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1
        )

        views.setImageViewBitmap(
            R.id.aqi_value_text,
            createTextBitmap(context, "Config", AQI_VALUE_FONT_SIZE, FONT_PATH_MAINB)
        )

        // The widget id goes into the extras so the configuration activity knows which widget to
        // set up.
        val intent = Intent(context, WeatherWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // Using the widget id as the request code keeps one PendingIntent per widget.
        // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_IMMUTABLE stops the launcher from
        // changing the intent.
        val pendingIntent = PendingIntent.getActivity(
            context, appWidgetId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun setupRefreshAction(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int
    ) {
        // An explicit broadcast back to this provider with the single-id extra, which the
        // onReceive branch routes to onUpdate.
        val refreshIntent = Intent(context, WeatherAirQ::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }

        // Intents that differ only in extras count as the same PendingIntent. The per-widget
        // request code keeps each widget's refresh aimed at its own id.
        val pendingIntent = PendingIntent.getBroadcast(
            context, appWidgetId, refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }

    /**
     * Asks for up to five matches and uses only the first one's coordinates. It returns null on a
     * non-200 status, a missing or empty "results" array, or any exception, and the caller then
     * falls back to the cache.
     */
    private suspend fun geocodeCity(cityName: String): Pair<Double, Double>? {
        var connection: HttpURLConnection? = null
        return try {
            // Encodes the city as a form value, so spaces become "+" and non-ASCII names become
            // UTF-8 escapes.
            val encodedCity = URLEncoder.encode(cityName, "UTF-8")
            val url = URL("https://geocoding-api.open-meteo.com/v1/search?name=$encodedCity&count=5&language=en&format=json")

            val urlConnection = url.openConnection() as HttpURLConnection
            connection = urlConnection
            urlConnection.requestMethod = "GET"
            // Geocoding uses 10-second timeouts, shorter than the 15 seconds used for the
            // air-quality request.
            urlConnection.connectTimeout = 10000
            urlConnection.readTimeout = 10000

            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = urlConnection.inputStream
                val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                val result = bufferedReader.readText()
                val jsonResponse = JSONObject(result)

                if (jsonResponse.has("results")) {
                    val results = jsonResponse.getJSONArray("results")
                    if (results.length() > 0) {
                        val firstResult = results.getJSONObject(0)
                        val latitude = firstResult.getDouble("latitude")
                        val longitude = firstResult.getDouble("longitude")
                        Pair(latitude, longitude)
                    } else null
                } else null
            } else null
        } catch (e: IOException) {
            Log.e(TAG, "Geocoding network error: ${e.message}")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Geocoding error: ${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities counts as offline.
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        // Only Wi-Fi, cellular and Ethernet transports count, so a network with none of these is
        // treated as offline.
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Every key includes the widget id, so widgets cache separately. The city is stored with the
     * values so a lookup can reject data from another city.
     */
    private fun saveAirQualityData(
        context: Context,
        appWidgetId: Int,
        data: AirQualityData,
        cityName: String
    ) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The KTX edit block applies asynchronously by default, so this does not block the main
        // thread.
        prefs.edit {
            putFloat("aqi_$appWidgetId", data.aqi.toFloat())
                .putFloat("pm25_$appWidgetId", data.pm25.toFloat())
                .putFloat("pm10_$appWidgetId", data.pm10.toFloat())
                .putString("cached_city_$appWidgetId", cityName)
                .putLong("timestamp_$appWidgetId", System.currentTimeMillis())
        }
    }

    private fun getLastSavedAirQualityData(
        context: Context,
        appWidgetId: Int,
        cityName: String
    ): AirQualityData? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        // A city mismatch, or a widget never cached, returns null. After the user changes the
        // city, the old city's AQI is never shown.
        val cachedCity = prefs.getString("cached_city_$appWidgetId", "")
        if (cachedCity != cityName) return null

        val aqi = prefs.getFloat("aqi_$appWidgetId", -1f)
        // -1 marks a widget with no saved values. Saved AQI values are never negative when they
        // come from the API.
        if (aqi < 0) return null

        // The PM values default to 0 if missing, but only once the AQI check has passed.
        val pm25 = prefs.getFloat("pm25_$appWidgetId", 0f)
        val pm10 = prefs.getFloat("pm10_$appWidgetId", 0f)

        return AirQualityData(aqi.toDouble(), pm25.toDouble(), pm10.toDouble())
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Removes the aspect-ratio settings of the deleted widgets.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Called when the last widget of this provider is removed. It cancels every fetch
        // coroutine still running under the shared job.
        job.cancel()
    }
}
