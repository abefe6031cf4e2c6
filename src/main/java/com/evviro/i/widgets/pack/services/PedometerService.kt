package com.evviro.i.widgets.pack.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.health.BasePedometerWidget
import com.evviro.i.widgets.pack.widgets.health.Pedometer1
import com.evviro.i.widgets.pack.widgets.health.Pedometer2
import com.evviro.i.widgets.pack.widgets.health.Pedometer3
import com.evviro.i.widgets.pack.widgets.health.Pedometer4
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Counts today's steps with the step-counter sensor and pushes the count to the pedometer widgets
 * as a "steps" broadcast. The sensor counts since boot, so today's steps are its value minus a
 * baseline kept in PedometerPrefs under InitialSteps (-1 = not set yet).
 */
class PedometerService : Service(), SensorEventListener {

    companion object {
        private const val TAG = "PedometerService"
        private const val INITIAL_STEPS_KEY = "InitialSteps"
        // The day the baseline belongs to; the widgets keep their own reset date apart.
        private const val BASELINE_DATE_KEY = "InitialStepsDate"
        private const val CHANNEL_ID = "pedometer_service_channel"
        private const val NOTIFICATION_ID = 1002
    }

    private lateinit var sensorManager: SensorManager
    private var stepSensor: Sensor? = null

    override fun onCreate() {
        super.onCreate()
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        stepSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
            ?: Log.e(TAG, "No step counter sensor on this device")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getBooleanExtra("start_as_foreground", false) == true) startAsForeground()
        return START_STICKY
    }

    private fun startAsForeground() {
        try {
            val channel = NotificationChannel(CHANNEL_ID, "Step Counter", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Step Counter")
                .setContentText("Counting today's steps")
                .setSmallIcon(R.drawable.ic_steps)
                .setSilent(true)
                .build()
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
        } catch (e: Exception) {
            // Without ACTIVITY_RECOGNITION the health type is refused; counting goes on in the
            // background for as long as the system allows.
            Log.e(TAG, "Could not start as foreground service", e)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val total = event.values[0]
        val prefs = getSharedPreferences(BasePedometerWidget.PREFS_NAME, Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val sameDay = prefs.getString(BASELINE_DATE_KEY, "") == today
        var initial = prefs.getFloat(INITIAL_STEPS_KEY, -1f)

        // A new baseline on the first reading, on a new day, and after a reboot (the sensor starts
        // again from 0); within the same day the steps counted so far are kept on top of it.
        if (initial < 0f || total < initial || !sameDay) {
            initial = total - if (sameDay) prefs.getFloat(BasePedometerWidget.STEPS_COUNT_KEY, 0f) else 0f
        }
        val steps = total - initial
        prefs.edit()
            .putFloat(INITIAL_STEPS_KEY, initial)
            .putString(BASELINE_DATE_KEY, today)
            .putFloat(BasePedometerWidget.STEPS_COUNT_KEY, steps)
            .apply()

        listOf(Pedometer1::class.java, Pedometer2::class.java, Pedometer3::class.java, Pedometer4::class.java).forEach {
            sendBroadcast(Intent(this, it).putExtra("steps", steps.toInt()))
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        sensorManager.unregisterListener(this)
        super.onDestroy()
    }
}
