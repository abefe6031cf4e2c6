/*
 * Tests the pedometer and water widgets and the pieces around them. Steps reach the widgets as an
 * int extra on a broadcast, and PedometerService turns step-counter readings into a daily count. A
 * config dialog sets the daily target, and MainActivity requests the activity permission.
 * Pedometer state lives in one shared preferences file, read through prefs; water has its own
 * file, keyed by widget id. Progress is read from the rendered ProgressBar, so each check shows
 * how a count maps to a percentage.
 */
package com.evviro.i.widgets.pack.widgets.health

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.MainActivity
import com.evviro.i.widgets.pack.PedometerConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.PedometerService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor

/** The step counter and water widgets. */
@RunWith(RobolectricTestRunner::class)
class HealthWidgetTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * The file shared by the pedometer widgets and the service; tests write and read it directly.
     */
    private val prefs = context.getSharedPreferences(BasePedometerWidget.PREFS_NAME, Context.MODE_PRIVATE)

    private fun progress(id: Int, bar: Int) = shadowOf(manager).getViewFor(id).findViewById<ProgressBar>(bar).progress

    @Test
    fun stepsBroadcastShowsProgressTowardTheDefaultTarget() {
        val id = shadowOf(manager).createWidget(Pedometer1::class.java, R.layout.pedometer1_layout)
        // No action is set, and the steps extra alone updates the view.
        Pedometer1().onReceive(context, Intent(context, Pedometer1::class.java).putExtra("steps", 2500))
        // 2500 steps show 25, so the default target works out to 10000 steps.
        assertEquals(25, progress(id, R.id.progress_bar))
    }

    @Test
    fun eachTapAddsAGlassUntilTheGoalAndFiveMoreReset() {
        val id = shadowOf(manager).createWidget(Water1::class.java, R.layout.water1_layout)
        val water = context.getSharedPreferences(BaseWaterWidget.WIDGET_PREFS, Context.MODE_PRIVATE)
        // Each click is followed by draining the main looper, so any work it queued runs before
        // the next click.
        fun tap(times: Int) = repeat(times) {
            shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widget_root).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        tap(2)
        // Two glasses store 750, so one glass is 375, and 25 percent means a goal of 3000.
        assertEquals(750, water.getInt("water_amount_$id", -1))
        assertEquals(25, progress(id, R.id.progress_bar))
        tap(6)
        // Eight glasses reach 3000 and fill the bar.
        assertEquals(3000, water.getInt("water_amount_$id", -1))
        assertEquals(100, progress(id, R.id.progress_bar))
        tap(4)
        // The next four taps leave the amount capped at 3000.
        assertEquals(3000, water.getInt("water_amount_$id", -1))
        tap(1)
        // The fifth tap past the goal, the thirteenth in all, resets the amount to 0.
        assertEquals(0, water.getInt("water_amount_$id", -1))
        assertEquals(0, progress(id, R.id.progress_bar))
    }

    @Test
    fun dayChangeResetsTheCountAndTheConfiguredTargetSetsProgress() {
        val id = shadowOf(manager).createWidget(Pedometer4::class.java, R.layout.pedometer4_layout)
        // A stored count with a reset date in the past sets up a new day.
        prefs.edit().putFloat(BasePedometerWidget.STEPS_COUNT_KEY, 8000f).putString("LastResetDate_STR", "2000-01-01").apply()
        // Any broadcast, even one with an unknown action, runs the day check and zeroes the count.
        Pedometer4().onReceive(context, Intent(context, Pedometer4::class.java).setAction("other"))
        assertEquals(0f, prefs.getFloat(BasePedometerWidget.STEPS_COUNT_KEY, -1f))

        Robolectric.buildActivity(PedometerConfigActivity::class.java).setup()
        // On setup, the config activity opens a dialog whose view is the target's EditText; typing
        // 5000 and pressing the positive button saves it.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("5000")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(5000, prefs.getInt(BasePedometerWidget.DAILY_TARGET_KEY, 0))
        Pedometer4().onReceive(context, Intent(context, Pedometer4::class.java).putExtra("steps", 2500))
        // With the target at 5000, 2500 steps now read 50.
        assertEquals(50, progress(id, R.id.steps_progress))
    }

    @Test
    fun serviceCountsFromItsBaselineAndStartsAgainEachDay() {
        val sensorManager = context.getSystemService(SensorManager::class.java)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensorManager).addSensor(sensor)
        val service = Robolectric.buildService(PedometerService::class.java).create().get()
        fun reading(total: Float) = service.onSensorChanged(SensorEventBuilder.newBuilder(sensor, floatArrayOf(total)).build())

        // The first reading becomes the baseline, so 1000 followed by 1500 counts 500 steps.
        reading(1000f)
        reading(1500f)
        assertEquals(500f, prefs.getFloat(BasePedometerWidget.STEPS_COUNT_KEY, -1f))
        // The service also broadcasts the count as the steps extra.
        assertEquals(500, shadowOf(context).broadcastIntents.last().getIntExtra("steps", -1))
        // Moving the baseline date into the past makes the next reading start a new day.
        prefs.edit().putString("InitialStepsDate", "2000-01-01").apply()
        reading(1600f)
        // 1600 becomes the new baseline, and the count drops to 0.
        assertEquals(0f, prefs.getFloat(BasePedometerWidget.STEPS_COUNT_KEY, -1f))
    }

    @Test
    fun grantingThePermissionThroughMainActivityStartsTheService() {
        shadowOf(manager).createWidget(Pedometer1::class.java, R.layout.pedometer1_layout)
        // This action does not start the service; it starts an activity that names the needed
        // permission in the permission extra.
        Pedometer1().onReceive(context, Intent(context, Pedometer1::class.java).setAction("com.evviro.i.widgets.pack.START_PEDOMETER_SERVICE"))
        val request = shadowOf(context).nextStartedActivity
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, request.getStringExtra("permission"))

        val activity = Robolectric.buildActivity(MainActivity::class.java, request).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        // MainActivity requests exactly that one permission.
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, asked.requestedPermissions.single())
        // The permission is granted before the callback, so any permission check the callback
        // makes passes.
        shadowOf(context).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Idling runs anything the callback queued on the main looper before the started service
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(PedometerService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
    }
}
