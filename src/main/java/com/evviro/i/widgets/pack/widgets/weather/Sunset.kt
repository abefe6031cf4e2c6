/*
 * Runs a home-screen widget that shows the day's sunset time for a city saved per widget. Each
 * update reads the city and any cached coordinates from shared preferences and draws a
 * placeholder. It then either geocodes the city, caching the coordinates, or goes straight to an
 * HTTP request to a public sunrise/sunset JSON API, and draws the result as text bitmaps in
 * bundled fonts. Background work runs on a shared IO coroutine scope, with the latest job per
 * widget id kept in a synchronized map so that a new update cancels the previous one. An exact
 * alarm re-sends the update action at 01:00 on the following day, and disabling the widget cancels
 * that alarm and all jobs.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import kotlin.math.max

/**
 * Handles both the standard widget broadcasts and its own alarm action, and funnels every refresh
 * of a single widget through updateWidget.
 */
class Sunset : AppWidgetProvider() {

    /**
     * A new provider instance is created for each broadcast, so the scope and the job map live
     * here to be shared across those instances.
     */
    companion object {
        private const val TAG = "WidgetWeatherSunset"
        /**
         * The daily alarm sends this action, and onReceive treats it like a standard update.
         */
        const val ACTION_UPDATE_WIDGET = "com.evviro.i.widgets.pack.ACTION_UPDATE_SUNSET"
        /**
         * String.format fills the two placeholders with the latitude and longitude strings, in
         * that order.
         */
        private const val SUNRISE_SUNSET_API_URL = "https://api.sunrisesunset.io/json?lat=%s&lng=%s"
        /**
         * Sizes are in pixels and go to createTextBitmap: the time is drawn at 280 and the
         * location line at 140.
         */
        private const val TIME_FONT_SIZE = 280
        private const val LOCATION_FONT_SIZE = 140
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"
        /**
         * SupervisorJob keeps one failed child from cancelling the scope or its sibling jobs, and
         * Dispatchers.IO suits the blocking network and geocoder calls.
         */
        private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        /**
         * Maps a widget id to its latest job. Every access is wrapped in synchronized(activeJobs),
         * because main-thread broadcasts and IO coroutines both touch it.
         */
        private val activeJobs = mutableMapOf<Int, Job>()

        /**
         * Renders text into a bitmap cropped to its ink bounds, so RemoteViews can show a custom
         * font through an ImageView. For example, bounds of left=4, top=-200, width=500 and
         * height=210 give a 500x210 bitmap with the text drawn at (-4, 200).
         */
        fun createTextBitmap(context: Context, text: String, textSizePx: Int, fontPath: String = FONT_PATH_MAINB): Bitmap {
            return try {
                val typeface = Typeface.createFromAsset(context.assets, fontPath)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    textSize = textSizePx.toFloat()
                    color = android.graphics.Color.WHITE
                    this.isSubpixelText = true
                    this.isFilterBitmap = true
                }
                val bounds = Rect().also { paint.getTextBounds(text, 0, text.length, it) }
                // Empty or whitespace text yields zero-sized bounds, and createBitmap rejects a
                // zero width or height, so each side is at least 1.
                Bitmap.createBitmap(
                    max(1, bounds.width()),
                    max(1, bounds.height()),
                    Bitmap.Config.ARGB_8888
                ).also { bitmap ->
                    Canvas(bitmap).apply {
                        // Bounds are relative to the baseline, with top negative above it, so
                        // negating left and top puts the glyphs' top-left corner at pixel 0,0.
                        drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
                    }
                }
            } catch (e: Exception) {
                // On any failure, such as a missing font asset, callers still receive a blank 1x1
                // bitmap they can set on the view.
                Log.e(TAG, "Error creating text bitmap for '$text'", e)
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Pending ratio choices are applied before the loop so that the layouts built by
        // updateWidget pick them up.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
        // Each update moves the single alarm to 01:00 on the next day.
        scheduleUpdate(context)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // Rebuilding on resize lets the ratio helper use the new size. It also restarts the fetch
        // for this widget.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clears the stored aspect-ratio choice of the removed widgets.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleUpdate(context)
    }

    override fun onDisabled(context: Context) {
        cancelUpdate(context)
        // Running jobs are cancelled and the map is cleared before the scope's children are cancelled.
        synchronized(activeJobs) { activeJobs.values.forEach { it.cancel() }; activeJobs.clear() }
        // cancelChildren leaves the scope itself active, so a later onEnabled can launch work in
        // it again.
        ioScope.coroutineContext.cancelChildren()
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The standard update is kept from the superclass so that its own onUpdate dispatch does
        // not run as well as the block below, which would update twice.
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }

        // The system clears alarms on reboot, so handling boot here leads to onUpdate and
        // reschedules the alarm.
        if ((intent.action == ACTION_UPDATE_WIDGET ||
                    intent.action == Intent.ACTION_BOOT_COMPLETED ||
                    intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Ids come from a single-id extra first, then an id array, and otherwise from all
            // placed widgets of this provider. The alarm intent carries neither extra, so it
            // refreshes every widget. An explicit invalid id gives an empty array, and nothing is
            // updated.
            val widgetIds = if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID)
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    intArrayOf(widgetId)
                } else {
                    intArrayOf()
                }
            } else if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: intArrayOf()
            } else {
                // The alarm intent is explicit, so its component is set; the other case falls back
                // to this class.
                appWidgetManager.getAppWidgetIds(intent.component ?: getComponentName(context))
            }

            if (widgetIds.isNotEmpty()) {
                onUpdate(context, appWidgetManager, widgetIds)
            }
        }
    }

    /**
     * Shows a placeholder at once and leaves the real time to an asynchronous geocode or fetch.
     * Without a saved city, it shows "--:--" and makes a tap open the configuration screen.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // Cancels any in-flight job so a stale result cannot overwrite this refresh. The map
            // entry is replaced later when the new job is launched.
            synchronized(activeJobs) { activeJobs[appWidgetId]?.cancel() }

            val prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
            // Per-widget keys in "WeatherWidgetPrefs" are "city_<id>", "lat_<id>" and "lng_<id>".
            val cityName = prefs.getString("city_$appWidgetId", null)

            if (cityName != null) {
                val views = RemoteViews(context.packageName, R.layout.sunset_layout)
                WidgetRatioUtils.applyUserPreference(
                    context,
                    views,
                    appWidgetManager,
                    appWidgetId,
                    R.id.widget_root,
                    WidgetRatioUtils.AspectRatio.RATIO_2X1
                )
                // The "..." placeholder is pushed before any network work so the widget shows it
                // is loading.
                createTextBitmap(context, "...", TIME_FONT_SIZE, FONT_PATH_MAINB).also { views.setImageViewBitmap(R.id.sunset_time_image, it) }
                appWidgetManager.updateAppWidget(appWidgetId, views)

                val lat = prefs.getString("lat_$appWidgetId", null)
                val lon = prefs.getString("lng_$appWidgetId", null)

                // Geocoding is skipped only when both cached coordinates are present.
                if (lat != null && lon != null) {
                    fetchSunsetData(context, appWidgetManager, appWidgetId, lat, lon)
                } else {
                    geocodeCity(context, appWidgetManager, appWidgetId, cityName)
                }
            } else {
                val views = RemoteViews(context.packageName, R.layout.sunset_layout)
                WidgetRatioUtils.applyUserPreference(
                    context,
                    views,
                    appWidgetManager,
                    appWidgetId,
                    R.id.widget_root,
                    WidgetRatioUtils.AspectRatio.RATIO_2X1
                )
                createTextBitmap(context, "--:--", TIME_FONT_SIZE, FONT_PATH_MAINB).also { views.setImageViewBitmap(R.id.sunset_time_image, it) }
                // Using the widget id as the request code keeps one PendingIntent per widget.
                // PendingIntent matching ignores extras, so with a shared code FLAG_UPDATE_CURRENT
                // would let one widget's id overwrite another's.
                Intent(context, WeatherWidgetConfigActivity::class.java).apply { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId) }
                    .let { configIntent ->
                        PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                            .also { pendingIntent -> views.setOnClickPendingIntent(R.id.widget_root, pendingIntent) }
                    }
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        } catch (e: Exception) {
            // Any failure while building the views falls back to "--:--", and no click action is
            // set on this path.
            Log.e(TAG, "Error updating widget", e)
            val errorViews = RemoteViews(context.packageName, R.layout.sunset_layout)
            WidgetRatioUtils.applyUserPreference(
                context,
                errorViews,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.RATIO_2X1
            )
            createTextBitmap(context, "--:--", TIME_FONT_SIZE, FONT_PATH_MAINB).also { errorViews.setImageViewBitmap(R.id.sunset_time_image, it) }
            appWidgetManager.updateAppWidget(appWidgetId, errorViews)
        }
    }

    private fun geocodeCity(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, cityName: String) {
        // Geocoder blocks, so it runs on IO. Only the first of at most one result is used, and its
        // doubles are stored as strings, e.g. 48.85 becomes "48.85".
        val job = ioScope.launch {
            try {
                val address = Geocoder(context).getFromLocationName(cityName, 1)?.firstOrNull()
                if (address != null) {
                    val lat = address.latitude.toString()
                    val lon = address.longitude.toString()
                    // The prefs write and the fetch start on Main. fetchSunsetData launches its
                    // own job and replaces this job's entry in the map.
                    withContext(Dispatchers.Main) {
                        // Cache the coordinates so later updates skip geocoding
                        context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE).edit().apply {
                            putString("lat_$appWidgetId", lat)
                            putString("lng_$appWidgetId", lon)
                            apply()
                        }
                        fetchSunsetData(context, appWidgetManager, appWidgetId, lat, lon)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        val views = RemoteViews(context.packageName, R.layout.sunset_layout)
                        WidgetRatioUtils.applyUserPreference(
                            context,
                            views,
                            appWidgetManager,
                            appWidgetId,
                            R.id.widget_root,
                            WidgetRatioUtils.AspectRatio.RATIO_2X1
                        )
                        createTextBitmap(context, "--:--", TIME_FONT_SIZE, FONT_PATH_MAINB).also { views.setImageViewBitmap(R.id.sunset_time_image, it) }
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                        // Toast is shown from the Main context because it needs a Looper thread.
                        Toast.makeText(context, "Could not find location coordinates", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    val views = RemoteViews(context.packageName, R.layout.sunset_layout)
                    WidgetRatioUtils.applyUserPreference(
                        context,
                        views,
                        appWidgetManager,
                        appWidgetId,
                        R.id.widget_root,
                        WidgetRatioUtils.AspectRatio.RATIO_2X1
                    )
                    createTextBitmap(context, "--:--", TIME_FONT_SIZE, FONT_PATH_MAINB).also { views.setImageViewBitmap(R.id.sunset_time_image, it) }
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    Toast.makeText(context, "Error finding location coordinates", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The job is recorded after launch, so updateWidget can cancel it on the next refresh.
        synchronized(activeJobs) { activeJobs[appWidgetId] = job }
    }

    /**
     * Checks the network, calls the API with 15-second timeouts and accepts only HTTP 200 with a
     * status of "OK". It then draws the trimmed sunset time and a lowercase "sunset in <city>"
     * line.
     */
    fun fetchSunsetData(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, lat: String, lon: String) {
        val job = ioScope.launch {
            try {
                // Throwing sends the no-network case into the same catch that shows "--:--" and a
                // toast.
                if (!isNetworkAvailable(context)) throw IOException("No network connection")
                val url = URL(String.format(SUNRISE_SUNSET_API_URL, lat, lon))
                val conn = url.openConnection() as HttpURLConnection
                try {
                conn.requestMethod = "GET"
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    reader.use { r -> while (r.readLine().also { line = it } != null) { response.append(line) } }
                    val json = JSONObject(response.toString())
                    // A missing "status" or "results" makes getString or getJSONObject throw, and
                    // the outer catch handles it.
                    if (json.getString("status") == "OK") {
                        val sunset = json.getJSONObject("results").getString("sunset")
                        withContext(Dispatchers.Main) {
                            val views = RemoteViews(context.packageName, R.layout.sunset_layout)
                            WidgetRatioUtils.applyUserPreference(
                                context,
                                views,
                                appWidgetManager,
                                appWidgetId,
                                R.id.widget_root,
                                WidgetRatioUtils.AspectRatio.RATIO_2X1
                            )
                            val prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
                            // The city is read again when drawing; if absent, the empty default
                            // makes the line read "sunset in ".
                            val cityNameFromPrefs = prefs.getString("city_$appWidgetId", "") ?: ""
                            createTextBitmap(context, formatTimeWithoutSeconds(sunset), TIME_FONT_SIZE, FONT_PATH_MAINB).also { views.setImageViewBitmap(R.id.sunset_time_image, it) }
                            createTextBitmap(context, "sunset in ${cityNameFromPrefs.lowercase()}", LOCATION_FONT_SIZE, FONT_PATH_MAINR).also { views.setImageViewBitmap(R.id.sunset_location_image, it) }
                            views.setImageViewResource(R.id.sunset_icon, R.drawable.ic_sunset)
                            appWidgetManager.updateAppWidget(appWidgetId, views)
                        }
                    } else throw IOException("API error: $responseCode")
                } else throw IOException("API error: $responseCode")
                } finally { conn.disconnect() }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching sunset data", e)
                withContext(Dispatchers.Main) {
                    val views = RemoteViews(context.packageName, R.layout.sunset_layout)
                    WidgetRatioUtils.applyUserPreference(
                        context,
                        views,
                        appWidgetManager,
                        appWidgetId,
                        R.id.widget_root,
                        WidgetRatioUtils.AspectRatio.RATIO_2X1
                    )
                    createTextBitmap(context, "--:--", TIME_FONT_SIZE, FONT_PATH_MAINB).also { views.setImageViewBitmap(R.id.sunset_time_image, it) }
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    Toast.makeText(context, "Error fetching sunset data", Toast.LENGTH_SHORT).show()
                }
            } finally { synchronized(activeJobs) { if (activeJobs[appWidgetId] === coroutineContext[Job]) activeJobs.remove(appWidgetId) } }
        }
        synchronized(activeJobs) { activeJobs[appWidgetId] = job }
    }

    // Drops the seconds from an "h:mm:ss AM" style time, keeping the AM/PM suffix
    fun formatTimeWithoutSeconds(time: String): String {
        // Exactly two colons are required, so "19:45" and "1:02:03:04" come back unchanged.
        val colonCount = time.count { it == ':' }
        if (colonCount != 2) return time
        val parts = time.split(":")
        return if (parts.size >= 3) {
            val hour = parts[0]
            val minute = parts[1]
            // For "7:45:12 PM", parts[2] is "12 PM", which splits into ["12", "PM"], and the
            // result is "7:45 PM". For "19:45:12" there is no suffix, so the input is returned
            // with its seconds.
            val secondAndAmPm = parts[2].split(" ")
            if (secondAndAmPm.size >= 2) {
                val amPm = secondAndAmPm[1]
                "$hour:$minute $amPm"
            } else {
                time
            }
        } else {
            time
        }
    }

    private fun getComponentName(context: Context): ComponentName {
        // Used to look up every widget id of this provider when an update intent names none.
        return ComponentName(context, Sunset::class.java)
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Only the active network's INTERNET capability is checked, so a network that has not yet
        // reached the internet still passes.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Next refresh at 01:00 tomorrow
    private fun scheduleUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The action and request code 0 must match cancelUpdate, or AlarmManager.cancel would not
        // find this alarm.
        val intent = Intent(context, Sunset::class.java).apply { action = ACTION_UPDATE_WIDGET }
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val calendar = Calendar.getInstance().apply {
            // A day is added first, then the time is set. Called at 00:30 on the 5th, this gives
            // 01:00 on the 6th, skipping 01:00 on the 5th. Milliseconds are not reset.
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 1)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }
        // The alarm is exact and fires even in Doze. Setting an equal PendingIntent replaces the
        // previous alarm, so only one is pending.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
    }

    private fun cancelUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Builds a PendingIntent equal to the one in scheduleUpdate (same component, action and
        // request code) so the cancel matches it.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(context, Sunset::class.java).apply { action = ACTION_UPDATE_WIDGET }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        alarmManager.cancel(pendingIntent)
    }
}
