package com.evviro.i.widgets.pack.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.evviro.i.widgets.pack.BatteryMonitorService
import com.evviro.i.widgets.pack.MainActivity

/**
 * Foreground service that keeps the app's process alive while battery widgets are placed, so the
 * battery monitor goes on sending its updates.
 */
class WidgetKeepAliveService : Service() {

    companion object {
        private const val TAG = "WidgetKeepAliveService"
        private const val CHANNEL_ID = "widget_keep_alive_channel"
        private const val CHANNEL_NAME = "Widget Keep Alive Service"
        private const val NOTIFICATION_ID = 9998

        /**
         * Called on every widget update. A start the platform refuses, for example from the
         * background, is logged and the caller goes on.
         */
        fun startService(context: Context) {
            try {
                context.startForegroundService(Intent(context, WidgetKeepAliveService::class.java))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start service: ${e.message}")
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService requires startForeground within a few seconds, so it comes first.
        startForeground()

        // Battery15 starts only this service but redraws from the monitor's broadcasts, so the
        // monitor is started here. A second start of a running monitor changes nothing.
        try {
            startService(Intent(this, BatteryMonitorService::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "Error starting battery monitor service", e)
        }
        return START_STICKY
    }

    private fun startForeground() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN).apply {
            description = "Keeps widget services running"
            setShowBadge(false)
            setSound(null, null)
        }
        notificationManager.createNotificationChannel(channel)

        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Keeping Widgets Alive")
            .setSmallIcon(android.R.drawable.ic_lock_idle_charging)
            .setContentIntent(pendingIntent)
            .setPriority(Notification.PRIORITY_MIN)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setOngoing(true)
            .setSilent(true)
            .build()

        // The type must match the foregroundServiceType declared for this service in the manifest;
        // ServiceCompat leaves it out below API 29, which has no types.
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting foreground service: ${e.message}", e)
            stopSelf()
        }
    }
}
