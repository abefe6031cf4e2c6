/*
 * Shows the device's IPv4 address as a text bitmap inside a home-screen widget and flips the
 * widget's background each time it is tapped. A tap sends ACTION_WIDGET_CLICK back to this
 * provider as a broadcast. onReceive then redraws with a toast, toggles a per-widget boolean in
 * the IPWidgetPrefs file, and redraws once more so the new background appears. getIPAddress
 * prefers the Wi-Fi manager's address when the active network is Wi-Fi, and otherwise scans the
 * network interfaces. onDeleted clears the boolean and the ratio settings for removed ids.
 */
package com.evviro.i.widgets.pack.widgets.device

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Bundle
import android.widget.RemoteViews
import android.widget.Toast

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import java.net.NetworkInterface
import java.util.Locale

class DeviceIP : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Applies any pending ratio settings to these ids before the loop redraws them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Redraws on resize, which also re-reads the address, so it is refreshed whenever the options
     * change.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Removes each widget's background flag in one editor, then drops its ratio settings.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        for (appWidgetId in appWidgetIds) {
            editor.remove(KEY_WIDGET_BG_STATE + appWidgetId)
        }
        editor.apply()
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // Only the widget's own click action is handled here; system widget broadcasts are
        // dispatched by super.onReceive.
        if (intent.action == ACTION_WIDGET_CLICK) {
            val appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )

            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // The first redraw still uses the old background and shows the toast.
                // toggleBackgroundState then flips the stored flag, and the second redraw, without
                // a toast, shows the new background. Starting from false: plain widget_background,
                // then the flag is stored as true, then widget_background_on.
                updateAppWidget(context, appWidgetManager, appWidgetId, isUserInteraction = true)
                toggleBackgroundState(context, appWidgetId)
                val updatedAppWidgetManager = AppWidgetManager.getInstance(context)
                updateAppWidget(context, updatedAppWidgetManager, appWidgetId)
            }
        }
    }

    companion object {
        private const val ACTION_WIDGET_CLICK = "com.evviro.i.widgets.pack.ACTION_IP_WIDGET_CLICK"
        private const val UPDATE_INTERVAL = 30000L // 30 seconds
        const val PREF_NAME = "IPWidgetPrefs"
        const val KEY_WIDGET_BG_STATE = "widget_bg_state_"

        /**
         * Falls back to the bold default typeface when the asset font cannot be loaded. Any
         * failure while measuring or drawing yields a blank 1x1 bitmap instead of throwing.
         */
        private fun createTextBitmap(context: Context, text: String, textSize: Float, color: Int): Bitmap {
            val typeface = try {
                Typeface.createFromAsset(context.assets, "font/mainm.otf")
            } catch (e: Exception) {
                try {
                    Typeface.DEFAULT_BOLD
                } catch (e2: Exception) {
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                }
            }
            return try {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    this.textSize = textSize
                    this.color = color
                    isSubpixelText = true
                    isFilterBitmap = true
                }
                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)
                // Bitmap.createBitmap rejects a zero width or height, so empty text still gets a
                // 1x1 bitmap.
                val width = maxOf(1, bounds.width())
                val height = maxOf(1, bounds.height())
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = android.graphics.Canvas(bitmap)
                // Offsets the drawing so the measured glyph box starts at the bitmap's origin. For
                // bounds left 3 and top -44, the text is drawn at x -3 with its baseline at y 44,
                // so ascenders touch the top edge.
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

                bitmap
            } catch (e: Exception) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }

       fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            isUserInteraction: Boolean = false
        ) {
            val views = RemoteViews(context.packageName, R.layout.widget_other_layout)

            val ipAddress = getIPAddress(context)
            // Despite the variable's name, this widget_text colour is used as the paint colour for
            // the text.
            val backgroundColor = context.resources.getColor(R.color.widget_text, null)
            // The text is rendered at 60 px; the image view then scales the bitmap to fit.
            val textBitmap = createTextBitmap(context, ipAddress, 60f, backgroundColor)
            views.setImageViewBitmap(R.id.iv_widget_other, textBitmap)
            val isBackgroundOn = getBackgroundState(context, appWidgetId)
            views.setInt(R.id.widget_background, "setBackgroundResource",
                if (isBackgroundOn) R.drawable.widget_background_on else R.drawable.widget_background)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2_2_1)
            val intent = Intent(context, DeviceIP::class.java).apply {
                action = ACTION_WIDGET_CLICK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }

            // Using the widget id as the request code keeps one broadcast per widget.
            // FLAG_UPDATE_CURRENT refreshes its extras, so the tap carries the right
            // EXTRA_APPWIDGET_ID back to onReceive.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )

            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // Only the tap-driven redraw shows a toast; scheduled updates and resizes stay silent.
            if (isUserInteraction) {
                Toast.makeText(context, "IP Address Updated", Toast.LENGTH_SHORT).show()
            }
        }

        private fun getIPAddress(context: Context): String {
            try {
                val cm = context.getSystemService(
                    Context.CONNECTIVITY_SERVICE
                ) as ConnectivityManager
                val wm = context.applicationContext.getSystemService(
                    Context.WIFI_SERVICE
                ) as WifiManager

                if (cm.activeNetwork != null) {
                    val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                    if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                        // The Wi-Fi address is an int with the first octet in the lowest byte. For
                        // example, 0x0100A8C0 formats as 192.168.0.1.
                        val ipAddress = wm.connectionInfo.ipAddress
                        // Zero means Wi-Fi reports no address, so the code falls through to the
                        // interface scan.
                        if (ipAddress != 0) {
                            return String.format(
                                Locale.US, "%d.%d.%d.%d",
                                ipAddress and 0xff,
                                ipAddress shr 8 and 0xff,
                                ipAddress shr 16 and 0xff,
                                ipAddress shr 24 and 0xff
                            )
                        }
                    }
                }
                // Fall back to the first non-loopback IPv4 address
                val networkInterfaces = NetworkInterface.getNetworkInterfaces()
                while (networkInterfaces.hasMoreElements()) {
                    val networkInterface = networkInterfaces.nextElement()
                    val addresses = networkInterface.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val address = addresses.nextElement()
                        // Loopback addresses and any address text containing ':' (IPv6) are
                        // skipped. The first match in enumeration order is returned, whichever
                        // interface it belongs to.
                        if (!address.isLoopbackAddress && address.hostAddress.indexOf(':') < 0) {
                            return address.hostAddress
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Returned when nothing matched. The placeholder is rendered into the bitmap like a
            // real address.
            return "Tap to check IP"
        }

        /**
         * A widget with no stored flag reads as false and shows the plain background.
         */
        fun getBackgroundState(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(
                KEY_WIDGET_BG_STATE + appWidgetId,
                false
            )
        }

        /**
         * Reads the flag with a default of false and writes back its negation, so the first tap on
         * a new widget switches the background on.
         */
        fun toggleBackgroundState(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val currentState = prefs.getBoolean(
                KEY_WIDGET_BG_STATE + appWidgetId,
                false
            )
            prefs.edit()
                .putBoolean(KEY_WIDGET_BG_STATE + appWidgetId, !currentState)
                .apply()
        }
    }
}
