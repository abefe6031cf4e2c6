/*
 * Drives a 2:1 landscape music widget with a title, an artist, album art and a single play/pause
 * capsule. updateWidgetView first binds the capsule to a play_pause broadcast. By state code, it
 * then either fills in the track details or shows a placeholder message and rebinds the capsule to
 * the config screen or a store search. Views are not reset beforehand, so each branch sets its own
 * texts and icons. Only the media branch forces the views visible and makes the album art, title
 * and artist open the player app.
 */
package com.evviro.i.widgets.pack.widgets.music

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Music2 : BaseMusicWidget() {

  companion object {}

  /**
   * Reports a 2:1 landscape ratio to the base music widget.
   */
  override fun getAspectRatio(): WidgetRatioUtils.AspectRatio = WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1

  override fun getLayoutId(): Int = R.layout.widget_music_2

  override fun updateWidgetView(
    context: Context,
    views: RemoteViews,
    appWidgetId: Int,
    mediaData: MediaData,
    noDataState: Int
  ) {
    // Set up button click handlers
    setupButtonIntents(context, views, appWidgetId)

    // Handle different states: 0 = media available, 1 = no permission, 2 = no music app
    when (noDataState) {
      0 -> updateMediaUI(context, views, mediaData)
      1 -> {
        // The title and artist fields carry the message, and the capsule is then pointed at this
        // widget's config screen.
        setNoDataState(views, "No Permission", "Tap to grant")
        val configIntent = Intent(context, MusicConfig::class.java).apply {
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Using the widget id as the request code keeps each widget's config PendingIntent and its
        // extras separate.
        val pendingIntent = PendingIntent.getActivity(
          context, appWidgetId, configIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.play_capsule, pendingIntent)
      }
      2 -> {
        // With no music app, the capsule opens a store search for music player apps instead of the
        // broadcast.
        setNoDataState(views, "No Music App", "Tap to install")
        val storeIntent = Intent(Intent.ACTION_VIEW,
          Uri.parse("market://search?q=music player&c=apps"))
        val pendingIntent = PendingIntent.getActivity(
          context, 1, storeIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.play_capsule, pendingIntent)
      }
    }
  }

  /**
   * Same as Music1's version, but the broadcast targets Music2; button.hashCode() + appWidgetId
   * keeps each button and widget pair's extras apart.
   */
  private fun getPendingIntent(context: Context, appWidgetId: Int, button: String): PendingIntent {
    val intent = Intent(context, Music2::class.java).setAction("com.evviro.i.widgets.pack.ACTION_MEDIA_BUTTON_COMMON").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    intent.putExtra("button", button)
    return PendingIntent.getBroadcast(
      context,
      button.hashCode() + appWidgetId,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  private fun setupButtonIntents(context: Context, views: RemoteViews, appWidgetId: Int) {
    // Only the capsule gets a broadcast here; the no-data branches may replace it afterwards.
    views.setOnClickPendingIntent(R.id.play_capsule, getPendingIntent(context, appWidgetId, "play_pause"))
  }

  private fun updateMediaUI(context: Context, views: RemoteViews, mediaData: MediaData) {
    // Update text content
    val title = if (mediaData.title.isNotEmpty()) mediaData.title else "Unknown Title"
    val artist = if (mediaData.artist.isNotEmpty()) mediaData.artist else "Unknown Artist"

    views.setTextViewText(R.id.song_title, title)
    views.setTextViewText(R.id.artist_name, artist)

    // Set album art
    if (mediaData.albumArt != null) {
      views.setImageViewBitmap(R.id.album_art, mediaData.albumArt)
    } else {
      views.setImageViewResource(R.id.album_art, R.drawable.default_album_art)
    }

    // Update play/pause button and text
    if (mediaData.isPlaying) {
      views.setImageViewResource(R.id.play_pause_button, R.drawable.ic_music_widget3_pause)
      views.setTextViewText(R.id.play_pause_text, "Pause")
    } else {
      views.setImageViewResource(R.id.play_pause_button, R.drawable.ic_music_widget3_play)
      views.setTextViewText(R.id.play_pause_text, "Play")
    }

    // Make sure elements are visible
    views.setViewVisibility(R.id.song_title, android.view.View.VISIBLE)
    views.setViewVisibility(R.id.artist_name, android.view.View.VISIBLE)
    views.setViewVisibility(R.id.play_capsule, android.view.View.VISIBLE)
    views.setViewVisibility(R.id.album_art, android.view.View.VISIBLE)

    // Set click intents for song info area (not control buttons)
    try {
      // If building the launch intent or PendingIntent throws, the error is printed and these
      // three views get no launch intent from this update; the capsule's broadcast is unaffected.
      val launchIntent = getLaunchMusicPlayerIntent(context)
      val pendingIntent = PendingIntent.getActivity(
        context, 0, launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

      // Only the song info area (album, title, artist) opens the music app
      views.setOnClickPendingIntent(R.id.album_art, pendingIntent)
      views.setOnClickPendingIntent(R.id.song_title, pendingIntent)
      views.setOnClickPendingIntent(R.id.artist_name, pendingIntent)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Puts a message into the title and artist fields and resets the icon, the label and the album
   * art, so no track details remain from an earlier media state.
   */
  private fun setNoDataState(views: RemoteViews, title: String, artist: String) {
    views.setTextViewText(R.id.song_title, title)
    views.setTextViewText(R.id.artist_name, artist)
    views.setImageViewResource(R.id.play_pause_button, R.drawable.ic_music_widget3_play)
    views.setTextViewText(R.id.play_pause_text, "Play")
    views.setImageViewResource(R.id.album_art, R.drawable.default_album_art)
  }
}
