/*
 * Renders a two-photo home-screen widget: two user-chosen images side by side, each with optional
 * white caption text, or a tap-to-configure prompt when either image is missing. Every update
 * reads per-widget settings from SharedPreferences, decodes each image downsampled and
 * orientation-corrected (optionally grayscale), and pushes one RemoteViews to the
 * AppWidgetManager. Decoded bitmaps are shared through a two-entry cache in the companion object,
 * keyed by URI and colour mode, so repeated updates of the same photos skip decoding. Deleting a
 * widget clears its settings and the whole cache; resize and update broadcasts both re-run the
 * full render.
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
import android.graphics.Rect
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.PhotoFrameWidgetConfigActivity2
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.io.IOException

class WidgetPhotoFrame2 : AppWidgetProvider() {

    companion object {
        // Small LRU cache; evicted bitmaps are recycled
        private val bitmapCache = object : LinkedHashMap<String, Bitmap>(BITMAP_CACHE_SIZE, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>): Boolean {
                val shouldRemove = size > BITMAP_CACHE_SIZE
                if (shouldRemove && !eldest.value.isRecycled) {
                    eldest.value.recycle()
                }
                return shouldRemove
            }
        }

        private const val TAG = "WidgetPhotoFrame2"
        private const val BITMAP_CACHE_SIZE = 2
        private const val MAX_IMAGE_DIMENSION = 800

        /**
         * Shows only the config prompt and hides both caption views, then makes the whole widget
         * open the configuration screen. If building the click intent throws, the outer catch logs
         * it and the widget is not updated at all.
         */
        private fun configureEmptyWidget(context: Context, appWidgetId: Int, views: RemoteViews) {
            views.setViewVisibility(R.id.config_text, View.VISIBLE)
            views.setViewVisibility(R.id.custom_text_left, View.GONE)
            views.setViewVisibility(R.id.custom_text_right, View.GONE)

            try {
                setupConfigClickListener(context, appWidgetId, views)
                try {
                    AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to update empty widget: ${e.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error setting click intent: ${e.message}")
            }
        }

        /**
         * Decodes in two passes: a bounds-only pass to choose a power-of-two sample size, then a
         * real decode at that size in RGB_565, which takes two bytes per pixel. The result is
         * rotated per EXIF, optionally desaturated, then cached. Any exception is logged and gives
         * null, which the caller treats as leaving that image view unset.
         */
        private fun decodeSampledBitmapFromUri(
            context: Context,
            uri: Uri,
            reqWidth: Int,
            reqHeight: Int,
            isBlackAndWhite: Boolean = false,
        ): Bitmap? {
            // Colour and grayscale versions of the same photo get separate keys, so switching
            // modes never returns the wrong variant.
            val cacheKey = uri.toString() + if (isBlackAndWhite) "_bw" else ""
            synchronized(bitmapCache) {
                bitmapCache[cacheKey]?.let { cachedBitmap ->
                    if (!cachedBitmap.isRecycled) return cachedBitmap
                    bitmapCache.remove(cacheKey)
                }
            }

            return try {
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                    // Only the size fields of the options are filled here; with inJustDecodeBounds
                    // set no pixels are allocated. If the stream is null they stay at their
                    // defaults and the sample size remains 1.
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        BitmapFactory.decodeStream(stream, null, this)
                    }
                    inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)
                    inJustDecodeBounds = false
                    inPreferredConfig = Bitmap.Config.RGB_565
                }

                // A fresh stream is needed because the bounds pass consumed the first one.
                var bitmap = context.contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream, null, options)
                }?.let { rotateBitmap(it, getExifOrientation(context, uri)) }

                if (bitmap != null && isBlackAndWhite) {
                    // Drawing through a colour matrix with saturation 0 copies the image as
                    // grayscale into a new bitmap of the same size.
                    val grayscaledBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.RGB_565)
                    val canvas = Canvas(grayscaledBitmap)
                    val paint = Paint().apply {
                        colorFilter = ColorMatrixColorFilter(ColorMatrix().apply {
                            setSaturation(0f)
                        })
                    }
                    canvas.drawBitmap(bitmap, 0f, 0f, paint)
                    // The colour source is recycled once copied, unless the cache holds it.
                    if (!bitmapCache.values.contains(bitmap) && !bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    bitmap = grayscaledBitmap
                }

                bitmap?.also {
                    synchronized(bitmapCache) {
                        bitmapCache[cacheKey] = it
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error decoding sampled bitmap: ${e.message}")
                null
            }
        }

        /**
         * Doubles the sample size while halving the longest side again would still reach the
         * larger requested side. Example: a 4000x3000 photo with a 400x400 request gives 2, 4, 8
         * (4000/8 = 500), then stops because 4000/16 = 250 is below 400, so the result is 8 and
         * the decode is about 500x375. Images already within both limits keep 1.
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            val (height: Int, width: Int) = options.outHeight to options.outWidth
            var inSampleSize = 1

            if (height > reqHeight || width > reqWidth) {
                val longestDimension = Math.max(height, width)
                val targetDimension = Math.max(reqWidth, reqHeight)

                while ((longestDimension / (inSampleSize * 2)) >= targetDimension) {
                    inSampleSize *= 2
                }
            }
            return inSampleSize
        }

        /**
         * Opens its own stream, so each uncached decode reads the content three times. A missing
         * stream or an IOException both give ORIENTATION_NORMAL, which makes rotateBitmap return
         * its input unchanged.
         */
        private fun getExifOrientation(context: Context, uri: Uri): Int {
            val stream = context.contentResolver.openInputStream(uri) ?: return ExifInterface.ORIENTATION_NORMAL
            try {
                return ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } catch (e: IOException) {
                Log.e(TAG, "Error getting EXIF orientation: ${e.message}")
                return ExifInterface.ORIENTATION_NORMAL
            } finally {
                try {
                    stream.close()
                } catch (e: IOException) {
                    Log.e(TAG, "Error closing input stream: ${e.message}")
                }
            }
        }

        /**
         * Maps each EXIF orientation to a matrix; NORMAL and unknown values return the input
         * bitmap as is without copying.
         */
        private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
            val matrix = Matrix().apply {
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                    // Transpose is a 90 degree rotation followed by a horizontal mirror;
                    // transverse uses -90 degrees with the same mirror.
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        setRotate(90f)
                        postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        setRotate(-90f)
                        postScale(-1f, 1f)
                    }
                    else -> return bitmap
                }
            }

            return try {
                val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // createBitmap can hand back the same object when the matrix changes nothing, so
                // the source is recycled only when a new bitmap was made and the cache does not
                // hold it.
                if (rotatedBitmap != bitmap && !bitmap.isRecycled && !bitmapCache.values.contains(bitmap)) {
                    bitmap.recycle()
                }
                rotatedBitmap
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "OutOfMemoryError rotating bitmap: ${e.message}")
                bitmap
            }
        }

        /**
         * Draws the caption into a bitmap of its own, since RemoteViews cannot apply a typeface
         * loaded from assets to a TextView. Empty text and any failure, such as a missing font
         * asset, give null, which the callers turn into a hidden caption view.
         */
        private fun createTextBitmap(context: Context, text: String, textSize: Float, textColor: Int): Bitmap? {
            if (text.isEmpty()) return null

            return try {
                val typeface = Typeface.createFromAsset(context.assets, "font/nothing.ttf")
                val paint = Paint().apply {
                    this.typeface = typeface
                    this.textSize = textSize
                    color = textColor
                    isAntiAlias = true
                    isDither = true
                    isFilterBitmap = true
                    isSubpixelText = true
                    textAlign = Paint.Align.LEFT
                    setShadowLayer(3f, 1f, 1f, Int.MIN_VALUE)
                }

                val bounds = Rect().apply {
                    paint.getTextBounds(text, 0, text.length, this)
                }

                // Padding is a quarter of the text size: 45f gives 11 px, so the bitmap is the
                // text bounds plus 22 px in each direction and the baseline sits 11 px above the
                // bottom edge.
                val padding = (textSize * 0.25f).toInt()

                val bitmap = Bitmap.createBitmap(
                    bounds.width() + (padding * 2),
                    bounds.height() + (padding * 2),
                    Bitmap.Config.ARGB_8888
                )

                Canvas(bitmap).apply {
                    drawText(
                        text,
                        padding.toFloat(),
                        bitmap.height - padding.toFloat(),
                        paint
                    )
                }

                bitmap
            } catch (e: Exception) {
                Log.e(TAG, "Error creating text bitmap: ${e.message}")
                null
            }
        }

        /**
         * Recycles and drops every cached bitmap, including those of widgets that still exist;
         * they are decoded again on their next update.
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
         * Request code and data URI both carry the widget id, so each widget keeps its own
         * PendingIntent instead of sharing one whose extras FLAG_UPDATE_CURRENT would overwrite.
         * The id extra tells the config activity which widget to edit.
         */
        private fun setupConfigClickListener(context: Context, appWidgetId: Int, views: RemoteViews) {
            Intent(context, PhotoFrameWidgetConfigActivity2::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                data = Uri.parse("widget://config/$appWidgetId")
            }.also { intent ->
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
            }
        }

        /**
         * Public entry point also used by the providers' callbacks; it takes a widget id and the
         * manager and does all reading, decoding and pushing itself.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_photo_frame_2)

            // With a fixed ratio the helper is asked for a 2:1 shape, and the padding it returns
            // is applied evenly to left and right and to top and bottom of the container;
            // otherwise the padding is reset to zero, since a RemoteViews update can carry padding
            // from an earlier call.
            if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
                val customRatioDimensions = WidgetRatioUtils.enforceCustomRatio(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    2f,
                    1f
                )
                views.setViewPadding(
                    R.id.widget_container,
                    customRatioDimensions.widthPaddingPx,
                    customRatioDimensions.heightPaddingPx,
                    customRatioDimensions.widthPaddingPx,
                    customRatioDimensions.heightPaddingPx
                )
            } else {
                views.setViewPadding(R.id.widget_container, 0, 0, 0, 0)
            }

            // Each widget has its own preferences file named after its id, which onDeleted clears.
            val prefs = context.getSharedPreferences("WidgetPhotoFrame2_$appWidgetId", Context.MODE_PRIVATE)
            val leftImageUri = prefs.getString("left_image", null)
            val rightImageUri = prefs.getString("right_image", null)

            // Both photos must be set; with only one, the widget shows the configuration prompt.
            if (leftImageUri != null && rightImageUri != null) {
                val isBlackAndWhite = prefs.getBoolean("isBlackAndWhite", false)
                val leftCustomText = prefs.getString("left_custom_text", "")
                val rightCustomText = prefs.getString("right_custom_text", "")
                val leftUri = Uri.parse(leftImageUri)
                val rightUri = Uri.parse(rightImageUri)

                views.setViewVisibility(R.id.config_text, View.GONE)
                try {
                    // Each side is decoded for a 400x400 target; a null result leaves that image
                    // view as the layout defines it.
                    decodeSampledBitmapFromUri(context, leftUri, 400, 400, isBlackAndWhite = isBlackAndWhite)?.let {
                        views.setImageViewBitmap(R.id.widget_photo_left, it)
                    }
                    decodeSampledBitmapFromUri(context, rightUri, 400, 400, isBlackAndWhite = isBlackAndWhite)?.let {
                        views.setImageViewBitmap(R.id.widget_photo_right, it)
                    }

                    if (!leftCustomText.isNullOrEmpty()) {
                        createTextBitmap(context, leftCustomText, 45f, Color.WHITE)?.let {
                            views.setImageViewBitmap(R.id.custom_text_left, it)
                            views.setViewVisibility(R.id.custom_text_left, View.VISIBLE)
                        } ?: views.setViewVisibility(R.id.custom_text_left, View.GONE)
                    } else {
                        views.setViewVisibility(R.id.custom_text_left, View.GONE)
                    }

                    if (!rightCustomText.isNullOrEmpty()) {
                        createTextBitmap(context, rightCustomText, 45f, Color.WHITE)?.let {
                            views.setImageViewBitmap(R.id.custom_text_right, it)
                            views.setViewVisibility(R.id.custom_text_right, View.VISIBLE)
                        } ?: views.setViewVisibility(R.id.custom_text_right, View.GONE)
                    } else {
                        views.setViewVisibility(R.id.custom_text_right, View.GONE)
                    }

                    try {
                        // The manager can reject the update with IllegalArgumentException, for
                        // example when the attached bitmaps exceed its memory limit. The fallback
                        // builds fresh views with no bitmaps so the user can still tap through to
                        // reconfigure.
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    } catch (e: IllegalArgumentException) {
                        Log.e(TAG, "Failed to update widget with bitmaps: ${e.message}")
                        val fallbackViews = RemoteViews(context.packageName, R.layout.widget_photo_frame_2)
                        fallbackViews.setViewVisibility(R.id.config_text, View.VISIBLE)
                        fallbackViews.setTextViewText(R.id.config_text, "Tap to reconfigure")
                        setupConfigClickListener(context, appWidgetId, fallbackViews)
                        try {
                            appWidgetManager.updateAppWidget(appWidgetId, fallbackViews)
                        } catch (e2: Exception) {
                            Log.e(TAG, "Failed to update widget with fallback: ${e2.message}")
                        }
                    }
                } catch (e: Exception) {
                    // Reuses the views being built, so an image set before the failure may still
                    // be shown beside the reconfigure prompt.
                    Log.e(TAG, "Error processing images: ${e.message}")
                    views.setViewVisibility(R.id.config_text, View.VISIBLE)
                    views.setTextViewText(R.id.config_text, "Tap to reconfigure")
                    setupConfigClickListener(context, appWidgetId, views)
                    try {
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                    } catch (e1: Exception) {
                        Log.e(TAG, "Failed to update widget with fallback: ${e1.message}")
                    }
                }
            } else {
                configureEmptyWidget(context, appWidgetId, views)
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Resizing changes the size used for the fixed-ratio padding, so the widget is fully
        // re-rendered.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Ratio settings and per-widget preferences are removed for every deleted id so a later
        // widget reusing the id starts unconfigured.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        appWidgetIds.forEach { appWidgetId ->
            context.getSharedPreferences("WidgetPhotoFrame2_$appWidgetId", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        }
        clearBitmapCache()
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Pending ratio choices are applied before rendering so updateAppWidget sees them when it
        // checks for a fixed ratio.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
