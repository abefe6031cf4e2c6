/*
 * Checks the IP tile's click handling by calling onReceive directly with the click action and a
 * widget id. Each click shows a confirmation toast and toggles a per-widget background flag, which
 * is read back through getBackgroundState.
 */
package com.evviro.i.widgets.pack.widgets.device

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A tap on a device tile re-reads its value and flips the highlight. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun tapRereadsTheAddressAndFlipsTheHighlight() {
        val manager = AppWidgetManager.getInstance(context)
        val id = shadowOf(manager).createWidget(DeviceIP::class.java, R.layout.widget_other_layout)
        // The action string must match the one the provider handles, and the id extra chooses
        // which widget's flag flips.
        val tap = Intent(context, DeviceIP::class.java).setAction("com.evviro.i.widgets.pack.ACTION_IP_WIDGET_CLICK")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        DeviceIP().onReceive(context, tap)
        assertEquals("IP Address Updated", ShadowToast.getTextOfLatestToast())
        // The first click turns the highlight on, and the second turns it off again.
        assertTrue(DeviceIP.getBackgroundState(context, id))
        DeviceIP().onReceive(context, tap)
        assertFalse(DeviceIP.getBackgroundState(context, id))
    }
}
