/*
 * Fills a music widget that has a circular progress ring, using a MediaData snapshot and a state
 * code supplied by the base music widget. Each update first resets the ring, the play icon and the
 * album art. It then binds prev, play/pause, next and album-art taps to broadcasts back to this
 * class. Last, the state code either shows the media or rebinds play/pause to the config screen or
 * a store search. Because this branch runs after setupButtonIntents, its play/pause intent
 * replaces the broadcast, while the other buttons keep theirs.
 */
package com.evviro.i.widgets.pack.widgets.music

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R

class Music1 : BaseMusicWidget() {

  override fun getLayoutId(): Int = R.layout.widget_music_1

  override fun updateWidgetView(
    context: Context,
    views: RemoteViews,
    appWidgetId: Int,
    mediaData: MediaData,
    noDataState: Int
  ) {
    // Reset to default state
    resetWidgetState(views)

    // Set up button click handlers
    setupButtonIntents(context, views, appWidgetId)

    // Handle different states: 0 = media available, 1 = no permission, 2 = no music app
    when (noDataState) {
      0 -> updateMediaUI(views, mediaData)
      1 -> {
        // With no permission, play/pause opens the music configuration screen for this widget id.
        val configIntent = Intent(context, MusicConfig::class.java).apply {
          putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The widget id as the request code keeps each widget's config PendingIntent, and its
        // extras, separate.
        val pendingIntent = PendingIntent.getActivity(
          context, appWidgetId, configIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.play_pause_button, pendingIntent)
      }
      2 -> {
        // With no music app, play/pause opens a store search for music player apps.
        val storeIntent = Intent(Intent.ACTION_VIEW,
          Uri.parse("market://search?q=music player&c=apps"))
        val pendingIntent = PendingIntent.getActivity(
          context, 1, storeIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.play_pause_button, pendingIntent)
      }
    }
  }

  /**
   * Sends a broadcast to Music1 with the shared media-button action, the widget id and a "button"
   * extra. The request code button.hashCode() + appWidgetId gives each button and widget its own
   * PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite another button's extras.
   */
  private fun getPendingIntent(context: Context, appWidgetId: Int, button: String): PendingIntent {
    val intent = Intent(context, Music1::class.java).setAction("com.evviro.i.widgets.pack.ACTION_MEDIA_BUTTON_COMMON").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    intent.putExtra("button", button)
    return PendingIntent.getBroadcast(
      context,
      button.hashCode() + appWidgetId,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  private fun setupButtonIntents(context: Context, views: RemoteViews, appWidgetId: Int) {
    views.setOnClickPendingIntent(R.id.prev_button, getPendingIntent(context, appWidgetId, "prev"))
    views.setOnClickPendingIntent(R.id.play_pause_button, getPendingIntent(context, appWidgetId, "play_pause"))
    views.setOnClickPendingIntent(R.id.next_button, getPendingIntent(context, appWidgetId, "next"))
    views.setOnClickPendingIntent(R.id.album_art, getPendingIntent(context, appWidgetId, "music"))
  }

  private fun resetWidgetState(views: RemoteViews) {
    // The ring works on a 0..10000 scale; it is emptied here so that no-data states never show
    // stale progress.
    views.setProgressBar(R.id.circular_progress, 10000, 0, false)
    views.setImageViewResource(R.id.play_pause_button, R.drawable.ic_music_widget3_play)
    views.setImageViewResource(R.id.album_art, R.drawable.default_album_art)
  }

  private fun updateMediaUI(views: RemoteViews, mediaData: MediaData) {
    // Set album art
    if (mediaData.albumArt != null) {
      views.setImageViewBitmap(R.id.album_art, mediaData.albumArt)
    } else {
      views.setImageViewResource(R.id.album_art, R.drawable.default_album_art)
    }

    // Checking that duration is above 0 avoids dividing by zero. For example, position 45000 of
    // duration 180000 gives 2500, a quarter of the ring.
    if (mediaData.duration > 0) {
      val progress = (mediaData.position * 10000 / mediaData.duration).toInt()
      views.setProgressBar(R.id.circular_progress, 10000, progress, false)
    } else {
      views.setProgressBar(R.id.circular_progress, 10000, 0, false)
    }

    // Shows the pause icon while playing and the play icon otherwise.
    views.setImageViewResource(
      R.id.play_pause_button,
      if (mediaData.isPlaying) R.drawable.ic_music_widget3_pause
      else R.drawable.ic_music_widget3_play
    )
  }
}
