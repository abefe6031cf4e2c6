/*
 * Shows today's sunrise time for a city the user set up, as a home-screen widget. Each update
 * reads that widget's saved city and coordinates from shared preferences and draws a placeholder.
 * It then either geocodes the city, storing the coordinates it finds, or goes straight to an HTTP
 * request for the sunrise time. Results and errors are drawn as text bitmaps into RemoteViews.
 * Background work runs on one shared IO coroutine scope and is tracked per widget id, so a new
 * update cancels the older job. An exact alarm, re-armed on each update, sends a custom broadcast
 * at 01:00 the next day that comes back through onReceive.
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
import androidx.core.content.edit
import androidx.core.graphics.createBitmap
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

/**
 * The system creates a new provider object for each broadcast, so state that must outlive one call
 * is kept in the companion object.
 */
class Sunrise : AppWidgetProvider() {
    companion object {
        private const val TAG = "WidgetWeatherSunrise"
        /**
         * The two %s slots are filled in order with the latitude and longitude strings, exactly as
         * they are stored in preferences.
         */
        private const val SUNRISE_SUNSET_API_URL = "https://api.sunrisesunset.io/json?lat=%s&lng=%s"
        private const val FONT_PATH_MAINR = "font/mainr.otf"
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        /**
         * The alarm's broadcast carries this action, and onReceive handles it like a system update
         * request.
         */
        const val ACTION_UPDATE_WIDGET = "com.evviro.i.widgets.pack.ACTION_UPDATE_SUNRISE"

        /**
         * These are Paint text sizes in pixels; each bitmap is cut to fit its text, so larger
         * values give larger bitmaps.
         */
        private const val TIME_FONT_SIZE = 280;
        private const val LOCATION_FONT_SIZE = 140;

        /**
         * With a SupervisorJob, one failed child does not cancel the scope, so other widgets' jobs
         * keep running; onDisabled cancels only the children, and the scope stays usable.
         */
        private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // Running jobs per widget id, shared by all provider instances
        private val activeJobs = mutableMapOf<Int, Job>()

        /**
         * Draws the text in white with the given asset font onto a bitmap cropped to the text's
         * ink bounds; on any failure, such as a missing font asset, it returns a blank 1x1 bitmap,
         * so callers always have something to set.
         */
        fun createTextBitmap(context: Context, text: String, textSize: Int, fontPath: String = FONT_PATH_MAINB): Bitmap {
            try {
                val font = Typeface.createFromAsset(context.assets, fontPath)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    typeface = font
                    this.textSize = textSize.toFloat()
                    color = Color.WHITE
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)

                // Empty or all-space text has zero-size bounds, and a zero-size bitmap cannot be
                // created, so each side is at least 1; for example "" gives a 1x1 bitmap.
                val bitmap = createBitmap(
                    maxOf(1, bounds.width()),
                    maxOf(1, bounds.height())
                )

                val canvas = Canvas(bitmap)
                // The bounds are measured from the baseline origin, with top negative, so shifting
                // by -left and -top puts the ink at the bitmap's corner; with top = -200, the
                // baseline is drawn at y = 200 and the glyph tops land on y = 0.
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

                return bitmap
            } catch (e: Exception) {
                Log.e(TAG, "Error creating text bitmap for '$text'", e)
                return createBitmap(1, 1)
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Apply pending ratio preferences to these widgets
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
        // Re-arms the alarm on every update; the PendingIntent matches the earlier one, so it
        // replaces that alarm instead of adding a second.
        scheduleUpdate(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleUpdate(context)
    }

    /**
     * Runs when the last instance is removed: the alarm is cancelled and no background work is
     * left running.
     */
    override fun onDisabled(context: Context) {
        cancelUpdate(context)

        synchronized(activeJobs) {
            activeJobs.values.forEach { it.cancel() }
            activeJobs.clear()
        }

        // This also cancels children that are no longer in the map, while the scope itself remains
        // usable if the widget is enabled again.
        ioScope.coroutineContext.cancelChildren()
        super.onDisabled(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class turns ACTION_APPWIDGET_UPDATE into an onUpdate call, and the block below
        // already calls onUpdate for that action, so passing it up too would run every update
        // twice.
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }
        // BOOT_COMPLETED is handled the same way when it is delivered, which re-arms the alarm
        // after a reboot.
        if (intent.action == ACTION_UPDATE_WIDGET ||
            intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetManager = AppWidgetManager.getInstance(context)

            // Handle different types of update intents
            val appWidgetIds = when {
                // Target ids are chosen in order: a single id extra, then an id array extra, then
                // every instance of this provider.
                intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) -> {
                    val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) intArrayOf(appWidgetId) else intArrayOf()
                }
                intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) -> {
                    intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: intArrayOf()
                }
                else -> {
                    // Update all instances
                    val component = intent.component ?: getComponentName(context)
                    appWidgetManager.getAppWidgetIds(component)
                }
            }

            // With no target ids, nothing is drawn and the alarm is not re-armed.
            if (appWidgetIds.isNotEmpty()) {
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * The alarm is set for 01:00 local time tomorrow: a call at 15:30 on day D, or at 00:30 on day
     * D, both fire at 01:00 on D+1.
     */
    private fun scheduleUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, Sunrise::class.java).apply {
            action = ACTION_UPDATE_WIDGET
        }

        // Request code 0 and the same action make this PendingIntent equal to the one built in
        // cancelUpdate, which the cancel needs.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val calendar = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 1)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }

        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            pendingIntent
        )
    }

    private fun cancelUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, Sunrise::class.java).apply {
            action = ACTION_UPDATE_WIDGET
        }

        // This must match the PendingIntent from scheduleUpdate exactly, or the cancel finds no
        // alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        alarmManager.cancel(pendingIntent)
    }

    /**
     * Returns false when there is no active network; otherwise it only checks that the network
     * claims internet capability.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun getComponentName(context: Context): ComponentName {
        return ComponentName(context.packageName, Sunrise::class.java.name)
    }

    /**
     * Draws one widget in one of three ways: placeholder plus fetch when a city is set, dashes
     * plus a tap-to-configure action when it is not, or dashes on any exception.
     */
    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        try {
            // An earlier job for this id is cancelled first so that a slow older fetch cannot draw
            // over a newer one.
            synchronized(activeJobs) {
                activeJobs[appWidgetId]?.cancel()
            }

            val prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
            val city = prefs.getString("city_$appWidgetId", null)

            if (city != null) {
                val views = RemoteViews(context.packageName, R.layout.sunrise_layout)
                WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1)

                // The "..." placeholder is pushed at once; each updateAppWidget with a new
                // RemoteViews replaces the widget's whole content.
                val loadingBitmap = createTextBitmap(context, "...", TIME_FONT_SIZE, FONT_PATH_MAINB)
                views.setImageViewBitmap(R.id.sunrise_time_image, loadingBitmap)
                appWidgetManager.updateAppWidget(appWidgetId, views)

                val lat = prefs.getString("lat_$appWidgetId", null)
                val lng = prefs.getString("lng_$appWidgetId", null)

                // Saved coordinates skip geocoding; geocodeCity saves them after its first
                // success, so later updates come here.
                if (lat != null && lng != null) {
                    fetchSunriseData(context, appWidgetManager, appWidgetId, lat, lng)
                } else {
                    geocodeCity(context, appWidgetManager, appWidgetId, city)
                }
            } else {
                val views = RemoteViews(context.packageName, R.layout.sunrise_layout)
                WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1)
                val bitmap = createTextBitmap(context, "--:--", TIME_FONT_SIZE, FONT_PATH_MAINB)
                views.setImageViewBitmap(R.id.sunrise_time_image, bitmap)

                val intent = Intent(context, WeatherWidgetConfigActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                // The widget id is the request code, so each widget gets its own PendingIntent
                // carrying its own extra; extras are ignored when PendingIntents are compared, so
                // a shared code would make widgets share one.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
            // This fallback draws only the dashes and sets no click action.
            val views = RemoteViews(context.packageName, R.layout.sunrise_layout)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1)
            val bitmap = createTextBitmap(context, "--:--", TIME_FONT_SIZE, FONT_PATH_MAINB)
            views.setImageViewBitmap(R.id.sunrise_time_image, bitmap)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Runs the blocking Geocoder lookup on the IO scope and keeps only the first match; a null
     * result or an empty list leads to the not-found branch.
     */
    private fun geocodeCity(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        city: String
    ) {
        val job = ioScope.launch {
            try {
                @Suppress("DEPRECATION")
                val address = Geocoder(context).getFromLocationName(city, 1)?.firstOrNull()
                val lat = address?.latitude?.toString()
                val lon = address?.longitude?.toString()

                if (lat != null && lon != null) {
                    // Moves to the main thread to store the coordinates and start the fetch, which
                    // launches its own job and takes this widget's map entry.
                    withContext(Dispatchers.Main) {
                        val prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
                        prefs.edit {
                            putString("lat_$appWidgetId", lat)
                            putString("lng_$appWidgetId", lon)
                        }
                        fetchSunriseData(context, appWidgetManager, appWidgetId, lat, lon)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        val views = RemoteViews(context.packageName, R.layout.sunrise_layout)
                        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1)
                        val bitmap = createTextBitmap(context, "--:--", TIME_FONT_SIZE, FONT_PATH_MAINB)
                        views.setImageViewBitmap(R.id.sunrise_time_image, bitmap)
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                        Toast.makeText(context, "Could not find location coordinates", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    val views = RemoteViews(context.packageName, R.layout.sunrise_layout)
                    WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1)
                    val bitmap = createTextBitmap(context, "--:--", TIME_FONT_SIZE, FONT_PATH_MAINB)
                    views.setImageViewBitmap(R.id.sunrise_time_image, bitmap)
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    Toast.makeText(context, "Error finding location coordinates", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // The job is stored after launch, so it may already be running, or may have handed over to
        // a fetch job, by the time it is recorded.
        synchronized(activeJobs) {
            activeJobs[appWidgetId] = job
        }
    }

    /**
     * Fetches the sunrise time on the IO scope and draws it; network, HTTP and JSON errors all end
     * in the dashes-and-toast path.
     */
    fun fetchSunriseData(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        lat: String,
        lon: String
    ) {
        val job = ioScope.launch {
            var connection: HttpURLConnection? = null
            try {
                if (!isNetworkAvailable(context)) {
                    throw IOException("No network connection")
                }

                // The coordinates are inserted as raw text: "51.5" and "-0.12" give
                // ...?lat=51.5&lng=-0.12.
                val apiUrl = String.format(SUNRISE_SUNSET_API_URL, lat, lon)
                val url = URL(apiUrl)
                connection = url.openConnection() as HttpURLConnection

                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 15000
                }

                // Reading responseCode sends the request; a connection failure or a 15 s timeout
                // throws here and is caught below.
                val responseCode = connection.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = StringBuilder()
                    // readLine drops line breaks, which does not change the parsed JSON.
                    BufferedReader(InputStreamReader(connection.inputStream)).use { inputStream ->
                        var line: String?
                        while (inputStream.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                    }

                    val jsonObject = JSONObject(response.toString())
                    val status = jsonObject.getString("status")

                    // A status other than "OK" takes the same error path as an HTTP failure.
                    if (status == "OK") {
                        val results = jsonObject.getJSONObject("results")
                        val sunriseTime = results.getString("sunrise")

                        withContext(Dispatchers.Main) {
                            val views = RemoteViews(context.packageName, R.layout.sunrise_layout)
                            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1)
                            val prefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
                            // The city is read again at draw time; if it is missing, "" gives the
                            // label "sunrise in ".
                            val city = prefs.getString("city_$appWidgetId", "") ?: ""

                            // For example, "6:12:34 AM" becomes "6:12 AM".
                            val timeWithoutSeconds = formatTimeWithoutSeconds(sunriseTime)

                            val timeBitmap = createTextBitmap(context, timeWithoutSeconds, TIME_FONT_SIZE, FONT_PATH_MAINB)
                            views.setImageViewBitmap(R.id.sunrise_time_image, timeBitmap)

                            val locationText = "sunrise in ${city.lowercase()}"
                            val locationBitmap = createTextBitmap(context, locationText, LOCATION_FONT_SIZE, FONT_PATH_MAINR)
                            views.setImageViewBitmap(R.id.sunrise_location_image, locationBitmap)

                            views.setImageViewResource(R.id.sunrise_icon, R.drawable.ic_sunrise)

                            appWidgetManager.updateAppWidget(appWidgetId, views)
                        }
                    } else {
                        throw IOException("API error: $responseCode")
                    }
                } else {
                    throw IOException("API error: $responseCode")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching sunrise data", e)

                withContext(Dispatchers.Main) {
                    val views = RemoteViews(context.packageName, R.layout.sunrise_layout)
                    WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1)
                    val bitmap = createTextBitmap(context, "--:--", TIME_FONT_SIZE, FONT_PATH_MAINB)
                    views.setImageViewBitmap(R.id.sunrise_time_image, bitmap)

                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    Toast.makeText(context, "Error fetching sunrise data", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // The map entry is removed only while it still points to this coroutine's job, so
                // a newer job stored in the meantime stays tracked.
                connection?.disconnect()
                synchronized(activeJobs) {
                    if (activeJobs[appWidgetId] === coroutineContext[Job]) {
                        activeJobs.remove(appWidgetId)
                    }
                }
            }
        }

        // If the job has already finished, this entry points to a completed job until the next
        // update for this id replaces or cancels it.
        synchronized(activeJobs) {
            activeJobs[appWidgetId] = job
        }
    }

    /**
     * Expects "h:mm:ss AM"-style text: exactly two colons and a space after the seconds. "6:12:34
     * AM" gives "6:12 AM", while "06:12:34" (no suffix) or "6:12 AM" is returned unchanged.
     */
    fun formatTimeWithoutSeconds(time: String): String {
        val colonCount = time.count { it == ':' }
        if (colonCount == 2) {
            val parts = time.split(":")
            if (parts.size >= 3) {
                val hours = parts[0]
                val minutes = parts[1]
                val secondsPart = parts[2].split(" ")
                if (secondsPart.size >= 2) {
                    val amPm = secondsPart[1]
                    return "$hours:$minutes $amPm"
                }
            }
        }
        return time
    }
}
