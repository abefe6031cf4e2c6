/*
 * Renders a widget showing free space on the external storage volume as an image of text, with a
 * per-widget background that toggles on each tap. updateAppWidget assembles everything.
 * getStorageText reads StatFs, createTextBitmap turns the string into a bitmap, the background
 * comes from a boolean in this provider's own preference file, and a click broadcast addressed to
 * this class is attached to the root view. The lifecycle callbacks and the tap handler all call
 * it, and onDeleted removes per-widget flags and ratio entries.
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
import android.os.Environment
import android.os.StatFs
import android.widget.RemoteViews
import android.widget.Toast
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.text.DecimalFormat
import kotlin.math.max

/**
 * DeviceStorageRemain - Shows free storage space
 */
class DeviceStorageRemain : AppWidgetProvider() {

    companion object {
        /**
         * Only broadcasts carrying this action are treated as taps in onReceive.
         */
        private const val ACTION_WIDGET_CLICK = "com.evviro.i.widgets.pack.ACTION_STORAGE_WIDGET_CLICK"
        /**
         * This is its own preference file, so the shared key prefix does not clash with the
         * total-storage widget's flags.
         */
        const val PREF_NAME = "StorageWidgetPrefs"
        const val KEY_WIDGET_BG_STATE = "widget_bg_state_"

        /**
         * Draws text into a bitmap matching its exact glyph bounds. If drawing throws, it returns
         * a 1x1 transparent bitmap, so callers always get a bitmap.
         */
        private fun createTextBitmap(context: Context, text: String, textSize: Float, color: Int): Bitmap {
            val typeface = try {
                Typeface.createFromAsset(context.assets, "font/mainm.otf")
            } catch (e: Exception) {
                Typeface.DEFAULT_BOLD
            }

            return try {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    this.textSize = textSize
                    this.color = color
                    this.isSubpixelText = true
                    this.isFilterBitmap = true
                }

                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)

                val bitmap = Bitmap.createBitmap(
                    max(1, bounds.width()),
                    max(1, bounds.height()),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)

                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
                bitmap
            } catch (e: Exception) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }

        /**
         * Free space is available blocks times block size. For example, 7,812,500 blocks of 4096
         * bytes is 32e9 bytes; divided by 1024³ that gives 29.8, shown as "29.8GB Free". Any
         * exception gives "Tap to check".
         */
        private fun getStorageText(context: Context): String {
            return try {
                val stat = StatFs(Environment.getExternalStorageDirectory().path)
                val bytesAvailable = stat.blockSizeLong * stat.availableBlocksLong
                val totalBlocks = stat.blockCountLong

                val GB = 1024f * 1024f * 1024f
                // Rounds to one decimal using half-even and omits a zero fraction, so exactly 8 ×
                // 1024³ bytes prints "8GB Free".
                val df = DecimalFormat("#.#")

                "${df.format(bytesAvailable / GB)}GB Free"
            } catch (e: Exception) {
                "Tap to check"
            }
        }

        /**
         * Absent keys default to false, which selects the plain background.
         */
        fun getBackgroundState(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean("$KEY_WIDGET_BG_STATE$appWidgetId", false)
        }

        fun toggleBackgroundState(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val currentState = prefs.getBoolean("$KEY_WIDGET_BG_STATE$appWidgetId", false)
            prefs.edit().putBoolean("$KEY_WIDGET_BG_STATE$appWidgetId", !currentState).apply()
        }

        /**
         * Each call builds a fresh RemoteViews and pushes it whole. Anything not set here on every
         * call, such as the click handler, would disappear from the widget.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, showToast: Boolean = false) {
            val views = RemoteViews(context.packageName, R.layout.widget_other_layout)
            val text = getStorageText(context)
            val textSize = 60f
            val color = context.resources.getColor(R.color.widget_text, null)
            val bitmap = createTextBitmap(context, text, textSize, color)
            views.setImageViewBitmap(R.id.iv_widget_other, bitmap)

            val isPressed = getBackgroundState(context, appWidgetId)
            val backgroundResource = if (isPressed) R.drawable.widget_background_on else R.drawable.widget_background
            views.setInt(R.id.widget_background, "setBackgroundResource", backgroundResource)

            // Apply the user's aspect ratio preference, falling back to RATIO_2_2_1
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2_2_1)

            val clickIntent = Intent(context, DeviceStorageRemain::class.java).apply {
                action = ACTION_WIDGET_CLICK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // The per-widget request code keeps each widget's id extra separate.
            val clickPendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, clickPendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)

            if (showToast) {
                Toast.makeText(context, "Storage Updated", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending aspect ratio preferences
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Redraws on size or option changes so the ratio handling runs again with the new options.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Removes the deleted widgets' flag keys in one batched edit, then drops their ratio entries.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
        for (appWidgetId in appWidgetIds) {
            prefs.remove("$KEY_WIDGET_BG_STATE$appWidgetId")
        }
        prefs.apply()
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * The order matters here. The first redraw shows the toast with the old background, and the
     * flag is then toggled. The second redraw reads the flipped value, so each tap alternates
     * between the two drawables.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == ACTION_WIDGET_CLICK) {
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                updateAppWidget(context, appWidgetManager, appWidgetId, showToast = true)
                toggleBackgroundState(context, appWidgetId)
                updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId)
            }
        }
    }
}
