/*
 * Renders a widget showing the device's name as a text bitmap drawn in code, with a background
 * that each tap switches between two drawables. The name comes from the global setting, falling
 * back to the hardware model. Per-widget background state lives in a SharedPreferences file
 * separate from other providers, keyed by widget id. A tap sends a broadcast back to this
 * provider, which flips the flag and redraws.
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
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.RemoteViews

import androidx.core.content.edit

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import kotlin.math.max

class DeviceName : AppWidgetProvider() {

    companion object {
        /**
         * Private to this provider, so onReceive reacts only to taps on its own widgets and leaves
         * other broadcasts to the base class.
         */
        private const val ACTION_WIDGET_CLICK = "com.evviro.i.widgets.pack.ACTION_DEVICE_NAME_WIDGET_CLICK"

        /**
         * A file of its own, so the shared key prefix never collides with flags stored by other
         * widget providers for the same id.
         */
        const val PREF_NAME = "DeviceNameWidgetPrefs"
        const val KEY_WIDGET_BG_STATE = "widget_bg_state_"

        private fun getDeviceName(context: Context): String {
            // The global device-name setting can be null when unset, in which case the hardware
            // model string from Build is shown.
            val deviceName = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL
            return deviceName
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

                // Each side is clamped to at least 1 pixel, since empty text gives empty bounds
                // and a zero-sized bitmap cannot be created.
                val width = max(1, bounds.width())
                val height = max(1, bounds.height())
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Offsetting by the negated bound origin places the glyphs flush at the bitmap's
                // top-left, with the baseline at y = -top.
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

                bitmap
            } catch (_: Exception) {
                // Any drawing failure yields a blank 1×1 bitmap rather than an exception in the
                // widget update.
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }

        fun toggleBackgroundState(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val currentState = getBackgroundState(context, appWidgetId)
            // Inverts the stored flag; a missing key counts as false, so the first tap turns the
            // "on" background on.
            prefs.edit { putBoolean(KEY_WIDGET_BG_STATE + appWidgetId, !currentState) }
        }

        fun getBackgroundState(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(KEY_WIDGET_BG_STATE + appWidgetId, false)
        }

        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_other_layout)

            val bitmap = createTextBitmap(context, getDeviceName(context), 60f, context.resources.getColor(R.color.widget_text, null))
            views.setImageViewBitmap(R.id.iv_widget_other, bitmap)

            val isBackgroundActive = getBackgroundState(context, appWidgetId)
            views.setInt(R.id.widget_background, "setBackgroundResource", if (isBackgroundActive) R.drawable.widget_background_on else R.drawable.widget_background)

            WidgetRatioUtils.applyUserPreference(
                context = context,
                views = views,
                appWidgetManager = appWidgetManager,
                appWidgetId = appWidgetId,
                targetView = R.id.widget_root,
                aspectRatio = WidgetRatioUtils.AspectRatio.RATIO_2_2_1
            )

            val intent = Intent(context, DeviceName::class.java).apply {
                action = ACTION_WIDGET_CLICK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            val broadcastFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // The widget id as request code keeps a separate PendingIntent, with its own id extra,
            // for each placed widget under FLAG_UPDATE_CURRENT.
            val pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, broadcastFlags)
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Must run so that standard widget broadcasts still reach onUpdate, onDeleted and the
        // options callback.
        super.onReceive(context, intent)
        if (intent.action == ACTION_WIDGET_CLICK) {
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // The flag is flipped before the single redraw, so the pushed views already carry
                // the new background.
                toggleBackgroundState(context, appWidgetId)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        for (appWidgetId in appWidgetIds) {
            editor.remove(KEY_WIDGET_BG_STATE + appWidgetId)
        }
        // Removals are batched in one editor and written asynchronously.
        editor.apply()
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Re-renders after a resize or other option change, so the ratio handling runs for the new
        // size.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }
}
