/*
 * Shows the current UV index for the city saved for each home-screen widget, as an icon, a rounded
 * value, a level word and a 0–100 progress bar. An update reads the widget's city and pushes a
 * loading view. An IO coroutine then geocodes the city and queries the forecast service. Back on
 * the main thread the result is cached and drawn; if it fails, the cached values for the same city
 * are drawn instead, or else an error. All visible text is drawn into bitmaps with bundled asset
 * fonts, and a counter plus a goAsync result keep the broadcast alive until every fetch has
 * redrawn its widget.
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
import androidx.core.graphics.createBitmap
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class WeatherUV1 : AppWidgetProvider() {

    /**
     * currentUV drives everything drawn; maxUV is the day's maximum from the daily series, or
     * currentUV when that series is empty, and is cached alongside it.
     */
    data class UVData(val currentUV: Double, val maxUV: Double)

    /**
     * A SupervisorJob keeps one failed fetch from cancelling the others launched in the same
     * scope; onDisabled cancels it.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Both fields are read and changed only on the main thread: in onReceive's call path and
     * inside the Dispatchers.Main block. The first fetch sets pendingResult and the last one to
     * finish releases it.
     */
    private var pendingResult: BroadcastReceiver.PendingResult? = null
    private var pendingFetches = 0

    companion object {
        private const val PREF_NAME = "WeatherUV1Data"
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"
        private const val TAG = "WeatherUV1"

        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"

        private const val UV_VALUE_FONT_SIZE = 280
        private const val UV_LEVEL_FONT_SIZE = 140

        /**
         * Four bands: below 3, 3 to under 6, 6 to under 8, and 8 or more. For example 7.9 gives
         * ic_uv_3, and both 9 and 12 give ic_uv_4, so "V.High" and "Extreme" share one icon.
         */
        private fun getUVIcon(uv: Double): Int {
            return when {
                uv < 3 -> R.drawable.ic_uv_1
                uv < 6 -> R.drawable.ic_uv_2
                uv < 8 -> R.drawable.ic_uv_3
                else -> R.drawable.ic_uv_4
            }
        }

        /**
         * Upper bounds are exclusive: 2.99 is "Low", 3.0 is "Med" and 11.0 is "Extreme".
         */
        private fun getUVLevel(uv: Double): String {
            return when {
                uv < 3 -> "Low"
                uv < 6 -> "Med"
                uv < 8 -> "High"
                uv < 11 -> "V.High"
                else -> "Extreme"
            }
        }
    }

    /**
     * Returns a bitmap cropped to the text's measured bounds. Empty text yields zero bounds, which
     * are raised to 1×1. Any failure, such as a missing font asset, is logged and a blank 1×1
     * bitmap is returned, so callers always get a bitmap.
     */
    private fun createTextBitmap(context: Context, text: String, textSize: Int, fontPath: String): Bitmap {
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

            val width = max(1, bounds.width())
            val height = max(1, bounds.height())

            val bitmap = createBitmap(width, height)
            val canvas = Canvas(bitmap)

            // Bounds are relative to the baseline origin, so shifting by -left and -top puts the
            // glyphs' top-left at (0,0). If bounds.top is -200, the baseline is drawn at y=200.
            canvas.drawText(text, (-bounds.left).toFloat(), (-bounds.top).toFloat(), paint)

            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap for '$text'", e)
            createBitmap(1, 1)
        }
    }

    /**
     * Each call adds one network round for one widget, and the finish logic below counts these
     * calls.
     */
    private fun fetchAndRefreshUVData(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, city: String) {
        // goAsync keeps the broadcast alive after onReceive returns, so the coroutine can finish.
        // finish() below releases it only after the last pending view has been pushed.
        if (pendingFetches++ == 0) pendingResult = goAsync()

        coroutineScope.launch {
            val coords = geocodeCity(city)
            // If geocoding returns null, the forecast request is skipped and uvData stays null.
            val uvData = coords?.let { fetchUVData(context, it.first, it.second) }

            // Saving, redrawing and the counter decrement all run on the main thread, so updates
            // to pendingFetches never race.
            withContext(Dispatchers.Main) {
                if (uvData != null) {
                    saveUVData(context, appWidgetId, uvData, city)
                    updateWidgetView(context, appWidgetManager, appWidgetId, uvData, city)
                } else {
                    // A cached value is used only when it was stored for this same city; otherwise
                    // the error view is shown.
                    val lastData = getLastSavedUVData(context, appWidgetId, city)
                    if (lastData != null) {
                        updateWidgetView(context, appWidgetManager, appWidgetId, lastData, city)
                    } else {
                        showErrorState(context, appWidgetManager, appWidgetId, city, "Unable to fetch UV data")
                    }
                }
                if (--pendingFetches == 0) pendingResult?.finish()
            }
        }
    }

    /**
     * Returns null without a request when no usable network is reported. It also returns null on a
     * non-200 status, missing JSON fields or any exception. The connection is always disconnected
     * in finally.
     */
    private suspend fun fetchUVData(context: Context, lat: Double, lon: Double): UVData? {
        if (!isNetworkAvailable(context)) return null

        var connection: HttpURLConnection? = null
        return try {
            // forecast_days=1 limits the daily series to today, so index 0 is today's maximum.
            val urlString = "https://api.open-meteo.com/v1/forecast?" +
                    "latitude=$lat&longitude=$lon" +
                    "&current=uv_index" +
                    "&daily=uv_index_max" +
                    "&timezone=auto" +
                    "&forecast_days=1"

            connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 15000
            }

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().readText()
                val jsonResponse = JSONObject(response)

                val currentUV = jsonResponse.getJSONObject("current").getDouble("uv_index")
                // An empty uv_index_max array falls back to the current value, so maxUV is never
                // missing.
                val dailyUVMax = jsonResponse.getJSONObject("daily")
                    .getJSONArray("uv_index_max")
                    .let { if (it.length() > 0) it.getDouble(0) else currentUV }

                UVData(currentUV, dailyUVMax)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Asks for up to five matches and uses only the first one's coordinates. Returns null when
     * "results" is absent or empty, on a non-200 status or on any exception. The city is
     * URL-encoded, so "New York" is sent as "New+York".
     */
    private suspend fun geocodeCity(city: String): Pair<Double, Double>? {
        var connection: HttpURLConnection? = null
        return try {
            val encodedCity = URLEncoder.encode(city, "UTF-8")
            val urlString = "https://geocoding-api.open-meteo.com/v1/search?name=$encodedCity&count=5&language=en&format=json"
            connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
            }

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().readText()
                val json = JSONObject(response)
                if (json.has("results")) {
                    val results = json.getJSONArray("results")
                    if (results.length() > 0) {
                        val firstResult = results.getJSONObject(0)
                        Pair(
                            firstResult.getDouble("latitude"),
                            firstResult.getDouble("longitude")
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

    /**
     * The stored UV of -1 (the default when nothing is saved) marks no entry. A missing maximum
     * falls back to the stored current value.
     */
    private fun getLastSavedUVData(context: Context, appWidgetId: Int, city: String): UVData? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return if (prefs.getString("cached_city_$appWidgetId", "") == city) {
            val currentUV = prefs.getFloat("current_uv_$appWidgetId", -1f).toDouble()
            if (currentUV >= 0) UVData(currentUV, prefs.getFloat("max_uv_$appWidgetId", currentUV.toFloat()).toDouble()) else null
        } else null
    }

    /**
     * Needs an active network whose capabilities include Wi-Fi, cellular or Ethernet transport;
     * any other case returns false.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Keys carry the widget id, so several widgets keep separate caches in one preferences file.
     */
    private fun saveUVData(context: Context, appWidgetId: Int, uv: UVData, city: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit {
            putFloat("current_uv_$appWidgetId", uv.currentUV.toFloat())
                .putFloat("max_uv_$appWidgetId", uv.maxUV.toFloat())
                .putString("cached_city_$appWidgetId", city)
                .putLong("timestamp_$appWidgetId", System.currentTimeMillis())
        }
    }

    /**
     * Using the widget id as request code gives each widget its own PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing one. A tap sends a single-id update
     * that onReceive turns back into onUpdate.
     */
    private fun setupRefreshAction(context: Context, views: RemoteViews, appWidgetId: Int) {
        val refreshIntent = Intent(context, WeatherUV1::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        val refreshPendingIntent = PendingIntent.getBroadcast(
            context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, refreshPendingIntent)
    }

    /**
     * Pending ratio choices are applied before any widget is redrawn, so the redraw picks them up.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) updateUVWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Update broadcasts bypass the base class and are handled here so that the single
     * EXTRA_APPWIDGET_ID sent by a tap is accepted too. The id array wins when both are present;
     * with neither, nothing happens.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds)
                } else if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(appWidgetId))
                }
            }
        }
    }

    /**
     * Any size or option change triggers a full redraw and a new network fetch.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        updateUVWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * Cancels any coroutines still running in this instance's scope once the last widget is
     * removed.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        job.cancel()
    }

    /**
     * With no saved city, the widget shows a configuration prompt instead of fetching.
     */
    private fun updateUVWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        val city = prefs.getString("city_$appWidgetId", "") ?: ""

        if (city.isNotEmpty()) {
            val views = RemoteViews(context.packageName, R.layout.widget_weather_uv1)
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId,
                R.id.widget_root, aspectRatio = WidgetRatioUtils.AspectRatio.RATIO_2X1
            )

            // The literal 280 matches UV_VALUE_FONT_SIZE.
            val loadingBitmap = createTextBitmap(context, "...", 280, FONT_PATH_MAINB)
            views.setImageViewBitmap(R.id.uv_value_text, loadingBitmap)
            // The loading view is pushed before the fetch starts, so the widget shows "..." while
            // it waits.
            appWidgetManager.updateAppWidget(appWidgetId, views)

            fetchAndRefreshUVData(context, appWidgetManager, appWidgetId, city)
        } else {
            showConfigurationNeeded(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Tapping opens the configuration activity for this widget; the widget id as request code
     * keeps each widget's intent separate.
     */
    private fun showConfigurationNeeded(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_uv1)
        WidgetRatioUtils.applyUserPreference(
            context, views, appWidgetManager, appWidgetId,
            R.id.widget_root, aspectRatio = WidgetRatioUtils.AspectRatio.RATIO_2X1
        )

        val messageBitmap = createTextBitmap(context, "Config", UV_VALUE_FONT_SIZE, FONT_PATH_MAINB)
        views.setImageViewBitmap(R.id.uv_value_text, messageBitmap)

        val configIntent = Intent(context, WeatherWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        val configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.widget_root, configPendingIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Draws the message in place of the value and keeps tap-to-refresh, so the user can retry.
     */
    private fun showErrorState(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, city: String, errorMessage: String) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_uv1)
        WidgetRatioUtils.applyUserPreference(
            context, views, appWidgetManager, appWidgetId,
            R.id.widget_root, aspectRatio = WidgetRatioUtils.AspectRatio.RATIO_2X1
        )

        val messageBitmap = createTextBitmap(context, errorMessage, UV_VALUE_FONT_SIZE, FONT_PATH_MAINB)

        views.setImageViewBitmap(R.id.uv_value_text, messageBitmap)

        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun updateWidgetView(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, uv: UVData, city: String) {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_uv1)
        WidgetRatioUtils.applyUserPreference(
            context, views, appWidgetManager, appWidgetId,
            R.id.widget_root, aspectRatio = WidgetRatioUtils.AspectRatio.RATIO_2X1
        )

        // The value is rounded for display, but the level and icon use the raw value: 2.6 shows "3
        // UV" with "Low" and ic_uv_1.
        val uvValueBitmap = createTextBitmap(context, "${uv.currentUV.roundToInt()} UV", UV_VALUE_FONT_SIZE, FONT_PATH_MAINB)
        val uvLevelBitmap = createTextBitmap(context, getUVLevel(uv.currentUV).replace(" UV", ""), UV_LEVEL_FONT_SIZE, FONT_PATH_MAINR)

        views.setImageViewResource(R.id.uv_icon, getUVIcon(uv.currentUV))
        views.setImageViewBitmap(R.id.uv_value_text, uvValueBitmap)
        views.setImageViewBitmap(R.id.uv_level_text, uvLevelBitmap)

        // Clamped to 11 and scaled to 0–100: 5.5 gives 50, and 13 gives 100.
        val progress = ((min(uv.currentUV, 11.0) / 11.0) * 100).roundToInt()
        views.setProgressBar(R.id.progress_bar, 100, progress, false)

        // The refresh tap is attached on every successful draw, because each update replaces the
        // whole RemoteViews.
        setupRefreshAction(context, views, appWidgetId)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
