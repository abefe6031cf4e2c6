/*
 * Tests the compass widgets and CompassSensorService. A toggle intent marks a widget active in
 * BaseCompassWidget's prefs under active_<type>_<id>. The toggle also starts the service, and the
 * service reads the rotation-vector sensor and turns the active dials. Static updateWidgets pushes
 * a heading to the views: a heading of h gives a dial rotation of -h. Views are posted on the main
 * looper, so tests idle it before reading the dial. The service clears every active flag and stops
 * itself once the screen is off, and CompassServiceWorker only has to start that service.
 */
package com.evviro.i.widgets.pack.widgets.compass

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.PowerManager
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.CompassSensorService
import com.evviro.i.widgets.pack.workers.CompassServiceWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sin

/** The compass widgets and the sensor service that turns their dials. */
@RunWith(RobolectricTestRunner::class)
class CompassTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * Keys follow active_<widget type>_<widget id>. A key is enough on its own, as the screen-off
     * test shows with id 7 and no placed widget.
     */
    private val prefs = context.getSharedPreferences(BaseCompassWidget.PREFS_NAME, Context.MODE_PRIVATE)
    private val looper = shadowOf(Looper.getMainLooper())

    private fun dial(id: Int) = shadowOf(manager).getViewFor(id).findViewById<View>(R.id.compass_dial)

    /** A rotation-vector reading for a heading: a turn about the vertical axis. */
    private fun heading(sensor: Sensor, degrees: Double) = Math.toRadians(-degrees).let {
        // A unit quaternion (x, y, z, w) for a turn of -degrees about z. For 90° the angle is
        // -π/2, so z ≈ -0.7071 and w ≈ 0.7071.
        SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, 0f, sin(it / 2).toFloat(), cos(it / 2).toFloat())).build()
    }

    @Test
    fun tapTurnsTheCompassOnAndStartsTheService() {
        val id = shadowOf(manager).createWidget(Compass1::class.java, R.layout.compass1_layout)
        // The widget type extra names the class, and it becomes part of the pref key checked next.
        Compass1().onReceive(context, Intent(context, Compass1::class.java).setAction(BaseCompassWidget.ACTION_TOGGLE_COMPASS)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("widget_type", "Compass1"))
        assertTrue(prefs.getBoolean("active_Compass1_$id", false))
        assertEquals(CompassSensorService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        Compass1.updateWidgets(context, 90f, true)
        // A heading of 90 turns the dial to -90.
        assertEquals(-90f, dial(id).rotation, 0.01f)
    }

    @Test
    fun dialKeepsItsTurnAfterATinyChange() {
        val id = shadowOf(manager).createWidget(Compass1::class.java, R.layout.compass1_layout)
        Compass1.updateWidgets(context, 90f, true)
        // A 0.2° change: the views kept by the host must still hold -90, within 0.01, so -90.2
        // would fail.
        Compass1.updateWidgets(context, 90.2f, true)
        // The host rebuilds the widget from the last views it was sent.
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id)
        assertEquals(-90f, dial(id).rotation, 0.01f)
    }

    @Test
    fun serviceTurnsActiveDialsWithSmoothedHeadings() {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // Added before the service is created, so the service finds a rotation-vector sensor.
        shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(sensor)
        val id = shadowOf(manager).createWidget(Compass2::class.java, R.layout.compass2_layout)
        // apply() is visible to reads in this process at once, so the service sees the flag on
        // start.
        prefs.edit().putBoolean("active_Compass2_$id", true).apply()
        val service = Robolectric.buildService(CompassSensorService::class.java).create().startCommand(0, 1).get()

        service.onSensorChanged(heading(sensor, 90.0))
        // The dial update is posted, so the looper runs it before the check.
        looper.idleFor(Duration.ofMillis(16))
        assertEquals(-90f, dial(id).rotation, 0.01f)
        // The next reading moves the needle 0.4 of the way: 90 + 0.4 * 90. The service keeps 60 ms
        // between readings by the wall clock, which Robolectric's looper clock does not move.
        Thread.sleep(70)
        service.onSensorChanged(heading(sensor, 180.0))
        looper.idleFor(Duration.ofMillis(16))
        assertEquals(-126f, dial(id).rotation, 0.01f)
    }

    @Test
    fun serviceTurnsEveryCompassOffAndStopsWhenTheScreenGoesOff() {
        prefs.edit().putBoolean("active_Compass3_7", true).apply()
        shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val service = Robolectric.buildService(CompassSensorService::class.java).create().startCommand(0, 1).get()
        // The screen is on, so six seconds pass with the service still running.
        looper.idleFor(Duration.ofSeconds(6))
        assertFalse(shadowOf(service).isStoppedBySelf)
        // The next six seconds must clear every active flag and make the service stop itself.
        shadowOf(context.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        looper.idleFor(Duration.ofSeconds(6))
        assertFalse(prefs.getBoolean("active_Compass3_7", true))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun workerStartsTheService() {
        // WorkManager's own testing artifact is not served here, so the parameters are built directly.
        val parameters = WorkerParameters::class.java.constructors.single().newInstance(UUID.randomUUID(), Data.EMPTY,
            emptyList<String>(), WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null, null) as WorkerParameters
        // doWork reports success and starts the service directly.
        assertEquals(ListenableWorker.Result.success(), CompassServiceWorker(context, parameters).doWork())
        assertEquals(CompassSensorService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
    }
}
