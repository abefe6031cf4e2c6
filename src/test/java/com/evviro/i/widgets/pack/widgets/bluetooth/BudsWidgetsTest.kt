/*
 * Tests the Buds1 earbud widget. Status reaches it as an explicit ACTION_UPDATE_BUDS_STATUS
 * intent, and it stores the status in WidgetBudsPrefs under keys ending in the widget id. It then
 * draws the name and levels into the subtext view. A size change redraws from those prefs, and
 * deletion removes them. Without BLUETOOTH_CONNECT a tap launches BluetoothPermissionDialog
 * instead. Once the grant exists, the dialog finishes and broadcasts PERMISSION_GRANTED to Buds1.
 */
package com.evviro.i.widgets.pack.widgets.bluetooth

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.BluetoothPermissionDialog
import com.evviro.i.widgets.pack.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BudsWidgetsTest {

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val awm = AppWidgetManager.getInstance(ctx)
    /**
     * Same file the widget writes, so tests can check stored keys such as battery_<id> directly.
     */
    private val prefs = ctx.getSharedPreferences("WidgetBudsPrefs", Context.MODE_PRIVATE)

    /**
     * Addressed to Buds1, with the connection flag, the overall level and the device name as
     * extras.
     */
    private fun status(connected: Boolean, level: Int, name: String) = Intent(ctx, Buds1::class.java)
        .setAction("com.evviro.i.widgets.pack.ACTION_UPDATE_BUDS_STATUS")
        .putExtra("extra_connected", connected).putExtra("extra_battery_level", level).putExtra("extra_device_name", name)

    private fun subtext(id: Int) = shadowOf(awm).getViewFor(id).findViewById<TextView>(R.id.subtext).text.toString()

    @Test
    fun `Buds1 shows and keeps the earbud status pushed to it`() {
        val id = shadowOf(awm).createWidget(Buds1::class.java, R.layout.buds1_layout)
        Buds1().onReceive(ctx, status(true, 55, "Pods"))
        // The level is stored per widget as well as drawn; the default of -1 marks a missing key.
        assertEquals(55, prefs.getInt("battery_$id", -1))
        // The name and the overall level sit on two lines.
        assertEquals("Pods\n55%", subtext(id))
    }

    @Test
    fun `Rules - side levels win, a resize redraws from prefs, deletion clears them`() {
        val id = shadowOf(awm).createWidget(Buds1::class.java, R.layout.buds1_layout)
        // Left and right levels replace the overall 60 in the text.
        Buds1().onReceive(ctx, status(true, 60, "Pods").putExtra("extra_battery_left", 80).putExtra("extra_battery_right", 75))
        assertEquals("Pods\nL 80% • R 75%", subtext(id))

        // This options change carries no status, so an unchanged text shows that the redraw read
        // the stored levels back.
        awm.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200) })
        assertEquals("Pods\nL 80% • R 75%", subtext(id))

        Buds1().onDeleted(ctx, intArrayOf(id))
        // Both the overall key and the per-side key for this id must be gone.
        assertFalse(prefs.contains("battery_$id") || prefs.contains("battery_left_$id"))
    }

    @Test
    fun `Without Bluetooth access a tap opens the dialog, which refreshes the widgets after a grant`() {
        val id = shadowOf(awm).createWidget(Buds1::class.java, R.layout.buds1_layout)
        // The extra key "appWidgetId" is the value of AppWidgetManager.EXTRA_APPWIDGET_ID. No
        // permission has been granted yet, so the tap starts the dialog.
        Buds1().onReceive(
            ctx, Intent(ctx, Buds1::class.java).setAction("com.evviro.i.widgets.pack.ACTION_TAP_TO_REFRESH").putExtra("appWidgetId", id)
        )
        val dialog = shadowOf(ctx).nextStartedActivity
        assertEquals(BluetoothPermissionDialog::class.java.name, dialog.component?.className)

        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The dialog is built from the very intent the widget started. With the grant already in
        // place, onCreate finishes it at once and sends an explicit PERMISSION_GRANTED to Buds1.
        assertTrue(Robolectric.buildActivity(BluetoothPermissionDialog::class.java, dialog).create().get().isFinishing)
        assertTrue(shadowOf(ctx).broadcastIntents.any {
            it.action == "com.evviro.i.widgets.pack.PERMISSION_GRANTED" && it.component?.className == Buds1::class.java.name
        })
    }
}
