/*
 * Shows the current wind for each widget's configured city. Updates, resizes and taps all lead to
 * updateWindWidget, which reads the city from WeatherWidgetPrefs, pushes a placeholder and starts
 * a fetch on the IO scope. fetchWind looks the city up with the Open-Meteo geocoding API and then
 * asks its forecast API for the current 10 m wind, using get for both requests. Back on the main
 * thread, the result is cached per widget id and drawn, with a tap that sends a single-id refresh
 * back to this class. goAsync keeps the broadcast alive while the fetches started by it are still
 * running.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.edit
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * The current wind speed (km/h) and direction in the configured city. Wind2 is the same widget
 * in another layout.
 */
open class Wind1 : AppWidgetProvider() {
    /**
     * Under a SupervisorJob, one failed child coroutine does not cancel the other fetches launched
     * on the scope.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * goAsync may be taken only once per broadcast. pendingFetches counts the open fetches: the
     * first launch takes the PendingResult and the last one to finish releases it. A manifest
     * receiver gets a new instance for each broadcast, so these fields span only that one
     * broadcast.
     */
    private var asyncResult: BroadcastReceiver.PendingResult? = null
    private var pendingFetches = 0

    /**
     * Subclasses change only the layout. The code below sets widget_root, city_name, wind_speed
     * and wind_direction, so the layout must contain them.
     */
    protected open val layoutId = R.layout.wind1_layout

    companion object {
        private const val TAG = "Wind1"
        /**
         * Cities are read from this file under city_<widget id>. This class never writes to it.
         */
        private const val WIDGET_PREFS = "WeatherWidgetPrefs"

        /** 16 compass points, each 22.5° wide and centred on its bearing. */
        private fun getWindDirection(degrees: Int): String {
            val directions = arrayOf(
                "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
                "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
            )
            // Adding 11.25 centres each 22.5° sector on its bearing. For example, 10° gives
            // 21.25/22.5 = 0.94, index 0, N; 90° gives 4.5, index 4, E; 350° gives 16.06, then 16
            // % 16 = 0, N. The modulo folds 348.75° to 360° back onto N.
            return directions[((degrees + 11.25) / 22.5).toInt() % 16]
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Runs once for all ids, before any views are built for them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWindWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A resize takes the same path as an update, so it also starts a new fetch.
        updateWindWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        job.cancel()
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // The base class handles the id array; the tap to refresh sends a single id.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE == intent.action &&
            intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) == null
        ) {
            // With INVALID_APPWIDGET_ID as the default, an update intent with neither id extra
            // does nothing.
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Goes through onUpdate, not updateWindWidget, so a tap also applies any pending
                // ratio for this id.
                onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(appWidgetId))
            }
        }
    }

    private fun newViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, layoutId)
        // Every view set, placeholder or final, is built fresh and gets the ratio setting on
        // widget_root. A later updateAppWidget therefore never drops it.
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
        return views
    }

    private fun updateWindWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // getString returns a nullable value in Kotlin. orEmpty sends a missing city down the
        // not-configured branch.
        val city = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
            .getString("city_$appWidgetId", "").orEmpty()

        if (city.isEmpty()) {
            // Not configured yet: a tap opens the config activity.
            val views = newViews(context, appWidgetManager, appWidgetId)
            views.setTextViewText(R.id.city_name, "Tap to configure")
            views.setTextViewText(R.id.wind_speed, "--")
            val configIntent = Intent(context, WeatherWidgetConfigActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The widget id is the request code, so each widget keeps its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the same id.
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    context, appWidgetId, configIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            appWidgetManager.updateAppWidget(appWidgetId, views)
            // An unconfigured widget starts no fetch and takes no goAsync.
            return
        }

        val views = newViews(context, appWidgetManager, appWidgetId)
        views.setTextViewText(R.id.city_name, city)
        views.setTextViewText(R.id.wind_speed, "...")
        // This placeholder is pushed right away, so the city shows while the network call runs.
        appWidgetManager.updateAppWidget(appWidgetId, views)

        // Wind1Data or Wind2Data, keyed by widget id like the other weather caches.
        val cache = context.getSharedPreferences(javaClass.simpleName + "Data", Context.MODE_PRIVATE)
        // Worked example: three ids in one onUpdate take the count from 0 to 1 (goAsync is taken
        // here), then 2, then 3. Each finished fetch subtracts one, and only the third, reaching
        // 0, calls finish.
        if (pendingFetches++ == 0) {
            asyncResult = goAsync()
        }
        // The blocking HTTP calls run on IO. All work on views, the cache and pendingFetches moves
        // to Main, where onReceive also runs, so the counter only changes on the main thread.
        coroutineScope.launch {
            val wind = fetchWind(context, city)
            withContext(Dispatchers.Main) {
                if (wind != null) {
                    // The city is stored along with the numbers, so a later failure can tell
                    // whether the cached wind belongs to the city now configured.
                    cache.edit {
                        putFloat("speed_$appWidgetId", wind.first.toFloat())
                        putInt("direction_$appWidgetId", wind.second)
                        putString("cached_city_$appWidgetId", city)
                        putLong("timestamp_$appWidgetId", System.currentTimeMillis())
                    }
                }
                // A failed fetch shows the last wind of the same city, if there is one.
                val shown = wind ?: if (cache.getString("cached_city_$appWidgetId", null) == city) {
                    cache.getFloat("speed_$appWidgetId", 0f).toDouble() to cache.getInt("direction_$appWidgetId", 0)
                } else {
                    null
                }
                val result = newViews(context, appWidgetManager, appWidgetId)
                result.setTextViewText(R.id.city_name, city)
                if (shown != null) {
                    // The default locale sets the decimal mark: 12.34 shows as "12.3 km/h", or
                    // "12,3 km/h" in a locale that uses commas.
                    result.setTextViewText(R.id.wind_speed, String.format(Locale.getDefault(), "%.1f km/h", shown.first))
                    // For example, 90 shows as "E 90°".
                    result.setTextViewText(R.id.wind_direction, "${getWindDirection(shown.second)} ${shown.second}°")
                } else {
                    result.setTextViewText(R.id.wind_speed, "--")
                    result.setTextViewText(R.id.wind_direction, "No data")
                }
                // javaClass is the runtime class, so a tap on a Wind2 widget goes to Wind2. The
                // intent carries one EXTRA_APPWIDGET_ID and no id array, so it takes the single-id
                // branch in onReceive.
                val refreshIntent = Intent(context, this@Wind1.javaClass)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                result.setOnClickPendingIntent(
                    R.id.widget_root,
                    PendingIntent.getBroadcast(
                        context, appWidgetId, refreshIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                appWidgetManager.updateAppWidget(appWidgetId, result)
                // Counting down only after updateAppWidget keeps the broadcast alive until the
                // final view has been pushed.
                if (--pendingFetches == 0) {
                    asyncResult?.finish()
                    asyncResult = null
                }
            }
        }
    }

    /** Speed in km/h and direction in degrees, or null when offline, unknown city or on any error. */
    private fun fetchWind(context: Context, city: String): Pair<Double, Int>? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // With no active network, this returns null before any request is made, and the caller
        // treats that like any failed fetch.
        if (connectivityManager?.activeNetwork == null) return null
        return try {
            // Trimmed and URL-encoded, so spaces and non-ASCII letters survive in the query
            // string.
            val encodedCity = URLEncoder.encode(city.trim(), "UTF-8")
            val places = JSONObject(
                get("https://geocoding-api.open-meteo.com/v1/search?name=$encodedCity&count=5&language=en&format=json")
                    ?: return null
            )
            // Up to five matches are asked for, but only the first is used. An empty or missing
            // results array gives null.
            val place = places.optJSONArray("results")?.optJSONObject(0) ?: return null
            // Only the two current wind fields read below are requested, using the coordinates of
            // the first match.
            val forecast = JSONObject(
                get(
                    "https://api.open-meteo.com/v1/forecast?latitude=${place.getDouble("latitude")}" +
                        "&longitude=${place.getDouble("longitude")}" +
                        "&current=wind_speed_10m,wind_direction_10m&timezone=auto"
                ) ?: return null
            )
            val current = forecast.getJSONObject("current")
            // getInt turns a fractional direction into whole degrees, which is what
            // getWindDirection and the cache take.
            current.getDouble("wind_speed_10m") to current.getInt("wind_direction_10m")
        } catch (e: Exception) {
            // Network, parsing and missing-field errors all end here and give null.
            Log.e(TAG, "Error fetching the wind for $city", e)
            null
        }
    }

    private fun get(url: String): String? {
        // openConnection does not connect yet, so the timeouts set below still apply.
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            // In milliseconds: 15 s to connect and 15 s for any single read. A stalled server
            // throws, and fetchWind catches it.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // Reading responseCode sends the request. Any status other than 200 returns null and
            // no body.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.bufferedReader().readText()
            } else {
                null
            }
        } finally {
            // Runs on every path, including when responseCode or the read throws.
            connection.disconnect()
        }
    }
}
