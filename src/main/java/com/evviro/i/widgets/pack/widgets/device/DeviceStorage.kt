/*
 * Renders a home-screen widget that shows used versus total space on the external storage volume
 * as an image of text, and swaps its background between two drawables on each tap. updateAppWidget
 * builds the whole view. It reads StatFs figures, draws them with createTextBitmap, picks the
 * background from a per-widget boolean in SharedPreferences, applies the aspect-ratio preference
 * and attaches a click broadcast aimed back at this provider. onUpdate, onAppWidgetOptionsChanged
 * and onReceive all go through it, while onDeleted removes the per-widget preference keys and
 * ratio entries.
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
 * DeviceStorage - Shows used and total device storage
 */
class DeviceStorage : AppWidgetProvider() {

    companion object {
        private const val ACTION_WIDGET_CLICK = "com.evviro.i.widgets.pack.ACTION_STORAGE_TOTAL_WIDGET_CLICK"
        const val PREF_NAME = "StorageTotalWidgetPrefs"
        /**
         * The widget id is appended, e.g. widget 42 uses "widget_bg_state_42", so each placed
         * instance keeps its own flag.
         */
        const val KEY_WIDGET_BG_STATE = "widget_bg_state_"

        private fun createTextBitmap(context: Context, text: String, textSize: Float, color: Int): Bitmap {
            // createFromAsset throws when the font asset cannot be loaded, and the bold system
            // face is used instead.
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

                // Both sides are clamped to at least 1 because createBitmap rejects zero sizes,
                // which empty text would produce.
                val bitmap = Bitmap.createBitmap(
                    max(1, bounds.width()),
                    max(1, bounds.height()),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)

                // getTextBounds measures relative to the baseline origin, with top usually
                // negative. Drawing at (-left, -top) moves the glyph box to the bitmap's top-left
                // corner; e.g. bounds left 3, top -44 draws at x -3, y 44.
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
                bitmap
            } catch (e: Exception) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }

        /**
         * Builds "used/total GB" from StatFs block counts. For example, 4096-byte blocks with
         * 31,250,000 total and 7,812,500 available give 128e9 and 32e9 bytes. Used is then 96e9
         * bytes, and dividing by 1024³ shows "89.4/119.2 GB". Any exception yields "Tap to check".
         */
        private fun getStorageText(context: Context): String {
            return try {
                val stat = StatFs(Environment.getExternalStorageDirectory().path)
                val bytesAvailable = stat.blockSizeLong * stat.availableBlocksLong
                val totalBytes = stat.blockCountLong * stat.blockSizeLong
                val usedBytes = totalBytes - bytesAvailable

                val GB = 1024f * 1024f * 1024f
                val df = DecimalFormat("#.#")

                "${df.format(usedBytes / GB)}/${df.format(totalBytes / GB)} GB"
            } catch (e: Exception) {
                "Tap to check"
            }
        }

        fun getBackgroundState(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean("$KEY_WIDGET_BG_STATE$appWidgetId", false)
        }

        /**
         * Read-modify-write of the flag. apply() changes the in-memory preferences at once and
         * writes to disk later, so an immediate read sees the new value.
         */
        fun toggleBackgroundState(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val currentState = prefs.getBoolean("$KEY_WIDGET_BG_STATE$appWidgetId", false)
            prefs.edit().putBoolean("$KEY_WIDGET_BG_STATE$appWidgetId", !currentState).apply()
        }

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

            val clickIntent = Intent(context, DeviceStorage::class.java).apply {
                action = ACTION_WIDGET_CLICK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // Using the widget id as request code keeps one PendingIntent per widget. Intents that
            // differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite
            // another widget's id.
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

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
        for (appWidgetId in appWidgetIds) {
            prefs.remove("$KEY_WIDGET_BG_STATE$appWidgetId")
        }
        prefs.apply()
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts to the callbacks above, and only
     * the custom tap action is handled here. A tap first redraws with the current background and
     * shows the toast. It then flips the flag and redraws again, so the new background appears. A
     * missing id extra reads as INVALID_APPWIDGET_ID and is ignored.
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
