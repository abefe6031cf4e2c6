/*
 * Runs a home-screen widget that shows the sunrise and sunset times for the city stored for each
 * widget instance. An update reads the city and any saved coordinates from WeatherWidgetPrefs and
 * shows a loading state at once. It then launches an IO coroutine that geocodes the city if needed
 * and queries a web service. The result is cached per widget, and the widget is redrawn on the
 * main thread, with each time written both as text and as a bitmap in a bundled font. A companion
 * map from widget id to job lets a new update cancel the previous one, and lets onDisabled stop
 * them all. A daily exact alarm, boot, system update broadcasts and refresh taps all reach
 * onReceive, which turns them into onUpdate calls.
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
import android.graphics.Color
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
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each view path builds a new RemoteViews and replaces the whole widget with updateAppWidget, so a
 * tap handler exists only if the path that drew the current state set it: refresh after a
 * successful draw and on the Error view, the configuration screen when no city is set, none
 * otherwise.
 */
class SunSetRise : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetWeatherSunSetRise"
        /**
         * The two %s slots take latitude then longitude exactly as the stored strings.
         */
        private const val SUNRISE_SUNSET_API_URL = "https://api.sunrisesunset.io/json?lat=%s&lng=%s"
        /**
         * Holds the last good response per widget, separate from the WeatherWidgetPrefs file that
         * holds each widget's city and coordinates.
         */
        private const val PREF_NAME = "SunriseSunsetWidgetData"
        /**
         * Serves as the action of both the daily alarm and the refresh button; onReceive treats it
         * like a system update request.
         */
        const val ACTION_UPDATE_WIDGET = "com.evviro.i.widgets.pack.ACTION_UPDATE_WIDGET"
        /**
         * Lives as long as the process rather than one broadcast; the SupervisorJob keeps one
         * failed or cancelled widget job from cancelling the others.
         */
        private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        /**
         * Maps a widget id to that widget's latest geocode or fetch job; it is touched from the
         * main thread and from IO coroutines, so every access sits inside
         * synchronized(activeJobs).
         */
        val activeJobs = mutableMapOf<Int, Job>()

        /**
         * Renders the string into a new ARGB bitmap sized to its measured bounds; textSizeSp goes
         * straight into Paint.textSize, which is in pixels, so 48 gives 48 px text.
         */
        private fun createBitmapText(
            context: Context,
            timeText: String,
            textSizeSp: Float,
            textColor: Int
        ): Bitmap {
            // Loaded from the asset on every call; if loading throws, updateTimeDisplay catches
            // it.
            val typeface: Typeface = Typeface.createFromAsset(context.assets, "font/mainb.otf")
            val paint = Paint().apply {
                isAntiAlias = true
                this.typeface = typeface
                textSize = textSizeSp
                color = textColor
                style = Paint.Style.FILL
                textAlign = Paint.Align.LEFT
            }
            val bounds = Rect()
            paint.getTextBounds(timeText, 0, timeText.length, bounds)
            // There are 8 px of padding on each side. Text bounds of 100×40 give a 116×56 bitmap,
            // with the text drawn at x=8 and its top edge at y=8. An empty string gives a 16×16
            // bitmap.
            val bitmap = Bitmap.createBitmap(bounds.width() + 16, bounds.height() + 16, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The y argument is the baseline, and bounds.top is negative above it: with top = -35
            // the baseline lands at y = 43.
            canvas.drawText(timeText, 8f, 8f - bounds.top, paint)
            return bitmap
        }

        /**
         * Sets the text view first, so if rendering the bitmap fails the text view still shows the
         * new string and the exception is only logged.
         */
        @JvmStatic
        fun updateTimeDisplay(
            context: Context,
            views: RemoteViews,
            textViewId: Int,
            imageViewId: Int,
            timeText: String,
            textSize: Float = 48f,
            textColor: Int = Color.WHITE
        ) {
            views.setTextViewText(textViewId, timeText)
            try {
                val bitmap = createBitmapText(context, timeText, textSize, textColor)
                views.setImageViewBitmap(imageViewId, bitmap)
            } catch (e: Exception) {
                Log.e(TAG, "Error creating bitmap text: ${e.message}")
            }
        }
    }

    /**
     * Holds the raw strings from the response's results object, kept as received so they can be
     * cached and read back unchanged.
     */
    data class SunriseSunsetData(
        val sunrise: String,
        val sunset: String,
        val date: String,
        val timezone: String
    ) {
        fun getFormattedSunrise(): String = formatTimeWithoutSeconds(sunrise)

        fun getFormattedSunset(): String = formatTimeWithoutSeconds(sunset)

        /**
         * Works only on strings with exactly two colons and a second space-separated word: 6:42:31
         * AM splits into 6, 42 and "31 AM", giving 6:42 AM. 18:42:31 has no second word, and 6:42
         * AM has one colon, so both come back unchanged.
         */
        private fun formatTimeWithoutSeconds(timeString: String): String {
            val colonCount = timeString.count { it == ':' }
            if (colonCount == 2) {
                val parts = timeString.split(":")
                if (parts.size >= 3) {
                    val hours = parts[0]
                    val minutes = parts[1]
                    val secParts = parts[2].split(" ")
                    if (secParts.size >= 2) {
                        val amPm = secParts[1]
                        return "$hours:$minutes $amPm"
                    }
                }
            }
            return timeString
        }
    }

    /**
     * Rebuilds the intent scheduleUpdate uses, with the same class, action, request code 0 and no
     * extras, because PendingIntent matching needs these to agree; a different request code or
     * action would cancel nothing.
     */
    private fun cancelUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(context, SunSetRise::class.java).apply {
            action = ACTION_UPDATE_WIDGET
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
    }

    private fun getComponentName(context: Context): ComponentName {
        return ComponentName(context.packageName, SunSetRise::class.java.name)
    }

    /**
     * Checks only that the active network claims internet capability, not that the server is
     * reachable, so the request can still fail with an IOException.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Keys carry the widget id as a suffix, such as sunrise_7, so each widget keeps its own cache;
     * apply() updates memory at once and writes to disk later.
     */
    private fun saveSunriseSunsetData(context: Context, appWidgetId: Int, data: SunriseSunsetData) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("sunrise_$appWidgetId", data.sunrise)
            putString("sunset_$appWidgetId", data.sunset)
            putString("date_$appWidgetId", data.date)
            putString("timezone_$appWidgetId", data.timezone)
            putLong("timestamp_$appWidgetId", System.currentTimeMillis())
            apply()
        }
    }

    /**
     * Returns null unless all four fields exist, so a partly written cache counts as no cache.
     */
    private fun getLastSavedSunriseSunsetData(context: Context, appWidgetId: Int): SunriseSunsetData? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val sunrise = prefs.getString("sunrise_$appWidgetId", null) ?: return null
        val sunset = prefs.getString("sunset_$appWidgetId", null) ?: return null
        val date = prefs.getString("date_$appWidgetId", null) ?: return null
        val timezone = prefs.getString("timezone_$appWidgetId", null) ?: return null
        return SunriseSunsetData(sunrise, sunset, date, timezone)
    }

    /**
     * Refreshes every id given, then re-arms the daily alarm; scheduling with a matching
     * PendingIntent replaces the earlier alarm rather than adding one.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
        scheduleUpdate(context)
    }

    /**
     * Has three outcomes. With no city, it shows placeholders and a tap opens configuration. With
     * a city, it shows Loading... and hands off to an IO job that redraws later. If anything
     * throws, it shows Error with a refresh button. It returns before any network work finishes.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // Stops the job still registered for this widget before this update registers its own.
            synchronized(activeJobs) { activeJobs[appWidgetId]?.cancel() }
            val prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
            val city = prefs.getString("city_$appWidgetId", null)
            if (city == null) {
                val views = RemoteViews(context.packageName, R.layout.sunsetrisep)
                WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
                views.setTextViewText(R.id.cityNameText, "Location not set")
                updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, "--:--")
                updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, "--:--")
                // Using appWidgetId as the request code keeps each widget's PendingIntent
                // distinct, because extras do not count in intent matching; with
                // FLAG_UPDATE_CURRENT, a shared request code would make all widgets share one
                // intent carrying the last id.
                val intent = Intent(context, WeatherWidgetConfigActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                val pendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent)
                appWidgetManager.updateAppWidget(appWidgetId, views)
                return
            }
            val views = RemoteViews(context.packageName, R.layout.sunsetrisep)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            views.setTextViewText(R.id.cityNameText, city)
            updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, "Loading...")
            updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, "Loading...")
            // Pushed before the lookup starts, so the user sees progress until the job's redraw
            // replaces it.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            val lat = prefs.getString("lat_$appWidgetId", null)
            val lng = prefs.getString("lng_$appWidgetId", null)
            // Coordinates are saved after the first successful geocode, so later updates skip the
            // Geocoder and go straight to the request.
            if (lat == null || lng == null) {
                geocodeCity(context, appWidgetManager, appWidgetId, city)
            } else {
                fetchSunriseSunsetData(context, appWidgetManager, appWidgetId, lat, lng)
            }
        } catch (e: Exception) {
            // Reached only for failures on the calling thread, such as while building views;
            // errors inside the launched jobs are handled in those jobs.
            Log.e(TAG, "Error updating widget", e)
            val views = RemoteViews(context.packageName, R.layout.sunsetrisep)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            views.setTextViewText(R.id.cityNameText, "Error")
            updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, "--:--")
            updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, "--:--")
            val refreshIntent = Intent(context, SunSetRise::class.java).apply {
                action = ACTION_UPDATE_WIDGET
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // Uses the same request code and action as updateWidgetView, so both paths give a
            // widget the same refresh PendingIntent.
            val updateIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.refreshButton, updateIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Searches on IO for a single match and then switches to Main. Found coordinates are saved and
     * fetched, a null or empty result shows the not-found message, and a thrown error, for example
     * from the geocoding service, shows the failure message.
     */
    private fun geocodeCity(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, city: String) {
        val job = ioScope.launch {
            try {
                val address = Geocoder(context).getFromLocationName(city, 1)?.firstOrNull()
                // Double.toString gives strings such as 48.8566, which later go into the URL
                // unchanged.
                val lat = address?.latitude?.toString()
                val lon = address?.longitude?.toString()
                if (lat != null && lon != null) {
                    withContext(Dispatchers.Main) {
                        geocodeCitySaveAndFetch(context, appWidgetManager, appWidgetId, lat, lon)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        geocodeCityNotFound(context, appWidgetManager, appWidgetId, city)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    geocodeCityFailed(context, appWidgetManager, appWidgetId, city)
                }
            }
        }
        // Registered after launch; the fetch started from geocodeCitySaveAndFetch later overwrites
        // this entry with its own job.
        synchronized(activeJobs) { activeJobs[appWidgetId] = job }
    }

    /**
     * Runs on Main; because apply() changes the in-memory prefs at once, the next updateWidget
     * finds lat and lng even if the disk write is still pending.
     */
    private suspend fun geocodeCitySaveAndFetch(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, lat: String, lng: String) {
        val prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("lat_$appWidgetId", lat)
            putString("lng_$appWidgetId", lng)
            apply()
        }
        fetchSunriseSunsetData(context, appWidgetManager, appWidgetId, lat, lng)
    }

    /**
     * Shows the city with placeholder times and sets no tap handler; only its toast differs from
     * geocodeCityNotFound, telling a thrown lookup error apart from a search with no result.
     */
    private suspend fun geocodeCityFailed(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, city: String) {
        val views = RemoteViews(context.packageName, R.layout.sunsetrisep)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
        views.setTextViewText(R.id.cityNameText, city)
        updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, "--:--")
        updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, "--:--")
        appWidgetManager.updateAppWidget(appWidgetId, views)
        Toast.makeText(context, "Error finding location coordinates", Toast.LENGTH_SHORT).show()
    }

    private suspend fun geocodeCityNotFound(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, city: String) {
        val views = RemoteViews(context.packageName, R.layout.sunsetrisep)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
        views.setTextViewText(R.id.cityNameText, city)
        updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, "--:--")
        updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, "--:--")
        appWidgetManager.updateAppWidget(appWidgetId, views)
        Toast.makeText(context, "Could not find location coordinates", Toast.LENGTH_SHORT).show()
    }

    /**
     * Launches one IO job per call. On success it parses the results, caches them and redraws on
     * Main. On any failure it shows this widget's cached times, or placeholders when there is no
     * cache, with a toast chosen by whether the error was an IOException.
     */
    fun fetchSunriseSunsetData(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        lat: String,
        lng: String
    ) {
        val job = ioScope.launch {
            var isNetworkError = false
            var connection: HttpURLConnection? = null
            try {
                // Thrown as an IOException, so an offline device counts as a network error below.
                if (!isNetworkAvailable(context)) {
                    throw IOException("No network connection")
                }
                // For lat 48.8566 and lng 2.3522, the query becomes lat=48.8566&lng=2.3522.
                val url = String.format(SUNRISE_SUNSET_API_URL, lat, lng)
                connection = URL(url).openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "GET"
                    // Going past either 15 s limit throws SocketTimeoutException, which is an
                    // IOException, so it is handled as a network error.
                    connectTimeout = 15000
                    readTimeout = 15000
                }
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // Lines are concatenated without separators
                    val response = StringBuilder()
                    BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                    }
                    val json = JSONObject(response.toString())
                    // A 200 reply whose status is not OK falls through to the throw below, and so
                    // does any other HTTP code.
                    if (json.getString("status") == "OK") {
                        val results = json.getJSONObject("results")
                        val sunrise = results.getString("sunrise")
                        val sunset = results.getString("sunset")
                        val date = results.getString("date")
                        val timezone = results.getString("timezone")
                        val data = SunriseSunsetData(sunrise, sunset, date, timezone)
                        // Cached before the redraw, so a later failed fetch can still show these
                        // times.
                        saveSunriseSunsetData(context, appWidgetId, data)
                        withContext(Dispatchers.Main) {
                            updateWidgetView(context, appWidgetManager, appWidgetId, data)
                        }
                        // Leaves the coroutine and skips the throw below; the finally block still
                        // runs.
                        return@launch
                    }
                }
                // Because this is an IOException, an HTTP error or a reply with status
                // INVALID_REQUEST gets the same network toast as being offline.
                throw IOException("API error: ${connection.responseCode}")
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching sunrise/sunset data", e)
                // Parse errors and missing keys raise JSONException, not IOException, so they get
                // the generic message when there is no cache and no toast when there is one.
                isNetworkError = e is IOException
                getLastSavedSunriseSunsetData(context, appWidgetId)?.let { data ->
                    withContext(Dispatchers.Main) {
                        updateWidgetView(context, appWidgetManager, appWidgetId, data)
                        if (isNetworkError) {
                            Toast.makeText(context, "Network error. Using cached data.", Toast.LENGTH_SHORT).show()
                        }
                    }
                } ?: run {
                    // With no cache, shows the stored city, or Unknown Location, with placeholder
                    // times.
                    withContext(Dispatchers.Main) {
                        val views = RemoteViews(context.packageName, R.layout.sunsetrisep)
                        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
                        val prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
                        val cityName = prefs.getString("city_$appWidgetId", "Unknown Location")
                        views.setTextViewText(R.id.cityNameText, cityName)
                        updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, "--:--")
                        updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, "--:--")
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                        if (isNetworkError) {
                            Toast.makeText(context, "Network error. Please try again later.", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(context, "Error fetching sunrise/sunset data", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } finally {
                connection?.disconnect()
                // Removes the entry only if it still holds this job, so a newer job that replaced
                // it stays registered.
                synchronized(activeJobs) { if (activeJobs[appWidgetId] === coroutineContext[Job]) activeJobs.remove(appWidgetId) }
            }
        }
        synchronized(activeJobs) { activeJobs[appWidgetId] = job }
    }

    /**
     * Also used for the cached fallback, so the widget may show times from an earlier day, and the
     * date is not shown. The refresh button sends ACTION_UPDATE_WIDGET with this widget's id,
     * which onReceive turns into an update of this widget alone.
     */
    fun updateWidgetView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        data: SunriseSunsetData
    ) {
        val views = RemoteViews(context.packageName, R.layout.sunsetrisep)
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
        val prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
        val cityName = prefs.getString("city_$appWidgetId", "Unknown Location")
        views.setTextViewText(R.id.cityNameText, cityName)
        updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, data.getFormattedSunrise())
        updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, data.getFormattedSunset())
        val intent = Intent(context, SunSetRise::class.java).apply {
            action = ACTION_UPDATE_WIDGET
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context, appWidgetId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.refreshButton, pendingIntent)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // AppWidgetProvider.onReceive would itself call onUpdate for the system update broadcast,
        // and this method calls onUpdate below, so super is skipped for that action to avoid
        // refreshing twice.
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }
        if (intent.action == ACTION_UPDATE_WIDGET ||
            intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_BOOT_COMPLETED
        ) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // A refresh tap brings one id and a system update brings an array. The alarm and boot
            // broadcasts bring neither, so every placed instance is updated. An invalid single id
            // or a null array gives an empty array, and nothing runs.
            val appWidgetIds = when {
                intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) -> {
                    val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                    if (id != AppWidgetManager.INVALID_APPWIDGET_ID) intArrayOf(id) else intArrayOf()
                }
                intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) -> {
                    intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: intArrayOf()
                }
                else -> {
                    // The alarm intent is explicit, so its component already names this class; the
                    // fallback builds the same name.
                    val thisWidget = intent.component ?: getComponentName(context)
                    appWidgetManager.getAppWidgetIds(thisWidget)
                }
            }
            if (appWidgetIds.isNotEmpty()) {
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
    }

    // Next refresh: tomorrow at 01:00
    private fun scheduleUpdate(context: Context) {
        // Uses request code 0 and no extras, the same as cancelUpdate, so one daily alarm serves
        // all instances.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, SunSetRise::class.java).apply {
            action = ACTION_UPDATE_WIDGET
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The day is added before the hour is set, so a call at 00:30 also targets 01:00 of the
        // next day, not today's 01:00 half an hour away; milliseconds keep their current value.
        val calendar = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 1)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }
        // RTC_WAKEUP with the idle exemption lets the alarm fire even when the device is dozing;
        // it fires once, and the onUpdate it triggers schedules the next one.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            pendingIntent
        )
    }

    /**
     * A resize or other options change reruns the whole update, cancelling any job in flight and
     * fetching again.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Called when the first instance is placed; it arms the alarm even before any onUpdate runs.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleUpdate(context)
    }

    /**
     * Called when the last instance is removed. It cancels the alarm and every tracked job.
     * cancelChildren also stops jobs no longer in the map, yet leaves the scope usable for widgets
     * added later.
     */
    override fun onDisabled(context: Context) {
        cancelUpdate(context)
        synchronized(activeJobs) {
            activeJobs.values.forEach { it.cancel() }
            activeJobs.clear()
        }
        ioScope.coroutineContext.cancelChildren()
        super.onDisabled(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drops the ratio entries for the removed ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
}
