/*
 * Renders a widget that shows how long ago the device booted, as a text bitmap drawn in code, with
 * a background that each tap switches between two drawables. The companion object holds all
 * rendering and state logic, so the lifecycle callbacks only delegate to updateAppWidget.
 * Per-widget background state lives in its own SharedPreferences file, keyed by widget id, and is
 * removed when the widget is deleted. A tap reaches onReceive through a broadcast PendingIntent
 * aimed back at this provider.
 */
package com.evviro.i.widgets.pack.widgets.device

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.content.edit

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import kotlin.math.max

class DeviceLastBoot : AppWidgetProvider() {

    companion object {
        /**
         * Private to this provider, so onReceive reacts only to taps on its own widgets and leaves
         * other broadcasts to the base class.
         */
        private const val ACTION_WIDGET_CLICK = "com.evviro.i.widgets.pack.ACTION_LAST_BOOT_WIDGET_CLICK"

        const val PREF_NAME = "LastBootWidgetPrefs"
        /**
         * Prefix joined with the widget id, e.g. id 42 gives "widget_bg_state_42", so each placed
         * widget keeps its own flag.
         */
        const val KEY_WIDGET_BG_STATE = "widget_bg_state_"

        /**
         * Uses time since boot including deep sleep and reports only the largest nonzero unit. For
         * example, 90,061,000 ms gives 25 hours, which is 1 day, so the result is "1 Day Ago". For
         * 3 h 20 min the result is "3 Hours Ago", and anything under a minute is "Just Now".
         */
        private fun getUptimeText(): String {
            val uptimeMillis = SystemClock.elapsedRealtime()
            val totalSeconds = uptimeMillis / 1000
            val totalMinutes = totalSeconds / 60
            val totalHours = totalMinutes / 60
            val totalDays = totalHours / 24

            val days = totalDays
            val hours = totalHours % 24
            val minutes = totalMinutes % 60

            return when {
                days > 0 -> if (days == 1L) "1 Day Ago" else "$days Days Ago"
                hours > 0 -> if (hours == 1L) "1 Hour Ago" else "$hours Hours Ago"
                minutes > 0 -> if (minutes == 1L) "1 Minute Ago" else "$minutes Minutes Ago"
                else -> "Just Now"
            }
        }

        private fun createTextBitmap(context: Context, text: String, fontSize: Float, color: Int): Bitmap {
            var typeface: Typeface? = null
            try {
                // If the bundled font asset cannot be loaded, the text falls back to the
                // platform's bold default.
                typeface = Typeface.createFromAsset(context.assets, "font/mainm.otf")
            } catch (_: Exception) {
                try {
                    typeface = Typeface.DEFAULT_BOLD
                } catch (_: Exception) {
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                }
            }

            return try {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    this.textSize = fontSize
                    this.color = color
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)

                // Bounds can be empty, for example for an empty string, so each side is clamped to
                // at least 1 pixel; creating a bitmap with a zero side would throw.
                val width = max(1, bounds.width())
                val height = max(1, bounds.height())
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Bounds are relative to the baseline, with top negative, so shifting by -left and
                // -top puts the glyphs flush at the bitmap's top-left. For example, top = -44
                // draws the baseline at y = 44.
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

                bitmap
            } catch (_: Exception) {
                // Any drawing failure yields a blank 1×1 bitmap, so the widget still updates
                // instead of the broadcast crashing.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }

        fun toggleBackgroundState(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // Read then write of the same key; the stored flag is inverted, with a missing key
            // treated as false.
            val currentState = getBackgroundState(context, appWidgetId)
            prefs.edit { putBoolean(KEY_WIDGET_BG_STATE + appWidgetId, !currentState) }
        }

        fun getBackgroundState(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(KEY_WIDGET_BG_STATE + appWidgetId, false)
        }

        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            showToast: Boolean = false
        ) {
            val views = RemoteViews(context.packageName, R.layout.widget_other_layout)

            // The 60f size is in pixels, and the bitmap is sized to fit the text at that size.
            val bitmap = createTextBitmap(context, getUptimeText(), 60f, context.resources.getColor(R.color.widget_text, null))
            views.setImageViewBitmap(R.id.iv_widget_other, bitmap)

            val isBackgroundActive = getBackgroundState(context, appWidgetId)
            // RemoteViews can only call methods by name on the remote side, so the background is
            // swapped by invoking setBackgroundResource through setInt.
            views.setInt(R.id.widget_background, "setBackgroundResource", if (isBackgroundActive) R.drawable.widget_background_on else R.drawable.widget_background)

            WidgetRatioUtils.applyUserPreference(
                context = context,
                views = views,
                appWidgetManager = appWidgetManager,
                appWidgetId = appWidgetId,
                targetView = R.id.widget_root,
                aspectRatio = WidgetRatioUtils.AspectRatio.RATIO_2_2_1
            )

            val intent = Intent(context, DeviceLastBoot::class.java).apply {
                action = ACTION_WIDGET_CLICK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            val broadcastFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Using the widget id as request code keeps one PendingIntent per widget. Extras are
            // not part of intent matching, so with a shared code FLAG_UPDATE_CURRENT would
            // overwrite one widget's id with another's.
            val pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, broadcastFlags)
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)

            if (showToast) {
                Toast.makeText(context, "Uptime Updated", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Called once for the whole batch, before any of these widgets is rendered.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks, so it must run for those to fire.
        super.onReceive(context, intent)
        if (intent.action == ACTION_WIDGET_CLICK) {
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                val appWidgetManager = AppWidgetManager.getInstance(context)

                // First push refreshes the uptime with the current background and shows the toast;
                // the flag is then flipped, and the second push shows the new background.
                updateAppWidget(context, appWidgetManager, appWidgetId, showToast = true)

                toggleBackgroundState(context, appWidgetId)

                updateAppWidget(context, appWidgetManager, appWidgetId, showToast = false)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        for (appWidgetId in appWidgetIds) {
            // All ids are removed in one editor, so only one apply is needed.
            editor.remove(KEY_WIDGET_BG_STATE + appWidgetId)
        }
        editor.apply()
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Re-renders after a resize or other option change, so the ratio handling runs again for
        // the new size.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }
}
