/*
 * Drives home-screen photo widgets that show an image chosen by the user and open a camera app
 * when tapped. Subclasses supply a tag, which names each widget's preference file and is passed to
 * the config screen, and the layout to inflate. On every redraw the widget's preferences are read.
 * With no image, a configure prompt is shown; otherwise the image is decoded at reduced size,
 * turned upright from its EXIF data, optionally made greyscale, cached, given rounded corners, and
 * pushed along with a rendered caption. The companion holds one bitmap cache shared by every
 * subclass and widget instance, and bitmaps are recycled only when that cache does not hold them.
 */
package com.evviro.i.widgets.pack.widgets.camera

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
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
import android.provider.MediaStore
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.PhotoFrameWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.io.IOException

abstract class BaseCameraImageWidget : AppWidgetProvider() {
    /**
     * Prefix of each widget's preferences file name (tag_id) and the widget_type extra sent to the
     * config activity.
     */
    abstract val widgetTag: String
    /**
     * Layout inflated into RemoteViews for every redraw.
     */
    abstract val layoutId: Int
    companion object {
        const val MAX_IMAGE_DIMENSION = 800
        /**
         * A limit of one entry means decoding a second distinct key evicts the first, so only the
         * most recent image stays cached.
         */
        private const val BITMAP_CACHE_SIZE = 1

        // Access-ordered cache; evicted bitmaps are recycled.
        private val bitmapCache = object : LinkedHashMap<String, Bitmap>(BITMAP_CACHE_SIZE, 0.75f, true) {
            // LinkedHashMap calls this after each put. Once size exceeds the limit, the least
            // recently accessed entry is dropped and recycled.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>): Boolean {
                // With a limit of 1, a put of a second key gives size 2, so the older bitmap is
                // removed.
                val shouldRemove = size > BITMAP_CACHE_SIZE
                if (shouldRemove && !eldest.value.isRecycled) {
                    eldest.value.recycle()
                }
                return shouldRemove
            }
        }

        /**
         * The list order sets priority: the first package in it that is installed wins.
         */
        fun getCameraPackage(context: Context): String? {
            val pm = context.packageManager
            val cameraPackages = listOf(
                "com.android.camera",
                "com.sec.android.app.camera",
                "com.huawei.camera",
                "com.google.android.GoogleCamera",
                "com.oneplus.camera",
                "com.motorola.camera",
                "com.android.camera2",
                "com.sonyericsson.android.camera",
                "com.lge.camera",
                "com.oppo.camera",
                "com.vivo.camera",
                "com.miui.camera",
                "com.transsion.camera",
                "com.htc.camera",
                "com.lenovo.camera",
                "com.asus.camera",
                "com.realme.camera",
                "com.nokia.camera",
                "com.ulefone.camera",
                "com.bbk.camera",
                "com.zte.camera",
                "com.meizu.media.camera",
                "com.umidigi.camera",
                "com.cameraside.app",
                "com.footej.camera2",
                "com.hdr.plus.camera",
                "com.almalence.opencam",
                "com.fivefifteen.camera",
                "org.codeaurora.snapcam"
            )
            for (pkg in cameraPackages) {
                try {
                    // Throws NameNotFoundException for a package that is not installed, which
                    // moves the loop on to the next candidate.
                    pm.getPackageInfo(pkg, 0)
                    return pkg
                } catch (e: Exception) {
                    continue
                }
            }
            // Fallback when no listed package is installed: whatever activity the system resolves
            // for image capture, or null if none resolves.
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val resolve: ResolveInfo? = pm.resolveActivity(intent, 0)
            return resolve?.activityInfo?.packageName
        }

        /**
         * The widget id is the request code, so each widget gets its own PendingIntent.
         * FLAG_UPDATE_CURRENT replaces the extras of an existing one, and FLAG_IMMUTABLE gives the
         * explicit mutability that newer Android versions demand.
         */
        fun createPendingIntent(context: Context, intent: Intent, widgetId: Int): PendingIntent {
            return PendingIntent.getActivity(
                context,
                widgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Returns the largest power of two that still leaves the longest side at or above the
         * larger requested dimension. Example: a 4000x3000 image with 400x400 requested tries 2
         * (2000), 4 (1000) and 8 (500), then stops at 16 (250 < 400), giving 8 and a 500x375
         * decode.
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            val (height: Int, width: Int) = options.run { outHeight to outWidth }
            var inSampleSize = 1
            // Images already within the requested size decode at full scale (factor 1).
            if (height > reqHeight || width > reqWidth) {
                val maxDimension = maxOf(height, width)
                val requiredDimension = maxOf(reqWidth, reqHeight)
                while (true) {
                    val nextSize = inSampleSize * 2
                    if (maxDimension / nextSize < requiredDimension) {
                        break
                    }
                    inSampleSize = nextSize
                }
            }
            return inSampleSize
        }

        /**
         * Returns a cached bitmap when one is present. Otherwise it makes two decode passes,
         * bounds first and then pixels, applies EXIF orientation and optional greyscale, and
         * stores the result in the cache. Any exception yields null.
         */
        private fun decodeSampledBitmapFromUri(
            context: Context,
            uri: Uri,
            reqWidth: Int,
            reqHeight: Int,
            blackAndWhite: Boolean = false
        ): Bitmap? {
            // The _bw suffix keeps colour and greyscale versions of the same URI under separate
            // keys.
            val cacheKey = uri.toString() + if (blackAndWhite) "_bw" else ""

            synchronized(bitmapCache) {
                val cachedBitmap = bitmapCache[cacheKey]
                if (cachedBitmap != null && !cachedBitmap.isRecycled) {
                    return cachedBitmap
                } else if (cachedBitmap != null) {
                    bitmapCache.remove(cacheKey)
                }
            }

            return try {
                // The bounds pass fills outWidth and outHeight without allocating pixels, so the
                // sample size can be chosen before the real decode.
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    BitmapFactory.decodeStream(inputStream, null, options)
                }
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
                options.inJustDecodeBounds = false
                // RGB_565 uses two bytes per pixel, half of ARGB_8888, at the cost of alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565

                var bitmap: Bitmap? = null
                // A fresh stream is opened because the bounds pass has consumed the first one.
                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                }
                if (bitmap != null) {
                    // EXIF orientation is read from yet another stream, because decodeStream
                    // ignores it.
                    val orientation = getExifOrientation(context, uri)
                    bitmap = rotateBitmap(bitmap!!, orientation)
                }

                val finalBitmap = if (bitmap != null && blackAndWhite) {
                    val width = bitmap!!.width
                    val height = bitmap!!.height
                    // A new bitmap is needed because the colour matrix applies only while drawing.
                    // Saturation 0 maps every pixel to grey.
                    val blackWhiteBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                    val canvas = Canvas(blackWhiteBitmap)
                    val paint = Paint()
                    val colorMatrix = ColorMatrix()
                    colorMatrix.setSaturation(0f)
                    paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
                    canvas.drawBitmap(bitmap!!, 0f, 0f, paint)

                    // The colour source is recycled only when the cache does not hold it. The
                    // greyscale copy is the bitmap that gets cached under the _bw key.
                    if (!bitmapCache.values.contains(bitmap) && !bitmap!!.isRecycled) {
                        bitmap!!.recycle()
                    }
                    blackWhiteBitmap
                } else {
                    bitmap
                }

                // Storing here evicts and recycles any earlier entry under a different key.
                finalBitmap?.also {
                    synchronized(bitmapCache) {
                        bitmapCache[cacheKey] = it
                    }
                }

                finalBitmap
            } catch (e: Exception) {
                null
            }
        }

        private fun getExifOrientation(context: Context, uri: Uri): Int {
            // A null stream or an IOException is treated as no rotation.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return ExifInterface.ORIENTATION_NORMAL
            return try {
                inputStream.use {
                    val exif = ExifInterface(it)
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                }
            } catch (_: IOException) {
                ExifInterface.ORIENTATION_NORMAL
            }
        }

        /**
         * Maps each EXIF orientation to a rotation and/or mirror matrix. Normal, undefined and
         * unknown values return the input unchanged.
         */
        private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                // Transpose is a 90-degree rotation followed by a horizontal mirror. Transverse
                // does the same with -90 degrees.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
                else -> return bitmap
            }

            return try {
                val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // createBitmap can return the same object for an identity transform, so the source
                // is recycled only if a new bitmap was made and the cache does not hold it.
                if (rotatedBitmap != bitmap && !bitmap.isRecycled && !bitmapCache.values.contains(bitmap)) {
                    bitmap.recycle()
                }
                rotatedBitmap
            } catch (e: OutOfMemoryError) {
                bitmap
            }
        }

        /**
         * Recycles and removes every cached bitmap. Because the cache lives in the companion, this
         * affects all widgets of all subclasses.
         */
        fun clearBitmapCache() {
            synchronized(bitmapCache) {
                for (bitmap in bitmapCache.values) {
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                }
                bitmapCache.clear()
            }
        }

        /**
         * Returns a new bitmap and leaves the input untouched. Null for a recycled input or a
         * failure lets the caller fall back to the unrounded image.
         */
        fun createRoundedBitmap(bitmap: Bitmap, cornerRadius: Float): Bitmap? {
            if (bitmap.isRecycled) return null

            return try {
                // ARGB_8888 is needed so the clipped corners stay transparent, since the RGB_565
                // input has no alpha.
                val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(output)

                val paint = Paint().apply {
                    isAntiAlias = true
                    color = Color.BLACK
                }

                val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                val path = Path()
                path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
                // Clipping to the rounded path before drawing keeps every pixel outside the
                // rounded rectangle transparent.
                canvas.clipPath(path)

                canvas.drawBitmap(bitmap, 0f, 0f, paint)
                output
            } catch (e: Exception) {
                null
            }
        }
        /**
         * Renders the caption into a bitmap so the bundled font can be used inside RemoteViews. An
         * empty text or a missing font gives null, and the caller then hides the caption view.
         */
        fun createTextBitmap(context: Context, text: String, textSizePx: Float, textColor: Int): Bitmap? {
            if (text.isEmpty()) return null

            val fontTypeface = try {
                Typeface.createFromAsset(context.assets, "font/mainb.otf")
            } catch (e: Exception) {
                return null
            }

            return try {
                val paint = Paint().apply {
                    typeface = fontTypeface
                    textSize = textSizePx
                    color = textColor
                    isAntiAlias = true
                    isDither = true
                    isFilterBitmap = true
                    isSubpixelText = true
                    textAlign = Paint.Align.LEFT
                    setShadowLayer(3.0f, 1.0f, 1.0f, 0x80000000.toInt())
                }
                val bounds = Rect()
                // getTextBounds gives the tight ink box of the text, which sets the bitmap size
                // before padding.
                paint.getTextBounds(text, 0, text.length, bounds)

                // Padding is a quarter of the text size and leaves room for the shadow. At 45px it
                // is 11px on each side, so a 200x33 ink box becomes a 222x55 bitmap.
                val padding = (textSizePx * 0.25f).toInt()

                val bitmap = Bitmap.createBitmap(
                    bounds.width() + padding * 2,
                    bounds.height() + padding * 2,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)

                // The baseline sits one padding above the bottom edge, so descenders fall into the
                // bottom padding.
                canvas.drawText(text, padding.toFloat(), bitmap.height - padding.toFloat(), paint)

                bitmap
            } catch (e: Exception) {
                null
            }
        }
    }


    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Runs once for the whole batch before any widget in it is redrawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Sets the empty state and pushes the update itself, which is why the caller returns straight
     * after calling it. Its background mapping is separate from the one in updateAppWidget and
     * replaces it: value 3 selects ic_photoframe1 here but ic_photoframe3 when an image is set.
     */
    private fun configureEmptyWidget(context: Context, appWidgetId: Int, views: RemoteViews, widgetBackground: Int) {
        val backgroundResource = when (widgetBackground) {
            1 -> R.drawable.widget_background
            2 -> R.drawable.capsul_bg
            3 -> R.drawable.ic_photoframe1
            4 -> R.drawable.ic_photoframe2
            5 -> R.drawable.ic_photoframe3
            6 -> R.drawable.ic_photoframe4
            else -> R.drawable.widget_background
        }

        views.setInt(R.id.widget_photo, "setBackgroundResource", backgroundResource)
        views.setImageViewResource(R.id.widget_photo, R.drawable.ic_launcher)
        views.setTextViewText(R.id.config_text, "Tap to configure")
        views.setViewVisibility(R.id.config_text, View.VISIBLE)

        setupConfigClickListener(context, appWidgetId, views)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Tapping an unconfigured widget opens the config activity for this id and this subclass's
     * tag.
     */
    private fun setupConfigClickListener(context: Context, appWidgetId: Int, views: RemoteViews) {
        val configIntent = Intent(context, PhotoFrameWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra("widget_type", widgetTag)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A per-id data URI makes intents for different widgets unequal under
            // Intent.filterEquals, so their PendingIntents are not merged.
            data = Uri.parse("widget://config/$appWidgetId")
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
     * Single path for every redraw, called from onUpdate, option changes and onReceive. The ratio
     * and background are applied before the branch, so both the empty and the image states start
     * from them.
     */
    open fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Each widget has its own preferences file, which onDeleted clears.
        val prefs = context.getSharedPreferences("${widgetTag}_$appWidgetId", Context.MODE_PRIVATE)
        val imageUri = prefs.getString("image", null)
        val isBlackAndWhite = prefs.getBoolean("isBlackAndWhite", false)
        // A missing key gives the caption Camera, while a stored empty string hides the caption.
        val customText = prefs.getString("customText", "Camera") ?: "Camera"
        // Default 1 selects the first frame. Values outside 1..6 use the plain widget background.
        val widgetBackground = prefs.getInt("widgetBackground", 1)

        val views = RemoteViews(context.packageName, layoutId)
        WidgetRatioUtils.applyUserPreference(
            context,
            views,
            appWidgetManager,
            appWidgetId,
            R.id.widget_root,
            WidgetRatioUtils.AspectRatio.SQUARE
        )

        val backgroundResource = when (widgetBackground) {
            1 -> R.drawable.ic_photoframe1
            2 -> R.drawable.ic_photoframe2
            3 -> R.drawable.ic_photoframe3
            4 -> R.drawable.ic_photoframe4
            5 -> R.drawable.ic_photoframe5
            6 -> R.drawable.ic_photoframe6
            else -> R.drawable.widget_background
        }
        views.setInt(R.id.widget_photo, "setBackgroundResource", backgroundResource)

        if (imageUri == null) {
            configureEmptyWidget(context, appWidgetId, views, widgetBackground)
            return
        }

        val uri = Uri.parse(imageUri)
        // The camera tap action is set only once an image exists. The empty state uses the config
        // tap instead.
        setupCameraIntent(context, views, appWidgetId)
        views.setViewVisibility(R.id.config_text, View.GONE)

        if (customText.isEmpty()) {
            views.setViewVisibility(R.id.custom_text, View.GONE)
        } else {
            // 45 is in raw pixels, not scaled by density, unlike the corner radius below.
            val textBitmap = createTextBitmap(context, customText, 45f, Color.WHITE)
            if (textBitmap != null) {
                views.setImageViewBitmap(R.id.custom_text, textBitmap)
                views.setViewVisibility(R.id.custom_text, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.custom_text, View.GONE)
            }
        }

        var originalBitmap: Bitmap? = null
        var finalBitmap: Bitmap? = null

        try {
            // Decoding targets 400x400, so via calculateInSampleSize the longest side ends up
            // between 400 and 800 unless the image is already smaller.
            originalBitmap = decodeSampledBitmapFromUri(context, uri, 400, 400, isBlackAndWhite)

            if (originalBitmap != null) {
                val density = context.resources.displayMetrics.density
                // 16dp converted to pixels. For example, density 2.75 gives a 44px radius.
                val cornerRadius = 16 * density
                finalBitmap = createRoundedBitmap(originalBitmap, cornerRadius)

                // Falls back to the square-cornered bitmap when rounding returned null.
                val bitmapToShow = finalBitmap ?: originalBitmap

                try {
                    views.setImageViewBitmap(R.id.widget_photo, bitmapToShow)
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                } catch (e: Exception) {
                    // If pushing the bitmap throws, the widget still updates, with the launcher
                    // icon in place of the photo.
                    views.setImageViewResource(R.id.widget_photo, R.drawable.ic_launcher)
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                }

            } else {
                views.setImageViewResource(R.id.widget_photo, R.drawable.ic_launcher)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }

        } catch (e: Exception) {
            views.setImageViewResource(R.id.widget_photo, R.drawable.ic_launcher)
            try {
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (ignored: Exception) {
            }
        } finally {
            // Only bitmaps the cache does not hold are recycled. The rounded copy is never put in
            // the cache, so it is recycled here once it differs from the decoded bitmap.
            if (finalBitmap != null && finalBitmap != originalBitmap && !bitmapCache.values.contains(finalBitmap) && !finalBitmap.isRecycled) {
                finalBitmap.recycle()
            }
            if (originalBitmap != null && !bitmapCache.values.contains(originalBitmap) && !originalBitmap.isRecycled) {
                originalBitmap.recycle()
            }
        }
    }

    /**
     * Prefers the launcher entry of a detected camera app. It falls back to the generic
     * image-capture intent when no package is found or the package has no launch intent.
     */
    fun setupCameraIntent(context: Context, views: RemoteViews, appWidgetId: Int) {
        val pm = context.packageManager
        val packageName = getCameraPackage(context)
        val cameraIntent = if (packageName != null) {
            pm.getLaunchIntentForPackage(packageName)?.apply {
                // Assigning flags replaces any flags the launch intent already had with NEW_TASK
                // alone, which starting an activity from outside one requires.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            } ?: Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        } else {
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }
        val pendingIntent = createPendingIntent(context, cameraIntent, appWidgetId)
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
    }

    /**
     * Deletion clears the cache for every widget, not only the deleted ones, and empties each
     * deleted widget's preferences file.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        clearBitmapCache()
        for (appWidgetId in appWidgetIds) {
            val prefs = context.getSharedPreferences("${widgetTag}_$appWidgetId", Context.MODE_PRIVATE)
            prefs.edit().clear().apply()
        }
    }

    /**
     * Starts the first instance with an empty cache.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        clearBitmapCache()
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        clearBitmapCache()
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Redrawing on resize lets the ratio and layout follow the new size.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive first dispatches the standard widget callbacks, and this block then
        // redraws one widget by id.
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            AppWidgetManager.ACTION_APPWIDGET_CONFIGURE -> {
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )
                // Intents with no single EXTRA_APPWIDGET_ID read as INVALID_APPWIDGET_ID and are
                // not redrawn here; this includes update broadcasts that carry only the id array.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }
}
