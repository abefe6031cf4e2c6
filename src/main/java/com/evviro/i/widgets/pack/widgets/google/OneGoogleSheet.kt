/*
 * Renders a home screen widget whose label is drawn into a bitmap and whose tap opens Google
 * Sheets, or its Play Store page when the app is absent or has no launch intent. onUpdate and
 * onAppWidgetOptionsChanged both lead into updateWidget. updateWidget applies the stored aspect
 * ratio, sets the label bitmap and the click intent, then pushes the views. onDeleted clears the
 * ratio entries of removed widgets.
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

class OneGoogleSheet : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetOneGoogleSheet"
        private const val GOOGLE_SHEETS_PACKAGE = "com.google.android.apps.docs.editors.sheets"
    }

    /**
     * Pending ratio choices are applied to all given ids before any widget is rebuilt, so every
     * updateWidget call in the loop runs after them.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Builds a fresh RemoteViews on every call. Any exception is logged and swallowed, so a
     * failing widget keeps its last views and the other ids in onUpdate still get updated.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.one_googlesheet_layout)

            // Apply user's preferred aspect ratio
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId,
                R.id.widget_root, WidgetRatioUtils.AspectRatio.RATIO_2X1
            )

            // Use the helper to generate the text bitmap
            val textBitmap = createSheetTextBitmap(context)

            // Set the bitmap to the ImageView
            views.setImageViewBitmap(R.id.sheet_text, textBitmap)

            // Try to launch Google Sheets, fallback to Play Store if not installed
            val isSheetsInstalled = try {
                // Check if Google Sheets is installed
                context.packageManager.getPackageInfo(GOOGLE_SHEETS_PACKAGE, 0)
                // getPackageInfo throws when the package is not found, and the catch below turns
                // that into false.
                true
            } catch (e: Exception) {
                false
            }
            // Being installed does not guarantee a launch intent. A null result falls through the
            // elvis to the same Play Store intent as the else branch.
            val googleSheetsIntent = if (isSheetsInstalled) {
                // Google Sheets is installed, create intent to open it
                context.packageManager.getLaunchIntentForPackage(GOOGLE_SHEETS_PACKAGE)?.apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                } ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$GOOGLE_SHEETS_PACKAGE"))
            } else {
                // Google Sheets is not installed, redirect to Play Store
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$GOOGLE_SHEETS_PACKAGE"))
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means every instance shares one
            // PendingIntent, which is replaced on each update.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                googleSheetsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Set click listener for the entire widget
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * Resizing reruns the full update so the aspect ratio is applied for the new size. The
     * newOptions bundle itself is not read.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Draws the label centered in a 500x120 bitmap. With textSize 90, x is 250 and the baseline y
     * is 60 + 90/3 = 90, which puts the baseline a third of the text size below the midline so the
     * glyphs sit roughly centered.
     */
    private fun createSheetTextBitmap(context: Context): Bitmap {
        val text = "Sheets"
        val textSize = 90
        val textColor = context.resources.getColor(R.color.widget_text, null)

        // Load the main font
        val typeface = try {
            // A missing or unreadable font asset falls back to the default typeface instead of
            // failing the whole update.
            Typeface.createFromAsset(context.assets, "font/mainb.otf")
        } catch (e: Exception) {
            Log.e(TAG, "Error loading font", e)
            Typeface.DEFAULT
        }

        val width = 500
        val height = 120
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint().apply {
            color = textColor
            this.textSize = textSize.toFloat()
            isAntiAlias = true
            this.typeface = typeface
            textAlign = Paint.Align.CENTER
        }

        val x = width / 2f
        val y = height / 2f + (paint.textSize / 3f)

        canvas.drawText(text, x, y, paint)
        return bitmap
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
}
