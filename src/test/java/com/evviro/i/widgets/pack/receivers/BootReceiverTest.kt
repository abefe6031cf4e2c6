/*
 * Calls BootReceiver with ACTION_BOOT_COMPLETED and checks what it sends, using Robolectric's
 * shadow AppWidgetManager to place tiles. With no settings tiles placed, it sends no broadcast and
 * starts no service. Once Wifi2 tiles exist, it sends one update addressed to Wifi2 that carries
 * every placed id, and it starts ConnectivityMonitorService. The second test shows that Sound2 and
 * Data2 tiles also start the monitor.
 */
package com.evviro.i.widgets.pack.receivers

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.widgets.settings.Data2
import com.evviro.i.widgets.pack.widgets.settings.Sound2
import com.evviro.i.widgets.pack.widgets.settings.Wifi2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** After a reboot each placed settings tile gets its own update and the monitor starts. */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun bootUpdatesPlacedTilesAndStartsTheMonitor() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // No tile is placed yet, so both shadow queues must still be empty after the receiver
        // runs.
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        assertNull(shadowOf(app).nextStartedService)

        // Two ids on the same provider; the assertions below expect one update broadcast for both,
        // not one per id.
        val ids = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(Wifi2::class.java, R.layout.widget_settings_global_layout3, 2)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // single() fails if more than one broadcast went out, so a second update for the same
        // provider would break the test.
        val update = shadowOf(app).broadcastIntents.single()
        assertEquals(Wifi2::class.java.name, update.component?.className)
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.action)
        assertArrayEquals(ids, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
        assertEquals(ConnectivityMonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun bootStartsTheMonitorForDataAndSoundTiles() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        widgets.createWidget(Sound2::class.java, R.layout.widget_settings_global_layout3)
        widgets.createWidget(Data2::class.java, R.layout.widget_settings_global_layout3)
        // Clearing the started-service queue first means the next check sees only a service
        // started by this receiver call, not one left over from widget creation.
        shadowOf(app).clearStartedServices()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(ConnectivityMonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
