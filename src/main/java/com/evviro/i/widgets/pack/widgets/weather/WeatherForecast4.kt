/*
 * Drives a home-screen weather widget that resolves a saved city name to coordinates, downloads
 * current conditions plus a short daily forecast, and draws the result into RemoteViews. Update
 * broadcasts, including the widget's own tap-to-refresh broadcast, reach
 * updateWeatherForecastWidget, which shows a loading state and starts
 * fetchAndRefreshWeatherForecast on an IO coroutine. That coroutine calls geocodeCity then
 * fetchForecastData, and then switches to the main thread to save the result and render it. If the
 * fetch fails it falls back to the per-widget cache written by saveForecastData and read by
 * getLastSavedForecastData, or shows an error. Settings are read from one preferences file, and
 * cached forecasts live in a second file keyed by widget id.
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
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Provider for the forecast widget; the framework creates it per broadcast, so the fields below
 * only last for the broadcasts handled by this instance.
 */
class WeatherForecast4 : AppWidgetProvider() {
    /**
     * Parent job of every fetch coroutine; cancelling it in onDisabled stops all fetches launched
     * from coroutineScope.
     */
    private val job = Job()
    /**
     * IO dispatcher so the blocking HTTP calls in geocodeCity and fetchForecastData stay off the
     * main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Result of goAsync; it is held until the last outstanding refresh in this instance finishes,
     * so the broadcast stays alive while network work runs.
     */
    private var pendingResult: BroadcastReceiver.PendingResult? = null
    /**
     * Number of refreshes started but not yet finished; it is changed only on the main thread (in
     * onReceive's call chain and in the Main block), so no locking is used.
     */
    private var pendingCount = 0

    /**
     * Each widget id gets its own refresh, and each refresh starts its own network fetch.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Runs before the loop, so the per-widget refreshes read ratio preferences only after this
        // call has run.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWeatherForecastWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * A resize or options change redraws the widget and refetches, because the fixed-ratio padding
     * depends on the widget's current size.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        updateWeatherForecastWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Drops the stored ratio settings of removed widgets; the weather preferences and cached
     * forecast keys for those ids are left as they are.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Last instance removed: in-flight fetches in this instance's scope are cancelled.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        job.cancel()
    }

    /**
     * Handles update broadcasts itself instead of leaving them to super, so that the refresh
     * intent, which carries only the single EXTRA_APPWIDGET_ID, also triggers onUpdate.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Calling super for update broadcasts as well would send an intent with an id array to
        // onUpdate a second time, which would start a duplicate fetch.
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }
        
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                val singleAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                
                // The system's update broadcast carries an id array; that path is tried first.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                } else if (singleAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, intArrayOf(singleAppWidgetId))
                }
            }
        }
    }

    /**
     * With no city configured the widget shows a tap-to-configure prompt; otherwise it shows city
     * plus "Loading..." at once and fills in the forecast later.
     */
    private fun updateWeatherForecastWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        
        // City and unit are per widget, stored under keys suffixed with the widget id, such as
        // city_42 and celsius_42 for widget 42.
        val prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
        val city = prefs.getString("city_$appWidgetId", "") ?: ""
        // A missing unit setting defaults to Celsius.
        val useCelsius = prefs.getBoolean("celsius_$appWidgetId", true)
        
        // An empty or missing city string counts as not configured.
        if (city.isNotEmpty()) {
            val views = RemoteViews(context.packageName, R.layout.widget_weather_forecast4)

            // Apply fixed ratio if enabled
            if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
                // The 2f, 1f arguments give a 2:1 width-to-height target; the returned padding is
                // applied symmetrically on both axes of the root view.
                val padding = WidgetRatioUtils.enforceCustomRatio(context, appWidgetManager, appWidgetId, 2f, 1f)
                views.setViewPadding(R.id.widget_root, padding.widthPaddingPx, padding.heightPaddingPx, padding.widthPaddingPx, padding.heightPaddingPx)
            } else {
                views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
            }

            // Load and display city name
            val cityBitmap = createTextBitmap(context, city.replaceFirstChar { it.uppercaseChar() })
            // Text is drawn as bitmaps rather than set as TextView text, so the bundled font from
            // createTextBitmap can be used inside RemoteViews.
            views.setImageViewBitmap(R.id.city_name, cityBitmap)

            // Show loading state for temperature
            views.setImageViewBitmap(R.id.current_temperature, createTextBitmap(context, "Loading..."))
            // This is a full update, so it replaces the previous views; until the fetch completes,
            // the widget shows only the city, the loading text and the padding, without theme or
            // refresh tap.
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // Fetch and refresh weather forecast data
            fetchAndRefreshWeatherForecast(context, appWidgetManager, appWidgetId, city, useCelsius)
        } else {
            // The prompt's tap opens the configuration activity rather than refreshing.
            showConfigurationNeeded(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Fetches in the background and always ends in one of three views: fresh data, cached data in
     * the same unit, or the error state.
     */
    private fun fetchAndRefreshWeatherForecast(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, city: String, useCelsius: Boolean) {
        // goAsync keeps the broadcast alive past onReceive so the background fetch can finish. It is
        // called once per broadcast, and finish() runs on Main only after the last widget's refresh.
        if (pendingCount++ == 0) pendingResult = goAsync()
        // Geocoding and forecast run one after the other on IO, because the forecast request needs
        // the coordinates.
        coroutineScope.launch {
            // A null result here (unknown city, no network, HTTP error) skips the forecast call
            // and leads to the fallback branch.
            val coordinates = geocodeCity(city)
            // Pair.first is latitude and second is longitude, in the order geocodeCity builds
            // them.
            val forecastData = coordinates?.let { fetchForecastData(context, it.first, it.second, useCelsius) }

            // Preferences writes, RemoteViews updates and the pendingCount decrement run on Main,
            // on the same thread that incremented the counter.
            withContext(Dispatchers.Main) {
                if (forecastData != null) {
                    // Save the forecast data to SharedPreferences
                    saveForecastData(context, appWidgetId, forecastData, city)
                    // Records the unit of the cached numbers, because saveForecastData stores bare
                    // temperatures with no unit.
                    context.getSharedPreferences("WeatherForecast4Data", Context.MODE_PRIVATE).edit().putBoolean("cached_celsius_$appWidgetId", useCelsius).apply()
                    // Update the widget with the new data
                    updateWidgetView(context, appWidgetManager, appWidgetId, forecastData, city, useCelsius)
                } else {
                    // Load backup data in the same unit if fetch failed
                    val cachePrefs = context.getSharedPreferences("WeatherForecast4Data", Context.MODE_PRIVATE)
                    // The cache is used only if it was saved for the same city with the same unit;
                    // with no recorded unit, the default equals useCelsius and the check passes.
                    // Example: cache saved in Celsius, user switched to Fahrenheit, fetch fails,
                    // stored true != false, so the error state is shown instead.
                    val backupData = getLastSavedForecastData(context, appWidgetId, city)
                        ?.takeIf { cachePrefs.getBoolean("cached_celsius_$appWidgetId", useCelsius) == useCelsius }
                    if (backupData != null) {
                        updateWidgetView(context, appWidgetManager, appWidgetId, backupData, city, useCelsius)
                    } else {
                        showErrorState(context, appWidgetManager, appWidgetId, city, "Unable to fetch weather data")
                    }
                }
                // Finishes the async broadcast only when every refresh started in this instance
                // has finished; with three widget ids, finish runs after the third completion.
                if (--pendingCount == 0) pendingResult?.finish()
            }
        }
    }

    /**
     * Returns null when there is no usable network, on any non-200 status, or on any exception, so
     * callers only need to branch on null.
     */
    private suspend fun fetchForecastData(context: Context, latitude: Double, longitude: Double, useCelsius: Boolean): ForecastData? {
        // Check network connectivity first
        if (!isNetworkAvailable(context)) {
            return null
        }
        
        // Declared outside try so finally can disconnect it even when an exception comes after the
        // connection opens.
        var connection: HttpURLConnection? = null
        return try {
            val temperatureUnit = if (useCelsius) "celsius" else "fahrenheit"
            
            // Asks for 7 days with the timezone set from the coordinates, so index 0 of the daily
            // arrays is the location's today; temperatures come back in the requested unit.
            val urlStr = "https://api.open-meteo.com/v1/forecast?" +
                    "latitude=$latitude" +
                    "&longitude=$longitude" +
                    "&current=temperature_2m,weather_code" +
                    "&daily=temperature_2m_max,temperature_2m_min,weather_code" +
                    "&temperature_unit=$temperatureUnit" +
                    "&timezone=auto" +
                    "&forecast_days=7"
            
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 15000
            }
            
            // On a non-200 response the body is not read and null is returned.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().readText()
                val json = JSONObject(response)
                
                val current = json.getJSONObject("current")
                val currentTemp = current.getDouble("temperature_2m")
                val currentWeatherCode = current.getInt("weather_code")
                
                val daily = json.getJSONObject("daily")
                val dateArray = daily.getJSONArray("time")
                val tempMaxArray = daily.getJSONArray("temperature_2m_max")
                val tempMinArray = daily.getJSONArray("temperature_2m_min")
                val weatherCodeArray = daily.getJSONArray("weather_code")
                
                val dailyForecasts = mutableListOf<DailyForecast>()
                // Capped at 7 even if the API returns more. The loop from index 1 then yields at
                // most 6 entries, matching the six day slots in updateWidgetView. A one-day
                // response yields an empty list.
                val maxDays = minOf(7, dateArray.length())
                
                // Skip today (index 0) and start from tomorrow (index 1)
                for (i in 1 until maxDays) {
                    // All four arrays are read at the same index; a shorter array throws
                    // JSONException, which the general catch turns into null.
                    val date = dateArray.getString(i)
                    val maxTemp = tempMaxArray.getDouble(i)
                    val minTemp = tempMinArray.getDouble(i)
                    val weatherCode = weatherCodeArray.getInt(i)
                    
                    dailyForecasts.add(DailyForecast(date, maxTemp, minTemp, weatherCode))
                }
                
                // The current reading comes from the "current" block, separate from the daily
                // entries, so skipping today's daily entry loses no current data.
                ForecastData(currentTemp, currentWeatherCode, dailyForecasts)
            } else {
                null
            }
        } catch (e: java.io.IOException) {
            // Network error, DNS resolution failure, etc.
            null
        } catch (e: Exception) {
            // JSON parsing error, other exceptions
            null
        } finally {
            // Runs on every path, including the early returns inside try.
            connection?.disconnect()
        }
    }

    /**
     * Resolves a free-text city name to latitude and longitude using the first match; it returns
     * null on HTTP error, on a missing or empty "results" array, or on any exception.
     */
    private suspend fun geocodeCity(city: String): Pair<Double, Double>? {
        var connection: HttpURLConnection? = null
        return try {
            // Encodes spaces and non-ASCII names for the query string, so a city name with a space
            // becomes a single parameter.
            val encodedCity = java.net.URLEncoder.encode(city, "UTF-8")
            val geocodingUrl = "https://geocoding-api.open-meteo.com/v1/search?" +
                    "name=$encodedCity" +
                    "&count=5" +
                    "&language=en" +
                    "&format=json"
            
            val url = URL(geocodingUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
            }
            
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().readText()
                val json = JSONObject(response)
                
                // An unmatched name returns no "results" key at all, and that case is handled here
                // rather than by an exception.
                if (json.has("results")) {
                    val results = json.getJSONArray("results")
                    if (results.length() > 0) {
                        // Up to five matches are requested, but only the first is used; among
                        // places with the same name, the others are ignored.
                        val firstResult = results.getJSONObject(0)
                        Pair(
                            firstResult.getDouble("latitude"),
                            firstResult.getDouble("longitude")
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: java.io.IOException) {
            null
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Renders one line of white text in the bundled font at a large size, then halves the bitmap
     * with filtering so the glyphs are smoothed. If the font asset cannot be loaded, the system
     * bold face is used.
     */
    private fun createTextBitmap(context: Context, text: String): Bitmap {
        val typeface = try {
            Typeface.createFromAsset(context.assets, "font/mainb.otf")
        } catch (e: Exception) {
            Typeface.DEFAULT_BOLD
        }

        val paint = Paint().apply {
            this.typeface = typeface
            // Drawn at 200 px and then halved, so text comes out at about 100 px glyph height.
            textSize = 200f
            color = Color.WHITE
            isAntiAlias = true
            isDither = true
            isFilterBitmap = true
            isSubpixelText = true
            textAlign = Paint.Align.LEFT
        }

        // Measure the text bounds precisely
        val textWidth = paint.measureText(text)
        val fontMetrics = paint.fontMetrics
        // Line height from the font's top to bottom extents; top is negative, so this is their
        // full span.
        val textHeight = fontMetrics.bottom - fontMetrics.top

        // Create bitmap with exact dimensions
        val bitmapWidth = max(1, textWidth.toInt())
        // Extra 20% of height below the text; max(1, ...) keeps createBitmap valid for empty text,
        // where measureText gives 0.
        val bitmapHeight = max(1, (textHeight * 1.2f).toInt())
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // Draw text at baseline
        canvas.drawText(text, 0f, textHeight - paint.fontMetrics.bottom, paint)
        // Example: text measuring 600 px wide with top -190 and bottom 50 gives height 240 and a
        // 600x288 bitmap with baseline at 190, scaled to 300x144.
        val scaledWidth = max(1, (textWidth / 2f).toInt())
        val scaledHeight = max(1, ((textHeight * 1.2f) / 2f).toInt())
        // The final true turns on bilinear filtering for the downscale.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
        // The full-size bitmap is released at once; only the scaled copy goes into the
        // RemoteViews.
        bitmap.recycle()
        return scaledBitmap
    }
    
    /**
     * Writes the forecast as flat per-widget keys in one batch. Daily entries are indexed from 0,
     * so the key for the first stored day (tomorrow) ends in _0.
     */
    fun saveForecastData(context: Context, appWidgetId: Int, data: ForecastData, city: String) {
        val prefs = context.getSharedPreferences("WeatherForecast4Data", Context.MODE_PRIVATE)
        val edit = prefs.edit()
        edit.putFloat("current_temp_$appWidgetId", data.currentTemp.toFloat())
        edit.putInt("current_weather_code_$appWidgetId", data.currentWeatherCode)
        
        // Save daily forecast data
        data.dailyForecasts.forEachIndexed { index, forecast ->
            edit.putString("day_date_${appWidgetId}_$index", forecast.date)
            edit.putFloat("day_max_temp_${appWidgetId}_$index", forecast.maxTemp.toFloat())
            edit.putFloat("day_min_temp_${appWidgetId}_$index", forecast.minTemp.toFloat())
            edit.putInt("day_weather_code_${appWidgetId}_$index", forecast.weatherCode)
        }
        
        // A count of 0 marks the cache as unusable in getLastSavedForecastData, even though the
        // current temperature was written.
        edit.putInt("days_count_$appWidgetId", data.dailyForecasts.size)
        // Save city name for backup loading
        edit.putString("cached_city_$appWidgetId", city)
        // Save time is stored here but is not read back by getLastSavedForecastData.
        edit.putLong("timestamp_$appWidgetId", System.currentTimeMillis())
        edit.apply()
    }
    
    /**
     * Rebuilds ForecastData from the keys written by saveForecastData. It returns null if the
     * cached city differs, nothing was saved, or no daily entries were saved.
     */
    fun getLastSavedForecastData(context: Context, appWidgetId: Int, city: String): ForecastData? {
        val prefs = context.getSharedPreferences("WeatherForecast4Data", Context.MODE_PRIVATE)
        val cachedCity = prefs.getString("cached_city_$appWidgetId", "")
        val daysCount = prefs.getInt("days_count_$appWidgetId", 0)

        
        // Only load if we have cached data for the same city
        if (cachedCity == city && daysCount != 0) {
            // Values come back as Float widened to Double, so they keep only Float precision;
            // rounding for display hides the difference.
            val currentTemp = prefs.getFloat("current_temp_$appWidgetId", 0f).toDouble()
            val currentWeatherCode = prefs.getInt("current_weather_code_$appWidgetId", 0)
            
            val dailyForecasts = mutableListOf<DailyForecast>()
            // Reads exactly the saved count. Day keys from an earlier, longer save beyond this
            // count stay in the file but are not read.
            for (i in 0 until daysCount) {
                val date = prefs.getString("day_date_${appWidgetId}_$i", "") ?: ""
                val maxTemp = prefs.getFloat("day_max_temp_${appWidgetId}_$i", 0f).toDouble()
                val minTemp = prefs.getFloat("day_min_temp_${appWidgetId}_$i", 0f).toDouble()
                val weatherCode = prefs.getInt("day_weather_code_${appWidgetId}_$i", 0)
                
                dailyForecasts.add(DailyForecast(date, maxTemp, minTemp, weatherCode))
            }
            
            return ForecastData(currentTemp, currentWeatherCode, dailyForecasts)
        }
        return null
    }
    
    /**
     * Redraws with theme, ratio padding and the city marked as an error, and keeps tap-to-refresh
     * so the user can retry. The temperature and day slots take whatever the layout defines.
     */
    fun showErrorState(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, city: String, errorMsg: String) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_forecast4)

        // Apply the selected theme even in error state
        applyTheme(context, views, appWidgetId)

        // Apply fixed ratio if enabled
        if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
            val padding = WidgetRatioUtils.enforceCustomRatio(context, appWidgetManager, appWidgetId, 2f, 1f)
            views.setViewPadding(R.id.widget_root, padding.widthPaddingPx, padding.heightPaddingPx, padding.widthPaddingPx, padding.heightPaddingPx)
        } else {
            views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
        }

        // Show city name even in error state
        val cityBitmap = createTextBitmap(context, "${city.replaceFirstChar { it.uppercaseChar() }} - ERROR")
        // The fixed suffix is part of the rendered bitmap, so it uses the same font as the normal
        // city label.
        views.setImageViewBitmap(R.id.city_name, cityBitmap)
        
        // Add click listener to refresh
        setupRefreshAction(context, views, appWidgetId)
        
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
    
    /**
     * Tapping the forecast area sends this provider an update broadcast for just this widget,
     * which onReceive routes through the single-id branch.
     */
    private fun setupRefreshAction(context: Context, views: RemoteViews, appWidgetId: Int) {
        val intent = Intent(context, WeatherForecast4::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // Using the widget id as request code keeps one PendingIntent per widget;
        // FLAG_UPDATE_CURRENT refreshes the extras on an existing one.
        val pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.widget_forecast_layout, pendingIntent)
    }
    
    /**
     * Builds a full RemoteViews for a forecast, whether fresh or cached, and replaces the widget's
     * views with it. The unit label comes from useCelsius, because the numbers themselves carry no
     * unit.
     */
    private fun updateWidgetView(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, data: ForecastData, city: String, useCelsius: Boolean) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_forecast4)

        // Apply the selected theme
        applyTheme(context, views, appWidgetId)
        
        // Apply fixed ratio if enabled
        if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
            val padding = WidgetRatioUtils.enforceCustomRatio(context, appWidgetManager, appWidgetId, 2f, 1f)
            views.setViewPadding(R.id.widget_root, padding.widthPaddingPx, padding.heightPaddingPx, padding.widthPaddingPx, padding.heightPaddingPx)
        } else {
            views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
        }
        
        // Appended only to the current temperature; the daily max/min values show a bare degree
        // sign.
        val unit = if (useCelsius) "°C" else "°F"
        
        // City name (bitmap)
        val cityBitmap = createTextBitmap(context, city.replaceFirstChar { it.uppercaseChar() })
        views.setImageViewBitmap(R.id.city_name, cityBitmap)
        
        // Current temperature (bitmap)
        val roundedTemp = data.currentTemp.roundToInt()
        // roundToInt rounds half away from zero, so 21.5 shows as 22°C.
        val tempBitmap = createTextBitmap(context, "$roundedTemp$unit")
        views.setImageViewBitmap(R.id.current_temperature, tempBitmap)
        
        // Current weather condition
        views.setTextViewText(R.id.current_condition, getWeatherCondition(data.currentWeatherCode))
        // Icon and condition text use separate tables, so two codes can share an icon but show
        // different labels.
        val currentWeatherIconRes = getWeatherIcon(data.currentWeatherCode)
        views.setImageViewResource(R.id.current_weather_icon, currentWeatherIconRes)
        
        // Daily forecasts (next 6 days, starting from tomorrow - skipping today)
        val dayViews = listOf(
            Triple(R.id.day1_time, R.id.day1_icon, R.id.day1_temp),
            Triple(R.id.day2_time, R.id.day2_icon, R.id.day2_temp),
            Triple(R.id.day3_time, R.id.day3_icon, R.id.day3_temp),
            Triple(R.id.day4_time, R.id.day4_icon, R.id.day4_temp),
            Triple(R.id.day5_time, R.id.day5_icon, R.id.day5_temp),
            Triple(R.id.day6_time, R.id.day6_icon, R.id.day6_temp)
        )
        
        // At most six entries are drawn; slots with no matching entry keep the layout's defaults,
        // for example when fewer days arrive.
        for (i in data.dailyForecasts.indices) {
            // Guards against a list longer than the six slots.
            if (i < dayViews.size) {
                val (timeId, iconId, tempId) = dayViews[i]
                val forecast = data.dailyForecasts[i]
                
                // Show day labels starting from tomorrow
                val dayLabel = getDayText(forecast.date)
                views.setTextViewText(timeId, dayLabel)
                
                val weatherIcon = getWeatherIcon(forecast.weatherCode)
                views.setImageViewResource(iconId, weatherIcon)
                
                // Show min temp below max temp
                val maxTemp = forecast.maxTemp.roundToInt()
                val minTemp = forecast.minTemp.roundToInt()
                // Two lines in one TextView, high first, then low.
                views.setTextViewText(tempId, "↑${maxTemp}°\n↓${minTemp}°")
            }
        }
        
        // Attached last so the finished view has a working refresh tap.
        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Theme 1 uses the plain background; theme 2 and any other value use the weather background,
     * and only theme 2 adds the faint second layer.
     */
    private fun applyTheme(context: Context, views: RemoteViews, appWidgetId: Int) {
        val selectedTheme = WeatherForecastTheme.getTheme(context, appWidgetId)
        // Background is set through a reflective setInt call, because RemoteViews cannot call
        // setBackgroundResource directly.
        val backgroundRes = when (selectedTheme) {
            1 -> R.drawable.widget_background
            2 -> R.drawable.widget_background_weather1
            else -> R.drawable.widget_background_weather1
        }
        views.setInt(R.id.widget_background, "setBackgroundResource", backgroundRes)

        // Show second background layer for theme 2
        if (selectedTheme == 2) {
            // Visibility is set in both branches, because a new RemoteViews starts from the
            // layout's own default.
            views.setViewVisibility(R.id.bottom_background_image, View.VISIBLE)
            views.setInt(R.id.bottom_background_image, "setBackgroundResource", R.drawable.widget_background_small_corners)
            views.setFloat(R.id.bottom_background_image, "setAlpha", 0.2f) // 20% opacity
        } else {
            // Hide second background layer for other themes
            views.setViewVisibility(R.id.bottom_background_image, View.GONE)
        }
    }

    /**
     * Current temperature and code plus up to six daily entries starting tomorrow, all in the unit
     * that was requested when the data was fetched.
     */
    data class ForecastData(
        val currentTemp: Double,
        val currentWeatherCode: Int,
        val dailyForecasts: List<DailyForecast>
    )
    
    /**
     * One day's forecast; date is parsed by getDayText as yyyy-MM-dd, and temperatures are in
     * whatever unit was requested.
     */
    data class DailyForecast(
        val date: String,
        val maxTemp: Double,
        val minTemp: Double,
        val weatherCode: Int
    )
    
    /**
     * Turns a yyyy-MM-dd date into an English three-letter weekday. If parsing throws, it returns
     * characters 5 to 9, the month-day part, and it returns the input unchanged if parse gives
     * null.
     */
    private fun getDayText(dateStr: String): String {
        try {
            // Parsing and the Calendar below both use the default time zone, so the weekday
            // matches the calendar date in the string.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val date = dateFormat.parse(dateStr)
            date?.let {
                val calendar = Calendar.getInstance()
                calendar.time = it
                
                // DAY_OF_WEEK is always one of the seven constants, so the else branch is not
                // reached for a parsed date.
                return when (calendar.get(Calendar.DAY_OF_WEEK)) {
                    Calendar.MONDAY -> "Mon"
                    Calendar.TUESDAY -> "Tue"
                    Calendar.WEDNESDAY -> "Wed"
                    Calendar.THURSDAY -> "Thu"
                    Calendar.FRIDAY -> "Fri"
                    Calendar.SATURDAY -> "Sat"
                    Calendar.SUNDAY -> "Sun"
                    else -> dateStr
                }
            }
        } catch (e: Exception) {
            // fallback if date parsing fails
            return dateStr.substring(5, 10)
        }
        /**
         * Reached only when parse returns null without throwing.
         */
        return dateStr
    }
    
    /**
     * Counts the active network as usable only if it uses Wi-Fi, cellular or Ethernet transport;
     * any other transport, or no active network, returns false.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Checks the transport type only, not whether the network has validated internet access.
        return activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
               activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
               activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
    
    /**
     * Shown when no city is saved; tapping opens the configuration activity with this widget's id,
     * instead of refreshing.
     */
    private fun showConfigurationNeeded(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_forecast4)

        // Apply the selected theme even in configuration state
        applyTheme(context, views, appWidgetId)

        // Apply fixed ratio if enabled
        if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
            val padding = WidgetRatioUtils.enforceCustomRatio(context, appWidgetManager, appWidgetId, 2f, 1f)
            views.setViewPadding(R.id.widget_root, padding.widthPaddingPx, padding.heightPaddingPx, padding.widthPaddingPx, padding.heightPaddingPx)
        } else {
            views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
        }

        // Drawn in the city slot, so it uses the same font and scaling as a city name.
        val configBitmap = createTextBitmap(context, "TAP TO CONFIGURE")
        views.setImageViewBitmap(R.id.city_name, configBitmap)
        
        val intent = Intent(context, WeatherWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // Request code is the widget id, so each widget's configure intent stays distinct and
        // carries its own id.
        val pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.widget_forecast_layout, pendingIntent)
        
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
    
    /**
     * Shared tables that map weather codes to icons and labels.
     */
    companion object {
        private const val MAX_TEXT_SIZE = 100f
        private const val PREF_NAME = "WeatherForecast4Data"
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"

        /**
         * Codes 1, 2 and 3 share the partly cloudy icon; freezing drizzle, freezing rain and snow
         * all use the snowy icon; codes not in the table fall back to the cloudy icon.
         */
        internal fun getWeatherIcon(weatherCode: Int): Int {
            return when (weatherCode) {
                0 -> R.drawable.ic_weather_sunny // Clear sky
                1, 2, 3 -> R.drawable.ic_weather_partly_cloudy // Mainly clear, partly cloudy, overcast
                45, 48 -> R.drawable.ic_weather_foggy // Fog
                51, 53, 55 -> R.drawable.ic_weather_rainy // Drizzle
                56, 57 -> R.drawable.ic_weather_snowy // Freezing drizzle
                61, 63, 65 -> R.drawable.ic_weather_rainy // Rain
                66, 67 -> R.drawable.ic_weather_snowy // Freezing rain
                71, 73, 75, 77 -> R.drawable.ic_weather_snowy // Snow
                80, 81, 82 -> R.drawable.ic_weather_rainy // Rain showers
                85, 86 -> R.drawable.ic_weather_snowy // Snow showers
                95, 96, 99 -> R.drawable.ic_weather_thunder // Thunderstorm
                else -> R.drawable.ic_weather_cloudy // Default
            }
        }
        
        /**
         * Unlike the icon table, 1, 2 and 3 get separate labels and 77 has its own; codes not in
         * the table show "Unknown".
         */
        internal fun getWeatherCondition(weatherCode: Int): String {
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
}
