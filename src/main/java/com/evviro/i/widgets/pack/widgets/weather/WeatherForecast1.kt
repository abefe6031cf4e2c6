/*
 * Drives a home-screen weather widget that shows a city's current temperature, today's high and
 * low, and up to four following days. An update broadcast reaches onUpdate, which reads each
 * widget's city and unit from shared preferences, draws a placeholder, then starts a background
 * fetch that geocodes the city and requests the forecast from Open-Meteo. Results are saved per
 * widget and drawn on the main thread. If the fetch fails, the last saved forecast for the same
 * city is drawn, or else an error state. Text is rendered into bitmaps with asset fonts, and a tap
 * either opens configuration or sends a fresh update broadcast for that widget.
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
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

class WeatherForecast1 : AppWidgetProvider() {

    /**
     * SupervisorJob keeps one failed fetch from cancelling the other widgets' fetches. onDisabled
     * cancels it, and after that, launches in this scope no longer run their bodies.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Shared by every fetch started from one broadcast: the counter says how many are still
     * running, and the pending result is held until the counter drops back to zero.
     */
    private var asyncResult: BroadcastReceiver.PendingResult? = null
    private var pendingFetches = 0

    /**
     * Draws white text on a transparent bitmap cropped tightly to its measured glyph bounds, so
     * image views can show custom asset fonts. Any failure, such as a missing font asset, yields a
     * 1×1 blank bitmap instead of an exception.
     */
    private fun createTextBitmap(
        context: Context,
        text: String,
        fontPath: String = FONT_PATH_MAINR,
        textSize: Int = DEFAULT_FONT_SIZE
    ): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                color = Color.WHITE
                isSubpixelText = true
                isFilterBitmap = true
            }

            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)

            // Empty text gives zero-size bounds, and Bitmap.createBitmap rejects a zero width or
            // height, so both are held to at least 1.
            val width = maxOf(1, bounds.width())
            val height = maxOf(1, bounds.height())

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(bitmap)
            // Bounds are relative to the baseline origin, so shifting by minus left and minus top
            // puts the glyphs' top-left corner at pixel (0,0). With bounds.top = -100, for
            // instance, the baseline lands at y = 100.
            val x = -bounds.left.toFloat()
            val y = -bounds.top.toFloat()
            canvas.drawText(text, x, y, paint)

            bitmap
        } catch (_: Exception) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    private fun fetchAndRefreshWeatherForecast(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        city: String,
        useCelsius: Boolean
    ) {
        // goAsync keeps the broadcast alive after onUpdate returns, so the coroutine can finish
        // its network calls. One pending result is shared by all widgets of this broadcast, and
        // finish() runs on Main only after the last of them has been redrawn.
        if (pendingFetches++ == 0) {
            // Post-increment means only the first fetch of a broadcast calls goAsync. With three
            // widgets the counter reaches 3, and one pending result covers them all.
            asyncResult = goAsync()
        }
        coroutineScope.launch {
            // A failed geocode skips the forecast request. Either step returning null leads to the
            // cached or error branch below.
            val forecastData = geocodeCity(city)?.let {
                    coords -> fetchForecastData(context, coords.first, coords.second, useCelsius)
            }

            // RemoteViews updates, preference writes and the decrement all run on Main, as does
            // onReceive, so the counter is never touched from two threads at once.
            withContext(Dispatchers.Main) {
                if (forecastData != null) {
                    // Saving before drawing means a later failed fetch for the same city can fall
                    // back to this forecast.
                    saveForecastData(context, appWidgetId, forecastData, city)
                    updateWidgetView(context, appWidgetManager, appWidgetId, forecastData, city, useCelsius)
                } else {
                    // Try to load last saved data
                    val lastSavedData = getLastSavedForecastData(context, appWidgetId, city)
                    if (lastSavedData != null) {
                        updateWidgetView(context, appWidgetManager, appWidgetId, lastSavedData, city, useCelsius)
                    } else {
                        showErrorState(context, appWidgetManager, appWidgetId, city, "Unable to fetch weather data")
                    }
                }
                // The last fetch to finish releases the broadcast. With three widgets, finish()
                // runs only when the third decrement reaches 0.
                if (--pendingFetches == 0) {
                    asyncResult?.finish()
                    asyncResult = null
                }
            }
        }
    }

    /**
     * Requests the current temperature plus the daily max, min and weather code in the chosen
     * unit, with the time zone resolved from the coordinates, and maps the JSON into ForecastData.
     * Returns null without any request when no suitable network is up. Also returns null on a
     * non-200 status or on any exception, including a missing JSON key.
     */
    private suspend fun fetchForecastData(
        context: Context,
        latitude: Double,
        longitude: Double,
        useCelsius: Boolean
    ): ForecastData? {
        return if (!isNetworkAvailable(context)) {
            null
        } else {
            val temperatureUnit = if (useCelsius) "celsius" else "fahrenheit"

            try {
                val url = "https://api.open-meteo.com/v1/forecast?" +
                    "latitude=$latitude&longitude=$longitude&" +
                    "current=temperature_2m&" +
                    "daily=temperature_2m_max,temperature_2m_min,weather_code&" +
                    "temperature_unit=$temperatureUnit&" +
                    "timezone=auto"

                val urlConnection = URL(url).openConnection() as HttpURLConnection
                try {
                    urlConnection.requestMethod = "GET"
                    urlConnection.connectTimeout = 15000
                    urlConnection.readTimeout = 15000

                    if (urlConnection.responseCode == 200) {
                        val jsonObject = JSONObject(urlConnection.inputStream.bufferedReader().readText())
                        val currentTemp = jsonObject.getJSONObject("current").getDouble("temperature_2m")
                        val dailyObject = jsonObject.getJSONObject("daily")
                        val times = dailyObject.getJSONArray("time")
                        val maxTemps = dailyObject.getJSONArray("temperature_2m_max")
                        val minTemps = dailyObject.getJSONArray("temperature_2m_min")
                        val weatherCodes = dailyObject.getJSONArray("weather_code")
                        // Index 0 of the daily arrays is today. When those arrays are empty,
                        // today's high and low fall back to the current temperature.
                        val todayMax = if (maxTemps.length() > 0) maxTemps.getDouble(0) else currentTemp
                        val todayMin = if (minTemps.length() > 0) minTemps.getDouble(0) else currentTemp
                        val days = buildList {
                            // Only days 1 through 4 are kept. With seven dates returned, i runs
                            // 1..4 and yields four entries; with three dates, i runs 1..2 and
                            // yields two. The loop is bounded by the times array alone, so a
                            // shorter max, min or code array throws and the whole result becomes
                            // null.
                            for (i in 1 until minOf(5, times.length())) {
                                add(DayForecast(
                                    date = times.getString(i),
                                    maxTemp = maxTemps.getDouble(i),
                                    minTemp = minTemps.getDouble(i),
                                    weatherCode = weatherCodes.getInt(i)
                                ))
                            }
                        }

                        ForecastData(
                            days = days,
                            currentTemp = currentTemp,
                            todayMaxTemp = todayMax,
                            todayMinTemp = todayMin
                        )
                    } else {
                        null
                    }
                } finally {
                    // Runs on every path, including JSON parsing failures, before the outer catch
                    // turns them into null.
                    urlConnection.disconnect()
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Turns a yyyy-MM-dd date into a short weekday name in the device locale; with the flag set it
     * returns Now for any date. If parsing yields null the input comes back unchanged, and if it
     * throws, the first five characters are dropped, leaving the month-day part.
     */
    private fun getDayName(
        dateString: String,
        isTodayLabelEnabled: Boolean
    ): String {
        return if (isTodayLabelEnabled) {
            "Now"
        } else {
            try {
                val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val date = inputFormat.parse(dateString) ?: return dateString
                val calendar = Calendar.getInstance().apply { time = date }
                val dayFormat = SimpleDateFormat("EEE", Locale.getDefault())
                dayFormat.format(date)
            } catch (_: Exception) {
                dateString.substring(5)
            }
        }
    }

    /**
     * Resolves a city name to latitude and longitude by taking the first of up to five Open-Meteo
     * geocoding matches. A non-200 status, a response without results, or an empty results array
     * gives null. Thrown exceptions also give null and are logged, with network errors logged
     * apart from other errors.
     */
    private suspend fun geocodeCity(city: String): Pair<Double, Double>? {
        return try {
            // Trimming first keeps surrounding spaces out of the query, and encoding keeps spaces
            // and reserved characters in the name from breaking the URL.
            val encodedCity = URLEncoder.encode(city.trim(), "UTF-8")
            val url = "https://geocoding-api.open-meteo.com/v1/search?name=$encodedCity&count=5&language=en&format=json"
            val urlConnection = URL(url).openConnection() as HttpURLConnection
            try {
                urlConnection.requestMethod = "GET"
                urlConnection.connectTimeout = 15000
                urlConnection.readTimeout = 15000
                urlConnection.setRequestProperty("Accept", "application/json")

                if (urlConnection.responseCode == 200) {
                    val response = urlConnection.inputStream.bufferedReader().readText()
                    val jsonObject = JSONObject(response)

                    if (jsonObject.has("results")) {
                        val resultsArray = jsonObject.getJSONArray("results")
                        if (resultsArray.length() > 0) {
                            val firstResult = resultsArray.getJSONObject(0)
                            val lat = firstResult.getDouble("latitude")
                            val lon = firstResult.getDouble("longitude")
                            Pair(lat, lon)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            } finally {
                urlConnection.disconnect()
            }
        } catch (e: IOException) {
            Log.e("WeatherForecast1", "Geocoding network error for city: $city", e)
            null
        } catch (e: Exception) {
            Log.e("WeatherForecast1", "Geocoding error for city: $city", e)
            null
        }
    }

    /**
     * Rebuilds the forecast that saveForecastData wrote for this widget, but only when it was
     * saved for exactly the same city string and held at least one day; otherwise returns null.
     * Values come back from stored floats, so they carry float rather than double precision.
     */
    internal fun getLastSavedForecastData(
        context: Context,
        appWidgetId: Int,
        city: String
    ): ForecastData? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val cachedCity = prefs.getString("cached_city_$appWidgetId", "")

        val daysCount = prefs.getInt("days_count_$appWidgetId", 0)

        return if (cachedCity == city && daysCount != 0) {
            val days = buildList {
                // Keys are indexed by widget and day, so day 2 of widget 7 reads max_temp_7_2. A
                // missing key gives an empty date or 0.
                for (i in 0 until daysCount) {
                    val date = prefs.getString("date_${appWidgetId}_$i", "") ?: ""
                    val maxTemp = prefs.getFloat("max_temp_${appWidgetId}_$i", 0f).toDouble()
                    val minTemp = prefs.getFloat("min_temp_${appWidgetId}_$i", 0f).toDouble()
                    val weatherCode = prefs.getInt("weather_code_${appWidgetId}_$i", 0)
                    add(DayForecast(date, maxTemp, minTemp, weatherCode))
                }
            }
            val currentTemp = prefs.getFloat(
                    "current_temp_$appWidgetId", 0f
                ).toDouble()
            // Defaults to the current temperature when no high or low was stored.
            val todayMax = prefs.getFloat(
                    "today_max_temp_$appWidgetId", currentTemp.toFloat()
                ).toDouble()
            val todayMin = prefs.getFloat(
                    "today_min_temp_$appWidgetId", currentTemp.toFloat()
                ).toDouble()

            ForecastData(
                days = days,
                currentTemp = currentTemp,
                todayMaxTemp = todayMax,
                todayMinTemp = todayMin
            )
        } else {
            null
        }
    }

    /**
     * Returns true only when the active network reports Wi-Fi, cellular or Ethernet transport. No
     * active network, no capabilities, or any other transport counts as offline, which sends the
     * fetch straight to the cached fallback.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Writes the forecast under keys suffixed with the widget id, with day entries also suffixed
     * by the day index, then commits them all in one asynchronous apply. Doubles are stored as
     * floats. The city and the save time are recorded alongside; the city is what
     * getLastSavedForecastData checks before reusing the data.
     */
    internal fun saveForecastData(
        context: Context,
        appWidgetId: Int,
        forecastData: ForecastData,
        city: String
    ) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Day keys beyond the new count stay in place. days_count bounds what is read back, so
        // those keys are ignored.
        for (i in forecastData.days.indices) {
            val day = forecastData.days[i]
            editor.apply {
                putString("date_${appWidgetId}_$i", day.date)
                putFloat("max_temp_${appWidgetId}_$i", day.maxTemp.toFloat())
                putFloat("min_temp_${appWidgetId}_$i", day.minTemp.toFloat())
                putInt("weather_code_${appWidgetId}_$i", day.weatherCode)
            }
        }
        editor.apply {
            putInt("days_count_$appWidgetId", forecastData.days.size)
            putFloat("current_temp_$appWidgetId", forecastData.currentTemp.toFloat())
            putFloat("today_max_temp_$appWidgetId", forecastData.todayMaxTemp.toFloat())
            putFloat("today_min_temp_$appWidgetId", forecastData.todayMinTemp.toFloat())
            putString("cached_city_$appWidgetId", city)
            putLong("timestamp_$appWidgetId", System.currentTimeMillis())
            apply()
        }
    }

    /**
     * Makes a tap send an update broadcast back to this provider naming only this widget;
     * onReceive routes it to onUpdate through its single-id branch. Using the widget id as the
     * request code gives each widget its own PendingIntent, since intents differing only in extras
     * would otherwise match. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    private fun setupRefreshAction(context: Context, views: RemoteViews, appWidgetId: Int) {
        val updateIntent = Intent(context, WeatherForecast1::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        val pendingUpdateIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            updateIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_forecast_layout, pendingUpdateIntent)
    }

    /**
     * Shown when no city is stored. The city slot shows a prompt, and a tap opens
     * WeatherWidgetConfigActivity with this widget's id instead of the refresh action used
     * elsewhere.
     */
    private fun showConfigurationNeeded(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_forecast1)
        applyTheme(context, views, appWidgetId)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
        val configText = "TAP TO CONFIGURE"
        val configBitmap = createTextBitmap(context, configText, FONT_PATH_MAINR)
        views.setImageViewBitmap(R.id.city_name, configBitmap)

        // Set up click to open configuration
        val configIntent = Intent(context, WeatherWidgetConfigActivity::class.java)
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        val configPendingIntent = PendingIntent.getActivity(
            context, appWidgetId, configIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_forecast_layout, configPendingIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    internal fun showErrorState(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        city: String,
        error: String
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_forecast1)
        applyTheme(context, views, appWidgetId)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
        // Only the first character is uppercased, so new york becomes New york - ERROR.
        val errorText = "${city.replaceFirstChar { it.uppercaseChar() }} - ERROR"
        val errorBitmap = createTextBitmap(context, errorText, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.city_name, errorBitmap)
        // Keeps tap-to-refresh on the error view so the user can retry the fetch.
        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Per-widget entry point that reads the city and unit saved under this widget's id, with
     * Celsius as the default unit. A stored city gets an immediate frame with the name and an
     * ellipsis for the temperature before the network fetch starts. An empty or missing city shows
     * the configuration prompt instead.
     */
    private fun updateWeatherForecastWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val widgetData = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        val city = widgetData.getString("city_$appWidgetId", "").orEmpty()
        val useCelsius = widgetData.getBoolean("celsius_$appWidgetId", true)

        if (city.isNotEmpty()) {
            val views = RemoteViews(context.packageName, R.layout.widget_weather_forecast1)
            applyTheme(context, views, appWidgetId)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            val cityText = city.replaceFirstChar { it.uppercaseChar() }
            views.setImageViewBitmap(R.id.city_name, createTextBitmap(context, cityText, FONT_PATH_MAINB))
            views.setImageViewBitmap(
                R.id.current_temperature,
                createTextBitmap(context, "...", FONT_PATH_MAINB, CURRENT_TEMP_FONT_SIZE)
            )
            // Pushed before fetching so the widget shows its city while the request is in flight.
            // The fetch later replaces this whole view.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            fetchAndRefreshWeatherForecast(context, appWidgetManager, appWidgetId, city, useCelsius)
        } else {
            showConfigurationNeeded(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Builds the full widget view from a forecast: city and current temperature as font bitmaps,
     * today's high and low as text, then one name, icon and range per forecast day. Temperatures
     * are rounded to the nearest whole degree, so 21.5 shows as 22°.
     */
    internal fun updateWidgetView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        forecastData: ForecastData,
        city: String,
        useCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_forecast1)
        applyTheme(context, views, appWidgetId)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
        views.setImageViewBitmap(
            R.id.city_name,
            createTextBitmap(
                context,
                city.replaceFirstChar { it.uppercaseChar() },
                FONT_PATH_MAINB
            )
        )
        views.setImageViewBitmap(
            R.id.current_temperature,
            createTextBitmap(
                context,
                "${forecastData.currentTemp.roundToInt()}°",
                FONT_PATH_MAINB,
                CURRENT_TEMP_FONT_SIZE
            )
        )
        views.setTextViewText(
            R.id.current_max_temp,
            "↑${forecastData.todayMaxTemp.roundToInt()}° ↓${forecastData.todayMinTemp.roundToInt()}°"
        )
        val forecastViewIds = listOf(
            Triple(R.id.day1_name, R.id.day1_icon, R.id.day1_temp),
            Triple(R.id.day2_name, R.id.day2_icon, R.id.day2_temp),
            Triple(R.id.day3_name, R.id.day3_icon, R.id.day3_temp),
            Triple(R.id.day4_name, R.id.day4_icon, R.id.day4_temp)
        )
        // Fills at most four slots. With two days, only the first two are set and the rest keep
        // what the layout defines, since each update starts from a fresh RemoteViews.
        for (i in 0 until minOf(forecastData.days.size, forecastViewIds.size)) {
            val viewIds = forecastViewIds[i]
            val day = forecastData.days[i]
            // Passing false means the weekday name is used here, so a Saturday date shows SAT in
            // an English locale.
            val dayNameText = getDayName(day.date, false).uppercase()
            views.setTextViewText(viewIds.first, dayNameText)
            val iconRes = getWeatherIcon(day.weatherCode)
            views.setImageViewResource(viewIds.second, iconRes)
            val tempText = "↑${day.maxTemp.roundToInt()}° ↓${day.minTemp.roundToInt()}°"
            views.setTextViewText(viewIds.third, tempText)
        }
        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clean up ratio preferences for deleted widgets
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Runs the full update path, so each resize also starts a new network fetch for this widget.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Recompute layout/bitmaps on size changes
        updateWeatherForecastWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Cancelling the job stops fetches still running in this instance's scope.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)

        job.cancel()
    }

    /**
     * Update broadcasts bypass the base class and are handled here. That way both the system form,
     * carrying an id array, and the tap-to-refresh form, carrying one id, reach onUpdate. All
     * other actions go to the base implementation. An update with neither a non-empty array nor a
     * valid id is dropped.
     */
    override fun onReceive(context: Context, intent: Intent) {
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

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Runs before any widget in the batch is drawn, so each update below applies ratio
        // preferences after this step. Each widget then starts its own fetch.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { appWidgetId ->
            updateWeatherForecastWidget(context, appWidgetManager, appWidgetId)
        }
    }

    private fun applyTheme(context: Context, views: RemoteViews, appWidgetId: Int) {
        val themeIndex = WeatherForecastTheme.getTheme(context, appWidgetId)

        // Only theme index 2 selects a different background; 1 and every other value use the
        // default drawable.
        val backgroundDrawable = when (themeIndex) {
            1 -> R.drawable.widget_background
            2 -> R.drawable.widget_background_weather1
            else -> R.drawable.widget_background
        }

        views.setInt(R.id.widget_background, "setBackgroundResource", backgroundDrawable)
    }

    /**
     * days holds the forecast after today, at most four when built from a fetch. Today's figures
     * live in the three temperature fields.
     */
    data class ForecastData(
        val days: List<DayForecast>,
        val currentTemp: Double = 0.0,
        val todayMaxTemp: Double = 0.0,
        val todayMinTemp: Double = 0.0
    )

    /**
     * date is kept as the raw string from the daily time array and parsed only when drawn.
     * weatherCode selects the icon through getWeatherIcon.
     */
    data class DayForecast(
        val date: String,
        val maxTemp: Double,
        val minTemp: Double,
        val weatherCode: Int
    )

    companion object {
        /**
         * Sizes are passed to Paint.textSize in pixels, so the current temperature bitmap is drawn
         * far larger than the default 140.
         */
        private const val CURRENT_TEMP_FONT_SIZE = 400
        private const val MAX_MIN_TEMP_FONT_SIZE = 200

        // ═══════════════════════════════════════════════════════════════
        // PREFERENCES
        // ═══════════════════════════════════════════════════════════════
        private const val PREF_NAME = "WeatherForecast1Data"
        /**
         * Holds each widget's city and unit. This is kept separate from PREF_NAME, which holds the
         * cached forecasts.
         */
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"

        // ═══════════════════════════════════════════════════════════════
        // FONT CONFIGURATION
        // ═══════════════════════════════════════════════════════════════
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"
        private const val DEFAULT_FONT_SIZE = 140

        /**
         * Maps a daily weather code to an icon by groups. Any code not listed, such as 4 or 100,
         * falls back to the cloudy icon.
         */
        private fun getWeatherIcon(weatherCode: Int): Int {
            return when (weatherCode) {
                0 -> R.drawable.ic_weather_sunny
                1, 2, 3 -> R.drawable.ic_weather_partly_cloudy
                45, 48 -> R.drawable.ic_weather_foggy
                51, 53, 61, 63, 55, 65, 80, 81, 82 -> R.drawable.ic_weather_rainy
                71, 73, 75, 77, 56, 57, 66, 67 -> R.drawable.ic_weather_snowy
                85, 86 -> R.drawable.ic_weather_snowy
                95, 96 -> R.drawable.ic_weather_thunder
                99 -> R.drawable.ic_weather_thunder
                else -> R.drawable.ic_weather_cloudy
            }
        }
    }
}
