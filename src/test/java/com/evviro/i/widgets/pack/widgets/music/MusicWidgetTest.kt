/*
 * Tests the music widgets against Robolectric's media session, settings and audio shadows.
 * grantNotificationAccess lists NotificationListener as enabled; without it, play opens
 * MusicConfig instead. addPlayer registers a session controller with fixed metadata and a chosen
 * playback state. Each test renders a widget or opens MusicConfig, then checks its views, the
 * saved preference, or the broadcasts and activities it started. Volume handling is driven through
 * a broadcast and read back from AudioManager.
 */
package com.evviro.i.widgets.pack.widgets.music

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.NotificationListener
import com.evviro.i.widgets.pack.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The music widgets show and control the active media session; MusicConfig picks the player. */
@RunWith(RobolectricTestRunner::class)
class MusicWidgetTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)

    /**
     * Writes the secure setting that lists enabled notification listeners, naming this app's
     * NotificationListener.
     */
    private fun grantNotificationAccess() = Settings.Secure.putString(context.contentResolver,
        "enabled_notification_listeners", ComponentName(context, NotificationListener::class.java).flattenToString())

    private fun addPlayer(state: Int, position: Long) {
        val controller = MediaController(context, MediaSession(context, "player").sessionToken)
        // The fixed 120000 ms duration lets the ring test turn a position into a fraction.
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Blue Train")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "John Coltrane")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 120_000).build())
        // Speed 1 at the given position; the state decides whether the button reads play or pause.
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(state, position, 1f).build())
        // Registering the controller makes it one of the active sessions the widgets can find.
        shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
    }

    @Test
    fun showsTheTitleAndArtistOfThePlayingSession() {
        grantNotificationAccess()
        addPlayer(PlaybackState.STATE_PLAYING, 0)
        // createWidget renders the widget at once, so the view already reflects the session.
        val id = shadowOf(manager).createWidget(Music2::class.java, R.layout.widget_music_2)
        val view = shadowOf(manager).getViewFor(id)
        assertEquals("Blue Train", view.findViewById<TextView>(R.id.song_title).text.toString())
        assertEquals("John Coltrane", view.findViewById<TextView>(R.id.artist_name).text.toString())
        // A playing session shows Pause on the play button.
        assertEquals("Pause", view.findViewById<TextView>(R.id.play_pause_text).text.toString())
    }

    @Test
    fun chosenPlayerIsSavedAndItsWidgetUpdated() {
        grantNotificationAccess()
        val player = ComponentName("org.example.player", "org.example.player.Main")
        // A main activity in the APP_MUSIC category makes this package a candidate player for the
        // config list.
        shadowOf(context.packageManager).addActivityIfNotPresent(player)
        shadowOf(context.packageManager).addIntentFilterForActivity(player,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_MUSIC) })
        val id = shadowOf(manager).createWidget(Music1::class.java, R.layout.widget_music_1)

        val activity = Robolectric.buildActivity(MusicConfig::class.java,
            Intent(context, MusicConfig::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        // The status reads Granted because access was written above.
        assertEquals("Granted", activity.findViewById<TextView>(R.id.tv_permission_status).text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view_music_players)
        // A RecyclerView creates view holders only once it is measured and laid out, so this comes
        // before looking up position 1.
        list.measure(0, 0); list.layout(0, 0, 600, 600)
        // The click on position 1 is expected to select the registered package, as the saved value
        // below confirms.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        activity.findViewById<android.view.View>(R.id.btn_save_config).performClick()
        // Idling 500 ms runs the work the save queued before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        assertEquals("org.example.player", context.getSharedPreferences("MusicWidgetPrefs", Context.MODE_PRIVATE)
            .getString("selected_music_player", null))
        // The update broadcast is the last one addressed to the Music1 component.
        val update = shadowOf(context).broadcastIntents.last { it.component?.className == Music1::class.java.name }
        // That broadcast carries this widget's id and no other.
        assertEquals(id, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.single())
    }

    @Test
    fun progressRingStatesAndTheirTaps() {
        // No notification access: play opens MusicConfig.
        val id = shadowOf(manager).createWidget(Music1::class.java, R.layout.widget_music_1)
        shadowOf(manager).getViewFor(id).findViewById<android.view.View>(R.id.play_pause_button).performClick()
        assertEquals(MusicConfig::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)

        // Access but no player at all: play leads to the store.
        grantNotificationAccess()
        // onUpdate re-renders now that access is set.
        Music1().onUpdate(context, manager, intArrayOf(id))
        shadowOf(manager).getViewFor(id).findViewById<android.view.View>(R.id.play_pause_button).performClick()
        // With no session at all, the play button searches the store for a music player app.
        assertEquals("market://search?q=music player&c=apps", shadowOf(context).nextStartedActivity.dataString)

        // A paused session a quarter of the way in: the ring stands at 2500 of 10000.
        addPlayer(PlaybackState.STATE_PAUSED, 30_000)
        Music1().onUpdate(context, manager, intArrayOf(id))
        // 30000 of 120000 ms is a quarter, and on the ring's scale of 10000 that gives 2500.
        assertEquals(2500, shadowOf(manager).getViewFor(id).findViewById<ProgressBar>(R.id.circular_progress).progress)
    }

    @Test
    fun volumeButtonsStepAndMuteRestoresTheVolume() {
        val audio = context.getSystemService(AudioManager::class.java)
        // Starting at 5 leaves room to step up and lets mute restore a non-zero level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        fun press(button: String) = Music6().onReceive(context, Intent(context, Music6::class.java)
            .setAction("com.evviro.i.widgets.pack.ACTION_VOLUME_BUTTON6").putExtra("button", button))

        press("volume_up")
        // One up press raises the music stream by one step, from 5 to 6.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        press("mute")
        // Mute drops the stream to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        press("mute")
        // A second mute brings back the level held before muting, 6.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
