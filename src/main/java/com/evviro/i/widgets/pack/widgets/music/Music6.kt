/*
 * Draws a 3:2 music widget with play/pause, next, previous, a circular progress ring and three
 * volume buttons, and it acts on its own volume taps. updateWidgetView first sets placeholder art,
 * the play icon and an empty ring. In state 0 it fills these from MediaData and binds each control
 * to its broadcast, while states 1 and 2 point every control at one activity PendingIntent. Volume
 * taps return to this class as ACTION_VOLUME_BUTTON broadcasts, which onReceive passes to
 * handleVolumeButton after super.onReceive has run. The mute toggle keeps the pre-mute level in a
 * companion field, so every Music6 instance in the process shares it and it is held only in
 * memory.
 */
package com.evviro.i.widgets.pack.widgets.music

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Music6 : BaseMusicWidget() {
    /**
     * Builds the broadcast for play/pause, next and previous, sent back to Music6 with the shared
     * media-button action and with the widget id and button name as extras. Extras don't make two
     * Intents differ for PendingIntent matching, so the request code appWidgetId +
     * button.hashCode() keeps each button of each widget a distinct PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
     */
    private fun getPendingIntent(context: Context, appWidgetId: Int, button: String): PendingIntent {
        val intent = Intent(context, Music6::class.java).apply {
            action = "com.evviro.i.widgets.pack.ACTION_MEDIA_BUTTON_COMMON"
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        intent.putExtra("button", button)
        return PendingIntent.getBroadcast(context, appWidgetId + button.hashCode(), intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Has the same shape as getPendingIntent but uses this class's own volume action, which only
     * onReceive here acts on.
     */
    private fun getVolumePendingIntent(context: Context, appWidgetId: Int, button: String): PendingIntent {
        val intent = Intent(context, Music6::class.java).apply {
            action = ACTION_VOLUME_BUTTON
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        intent.putExtra("button", button)
        // Offset keeps volume request codes apart from the media button ones
        return PendingIntent.getBroadcast(context, appWidgetId + button.hashCode() + 100, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Applies one volume tap to the music stream and shows the system volume UI. If there is no
     * AudioManager, every call becomes a no-op through the safe calls. Any exception from the
     * audio calls is caught and printed, so it does not propagate out of onReceive.
     */
    private fun handleVolumeButton(context: Context, button: String) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        try {
            when (button) {
                BUTTON_VOLUME_UP -> {
                    audioManager?.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI
                    )
                }
                BUTTON_VOLUME_DOWN -> {
                    audioManager?.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI
                    )
                }
                // Mute is a toggle: a nonzero level is saved in lastVolume and the stream is set
                // to 0, and at 0 the saved level is restored. For example, at level 6 a tap saves
                // 6 and mutes, and the next tap sets 6 again.
                BUTTON_MUTE -> {
                    val currentVolume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
                    if (currentVolume > 0) {
                        lastVolume = currentVolume
                        audioManager?.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            0,
                            AudioManager.FLAG_SHOW_UI
                        )
                    } else {
                        // Restore the remembered volume, or a third of the maximum if none was saved
                        val volumeToRestore = lastVolume.takeIf { it > 0 } ?: audioManager?.let {
                            // This uses integer division, so a maximum of 15 restores 5 and a
                            // maximum of 7 restores 2; with no AudioManager the value falls to 0.
                            it.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3
                        } ?: 0
                        audioManager?.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            volumeToRestore,
                            AudioManager.FLAG_SHOW_UI
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getLayoutId(): Int = R.layout.widget_music_6

    override fun getAspectRatio(): WidgetRatioUtils.AspectRatio =
        WidgetRatioUtils.AspectRatio.LANDSCAPE_3_2

    /**
     * super.onReceive runs first for every action, and only ACTION_VOLUME_BUTTON is handled here.
     * A broadcast without a "button" extra is ignored, and unknown button strings fall through the
     * when in handleVolumeButton without effect.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        if (intent.action == ACTION_VOLUME_BUTTON) {
            intent.getStringExtra("button")?.let { button ->
                handleVolumeButton(context, button)
            }
        }
    }

    /**
     * state selects the branch: 0 shows MediaData and live controls, 1 wires every control to
     * MusicConfig, and 2 wires them to a store search for music player apps. Any other value
     * leaves only the placeholders and padding.
     */
    override fun updateWidgetView(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        mediaData: MediaData,
        state: Int
    ) {
        // When a fixed ratio is stored for this widget, enforceCustomRatio computes a vertical
        // padding for 3:2 and applyRatioPadding puts it on the root; otherwise the root padding is
        // set to zero.
        if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val verticalPadding = WidgetRatioUtils.enforceCustomRatio(
                context, appWidgetManager, appWidgetId, 3.0f, 2.0f
            )
            WidgetRatioUtils.applyRatioPadding(views, R.id.widget_root, verticalPadding)
        } else {
            views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
        }

        // Placeholders are set before the state branch so that states 1 and 2, and state 0 with
        // missing art or duration, still show a default image, the play icon and an empty ring.
        views.setProgressBar(R.id.circular_progress, 10000, 0, false)
        views.setImageViewResource(R.id.album_art, R.drawable.default_album_art)
        views.setImageViewResource(R.id.play_pause_button, R.drawable.ic_music_widget3_play)

        // The config intent uses the widget id as its request code and targets another activity,
        // so the two stay separate PendingIntents.
        val launchMediaAppIntent = PendingIntent.getActivity(
            context, 0,
            getLaunchMusicPlayerIntent(context),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        when (state) {
            0 -> {
                mediaData.albumArt?.let { views.setImageViewBitmap(R.id.album_art, it) }

                // The ring runs on a 0–10000 scale, so position 30000 of duration 120000 gives
                // 10000 × 30000 / 120000 = 2500, a quarter. The duration check keeps a zero
                // duration from being divided by and leaves the ring at 0.
                if (mediaData.duration > 0) {
                    val scaledPosition = (10000 * mediaData.position / mediaData.duration).toInt()
                    views.setProgressBar(R.id.circular_progress, 10000, scaledPosition, false)
                }

                views.setImageViewResource(
                    R.id.play_pause_button,
                    if (mediaData.isPlaying) R.drawable.ic_music_widget3_pause
                    else R.drawable.ic_music_widget3_play
                )

                // Only this state binds the per-button broadcasts, and the album art opens the
                // music player instead.
                setupMediaControlButtons(context, views, appWidgetId)
                setupVolumeControlButtons(context, views, appWidgetId)
                views.setOnClickPendingIntent(R.id.album_art, launchMediaAppIntent)
            }

            2 -> {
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
     * Routes every control, volume buttons included, to one activity intent, so any tap in states
     * 1 and 2 leads to the same screen.
     */
    private fun setupButtonIntents(views: RemoteViews, pendingIntent: PendingIntent) {
        listOf(
            R.id.album_art,
            R.id.play_pause_button,
            R.id.next_button,
            R.id.prev_button,
            R.id.volume_up_button,
            R.id.mute_button,
            R.id.volume_down_button
        ).forEach { id ->
            views.setOnClickPendingIntent(id, pendingIntent)
        }
    }

    private fun setupMediaControlButtons(context: Context, views: RemoteViews, appWidgetId: Int) {
        views.setOnClickPendingIntent(R.id.play_pause_button, getPendingIntent(context, appWidgetId, "play_pause"))
        views.setOnClickPendingIntent(R.id.next_button, getPendingIntent(context, appWidgetId, "next"))
        views.setOnClickPendingIntent(R.id.prev_button, getPendingIntent(context, appWidgetId, "prev"))
    }

    private fun setupVolumeControlButtons(context: Context, views: RemoteViews, appWidgetId: Int) {
        views.setOnClickPendingIntent(R.id.volume_up_button, getVolumePendingIntent(context, appWidgetId, BUTTON_VOLUME_UP))
        views.setOnClickPendingIntent(R.id.mute_button, getVolumePendingIntent(context, appWidgetId, BUTTON_MUTE))
        views.setOnClickPendingIntent(R.id.volume_down_button, getVolumePendingIntent(context, appWidgetId, BUTTON_VOLUME_DOWN))
    }

    companion object {
        private const val ACTION_VOLUME_BUTTON = "com.evviro.i.widgets.pack.ACTION_VOLUME_BUTTON6"
        private const val BUTTON_VOLUME_UP = "volume_up"
        private const val BUTTON_VOLUME_DOWN = "volume_down"
        private const val BUTTON_MUTE = "mute"
        /**
         * Holds the level saved by the last mute, where 0 means none and makes unmuting fall back
         * to a third of the maximum. It starts at 0 whenever the process starts.
         */
        private var lastVolume = 0

    }
}
