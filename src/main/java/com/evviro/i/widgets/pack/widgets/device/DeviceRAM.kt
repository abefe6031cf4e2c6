/*
 * Shows used and total RAM as text drawn into a bitmap, and switches the widget's background on
 * each tap. Periodic updates, option changes and taps all lead to updateAppWidget. It reads memory
 * figures from ActivityManager, draws them with a bundled font, picks the background from a
 * per-widget boolean in SharedPreferences, applies the stored aspect ratio and binds a click
 * broadcast back to this provider. A tap redraws with a toast, flips the boolean, then redraws
 * again so the new background appears, and deletion removes the stored boolean and ratio entries.
 */
package com.evviro.i.widgets.pack.widgets.device

import android.app.ActivityManager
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
import android.widget.RemoteViews
import android.widget.Toast
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.text.DecimalFormat
import kotlin.math.max

class DeviceRAM : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Runs before the loop, so whatever it stores for these ids is already in place when each
        // widget is rebuilt below.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // newOptions is not read here; the widget is rebuilt by the same path as a periodic
        // update.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first lets the standard widget broadcasts reach onUpdate, onDeleted and
        // the other callbacks; only the custom click action goes past the check below.
        super.onReceive(context, intent)

        if (intent.action != ACTION_WIDGET_CLICK) {
            return
        }

        // The id comes from the extra put on the click intent in updateAppWidget; if it is
        // missing, the default INVALID id makes the tap do nothing.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // First update refreshes the RAM text and shows a toast
            val appWidgetManager1 = AppWidgetManager.getInstance(context)
            updateAppWidget(context, appWidgetManager1, appWidgetId, true)

            // Toggle background state
            toggleBackgroundState(context, appWidgetId)

            // Second update redraws the widget with the new background
            val appWidgetManager2 = AppWidgetManager.getInstance(context)
            updateAppWidget(context, appWidgetManager2, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Clean up SharedPreferences when widget is deleted
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        for (appWidgetId in appWidgetIds) {
            // Keys are the prefix plus the id, so widget 17 uses "widget_bg_state_17", the same
            // key that getBackgroundState and toggleBackgroundState build.
            editor.remove(KEY_WIDGET_BG_STATE + appWidgetId)
        }
        editor.apply()
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    companion object {
        private const val ACTION_WIDGET_CLICK = "com.evviro.i.widgets.pack.ACTION_RAM_WIDGET_CLICK"
        private const val UPDATE_INTERVAL_MS = 1800000 // 30 minutes
        const val PREF_NAME = "RAMWidgetPrefs"
        const val KEY_WIDGET_BG_STATE = "widget_bg_state_"

        /**
         * Get the current background state for a widget from SharedPreferences
         */
        fun getBackgroundState(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // A missing key reads as false, so a new widget starts with widget_background.
            return prefs.getBoolean(KEY_WIDGET_BG_STATE + appWidgetId, false)
        }

        /**
         * Toggle the background state for a widget and save to SharedPreferences
         */
        fun toggleBackgroundState(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val currentState = prefs.getBoolean(KEY_WIDGET_BG_STATE + appWidgetId, false)
            // apply writes to disk asynchronously, but the in-memory preferences change at once,
            // so the second updateAppWidget in onReceive already reads the flipped value.
            prefs.edit()
                .putBoolean(KEY_WIDGET_BG_STATE + appWidgetId, !currentState)
                .apply()
        }

        /**
         * Create a bitmap with the custom font and proper text rendering
         */
        private fun createTextBitmap(
            context: Context,
            text: String,
            textSize: Float,
            textColorRes: Int
        ): Bitmap {
            val typeface = try {
                // If the font asset cannot be loaded, the text falls back to the default bold
                // typeface.
                Typeface.createFromAsset(context.assets, "font/mainm.otf")
            } catch (e: Exception) {
                Typeface.DEFAULT_BOLD
            }

            return try {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    this.textSize = textSize
                    // The caller passes a colour value already resolved through getColor, not a
                    // resource id, so it can be set directly on the paint.
                    this.color = textColorRes
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                // Measure the text bounds
                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)

                // The bitmap is cut to the tight text bounds, and each side is held to at least 1
                // because createBitmap rejects a zero size, which empty text would give.
                val bitmap = Bitmap.createBitmap(
                    max(1, bounds.width()),
                    max(1, bounds.height()),
                    Bitmap.Config.ARGB_8888
                )

                val canvas = Canvas(bitmap)
                // Shifting by -left and -top moves the glyph box to the bitmap origin. For
                // example, top = -44 puts the baseline at y = 44, so the ascenders are not
                // clipped.
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
                bitmap
            } catch (e: Exception) {
                // Return a 1x1 bitmap if text rendering fails
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }

        /**
         * Get RAM usage text
         */
        private fun getRAMText(context: Context): String {
            return try {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memInfo)

                // Bytes are divided by 1024³ as doubles. For example, totalMem 8589934592 gives
                // 8.0 and availMem 3221225472 gives 3.0, so used is 5.0, and "#.#" prints "5/8 GB
                // RAM" because it drops a trailing zero.
                val totalRAM = memInfo.totalMem / (1024 * 1024 * 1024.0)
                val usedRAM = totalRAM - memInfo.availMem / (1024 * 1024 * 1024.0)

                val df = DecimalFormat("#.#")
                "${df.format(usedRAM)}/${df.format(totalRAM)} GB RAM"
            } catch (e: Exception) {
                "Tap to check"
            }
        }

        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            showToast: Boolean = false
        ) {
            // Each call builds a fresh RemoteViews that fully replaces the widget's views, so
            // every setter below must run on every update, not only the one that changed.
            val views = RemoteViews(context.packageName, R.layout.widget_other_layout)

            // Get RAM text
            val ramText = getRAMText(context)

            // Set text with custom font using bitmap
            val textBitmap = createTextBitmap(
                context = context,
                text = ramText,
                textSize = 60f,
                textColorRes = context.resources.getColor(R.color.widget_text, null)
            )
            views.setImageViewBitmap(R.id.iv_widget_other, textBitmap)

            // Get current background state and apply it
            val isBackgroundOn = getBackgroundState(context, appWidgetId)
            views.setInt(
                R.id.widget_background,
                "setBackgroundResource",
                if (isBackgroundOn) R.drawable.widget_background_on else R.drawable.widget_background
            )

            // Apply user's aspect ratio preference
            WidgetRatioUtils.applyUserPreference(
                context = context,
                views = views,
                appWidgetManager = appWidgetManager,
                appWidgetId = appWidgetId,
                targetView = R.id.widget_root,
                aspectRatio = WidgetRatioUtils.AspectRatio.RATIO_2_2_1
            )

            // Set up click action on the entire widget
            val clickIntent = Intent(context, DeviceRAM::class.java).apply {
                action = ACTION_WIDGET_CLICK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }

            // Using appWidgetId as the request code keeps one distinct PendingIntent per widget,
            // and FLAG_UPDATE_CURRENT refreshes its extras if one already exists.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            // Update widget
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // The toast is shown only for the tap-driven pass, after the new views have been
            // pushed.
            if (showToast) {
                Toast.makeText(context, "RAM Updated", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
