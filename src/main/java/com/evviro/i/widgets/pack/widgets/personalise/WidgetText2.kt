/*
 * Provides a second text widget that works like a labelled capsule: the stored text is drawn with
 * a bundled font into a bitmap, halved for smoothing, and placed in an image view over a
 * background that a tap switches on and off. Per-widget text, a configured flag and a background
 * flag sit in this provider's own SharedPreferences file, keyed by prefix plus widget id.
 * updateAppWidget reads them, hands root sizing to WidgetRatioUtils and wires the tap. Before
 * saveWidgetText has run, a tap opens TextWidgetConfigActivity; afterwards it sends a broadcast
 * that onReceive turns into a background toggle and a redraw. onDeleted removes a widget's keys.
 */
package com.evviro.i.widgets.pack.widgets.personalise

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.content.edit
import androidx.core.graphics.applyCanvas
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.TextWidgetConfigActivity
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class WidgetText2 : AppWidgetProvider() {

    companion object {
        /**
         * This is a separate file name, so these keys never mix with those of a provider using the
         * same prefixes in another file.
         */
        const val PREF_NAME = "TextWidget2Prefs"
        const val KEY_WIDGET_TEXT = "widget_text_"
        const val KEY_WIDGET_CONFIGURED = "widget_configured_"
        const val KEY_WIDGET_BG_STATE = "widget_bg_state_"
        const val DEFAULT_TEXT = "CUSTOM TEXT"
        /**
         * The action is checked only in this class's onReceive, and the tap intent names this
         * class explicitly.
         */
        private const val ACTION_WIDGET_CLICK = "com.evviro.i.widgets.pack.ACTION_TEXT_WIDGET2_CLICK"

        private fun createTextBitmap(context: Context, text: String, textSize: Float, textColor: Int): Bitmap {
            // Load custom font
            val typeface = try {
                // A font asset that fails to load throws, and the catch uses the platform bold
                // face instead.
                Typeface.createFromAsset(context.assets, "font/mainb.otf")
            } catch (_: Exception) {
                Typeface.DEFAULT_BOLD
            }

            // Draw at double size; the bitmap is scaled down by half afterwards
            val enhancedTextSize = textSize * 2f

            // Create paint with the highest quality settings
            val paint = Paint().apply {
                this.typeface = typeface
                this.textSize = enhancedTextSize
                color = textColor
                isAntiAlias = true
                isDither = true
                isFilterBitmap = true // Enhance filtering
                isSubpixelText = true // Improve text clarity
                // Centre alignment makes x the midpoint of the drawn string, which is why x is
                // half the bitmap width.
                textAlign = Paint.Align.CENTER
            }

            // Calculate dimensions with padding
            val textWidth = paint.measureText(text)
            val metrics = paint.fontMetrics
            val textHeight = metrics.bottom - metrics.top
            // Both sides get 10 percent extra room, so the centred text does not touch the bitmap
            // edges.
            val padding = 1.2f // 20% padding

            val bitmapWidth = (textWidth * padding).toInt()
            // With text height 150 px at the doubled size, the bitmap is 180 px tall and 90 px
            // after halving. An empty string measures zero wide, and a zero-width bitmap cannot be
            // created.
            val bitmapHeight = (textHeight * padding).toInt()

            // Create bitmap with maximum quality
            val bitmap = createBitmap(bitmapWidth, bitmapHeight)

            bitmap.applyCanvas {
                val x = width / 2f
                // Ascent is negative, so with ascent -110 and descent 30 the baseline lands 40 px
                // below the centre line, which centres the glyphs.
                val y = height / 2f - (paint.ascent() + paint.descent()) / 2
                drawText(text, x, y, paint)
            }

            // Scale back down by half with filtering
            val scaledBitmap = bitmap.scale((bitmap.width / 2f).toInt(), (bitmap.height / 2f).toInt(), true)

            // Clean up original bitmap
            bitmap.recycle()

            // Only the halved copy is returned; integer truncation drops half a pixel from odd
            // dimensions.
            return scaledBitmap
        }

        // Static utility methods
        fun saveWidgetText(context: Context, appWidgetId: Int, text: String) {
            // Both values are written in one edit, so a widget that has text stored is also marked
            // as configured.
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit {
                putString("$KEY_WIDGET_TEXT$appWidgetId", text)
                putBoolean("$KEY_WIDGET_CONFIGURED$appWidgetId", true)
            }
        }

        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_text_2)

            // All ratio and padding handling for the root is done in
            // WidgetRatioUtils.applyUserPreference.
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_text_layout_root
            )

            // Get current text and settings
            val text = getWidgetText(context, appWidgetId)
            // The colour is read with a null theme.
            val textColor = context.resources.getColor(R.color.widget_text, null)

            // Create and set the bitmap
            val widgetText = createTextBitmap(context, text, 60f, textColor)

            views.setImageViewBitmap(R.id.iv_widget_text, widgetText)

            // Check if widget is configured
            val isConfigured = isWidgetConfigured(context, appWidgetId)

            // Get background state
            val isBgOn = getBackgroundState(context, appWidgetId)

            // Set background based on state
            views.setInt(
                R.id.widget_background, "setBackgroundResource",
                if (isBgOn) R.drawable.widget_background_on else R.drawable.widget_background
            )

            // Set click action
            val intent = if (!isConfigured) {
                Intent(context, TextWidgetConfigActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
            } else {
                Intent(context, WidgetText2::class.java).apply {
                    action = ACTION_WIDGET_CLICK
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
            }

            // Using appWidgetId as the request code keeps one PendingIntent per widget, because
            // extras are ignored when intents are matched. FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing intent, and a mutability flag is mandatory from Android 12.
            val pendingIntent = if (!isConfigured) {
                PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
            }

            views.setOnClickPendingIntent(R.id.widget_text_layout_root, pendingIntent)

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        fun toggleBackgroundState(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // The flag defaults to false, so a widget that has never been tapped starts with the
            // plain background and turns on at the first tap.
            val currentState = prefs.getBoolean("$KEY_WIDGET_BG_STATE$appWidgetId", false)
            prefs.edit {
                putBoolean("$KEY_WIDGET_BG_STATE$appWidgetId", !currentState)
            }
        }

        fun getWidgetText(context: Context, appWidgetId: Int): String {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // The elvis only satisfies the nullable return type; an absent key already returns
            // DEFAULT_TEXT.
            return prefs.getString("$KEY_WIDGET_TEXT$appWidgetId", DEFAULT_TEXT) ?: DEFAULT_TEXT
        }

        fun isWidgetConfigured(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean("$KEY_WIDGET_CONFIGURED$appWidgetId", false)
        }

        fun getBackgroundState(context: Context, appWidgetId: Int): Boolean {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean("$KEY_WIDGET_BG_STATE$appWidgetId", false)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Pending ratio preferences are applied before any widget is redrawn, so each redraw sees
        // them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.clearWidgets(context, appWidgetIds)
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A single editor collects every key removal and commits them together with one
        // asynchronous apply.
        val editor = prefs.edit()

        for (appWidgetId in appWidgetIds) {
            editor.remove("$KEY_WIDGET_TEXT$appWidgetId")
            editor.remove("$KEY_WIDGET_CONFIGURED$appWidgetId")
            editor.remove("$KEY_WIDGET_BG_STATE$appWidgetId")
        }

        editor.apply()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The standard widget broadcasts reach onUpdate, onDeleted and the other callbacks through
        // super; only the custom action is handled here.
        super.onReceive(context, intent)

        if (intent.action == ACTION_WIDGET_CLICK) {
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            // Intents that lack the id extra fall back to INVALID_APPWIDGET_ID and are skipped.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Toggling comes first so that the redraw shows the new background.
                toggleBackgroundState(context, appWidgetId)

                // Update the widget to show the new background state
                val appWidgetManager = AppWidgetManager.getInstance(context)
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // A resize delivers new options, and the widget is fully rebuilt so the ratio handling
        // runs again.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }
}
