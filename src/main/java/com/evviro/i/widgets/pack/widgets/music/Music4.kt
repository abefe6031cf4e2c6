/*
 * Draws a music-player home-screen widget whose title and artist lines are rendered as bitmaps in
 * a bundled bold font, scaled from a fixed width dimension. updateWidgetView picks one of three
 * states from viewType: no music app (controls open a store search), permission missing (controls
 * open MusicConfig), or media available. In the media state, updateMediaUI fills text, album art
 * and the play/pause icon, then setupButtonIntents binds each control to a broadcast back to
 * Music4 carrying an action name in the "button" extra. The album-art click is set twice, and the
 * second binding from setupButtonIntents is the one that stays.
 */
package com.evviro.i.widgets.pack.widgets.music

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import androidx.core.content.ContextCompat
import kotlin.math.max

class Music4 : BaseMusicWidget() {

    override fun getLayoutId(): Int = R.layout.widget_music4

    /**
     * Reads a fixed dimension resource, not the widget's actual size, so text size does not follow
     * how the user resizes the widget.
     */
    private fun getMusic4Width(context: Context): Int {
        return context.resources.getDimensionPixelSize(R.dimen.widget_default_width)
    }

    override fun updateWidgetView(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        mediaData: MediaData,
        viewType: Int
    ) {
        val musicWidgetWidth = getMusic4Width(context)

        // Text sizes are fractions of that dimension. For example, 400 px gives an 80 px title and
        // a 52 px artist line.
        val titleTextSize = musicWidgetWidth * 0.2f
        val artistTextSize = musicWidgetWidth * 0.13f

        val whiteColor = ContextCompat.getColor(context, R.color.white)

        // Resets the art to the default before the branch, so the two error states never keep a
        // previous track's cover.
        views.setImageViewResource(R.id.widget_music4_album_art, R.drawable.default_album_art)

        // 0: media available, 1: permission missing, 2: no music app installed
        when (viewType) {
            // viewType values other than 0, 1 or 2 match no branch, so the text and click handlers
            // are left as they were.
            2 -> {
                val accentColor = ContextCompat.getColor(context, R.color.widget_accent)

                views.setImageViewBitmap(
                    R.id.widget_music4_title,
                    createCustomTextBitmap(context, "No Music App Found", titleTextSize, accentColor)
                )
                views.setImageViewBitmap(
                    R.id.widget_music4_artist,
                    createCustomTextBitmap(context, "Tap to install from Play Store", artistTextSize, whiteColor)
                )

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=music player&c=apps"))
                // Request code 0 is shared by every widget instance, which is fine because the
                // store intent is the same for all of them.
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                setupButtonsWithIntent(views, pendingIntent)
            }
            1 -> {
                val accentColor = ContextCompat.getColor(context, R.color.widget_accent)

                views.setImageViewBitmap(
                    R.id.widget_music4_title,
                    createCustomTextBitmap(context, "Permission Required", titleTextSize, accentColor)
                )
                views.setImageViewBitmap(
                    R.id.widget_music4_artist,
                    createCustomTextBitmap(context, "Tap to configure widget", artistTextSize, whiteColor)
                )

                // Passes the widget id so the config screen knows which instance to set up. Using
                // the id as the request code keeps one PendingIntent per widget.
                val intent = Intent(context, MusicConfig::class.java)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                setupButtonsWithIntent(views, pendingIntent)
            }
            0 -> {
                updateMediaUI(views, context, mediaData, titleTextSize, artistTextSize, whiteColor)
                // Must run after updateMediaUI. Its album-art binding uses the real appWidgetId
                // and replaces the one updateMediaUI set with id 0.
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
        // An empty title or artist is replaced so the rendered bitmap is never blank.
        var safeTitle = if (mediaData.title.isNotEmpty()) mediaData.title else "Unknown Title"
        var safeArtist = if (mediaData.artist.isNotEmpty()) mediaData.artist else "Unknown Artist"

        // Truncate strings to prevent overly long text
        safeTitle = truncateText(safeTitle, 20)
        safeArtist = truncateText(safeArtist, 13)

        views.setImageViewBitmap(R.id.widget_music4_title, createCustomTextBitmap(context, safeTitle, titleTextSize, textColor))
        // The artist line uses the same colour as the title but passed through adjustAlpha with
        // 0.7, so it reads as secondary.
        views.setImageViewBitmap(R.id.widget_music4_artist, createCustomTextBitmap(context, safeArtist, artistTextSize, adjustAlpha(textColor, 0.7f)))

        if (mediaData.albumArt != null) {
            views.setImageViewBitmap(R.id.widget_music4_album_art, mediaData.albumArt)
        } else {
            views.setImageViewResource(R.id.widget_music4_album_art, R.drawable.default_album_art)
        }

        val playPauseResId = if (mediaData.isPlaying) R.drawable.ic_widget_music4_pause else R.drawable.ic_widget_music4_play
        views.setImageViewResource(R.id.widget_music4_play_pause_button, playPauseResId)

        val pendingIntent = getPendingIntent(context, 0, "music")
        views.setOnClickPendingIntent(R.id.widget_music4_album_art, pendingIntent)
    }

    private fun setupButtonIntents(context: Context, views: RemoteViews, appWidgetId: Int) {
        views.setOnClickPendingIntent(R.id.widget_music4_play_pause_button, getPendingIntent(context, appWidgetId, "play_pause"))
        views.setOnClickPendingIntent(R.id.widget_music4_next_button, getPendingIntent(context, appWidgetId, "next"))
        views.setOnClickPendingIntent(R.id.widget_music4_prev_button, getPendingIntent(context, appWidgetId, "prev"))
        views.setOnClickPendingIntent(R.id.widget_music4_album_art, getPendingIntent(context, appWidgetId, "music"))
    }

    private fun setupButtonsWithIntent(views: RemoteViews, pendingIntent: PendingIntent) {
        views.setOnClickPendingIntent(R.id.widget_music4_play_pause_button, pendingIntent)
        views.setOnClickPendingIntent(R.id.widget_music4_next_button, pendingIntent)
        views.setOnClickPendingIntent(R.id.widget_music4_prev_button, pendingIntent)
        views.setOnClickPendingIntent(R.id.widget_music4_album_art, pendingIntent)
    }

    /**
     * Builds a broadcast to this same provider, and the receiver tells the controls apart by the
     * "button" extra.
     */
    private fun getPendingIntent(context: Context, appWidgetId: Int, buttonAction: String): PendingIntent {
        val intent = Intent(context, Music4::class.java).setAction("com.evviro.i.widgets.pack.ACTION_MEDIA_BUTTON_COMMON").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent.putExtra("button", buttonAction)
        // Extras are ignored when PendingIntents are matched. Adding the action's hashCode to the
        // widget id gives each button its own request code, so FLAG_UPDATE_CURRENT does not merge
        // them into a single intent.
        return PendingIntent.getBroadcast(context, appWidgetId + buttonAction.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun createCustomTextBitmap(context: Context, text: String?, textSize: Float, color: Int): Bitmap {
        var result: Bitmap
        try {
            // An empty string is swapped for a space. The minimum sizes below then keep the bitmap
            // valid, since createBitmap throws on a zero width or height.
            val textToRender = if (text.isNullOrEmpty()) " " else text
            val adjustedTextSize = max(1f, textSize)

            val paint = Paint().apply {
                isAntiAlias = true
                this.textSize = adjustedTextSize
                this.color = color
                try {
                    // Loads the typeface from assets on every call. If loading throws, the paint
                    // keeps the default typeface.
                    val typeface = Typeface.createFromAsset(context.assets, "font/mainb.otf")
                    this.typeface = typeface
                } catch (e: Exception) {
                    // Fall back to default typeface if custom font fails to load
                }
            }

            val baselineY = -paint.ascent()
            // Width is the measured text width rounded to nearest, for example 123.4 → 123. Height
            // spans ascent to descent, with the baseline placed at -ascent so no glyph is clipped
            // at the top.
            val width = (Math.max(1, (paint.measureText(textToRender) + 0.5f).toInt()))
            val height = (Math.max(1, (baselineY + paint.descent() + 0.5f).toInt()))

            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            canvas.drawText(textToRender, 0f, baselineY, paint)

        } catch (e: Exception) {
            // Any failure while measuring or drawing yields a 1×1 transparent bitmap, so the
            // RemoteViews update still goes through.
            result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        return result
    }
}
