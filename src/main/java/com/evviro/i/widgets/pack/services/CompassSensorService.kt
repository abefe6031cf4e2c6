/*
 * Runs a foreground service that reads device orientation, smooths it into a compass heading in
 * degrees, and pushes that heading to the compass widgets marked active in the CompassWidgetPrefs
 * preferences. onStartCommand posts the notification, registers the sensor listeners and starts
 * two main-thread loops: one redraws active widgets about every 16 ms, and the other checks for
 * timeout or screen-off every 5 s. Sensor events pass through onSensorChanged into the low-pass
 * filter, which stores its result in lastAzimuth, the one value the redraw loop reads. Screen
 * broadcasts either reset the inactivity timer or clear the active flags, and the service stops
 * itself once no flag is set.
 */
package com.evviro.i.widgets.pack.services

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.compass.Compass1
import com.evviro.i.widgets.pack.widgets.compass.Compass2
import com.evviro.i.widgets.pack.widgets.compass.Compass3

import kotlin.math.abs

class CompassSensorService : Service(), SensorEventListener {

    companion object {
        private const val TAG = "CompassSensorService"
        private const val CHANNEL_ID = "compass_service_channel"
        private const val NOTIFICATION_ID = 1001
        /**
         * One minute without significant movement, screen-on or unlock before every active widget
         * is marked inactive.
         */
        private const val INACTIVITY_TIMEOUT_MS = 1 * 60 * 1000L
        private const val INACTIVITY_CHECK_INTERVAL_MS = 5 * 1000L
        private const val ANIMATION_INTERVAL_MS = 16L // ~60 FPS
        /**
         * Minimum number of milliseconds between processed sensor events, compared against a
         * millisecond difference in onSensorChanged.
         */
        private const val UPDATE_INTERVAL_MS = 60 // Fixed rate for sensor updates
        private const val SIGNIFICANT_MOVEMENT_THRESHOLD = 5.0f // Degrees threshold for significant movement
        private const val LOW_PASS_FILTER_ALPHA = 0.4f // Weight of new readings in the azimuth filter
    }

    private lateinit var sensorManager: SensorManager
    private var rotationSensor: Sensor? = null
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null
    private var powerManager: PowerManager? = null
    private var screenStateReceiver: BroadcastReceiver? = null

    /**
     * These buffers are reused across events, and the accelerometer and magnetometer arrays always
     * hold the latest reading of each, so the fused matrix uses the newest pair.
     */
    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    /**
     * Refreshed by significant movement, screen-on, unlock and each start command, and read only
     * by checkInactivity.
     */
    private var lastInteractionTime = System.currentTimeMillis()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Smoothed heading in degrees within [0, 360), written only by applyLowPassFilter; a value of
     * exactly 0 is read there as having no earlier reading.
     */
    private var lastAzimuth = 0f
    /**
     * Starts at 0, so the first sensor event always passes the throttle.
     */
    private var lastUpdateTime = 0L

    // Runnable for high-frequency widget updates
    private val updateRunnable = object : Runnable {
        // Reposts itself after each run, so one post keeps the loop going until removeCallbacks or
        // onDestroy clears it; updateActiveWidgets may call stopSelf from inside this loop.
        override fun run() {
            updateActiveWidgets()
            handler.postDelayed(this, ANIMATION_INTERVAL_MS)
        }
    }

    private val inactivityCheckRunnable = object : Runnable {
        // Same self-reposting pattern as updateRunnable, on a 5 second period.
        override fun run() {
            checkInactivity()
            handler.postDelayed(this, INACTIVITY_CHECK_INTERVAL_MS)
        }
    }

    /**
     * Sensors are chosen once per service instance here, but listeners are only registered in
     * onStartCommand.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "CompassSensorService created")
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        initializeSensors()
        registerScreenStateReceiver()
    }

    override fun onDestroy() {
        Log.d(TAG, "CompassSensorService destroyed")
        // Removes the notification, then stops the sensors and both loops, unregisters the
        // receiver, and finally drops any messages still queued on the handler.
        stopForeground(STOP_FOREGROUND_REMOVE)
        unregisterSensors()
        unregisterScreenStateReceiver()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Removing both runnables before posting them keeps exactly one copy of each loop, even when
     * the service is started repeatedly; START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "CompassSensorService started")
        lastInteractionTime = System.currentTimeMillis()
        startForegroundService()
        registerSensors()
        handler.removeCallbacks(updateRunnable)
        handler.removeCallbacks(inactivityCheckRunnable)
        handler.post(updateRunnable)
        handler.post(inactivityCheckRunnable)
        return START_STICKY
    }

    /**
     * Prefers the fused rotation vector sensor; the fallback needs both the accelerometer and the
     * magnetometer, and the service stops itself if either one is missing.
     */
    private fun initializeSensors() {
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (rotationSensor == null) {
            Log.d(TAG, "Rotation vector sensor not available, using accelerometer and magnetometer")
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            if (accelerometer == null || magnetometer == null) {
                Log.e(TAG, "Required sensors not available on this device")
                stopSelf()
            }
        }
    }

    /**
     * The channel is created again on every start, using the same ID. The service runs with the
     * location foreground type, and any exception, of whatever kind, ends in stopSelf.
     */
    private fun startForegroundService() {
        try {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Compass Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Background service for compass widget"
            }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)

            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Compass Widget")
                .setContentText("Monitoring device orientation")
                .setSmallIcon(R.drawable.compass_arrow)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true)
                .build()

            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
            Log.d(TAG, "Started as foreground service")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting as foreground service", e)
            if (e is ForegroundServiceStartNotAllowedException) {
                Log.e(TAG, "Foreground service start not allowed. Stopping service manually to avoid crash.", e)
                stopSelf()
            } else {
                stopSelf()
            }
        }
    }

    /**
     * Registers either the rotation vector sensor alone or the accelerometer and magnetometer
     * pair, all at SENSOR_DELAY_GAME; onSensorChanged then limits how often events are processed.
     */
    private fun registerSensors() {
        rotationSensor?.also {
            sensorManager.registerListener(
                this,
                it,
                SensorManager.SENSOR_DELAY_GAME
            )
        } ?: run {
            accelerometer?.also {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            }
            magnetometer?.also {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            }
        }
    }

    /**
     * Besides detaching the listener, this also stops both handler loops; it is called from
     * onDestroy.
     */
    private fun unregisterSensors() {
        sensorManager.unregisterListener(this)
        handler.removeCallbacks(updateRunnable)
        handler.removeCallbacks(inactivityCheckRunnable)
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, which is why this
     * receiver is created here rather than declared statically.
     */
    private fun registerScreenStateReceiver() {
        screenStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                        Log.d(TAG, "Screen turned on or user present, resetting timer")
                        lastInteractionTime = System.currentTimeMillis()
                    }
                    // Screen-off marks widgets inactive at once instead of waiting up to 5 s for
                    // the check loop.
                    Intent.ACTION_SCREEN_OFF -> {
                        Log.d(TAG, "Screen turned off, setting widgets to inactive")
                        setAllWidgetsInactive()
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        registerReceiver(screenStateReceiver, filter)
    }

    /**
     * The reference is cleared only after a successful unregister; any failure is logged and the
     * reference is kept.
     */
    private fun unregisterScreenStateReceiver() {
        screenStateReceiver?.let {
            try {
                unregisterReceiver(it)
                screenStateReceiver = null
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering screen state receiver", e)
            }
        }
    }

    /**
     * If powerManager is null the screen is treated as on, so only the timeout applies; for
     * example, a last interaction 61 000 ms ago exceeds the 60 000 ms limit.
     */
    private fun checkInactivity() {
        val currentTime = System.currentTimeMillis()
        val inactivityDuration = currentTime - lastInteractionTime

        val isScreenOn = powerManager?.isInteractive ?: true

        if (!isScreenOn || inactivityDuration > INACTIVITY_TIMEOUT_MS) {
            Log.d(TAG, "Inactivity timeout or screen off, setting widgets to inactive")
            setAllWidgetsInactive()
        }
    }

    /**
     * Flips each active_ key that holds Boolean true to false, and applies and refreshes only if
     * at least one changed. Because apply updates the in-memory map at once, the following
     * updateActiveWidgets finds no active key and stops the service.
     */
    private fun setAllWidgetsInactive() {
        val prefs = getSharedPreferences("CompassWidgetPrefs", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        var hasActiveWidgets = false

        prefs.all.forEach { (key, value) ->
            if (key.startsWith("active_") && value == true) {
                editor.putBoolean(key, false)
                hasActiveWidgets = true
                Log.d(TAG, "Setting widget $key to inactive")
            }
        }

        if (hasActiveWidgets) {
            editor.apply()
            updateActiveWidgets()
        }
    }

    /**
     * The movement check runs before the throttle, so every event can refresh the timer. Events
     * other than rotation vector always count as movement.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (hasSignificantMovement(event)) {
            lastInteractionTime = System.currentTimeMillis()
        }

        // The throttle is shared by all sensor types: any event within 60 ms of the last processed
        // one is dropped.
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastUpdateTime < UPDATE_INTERVAL_MS) {
            return
        }
        lastUpdateTime = currentTime

        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // Only the first three values are copied, and the heading is recomputed from the
                // newest accelerometer and magnetometer pair.
                System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.size)
                calculateOrientation()
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.size)
                calculateOrientation()
            }
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientationAngles)
                applyLowPassFilter(orientationAngles[0])
            }
        }
    }

    /**
     * Compares the raw heading with the smoothed lastAzimuth by the shorter way around the circle;
     * for example, 2° against 358° gives 356, which folds to 4, not above 5, so the result is
     * false.
     */
    private fun hasSignificantMovement(event: SensorEvent): Boolean {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return true

        val rotationMatrix = FloatArray(9)
        val orientation = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getOrientation(rotationMatrix, orientation)

        var azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
        // Maps getOrientation's radian range of -π to π into [0, 360); for example, -90° becomes
        // 270°.
        azimuth = (azimuth + 360) % 360

        var difference = abs(azimuth - lastAzimuth)
        if (difference > 180f) {
            difference = 360f - difference
        }

        return difference > SIGNIFICANT_MOVEMENT_THRESHOLD
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    private fun calculateOrientation() {
        // getRotationMatrix returns false for unusable readings such as free fall, and the heading
        // is then left unchanged.
        val success = SensorManager.getRotationMatrix(
            rotationMatrix,
            null,
            accelerometerReading,
            magnetometerReading
        )

        if (success) {
            SensorManager.getOrientation(rotationMatrix, orientationAngles)
            applyLowPassFilter(orientationAngles[0])
        }
    }

    private fun applyLowPassFilter(azimuth: Float) {
        var newAzimuth = Math.toDegrees(azimuth.toDouble()).toFloat()
        newAzimuth = (newAzimuth + 360) % 360

        // The first reading, or any reading while lastAzimuth is exactly 0, is taken unfiltered.
        if (lastAzimuth == 0f) {
            lastAzimuth = newAzimuth
            return
        }

        // Wrapping the difference into [-180, 180] makes the filter turn the short way across
        // north.
        var difference = newAzimuth - lastAzimuth
        if (difference > 180) {
            difference -= 360
        } else if (difference < -180) {
            difference += 360
        }

        // Blend the new reading into the smoothed azimuth
        lastAzimuth = (lastAzimuth + LOW_PASS_FILTER_ALPHA * difference + 360) % 360
    }

    /**
     * Runs every 16 ms, and each call rereads all preferences. A key such as active_Compass1_5
     * splits into active, Compass1 and 5, so Compass1 is updated. A key with only two parts, such
     * as active_Compass1, still counts as active but updates no widget.
     */
    private fun updateActiveWidgets() {
        val prefs = getSharedPreferences("CompassWidgetPrefs", Context.MODE_PRIVATE)
        val allPrefs = prefs.all

        // Track which widget types are active
        val activeWidgetTypes = mutableSetOf<String>()
        var hasActiveWidgets = false

        allPrefs.forEach { (key, value) ->
            if (key.startsWith("active_") && value == true) {
                hasActiveWidgets = true
                // Extract widget type from key
                val parts = key.split("_")
                if (parts.size >= 3) {
                    activeWidgetTypes.add(parts[1]) // CompassX part
                }
            }
        }

        // Each active widget type gets the same smoothed heading; with no active key at all, the
        // service stops within one loop tick.
        if (hasActiveWidgets) {
            // Only update widgets that are actually active
            if (activeWidgetTypes.contains("Compass1")) {
                Compass1.updateWidgets(this, lastAzimuth, true)
            }
            if (activeWidgetTypes.contains("Compass2")) {
                Compass2.updateWidgets(this, lastAzimuth, true)
            }
            if (activeWidgetTypes.contains("Compass3")) {
                Compass3.updateWidgets(this, lastAzimuth, true)
            }
        } else {
            // If no active widgets, stop the service
            Log.d(TAG, "No active widgets, stopping service")
            stopSelf()
        }
    }
}
