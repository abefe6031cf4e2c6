/*
 * Robolectric tests set a piece of system state through the framework shadows and place a settings
 * tile on the shadow AppWidgetManager. They then check the drawables the tile renders and the
 * activity or setting that a tap reaches. place returns the rendered view for a fresh widget. tap
 * clicks a view, then idles the main looper so broadcasts and redraws finish. torchOff runs after
 * every test, so a torch switched on does not carry into the next one.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.AlarmClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.AutorotatePermissionActivity
import com.evviro.i.widgets.pack.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Each tile draws the live system state and its tap reaches the screen or toggle it names. */
@RunWith(RobolectricTestRunner::class)
class SettingsTilesTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(app)

    @After
    fun torchOff() {
        FlashlightManager.setFlashlightState(app, false)
    }

    private fun place(provider: Class<out AppWidgetProvider>, layout: Int): View =
        shadowOf(manager).getViewFor(shadowOf(manager).createWidget(provider, layout))

    private fun tap(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The shadow records the resource id each drawable was created from, so images and backgrounds
     * are compared by id.
     */
    private fun image(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId
    private fun background(view: View, id: Int) = shadowOf(view.findViewById<View>(id).background).createdFromResId
    /**
     * status_line is a progress bar used as an on/off bar, at 100 when the state is on.
     */
    private fun progress(view: View) = view.findViewById<ProgressBar>(R.id.status_line).progress
    /**
     * The action of the next started activity, or null when nothing was started.
     */
    private fun startedAction() = shadowOf(app).nextStartedActivity?.action

    @Test
    fun wifiTileShowsOnAndOpensTheInternetPanel() {
        // With Wi-Fi enabled, the tile fills the status bar to 100 and picks the on icon.
        shadowOf(app.getSystemService(WifiManager::class.java)).setWifiState(WifiManager.WIFI_STATE_ENABLED)
        val view = place(Wifi1::class.java, R.layout.widget_global_settings_layout1)
        assertEquals(100, progress(view))
        assertEquals(R.drawable.ic_wifi_on, image(view, R.id.settings_icon))
        tap(view, R.id.widget_root)
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, startedAction())
    }

    @Test
    fun dataTilesFollowTheDataSwitch() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setDataEnabled(true)
        // Data2 draws its state on an ImageView, while Data4 draws it as a view background, so the
        // two are read with different helpers.
        assertEquals(R.drawable.widget_background_on, image(place(Data2::class.java, R.layout.widget_settings_global_layout3), R.id.widget_background))
        telephony.setDataEnabled(false)
        val view = place(Data4::class.java, R.layout.widget_settings_global_layout)
        assertEquals(R.drawable.widget_background, background(view, R.id.widget_container))
        tap(view, R.id.widget_container)
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, startedAction())
    }

    @Test
    fun airplaneTileShowsOnAndOpensAirplaneSettings() {
        // Airplane mode is read from the global setting, where 1 means on.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        val view = place(Airplane4::class.java, R.layout.widget_settings_global_layout)
        assertEquals(R.drawable.widget_background_on, background(view, R.id.widget_container))
        tap(view, R.id.widget_container)
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, startedAction())
    }

    @Test
    fun bluetoothTileShowsOnAndOpensBluetoothSettings() {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        // With the connect permission granted and the adapter enabled, the tile draws its on
        // background.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val view = place(Bluetooth2::class.java, R.layout.widget_settings_global_layout3)
        assertEquals(R.drawable.widget_background_on, image(view, R.id.widget_background))
        tap(view, R.id.widget_root)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, startedAction())
    }

    @Test
    fun hotspotTileShowsOffWithoutHiddenApisAndOpensTetherSettings() {
        // Nothing here sets a hotspot state, so the tile draws its off icon; the tap opens the
        // tether settings action.
        val view = place(Hotspot2::class.java, R.layout.widget_settings_global_layout3)
        assertEquals(R.drawable.ic_hotspot_off, image(view, R.id.widget_icon))
        tap(view, R.id.widget_root)
        assertEquals("android.settings.TETHER_SETTINGS", startedAction())
    }

    @Test
    fun locationTileShowsOn() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val view = place(Location1::class.java, R.layout.widget_global_settings_layout1)
        assertEquals(R.drawable.ic_location_on, image(view, R.id.settings_icon))
        tap(view, R.id.widget_root)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startedAction())
    }

    /** DND is on for every interruption filter except ALL. */
    @Test
    fun dndTilesCountEveryFilterButAllAsOn() {
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Each filter is checked on both DND2 and DND4, and only ALL gives the off background.
        for ((filter, on) in listOf(
            NotificationManager.INTERRUPTION_FILTER_ALL to false,
            NotificationManager.INTERRUPTION_FILTER_PRIORITY to true,
            NotificationManager.INTERRUPTION_FILTER_ALARMS to true,
            NotificationManager.INTERRUPTION_FILTER_NONE to true
        )) {
            notifications.setInterruptionFilter(filter)
            val expected = if (on) R.drawable.widget_background_on else R.drawable.widget_background
            assertEquals(expected, image(place(DND2::class.java, R.layout.widget_settings_global_layout3), R.id.widget_background))
            assertEquals(expected, background(place(DND4::class.java, R.layout.widget_settings_global_layout), R.id.widget_container))
        }
        tap(place(DND1::class.java, R.layout.widget_global_settings_layout1), R.id.widget_root)
        assertEquals("android.settings.ZEN_MODE_SETTINGS", startedAction())
    }

    @Test
    fun alarmTileShowsTheNextAlarmAndOpensTheAlarmList() {
        // An alarm clock set one hour ahead makes the tile draw as on; the registered resolve info
        // gives the show-alarms intent an activity to resolve to.
        val pending = PendingIntent.getBroadcast(app, 0, Intent("alarm"), PendingIntent.FLAG_IMMUTABLE)
        app.getSystemService(AlarmManager::class.java)
            .setAlarmClock(AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 3_600_000, null), pending)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(AlarmClock.ACTION_SHOW_ALARMS).addCategory(Intent.CATEGORY_DEFAULT),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "clock"; name = "Alarms" }
            }
        )
        val view = place(Alarm2::class.java, R.layout.widget_settings_global_layout3)
        assertEquals(R.drawable.widget_background_on, image(view, R.id.widget_background))
        tap(view, R.id.widget_root)
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, startedAction())
    }

    /** Without WRITE_SETTINGS the tap asks for it and later opens the permission check; with it, it flips the setting. */
    @Test
    fun autoRotateAsksForWriteSettingsThenFlipsTheSetting() {
        val appOps = shadowOf(app.getSystemService(android.app.AppOpsManager::class.java))
        // MODE_ERRORED denies WRITE_SETTINGS, so the toggle first sends the user to the manage
        // write settings screen.
        appOps.setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, android.app.AppOpsManager.MODE_ERRORED)
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        AutoRotateManager.toggleAutoRotate(app)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, startedAction())
        // After five seconds of looper time, the permission-check activity is started.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertEquals(AutorotatePermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // With the op allowed, creating the permission activity flips rotation from 0 to 1 and
        // shows a toast.
        appOps.setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, android.app.AppOpsManager.MODE_ALLOWED)
        org.robolectric.Robolectric.buildActivity(AutorotatePermissionActivity::class.java).create()
        assertEquals(1, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
        assertEquals("Auto rotate enabled", ShadowToast.getTextOfLatestToast())
    }

    /** Ringer cycle: normal and silent go to vibrate, vibrate goes back to normal. */
    @Test
    fun ringerTilesCycleBetweenNormalAndVibrate() {
        val audio = app.getSystemService(AudioManager::class.java)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        val view = place(Vibrate2::class.java, R.layout.widget_settings_global_layout3)
        tap(view, R.id.widget_root)
        // From normal the tap goes to vibrate, and the Vibrate2 tile redraws as on.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        assertEquals("Sound mode set to Vibrate", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.widget_background_on, image(view, R.id.widget_background))
        // From vibrate, a tap on Sound4 goes back to normal.
        tap(place(Sound4::class.java, R.layout.widget_settings_global_layout), R.id.widget_container)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        // From silent, a tap on Vibrate4 goes to vibrate.
        tap(place(Vibrate4::class.java, R.layout.widget_settings_global_layout), R.id.widget_container)
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
    }

    /** Silent needs notification-policy access; without it the user is sent to grant it. */
    @Test
    fun alertSliderSetsSilentOnlyWithPolicyAccess() {
        val audio = app.getSystemService(AudioManager::class.java)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val view = place(AlertSlider1::class.java, R.layout.settings_alert_slider1)

        // Without policy access the ringer stays normal and the policy access settings open
        // instead.
        notifications.setNotificationPolicyAccessGranted(false)
        tap(view, R.id.silent_button)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, startedAction())

        notifications.setNotificationPolicyAccessGranted(true)
        tap(view, R.id.silent_button)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.silent_icon).visibility)
        // The active icon keeps room inside its circle.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 600, 300)
        assertTrue(view.findViewById<View>(R.id.silent_icon).width > 0)
    }

    @Test
    fun torchTapSwitchesTheCameraTorch() {
        // The flash feature plus one camera, id 0, that reports a flash lets the torch be
        // switched.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val camera = app.getSystemService(CameraManager::class.java)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(camera).addCamera("0", characteristics)

        // The last Light2 going leaves the torch on while a Light1 stays.
        place(Light1::class.java, R.layout.widget_global_settings_layout1)
        FlashlightManager.setFlashlightState(app, true)
        Light2().onDisabled(app)
        assertTrue(shadowOf(camera).getTorchMode("0"))
        // The torch is switched off again, so the Light4 tap below starts from off.
        FlashlightManager.setFlashlightState(app, false)

        val view = place(Light4::class.java, R.layout.widget_settings_global_layout)
        // Tapping Light4 turns the torch on; the Torch widget placed afterwards draws its on
        // image, and tapping it turns the torch off.
        tap(view, R.id.widget_container)
        assertTrue(shadowOf(camera).getTorchMode("0"))
        assertEquals(R.drawable.ic_torch_on, image(view, R.id.settings_icon))
        val torch = place(Torch::class.java, R.layout.widget_torch)
        assertEquals(R.drawable.widget_flashlight_quote_on, image(torch, R.id.img_torch))
        tap(torch, R.id.img_torch)
        assertFalse(shadowOf(camera).getTorchMode("0"))
        assertEquals(R.drawable.widget_flashlight_quote_off, image(torch, R.id.img_torch))
    }

    @Test
    fun darkModeTileShowsNightModeAndOpensDisplaySettings() {
        // The +night qualifier puts the configuration in night mode, which the tile shows as on.
        RuntimeEnvironment.setQualifiers("+night")
        val view = place(DarkMode4::class.java, R.layout.widget_settings_global_layout)
        assertEquals(R.drawable.widget_background_on, background(view, R.id.widget_container))
        assertEquals(R.drawable.ic_dark_mode_on, image(view, R.id.settings_icon))
        tap(view, R.id.widget_container)
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, startedAction())
    }
}
