/*
 * Draws a music-player widget with circular album art and title and artist bitmaps rendered in a
 * bundled regular font at fixed pixel sizes. updateWidgetView first shows a circular default
 * cover, then branches on viewType into a no-app store prompt, a permission prompt that opens
 * MusicConfig, or the live media state. The live state runs updateMediaUI for text, art and the
 * play/pause icon, then setupButtonIntents for per-button broadcasts back to Music5. Round art
 * comes from createCircularBitmap, which centre-crops and masks a square. Both that method and
 * createCircularBitmapFromResource fall back to createFallbackBitmap, a grey disc, when the input
 * is missing, empty or cannot be allocated.
 */
package com.evviro.i.widgets.pack.widgets.music

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import androidx.core.content.ContextCompat
import kotlin.math.max
import kotlin.math.min

class Music5 : BaseMusicWidget() {

    override fun getLayoutId(): Int = R.layout.widget_music5

    override fun updateWidgetView(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        mediaData: MediaData,
        viewType: Int
    ) {
        // Fixed pixel sizes, not scaled by any dimension, so the text bitmaps keep the same size
        // on every screen density.
        val titleTextSize = 40f
        val artistTextSize = 30f

        val whiteColor = ContextCompat.getColor(context, R.color.white)

        // Builds the circular default cover up front, so the error states also show a round image.
        val defaultAlbumArt = createCircularBitmapFromResource(context, R.drawable.default_album_art)
        views.setImageViewBitmap(R.id.widget_music5_album_art, defaultAlbumArt)

        // 0: media available, 1: permission missing, 2: no music app installed
        when (viewType) {
            2 -> {
                val accentColor = ContextCompat.getColor(context, R.color.widget_accent)

                views.setImageViewBitmap(
                    R.id.widget_music5_title,
                    createCustomTextBitmap(context, "No Music App", titleTextSize, accentColor)
                )
                views.setImageViewBitmap(
                    R.id.widget_music5_artist,
                    createCustomTextBitmap(context, "Tap to install", artistTextSize, whiteColor)
                )

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=music player&c=apps"))
                // The store intent uses request code 1 and the config intent uses the widget id.
                val pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                setupButtonsWithIntent(views, pendingIntent)
            }
            1 -> {
                val accentColor = ContextCompat.getColor(context, R.color.widget_accent)

                views.setImageViewBitmap(
                    R.id.widget_music5_title,
                    createCustomTextBitmap(context, "Permission Required", titleTextSize, accentColor)
                )
                views.setImageViewBitmap(
                    R.id.widget_music5_artist,
                    createCustomTextBitmap(context, "Tap to configure", artistTextSize, whiteColor)
                )

                val intent = Intent(context, MusicConfig::class.java)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Using the widget id as the request code gives each widget its own config
                // PendingIntent with its own id extra.
                val pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                setupButtonsWithIntent(views, pendingIntent)
            }
            0 -> {
                updateMediaUI(views, context, mediaData, titleTextSize, artistTextSize, whiteColor)
                // Runs after updateMediaUI, so its album-art binding with the real appWidgetId
                // replaces the one set with id 0.
                setupButtonIntents(context, views, appWidgetId)
            }
        }
    }

    private fun updateMediaUI(
        views: RemoteViews,
        context: Context,
        mediaData: MediaData,
        titleTextSize: Float,
        artistTextSize: Float,
        textColor: Int
    ) {
        var safeTitle = if (mediaData.title.isNotEmpty()) mediaData.title else "Unknown Title"
        var safeArtist = if (mediaData.artist.isNotEmpty()) mediaData.artist else "Unknown Artist"

        // Truncate strings to prevent overly long text
        safeTitle = truncateText(safeTitle, 15)
        safeArtist = truncateText(safeArtist, 12)

        views.setImageViewBitmap(R.id.widget_music5_title, createCustomTextBitmap(context, safeTitle, titleTextSize, textColor))
        views.setImageViewBitmap(R.id.widget_music5_artist, createCustomTextBitmap(context, safeArtist, artistTextSize, textColor))

        if (mediaData.albumArt != null) {
            // Live art goes through the circular crop each update, so a non-square cover is
            // centre-cropped to a disc.
            val circularAlbumArt = createCircularBitmap(mediaData.albumArt)
            views.setImageViewBitmap(R.id.widget_music5_album_art, circularAlbumArt)
        } else {
            val defaultArt = createCircularBitmapFromResource(context, R.drawable.default_album_art)
            views.setImageViewBitmap(R.id.widget_music5_album_art, defaultArt)
        }

        val playPauseResId = if (mediaData.isPlaying) R.drawable.ic_widget_music4_pause else R.drawable.ic_widget_music4_play
        views.setImageViewResource(R.id.widget_music5_play_pause_button, playPauseResId)

        val pendingIntent = getPendingIntent(context, 0, "music")
        views.setOnClickPendingIntent(R.id.widget_music5_album_art, pendingIntent)
    }

    private fun setupButtonIntents(context: Context, views: RemoteViews, appWidgetId: Int) {
        views.setOnClickPendingIntent(R.id.widget_music5_play_pause_button, getPendingIntent(context, appWidgetId, "play_pause"))
        views.setOnClickPendingIntent(R.id.widget_music5_next_button, getPendingIntent(context, appWidgetId, "next"))
        // The forward_button view is bound to the "prev" action, in both the live and error
        // wirings.
        views.setOnClickPendingIntent(R.id.widget_music5_forward_button, getPendingIntent(context, appWidgetId, "prev"))
        views.setOnClickPendingIntent(R.id.widget_music5_album_art, getPendingIntent(context, appWidgetId, "music"))
    }

    private fun setupButtonsWithIntent(views: RemoteViews, pendingIntent: PendingIntent) {
        views.setOnClickPendingIntent(R.id.widget_music5_play_pause_button, pendingIntent)
        views.setOnClickPendingIntent(R.id.widget_music5_next_button, pendingIntent)
        views.setOnClickPendingIntent(R.id.widget_music5_forward_button, pendingIntent)
        views.setOnClickPendingIntent(R.id.widget_music5_album_art, pendingIntent)
    }

    private fun getPendingIntent(context: Context, appWidgetId: Int, buttonAction: String): PendingIntent {
        val intent = Intent(context, Music5::class.java).setAction("com.evviro.i.widgets.pack.ACTION_MEDIA_BUTTON_COMMON").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent.putExtra("button", buttonAction)
        // Adding the action's hashCode keeps each button's PendingIntent distinct. Without it,
        // FLAG_UPDATE_CURRENT would overwrite them with one another's extras, because extras are
        // ignored when PendingIntents are matched.
        return PendingIntent.getBroadcast(context, appWidgetId + buttonAction.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun createCustomTextBitmap(context: Context, text: String?, textSize: Float, color: Int): Bitmap {
        return try {
            val textToRender = if (text.isNullOrEmpty()) " " else text
            val adjustedTextSize = max(1f, textSize.toFloat())

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.textSize = adjustedTextSize
                this.color = color
                try {
                    val specialTypeface = Typeface.createFromAsset(context.assets, "font/mainr.otf")
                    this.typeface = specialTypeface
                } catch (e: Exception) {
                    // Fall back to default typeface if custom font fails to load
                }
            }

            val fontMetrics = paint.fontMetrics
            // Uses the top and bottom font metrics, which bound the tallest glyphs, instead of
            // ascent and descent. The baseline sits at -top, and the extra 1 px on each side
            // avoids clipping at the edges.
            val baselineY = -fontMetrics.top
            val bitmapWidth = max(1, (paint.measureText(textToRender) + 1f).toInt())
            val bitmapHeight = max(1, (baselineY + fontMetrics.bottom + 1f).toInt())

            val textBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(textBitmap)
            canvas.drawText(textToRender, 0f, baselineY, paint)

            textBitmap
        } catch (e: Exception) {
            // Any exception yields a 1×1 transparent bitmap, so the widget update is never aborted
            // by text rendering.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Crops the centre square of the source and masks it to a circle. A null or empty source, or a
     * failed allocation, gives the grey fallback disc instead.
     */
    private fun createCircularBitmap(sourceBitmap: Bitmap?): Bitmap {
        if (sourceBitmap == null) {
            return createFallbackBitmap()
        }

        val width = sourceBitmap.width
        val height = sourceBitmap.height

        if (width <= 0 || height <= 0) {
            return createFallbackBitmap()
        }

        // The diameter is the shorter side, so a 300×200 image gives a 200 px circle.
        val diameter = min(width, height)

        val output = try {
            Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            // Catches OutOfMemoryError, not Exception, because creating a large bitmap fails with
            // an Error.
            return createFallbackBitmap()
        }

        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

        val radius = diameter / 2f
        // Draws an opaque disc first. SRC_IN then keeps source pixels only where this disc has
        // alpha, which cuts the corners away.
        canvas.drawCircle(radius, radius, radius, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        // Centred square source region. For 300×200 this is (50, 0, 250, 200), trimming 50 px from
        // each side.
        val sourceRect = Rect(
            (width - diameter) / 2,
            (height - diameter) / 2,
            (width + diameter) / 2,
            (height + diameter) / 2
        )

        val destRect = RectF(0f, 0f, diameter.toFloat(), diameter.toFloat())

        canvas.drawBitmap(sourceBitmap, sourceRect, destRect, paint)
        return output
    }

    /**
     * A fixed 100×100 light-grey filled circle, used whenever a real circular image cannot be
     * made.
     */
    private fun createFallbackBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.color = android.graphics.Color.LTGRAY
        canvas.drawCircle(50f, 50f, 50f, paint)
        return bitmap
    }

    /**
     * Rasterises a drawable to a bitmap, then rounds it with createCircularBitmap. A missing
     * drawable or any exception returns the fallback disc.
     */
    private fun createCircularBitmapFromResource(context: Context, resourceId: Int): Bitmap {
        return try {
            val drawable = ContextCompat.getDrawable(context, resourceId)
                ?: return createFallbackBitmap()

            // Drawables with no intrinsic size report -1, for example colour or shape drawables.
            // In that case a 200×200 canvas is used so createBitmap gets valid dimensions.
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 200
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 200

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Bounds must be set before draw, or the drawable renders with zero-sized bounds and
            // leaves the bitmap empty.
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)

            createCircularBitmap(bitmap)
        } catch (e: Exception) {
            createFallbackBitmap()
        }
    }
}
