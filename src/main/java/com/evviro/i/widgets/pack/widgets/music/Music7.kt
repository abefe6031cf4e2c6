/*
 * Draws a 2:1 music widget with only album art and a play/pause button. updateWidgetView sets the
 * default art and play icon first. In state 0 it shows the album art and play state from
 * MediaData, binds play/pause to a media-button broadcast and makes the art open the music player.
 * States 1 and 2 point both views at MusicConfig or at a store search for music player apps. This
 * widget has no progress, volume or ratio padding handling and no onReceive of its own.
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

class Music7 : BaseMusicWidget() {
    override fun getLayoutId(): Int = R.layout.widget_music_7

    override fun getAspectRatio(): WidgetRatioUtils.AspectRatio =
        WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1

    override fun updateWidgetView(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        mediaData: MediaData,
        state: Int
    ) {
        // Defaults come first so that states 1 and 2, and state 0 without album art, still show a
        // placeholder and the play icon.
        views.setImageViewResource(R.id.album_art, R.drawable.default_album_art)
        views.setImageViewResource(R.id.play_pause_button, R.drawable.ic_music_widget3_play)

        val launchMediaAppIntent = PendingIntent.getActivity(
            context, 0,
            getLaunchMusicPlayerIntent(context),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        // Any state other than 0, 1 or 2 leaves the placeholders, with no click targets set by
        // this method.
        when (state) {
            0 -> {
                mediaData.albumArt?.let { views.setImageViewBitmap(R.id.album_art, it) }

                views.setImageViewResource(
                    R.id.play_pause_button,
                    if (mediaData.isPlaying) R.drawable.ic_music_widget3_pause
                    else R.drawable.ic_music_widget3_play
                )

                setupMediaControlButtons(context, views, appWidgetId)
                views.setOnClickPendingIntent(R.id.album_art, launchMediaAppIntent)
            }

            // Request code 1 keeps the store intent separate from the launch intent built above
            // with request code 0.
            2 -> {
                val marketIntent = PendingIntent.getActivity(
                    context, 1,
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=music player&c=apps")),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                )
                setupButtonIntents(views, marketIntent)
            }

            1 -> {
                val configIntent = Intent(context, MusicConfig::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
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
     * Both views share the given intent, since they are the only tap targets this method binds.
     */
    private fun setupButtonIntents(views: RemoteViews, pendingIntent: PendingIntent) {
        listOf(
            R.id.album_art,
            R.id.play_pause_button
        ).forEach { id ->
            views.setOnClickPendingIntent(id, pendingIntent)
        }
    }

    /**
     * The broadcast returns to Music7 with the shared media-button action, the widget id and the
     * button name. Using appWidgetId + button.hashCode() as the request code keeps each widget's
     * PendingIntent distinct, which extras alone don't do.
     */
    private fun getPendingIntent(context: Context, appWidgetId: Int, button: String): PendingIntent {
        val intent = Intent(context, Music7::class.java).apply {
            action = "com.evviro.i.widgets.pack.ACTION_MEDIA_BUTTON_COMMON"
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        intent.putExtra("button", button)
        return PendingIntent.getBroadcast(context, appWidgetId + button.hashCode(), intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
    }

    private fun setupMediaControlButtons(context: Context, views: RemoteViews, appWidgetId: Int) {
        views.setOnClickPendingIntent(R.id.play_pause_button, getPendingIntent(context, appWidgetId, "play_pause"))
    }

}
