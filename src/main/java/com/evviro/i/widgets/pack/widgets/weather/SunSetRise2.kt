/*
 * Runs a home-screen widget that shows today's sunrise and sunset times for a city saved
 * separately for each widget instance. Broadcasts arrive in onReceive and reach onUpdate, which
 * calls updateWidget for each widget. updateWidget shows placeholders at once, then either fetches
 * times from saved coordinates or geocodes the city first and saves its coordinates. The network
 * and geocoder work runs in a shared IO coroutine scope, and activeJobs tracks the newest job per
 * widget ID under a lock on that map. After each update, an exact alarm is set for 01:00 the next
 * day, and it sends ACTION_UPDATE_WIDGET back to this provider.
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

class SunSetRise2 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetWeatherSunSetRise2"
        /**
         * The two %s slots take latitude then longitude, in the string form they were saved in
         * preferences.
         */
        private const val SUNRISE_SUNSET_API_URL = "https://api.sunrisesunset.io/json?lat=%s&lng=%s"
        /**
         * Public so the alarm intent and onReceive agree on it; scheduleUpdate and cancelUpdate
         * must build the same action for the alarm to be replaced or cancelled.
         */
        const val ACTION_UPDATE_WIDGET = "com.evviro.i.widgets.pack.ACTION_UPDATE_WIDGET_2"

        // Coroutine scope for IO operations
        private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // Track active coroutine jobs by widget ID
        private val activeJobs = mutableMapOf<Int, Job>()

        /**
         * Renders text into a bitmap sized to the measured text bounds plus an 8 px margin on each
         * side. For example, bounds of 100 x 40 give a 116 x 56 bitmap with the text centred at x
         * 58 and the baseline at y 48. The font is loaded from assets again on every call.
         */
        private fun createBitmapText(
            context: Context,
            text: String,
            textSize: Float = 48f,
            color: Int = Color.WHITE
        ): Bitmap {
            val typeface = Typeface.createFromAsset(context.assets, "font/mainb.otf")
            val paint = Paint().apply {
                isAntiAlias = true
                this.typeface = typeface
                this.textSize = textSize
                this.color = color
                style = Paint.Style.FILL
                textAlign = Paint.Align.CENTER
            }
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)

            // Create a bitmap with specific size
            val bitmapWidth = bounds.width() + 16
            val bitmapHeight = bounds.height() + 16
            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)

            // Draw text on bitmap
            val canvas = Canvas(bitmap)
            // Centre alignment on the paint makes x the horizontal midpoint of the text, not its
            // left edge.
            val x = bitmapWidth / 2f
            val y = bounds.height().toFloat() + 8

            canvas.drawText(text, x, y, paint)
            return bitmap
        }

        /**
         * Writes the same string to a text view and, as a styled bitmap, to an image view, so the
         * layout can use either one.
         */
        @JvmStatic
        fun updateTimeDisplay(
            context: Context,
            views: RemoteViews,
            textViewId: Int,
            imageViewId: Int,
            timeText: String,
            textSize: Float = 48f,
            color: Int = Color.WHITE
        ) {
            // Update text view
            views.setTextViewText(textViewId, timeText)

            // Create and set image view with styled text
            try {
                // If the bitmap fails, the text view set just above still holds the time, so the
                // widget is never left blank.
                val bitmap = createBitmapText(context, timeText, textSize, color)
                views.setImageViewBitmap(imageViewId, bitmap)
            } catch (e: Exception) {
                Log.e(TAG, "Error creating bitmap text: ${e.message}")
                // Fallback to just showing text if bitmap creation fails
            }
        }
    }

    /**
     * Resizing the widget triggers a full refresh, so the ratio preference is applied again for
     * the new size.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Clears the saved ratio settings for the removed widgets before the base class handles
        // the rest of the broadcast.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
    override fun onDisabled(context: Context) {
        // Cancel the scheduled updates when the last widget is removed
        cancelUpdate(context)

        // Cancel all active coroutine jobs
        synchronized(activeJobs) {
            // Holding the map's lock keeps updateWidget or a finishing job from changing the map
            // during this cancel-and-clear pass.
            activeJobs.values.forEach { it.cancel() }
            activeJobs.clear()
        }

        // Cancel the scope's running work when all widgets are disabled; the scope stays usable
        ioScope.coroutineContext.cancelChildren()

        // Runs after cancelUpdate and the job cleanup, so nothing is left to fire once the last
        // widget is gone.
        super.onDisabled(context)
    }

    override fun onEnabled(context: Context) {
        // The alarm is set here and again after every onUpdate; because the PendingIntent matches,
        // each call replaces the old alarm and never adds a second one.
        super.onEnabled(context)
        // Schedule updates when first widget is added
        scheduleUpdate(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The update action is kept away from the base class, whose handler would call onUpdate
        // itself, so this method calls onUpdate once for it. Other standard widget actions still
        // reach the base class and its onDeleted, onEnabled and onDisabled callbacks.
        if (intent.action != AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            super.onReceive(context, intent)
        }
        if (intent.action == ACTION_UPDATE_WIDGET ||
            intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_BOOT_COMPLETED) {

            val appWidgetManager = AppWidgetManager.getInstance(context)

            // Resolves which widgets to refresh: a single ID extra, then an ID array extra, and
            // otherwise every instance of the intent's component or of this provider. The alarm
            // intent carries no IDs, so it refreshes all instances.
            val appWidgetIds = when {
                intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID) -> {
                    val appWidgetId = intent.getIntExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID
                    )
                    // An explicit invalid ID gives an empty array, which the check below turns
                    // into no update.
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        intArrayOf(appWidgetId)
                    } else {
                        intArrayOf()
                    }
                }

                intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) -> {
                    intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: intArrayOf()
                }

                else -> {
                    appWidgetManager.getAppWidgetIds(intent.component ?: getComponentName(context))
                }
            }

            if (appWidgetIds.isNotEmpty()) {
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Pending ratio choices are applied before the loop, so updateWidget's applyUserPreference
        // reads the new values.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
        // Schedule next update
        scheduleUpdate(context)
    }

    /**
     * Builds an intent and PendingIntent equal to the one in scheduleUpdate (same class, action
     * and request code 0), which AlarmManager needs to find and cancel the alarm.
     */
    private fun cancelUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, SunSetRise2::class.java).apply { action = ACTION_UPDATE_WIDGET }
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Downloads sunrise and sunset times for the given coordinates and replaces both times on the
     * widget. On any failure, such as no network, an HTTP status other than 200, a JSON status
     * other than OK or a parse error, it shows "--:--" and a toast instead. The launched job is
     * recorded as this widget's active job.
     */
    internal fun fetchSunriseSunsetData(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        latitude: String,
        longitude: String
    ) {
        // Launch a coroutine on IO dispatcher for network operations
        val job = ioScope.launch {
            // Declared outside the try so the finally block can disconnect even when an exception
            // is thrown after the connection opens.
            var activeConnection: HttpURLConnection? = null
            try {
                // Failing early with an exception sends the no-network case down the same
                // placeholder path as every other error.
                if (!isNetworkAvailable(context)) {
                    throw IOException("No network connection")
                }
                val apiUrl = String.format(SUNRISE_SUNSET_API_URL, latitude, longitude)
                val url = URL(apiUrl)
                val connection = url.openConnection() as HttpURLConnection
                activeConnection = connection
                connection.requestMethod = "GET"
                // Each limit is 15 seconds, so a stalled connect or a stalled read ends in the
                // error branch instead of hanging the job.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    try {
                        // Lines are joined with no separators, which is enough for parsing a
                        // single JSON object.
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                    } finally {
                        reader.close()
                    }

                    val jsonResponse = JSONObject(response.toString())
                    // The API's own status field is checked as well as the HTTP code, so a 200
                    // reply reporting an error is treated as a failure.
                    if (jsonResponse.getString("status") == "OK") {
                        val results = jsonResponse.getJSONObject("results")
                        val sunrise = results.getString("sunrise")
                        val sunset = results.getString("sunset")

                        // Switch to main thread for UI updates
                        withContext(Dispatchers.Main) {
                            // Views are built on the main dispatcher, and every RemoteViews starts
                            // from the layout with the ratio preference applied, so each push is a
                            // full, consistent state.
                            val views = RemoteViews(context.packageName, R.layout.sunsetrise2_layout)
                            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

                            // Create bitmap for sunrise time
                            updateTimeDisplay(
                                context,
                                views,
                                R.id.sunriseTimeText,
                                R.id.sunriseTimeImage,
                                formatTimeWithoutSeconds(sunrise)
                            )

                            // Create bitmap for sunset time
                            updateTimeDisplay(
                                context,
                                views,
                                R.id.sunsetTimeText,
                                R.id.sunsetTimeImage,
                                formatTimeWithoutSeconds(sunset)
                            )

                            // This push replaces the "..." placeholders that updateWidget showed
                            // before starting the request.
                            appWidgetManager.updateAppWidget(appWidgetId, views)
                        }
                    } else {
                        throw IOException("API error: $responseCode")
                    }
                } else {
                    throw IOException("API error: $responseCode")
                }
            } catch (e: Exception) {
                // This catch also receives the errors thrown on purpose above, so all of them end
                // with the placeholders below.
                Log.e(TAG, "Error fetching sunrise/sunset data", e)
                withContext(Dispatchers.Main) {
                    // Show empty placeholders when data isn't available
                    val views = RemoteViews(context.packageName, R.layout.sunsetrise2_layout)
                    WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

                    updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, "--:--")
                    updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, "--:--")

                    appWidgetManager.updateAppWidget(appWidgetId, views)

                    Toast.makeText(context, "Error fetching sunrise/sunset data", Toast.LENGTH_SHORT).show()
                }
            } finally {
                activeConnection?.disconnect()
                // Remove job from tracking when done
                synchronized(activeJobs) {
                    // The entry is removed only if it still points to this coroutine's own job, so
                    // a newer job registered by a later update is not dropped.
                    if (activeJobs[appWidgetId] === coroutineContext[Job]) {
                        activeJobs.remove(appWidgetId)
                    }
                }
            }
        }

        // Track the job
        synchronized(activeJobs) {
            // Registration happens after launch and replaces any earlier entry, including a
            // geocode job that called this method.
            activeJobs[appWidgetId] = job
        }
    }

    /**
     * Drops the seconds from a 12-hour time. For example, "4:56:07 AM" splits into "4", "56" and
     * "07 AM" and becomes "4:56 AM". A value without exactly two colons, or without a space after
     * the seconds such as "16:56:07", is returned unchanged.
     */
    internal fun formatTimeWithoutSeconds(time: String): String {
        // Check if the time string has the format like "04:56:07 AM"
        if (time.count { it == ':' } == 2) {
            val parts = time.split(":")
            if (parts.size >= 3) {
                val hour = parts[0]
                val minute = parts[1]
                // Handle the space and AM/PM
                val secondPart = parts[2].split(" ")
                if (secondPart.size >= 2) {
                    val amPm = secondPart[1]
                    return "$hour:$minute $amPm"
                }
            }
        }
        return time
    }

    // Function to update the widget
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Any exception before the async work starts is caught below and shows "--:--" instead of
        // leaving the widget stale.
        try {
            // Cancel any existing job for this widget
            synchronized(activeJobs) {
                // Cancelling the previous job for this ID keeps an older request from being
                // mistaken for the current one; the new job replaces this map entry.
                activeJobs[appWidgetId]?.cancel()
            }

            // Fetch city name and coordinates from SharedPreferences
            val sharedPrefs = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE)
            // Preference keys are suffixed with the widget ID, so each widget instance keeps its
            // own city and coordinates.
            val city = sharedPrefs.getString("city_$appWidgetId", null)

            // Check if city is configured
            if (city == null) {
                // City not configured, show configuration placeholder
                val views = RemoteViews(context.packageName, R.layout.sunsetrise2_layout)
                WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

                // Initialize with empty time displays
                updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, "--:--")
                updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, "--:--")

                // Set up click intent to open config activity
                val configIntent = Intent(context, WeatherWidgetConfigActivity::class.java)
                // The config activity receives the widget ID so it can save the matching city_
                // key.
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // The widget ID is used as the request code so each widget gets its own
                // PendingIntent; with one shared code, FLAG_UPDATE_CURRENT would overwrite the
                // extra for all widgets.
                val configPendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    configIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                views.setOnClickPendingIntent(R.id.widgetLayout, configPendingIntent)
                appWidgetManager.updateAppWidget(appWidgetId, views)
                return
            }

            // Just show the main layout immediately with placeholder times
            val views = RemoteViews(context.packageName, R.layout.sunsetrise2_layout)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            // Show placeholder for times
            updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, "...")
            updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, "...")

            // The "..." placeholders appear at once, before any network or geocoder work is done.
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // Try to get cached location data
            val cachedLat = sharedPrefs.getString("lat_$appWidgetId", null)
            val cachedLng = sharedPrefs.getString("lng_$appWidgetId", null)

            // Coordinates are used only when both are saved; otherwise the city name is geocoded
            // again.
            if (cachedLat != null && cachedLng != null) {
                // We have cached coordinates, use them
                fetchSunriseSunsetData(context, appWidgetManager, appWidgetId, cachedLat, cachedLng)
            } else {
                // Start geocoding in a coroutine
                geocodeCity(context, appWidgetManager, appWidgetId, city)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
            val views = RemoteViews(context.packageName, R.layout.sunsetrise2_layout)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            // Set default times in case of error
            updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, "--:--")
            updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, "--:--")

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    // Coroutine-based geocoding function
    private fun geocodeCity(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, city: String) {
        // Geocoder.getFromLocationName blocks, so it runs on the IO scope. The safe call and
        // firstOrNull treat a null list and an empty list alike as "not found".
        val job = ioScope.launch {
            try {
                @Suppress("DEPRECATION")
                val address = Geocoder(context).getFromLocationName(city, 1)?.firstOrNull()
                if (address != null) {
                    val lat = address.latitude.toString()
                    val lon = address.longitude.toString()
                    // Coordinates are saved before fetching, so later updates skip geocoding. The
                    // nested fetch launches its own job, which replaces this one in activeJobs.
                    withContext(Dispatchers.Main) {
                        // Save coordinates for future use
                        val editor = context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE).edit()
                        editor.putString("lat_$appWidgetId", lat)
                        editor.putString("lng_$appWidgetId", lon)
                        editor.apply()

                        // Fetch sunrise/sunset data now that we have coordinates
                        fetchSunriseSunsetData(context, appWidgetManager, appWidgetId, lat, lon)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        val views = RemoteViews(context.packageName, R.layout.sunsetrise2_layout)
                        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

                        updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, "--:--")
                        updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, "--:--")

                        appWidgetManager.updateAppWidget(appWidgetId, views)

                        Toast.makeText(context, "Could not find location coordinates", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Any geocoder exception shows the same placeholders as "not found", with a
                // different toast message.
                withContext(Dispatchers.Main) {
                    val views = RemoteViews(context.packageName, R.layout.sunsetrise2_layout)
                    WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

                    updateTimeDisplay(context, views, R.id.sunriseTimeText, R.id.sunriseTimeImage, "--:--")
                    updateTimeDisplay(context, views, R.id.sunsetTimeText, R.id.sunsetTimeImage, "--:--")

                    appWidgetManager.updateAppWidget(appWidgetId, views)

                    Toast.makeText(context, "Error finding location coordinates", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Stores the geocode job so a later updateWidget for the same widget can cancel it.
        synchronized(activeJobs) {
            activeJobs[appWidgetId] = job
        }
    }

    /**
     * Used as the fallback component when a broadcast carries no widget IDs and names no
     * component.
     */
    private fun getComponentName(context: Context): ComponentName {
        return ComponentName(context.packageName, SunSetRise2::class.java.name)
    }
    /**
     * Returns false when there is no active network or no capabilities for it; otherwise it
     * reports only whether the network claims internet capability.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Sets one exact wake-up alarm for 01:00:00 on the next calendar day. For example, a call at
     * 15:30 or at 00:30 both target 01:00 the next day, so the 01:00 later that same night is
     * skipped. The millisecond field keeps its current value.
     */
    private fun scheduleUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, SunSetRise2::class.java).apply { action = ACTION_UPDATE_WIDGET }
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val calendar = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 1)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }
        // This variant can fire in idle mode, and the RTC_WAKEUP type wakes the device, so the
        // daily refresh still runs when the device is asleep.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            pendingIntent
        )
    }

}
