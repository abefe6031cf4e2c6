/*
 * Renders a 2:1 landscape music widget whose title and artist are drawn as bitmaps in an asset
 * font, alongside album art, a 0..100 progress bar and prev, play/pause, next and music-note
 * controls. Each update first sets the root padding from the widget's fixed-ratio setting, resets
 * progress and art, and binds each control to its own broadcast. The state code then either shows
 * the track or draws a message, pointing the left section and all four controls at the config
 * screen or a store search. In the media state the left section sends the same "music" broadcast
 * as the music-note button.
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
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import kotlin.math.ceil
import kotlin.math.max

class Music3 : BaseMusicWidget() {

  override fun getAspectRatio(): WidgetRatioUtils.AspectRatio = WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1

  override fun getLayoutId(): Int = R.layout.widget_music_3

  override fun updateWidgetView(context: Context, views: RemoteViews, appWidgetId: Int, mediaData: MediaData, noDataState: Int) {
    // Runs before anything else, so the padding is set on every update, including the no-data
    // states.
    applyCustomRatio(context, views, appWidgetId)

    // Reset to default state
    views.setProgressBar(R.id.song_progress, 100, 0, false)
    views.setImageViewResource(R.id.album_art, R.drawable.default_album_art)

    // Set up button click handlers
    setupButtonIntents(context, views, appWidgetId)

    // Handle different states: 0 = media available, 1 = no permission, 2 = no music app
    when (noDataState) {
      0 -> updateMediaUI(views, context, mediaData, appWidgetId)
      1 -> {
        // Draws the message in place of the title and artist, then sends the left section and,
        // through setupButtonsWithIntent, all four controls to this widget's config screen.
        updateTextBitmaps(views, context, "Permission Required", "Tap to configure")
        val configIntent = Intent(context, MusicConfig::class.java).apply {
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val pendingIntent = PendingIntent.getActivity(
          context, appWidgetId, configIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.left_section, pendingIntent)
        setupButtonsWithIntent(views, pendingIntent)
      }
      2 -> {
        // Every control and the left section open a store search, replacing the broadcasts bound
        // above.
        updateTextBitmaps(views, context, "No Music App Found", "Tap to install")
        val storeIntent = Intent(Intent.ACTION_VIEW,
          Uri.parse("market://search?q=music player&c=apps"))
        val pendingIntent = PendingIntent.getActivity(
          context, 1, storeIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.left_section, pendingIntent)
        setupButtonsWithIntent(views, pendingIntent)
      }
    }
  }

  /**
   * If WidgetRatioPreferences reports a fixed ratio for this widget id, it asks
   * WidgetRatioUtils.enforceCustomRatio for padding, passing 250f and 110f; otherwise all padding
   * is zero.
   */
  private fun applyCustomRatio(context: Context, views: RemoteViews, appWidgetId: Int) {
    if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
      val appWidgetManager = AppWidgetManager.getInstance(context)
      val padding = WidgetRatioUtils.enforceCustomRatio(
        context,
        appWidgetManager,
        appWidgetId,
        250f,
        110f
      )
      // Width padding goes on both the left and right and height padding on both the top and
      // bottom, so the content stays centred within the padded area.
      views.setViewPadding(R.id.widget_root,
        padding.widthPaddingPx,
        padding.heightPaddingPx,
        padding.widthPaddingPx,
        padding.heightPaddingPx)
    } else {
      // Variable mode - no padding
      views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
    }
  }

  /**
   * Broadcast to Music3 carrying the button name; the request code button.hashCode() + appWidgetId
   * keeps each button and widget pair separate under FLAG_UPDATE_CURRENT.
   */
  private fun getPendingIntent(context: Context, appWidgetId: Int, button: String): PendingIntent {
    val intent = Intent(context, Music3::class.java).setAction("com.evviro.i.widgets.pack.ACTION_MEDIA_BUTTON_COMMON").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    intent.putExtra("button", button)
    return PendingIntent.getBroadcast(
      context,
      button.hashCode() + appWidgetId,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  private fun setupButtonIntents(context: Context, views: RemoteViews, appWidgetId: Int) {
    views.setOnClickPendingIntent(R.id.prev_button, getPendingIntent(context, appWidgetId, "prev"))
    views.setOnClickPendingIntent(R.id.play_pause_button, getPendingIntent(context, appWidgetId, "play_pause"))
    views.setOnClickPendingIntent(R.id.next_button, getPendingIntent(context, appWidgetId, "next"))
    views.setOnClickPendingIntent(R.id.music_note, getPendingIntent(context, appWidgetId, "music"))
  }

  /**
   * Overwrites the handlers of all four controls with one intent, so in no-data states every
   * control does the same thing.
   */
  private fun setupButtonsWithIntent(views: RemoteViews, intent: PendingIntent) {
    views.setOnClickPendingIntent(R.id.prev_button, intent)
    views.setOnClickPendingIntent(R.id.play_pause_button, intent)
    views.setOnClickPendingIntent(R.id.next_button, intent)
    views.setOnClickPendingIntent(R.id.music_note, intent)
  }

  /**
   * Draws the title and artist bitmaps, sets the album art or its default, sets progress on a
   * 0..100 scale and sets the play/pause icon.
   */
  private fun updateMediaUI(views: RemoteViews, context: Context, mediaData: MediaData, appWidgetId: Int) {
    val title = if (mediaData.title.isNotEmpty()) mediaData.title else "Unknown Title"
    val artist = if (mediaData.artist.isNotEmpty()) mediaData.artist else "Unknown Artist"

    updateTextBitmaps(views, context, title, artist)

    if (mediaData.albumArt != null) {
      views.setImageViewBitmap(R.id.album_art, mediaData.albumArt)
    } else {
      views.setImageViewResource(R.id.album_art, R.drawable.default_album_art)
    }

    // Checking that duration is above 0 avoids dividing by zero; position 90000 of 240000 gives 37
    // percent.
    if (mediaData.duration > 0) {
      val progress = (mediaData.position * 100 / mediaData.duration).toInt()
      views.setProgressBar(R.id.song_progress, 100, progress, false)
    } else {
      views.setProgressBar(R.id.song_progress, 100, 0, false)
    }

    // Update play/pause button appearance
    views.setImageViewResource(R.id.play_pause_button,
      if (mediaData.isPlaying) R.drawable.ic_music_widget3_play_pause
      else R.drawable.ic_music_widget3_play_pause)

    // Set click intent to launch player
    views.setOnClickPendingIntent(R.id.left_section,
      getPendingIntent(context, appWidgetId, "music"))
  }

  /**
   * Title text is 40 and artist text is 30, both in white. These bitmaps are not cached, so the
   * font is loaded and the text drawn again on every call.
   */
  private fun updateTextBitmaps(views: RemoteViews, context: Context, title: String, artist: String) {
    // Create bitmaps for title and artist text
    val titleBitmap = createCustomTextBitmap(context, title, 40, context.resources.getColor(R.color.white))
    val artistBitmap = createCustomTextBitmap(context, artist, 30, context.resources.getColor(R.color.white))

    views.setImageViewBitmap(R.id.song_title, titleBitmap)
    views.setImageViewBitmap(R.id.artist_name, artistBitmap)
  }

  /**
   * Sizes the bitmap from the measured width and the full font height (bottom minus top), rounding
   * both up with ceil so fractional pixels are not cut off. For example, top -37.1 and bottom 9.8
   * give a height of 47.
   */
  private fun createCustomTextBitmap(context: Context, text: String?, textSize: Int, textColor: Int): Bitmap {
    return try {
      val safeText = if (text.isNullOrEmpty()) " " else text // Use space if text is null or empty to prevent empty bitmap
      val fontPath = "font/nothing.ttf"
      val typeface = Typeface.createFromAsset(context.assets, fontPath)

      val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.typeface = typeface
        this.textSize = textSize.toFloat()
        this.color = textColor
        textAlign = Paint.Align.LEFT
      }

      // Calculate text dimensions
      val textWidth = max(1f, paint.measureText(safeText))
      val fontMetrics = paint.fontMetrics
      val textHeight = max(1f, fontMetrics.bottom - fontMetrics.top)

      // Create bitmap
      val widthInt = max(1, ceil(textWidth.toDouble()).toInt())
      val heightInt = max(1, ceil(textHeight.toDouble()).toInt())

      val bitmap = Bitmap.createBitmap(widthInt, heightInt, Bitmap.Config.ARGB_8888)

      // Draw text
      val canvas = Canvas(bitmap)
      // Putting the baseline at -fontMetrics.top (37.1 in that example) places the tallest glyphs
      // at the top edge and leaves room below for descenders.
      canvas.drawText(safeText, 0f, -fontMetrics.top, paint)

      bitmap
    } catch (e: Exception) {
      // Return 1x1 transparent bitmap if anything fails
      Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
        eraseColor(android.graphics.Color.TRANSPARENT)
      }
    }
  }
}
