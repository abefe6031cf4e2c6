/*
 * Draws a home-screen widget that shows current European air quality for the city each widget was
 * configured with. Every update reads the city for the widget id from shared preferences and shows
 * a loading placeholder. An IO coroutine then geocodes the city and queries the Open-Meteo air
 * quality endpoint, and the result is drawn as text bitmaps into RemoteViews. Each success is
 * cached per widget id, so a later failure can fall back to the last value for the same city. A
 * goAsync result shared by all running fetches keeps the broadcast alive until the last fetch has
 * updated its widget.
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
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.edit
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WeatherAirQ2 : AppWidgetProvider() {

    /**
     * Holds the parsed european_aqi, pm2_5 and pm10 values; any field missing from the response
     * becomes 0.0, and cached copies pass through Float, so they come back with Float precision.
     */
    data class AirQualityData(
        val aqi: Double,
        val pm25: Double,
        val pm10: Double
    )

    /**
     * Parent of every fetch coroutine launched by this instance; cancelling it in onDisabled stops
     * any fetch that has not yet reached its main-thread block.
     */
    private val job = Job()
    /**
     * Uses the IO dispatcher because geocodeCity and fetchAirQualityData make blocking
     * HttpURLConnection calls despite being suspend functions.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    // One async result per broadcast, shared by every fetch it starts; finished when the last ends.
    private var pendingResult: BroadcastReceiver.PendingResult? = null
    /**
     * Counts launched fetches that have not finished; it is incremented in
     * fetchAndRefreshAirQualityData on the receiver's main thread and decremented inside
     * withContext(Dispatchers.Main), so it is only touched on the main thread.
     */
    private var pendingFetches = 0

    companion object {
        /**
         * Cache store for this widget: aqi_, pm25_, pm10_, cached_city_ and timestamp_ keys, each
         * suffixed with the widget id.
         */
        private const val PREF_NAME = "WeatherAirQ2Data"
        /**
         * Read here only for the city_<id> key that selects which city a widget shows.
         */
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"

        /**
         * Values are pixel sizes for Paint.textSize; each bitmap is cropped to its text, so these
         * set the bitmap resolution.
         */
        private const val AQI_VALUE_FONT_SIZE = 400
        private const val AQI_LEVEL_FONT_SIZE = 200

        /**
         * Values up to 40 get ic_airq2; the 80 branch and the else branch return the same
         * drawable, so anything above 40 gets ic_airq (35 gives ic_airq2, 55 and 120 give
         * ic_airq).
         */
        private fun getAQIIcon(aqi: Double): Int {
            return when {
                aqi <= 40 -> R.drawable.ic_airq2
                aqi <= 80 -> R.drawable.ic_airq
                else -> R.drawable.ic_airq
            }
        }

        /**
         * Bands are 20 wide with inclusive upper bounds and are tested on the unrounded value:
         * 40.0 is Fair and 40.4 is Moderate, even though the main text rounds 40.4 to "40 AQI".
         */
        private fun getAQILevel(aqi: Double): String {
            return when {
                aqi <= 20 -> "Good"
                aqi <= 40 -> "Fair"
                aqi <= 60 -> "Moderate"
                aqi <= 80 -> "Poor"
                aqi <= 100 -> "V.Poor"
                else -> "Hazard"
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Runs before any RemoteViews are built for these ids, so the ratio applied in each view
        // builder sees the stored preference.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { widgetId ->
            updateAirQualityWidget(context, appWidgetManager, widgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAirQualityWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Update broadcasts skip super so onUpdate is not run twice for them; every other action,
        // such as deletion, disabling or option changes, is dispatched by AppWidgetProvider.
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            val singleWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

            when {
                // When both extras are present, the id array wins; an empty array falls through to
                // the single-id check.
                widgetIds != null && widgetIds.isNotEmpty() -> {
                    onUpdate(context, AppWidgetManager.getInstance(context), widgetIds)
                }
                // Tap-to-refresh intents carry only EXTRA_APPWIDGET_ID, which super.onReceive does
                // not act on, so this branch handles them.
                singleWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID -> {
                    onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(singleWidgetId))
                }
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drops the stored size ratio for each deleted id before the base class handles the rest.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Runs after the last widget of this provider is removed; only coroutines started from
        // this instance's scope are cancelled.
        job.cancel()
    }

    private fun updateAirQualityWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // A missing key and a stored empty string both end up as "", which leads to the
        // configuration prompt.
        val cityFromWidget = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
            .getString("city_$appWidgetId", "") ?: ""

        if (cityFromWidget.isNotEmpty()) {
            val loadingViews = createLoadingViews(context, appWidgetManager, appWidgetId)
            // The loading views are pushed before the fetch starts, so "..." stays on screen until
            // the coroutine renders data, cache or Error.
            appWidgetManager.updateAppWidget(appWidgetId, loadingViews)
            fetchAndRefreshAirQualityData(context, appWidgetManager, appWidgetId, cityFromWidget)
        } else {
            showConfigurationNeeded(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Builds a full replacement layout with no click action; updateAppWidget replaces the previous
     * views, so the widget cannot be tapped until the fetch ends.
     */
    private fun createLoadingViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_air_quality2)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
        val loadingBitmap = createTextBitmap(context, "...", AQI_VALUE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.aqi_value_text, loadingBitmap)
        return views
    }

    /**
     * Renders white anti-aliased text in an asset font into a bitmap cropped to the text's ink
     * bounds. Any exception, such as a missing font asset, yields a blank 1x1 bitmap instead of
     * failing the update.
     */
    private fun createTextBitmap(
        context: Context,
        text: String,
        textSize: Int,
        fontPath: String = FONT_PATH_MAINB
    ): Bitmap {
        return try {
            val customFont = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = customFont
                this.textSize = textSize.toFloat()
                color = Color.WHITE
                isSubpixelText = true
                isFilterBitmap = true
            }

            // Multi-line text is laid out by hand, with each line left-aligned at x = 0 and
            // baselines spaced evenly.
            if (text.contains("\n")) {
                val lines = text.split("\n")
                val fontMetrics = paint.fontMetrics
                val singleLineHeight = (fontMetrics.descent - fontMetrics.ascent)
                
                // Increased line spacing - change this multiplier to adjust gap between lines
                val lineSpacingMultiplier = 0.2f  // <-- Change this value to adjust gap between lines
                // Gap is 1.2 times the font's line height: if descent - ascent is 250 px, each
                // line advances 300 px, and two lines give a 600 px tall bitmap.
                val lineSpacing = lineSpacingMultiplier * singleLineHeight + singleLineHeight
                
                val lineBounds = lines.map { line ->
                    val bounds = Rect()
                    paint.getTextBounds(line, 0, line.length, bounds)
                    bounds
                }
                // Width is the widest line's ink width; each line is later drawn shifted by its
                // own left bound, so every line starts at the bitmap's left edge.
                val maxWidth = lineBounds.maxOf { it.width() }
                // Calculate total height with increased line spacing
                val totalHeight = (lineSpacing * lines.size).toInt()
                val minLeft = lineBounds.minOf { it.left }
                val bitmap = Bitmap.createBitmap(
                    maxOf(1, maxWidth),
                    maxOf(1, totalHeight),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                // The first baseline sits at -top so the first line's ink touches the top edge;
                // later baselines step down by lineSpacing from there.
                var y = -lineBounds[0].top.toFloat()
                lines.forEachIndexed { index, line ->
                    canvas.drawText(line, -lineBounds[index].left.toFloat(), y, paint)
                    y += lineSpacing  // <-- Uses the increased line spacing
                }
                bitmap
            } else {
                // Single-line text gets a bitmap exactly the size of its ink, and drawing at
                // (-left, -top) moves that ink to the origin. maxOf(1, ...) guards empty text,
                // because Bitmap.createBitmap rejects a zero width or height.
                val textBounds = Rect()
                paint.getTextBounds(text, 0, text.length, textBounds)
                val bitmap = Bitmap.createBitmap(
                    maxOf(1, textBounds.width()),
                    maxOf(1, textBounds.height()),
                    Bitmap.Config.ARGB_8888
                )
                Canvas(bitmap).drawText(text, -textBounds.left.toFloat(), -textBounds.top.toFloat(), paint)
                bitmap
            }
        } catch (e: Exception) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    private fun fetchAndRefreshAirQualityData(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        city: String
    ) {
        // Only the first outstanding fetch calls goAsync. For example, ids [3, 7] raise the
        // counter to 2 with one PendingResult, which is finished when the second main-thread block
        // brings the counter back to 0.
        if (pendingFetches++ == 0) pendingResult = goAsync()

        coroutineScope.launch {
            Log.d("WeatherAirQ2", "Starting air quality fetch for city: $city")

            // Geocoding and the air quality request run one after the other on the IO dispatcher;
            // a null coordinate pair skips the air quality request.
            val coordinates = geocodeCity(city)
            Log.d("WeatherAirQ2", "Geocoding result: $coordinates")

            var airQualityData: AirQualityData? = null
            if (coordinates != null) {
                Log.d("WeatherAirQ2", "Fetching air quality data for lat: ${coordinates.first}, lon: ${coordinates.second}")

                // A failed fetch leaves the data null, so the cached-data path below is used.
                airQualityData = fetchAirQualityData(context, coordinates.first, coordinates.second)
            } else {
                Log.e("WeatherAirQ2", "Failed to get coordinates for city: $city")
            }

            // RemoteViews updates, preference writes and the fetch counter are all handled back on
            // the main thread.
            withContext(Dispatchers.Main) {
                if (airQualityData != null) {
                    Log.d("WeatherAirQ2", "Successfully fetched air quality data: AQI=${airQualityData.aqi}")
                    // The result is saved before rendering, so the cache always holds what the
                    // widget last showed for that city.
                    saveAirQualityData(context, appWidgetId, airQualityData, city)
                    updateWidgetView(context, appWidgetManager, appWidgetId, airQualityData, city)
                } else {
                    Log.e("WeatherAirQ2", "Failed to fetch air quality data, trying cached data")
                    val cached = getLastSavedAirQualityData(context, appWidgetId, city)
                    if (cached != null) {
                        Log.d("WeatherAirQ2", "Using cached air quality data")
                        updateWidgetView(context, appWidgetManager, appWidgetId, cached, city)
                    } else {
                        Log.e("WeatherAirQ2", "No cached data available, showing error state")
                        showErrorState(context, appWidgetManager, appWidgetId, "Error")
                    }
                }
                // The counter is decremented only after this widget's views are pushed, so the
                // broadcast stays alive until every widget in the batch has its final state.
                if (--pendingFetches == 0) {
                    pendingResult?.finish()
                    pendingResult = null
                }
            }
        }
    }

    /**
     * Returns null without a usable network, on a non-200 status, or on any exception, for example
     * a response without a "current" object, which makes getJSONObject throw.
     */
    private suspend fun fetchAirQualityData(context: Context, lat: Double, lon: Double): AirQualityData? {
        if (!isNetworkAvailable(context)) {
            return null
        }

        var connection: HttpURLConnection? = null
        return try {
            // Coordinates are inserted through Double.toString; the current block requests only
            // the three values read below.
            val url = URL("https://air-quality-api.open-meteo.com/v1/air-quality?latitude=$lat&longitude=$lon&current=european_aqi,pm10,pm2_5&timezone=auto")
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 15000
            }

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().readText()

                // Debug: Log the raw response
                Log.d("WeatherAirQ2", "API Response: $response")

                val jsonObj = JSONObject(response)
                val current = jsonObj.getJSONObject("current")

                // European EAQI
                val aqi = current.optDouble("european_aqi", 0.0)
                // PM2.5 concentration
                val pm25 = current.optDouble("pm2_5", 0.0)
                // PM10 concentration
                val pm10 = current.optDouble("pm10", 0.0)

                Log.d("WeatherAirQ2", "Parsed data - AQI: $aqi, PM2.5: $pm25, PM10: $pm10")

                AirQualityData(aqi, pm25, pm10)
            } else {
                Log.e("WeatherAirQ2", "HTTP Error: ${connection.responseCode}")
                val errorStream = connection.errorStream?.bufferedReader()?.readText()
                Log.e("WeatherAirQ2", "Error response: $errorStream")
                null
            }
        } catch (e: IOException) {
            Log.e("WeatherAirQ2", "Network error: ${e.message}")
            null
        } catch (e: Exception) {
            Log.e("WeatherAirQ2", "Error: ${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Returns the first of up to five matches; a non-200 status, a missing or empty results array,
     * or any exception gives null. The early return inside try still runs finally, so the
     * connection is always disconnected.
     */
    private suspend fun geocodeCity(city: String): Pair<Double, Double>? {
        var connection: HttpURLConnection? = null
        return try {
            // Encoded as UTF-8 form data, so spaces become '+' in the query.
            val encodedCity = URLEncoder.encode(city, "UTF-8")
            val geoUrl = URL("https://geocoding-api.open-meteo.com/v1/search?name=$encodedCity&count=5&language=en&format=json")
            connection = geoUrl.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
            }

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().readText()
                val geoObj = JSONObject(response)

                if (geoObj.has("results")) {
                    val results = geoObj.getJSONArray("results")
                    if (results.length() > 0) {
                        val result = results.getJSONObject(0)
                        val lat = result.getDouble("latitude")
                        val lon = result.getDouble("longitude")
                        return Pair(lat, lon)
                    }
                }
            }
            null
        } catch (e: IOException) {
            Log.e("WeatherAirQ2", "Geocoding network error: ${e.message}")
            null
        } catch (e: Exception) {
            Log.e("WeatherAirQ2", "Geocoding error: ${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Cache is only used when the stored city string equals the current one exactly, so a
     * different spelling or case counts as a miss.
     */
    private fun getLastSavedAirQualityData(context: Context, appWidgetId: Int, city: String): AirQualityData? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        val cachedCity = prefs.getString("cached_city_$appWidgetId", "")
        if (cachedCity != city) {
            return null
        }

        // -1f marks a missing entry; aqi values saved by saveAirQualityData are taken as valid
        // only when they are not negative.
        val aqi = prefs.getFloat("aqi_$appWidgetId", -1f)
        val pm25 = prefs.getFloat("pm25_$appWidgetId", 0f)
        val pm10 = prefs.getFloat("pm10_$appWidgetId", 0f)

        if (aqi < 0) {
            return null
        }

        return AirQualityData(aqi.toDouble(), pm25.toDouble(), pm10.toDouble())
    }

    /**
     * Counts the network as available only if the active network has a Wi-Fi, cellular or Ethernet
     * transport; it does not check whether the network actually reaches the internet.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun saveAirQualityData(context: Context, appWidgetId: Int, data: AirQualityData, city: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The KTX edit block applies the five values together in one asynchronous commit.
        prefs.edit {
            putFloat("aqi_$appWidgetId", data.aqi.toFloat())
            putFloat("pm25_$appWidgetId", data.pm25.toFloat())
            putFloat("pm10_$appWidgetId", data.pm10.toFloat())
            putString("cached_city_$appWidgetId", city)
            putLong("timestamp_$appWidgetId", System.currentTimeMillis())
        }
    }

    private fun setupRefreshAction(context: Context, views: RemoteViews, appWidgetId: Int) {
        // Matches the ACTION_APPWIDGET_UPDATE path in onReceive, which reads the single
        // EXTRA_APPWIDGET_ID.
        val refreshIntent = Intent(context, WeatherAirQ2::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // The widget id is the request code because these intents differ only in extras, which do
        // not make PendingIntents distinct; FLAG_UPDATE_CURRENT keeps the extra current.
        val refreshPendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, refreshPendingIntent)
    }

    /**
     * Shows "Config" and makes the whole widget open WeatherWidgetConfigActivity with its id, with
     * the request code keyed per widget as in setupRefreshAction.
     */
    private fun showConfigurationNeeded(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_air_quality2)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
        val configBitmap = createTextBitmap(context, "Config", AQI_VALUE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.aqi_value_text, configBitmap)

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
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Draws the message at the main value size and keeps tap-to-refresh, so the user can retry.
     */
    private fun showErrorState(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, errorMessage: String) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_air_quality2)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
        val errorBitmap = createTextBitmap(context, errorMessage, AQI_VALUE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.aqi_value_text, errorBitmap)
        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun updateWidgetView(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, data: AirQualityData, city: String) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_air_quality2)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

        // Rounded AQI value, also drives the progress bar (0-200 scale)
        val aqiInt = data.aqi.roundToInt()

        // The icon and the level label use the raw value, while the main text uses the rounded
        // one.
        views.setImageViewResource(R.id.aqi_icon, getAQIIcon(data.aqi))

        val mainTextBitmap = createTextBitmap(
            context,
            "${aqiInt} AQI",
            AQI_VALUE_FONT_SIZE,
            FONT_PATH_MAINB
        )
        views.setImageViewBitmap(R.id.aqi_value_text, mainTextBitmap)

        val aqiLevel = getAQILevel(data.aqi)
        // Uses the default locale's uppercase rules.
        val cityUpper = city.uppercase()
        // Two lines, "<level>\nIN <CITY>", go through the multi-line path of createTextBitmap in
        // the regular font.
        val levelBitmap = createTextBitmap(
            context,
            "$aqiLevel\nIN $cityUpper",
            AQI_LEVEL_FONT_SIZE,
            FONT_PATH_MAINR
        )
        views.setImageViewBitmap(R.id.aqi_level_text, levelBitmap)

        // The bar is inverted and capped: AQI 50 gives (200 - 50) * 100 / 200 = 75 percent, and
        // anything at or above 200 gives 0. Integer division truncates, so 51 gives 74.
        val progressOffset = 200 - minOf(aqiInt, 200)
        val progressPercent = (progressOffset * 100) / 200
        views.setProgressBar(R.id.progress_bar, 100, progressPercent, false)

        // Each full update replaces the previous views, so the click action is set again on every
        // render.
        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
