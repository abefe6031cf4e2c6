/*
 * Renders a home-screen photo-frame widget from a per-widget SharedPreferences file holding an
 * image URI, a black-and-white flag and an optional caption. Every update path, from onUpdate or
 * an option change, goes through updateWidget, which decodes the image at reduced size, corrects
 * its EXIF orientation, optionally desaturates it, rounds its corners and pushes a RemoteViews to
 * AppWidgetManager. Decoded bitmaps are shared through a one-entry companion cache keyed by URI
 * plus colour mode, so every helper that recycles a bitmap first checks that the cache does not
 * hold it. Lifecycle callbacks empty that cache, and deletion also wipes each widget's preferences
 * and stored ratio.
 */
package com.evviro.i.widgets.pack.widgets.personalise

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.PhotoFrameWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import java.io.IOException

class WidgetPhotoFrame1 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetPhotoFrame1"
        private const val MAX_IMAGE_DIMENSION = 800
        /**
         * Only one decoded bitmap is kept at a time, and because the cache lives in the companion
         * object that one slot is shared by every instance of this widget.
         */
        private const val BITMAP_CACHE_SIZE = 1

        // Access-ordered cache that recycles bitmaps when they are evicted
        private val bitmapCache = object : LinkedHashMap<String, Bitmap>(BITMAP_CACHE_SIZE, 0.75f, true) {
            // LinkedHashMap calls this after each put, and returning true drops the least recently
            // accessed entry. With a limit of 1, caching a second key, such as a photo's "_bw"
            // variant after its colour one, recycles the older bitmap here before it leaves the
            // map.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>): Boolean {
                val shouldRemove = size > BITMAP_CACHE_SIZE
                if (shouldRemove && !eldest.value.isRecycled) {
                    eldest.value.recycle()
                }
                return shouldRemove
            }
        }

        /**
         * Picks the largest power of two that keeps the longer side at or above the larger
         * requested side, reading outWidth and outHeight, so it needs a bounds-only decode first.
         * Example: a 3000x4000 photo with 400x400 requested passes 4000/2, /4 and /8, all at least
         * 400, and stops at 4000/16 = 250, giving 8 and a 375x500 decode. Images within both
         * limits keep 1.
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            if (height > reqHeight || width > reqWidth) {
                val largerDimension = maxOf(height, width)
                val requiredDimension = maxOf(reqWidth, reqHeight)
                while (largerDimension / (inSampleSize * 2) >= requiredDimension) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        /**
         * Recycles every cached bitmap before dropping the references, under the same lock that
         * decodeSampledBitmapFromUri uses for its lookups and inserts.
         */
        private fun clearBitmapCache() {
            synchronized(bitmapCache) {
                bitmapCache.values.forEach { bitmap ->
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                }
                bitmapCache.clear()
            }
        }

        /**
         * Placeholder for a widget with no stored image: launcher icon, visible prompt and a tap
         * target that opens configuration. It pushes the update itself, which is why updateWidget
         * returns straight after calling it.
         */
        private fun configureEmptyWidget(context: Context, appWidgetId: Int, views: RemoteViews) {
            views.setImageViewResource(R.id.widget_photo, R.drawable.ic_launcher)
            views.setTextViewText(R.id.config_text, "Tap to configure")
            views.setViewVisibility(R.id.config_text, View.VISIBLE)
            setupConfigClickListener(context, appWidgetId, views)
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
        }

        /**
         * Copies the bitmap into a new ARGB_8888 bitmap clipped to a rounded rectangle. ARGB_8888
         * is needed because the decoded source is RGB_565, which has no alpha for transparent
         * corners. Returns null if the source is already recycled or drawing throws, and
         * updateWidget then shows the unrounded source.
         */
        private fun createRoundedBitmap(bitmap: Bitmap, radius: Float): Bitmap? {
            if (bitmap.isRecycled) {
                return null
            }
            return try {
                val output = Bitmap.createBitmap(
                    bitmap.width, bitmap.height,
                    Bitmap.Config.ARGB_8888
                )

                val canvas = Canvas(output)
                val paint = Paint().apply {
                    isAntiAlias = true
                    color = Color.BLACK
                }

                val rectF = RectF(
                    0f, 0f,
                    bitmap.width.toFloat(), bitmap.height.toFloat()
                )

                val path = Path().apply {
                    addRoundRect(rectF, radius, radius, Path.Direction.CW)
                }

                canvas.clipPath(path)
                canvas.drawBitmap(bitmap, 0f, 0f, paint)

                output
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Draws the caption in the bundled asset font onto a bitmap sized to the measured text
         * bounds, plus padding of a quarter of the text size on every side. At size 45 the padding
         * is 11 px, so 200x33 bounds give a 222x55 bitmap. Returns null for empty text or any
         * failure, for example a missing font asset.
         */
        private fun createTextBitmap(context: Context, text: String, textSize: Float, color: Int): Bitmap? {
            if (text.isEmpty()) return null

            return try {
                val typeface = Typeface.createFromAsset(context.assets, "font/nothing.ttf")

                val paint = Paint().apply {
                    this.typeface = typeface
                    this.textSize = textSize
                    this.color = color
                    isAntiAlias = true
                    isDither = true
                    isFilterBitmap = true
                    isSubpixelText = true
                    textAlign = Paint.Align.LEFT
                    setShadowLayer(3f, 1f, 1f, Color.argb(128, 0, 0, 0))
                }

                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)

                val padding = (textSize * 0.25f).toInt()
                val bitmap = Bitmap.createBitmap(
                    bounds.width() + padding * 2,
                    bounds.height() + padding * 2,
                    Bitmap.Config.ARGB_8888
                )

                val canvas = Canvas(bitmap)
                canvas.drawText(
                    text,
                    padding.toFloat(),
                    (bounds.height() + padding).toFloat(),
                    paint
                )

                bitmap
            } catch (e: Exception) {
                Log.e(TAG, "Error creating text bitmap: ${e.message}")
                null
            }
        }

        /**
         * Returns the cached bitmap when one for the same URI and colour mode is still alive.
         * Otherwise it decodes, orients, optionally desaturates and caches the result. Because the
         * result may be the cached instance, callers must not recycle it while bitmapCache holds
         * it. Any exception is logged and yields null.
         */
        private fun decodeSampledBitmapFromUri(
            context: Context,
            uri: Uri,
            reqWidth: Int,
            reqHeight: Int,
            blackAndWhite: Boolean = false
        ): Bitmap? {
            // Colour and black-and-white renders of one URI get separate keys, differing only by
            // the "_bw" suffix.
            val cacheKey = "${uri}${if (blackAndWhite) "_bw" else ""}"

            synchronized(bitmapCache) {
                // A recycled entry can no longer be drawn, so it is removed and the image is
                // decoded again below.
                bitmapCache[cacheKey]?.let { cachedBitmap ->
                    if (!cachedBitmap.isRecycled) {
                        return cachedBitmap
                    } else {
                        bitmapCache.remove(cacheKey)
                    }
                }
            }

            try {
                // The first pass fills only outWidth and outHeight; no pixels are allocated and
                // decodeStream returns null.
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }

                context.contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, options)
                }

                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
                options.inJustDecodeBounds = false
                // RGB_565 uses 2 bytes per pixel instead of 4, halving memory at the cost of
                // alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565

                // A consumed stream cannot be rewound, so the pixel pass opens the URI again;
                // getExifOrientation then opens a third stream for the tags.
                var bitmap = context.contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, options)
                }

                bitmap?.let {
                    val orientation = getExifOrientation(context, uri)
                    bitmap = rotateBitmap(it, orientation)
                }

                // Desaturation draws through a zero-saturation colour matrix into a new bitmap.
                // The colour intermediate is then recycled unless it is the cached instance.
                if (bitmap != null && blackAndWhite) {
                    val bw = Bitmap.createBitmap(
                        bitmap!!.width,
                        bitmap!!.height,
                        Bitmap.Config.RGB_565
                    )
                    val canvas = Canvas(bw)
                    val paint = Paint()
                    val colorMatrix = ColorMatrix()
                    colorMatrix.setSaturation(0f)
                    paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
                    canvas.drawBitmap(bitmap!!, 0f, 0f, paint)

                    if (!bitmapCache.values.contains(bitmap) && bitmap?.isRecycled == false) {
                        bitmap?.recycle()
                    }
                    bitmap = bw
                }

                // Only the final bitmap, rotated and grey if requested, is cached; with one slot
                // this evicts and recycles whatever was cached before.
                bitmap?.let {
                    synchronized(bitmapCache) {
                        bitmapCache[cacheKey] = it
                    }
                }

                return bitmap

            } catch (e: Exception) {
                Log.e(TAG, "Error decoding sampled bitmap: ${e.message}")
                return null
            }
        }

        /**
         * Returns ORIENTATION_NORMAL when the stream cannot be opened, the tag is absent or
         * reading throws IOException; the stream is closed in every case.
         */
        private fun getExifOrientation(context: Context, uri: Uri): Int {
            val input = context.contentResolver.openInputStream(uri) ?: return ExifInterface.ORIENTATION_NORMAL
            return try {
                val exif = ExifInterface(input)
                exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } catch (e: IOException) {
                Log.e(TAG, "Error getting EXIF orientation: ${e.message}")
                ExifInterface.ORIENTATION_NORMAL
            } finally {
                try {
                    input.close()
                } catch (e: IOException) {
                    Log.e(TAG, "Error closing input stream: ${e.message}")
                }
            }
        }

        /**
         * Uses plain rotations, mirror flips, or a rotation followed by a horizontal mirror for
         * transpose and transverse. NORMAL, UNDEFINED and unknown values return the input
         * unchanged.
         */
        private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1.0f, 1.0f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1.0f, -1.0f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90f)
                    matrix.postScale(-1.0f, 1.0f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(-90f)
                    matrix.postScale(-1.0f, 1.0f)
                }
                else -> return bitmap
            }

            return try {
                // The input is recycled only when a distinct bitmap came back and the cache does
                // not hold it. On OutOfMemoryError the unrotated input is returned instead.
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                if (rotated != bitmap && !bitmap.isRecycled && !bitmapCache.values.contains(bitmap)) {
                    bitmap.recycle()
                }
                rotated
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "OutOfMemoryError rotating bitmap: ${e.message}")
                bitmap
            }
        }

        /**
         * Tapping the widget opens PhotoFrameWidgetConfigActivity for this ID. The ID as request
         * code, and the intent's own URI as its data, make each widget's PendingIntent distinct,
         * so FLAG_UPDATE_CURRENT cannot let one widget's extras replace another's.
         */
        private fun setupConfigClickListener(context: Context, appWidgetId: Int, views: RemoteViews) {
            val configIntent = Intent(context, PhotoFrameWidgetConfigActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }

            val configPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                configIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.widget_container, configPendingIntent)
        }

        /**
         * Reads the per-widget file WidgetPhotoFrame1_<id> and builds a fresh RemoteViews on every
         * call, so every state, text shown or hidden and photo or icon, must be set explicitly.
         * The ratio preference is applied before the empty check, so the placeholder gets it too.
         */
        private fun updateWidget(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences("WidgetPhotoFrame1_$appWidgetId", Context.MODE_PRIVATE)
            val imageUriString = prefs.getString("image", null)
            val isBlackAndWhite = prefs.getBoolean("isBlackAndWhite", false)
            val customText = prefs.getString("customText", "")

            val views = RemoteViews(context.packageName, R.layout.widget_photo_frame_1)
            val appWidgetManager = AppWidgetManager.getInstance(context)

            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_container)

            if (imageUriString == null) {
                configureEmptyWidget(context, appWidgetId, views)
                return
            }

            val imageUri = Uri.parse(imageUriString)
            views.setViewVisibility(R.id.config_text, View.GONE)

            // The caption goes out as a font-rendered bitmap; if rendering fails, the caption view
            // is hidden instead.
            if (!customText.isNullOrEmpty()) {
                val textBitmap = createTextBitmap(context, customText, 45f, Color.WHITE)

                if (textBitmap != null) {
                    views.setImageViewBitmap(R.id.custom_text, textBitmap)
                    views.setViewVisibility(R.id.custom_text, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.custom_text, View.GONE)
                }
            } else {
                views.setViewVisibility(R.id.custom_text, View.GONE)
            }

            var sourceBitmap: Bitmap? = null
            var roundedBitmap: Bitmap? = null
            try {
                // With 400x400 requested, the decode halves only while the longer side stays at
                // least 400 px.
                sourceBitmap = decodeSampledBitmapFromUri(context, imageUri, 400, 400, isBlackAndWhite)

                if (sourceBitmap != null) {
                    // The corner radius is 16 dp in pixels, for example 44 px at density 2.75.
                    val cornerRadius = context.resources.displayMetrics.density * 16
                    roundedBitmap = createRoundedBitmap(sourceBitmap, cornerRadius)

                    val bitmapToSet = roundedBitmap ?: sourceBitmap

                    try {
                        views.setImageViewBitmap(R.id.widget_photo, bitmapToSet)

                        try {
                            // A rejected update is retried once with the launcher icon in place of
                            // the photo.
                            appWidgetManager.updateAppWidget(appWidgetId, views)
                        } catch (e: IllegalArgumentException) {
                            Log.e(TAG, "Failed to update widget with bitmap: ${e.message}")
                            views.setImageViewResource(R.id.widget_photo, R.drawable.ic_launcher)
                            appWidgetManager.updateAppWidget(appWidgetId, views)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to set bitmap: ${e.message}")
                        views.setImageViewResource(R.id.widget_photo, R.drawable.ic_launcher)
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    }
                } else {
                    views.setImageViewResource(R.id.widget_photo, R.drawable.ic_launcher)
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }
            } catch (e: Exception) {
                // Any other failure in decoding or rounding still attempts an update with the
                // launcher icon, so the widget is redrawn either way.
                Log.e(TAG, "Error processing image: ${e.message}")
                views.setImageViewResource(R.id.widget_photo, R.drawable.ic_launcher)

                try {
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                } catch (updateEx: Exception) {
                    Log.e(TAG, "Failed to update widget with fallback image: ${updateEx.message}")
                }
            } finally {
                // Bitmaps are recycled here only when the cache does not hold them. The decoded
                // source is normally cached and survives for the next update, while the rounded
                // copy is never put in the cache and is released here after the update has been
                // pushed.
                if (sourceBitmap != null && sourceBitmap != roundedBitmap &&
                    !bitmapCache.values.contains(sourceBitmap) && !sourceBitmap.isRecycled) {
                    sourceBitmap.recycle()
                }
                if (roundedBitmap != null && !bitmapCache.values.contains(roundedBitmap) && !roundedBitmap.isRecycled) {
                    roundedBitmap.recycle()
                }
            }
        }

        /**
         * Public entry point. The passed manager is not forwarded; updateWidget fetches its own.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            updateWidget(context, appWidgetId)
        }
    }

    /**
     * A resize or other option change triggers a full re-render of that widget.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Clears the shared cache for all widgets, not only the deleted ones. It then removes their
     * stored ratios and empties each deleted widget's preferences file; apply() writes in the
     * background.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        clearBitmapCache()
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            val editor = context.getSharedPreferences("WidgetPhotoFrame1_$appWidgetId", Context.MODE_PRIVATE).edit()
            editor.clear()
            editor.apply()
        }
    }

    /**
     * The last widget is gone, so any cached bitmap is recycled and released.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        clearBitmapCache()
    }

    /**
     * The first widget starts with an empty cache.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        clearBitmapCache()
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Pending ratio values are applied to all IDs first, so each updateWidget call that
        // follows, through WidgetRatioUtils.applyUserPreference, runs after them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
