/*
 * Draws a music widget with album art, title, artist and a play capsule that shows a play/pause
 * icon and label. updateWidgetView writes placeholder text and images first. In state 0 it
 * replaces them from MediaData and binds the capsule to a media-button broadcast, while art, title
 * and artist open the music player. States 1 and 2 show a message and send all four tap targets to
 * MusicConfig or to a store search. onReceive also turns its own ACTION_TOGGLE broadcast into the
 * play_pause broadcast at once.
 */
package com.evviro.i.widgets.pack.widgets.music

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R

class Music8 : BaseMusicWidget() {
    override fun getLayoutId(): Int = R.layout.widget_music_8

    /**
     * After super.onReceive, ACTION_TOGGLE is answered by building the play_pause PendingIntent
     * with widget id 0 and sending it right away, so the toggle reaches the same media-button path
     * as a capsule tap. A PendingIntent that was cancelled before send throws CanceledException,
     * which is printed and dropped.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == ACTION_TOGGLE) {
            val pendingIntent = getPendingIntent(context, 0, "play_pause")
            try {
                pendingIntent.send()
            } catch (e: PendingIntent.CanceledException) {
                e.printStackTrace()
            }
        }
    }
    /**
     * The request code appWidgetId + button.hashCode() separates widgets, since extras don't
     * distinguish PendingIntents. The toggle path passes id 0, so its request code is just the
     * button's hash, and FLAG_UPDATE_CURRENT refreshes the extras of any match.
     */
    private fun getPendingIntent(context: Context, appWidgetId: Int, button: String): PendingIntent {
        val intent =
            Intent(context, Music8::class.java).apply {
                action = "com.evviro.i.widgets.pack.ACTION_MEDIA_BUTTON_COMMON"
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
        intent.putExtra("button", button)
        return PendingIntent.getBroadcast(
            context,
            appWidgetId + button.hashCode(),
            intent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
    }

    override fun updateWidgetView(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        mediaData: MediaData,
        state: Int
    ) {
        // These defaults are what states 1 and 2 start from, and they are what state 0 keeps for
        // an empty title or artist.
        views.setImageViewResource(R.id.album_art, R.drawable.default_album_art)
        views.setImageViewResource(R.id.play_pause_button, R.drawable.ic_music_widget3_play)
        views.setTextViewText(R.id.play_pause_text, "Play")
        views.setTextViewText(R.id.song_title, "No music playing")
        views.setTextViewText(R.id.artist_name, "Tap to play music")

        val launchMediaAppIntent = PendingIntent.getActivity(
            context, 0,
            getLaunchMusicPlayerIntent(context),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        when (state) {
            0 -> {
                mediaData.albumArt?.let { views.setImageViewBitmap(R.id.album_art, it) }

                // An empty title or artist keeps the placeholder text instead of blanking the
                // line.
                if (mediaData.title.isNotEmpty()) {
                    views.setTextViewText(R.id.song_title, mediaData.title)
                }
                if (mediaData.artist.isNotEmpty()) {
                    views.setTextViewText(R.id.artist_name, mediaData.artist)
                }

                val isPlaying = mediaData.isPlaying
                views.setImageViewResource(
                    R.id.play_pause_button,
                    if (isPlaying) R.drawable.ic_music_widget3_pause
                    else R.drawable.ic_music_widget3_play
                )
                // The label follows the icon, so the capsule shows "Pause" while playing and
                // "Play" otherwise.
                views.setTextViewText(R.id.play_pause_text, if (isPlaying) "Pause" else "Play")

                // Only the capsule gets the play/pause broadcast, and play_pause_button receives
                // no click intent here.
                setupControls(context, views, appWidgetId)
                views.setOnClickPendingIntent(R.id.album_art, launchMediaAppIntent)
                views.setOnClickPendingIntent(R.id.song_title, launchMediaAppIntent)
                views.setOnClickPendingIntent(R.id.artist_name, launchMediaAppIntent)
            }

            2 -> {
                views.setTextViewText(R.id.song_title, "No Music App")
                views.setTextViewText(R.id.artist_name, "Tap to install")
                // Request code 1 keeps this store intent apart from the launch intent, which uses
                // 0.
                val marketIntent = PendingIntent.getActivity(
                    context, 1,
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=music player&c=apps")),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                )
                setupButtonIntents(views, marketIntent)
            }

            1 -> {
                views.setTextViewText(R.id.song_title, "Permission Required")
                views.setTextViewText(R.id.artist_name, "Tap to configure")
                val configIntent = Intent(context, MusicConfig::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                // Using the widget id as the request code gives each widget its own MusicConfig
                // PendingIntent with its own id extra.
                val permissionIntent = PendingIntent.getActivity(
                    context, appWidgetId,
                    configIntent,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                )
                setupButtonIntents(views, permissionIntent)
            }
        }
    }

    /**
     * All four tap targets share one activity intent, so any tap in states 1 and 2 opens the same
     * screen.
     */
    private fun setupButtonIntents(views: RemoteViews, pendingIntent: PendingIntent) {
        listOf(
            R.id.album_art,
            R.id.play_capsule,
            R.id.song_title,
            R.id.artist_name
        ).forEach { id ->
            views.setOnClickPendingIntent(id, pendingIntent)
        }
    }

    private fun setupControls(context: Context, views: RemoteViews, appWidgetId: Int) {
        views.setOnClickPendingIntent(R.id.play_capsule, getPendingIntent(context, appWidgetId, "play_pause"))
    }

    companion object {
        /**
         * onReceive matches this action, and nothing in this class sends it.
         */
        private const val ACTION_TOGGLE = "com.evviro.i.widgets.pack.ACTION_TOGGLE_MUSIC_8"
    }
}
