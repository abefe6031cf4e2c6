/*
 * Runs the battery widgets under Robolectric. A sticky ACTION_BATTERY_CHANGED broadcast sets the
 * phone's level, a widget is placed through the shadow AppWidgetManager, and its host views are
 * read back for progress, tint, visibility and the activity a tap starts. Later readings arrive as
 * BATTERY_UPDATE intents handed straight to a fresh provider's onReceive, and these win over the
 * sticky value. Battery13's time-left helpers are reached by reflection. The last test follows the
 * service chain: placing Battery11 starts WidgetKeepAliveService, which starts
 * BatteryMonitorService, which sends each new phone reading on as a BATTERY_UPDATE broadcast.
 */
package com.evviro.i.widgets.pack.widgets.battery

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.BatteryMonitorService
import com.evviro.i.widgets.pack.BluetoothPermissionDialog
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.WidgetKeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryWidgetsTest {

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * One manager for the whole test, so widgets placed here and views read later belong to the
     * same shadow host.
     */
    private val awm = AppWidgetManager.getInstance(ctx)

    /**
     * The scale is fixed at 100, so the level is the percentage. The broadcast is sticky, so a
     * widget placed afterwards can still read it.
     */
    private fun phoneBattery(level: Int, status: Int) {
        ctx.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
        )
        // Idling the main looper lets any registered receivers run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Carries no component and is never broadcast; tests pass it by hand to a provider's
     * onReceive.
     */
    private fun batteryUpdate(percentage: Int, status: String) = Intent("com.evviro.i.widgets.pack.BATTERY_UPDATE")
        .putExtra("battery_percentage", percentage).putExtra("battery_status", status)

    private fun place(provider: Class<out AppWidgetProvider>, layout: Int) = shadowOf(awm).createWidget(provider, layout)

    /**
     * Looks the view up in the host's current view for the widget, so a call made after an update
     * sees the redrawn views.
     */
    private fun <T : View> view(id: Int, viewId: Int): T = shadowOf(awm).getViewFor(id).findViewById(viewId)

    /**
     * Takes the first declared method with that name on the exact class, ignoring overloads and
     * superclasses. The method is made accessible so private helpers can be called, and boxed Int
     * arguments are unboxed by reflection for primitive parameters.
     */
    private fun Any.call(name: String, vararg args: Any): Any? =
        javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(this, *args)

    @Test
    fun `Battery1 shows the phone level, then the level of a battery update`() {
        // Sent before placing so the first draw already has a reading.
        phoneBattery(42, BatteryManager.BATTERY_STATUS_CHARGING)
        val id = place(Battery1::class.java, R.layout.battery1_layout)
        assertEquals(42, view<ProgressBar>(id, R.id.circular_progress).progress)

        // A new provider instance is enough, since the redraw goes through the shared manager by
        // widget id. The sticky value stays 42, yet the bar shows 7.
        Battery1().onReceive(ctx, batteryUpdate(7, "discharging"))
        assertEquals(7, view<ProgressBar>(id, R.id.circular_progress).progress)
    }

    @Test
    fun `Rules - icon colour bands, the charge icon, and the taps`() {
        val id = place(Battery1::class.java, R.layout.battery1_layout)
        // Each boundary is checked from both sides: above 50 uses the text colour, 21 to 50 the
        // accent, and 20 and below red. The tint is compared as a SRC_ATOP colour filter by value.
        for ((level, colour) in listOf(
            51 to R.color.widget_text, 50 to R.color.widget_accent,
            21 to R.color.widget_accent, 20 to android.R.color.holo_red_light
        )) {
            Battery1().onReceive(ctx, batteryUpdate(level, "discharging"))
            assertEquals(
                "level $level", PorterDuffColorFilter(ctx.getColor(colour), PorterDuff.Mode.SRC_ATOP),
                view<ImageView>(id, R.id.device_icon).colorFilter
            )
        }

        // "discharging" contains "charging": the charge icon shows only while charging.
        val bar = place(Battery8::class.java, R.layout.battery8_layout)
        for ((status, visibility) in listOf("charging" to View.VISIBLE, "discharging" to View.GONE)) {
            // The level stays at 60, so only the status decides the icon.
            Battery8().onReceive(ctx, batteryUpdate(60, status))
            assertEquals(status, visibility, view<View>(bar, R.id.charge_icon).visibility)
        }

        // Battery2 opens the power usage summary straight from its pending intent. Battery3
        // instead sends itself a click broadcast, and its onReceive starts battery saver settings.
        phoneBattery(42, BatteryManager.BATTERY_STATUS_CHARGING)
        view<View>(place(Battery2::class.java, R.layout.battery2_layout), R.id.widget_root).performClick()
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(ctx).nextStartedActivity.action)
        Battery3().onReceive(ctx, Intent(ctx, Battery3::class.java).setAction("com.evviro.i.widgets.pack.ACTION_BATTERY_GLASS_WIDGET_CLICK"))
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(ctx).nextStartedActivity.action)
    }

    @Test
    fun `Battery13 estimates the time left from charge counter and current`() {
        val batteryManager = ctx.getSystemService(BatteryManager::class.java)
        // Charge counter 2,000,000 µAh with current -500,000 µA (negative while discharging):
        // 2,000,000 / 500,000 = 4 h = 14,400 s, the value asserted below.
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_000_000)
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500_000)
        phoneBattery(42, BatteryManager.BATTERY_STATUS_DISCHARGING)
        val id = place(Battery13::class.java, R.layout.battery13_layout)
        assertEquals(42, view<ProgressBar>(id, R.id.battery_progress).progress)

        val widget = Battery13()
        // The assertion expects 14,400, so the current's sign is dropped.
        assertEquals(14_400, widget.call("computeDischargeTimeRemainingSeconds", batteryManager))
        assertEquals("4 hrs remaining", widget.call("formatTimeRemaining", 14_400, false))
    }

    @Test
    fun `Rules - time left is whole minutes, at least one, and reads left while charging`() {
        val widget = Battery13()
        // 5,430 s is 90.5 minutes. Only whole minutes are shown, so it reads as 1 hr 30 mins.
        assertEquals("1 hr 30 mins remaining", widget.call("formatTimeRemaining", 5_430, false))
        // Passing true (charging) turns "remaining" into "left"; 7,200 s is exactly 2 hrs with no
        // minutes part.
        assertEquals("2 hrs left", widget.call("formatTimeRemaining", 7_200, true))
        // Thirty seconds rounds down to zero minutes and is raised to the one-minute floor.
        assertEquals("1 min remaining", widget.call("formatTimeRemaining", 30, false))
    }

    @Test
    fun `Battery15 shows the phone ring alone, and its tap asks for Bluetooth access until granted`() {
        phoneBattery(42, BatteryManager.BATTERY_STATUS_CHARGING)
        // With no Bluetooth grant the earbuds part stays hidden, and only the phone ring is
        // filled.
        val id = place(Battery15::class.java, R.layout.widget_battery15)
        assertEquals(42, view<ProgressBar>(id, R.id.mobile_circular_progress).progress)
        assertEquals(View.GONE, view<View>(id, R.id.earbuds_container).visibility)
        view<View>(id, R.id.battery_group).performClick()
        assertEquals(BluetoothPermissionDialog::class.java.name, shadowOf(ctx).nextStartedActivity.component?.className)

        // The grant alone does not change the tap. onUpdate has to rebuild the views before the
        // same click opens Bluetooth settings.
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        Battery15().onUpdate(ctx, awm, intArrayOf(id))
        view<View>(id, R.id.battery_group).performClick()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(ctx).nextStartedActivity.action)
    }

    @Test
    fun `The services pass each new phone level on to the widgets as BATTERY_UPDATE`() {
        phoneBattery(42, BatteryManager.BATTERY_STATUS_CHARGING)
        val id = place(Battery11::class.java, R.layout.battery11_layout)
        // Placing the widget alone is enough to start the keep-alive service.
        assertEquals(WidgetKeepAliveService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)

        // Cleared so the next check sees only the service that the keep-alive service itself
        // starts.
        shadowOf(ctx).clearStartedServices()
        val keepAlive = Robolectric.buildService(WidgetKeepAliveService::class.java).create().startCommand(0, 1).get()
        // A foreground notification must be posted by onStartCommand.
        assertNotNull(shadowOf(keepAlive).lastForegroundNotification)
        assertEquals(BatteryMonitorService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)

        // Created after the phone reads 42, yet 42 is the first forwarded update, so the current
        // sticky value is passed on when the service starts.
        Robolectric.buildService(BatteryMonitorService::class.java).create()
        phoneBattery(43, BatteryManager.BATTERY_STATUS_DISCHARGING)
        // Sent twice on purpose: the list below holds 43 once, so an unchanged reading is not
        // forwarded again.
        phoneBattery(43, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertEquals(43, view<ProgressBar>(id, R.id.progress_bar).progress)
        val updates = shadowOf(ctx).broadcastIntents.filter { it.action == "com.evviro.i.widgets.pack.BATTERY_UPDATE" }
        assertEquals(listOf("42 charging", "43 discharging"), updates.map {
            "${it.getIntExtra("battery_percentage", -1)} ${it.getStringExtra("battery_status")}"
        })
    }
}
