/*
 * Builds a one-tap widget labelled with an "Ask" bitmap drawn in code. Tapping widget_root sends
 * ACTION_VOICE_COMMAND limited to GOOGLE_PACKAGE, or opens that package's Play Store page when it
 * is not installed. Each updateWidget call redraws the bitmap, binds the click and pushes a fresh
 * RemoteViews. onUpdate applies pending ratios through WidgetRatioPreferences before rebuilding
 * each id, onAppWidgetOptionsChanged rebuilds one id, and onDeleted drops stored ratios.
 */
package com.evviro.i.widgets.pack.widgets.google

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class OneGoogle4 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetOneGoogle4"
        private const val GOOGLE_PACKAGE = "com.google.android.googlequicksearchbox"
        private const val GOOGLE_ASSISTANT_ACTIVITY = "com.google.android.apps.gsa.assistant.settings.AssistantSettingsActivity"
    }

    /**
     * Draws into a new 500×120 ARGB_8888 bitmap of 240,000 bytes. The word is drawn at 90 px,
     * centered on x = 250, with its baseline at 60 + 90 / 3 = 90. The bitmap is sent to the host
     * with every update.
     */
    private fun createAskTextBitmap(context: Context): Bitmap {
        val width = 500
        val height = 120
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val textColor = context.resources.getColor(R.color.widget_text, null)

        val customTypeface = try {
            // If font/mainb.otf cannot be loaded, createFromAsset throws and the label falls back
            // to Typeface.DEFAULT; the error is logged and the update continues.
            Typeface.createFromAsset(context.assets, "font/mainb.otf")
        } catch (e: Exception) {
            Log.e(TAG, "Error loading font", e)
            Typeface.DEFAULT
        }

        val paint = Paint().apply {
            color = textColor
            textSize = 90f
            isAntiAlias = true
            typeface = customTypeface
            textAlign = Paint.Align.CENTER
        }

        val text = "Ask"
        val x = width / 2f
        // The third-of-text-size offset pushes the baseline below the midline, so the glyphs sit
        // roughly centered vertically.
        val y = (height / 2f) + (paint.textSize / 3f)

        canvas.drawText(text, x, y, paint)
        return bitmap
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.one_google4_layout)
            // apply aspect-ratio (user preference first, default 2x1)
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.RATIO_2X1
            )

            // Cria e define o bitmap do texto
            val textBitmap = createAskTextBitmap(context)
            views.setImageViewBitmap(R.id.ask_text, textBitmap)

            val googleInstalled = try {
                // Any exception from the lookup, not only a missing package, selects the Play
                // Store fallback.
                context.packageManager.getPackageInfo(GOOGLE_PACKAGE, 0)
                true
            } catch (e: Exception) { false }

            val askIntent = if (googleInstalled) {
                Intent(Intent.ACTION_VOICE_COMMAND).apply {
                    // setPackage restricts this implicit intent to activities inside
                    // GOOGLE_PACKAGE that handle ACTION_VOICE_COMMAND; voice handlers in other
                    // packages are not offered.
                    setPackage(GOOGLE_PACKAGE)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$GOOGLE_PACKAGE"))
            }

            // FLAG_IMMUTABLE keeps the host from altering the intent when it sends it. Request
            // code 0 is fixed, so every instance of this widget shares one PendingIntent.
            val pending = PendingIntent.getActivity(
                context, 0, askIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.widget_root, pending)
            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // newOptions is not read; the whole widget for this id, bitmap included, is rebuilt.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // apply any pending ratios for the newly added widgets
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
