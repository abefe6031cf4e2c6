/*
 * Renders a shaped photo widget into one bitmap. updateAppWidget reads the instance's settings,
 * decodes the image, then runs applyFilter, then clipToShape, then drawCaption onto that same
 * bitmap. The finished bitmap goes into RemoteViews. Each subclass supplies only the shape
 * drawable; its onUpdate passes its own class and shape into the shared companion routine.
 * PhotoWidget reuses the public decodeImage and applyFilter.
 */
package com.evviro.i.widgets.pack.widgets.photoframe

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * Photo frame configured by PhotoFrameConfig: the chosen image, filtered, clipped to the
 * subclass's shape drawable, with an optional caption drawn at the chosen position. Settings live
 * in "PhotoFrame_<id>".
 */
abstract class PhotoFrameBase : AppWidgetProvider() {

    /**
     * The drawable whose opaque pixels outline the photo.
     */
    abstract val shapeResourceId: Int

    companion object {
        private const val TAG = "PhotoFrameBase"
        /**
         * Two uses: the decode target in pixels, and the reference width that caption sizes are
         * stored against. drawCaption scales the text size by bitmap width divided by this value.
         */
        private const val FRAME_SIZE = 600

        /**
         * Draws one instance. With no saved image, or one that fails to decode, it shows the
         * launcher icon and a tap-to-configure hint. Otherwise the hint is hidden. In both cases a
         * tap opens PhotoFrameConfig.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            widgetClass: Class<out PhotoFrameBase>,
            shapeResourceId: Int
        ) {
            val prefs = context.getSharedPreferences("PhotoFrame_$appWidgetId", Context.MODE_PRIVATE)
            val views = RemoteViews(context.packageName, R.layout.widget_photo_frame_1)
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId, R.id.widget_container,
                WidgetRatioUtils.AspectRatio.SQUARE
            )
            // The caption is painted into the bitmap, so the layout's own text view stays hidden.
            views.setViewVisibility(R.id.custom_text, View.GONE)

            // WIDGET_CLASS carries the concrete provider's name. Intent equality ignores extras,
            // so two pieces keep each instance's PendingIntent separate: the widget id as request
            // code and the per-id data URI. That way FLAG_UPDATE_CURRENT only rewrites this
            // instance's extras.
            val configIntent = Intent(context, PhotoFrameConfig::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra("WIDGET_CLASS", widgetClass.name)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                data = Uri.parse("widget://photoframe/config/$appWidgetId")
            }
            views.setOnClickPendingIntent(
                R.id.widget_container,
                PendingIntent.getActivity(
                    context, appWidgetId, configIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // A missing key and an unreadable image both end up as null here.
            val photo = prefs.getString("image", null)?.let { decodeImage(context, Uri.parse(it), FRAME_SIZE) }
            if (photo == null) {
                views.setImageViewResource(R.id.widget_photo, R.drawable.ic_launcher)
                views.setTextViewText(R.id.config_text, "Tap to configure")
                views.setViewVisibility(R.id.config_text, View.VISIBLE)
            } else {
                // A stored name that matches no ImageFilter makes valueOf throw, and the photo
                // falls back to NONE.
                val filter = try {
                    PhotoFrameConfig.ImageFilter.valueOf(prefs.getString("imageFilter", null) ?: "NONE")
                } catch (e: IllegalArgumentException) {
                    PhotoFrameConfig.ImageFilter.NONE
                }
                // clipToShape returns a new mutable square, and drawCaption then paints on it in
                // place. The caption is drawn after the mask, so SRC_IN does not cut into it.
                val framed = clipToShape(context, applyFilter(photo, filter), shapeResourceId)
                // The defaults are no caption, white text, size 45 at FRAME_SIZE width, and the
                // bottom position.
                drawCaption(
                    context,
                    framed,
                    prefs.getString("customText", "") ?: "",
                    prefs.getInt("textColor", android.graphics.Color.WHITE),
                    prefs.getFloat("textSize", 45f),
                    prefs.getString("textPosition", "BOTTOM") ?: "BOTTOM"
                )
                views.setImageViewBitmap(R.id.widget_photo, framed)
                views.setViewVisibility(R.id.config_text, View.GONE)
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Decodes the image at about maxSize pixels on its longer side, or null when it can't be
         * read (a revoked grant, a deleted file).
         */
        fun decodeImage(context: Context, uri: Uri, maxSize: Int): Bitmap? = try {
            // The first pass reads only the dimensions. That stream is used up, so the real decode
            // opens the URI again.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sampleSize = 1
            // Doubles the sample size while halving still leaves the longer side at or above
            // maxSize. Example: for 4000x3000 with maxSize 600, 2000 and 1000 pass but 500 fails,
            // so sampleSize is 4 and the result is about 1000x750. If the bounds could not be
            // read, they stay at or below zero and sampleSize stays 1.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSize) sampleSize *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            // This is the function's value. It is null when the resolver gives no stream or the
            // data is not a decodable image. Any thrown exception is logged and also gives null.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            Log.e(TAG, "Error decoding $uri", e)
            null
        }

        /**
         * NONE returns the source bitmap itself. Every other filter draws the source through a
         * colour-matrix paint into a new ARGB_8888 bitmap of the same size.
         */
        fun applyFilter(source: Bitmap, filter: PhotoFrameConfig.ImageFilter): Bitmap {
            val matrix = when (filter) {
                PhotoFrameConfig.ImageFilter.NONE -> return source
                PhotoFrameConfig.ImageFilter.BLACK_WHITE -> ColorMatrix().apply { setSaturation(0f) }
                // Sepia removes colour, then scales the channels. A grey of 200 becomes red 200,
                // green 190, blue 164. Vintage keeps half the saturation and then cuts blue
                // harder.
                PhotoFrameConfig.ImageFilter.SEPIA -> ColorMatrix().apply {
                    setSaturation(0f)
                    postConcat(ColorMatrix().apply { setScale(1f, 0.95f, 0.82f, 1f) })
                }
                PhotoFrameConfig.ImageFilter.VINTAGE -> ColorMatrix().apply {
                    setSaturation(0.5f)
                    postConcat(ColorMatrix().apply { setScale(1f, 0.9f, 0.75f, 1f) })
                }
            }
            val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            Canvas(result).drawBitmap(source, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
            return result
        }

        /**
         * Centre-crops the photo to a square and keeps only the pixels under the shape drawable.
         */
        private fun clipToShape(context: Context, photo: Bitmap, shapeResourceId: Int): Bitmap {
            // Example: a 1000x750 photo gives side 750. The photo is drawn at x -125, so 125
            // columns are cut from each side.
            val side = minOf(photo.width, photo.height)
            val result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            // The shape is drawn first as the destination. If the drawable cannot be loaded, an
            // opaque black fill makes the mask the whole square.
            ContextCompat.getDrawable(context, shapeResourceId)?.let { shape ->
                shape.setBounds(0, 0, side, side)
                shape.draw(canvas)
            } ?: canvas.drawColor(android.graphics.Color.BLACK)
            // SRC_IN keeps photo pixels only where the shape has alpha, weighted by that alpha.
            // Transparent parts of the drawable stay transparent.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) }
            canvas.drawBitmap(photo, ((side - photo.width) / 2).toFloat(), ((side - photo.height) / 2).toFloat(), paint)
            return result
        }

        private fun drawCaption(context: Context, bitmap: Bitmap, text: String, color: Int, size: Float, position: String) {
            // Empty or whitespace-only text draws nothing.
            if (text.isBlank()) return
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                // Example: size 45 on a 750-pixel-wide bitmap becomes 45 * 750 / 600 = 56.25.
                textSize = size * bitmap.width / FRAME_SIZE
                textAlign = Paint.Align.CENTER
                // createFromAsset throws when the font cannot be loaded, and the default bold
                // typeface is used instead.
                typeface = try {
                    Typeface.createFromAsset(context.assets, "font/nothing.ttf")
                } catch (e: Exception) {
                    Typeface.DEFAULT_BOLD
                }
            }
            // The gap to the top or bottom edge equals one text size.
            val margin = paint.textSize
            // ascent is negative. TOP puts the glyph tops one margin below the top edge. CENTER
            // centres the ascent-to-descent span on half the height. BOTTOM, and any other stored
            // value, keeps descenders one margin above the bottom edge.
            val y = when (position) {
                "TOP" -> margin - paint.ascent()
                "CENTER" -> bitmap.height / 2f - (paint.ascent() + paint.descent()) / 2f
                else -> bitmap.height - margin - paint.descent()
            }
            // Align.CENTER centres the text on half the width. The text is not wrapped, so a long
            // caption runs past both edges.
            Canvas(bitmap).drawText(text, bitmap.width / 2f, y, paint)
        }
    }

    /**
     * Pending ratio choices are applied once for the batch, before any instance is drawn.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            // javaClass is the runtime subclass, so the config intent names the concrete provider.
            updateAppWidget(context, appWidgetManager, appWidgetId, javaClass, shapeResourceId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            // Each removed instance's settings file is deleted.
            context.deleteSharedPreferences("PhotoFrame_$appWidgetId")
        }
    }
}
