package com.evviro.i.widgets.pack

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.IBinder
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * Watches ACTION_BATTERY_CHANGED and passes each new level or status on to the battery widgets as
 * a BATTERY_UPDATE broadcast, which BaseBatteryWidget and Battery15 redraw from.
 */
class BatteryMonitorService : Service() {

    companion object {
        private const val TAG = "BatteryMonitorService"
        const val ACTION_BATTERY_UPDATE = "com.evviro.i.widgets.pack.BATTERY_UPDATE"
    }

    private var batteryReceiver: BroadcastReceiver? = null
    private var lastPercentage = -1
    private var lastStatus = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onBatteryChanged(intent)
            }
        }
        batteryReceiver = receiver
        // ACTION_BATTERY_CHANGED is sticky: registering returns the current state, so the widgets
        // get it at once instead of waiting for the next change.
        ContextCompat.registerReceiver(
            this, receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED
        )?.let { onBatteryChanged(it) }
        Log.d(TAG, "Battery monitor started")
    }

    /**
     * Repeated starts from every widget update land here and change nothing; the receiver is
     * registered once, in onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        batteryReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering battery receiver", e)
            }
            batteryReceiver = null
        }
        super.onDestroy()
    }

    private fun onBatteryChanged(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        if (level < 0 || scale <= 0) return

        val percentage = (level * 100) / scale
        // The battery broadcast also comes for temperature and voltage changes. The widgets show
        // only the level and the status, so only a change of either is passed on.
        if (percentage == lastPercentage && status == lastStatus) return
        lastPercentage = percentage
        lastStatus = status

        // setPackage lets the broadcast reach the widget receivers declared in the manifest.
        val update = Intent(ACTION_BATTERY_UPDATE).setPackage(packageName)
            .putExtra("battery_percentage", percentage)
            .putExtra("battery_status", getStatusString(status))
            .putExtra("battery_status_int", status)
        sendBroadcast(update)
        Log.d(TAG, "Battery update sent: $percentage% ${getStatusString(status)}")
    }

    private fun getStatusString(status: Int): String {
        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
            BatteryManager.BATTERY_STATUS_FULL -> "full"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not charging"
            else -> "unknown"
        }
    }
}
