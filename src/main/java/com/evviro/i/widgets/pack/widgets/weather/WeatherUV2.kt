/*
 * Shows the current UV index for a city configured per widget on an Android home-screen widget.
 * Each update reads the widget's city from shared preferences and draws a loading placeholder. An
 * IO coroutine then geocodes the city with the Open-Meteo geocoding API and asks the forecast API
 * for current and daily-max UV. Back on the main thread, the result is drawn as text rendered into
 * bitmaps with fonts from the app's assets. Successful results are cached per widget id and reused
 * when a later fetch fails for the same city. onReceive collects the fetch jobs started during one
 * broadcast and keeps the broadcast alive with goAsync until they all finish.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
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
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Widget provider whose lifecycle callbacks all lead to updateUVWidget, except onDeleted and
 * onDisabled, which only clean up.
 */
class WeatherUV2 : AppWidgetProvider() {

    companion object {
        private const val PREF_NAME = "WeatherUV2Data"
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"
        private const val TAG = "WeatherUV2"

        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"

        /**
         * Text sizes in pixels given to Paint.textSize; the bitmaps are cropped to the text, so
         * these sizes set the bitmap resolution.
         */
        private const val UV_VALUE_FONT_SIZE = 400
        private const val UV_LEVEL_FONT_SIZE = 200

        /**
         * Values below 6 map to ic_uv_1 and 6 or more to ic_uv_2, so 5.9 gives ic_uv_1 and 6.0
         * gives ic_uv_2.
         */
        private fun getUVIcon(uvValue: Double): Int {
            return when {
                uvValue < 3 -> R.drawable.ic_uv_1
                uvValue < 6 -> R.drawable.ic_uv_1
                uvValue < 8 -> R.drawable.ic_uv_2
                else -> R.drawable.ic_uv_2
            }
        }

        /**
         * Uses the unrounded value, so 2.6 is labelled "Low" while updateWidgetView shows it as "3
         * UV"; 7.5 gives "High" and 11.0 gives "Extreme".
         */
        private fun getUVLevel(uvValue: Double): String {
            return when {
                uvValue < 3 -> "Low"
                uvValue < 6 -> "Med"
                uvValue < 8 -> "High"
                uvValue < 11 -> "V.High"
                else -> "Extreme"
            }
        }
    }

    /**
     * currentUV comes from the forecast's current uv_index; maxUV comes from the first daily
     * uv_index_max entry, or equals currentUV when that array is empty.
     */
    data class UVData(
        val currentUV: Double,
        val maxUV: Double
    )

    /**
     * A SupervisorJob lets one failed fetch finish without cancelling the others in the same
     * scope; onDisabled cancels it.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    // Fetches started during the current broadcast; one goAsync result covers them all.
    private val pendingFetches = mutableListOf<Job>()

    /**
     * For ACTION_APPWIDGET_UPDATE, super is skipped and onUpdate is called here, so both the
     * system's id array and the single id sent by setupRefreshAction are handled. Every other
     * action goes to super.
     */
    override fun onReceive(context: Context, intent: android.content.Intent) {
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }

        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

                // The id array takes precedence over the single id; if neither is present, no
                // widget is updated and no fetch is queued.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
                } else if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(appWidgetId))
                }
            }
        }

        /**
         * Runs after any action, because onAppWidgetOptionsChanged, reached through super, also
         * queues fetches.
         */
        if (pendingFetches.isNotEmpty()) {
            val pendingResult = goAsync()
            // The list is copied and then cleared, so the coroutine joins a fixed set and the next
            // broadcast starts with an empty list.
            val fetches = pendingFetches.toList()
            pendingFetches.clear()
            coroutineScope.launch {
                try {
                    fetches.joinAll()
                } finally {
                    // Finishing in finally releases the broadcast even when the join is cancelled,
                    // for example after onDisabled cancels the scope.
                    pendingResult?.finish()
                }
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Runs before any widget is drawn, so each applyUserPreference call below sees the ratio
        // state it leaves behind.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { appWidgetId ->
            updateUVWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A size or option change triggers the same path as a full refresh, including a new
        // network fetch.
        updateUVWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Reads the city from key "city_<id>"; a missing or empty value shows the configuration prompt
     * instead of fetching.
     */
    private fun updateUVWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val widgetPrefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        val city = widgetPrefs.getString("city_$appWidgetId", "") ?: ""

        if (city.isNotEmpty()) {
            appWidgetManager.updateAppWidget(appWidgetId, createLoadingViews(context, appWidgetManager, appWidgetId))
            fetchAndRefreshUVData(context, appWidgetManager, appWidgetId, city)
        } else {
            showConfigurationNeeded(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Only the value image is set to "..."; no click action is attached, so taps do nothing until
     * the fetch result replaces these views.
     */
    private fun createLoadingViews(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_uv2)
        WidgetRatioUtils.applyUserPreference(
            context,
            views,
            appWidgetManager,
            appWidgetId,
            R.id.widget_root
        )
        val loadingBitmap = createTextBitmap(context, "...", UV_VALUE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.uv_value_text, loadingBitmap)
        return views
    }

    /**
     * Geocodes and then fetches on IO. On failure it falls back to cached data for the same city,
     * and if there is none it shows "Error".
     */
    private fun fetchAndRefreshUVData(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        city: String
    ) {
        // The job is tracked so onReceive can keep the broadcast alive with goAsync until every
        // fetch of this broadcast has completed.
        pendingFetches += coroutineScope.launch {
            // Null coordinates skip the UV request entirely, and the cache or error path runs
            // instead.
            val coordinates = geocodeCity(city)
            val uvData = coordinates?.let { fetchUVData(context, it.first, it.second) }

            // RemoteViews updates happen on Main, after the network work on IO.
            withContext(Dispatchers.Main) {
                when {
                    uvData != null -> {
                        saveUVData(context, appWidgetId, uvData, city)
                        updateWidgetView(context, appWidgetManager, appWidgetId, uvData, city)
                    }
                    else -> {
                        // The cache is only used when it was saved for exactly this city string.
                        val cached = getLastSavedUVData(context, appWidgetId, city)
                        if (cached != null) {
                            updateWidgetView(context, appWidgetManager, appWidgetId, cached, city)
                        } else {
                            showErrorState(context, appWidgetManager, appWidgetId, "Error")
                        }
                    }
                }

            }
        }
    }

    // Returns (latitude, longitude) of the first match, or null
    private suspend fun geocodeCity(city: String): Pair<Double, Double>? {
        var connection: HttpURLConnection? = null
        // Five matches are requested but only the first is used. A non-200 status, a missing or
        // empty results array, or any exception, including a JSON parse error, yields null.
        return try {
            val encodedCity = URLEncoder.encode(city, "UTF-8")
            val url = URL(
                "https://geocoding-api.open-meteo.com/v1/search" +
                        "?name=$encodedCity&count=5&language=en&format=json"
            )

            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                // Timeouts are in milliseconds, so each phase waits at most 10 seconds.
                connectTimeout = 10000
                readTimeout = 10000
            }

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().readText()
                val json = JSONObject(response)

                if (json.has("results")) {
                    val results = json.getJSONArray("results")
                    if (results.length() > 0) {
                        val result = results.getJSONObject(0)
                        Pair(
                            result.getDouble("latitude"),
                            result.getDouble("longitude")
                        )
                    } else null
                } else null
            } else null
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private suspend fun fetchUVData(context: Context, lat: Double, lon: Double): UVData? {
        // Returns null without a request when no suitable transport is active; geocodeCity does no
        // such check.
        if (!isNetworkAvailable(context)) {
            return null
        }

        var connection: HttpURLConnection? = null
        return try {
            val url = URL(
                "https://api.open-meteo.com/v1/forecast" +
                        "?latitude=$lat&longitude=$lon" +
                        "&current=uv_index" +
                        "&daily=uv_index_max" +
                        "&timezone=auto" +
                        "&forecast_days=1"
            )

            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 15000
            }

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().readText()
                val json = JSONObject(response)

                // A missing "current" or "daily" object or key throws JSONException, which the
                // catch below turns into null.
                val currentUV = json.getJSONObject("current").getDouble("uv_index")
                val dailyArray = json.getJSONObject("daily").getJSONArray("uv_index_max")
                // Only index 0 of uv_index_max is read; an empty array falls back to the current
                // value.
                val maxUV = if (dailyArray.length() > 0) dailyArray.getDouble(0) else currentUV

                UVData(currentUV, maxUV)
            } else null
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Only checks that the active network has a Wi-Fi, cellular or Ethernet transport; it does not
     * test whether the internet can be reached. A missing network or missing capabilities returns
     * false.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Get the active network
        val network = connectivityManager.activeNetwork ?: return false

        // Get network capabilities for the active network
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        // Accept Wi-Fi, cellular or Ethernet transports
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Builds the full widget from a result. For example, currentUV 7.6 rounds to 8 and shows "8
     * UV" with icon ic_uv_2 and level "High" (7.6 < 8). The progress is (8/11)*100 = 72.7,
     * truncated to 72.
     */
    private fun updateWidgetView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        uvData: UVData,
        city: String
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_uv2)
        WidgetRatioUtils.applyUserPreference(
            context,
            views,
            appWidgetManager,
            appWidgetId,
            R.id.widget_root
        )

        val uvValue = uvData.currentUV.roundToInt()
        val iconRes = getUVIcon(uvData.currentUV)
        views.setImageViewResource(R.id.uv_icon, iconRes)

        val uvValueString = "$uvValue UV"
        val uvBitmap = createTextBitmap(context, uvValueString, UV_VALUE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.uv_value_text, uvBitmap)

        val uvLevel = getUVLevel(uvData.currentUV)
        val cityUpperCase = city.uppercase()
        // Two-line text such as "High\nIN <CITY>", which goes through the multi-line branch of
        // createTextBitmap.
        val levelBitmap = createTextBitmap(context, "$uvLevel\nIN $cityUpperCase", UV_LEVEL_FONT_SIZE, FONT_PATH_MAINR)
        views.setImageViewBitmap(R.id.uv_level_text, levelBitmap)

        // A UV of 11 fills the bar. Higher values are clamped to 100, and negative values to 0.
        val progress = ((uvValue.toFloat() / 11f) * 100).toInt().coerceIn(0, 100)
        views.setProgressBar(R.id.progress_bar, 100, progress, false)

        // Attached before updateAppWidget so that a tap on the finished widget sends a single-id
        // update broadcast back to onReceive.
        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Only the value image shows the message; the icon, level text and progress bar keep their
     * layout defaults. Tapping still retries through the refresh action.
     */
    private fun showErrorState(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        errorMessage: String
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_uv2)
        WidgetRatioUtils.applyUserPreference(
            context,
            views,
            appWidgetManager,
            appWidgetId,
            R.id.widget_root
        )

        val errorBitmap = createTextBitmap(context, errorMessage, UV_VALUE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.uv_value_text, errorBitmap)

        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Replaces the widget with a "Config" label whose tap opens WeatherWidgetConfigActivity for
     * this widget id instead of refreshing.
     */
    private fun showConfigurationNeeded(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_uv2)
        WidgetRatioUtils.applyUserPreference(
            context,
            views,
            appWidgetManager,
            appWidgetId,
            R.id.widget_root
        )

        val configBitmap = createTextBitmap(context, "Config", UV_VALUE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.uv_value_text, configBitmap)

        val intent = Intent(context, WeatherWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }

        // Using appWidgetId as the request code keeps one PendingIntent per widget, and
        // FLAG_UPDATE_CURRENT replaces its extras on each call.
        val pendingIntent = PendingIntent.getActivity(
            context, appWidgetId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Renders white text into a bitmap cropped to the text's ink bounds. The font is loaded from
     * assets on every call.
     */
    private fun createTextBitmap(
        context: Context,
        text: String,
        fontSize: Int,
        fontPath: String = FONT_PATH_MAINB
    ): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = fontSize.toFloat()
                this.color = Color.WHITE
                this.isSubpixelText = true
                this.isFilterBitmap = true
            }

            if (text.contains("\n")) {
                // Multi-line layout: the width is the widest line's ink. The height is the line
                // count times the ascent-to-descent height plus 20%; for example, a 100 px font
                // height gives a 120 px step, so two lines make a 240 px bitmap.
                val lines = text.split("\n")
                val fontMetrics = paint.fontMetrics
                val baseLineHeight = fontMetrics.descent - fontMetrics.ascent
                val lineSpacing = baseLineHeight * 0.20f
                val totalLineHeight = baseLineHeight + lineSpacing
                val lineBounds = mutableListOf<Rect>()
                var maxWidth = 0

                for (line in lines) {
                    val bounds = Rect()
                    paint.getTextBounds(line, 0, line.length, bounds)
                    lineBounds.add(bounds)
                    maxWidth = maxOf(maxWidth, bounds.width())
                }

                val totalHeight = (totalLineHeight * lines.size).toInt()

                // maxOf(1, …) keeps both dimensions at 1 or more, because Bitmap.createBitmap
                // throws on zero width or height, as it would for empty lines.
                val bitmap = Bitmap.createBitmap(
                    maxOf(1, maxWidth),
                    maxOf(1, totalHeight),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)

                // The first baseline is placed at minus the first line's top, so its highest ink
                // touches the top edge; each later baseline moves down by a full line step.
                var yPosition = -lineBounds[0].top.toFloat()

                lines.forEachIndexed { index, line ->
                    val bounds = lineBounds[index]
                    // Each line is shifted by its own left bearing, so every line's ink starts at
                    // x = 0 and the lines are left-aligned.
                    val xPosition = -bounds.left.toFloat()

                    canvas.drawText(line, xPosition, yPosition, paint)
                    yPosition += totalLineHeight
                }

                bitmap
            } else {
                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)

                val bitmap = Bitmap.createBitmap(
                    maxOf(1, bounds.width()),
                    maxOf(1, bounds.height()),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)

                // Drawing at (-left, -top) puts the ink exactly inside a bitmap of the bounds'
                // size. Empty text gives zero bounds and a 1×1 bitmap.
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
                bitmap
            }
        } catch (e: Exception) {
            // Any exception, such as a failure to load the font asset, produces a blank 1×1 bitmap
            // instead of failing the widget update.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Sends an explicit update broadcast to this provider with only EXTRA_APPWIDGET_ID, which
     * onReceive's single-id branch handles. The widget id as request code keeps the intents of
     * different widgets from replacing each other.
     */
    private fun setupRefreshAction(context: Context, views: RemoteViews, appWidgetId: Int) {
        val refreshIntent = Intent(context, WeatherUV2::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        val refreshPendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, refreshPendingIntent)
    }

    /**
     * A city mismatch returns null, so a widget whose city changed never shows the old city's
     * values.
     */
    private fun getLastSavedUVData(context: Context, appWidgetId: Int, currentCity: String): UVData? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val cachedCity = prefs.getString("cached_city_$appWidgetId", "")

        if (cachedCity != currentCity) {
            return null
        }

        // -1 marks "never saved". Any negative stored value is treated as missing, and maxUV
        // defaults to currentUV.
        val currentUV = prefs.getFloat("current_uv_$appWidgetId", -1f).toDouble()
        if (currentUV < 0) return null

        val maxUV = prefs.getFloat("max_uv_$appWidgetId", currentUV.toFloat()).toDouble()
        return UVData(currentUV, maxUV)
    }

    /**
     * Stores the values as Float, so they lose precision beyond float range. apply() writes
     * asynchronously and does not report failure.
     */
    private fun saveUVData(context: Context, appWidgetId: Int, uvData: UVData, city: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()

        editor.putFloat("current_uv_$appWidgetId", uvData.currentUV.toFloat())
        editor.putFloat("max_uv_$appWidgetId", uvData.maxUV.toFloat())
        editor.putString("cached_city_$appWidgetId", city)
        editor.putLong("timestamp_$appWidgetId", System.currentTimeMillis())

        editor.apply()
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Removes the ratio preferences of the deleted ids before the base class handles the
        // deletion.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Called when the last widget of this provider is removed; cancelling the job cancels
        // every fetch still running in this scope.
        job.cancel()
    }
}
