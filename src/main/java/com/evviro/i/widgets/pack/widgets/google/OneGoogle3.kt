/*
 * Builds a one-tap widget whose root opens the GOOGLE_PACKAGE search activity, or that package's
 * Play Store page when it is not installed. Its label is a "Search" bitmap drawn in code with a
 * bundled font. Each updateWidget call draws that bitmap afresh, sets it into search_text, binds
 * the click and pushes a new RemoteViews. onUpdate applies pending ratios and rebuilds each id,
 * onAppWidgetOptionsChanged rebuilds one id, and onDeleted removes stored ratios.
 */
package com.evviro.i.widgets.pack.widgets.google

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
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

class OneGoogle3 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetOneGoogle3"
        private const val GOOGLE_PACKAGE = "com.google.android.googlequicksearchbox"
        private const val GOOGLE_ACTIVITY = "com.google.android.googlequicksearchbox.SearchActivity"
    }

    /**
     * Renders the fixed word into a new 500×120 ARGB_8888 bitmap, 500 * 120 * 4 = 240,000 bytes,
     * which RemoteViews carries to the host on every update.
     */
    private fun createSearchTextBitmap(context: Context): Bitmap {
        val width = 500
        val height = 120
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Passing null as the theme reads the color resource without resolving theme attributes.
        val textColor = context.resources.getColor(R.color.widget_text, null)

        val customTypeface = try {
            // createFromAsset throws if the asset is missing or unreadable; the label is then
            // drawn with Typeface.DEFAULT instead of failing the update.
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

        val text = "Search"
        val x = width / 2f
        // drawText takes y as the baseline, so a third of the text size is added below the midline
        // to roughly center the glyphs: 60 + 90 / 3 = 90 px. With Align.CENTER, x = 250 is the
        // horizontal center.
        val y = (height / 2f) + (paint.textSize / 3f)

        canvas.drawText(text, x, y, paint)
        return bitmap
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.one_google3_layout)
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
            val textBitmap = createSearchTextBitmap(context)
            views.setImageViewBitmap(R.id.search_text, textBitmap)

            // Any exception from getPackageInfo counts as not installed.
            val googleInstalled = try {
                context.packageManager.getPackageInfo(GOOGLE_PACKAGE, 0)
                true
            } catch (e: Exception) { false }

            val searchIntent = if (googleInstalled) {
                Intent().apply {
                    component = ComponentName(GOOGLE_PACKAGE, GOOGLE_ACTIVITY)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$GOOGLE_PACKAGE"))
            }

            val pending = PendingIntent.getActivity(
                context, 0, searchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Only widget_root is bound. Request code 0 is fixed and the intent does not vary per
            // instance, so all instances share one PendingIntent.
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
        // Rebuilds from scratch on option changes such as resizing, including a new label bitmap;
        // newOptions is not read.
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
