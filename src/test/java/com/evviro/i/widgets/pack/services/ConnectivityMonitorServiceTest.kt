/*
 * Starts ConnectivityMonitorService through Robolectric and checks that system broadcasts and its
 * own polling turn into ACTION_APPWIDGET_UPDATE broadcasts to the matching settings tile provider.
 * Updates are counted from the app's broadcast log, which is never cleared, so each test takes a
 * baseline after the service starts and compares the change. A Wi-Fi update comes only on a full
 * enabled/disabled flip or on the 10 second poll. Changes seen while the screen is off wait for
 * ACTION_SCREEN_ON. With no settings widgets placed, the service stops itself.
 */
package com.evviro.i.widgets.pack.services

import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.settings.Sound2
import com.evviro.i.widgets.pack.widgets.settings.Wifi2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The foreground monitor turns system changes into updates of the tiles that show them. */
@RunWith(RobolectricTestRunner::class)
class ConnectivityMonitorServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val wifi = shadowOf(app.getSystemService(WifiManager::class.java))

    /**
     * The keyguard is always unlocked, so only the interactive flag differs between screen-on and
     * screen-off cases.
     */
    private fun screen(on: Boolean) {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(on)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
    }

    /**
     * Runs create() and then one startCommand with flags 0 and start id 1, and returns the service
     * so its foreground notification and self-stop flag can be read.
     */
    private fun startService() = Robolectric.buildService(ConnectivityMonitorService::class.java).create().startCommand(0, 1).get()

    /**
     * idle() runs the registered receiver on the main looper before the caller counts updates.
     */
    private fun wifiBroadcast(state: Int) {
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts every update broadcast so far aimed at the given provider class, including ones sent
     * during setup.
     */
    private fun updatesFor(provider: Class<*>) = shadowOf(app).broadcastIntents.count {
        it.component?.className == provider.name && it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE
    }

    @Test
    fun wifiFlipUpdatesWifiTilesFromTheForegroundService() {
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(Wifi2::class.java, R.layout.widget_settings_global_layout3)
        screen(on = true)
        // Wi-Fi starts enabled, so the later DISABLED broadcast is a full flip away from the state
        // the service first sees.
        wifi.setWifiState(WifiManager.WIFI_STATE_ENABLED)
        val service = startService()
        assertEquals(
            "Keeping Widgets Alive",
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)
        )
        val before = updatesFor(Wifi2::class.java)

        // Only a full ENABLED <-> DISABLED flip counts; the transition in between sends nothing.
        wifiBroadcast(WifiManager.WIFI_STATE_DISABLING)
        assertEquals(before, updatesFor(Wifi2::class.java))
        // The shadow state is set before the broadcast, so the manager state and the broadcast
        // extra agree when the service reads them.
        wifi.setWifiState(WifiManager.WIFI_STATE_DISABLED)
        wifiBroadcast(WifiManager.WIFI_STATE_DISABLED)
        assertEquals(before + 1, updatesFor(Wifi2::class.java))

        // The 10 s poll sees the radio back on without a broadcast.
        wifi.setWifiState(WifiManager.WIFI_STATE_ENABLED)
        // No broadcast is sent here; only the poll after 10 s can see the radio back on, and
        // because a Wifi2 tile exists the service keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS)
        assertEquals(before + 2, updatesFor(Wifi2::class.java))
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun changesWhileTheScreenIsOffWaitForScreenOn() {
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(Sound2::class.java, R.layout.widget_settings_global_layout3)
        val audio = app.getSystemService(AudioManager::class.java)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        screen(on = false)
        startService()
        val before = updatesFor(Sound2::class.java)

        // The ringer changes while the screen is off: the broadcast reaches the service but must
        // not produce an update yet.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        app.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, updatesFor(Sound2::class.java))

        // The screen becomes interactive before SCREEN_ON is sent, so the held ringer change comes
        // out as exactly one update.
        screen(on = true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before + 1, updatesFor(Sound2::class.java))
    }

    @Test
    fun stopsItselfWithoutSettingsWidgets() {
        screen(on = true)
        // No tile is placed in this test, so the service stops itself as soon as it is started.
        assertTrue(shadowOf(startService()).isStoppedBySelf)
    }
}
