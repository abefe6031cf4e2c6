/*
 * Renders the card's city, temperature and status strings as bitmaps drawn with asset fonts, and
 * puts them into image views of a RemoteViews built from weather5_layout. updateWidget picks one
 * of two sets of placeholder strings, depending on whether a city name is present, and sets a
 * fixed sunny icon. It then hands the views to AppWidgetHelper with Weather5 as the target class
 * and broadcasts the returned intent as an update for this one widget id. If drawing fails,
 * createTextBitmap retries with the default typeface and finally returns a 1x1 bitmap, so a font
 * or drawing error still yields an image to set.
 */
package com.evviro.i.widgets.pack.widgets.weather

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class WeatherWidgetCard1 : WeatherWidgetProvider {
    /**
     * Sizes the bitmap to the ink bounds of the text, so the image carries no padding and
     * different strings give images of different heights.
     */
    private fun createTextBitmap(
        context: Context,
        text: String,
        textSize: Int,
        color: Int,
        fontPath: String = "font/nothing.ttf",
        isBold: Boolean = false
    ): Bitmap {
        return try {
            // A missing or unreadable font asset throws here, which sends control to the
            // default-typeface retry in the catch block.
            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = color
                isSubpixelText = true
                isFilterBitmap = true
                if (isBold) {
                    isFakeBoldText = true
                }
            }

            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)

            // Empty text gives zero-sized bounds, and Bitmap.createBitmap rejects a zero width or
            // height, so both are clamped to 1; an empty string yields a blank 1x1 image.
            val bitmapWidth = Math.max(1, bounds.width())
            val bitmapHeight = Math.max(1, bounds.height())

            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // getTextBounds measures from the baseline origin, so top is negative; drawing at
            // (-left, -top) moves the ink's top-left corner to (0, 0). For bounds with left=3 and
            // top=-52, the text is drawn at x=-3, y=52.
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

            bitmap
        } catch (e: Exception) {
            Log.e("WeatherWidgetCard1", "Error creating text bitmap for '$text'", e)
            // Retry with the default typeface if the asset font could not be used
            try {
                // Same measure-and-draw steps as above, with the paint left on its default
                // typeface.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.textSize = textSize.toFloat()
                    this.color = color
                    isSubpixelText = true
                    isFilterBitmap = true
                    if (isBold) {
                        isFakeBoldText = true
                    }
                }

                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)

                val bitmapWidth = Math.max(1, bounds.width())
                val bitmapHeight = Math.max(1, bounds.height())

                val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)

                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

                bitmap
            } catch (e2: Exception) {
                Log.e("WeatherWidgetCard1", "Error creating fallback bitmap", e2)
                // Last resort: a new ARGB_8888 bitmap starts fully transparent, so the view shows
                // nothing rather than the update failing.
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.weather5_layout

    override fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        cityName: String?,
        isCelsius: Boolean
    ) {
        val views = RemoteViews(context.packageName, getLayoutResId())

        // Null and empty names both take the else branch, which shows the setup prompt.
        if (!cityName.isNullOrEmpty()) {
            val cityBitmap = createTextBitmap(
                context,
                cityName,
                70,
                ContextCompat.getColor(context, R.color.widget_text),
                "font/mainb.otf",
                isBold = true
            )
            views.setImageViewBitmap(R.id.city_name, cityBitmap)

            // The temperature is always the "--°" placeholder at 180px in the accent colour, in
            // both branches.
            val tempBitmap = createTextBitmap(
                context,
                "--\u00b0",
                180,
                ContextCompat.getColor(context, R.color.widget_accent),
                "font/mainb.otf",
                isBold = true
            )
            views.setImageViewBitmap(R.id.temperature, tempBitmap)

            val textBitmap = createTextBitmap(
                context,
                "Loading...",
                40,
                ContextCompat.getColor(context, R.color.widget_text),
                "font/mainr.otf",
                isBold = false
            )
            views.setImageViewBitmap(R.id.weather_text, textBitmap)
        } else {
            // With no city, the fixed "City Name" label is drawn at the same size and font as a
            // real name.
            val defaultCityBitmap = createTextBitmap(
                context,
                "City Name",
                70,
                ContextCompat.getColor(context, R.color.widget_text),
                "font/mainb.otf",
                isBold = true
            )
            views.setImageViewBitmap(R.id.city_name, defaultCityBitmap)

            val tempBitmap = createTextBitmap(
                context,
                "--\u00b0",
                180,
                ContextCompat.getColor(context, R.color.widget_accent),
                "font/mainb.otf",
                isBold = true
            )
            views.setImageViewBitmap(R.id.temperature, tempBitmap)

            val textBitmap = createTextBitmap(
                context,
                "Tap to setup",
                40,
                ContextCompat.getColor(context, R.color.widget_text),
                "font/mainr.otf",
                isBold = false
            )
            views.setImageViewBitmap(R.id.weather_text, textBitmap)
        }

        // The icon is set to the sunny drawable whatever the city.
        views.setImageViewResource(R.id.weather_icon, R.drawable.ic_weather_sunny)

        val updateIntent = AppWidgetHelper.createUpdateIntent(
            appWidgetManager,
            appWidgetId,
            views,
            context,
            Weather5::class.java
        )
        // The helper's intent gets this action and an id array holding only appWidgetId, so the
        // broadcast targets this single widget.
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        context.sendBroadcast(updateIntent)
    }
}
