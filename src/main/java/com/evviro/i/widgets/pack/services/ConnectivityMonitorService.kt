package com.evviro.i.widgets.pack.services

import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.evviro.i.widgets.pack.MainActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.settings.Airplane1
import com.evviro.i.widgets.pack.widgets.settings.Airplane2
import com.evviro.i.widgets.pack.widgets.settings.Airplane3
import com.evviro.i.widgets.pack.widgets.settings.Airplane4
import com.evviro.i.widgets.pack.widgets.settings.Alarm1
import com.evviro.i.widgets.pack.widgets.settings.Alarm2
import com.evviro.i.widgets.pack.widgets.settings.Alarm3
import com.evviro.i.widgets.pack.widgets.settings.Alarm4
import com.evviro.i.widgets.pack.widgets.settings.AlertSlider1
import com.evviro.i.widgets.pack.widgets.settings.AlertSlider2
import com.evviro.i.widgets.pack.widgets.settings.AlertSlider3
import com.evviro.i.widgets.pack.widgets.settings.Autorotate1
import com.evviro.i.widgets.pack.widgets.settings.Autorotate2
import com.evviro.i.widgets.pack.widgets.settings.Autorotate3
import com.evviro.i.widgets.pack.widgets.settings.Autorotate4
import com.evviro.i.widgets.pack.widgets.settings.Bluetooth1
import com.evviro.i.widgets.pack.widgets.settings.Bluetooth2
import com.evviro.i.widgets.pack.widgets.settings.Bluetooth3
import com.evviro.i.widgets.pack.widgets.settings.Bluetooth4
import com.evviro.i.widgets.pack.widgets.settings.DND1
import com.evviro.i.widgets.pack.widgets.settings.DND2
import com.evviro.i.widgets.pack.widgets.settings.DND3
import com.evviro.i.widgets.pack.widgets.settings.DND4
import com.evviro.i.widgets.pack.widgets.settings.DarkMode1
import com.evviro.i.widgets.pack.widgets.settings.DarkMode2
import com.evviro.i.widgets.pack.widgets.settings.DarkMode3
import com.evviro.i.widgets.pack.widgets.settings.DarkMode4
import com.evviro.i.widgets.pack.widgets.settings.Data1
import com.evviro.i.widgets.pack.widgets.settings.Data2
import com.evviro.i.widgets.pack.widgets.settings.Data3
import com.evviro.i.widgets.pack.widgets.settings.Data4
import com.evviro.i.widgets.pack.widgets.settings.Hotspot1
import com.evviro.i.widgets.pack.widgets.settings.Hotspot2
import com.evviro.i.widgets.pack.widgets.settings.Hotspot3
import com.evviro.i.widgets.pack.widgets.settings.Hotspot4
import com.evviro.i.widgets.pack.widgets.settings.Location1
import com.evviro.i.widgets.pack.widgets.settings.Location2
import com.evviro.i.widgets.pack.widgets.settings.Location3
import com.evviro.i.widgets.pack.widgets.settings.Location4
import com.evviro.i.widgets.pack.widgets.settings.Sound1
import com.evviro.i.widgets.pack.widgets.settings.Sound2
import com.evviro.i.widgets.pack.widgets.settings.Sound3
import com.evviro.i.widgets.pack.widgets.settings.Sound4
import com.evviro.i.widgets.pack.widgets.settings.Vibrate1
import com.evviro.i.widgets.pack.widgets.settings.Vibrate2
import com.evviro.i.widgets.pack.widgets.settings.Vibrate3
import com.evviro.i.widgets.pack.widgets.settings.Vibrate4
import com.evviro.i.widgets.pack.widgets.settings.Wifi1
import com.evviro.i.widgets.pack.widgets.settings.Wifi2
import com.evviro.i.widgets.pack.widgets.settings.Wifi3
import com.evviro.i.widgets.pack.widgets.settings.Wifi4

import java.lang.reflect.Method

/**
 * Binding is refused, so the service is driven only by the start and stop calls in the companion
 * and by system restarts. The baselines and pending flags live in instance fields, so a recreated
 * instance starts again from fresh readings taken in onCreate.
 */
class ConnectivityMonitorService : Service() {
    companion object {
        /**
         * Passed both to NotificationChannel and to the notification builder; the two must match
         * so the notification is posted on the channel created just before it.
         */
        private const val CHANNEL_ID = "widget_keep_alive_channel"
        private const val CHANNEL_NAME = "Widget Keep Alive Service"
        /**
         * Id of the ongoing notification. startForeground rejects an id of 0, and reusing the same
         * id on every start replaces the notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 9999
        /**
         * Poll delay while the screen is interactive: 10000 ms is 10 seconds.
         */
        private const val ACTIVE_CHECK_INTERVAL = 10000L
        /**
         * Poll delay while the screen is off: 1800000 ms is 30 × 60 × 1000, or 30 minutes. A poll
         * at this rate only checks whether any widget is still placed and reschedules.
         */
        private const val INACTIVE_CHECK_INTERVAL = 1800000L
        /**
         * Broadcast actions written out as strings. The tether receiver both adds these to its
         * filter and matches intent.action against the same constants, so the filter and the match
         * stay in step.
         */
        private const val ACTION_TETHER_STATE_CHANGED = "android.net.conn.TETHER_STATE_CHANGED"
        private const val ACTION_WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED"
        private const val ACTION_NEXT_ALARM_CLOCK_CHANGED = "android.app.action.NEXT_ALARM_CLOCK_CHANGED"
        /**
         * Compared with the Int returned by the reflective getWifiApState probe; only exact
         * equality counts as hotspot on.
         */
        private const val WIFI_AP_STATE_ENABLED = 13

        /**
         * Requests a foreground start, after which the system expects onStartCommand to reach
         * startForeground promptly. Any exception from the request, such as a refused background
         * start, is logged and swallowed, so the caller gets no signal that the service did not
         * start.
         */
        fun startService(context: Context) {
            try {
                context.startForegroundService(Intent(context, ConnectivityMonitorService::class.java))
                Log.d("ConnectivityMonitorService", "Service start requested")
            } catch (e: Exception) {
                Log.e("ConnectivityMonitorService", "Failed to start service: ${e.message}")
            }
        }

        /**
         * Asks the system to stop the service; if it is running, onDestroy then releases all
         * receivers, observers and the polling handler. When the service is not running, nothing
         * happens beyond the log line.
         */
        fun stopService(context: Context) {
            context.stopService(Intent(context, ConnectivityMonitorService::class.java))
            Log.d("ConnectivityMonitorService", "Service stop requested")
        }
    }

    /**
     * Log tag for every message from the service instance; ServiceHelper logs under its own tag.
     */
    private val tag = "ConnectivityMonitorService"
    /**
     * These managers are assigned in onCreate, which the system always runs before onStartCommand,
     * so every receiver, observer and poll sees them set; reading one earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var wifiManager: WifiManager
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var powerManager: PowerManager
    private lateinit var keyguardManager: KeyguardManager
    private lateinit var audioManager: AudioManager
    private lateinit var notificationManager: NotificationManager

    /**
     * Each last* field holds the value most recently accepted by a handle*Change method. Every
     * event source compares its fresh reading against it, so repeated notifications of the same
     * state cause no widget update. The -1 here is replaced in onCreate.
     */
    private var lastWifiState = -1
    private var lastDataState = false
    private var lastAirplaneState = false
    /**
     * Holds a BluetoothAdapter STATE_* value. onCreate and the poll only store STATE_ON or
     * STATE_OFF, but the broadcast receiver can also store TURNING_ON or TURNING_OFF.
     */
    private var lastBluetoothState = -1
    private var lastAutoRotateState = false
    /**
     * Raw AudioManager ringer mode compared as an Int, so any move among silent, vibrate and
     * normal counts as a change.
     */
    private var lastRingerMode = -1
    private var lastDarkModeState = false
    private var lastHotspotState = false
    /**
     * Raw NotificationManager interruption filter rather than a boolean, so switching between two
     * Do Not Disturb levels is also a change.
     */
    private var lastDNDState = -1
    private lateinit var locationManager: LocationManager
    /**
     * Location has no receiver or observer in this class; after onCreate, this value changes only
     * through the periodic check.
     */
    private var lastLocationState = false
    private lateinit var alarmManager: AlarmManager
    /**
     * True when the system reports a next alarm clock. The alarm's time is not kept, so moving an
     * alarm to another time is not a change.
     */
    private var lastAlarmState = false

    /**
     * Null means not registered, or already released. onDestroy unregisters only the non-null
     * handles and nulls each one afterwards.
     */
    private var bluetoothReceiver: BroadcastReceiver? = null
    /**
     * Taken from BluetoothManager in onCreate and read for isEnabled at start-up and on every
     * screen-on poll.
     */
    private lateinit var bluetoothAdapter: BluetoothAdapter
    private var autoRotateObserver: ContentObserver? = null

    // Set when a state change arrives while the screen is off or locked
    private var pendingWifiUpdate = false
    private var pendingDataUpdate = false
    /**
     * Also marks whether registration has already run in this instance: onStartCommand registers
     * everything only while this field is null.
     */
    private var wifiReceiver: BroadcastReceiver? = null
    /**
     * Each pending flag is raised by its handle*Change method when the screen is off or the
     * keyguard is locked. It is lowered right after its widgets are refreshed, either by that
     * method on a visible change or by the screen-state receiver.
     */
    private var pendingAirplaneUpdate = false
    private var pendingBluetoothUpdate = false
    private var pendingAutoRotateUpdate = false
    private var pendingSoundUpdate = false
    private var pendingDarkModeUpdate = false
    private var pendingHotspotUpdate = false
    private var pendingDNDUpdate = false
    private var pendingLocationUpdate = false
    private var pendingAlarmUpdate = false

    private var ringerModeReceiver: BroadcastReceiver? = null
    private var configurationReceiver: BroadcastReceiver? = null
    private var tetherReceiver: BroadcastReceiver? = null
    private var dndReceiver: BroadcastReceiver? = null
    private var connectivityReceiver: BroadcastReceiver? = null
    private var alarmChangeReceiver: BroadcastReceiver? = null
    private var airplaneModeReceiver: BroadcastReceiver? = null
    private var airplaneObserver: ContentObserver? = null
    private var screenStateReceiver: BroadcastReceiver? = null
    /**
     * Cellular network callback; unlike the receivers, it is released through ConnectivityManager
     * rather than unregisterReceiver.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Main-looper handler that carries the polling runnable. setupPeriodicCheck replaces it, and
     * onDestroy clears it so the ?. calls in scheduleNextCheck do nothing afterwards.
     */
    private var handler: Handler? = null

    /**
     * Returns null, so a bindService attempt gets no binder and the service runs only in started
     * mode.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs once per instance, before the first onStartCommand. It only fetches managers and reads
     * baselines; it registers nothing.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "Connectivity Monitor Service created")

        // WifiManager is fetched from the application context rather than the service context, the
        // usual way to keep a service context out of it.
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // BluetoothManager also comes from the application context; its adapter is what every
        // Bluetooth read in this class uses.
        val bluetoothMgr = applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothMgr.adapter

        // lastWifiState can start as a transitional value here. The first ENABLED or DISABLED
        // state that arrives then replaces it.
        lastWifiState = wifiManager.wifiState
        // With real baselines read here, the != checks filter out a first broadcast or poll that
        // merely repeats the current state, instead of refreshing widgets for it.
        lastDataState = isMobileDataEnabled()
        lastAirplaneState = isAirplaneModeEnabled()
        // Mapped to STATE_ON or STATE_OFF only, the same mapping the poll uses, so poll and
        // baseline compare like with like.
        lastBluetoothState = if (bluetoothAdapter.isEnabled) {
            BluetoothAdapter.STATE_ON
        } else {
            BluetoothAdapter.STATE_OFF
        }
        lastAutoRotateState = isAutoRotateEnabled()
        lastRingerMode = audioManager.ringerMode
        lastDarkModeState = isDarkModeEnabled()
        lastHotspotState = isHotspotEnabled()
        // Stored as the raw filter value; getDNDStateString only turns it into a name for the log.
        lastDNDState = getCurrentDNDState()
        lastLocationState = isLocationEnabled()
        lastAlarmState = isAlarmEnabled()

        // One log line with every baseline, named through the *String helpers where the value is
        // an Int code.
        Log.d(tag, "Initial WiFi state: $lastWifiState (${getWifiStateString(lastWifiState)}), " +
                "Mobile Data: $lastDataState, " +
                "Airplane Mode: $lastAirplaneState, " +
                "Bluetooth: ${getBluetoothStateString(lastBluetoothState)}, " +
                "Auto Rotate: $lastAutoRotateState, " +
                "Sound Mode: ${getRingerModeString(lastRingerMode)}, " +
                "Dark Mode: $lastDarkModeState, " +
                "Hotspot: $lastHotspotState, " +
                "DND Mode: ${getDNDStateString(lastDNDState)}, " +
                "Location: $lastLocationState, " +
                "Alarm: $lastAlarmState")
    }

    /**
     * Entry point for every start request. The first call registers all receivers and observers,
     * each call restarts the periodic check, and the system can call it again on a sticky restart
     * with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(tag, "Connectivity Monitor Service started with startId: $startId")

        // Comes before anything else because a service started with startForegroundService must
        // enter the foreground soon after starting. If entering fails, startForeground() calls
        // stopSelf, and onStartCommand still continues with the steps below.
        startForeground()

        // Sets the shared ServiceHelper flag to running; onDestroy sets it back to false.
        ServiceHelper.setServiceRunning(true)

        // Registration happens once per service instance. onDestroy releases the handles and
        // clears wifiReceiver.
        if (wifiReceiver == null) {
            // registerWifiReceiver assigns wifiReceiver before its registration attempt. The
            // marker is therefore set even if that registration throws, and this block does not
            // run again for the same instance.
            registerWifiReceiver()
            registerConnectivityReceiver()
            registerNetworkCallback()
            // The screen-state receiver is what drains the pending flags and moves the poll
            // between its two delays.
            registerScreenStateReceiver()
            registerAirplaneModeReceiver()
            registerAirplaneModeObserver()
            registerBluetoothReceiver()
            registerAutoRotateObserver()
            registerRingerModeReceiver()
            registerConfigurationReceiver()
            registerTetherReceiver()
            registerDNDReceiver()
            registerAlarmReceiver()
        }

        // Runs on every start request. It creates a new main-looper handler and posts the first
        // poll with the 10 s or 30 min delay, depending on whether the screen is interactive right
        // now.
        setupPeriodicCheck()

        // When the screen is on and unlocked, every group with placed widgets gets a refresh
        // broadcast even though no state has changed. This brings widgets up to date after a
        // restart without waiting for an event.
        if (shouldUpdateWidgetsNow()) {
            if (areWifiWidgetsActive()) updateWifiWidgets()
            if (areDataWidgetsActive()) updateDataWidgets()
            if (areAirplaneWidgetsActive()) updateAirplaneWidgets()
            if (areBluetoothWidgetsActive()) updateBluetoothWidgets()
            if (areAutoRotateWidgetsActive()) updateAutoRotateWidgets()
            if (areSoundWidgetsActive()) updateSoundWidgets()
            if (areDarkModeWidgetsActive()) updateDarkModeWidgets()
            if (areHotspotWidgetsActive()) updateHotspotWidgets()
            if (areDNDWidgetsActive()) updateDNDWidgets()
            if (areLocationWidgetsActive()) updateLocationWidgets()
            if (areAlarmWidgetsActive()) updateAlarmWidgets()
        }

        // Checked after registration, so a start with no widgets still registers everything
        // briefly; stopSelf leads to onDestroy, which unregisters it all again.
        if (!areAnyWidgetsActive()) {
            Log.d(tag, "No active widgets found during startup, stopping service")
            stopSelf()
            // START_NOT_STICKY tells the system not to recreate the service after it is killed,
            // matching the decision to stop.
            return START_NOT_STICKY
        }

        // START_STICKY asks the system to recreate the service if its process is killed. The new
        // instance runs onCreate again and then takes this same path.
        return START_STICKY
    }

    /**
     * Releases everything onStartCommand registered. Each handle is released in its own try, so
     * one failure cannot block the rest, and each field is nulled even when its release failed.
     */
    override fun onDestroy() {
        Log.d(tag, "Connectivity Monitor Service destroyed")

        ServiceHelper.setServiceRunning(false)

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example one whose registration failed earlier; the catch logs it and
        // moves on.
        wifiReceiver?.let {
            try {
                unregisterReceiver(it)
                Log.d(tag, "WiFi state change receiver unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering WiFi receiver", e)
            }
            wifiReceiver = null
        }

        // Network callbacks are released through ConnectivityManager; releasing a callback that is
        // not registered throws, and the catch handles it like the receivers.
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
                Log.d(tag, "Network callback unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering network callback", e)
            }
            networkCallback = null
        }

        connectivityReceiver?.let {
            try {
                unregisterReceiver(it)
                Log.d(tag, "Connectivity receiver unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering connectivity receiver", e)
            }
            connectivityReceiver = null
        }

        tetherReceiver?.let {
            try {
                unregisterReceiver(it)
                Log.d(tag, "Tether/hotspot receiver unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering tether/hotspot receiver", e)
            }
            tetherReceiver = null
        }

        ringerModeReceiver?.let {
            try {
                unregisterReceiver(it)
                Log.d(tag, "Ringer mode receiver unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering ringer mode receiver", e)
            }
            ringerModeReceiver = null
        }

        airplaneModeReceiver?.let {
            try {
                unregisterReceiver(it)
                Log.d(tag, "Airplane mode receiver unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering airplane mode receiver", e)
            }
            airplaneModeReceiver = null
        }

        // Content observers are released through the content resolver rather than
        // unregisterReceiver.
        airplaneObserver?.let {
            try {
                contentResolver.unregisterContentObserver(it)
                Log.d(tag, "Airplane Mode setting observer unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering airplane mode observer", e)
            }
            airplaneObserver = null
        }

        bluetoothReceiver?.let {
            try {
                unregisterReceiver(it)
                Log.d(tag, "Bluetooth receiver unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering Bluetooth receiver", e)
            }
            bluetoothReceiver = null
        }

        autoRotateObserver?.let {
            try {
                contentResolver.unregisterContentObserver(it)
                Log.d(tag, "Auto Rotate setting observer unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering Auto Rotate observer", e)
            }
            autoRotateObserver = null
        }

        configurationReceiver?.let {
            try {
                unregisterReceiver(it)
                Log.d(tag, "Configuration receiver unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering configuration receiver", e)
            }
            configurationReceiver = null
        }

        // Once the screen receiver is unregistered, SCREEN_ON and SCREEN_OFF can no longer call
        // scheduleNextCheck.
        screenStateReceiver?.let {
            try {
                unregisterReceiver(it)
                Log.d(tag, "Screen state receiver unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering screen state receiver", e)
            }
            screenStateReceiver = null
        }

        dndReceiver?.let {
            try {
                unregisterReceiver(it)
                Log.d(tag, "DND state change receiver unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering DND receiver", e)
            }
            dndReceiver = null
        }

        alarmChangeReceiver?.let {
            try {
                unregisterReceiver(it)
                Log.d(tag, "Alarm change receiver unregistered")
            } catch (e: Exception) {
                Log.e(tag, "Error unregistering alarm receiver", e)
            }
            alarmChangeReceiver = null
        }

        // Drops the queued poll so it cannot run after destruction and call stopSelf or read
        // state; nulling the handler then makes any later handler?. call do nothing.
        handler?.removeCallbacksAndMessages(null)
        handler = null

        // Leaves the foreground state and removes the ongoing notification before the base class
        // finishes destruction.
        ServiceHelper.stopForegroundService(this)

        super.onDestroy()
    }

    /**
     * Creates the notification channel, builds the silent ongoing notification and promotes the
     * service to the foreground. The zero-argument name belongs to this class; the three-argument
     * call inside resolves to the platform overload.
     */
    private fun startForeground() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // IMPORTANCE_MIN keeps the notification out of the status bar. If a channel with this id
        // already exists, the system keeps it and applies only limited updates, so changing these
        // settings may not reach devices that already have the channel.
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Keeps widget services running"
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
            setSound(null, null)
        }

        // Runs on every start; an existing channel with this id is kept rather than duplicated.
        notificationManager.createNotificationChannel(channel)

        val notificationIntent = Intent(this, MainActivity::class.java)

        // Tapping the notification opens MainActivity. From Android 12 onward a mutability flag
        // such as FLAG_IMMUTABLE is required, and FLAG_UPDATE_CURRENT makes a matching existing
        // PendingIntent take this intent's extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setPriority matches the channel's minimum importance. VISIBILITY_SECRET hides the
        // notification on the lock screen, setSilent suppresses sound and vibration, and
        // setOngoing keeps the user from swiping it away.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Keeping Widgets Alive")
            .setContentText("")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setPriority(Notification.PRIORITY_MIN)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setOngoing(true)
            .setSilent(true)
            .build()

        // FOREGROUND_SERVICE_TYPE_SPECIAL_USE must be among the types declared for this service in
        // the manifest; a mismatch makes the call throw, and it lands in the catch below.
        try {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
            Log.d(tag, "Service started in foreground with minimal notification")
        } catch (e: Exception) {
            // Both branches log and stop the service; the separate
            // ForegroundServiceStartNotAllowedException case only changes the log text. The system
            // throws that exception when a foreground start comes from the background at a time
            // such starts are not allowed.
            when (e) {
                is ForegroundServiceStartNotAllowedException -> {
                    Log.e(tag, "Foreground service start not allowed: ${e.message}", e)
                    stopSelf()
                }
                else -> {
                    Log.e(tag, "Error starting foreground service: ${e.message}", e)
                    stopSelf()
                }
            }
        }
    }

    private fun updateNotification() {
    }

    /**
     * Names a WifiManager state for log lines only. An unexpected value prints with its number, so
     * the -1 field default would print INVALID(-1).
     */
    private fun getWifiStateString(state: Int): String {
        return when (state) {
            WifiManager.WIFI_STATE_DISABLED -> "DISABLED"
            WifiManager.WIFI_STATE_DISABLING -> "DISABLING"
            WifiManager.WIFI_STATE_ENABLED -> "ENABLED"
            WifiManager.WIFI_STATE_ENABLING -> "ENABLING"
            WifiManager.WIFI_STATE_UNKNOWN -> "UNKNOWN"
            else -> "INVALID($state)"
        }
    }

    /**
     * Names a Bluetooth adapter state for logs; the BluetoothAdapter.ERROR default used by the
     * receiver falls to the UNKNOWN branch.
     */
    private fun getBluetoothStateString(state: Int): String {
        return when (state) {
            BluetoothAdapter.STATE_OFF -> "OFF"
            BluetoothAdapter.STATE_ON -> "ON"
            BluetoothAdapter.STATE_TURNING_OFF -> "TURNING OFF"
            BluetoothAdapter.STATE_TURNING_ON -> "TURNING ON"
            else -> "UNKNOWN($state)"
        }
    }

    /**
     * Reading the global setting needs no special grant. A failure to read it is reported as off.
     */
    private fun isAirplaneModeEnabled(): Boolean {
        // The default 0 covers a missing setting, so only a stored value of 1 reports airplane
        // mode on.
        return try {
            Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
        } catch (e: Exception) {
            Log.e(tag, "Error checking airplane mode state", e)
            false
        }
    }

    /**
     * Reading the system setting needs no special grant. A failure to read it is reported as off.
     */
    private fun isAutoRotateEnabled(): Boolean {
        // This overload has no default, so a missing setting throws
        // Settings.SettingNotFoundException, which the catch turns into false.
        return try {
            android.provider.Settings.System.getInt(
                contentResolver,
                android.provider.Settings.System.ACCELEROMETER_ROTATION
            ) == 1
        } catch (e: Exception) {
            Log.e(tag, "Error checking auto-rotate state", e)
            false
        }
    }

    /**
     * Names the three ringer modes for logs; any other Int prints as UNKNOWN with its value.
     */
    private fun getRingerModeString(mode: Int): String {
        return when (mode) {
            AudioManager.RINGER_MODE_SILENT -> "SILENT"
            AudioManager.RINGER_MODE_VIBRATE -> "VIBRATE"
            AudioManager.RINGER_MODE_NORMAL -> "NORMAL"
            else -> "UNKNOWN($mode)"
        }
    }

    /**
     * Reads the night bits of this service's current configuration. Only UI_MODE_NIGHT_YES counts
     * as dark, so both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED give false.
     */
    private fun isDarkModeEnabled(): Boolean {
        return try {
            val currentMode = resources.configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_NIGHT_MASK
            currentMode == android.content.res.Configuration.UI_MODE_NIGHT_YES
        } catch (e: Exception) {
            Log.e(tag, "Error checking dark mode state", e)
            false
        }
    }

    /**
     * Wraps the reflective probes so that onCreate, the tether receiver and the poll all get a
     * plain boolean; any failure reads as off.
     */
    private fun isHotspotEnabled(): Boolean {
        return try {
            detectHotspotStateModernAndroid()
        } catch (e: Exception) {
            Log.e(tag, "Error checking hotspot state", e)
            false
        }
    }

    // Tries several hidden framework methods via reflection, falling through on failure
    private fun detectHotspotStateModernAndroid(): Boolean {
        // The probes run in a fixed order, and the first one that reports on returns true at once.
        // A probe that reports off or throws only moves on to the next, so the result is false
        // only when all three fail or report off. isAccessible is set so a non-public declaration
        // can still be invoked.
        try {
            try {
                val wifiApMethod: java.lang.reflect.Method =
                    wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
                wifiApMethod.isAccessible = true
                val isEnabled = wifiApMethod.invoke(wifiManager) as Boolean
                if (isEnabled) return true
            } catch (e: Exception) {
                Log.d(tag, "Method isWifiApEnabled not available, trying next method")
            }

            try {
                val getTetheredIfacesMethod: java.lang.reflect.Method =
                    connectivityManager.javaClass.getDeclaredMethod("getTetheredIfaces")
                getTetheredIfacesMethod.isAccessible = true
                // A null return or a non-array result makes this cast throw, and the catch treats
                // that like a missing method.
                val result = getTetheredIfacesMethod.invoke(connectivityManager) as Array<*>

                // Any non-empty array counts as on, whatever it lists.
                if (result.isNotEmpty()) {
                    return true
                }
            } catch (e: Exception) {
                Log.d(tag, "Method getTetheredIfaces not available, trying next method")
            }

            try {
                val getWifiApStateMethod: java.lang.reflect.Method =
                    wifiManager.javaClass.getDeclaredMethod("getWifiApState")
                getWifiApStateMethod.isAccessible = true
                // A null return makes this cast throw and falls to the catch; any Int other than
                // WIFI_AP_STATE_ENABLED leaves the result false.
                val state = getWifiApStateMethod.invoke(wifiManager) as Int
                if (state == WIFI_AP_STATE_ENABLED) return true
            } catch (e: Exception) {
                Log.d(tag, "Method getWifiApState not available")
            }

            return false
        } catch (e: Exception) {
            Log.e(tag, "Error in hotspot detection methods", e)
            return false
        }
    }

    private fun detectHotspotStateLegacyAndroid(): Boolean {
        return try {
            val isApEnabledMethod: java.lang.reflect.Method =
                wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
            isApEnabledMethod.isAccessible = true
            isApEnabledMethod.invoke(wifiManager) as Boolean
        } catch (e: Exception) {
            Log.e(tag, "Error checking hotspot state on older Android", e)
            false
        }
    }

    /**
     * Reads the current interruption filter straight from NotificationManager. The whole Int is
     * kept so the handlers react to any change of filter.
     */
    private fun getCurrentDNDState(): Int {
        return notificationManager.currentInterruptionFilter
    }

    /**
     * Log names for the interruption filters. INTERRUPTION_FILTER_ALL is shown as OFF because
     * under it every notification gets through.
     */
    private fun getDNDStateString(filter: Int): String {
        return when (filter) {
            NotificationManager.INTERRUPTION_FILTER_ALL -> "OFF"
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "PRIORITY ONLY"
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> "ALARMS ONLY"
            NotificationManager.INTERRUPTION_FILTER_NONE -> "TOTAL SILENCE"
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> "UNKNOWN"
            else -> "UNKNOWN($filter)"
        }
    }

    private fun isDNDEnabled(filter: Int): Boolean {
        return filter != NotificationManager.INTERRUPTION_FILTER_ALL
    }

    /**
     * Reads the device-wide location switch through LocationManager; any exception reads as off.
     */
    private fun isLocationEnabled(): Boolean {
        return try {
            locationManager.isLocationEnabled
        } catch (e: Exception) {
            Log.e(tag, "Error checking location state", e)
            false
        }
    }

    /**
     * nextAlarmClock returns the next scheduled alarm clock, or null when none is set. The result
     * is therefore true whenever any alarm is pending, whatever its time.
     */
    private fun isAlarmEnabled(): Boolean {
        return try {
            val nextAlarm = alarmManager.nextAlarmClock
            val isEnabled = nextAlarm != null
            Log.d(tag, "Alarm state checked: $isEnabled")
            isEnabled
        } catch (e: Exception) {
            Log.e(tag, "Error checking alarm state", e)
            false
        }
    }

    /**
     * Creates a fresh main-looper handler on each call and starts the polling chain on it;
     * scheduleNextCheck then keeps the chain going by reposting itself.
     */
    private fun setupPeriodicCheck() {
        handler = Handler(Looper.getMainLooper())
        scheduleNextCheck()
    }

    /**
     * Picks the delay from whether the screen is interactive now, clears whatever this handler has
     * queued and posts one runnable. Example: with the screen on at time 0, a check is posted for
     * 10 s; if SCREEN_OFF arrives at 4 s, the receiver calls this again, the 10 s post is removed
     * and a 30 min post replaces it.
     */
    private fun scheduleNextCheck() {
        val isScreenOn = powerManager.isInteractive

        val interval = if (isScreenOn) {
            ACTIVE_CHECK_INTERVAL
        } else {
            INACTIVE_CHECK_INTERVAL
        }

        // Clearing first keeps at most one poll queued on this handler. The screen receiver calls
        // this on every on and off, and would otherwise start parallel chains.
        handler?.removeCallbacksAndMessages(null)

        // The runnable uses isScreenOn as captured when it was posted, not when it runs. A poll
        // posted with the screen off only re-checks for widgets and reschedules, without reading
        // any device state.
        handler?.postDelayed({
            if (areAnyWidgetsActive()) {
                if (isScreenOn) {
                    checkConnectivityStates()
                } else {
                    Log.d(tag, "Screen is off, skipping connectivity check")
                }
                // Rescheduling reads isInteractive afresh, so the next delay follows the screen's
                // state at this moment.
                scheduleNextCheck()
            } else {
                Log.d(tag, "No widgets active, stopping periodic checks")
                // With no widgets placed, the chain ends here and the service stops itself; no
                // further poll is posted.
                stopSelf()
            }
        }, interval)

        Log.d(tag, "Scheduled next check in ${interval}ms, screen is ${if (isScreenOn) "on" else "off"}")
    }

    /**
     * Asks TelephonyManager whether mobile data is switched on. If that read throws, the answer
     * comes instead from whether the current default network has cellular transport; when no
     * capabilities are available, the ?. call yields null and the comparison gives false.
     */
    private fun isMobileDataEnabled(): Boolean {
        return try {
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.isDataEnabled
        } catch (e: SecurityException) {
            Log.e(tag, "Error checking mobile data state due to security exception", e)
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        } catch (e: Exception) {
            Log.e(tag, "Error checking mobile data state", e)
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }
    }

    /**
     * One pass over all eleven states: each is read fresh, compared with its baseline and passed
     * to its handle*Change method only when different. Because this method returns early unless
     * the screen is on and unlocked, the handlers reached from here normally refresh widgets at
     * once instead of raising pending flags.
     */
    private fun checkConnectivityStates() {
        // A poll posted while the screen was on can run after it has turned off, or while the
        // keyguard is shown; this guard skips the whole pass then.
        if (!shouldUpdateWidgetsNow()) {
            Log.d(tag, "Screen off or device locked, skipping connectivity check")
            return
        }

        Log.d(tag, "Periodic check, checking connectivity states")

        // A transitional reading such as ENABLING passes this != check, but handleWifiStateChange
        // drops it without touching the baseline, so the next poll compares against the same
        // baseline again.
        val currentWifiState = wifiManager.wifiState
        if (currentWifiState != lastWifiState) {
            handleWifiStateChange(currentWifiState)
        }

        val currentDataState = isMobileDataEnabled()
        if (currentDataState != lastDataState) {
            handleDataStateChange(currentDataState)
        }

        val currentAirplaneState = isAirplaneModeEnabled()
        if (currentAirplaneState != lastAirplaneState) {
            handleAirplaneModeStateChange(currentAirplaneState)
        }

        // Mapped to STATE_ON or STATE_OFF; if the receiver had stored a TURNING_* value, this
        // reading differs from it and is passed on as a change.
        val currentBluetoothState = if (bluetoothAdapter.isEnabled) {
            BluetoothAdapter.STATE_ON
        } else {
            BluetoothAdapter.STATE_OFF
        }
        if (currentBluetoothState != lastBluetoothState) {
            handleBluetoothStateChange(currentBluetoothState)
        }

        val currentAutoRotateState = isAutoRotateEnabled()
        if (currentAutoRotateState != lastAutoRotateState) {
            handleAutoRotateStateChange(currentAutoRotateState)
        }

        val currentRingerMode = audioManager.ringerMode
        if (currentRingerMode != lastRingerMode) {
            handleRingerModeChange(currentRingerMode)
        }

        val currentDarkModeState = isDarkModeEnabled()
        if (currentDarkModeState != lastDarkModeState) {
            handleDarkModeStateChange(currentDarkModeState)
        }

        // Runs the reflective hotspot probes on every screen-on poll, not only when a tether
        // broadcast arrives.
        val currentHotspotState = isHotspotEnabled()
        if (currentHotspotState != lastHotspotState) {
            handleHotspotStateChange(currentHotspotState)
        }

        val currentDNDState = getCurrentDNDState()
        if (currentDNDState != lastDNDState) {
            handleDNDStateChange(currentDNDState)
        }

        // The only place after onCreate where location is re-read, so Location widgets follow the
        // switch at the poll rate while the screen is on and unlocked.
        val currentLocationState = isLocationEnabled()
        if (currentLocationState != lastLocationState) {
            handleLocationStateChange(currentLocationState)
        }

        val currentAlarmState = isAlarmEnabled()
        if (currentAlarmState != lastAlarmState) {
            handleAlarmStateChange(currentAlarmState)
        }
    }

    /**
     * Shared by the network callback and the connectivity receiver; source only labels the log
     * line. It re-reads the data state instead of trusting the event and acts only when the
     * reading differs from lastDataState, so a burst of callbacks for one change produces a single
     * update.
     */
    private fun checkDataState(source: String) {
        Log.d(tag, "$source, checking data state")

        val currentDataState = isMobileDataEnabled()
        Log.d(tag, "Current data state: $currentDataState, last state: $lastDataState")

        if (currentDataState != lastDataState) {
            handleDataStateChange(currentDataState)
        }
    }

    /**
     * True only when the screen is interactive and the keyguard is not locked. Screen on but
     * locked gives false; screen off gives false whatever the keyguard reports.
     */
    private fun shouldUpdateWidgetsNow(): Boolean {
        val isScreenOn = powerManager.isInteractive
        val isLocked = keyguardManager.isKeyguardLocked

        return isScreenOn && !isLocked
    }

    /**
     * Only a direct move from ENABLED to DISABLED or from DISABLED to ENABLED counts. ENABLED to
     * UNKNOWN, or any pair involving the -1 default, does not.
     */
    private fun isSignificantWifiStateChange(oldState: Int, newState: Int): Boolean {
        return (oldState == WifiManager.WIFI_STATE_ENABLED && newState == WifiManager.WIFI_STATE_DISABLED) ||
                (oldState == WifiManager.WIFI_STATE_DISABLED && newState == WifiManager.WIFI_STATE_ENABLED)
    }

    /**
     * Listens for networks with cellular transport without asking the system to bring one up.
     * Every callback simply triggers checkDataState, so the callbacks' own arguments are never
     * used.
     */
    private fun registerNetworkCallback() {
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                checkDataState("Mobile network available")
            }

            override fun onLost(network: Network) {
                checkDataState("Mobile network lost")
            }

            override fun onUnavailable() {
                checkDataState("Mobile network unavailable")
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                checkDataState("Mobile network capabilities changed")
            }
        }

        // The !! cannot fail here because networkCallback was assigned just above.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)

        Log.d(tag, "Network callback registered")
    }

    /**
     * Reacts only to WIFI_STATE_CHANGED_ACTION. The new state comes from the intent extra,
     * defaulting to WIFI_STATE_UNKNOWN when missing, and handleWifiStateChange then decides
     * whether it merits a widget update.
     */
    private fun registerWifiReceiver() {
        wifiReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
                    val wifiState = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN
                    )
                    // The previous state is read only for the log line; the comparison uses
                    // lastWifiState, not this extra.
                    val prevState = intent.getIntExtra(
                        WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN
                    )

                    Log.d(tag, "WiFi state changed: ${getWifiStateString(prevState)} -> ${getWifiStateString(wifiState)}")

                    // A broadcast that repeats the current baseline stops here. Transitional
                    // states pass and are filtered inside the handler.
                    if (wifiState != lastWifiState) {
                        handleWifiStateChange(wifiState)
                    } else {
                        Log.d(tag, "WiFi state unchanged, no widget update needed")
                    }
                }
            }
        }

        try {
            val filter = IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
            // From Android 14 (UPSIDE_DOWN_CAKE) the receiver is registered with
            // RECEIVER_NOT_EXPORTED. System broadcasts such as this one still reach a non-exported
            // receiver, while other apps cannot send to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(wifiReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(wifiReceiver, filter)
            }
            Log.d(tag, "WiFi state change receiver registered")
        } catch (e: Exception) {
            Log.e(tag, "Failed to register WiFi state receiver", e)
        }
    }

    /**
     * The broadcast result is re-read from Settings rather than taken from the intent extra, so it
     * goes through the same read as the observer.
     */
    private fun registerAirplaneModeReceiver() {
        airplaneModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_AIRPLANE_MODE_CHANGED) {
                    // Whichever of this receiver and the settings observer fires first updates
                    // lastAirplaneState; the second then reads the same value and does nothing.
                    val newAirplaneState = isAirplaneModeEnabled()
                    Log.d(tag, "Airplane Mode broadcast received, state: $newAirplaneState")

                    if (newAirplaneState != lastAirplaneState) {
                        handleAirplaneModeStateChange(newAirplaneState)
                    }
                }
            }
        }

        try {
            val filter = IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(airplaneModeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(airplaneModeReceiver, filter)
            }
            Log.d(tag, "Airplane Mode broadcast receiver registered")
        } catch (e: Exception) {
            Log.e(tag, "Failed to register airplane mode receiver", e)
        }
    }

    /**
     * Watches the AIRPLANE_MODE_ON global setting through the content resolver, as a second
     * trigger beside the broadcast. notifyForDescendants is false, so only changes to this exact
     * setting URI call onChange.
     */
    private fun registerAirplaneModeObserver() {
        val handler = Handler(Looper.getMainLooper())

        // The handler puts onChange on the main thread, the thread the receivers also run on, so
        // both triggers act on the baseline one after the other.
        airplaneObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                val newAirplaneState = isAirplaneModeEnabled()
                Log.d(tag, "Airplane Mode setting changed: $lastAirplaneState -> $newAirplaneState")

                if (newAirplaneState != lastAirplaneState) {
                    handleAirplaneModeStateChange(newAirplaneState)
                } else {
                    Log.d(tag, "Airplane Mode state unchanged, no widget update needed")
                }
            }
        }

        contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON),
            false,
            airplaneObserver!!
        )

        Log.d(tag, "Airplane Mode setting observer registered")
    }

    /**
     * Takes the new state from EXTRA_STATE, so transitional TURNING_ON and TURNING_OFF values
     * reach the handler too. Example: with baseline STATE_OFF, turning Bluetooth on first delivers
     * TURNING_ON, which differs and is stored with a widget update, then STATE_ON, which differs
     * again and causes a second update.
     */
    private fun registerBluetoothReceiver() {
        bluetoothReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    // BluetoothAdapter.ERROR is the fallback when an extra is missing; it also
                    // differs from the baseline and is passed on.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    val prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR)

                    Log.d(tag, "Bluetooth state changed: ${getBluetoothStateString(prevState)} -> ${getBluetoothStateString(state)}")

                    if (state != lastBluetoothState) {
                        handleBluetoothStateChange(state)
                    } else {
                        Log.d(tag, "Bluetooth state unchanged, no widget update needed")
                    }
                }
            }
        }

        try {
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(bluetoothReceiver, filter)
            }
            Log.d(tag, "Bluetooth state change receiver registered")
        } catch (e: Exception) {
            Log.e(tag, "Failed to register bluetooth state receiver", e)
        }
    }

    /**
     * Watches the ACCELEROMETER_ROTATION system setting. Each onChange re-reads it and compares
     * with the baseline, so a notification that leaves the value unchanged only logs.
     */
    private fun registerAutoRotateObserver() {
        val handler = Handler(Looper.getMainLooper())

        autoRotateObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                val newAutoRotateState = isAutoRotateEnabled()
                Log.d(tag, "Auto Rotate setting changed: $lastAutoRotateState -> $newAutoRotateState")

                if (newAutoRotateState != lastAutoRotateState) {
                    handleAutoRotateStateChange(newAutoRotateState)
                } else {
                    Log.d(tag, "Auto Rotate state unchanged, no widget update needed")
                }
            }
        }

        contentResolver.registerContentObserver(
            android.provider.Settings.System.getUriFor(android.provider.Settings.System.ACCELEROMETER_ROTATION),
            false,
            autoRotateObserver!!
        )

        Log.d(tag, "Auto Rotate setting observer registered")
    }

    /**
     * Re-reads the ringer mode from AudioManager on each broadcast rather than taking it from the
     * intent, so the value compared is the one the poll would also see.
     */
    private fun registerRingerModeReceiver() {
        ringerModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == AudioManager.RINGER_MODE_CHANGED_ACTION) {
                    val ringerMode = audioManager.ringerMode
                    Log.d(tag, "Ringer mode changed from ${getRingerModeString(lastRingerMode)} to ${getRingerModeString(ringerMode)}")

                    if (ringerMode != lastRingerMode) {
                        handleRingerModeChange(ringerMode)
                    } else {
                        Log.d(tag, "Ringer mode unchanged, no widget update needed")
                    }
                }
            }
        }

        try {
            val filter = IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(ringerModeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(ringerModeReceiver, filter)
            }
            Log.d(tag, "Ringer mode receiver registered")
        } catch (e: Exception) {
            Log.e(tag, "Failed to register ringer mode receiver", e)
        }
    }

    /**
     * ACTION_CONFIGURATION_CHANGED arrives for any configuration change, such as rotation or
     * locale. Most of these broadcasts leave the night bits alone and end in the unchanged branch.
     */
    private fun registerConfigurationReceiver() {
        configurationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_CONFIGURATION_CHANGED) {
                    val newDarkModeState = isDarkModeEnabled()
                    Log.d(tag, "Configuration changed, checking dark mode: $lastDarkModeState -> $newDarkModeState")

                    if (newDarkModeState != lastDarkModeState) {
                        handleDarkModeStateChange(newDarkModeState)
                    } else {
                        Log.d(tag, "Dark mode state unchanged, no widget update needed")
                    }
                }
            }
        }

        try {
            val filter = IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(configurationReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(configurationReceiver, filter)
            }
            Log.d(tag, "Configuration change receiver registered for dark mode monitoring")
        } catch (e: Exception) {
            Log.e(tag, "Failed to register configuration change receiver", e)
        }
    }

    /**
     * All three actions act only as triggers: the extras are ignored and the hotspot state is
     * re-read through the reflective probes. WIFI_STATE_CHANGED_ACTION is also handled by the
     * Wi-Fi receiver, so one Wi-Fi toggle reaches both receivers, and each checks its own
     * baseline.
     */
    private fun registerTetherReceiver() {
        tetherReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // intent.action is nullable; a null action matches no branch and is ignored.
                when (intent.action) {
                    ACTION_TETHER_STATE_CHANGED,
                    ACTION_WIFI_AP_STATE_CHANGED,
                    WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                        Log.d(tag, "Received tether/hotspot broadcast: ${intent.action}")

                        val newHotspotState = isHotspotEnabled()
                        if (newHotspotState != lastHotspotState) {
                            handleHotspotStateChange(newHotspotState)
                        } else {
                            Log.d(tag, "Hotspot state unchanged, no widget update needed")
                        }
                    }
                }
            }
        }

        try {
            val filter = IntentFilter().apply {
                addAction(ACTION_TETHER_STATE_CHANGED)
                addAction(ACTION_WIFI_AP_STATE_CHANGED)
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(tetherReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(tetherReceiver, filter)
            }
            Log.d(tag, "Tether/Hotspot receiver registered")
        } catch (e: Exception) {
            Log.e(tag, "Failed to register tether/hotspot receiver", e)
        }
    }

    /**
     * Re-reads the interruption filter from NotificationManager on each broadcast. A move between
     * two non-ALL filters also counts, because the whole value is compared.
     */
    private fun registerDNDReceiver() {
        dndReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED) {
                    val newDNDState = getCurrentDNDState()
                    Log.d(tag, "DND state changed: ${getDNDStateString(lastDNDState)} -> ${getDNDStateString(newDNDState)}")

                    if (newDNDState != lastDNDState) {
                        handleDNDStateChange(newDNDState)
                    } else {
                        Log.d(tag, "DND state unchanged, no widget update needed")
                    }
                }
            }
        }

        try {
            val filter = IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(dndReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(dndReceiver, filter)
            }
            Log.d(tag, "DND state change receiver registered")
        } catch (e: Exception) {
            Log.e(tag, "Failed to register DND receiver", e)
        }
    }

    /**
     * Time and time-zone changes trigger a re-read as well as the next-alarm broadcast. Only
     * presence is compared: an alarm moved to another time keeps the state true and refreshes no
     * widget, while removing the last alarm flips it to false.
     */
    private fun registerAlarmReceiver() {
        alarmChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    ACTION_NEXT_ALARM_CLOCK_CHANGED,
                    Intent.ACTION_TIME_CHANGED,
                    Intent.ACTION_TIMEZONE_CHANGED -> {
                        val newAlarmState = isAlarmEnabled()
                        Log.d(tag, "Alarm change broadcast received: ${intent.action}, state: $newAlarmState")

                        if (newAlarmState != lastAlarmState) {
                            handleAlarmStateChange(newAlarmState)
                        } else {
                            Log.d(tag, "Alarm state unchanged, no update needed")
                        }
                    }
                }
            }
        }

        try {
            val filter = IntentFilter().apply {
                addAction(ACTION_NEXT_ALARM_CLOCK_CHANGED)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(alarmChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(alarmChangeReceiver, filter)
            }
            Log.d(tag, "Alarm change receiver registered")
        } catch (e: Exception) {
            Log.e(tag, "Failed to register alarm change receiver", e)
        }
    }

    /**
     * CONNECTIVITY_ACTION and the SIM state broadcast are further triggers for the data check the
     * network callback runs. Because checkDataState compares against lastDataState, a change seen
     * by both paths refreshes widgets once.
     */
    private fun registerConnectivityReceiver() {
        connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    ConnectivityManager.CONNECTIVITY_ACTION,
                    "android.intent.action.SIM_STATE_CHANGED" -> {
                        Log.d(tag, "Connectivity change broadcast received: ${intent.action}")
                        // The action is passed as the source, so the log shows which broadcast
                        // triggered the check.
                        checkDataState("Broadcast: ${intent.action}")
                    }
                }
            }
        }

        try {
            val filter = IntentFilter().apply {
                addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                addAction("android.intent.action.SIM_STATE_CHANGED")
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(connectivityReceiver, filter)
            }
            Log.d(tag, "Connectivity broadcast receiver registered")
        } catch (e: Exception) {
            Log.e(tag, "Failed to register connectivity receiver", e)
        }
    }

    /**
     * SCREEN_OFF and SCREEN_ON reschedule the poll so its delay follows the screen. SCREEN_ON and
     * USER_PRESENT both drain the pending flags, and SCREEN_ON does so without checking the
     * keyguard.
     */
    private fun registerScreenStateReceiver() {
        screenStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        Log.d(tag, "Screen turned OFF")
                        // Replaces a queued 10 s poll with a 30 min one right away, instead of
                        // only after the next poll has run.
                        scheduleNextCheck()
                    }
                    Intent.ACTION_SCREEN_ON -> {
                        Log.d(tag, "Screen turned ON")
                        // Brings polling back to 10 s at once, instead of waiting up to 30 min for
                        // the off-screen poll to come round.
                        scheduleNextCheck()

                        // Each flag is cleared right after its own refresh, so a group refreshed
                        // here is not refreshed again when USER_PRESENT follows.
                        if (pendingWifiUpdate || pendingDataUpdate || pendingAirplaneUpdate || pendingBluetoothUpdate ||
                            pendingAutoRotateUpdate || pendingSoundUpdate || pendingDarkModeUpdate ||
                            pendingHotspotUpdate || pendingDNDUpdate || pendingLocationUpdate || pendingAlarmUpdate) {
                            Log.d(tag, "Applying pending updates now that screen is on")
                            if (pendingWifiUpdate) {
                                updateWifiWidgets()
                                pendingWifiUpdate = false
                            }
                            if (pendingDataUpdate) {
                                updateDataWidgets()
                                pendingDataUpdate = false
                            }
                            if (pendingAirplaneUpdate) {
                                updateAirplaneWidgets()
                                pendingAirplaneUpdate = false
                            }
                            if (pendingBluetoothUpdate) {
                                updateBluetoothWidgets()
                                pendingBluetoothUpdate = false
                            }
                            if (pendingAutoRotateUpdate) {
                                updateAutoRotateWidgets()
                                pendingAutoRotateUpdate = false
                            }
                            if (pendingSoundUpdate) {
                                updateSoundWidgets()
                                pendingSoundUpdate = false
                            }
                            if (pendingDarkModeUpdate) {
                                updateDarkModeWidgets()
                                pendingDarkModeUpdate = false
                            }
                            if (pendingHotspotUpdate) {
                                updateHotspotWidgets()
                                pendingHotspotUpdate = false
                            }
                            if (pendingDNDUpdate) {
                                updateDNDWidgets()
                                pendingDNDUpdate = false
                            }
                            if (pendingLocationUpdate) {
                                updateLocationWidgets()
                                pendingLocationUpdate = false
                            }
                            if (pendingAlarmUpdate) {
                                updateAlarmWidgets()
                                pendingAlarmUpdate = false
                            }
                        }
                    }
                    // Handles changes that arrived while the screen was on but locked. Example:
                    // after SCREEN_ON has drained everything, Bluetooth is toggled from the lock
                    // screen; shouldUpdateWidgetsNow is false, so pendingBluetoothUpdate is
                    // raised, and this branch sends the Bluetooth refresh once the user unlocks.
                    Intent.ACTION_USER_PRESENT -> {
                        Log.d(tag, "Device unlocked")

                        if (pendingWifiUpdate || pendingDataUpdate || pendingAirplaneUpdate || pendingBluetoothUpdate ||
                            pendingAutoRotateUpdate || pendingSoundUpdate || pendingDarkModeUpdate ||
                            pendingHotspotUpdate || pendingDNDUpdate || pendingLocationUpdate || pendingAlarmUpdate) {
                            Log.d(tag, "Applying pending updates now that device is unlocked")
                            if (pendingWifiUpdate) {
                                updateWifiWidgets()
                                pendingWifiUpdate = false
                            }
                            if (pendingDataUpdate) {
                                updateDataWidgets()
                                pendingDataUpdate = false
                            }
                            if (pendingAirplaneUpdate) {
                                updateAirplaneWidgets()
                                pendingAirplaneUpdate = false
                            }
                            if (pendingBluetoothUpdate) {
                                updateBluetoothWidgets()
                                pendingBluetoothUpdate = false
                            }
                            if (pendingAutoRotateUpdate) {
                                updateAutoRotateWidgets()
                                pendingAutoRotateUpdate = false
                            }
                            if (pendingSoundUpdate) {
                                updateSoundWidgets()
                                pendingSoundUpdate = false
                            }
                            if (pendingDarkModeUpdate) {
                                updateDarkModeWidgets()
                                pendingDarkModeUpdate = false
                            }
                            if (pendingHotspotUpdate) {
                                updateHotspotWidgets()
                                pendingHotspotUpdate = false
                            }
                            if (pendingDNDUpdate) {
                                updateDNDWidgets()
                                pendingDNDUpdate = false
                            }
                            if (pendingLocationUpdate) {
                                updateLocationWidgets()
                                pendingLocationUpdate = false
                            }
                            if (pendingAlarmUpdate) {
                                updateAlarmWidgets()
                                pendingAlarmUpdate = false
                            }
                        }
                    }
                }
            }
        }

        // SCREEN_ON and SCREEN_OFF are delivered only to receivers registered at runtime, as this
        // one is.
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                registerReceiver(screenStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(screenStateReceiver, filter)
            }
            Log.d(tag, "Screen state receiver registered")
        } catch (e: Exception) {
            Log.e(tag, "Failed to register screen state receiver", e)
        }
    }

    /**
     * Filters the incoming Wi-Fi state before it can touch the baseline, then stores it and either
     * refreshes the Wi-Fi widgets or marks them pending.
     */
    private fun handleWifiStateChange(state: Int) {
        // ENABLING and DISABLING are dropped without changing lastWifiState, so the settled state
        // that follows is compared against the last settled one.
        if (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLING) {
            Log.d(tag, "Skipping transitional WiFi state: ${getWifiStateString(state)}")
            return
        }

        // This also drops any value not in the ENABLED/DISABLED pair, such as WIFI_STATE_UNKNOWN,
        // which the receiver uses as its default for a missing extra.
        // A settled state always replaces a baseline that is not ENABLED or DISABLED.
        val isSettled = state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED
        val baselineSettled = lastWifiState == WifiManager.WIFI_STATE_ENABLED ||
                lastWifiState == WifiManager.WIFI_STATE_DISABLED
        // Example: baseline ENABLED and new DISABLED is significant and passes. Baseline ENABLING,
        // read in onCreate during a toggle, with new ENABLED is not significant, but the new state
        // is settled and the baseline is not, so it passes too. Baseline ENABLED with new UNKNOWN
        // passes neither test and is skipped, leaving ENABLED as the baseline.
        if (!isSignificantWifiStateChange(lastWifiState, state) && !(isSettled && !baselineSettled)) {
            Log.d(tag, "Non-significant WiFi state change, skipping update")
            return
        }

        Log.d(tag, "WiFi state changed from $lastWifiState to $state")
        // The baseline changes only after both filters pass, so after its first accepted change
        // lastWifiState is always ENABLED or DISABLED.
        lastWifiState = state
        updateNotification()

        // The baseline is stored even when the refresh is deferred. A later event therefore
        // compares against the newest state, and a change followed by a change back while locked
        // still leaves just one pending refresh.
        if (shouldUpdateWidgetsNow()) {
            Log.d(tag, "Screen on and unlocked, updating WiFi widgets immediately")
            updateWifiWidgets()
            pendingWifiUpdate = false
        } else {
            Log.d(tag, "Screen off or locked, marking WiFi update as pending")
            pendingWifiUpdate = true
        }
    }

    /**
     * No filtering beyond the caller's != check: the new value becomes the baseline, and the Data
     * widgets are refreshed now or marked pending.
     */
    private fun handleDataStateChange(state: Boolean) {
        Log.d(tag, "Mobile Data state changed from $lastDataState to $state")
        // Storing before the refresh keeps the log lines in updateDataWidgets, which print
        // lastDataState, in step with the change; the broadcast itself carries no state.
        lastDataState = state
        updateNotification()

        if (shouldUpdateWidgetsNow()) {
            Log.d(tag, "Screen on and unlocked, updating Data widgets immediately")
            updateDataWidgets()
            pendingDataUpdate = false
        } else {
            Log.d(tag, "Screen off or locked, marking Data update as pending")
            pendingDataUpdate = true
        }
    }

    /**
     * Reached from the airplane broadcast, the settings observer and the poll; the first of these
     * to see a new value wins, and the others then find it equal.
     */
    private fun handleAirplaneModeStateChange(state: Boolean) {
        Log.d(tag, "Airplane Mode state changed from $lastAirplaneState to $state")
        lastAirplaneState = state
        updateNotification()

        if (shouldUpdateWidgetsNow()) {
            Log.d(tag, "Screen on and unlocked, updating Airplane Mode widgets immediately")
            updateAirplaneWidgets()
            pendingAirplaneUpdate = false
        } else {
            Log.d(tag, "Screen off or locked, marking Airplane Mode update as pending")
            pendingAirplaneUpdate = true
        }
    }

    /**
     * Unlike the Wi-Fi handler, this one accepts transitional values, so lastBluetoothState can
     * hold TURNING_ON or TURNING_OFF until the next event or poll replaces it.
     */
    private fun handleBluetoothStateChange(state: Int) {
        Log.d(tag, "Bluetooth state actually changed from $lastBluetoothState to $state")
        lastBluetoothState = state
        updateNotification()

        if (shouldUpdateWidgetsNow()) {
            Log.d(tag, "Screen on and unlocked, updating Bluetooth widgets immediately")
            updateBluetoothWidgets()
            pendingBluetoothUpdate = false
        } else {
            Log.d(tag, "Screen off or locked, marking Bluetooth update as pending")
            pendingBluetoothUpdate = true
        }
    }

    /**
     * Reached from the settings observer and the poll; the boolean baseline is replaced and the
     * Auto Rotate widgets are refreshed or marked pending.
     */
    private fun handleAutoRotateStateChange(state: Boolean) {
        Log.d(tag, "Auto Rotate state actually changed from $lastAutoRotateState to $state")
        lastAutoRotateState = state
        updateNotification()

        if (shouldUpdateWidgetsNow()) {
            Log.d(tag, "Screen on and unlocked, updating Auto Rotate widgets immediately")
            updateAutoRotateWidgets()
            pendingAutoRotateUpdate = false
        } else {
            Log.d(tag, "Screen off or locked, marking Auto Rotate update as pending")
            pendingAutoRotateUpdate = true
        }
    }

    /**
     * A pending Sound refresh covers every provider in the sound group, including the AlertSlider
     * and Vibrate widgets, since updateSoundWidgets walks all of them.
     */
    private fun handleRingerModeChange(mode: Int) {
        Log.d(tag, "Ringer mode actually changed from $lastRingerMode to $mode")
        lastRingerMode = mode
        updateNotification()

        if (shouldUpdateWidgetsNow()) {
            Log.d(tag, "Screen on and unlocked, updating Sound widgets immediately")
            updateSoundWidgets()
            pendingSoundUpdate = false
        } else {
            Log.d(tag, "Screen off or locked, marking Sound update as pending")
            pendingSoundUpdate = true
        }
    }

    /**
     * Reached from the configuration receiver and the poll; both pass the same boolean from
     * isDarkModeEnabled.
     */
    private fun handleDarkModeStateChange(state: Boolean) {
        Log.d(tag, "Dark mode state changed from $lastDarkModeState to $state")
        lastDarkModeState = state
        updateNotification()

        if (shouldUpdateWidgetsNow()) {
            Log.d(tag, "Screen on and unlocked, updating Dark Mode widgets immediately")
            updateDarkModeWidgets()
            pendingDarkModeUpdate = false
        } else {
            Log.d(tag, "Screen off or locked, marking Dark Mode update as pending")
            pendingDarkModeUpdate = true
        }
    }

    /**
     * The hotspot value always comes from the reflective probes, whichever path led here, so a
     * broadcast and a later poll read it the same way.
     */
    private fun handleHotspotStateChange(state: Boolean) {
        Log.d(tag, "Hotspot state changed from $lastHotspotState to $state")
        lastHotspotState = state
        updateNotification()

        if (shouldUpdateWidgetsNow()) {
            Log.d(tag, "Screen on and unlocked, updating Hotspot widgets immediately")
            updateHotspotWidgets()
            pendingHotspotUpdate = false
        } else {
            Log.d(tag, "Screen off or locked, marking Hotspot update as pending")
            pendingHotspotUpdate = true
        }
    }

    /**
     * Receives the raw interruption filter; any new filter value refreshes the DND widgets, not
     * only a switch to or from INTERRUPTION_FILTER_ALL.
     */
    private fun handleDNDStateChange(state: Int) {
        Log.d(tag, "DND state actually changed from $lastDNDState to $state")
        lastDNDState = state
        updateNotification()

        if (shouldUpdateWidgetsNow()) {
            Log.d(tag, "Screen on and unlocked, updating DND widgets immediately")
            updateDNDWidgets()
            pendingDNDUpdate = false
        } else {
            Log.d(tag, "Screen off or locked, marking DND update as pending")
            pendingDNDUpdate = true
        }
    }

    /**
     * Only the poll calls this, right after checking that the screen is on and unlocked. The
     * pending branch therefore applies only if that changes between the two calls.
     */
    private fun handleLocationStateChange(state: Boolean) {
        Log.d(tag, "Location state changed from $lastLocationState to $state")
        lastLocationState = state
        updateNotification()

        if (shouldUpdateWidgetsNow()) {
            Log.d(tag, "Screen on and unlocked, updating Location widgets immediately")
            updateLocationWidgets()
            pendingLocationUpdate = false
        } else {
            Log.d(tag, "Screen off or locked, marking Location update as pending")
            pendingLocationUpdate = true
        }
    }

    /**
     * Reached from the alarm receiver and the poll; the boolean only records whether any alarm is
     * pending.
     */
    private fun handleAlarmStateChange(state: Boolean) {
        Log.d(tag, "Alarm state changed from $lastAlarmState to $state")
        lastAlarmState = state
        updateNotification()

        if (shouldUpdateWidgetsNow()) {
            Log.d(tag, "Screen on and unlocked, updating Alarm widgets immediately")
            updateAlarmWidgets()
            pendingAlarmUpdate = false
        } else {
            Log.d(tag, "Screen off or locked, marking Alarm update as pending")
            pendingAlarmUpdate = true
        }
    }

    /**
     * Adds up the placed widgets of every provider class in the list, so a provider missing from
     * this list cannot keep the service alive. Each lookup sits in its own try, so one failing
     * provider is logged and skipped. Example: two Wifi1 widgets and one DND3 widget give a total
     * of 3 and a result of true.
     */
    private fun areAnyWidgetsActive(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        var totalWidgets = 0

        val widgetClasses = listOf(
            Wifi4::class.java, Wifi2::class.java, Wifi3::class.java, Wifi1::class.java,
            Data4::class.java, Data2::class.java, Data3::class.java, Data1::class.java,
            Airplane4::class.java, Airplane2::class.java, Airplane3::class.java, Airplane1::class.java,
            Bluetooth1::class.java, Bluetooth2::class.java, Bluetooth3::class.java, Bluetooth4::class.java,
            Autorotate4::class.java, Autorotate2::class.java, Autorotate3::class.java, Autorotate1::class.java,
            Sound4::class.java, Sound2::class.java, Sound3::class.java, Sound1::class.java,
            AlertSlider1::class.java, AlertSlider2::class.java, AlertSlider3::class.java,
            Vibrate1::class.java, Vibrate2::class.java, Vibrate3::class.java, Vibrate4::class.java,
            DarkMode4::class.java, DarkMode2::class.java, DarkMode3::class.java, DarkMode1::class.java,
            Hotspot4::class.java, Hotspot2::class.java, Hotspot3::class.java, Hotspot1::class.java,
            DND4::class.java, DND1::class.java, DND2::class.java, DND3::class.java,
            Location4::class.java, Location2::class.java, Location3::class.java, Location1::class.java,
            Alarm4::class.java, Alarm1::class.java, Alarm2::class.java, Alarm3::class.java
        )

        for (widgetClass in widgetClasses) {
            try {
                // getAppWidgetIds returns an empty array for a provider with no placed widgets,
                // which adds nothing to the total.
                val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(this, widgetClass))
                if (widgetIds.isNotEmpty()) {
                    totalWidgets += widgetIds.size
                    Log.d(tag, "${widgetClass.simpleName}: ${widgetIds.size} active widgets")
                }
            } catch (e: Exception) {
                Log.e(tag, "Error checking ${widgetClass.simpleName}", e)
            }
        }

        Log.d(tag, "Total active settings widgets: $totalWidgets")
        // Whether the total is above zero decides both the stop in onStartCommand and the end of
        // the polling chain.
        return totalWidgets > 0
    }

    /**
     * True when any of the four Wi-Fi provider classes has at least one placed widget. Unlike
     * areAnyWidgetsActive, a lookup failure here is not caught and propagates to onStartCommand.
     */
    private fun areWifiWidgetsActive(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val wifiActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Wifi4::class.java))
        val wifi2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Wifi2::class.java))
        val wifi3ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Wifi3::class.java))
        val wifi1ActiveIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Wifi1::class.java)
        )

        // All four lookups have already run above, so the log can print every count even though ||
        // stops at the first non-empty array.
        val anyWidgetActive = wifiActiveIds.isNotEmpty() || wifi2ActiveIds.isNotEmpty() ||
                wifi3ActiveIds.isNotEmpty() || wifi1ActiveIds.isNotEmpty()

        Log.d(tag, "Active WiFi widgets check: original=${wifiActiveIds.size}, " +
                "new=${wifi2ActiveIds.size}, wifi3=${wifi3ActiveIds.size}, wifi1=${wifi1ActiveIds.size}")

        return anyWidgetActive
    }

    /**
     * The same four-provider check for the Data classes; onStartCommand uses it to decide whether
     * to send the Data refresh at start.
     */
    private fun areDataWidgetsActive(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val dataActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Data4::class.java))
        val data2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Data2::class.java))
        val data3ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Data3::class.java))
        val data1ActiveIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Data1::class.java)
        )

        val anyWidgetActive = dataActiveIds.isNotEmpty() || data2ActiveIds.isNotEmpty() ||
                data3ActiveIds.isNotEmpty() || data1ActiveIds.isNotEmpty()

        Log.d(tag, "Active Data widgets check: original=${dataActiveIds.size}, " +
                "new=${data2ActiveIds.size}, data3=${data3ActiveIds.size}, data1=${data1ActiveIds.size}")

        return anyWidgetActive
    }

    /**
     * Checks the four Airplane providers. The result gates only the start-up refresh; change
     * events call updateAirplaneWidgets directly, and it skips providers with no widgets.
     */
    private fun areAirplaneWidgetsActive(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val airplaneActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Airplane4::class.java))
        val airplane2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Airplane2::class.java))
        val airplane3ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Airplane3::class.java))
        val airplane1ActiveIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Airplane1::class.java)
        )

        val anyWidgetActive = airplaneActiveIds.isNotEmpty() || airplane2ActiveIds.isNotEmpty() ||
                airplane3ActiveIds.isNotEmpty() || airplane1ActiveIds.isNotEmpty()

        Log.d(tag, "Active Airplane Mode widgets check: original=${airplaneActiveIds.size}, " +
                "new=${airplane2ActiveIds.size}, airplane3=${airplane3ActiveIds.size}, " +
                "airplane1=${airplane1ActiveIds.size}")

        return anyWidgetActive
    }

    /**
     * Checks the four Bluetooth providers in numeric order; the log labels are fixed text, so
     * "original" in this log refers to Bluetooth1.
     */
    private fun areBluetoothWidgetsActive(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val bluetoothActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Bluetooth1::class.java))
        val bluetooth2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Bluetooth2::class.java))
        val bluetooth3ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Bluetooth3::class.java))
        val bluetooth4ActiveIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Bluetooth4::class.java)
        )

        val anyWidgetActive = bluetoothActiveIds.isNotEmpty() || bluetooth2ActiveIds.isNotEmpty() ||
                bluetooth3ActiveIds.isNotEmpty() || bluetooth4ActiveIds.isNotEmpty()

        Log.d(tag, "Active Bluetooth widgets check: original=${bluetoothActiveIds.size}, " +
                "new=${bluetooth2ActiveIds.size}, bluetooth3=${bluetooth3ActiveIds.size}, " +
                "bluetooth4=${bluetooth4ActiveIds.size}")

        return anyWidgetActive
    }

    /**
     * Checks the four Autorotate providers; any placed widget among them enables the Auto Rotate
     * refresh at start.
     */
    private fun areAutoRotateWidgetsActive(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val autoRotateActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Autorotate4::class.java))
        val autoRotate2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Autorotate2::class.java))
        val autoRotate3ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Autorotate3::class.java))
        val autoRotate1ActiveIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Autorotate1::class.java)
        )

        val anyWidgetActive = autoRotateActiveIds.isNotEmpty() || autoRotate2ActiveIds.isNotEmpty() ||
                autoRotate3ActiveIds.isNotEmpty() || autoRotate1ActiveIds.isNotEmpty()

        Log.d(tag, "Active Auto Rotate widgets check: original=${autoRotateActiveIds.size}, " +
                "new=${autoRotate2ActiveIds.size}, autorotate3=${autoRotate3ActiveIds.size}, " +
                "rotate1=${autoRotate1ActiveIds.size}")

        return anyWidgetActive
    }

    /**
     * The sound group spans eleven providers, all driven by the ringer mode: four Sound, three
     * AlertSlider and four Vibrate classes. One placed widget in any of them is enough for the
     * start-up refresh, which then calls updateSoundWidgets for all of them.
     */
    private fun areSoundWidgetsActive(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val soundActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Sound4::class.java))
        val sound2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Sound2::class.java))
        val sound3ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Sound3::class.java))
        val soundThreeStateActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, AlertSlider1::class.java))
        val soundThreeState2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, AlertSlider2::class.java))
        val soundThreeState3ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, AlertSlider3::class.java))
        val sound1ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Sound1::class.java))
        val vibrate1ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Vibrate1::class.java))
        val vibrate2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Vibrate2::class.java))
        val vibrate3ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Vibrate3::class.java))
        val vibrate4ActiveIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Vibrate4::class.java)
        )

        val anyWidgetActive = soundActiveIds.isNotEmpty() || sound2ActiveIds.isNotEmpty() ||
                sound3ActiveIds.isNotEmpty() || soundThreeStateActiveIds.isNotEmpty() ||
                soundThreeState2ActiveIds.isNotEmpty() || soundThreeState3ActiveIds.isNotEmpty() ||
                sound1ActiveIds.isNotEmpty() || vibrate1ActiveIds.isNotEmpty() ||
                vibrate2ActiveIds.isNotEmpty() || vibrate3ActiveIds.isNotEmpty() ||
                vibrate4ActiveIds.isNotEmpty()

        Log.d(tag, "Active Sound widgets check: original=${soundActiveIds.size}, " +
                "new=${sound2ActiveIds.size}, sound3=${sound3ActiveIds.size}, " +
                "threeState=${soundThreeStateActiveIds.size}, " +
                "verticalThreeState=${soundThreeState2ActiveIds.size}, " +
                "2x2ThreeState=${soundThreeState3ActiveIds.size}, " +
                "sound1=${sound1ActiveIds.size}, " +
                "vibrate1=${vibrate1ActiveIds.size}, " +
                "vibrate2=${vibrate2ActiveIds.size}, " +
                "vibrate3=${vibrate3ActiveIds.size}, " +
                "vibrate4=${vibrate4ActiveIds.size}")

        return anyWidgetActive
    }

    /**
     * Checks the four DarkMode providers for the start-up refresh.
     */
    private fun areDarkModeWidgetsActive(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val darkModeActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, DarkMode4::class.java))
        val darkMode2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, DarkMode2::class.java))
        val darkMode3ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, DarkMode3::class.java))
        val darkMode1ActiveIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, DarkMode1::class.java)
        )

        val anyWidgetActive = darkModeActiveIds.isNotEmpty() || darkMode2ActiveIds.isNotEmpty() ||
                darkMode3ActiveIds.isNotEmpty() || darkMode1ActiveIds.isNotEmpty()

        Log.d(tag, "Active Dark Mode widgets check: original=${darkModeActiveIds.size}, " +
                "new=${darkMode2ActiveIds.size}, darkMode3=${darkMode3ActiveIds.size}, " +
                "darkMode1=${darkMode1ActiveIds.size}")

        return anyWidgetActive
    }

    /**
     * Checks the four Hotspot providers for the start-up refresh.
     */
    private fun areHotspotWidgetsActive(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val hotspotActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Hotspot4::class.java))
        val hotspot2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Hotspot2::class.java))
        val hotspot3ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Hotspot3::class.java))
        val hotspot1ActiveIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Hotspot1::class.java)
        )

        val anyWidgetActive = hotspotActiveIds.isNotEmpty() || hotspot2ActiveIds.isNotEmpty() ||
                hotspot3ActiveIds.isNotEmpty() || hotspot1ActiveIds.isNotEmpty()

        Log.d(tag, "Active Hotspot widgets check: original=${hotspotActiveIds.size}, " +
                "new=${hotspot2ActiveIds.size}, hotspot3=${hotspot3ActiveIds.size}, " +
                "hotspot1=${hotspot1ActiveIds.size}")

        return anyWidgetActive
    }

    /**
     * Checks the four DND providers; here DND4 is the one the log labels "original".
     */
    private fun areDNDWidgetsActive(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val dndActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, DND4::class.java))
        val dnd1ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, DND1::class.java))
        val dnd2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, DND2::class.java))
        val dnd3ActiveIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, DND3::class.java)
        )

        val anyWidgetActive = dndActiveIds.isNotEmpty() || dnd1ActiveIds.isNotEmpty() ||
                dnd2ActiveIds.isNotEmpty() || dnd3ActiveIds.isNotEmpty()

        Log.d(tag, "Active DND widgets check: original=${dndActiveIds.size}, " +
                "dnd1=${dnd1ActiveIds.size}, new=${dnd2ActiveIds.size}, " +
                "dnd3=${dnd3ActiveIds.size}")

        return anyWidgetActive
    }

    /**
     * Checks the four Location providers. Location has no event source of its own, so Location
     * widgets are refreshed only by this start-up refresh and by changes that the poll finds.
     */
    private fun areLocationWidgetsActive(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val locationActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Location4::class.java))
        val location2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Location2::class.java))
        val location3ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Location3::class.java))
        val location1ActiveIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Location1::class.java)
        )

        val anyWidgetActive = locationActiveIds.isNotEmpty() || location2ActiveIds.isNotEmpty() ||
                location3ActiveIds.isNotEmpty() || location1ActiveIds.isNotEmpty()

        Log.d(tag, "Active Location widgets check: original=${locationActiveIds.size}, " +
                "new=${location2ActiveIds.size}, location3=${location3ActiveIds.size}, " +
                "location1=${location1ActiveIds.size}")

        return anyWidgetActive
    }

    /**
     * Checks the four Alarm providers for the start-up refresh.
     */
    private fun areAlarmWidgetsActive(): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val alarmActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Alarm4::class.java))
        val alarm1ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Alarm1::class.java))
        val alarm2ActiveIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Alarm2::class.java))
        val alarm3ActiveIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, Alarm3::class.java)
        )

        val anyWidgetActive = alarmActiveIds.isNotEmpty() || alarm1ActiveIds.isNotEmpty() ||
                alarm2ActiveIds.isNotEmpty() || alarm3ActiveIds.isNotEmpty()

        Log.d(tag, "Active Alarm widgets check: original=${alarmActiveIds.size}, " +
                "alarm1=${alarm1ActiveIds.size}, new=${alarm2ActiveIds.size}, " +
                "alarm3=${alarm3ActiveIds.size}")

        return anyWidgetActive
    }

    /**
     * Sends one explicit ACTION_APPWIDGET_UPDATE broadcast per Airplane provider that has placed
     * widgets, with that provider's ids in EXTRA_APPWIDGET_IDS. The intent names the provider
     * class, so only that component receives it, and the state shown in the log line is not put in
     * the intent.
     */
    private fun updateAirplaneWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val airplaneIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Airplane4::class.java))
        if (airplaneIds.isNotEmpty()) {
            Log.d(tag, "Updating ${airplaneIds.size} original Airplane Mode widgets with new state: $lastAirplaneState")
            // The ids are looked up here rather than reused from areAirplaneWidgetsActive, so
            // widgets placed or removed since that check are accounted for.
            sendBroadcast(Intent(this, Airplane4::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, airplaneIds)
            })
            Log.d(tag, "Update broadcast sent to original Airplane Mode widgets")
        }

        val airplane2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Airplane2::class.java))
        if (airplane2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${airplane2Ids.size} new Airplane Mode widgets with new state: $lastAirplaneState")
            sendBroadcast(Intent(this, Airplane2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, airplane2Ids)
            })
            Log.d(tag, "Update broadcast sent to new Airplane Mode widgets")
        }

        val airplane3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Airplane3::class.java))
        if (airplane3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${airplane3Ids.size} Airplane3 widgets with new state: $lastAirplaneState")
            sendBroadcast(Intent(this, Airplane3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, airplane3Ids)
            })
            Log.d(tag, "Update broadcast sent to Airplane3 widgets")
        }

        val airplane1Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Airplane1::class.java))
        if (airplane1Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${airplane1Ids.size} Airplane1 widgets with new state: $lastAirplaneState")
            sendBroadcast(Intent(this, Airplane1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, airplane1Ids)
            })
            Log.d(tag, "Update broadcast sent to Airplane1 widgets")
        }
    }

    /**
     * The same per-provider broadcast for the four Bluetooth classes; unlike the Airplane version,
     * it also logs when a provider has no widgets.
     */
    private fun updateBluetoothWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val bluetoothIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Bluetooth1::class.java))
        if (bluetoothIds.isNotEmpty()) {
            Log.d(tag, "Updating ${bluetoothIds.size} Bluetooth widgets with new state: ${getBluetoothStateString(lastBluetoothState)}")
            sendBroadcast(Intent(this, Bluetooth1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, bluetoothIds)
            })
            Log.d(tag, "Update broadcast sent to original widgets")
        } else {
            Log.d(tag, "No original widgets found to update")
        }

        val bluetooth2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Bluetooth2::class.java))
        if (bluetooth2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${bluetooth2Ids.size} Bluetooth2 widgets with new state: ${getBluetoothStateString(lastBluetoothState)}")
            sendBroadcast(Intent(this, Bluetooth2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, bluetooth2Ids)
            })
            Log.d(tag, "Update broadcast sent to new widgets")
        } else {
            Log.d(tag, "No new widgets found to update")
        }

        val bluetooth3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Bluetooth3::class.java))
        if (bluetooth3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${bluetooth3Ids.size} Bluetooth3 widgets with new state: ${getBluetoothStateString(lastBluetoothState)}")
            sendBroadcast(Intent(this, Bluetooth3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, bluetooth3Ids)
            })
            Log.d(tag, "Update broadcast sent to Bluetooth3 widgets")
        } else {
            Log.d(tag, "No Bluetooth3 widgets found to update")
        }

        val bluetooth4Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Bluetooth4::class.java))
        if (bluetooth4Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${bluetooth4Ids.size} Bluetooth4 widgets with new state: ${getBluetoothStateString(lastBluetoothState)}")
            sendBroadcast(Intent(this, Bluetooth4::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, bluetooth4Ids)
            })
            Log.d(tag, "Update broadcast sent to Bluetooth4 widgets")
        } else {
            Log.d(tag, "No Bluetooth4 widgets found to update")
        }
    }

    /**
     * Refreshes the four Autorotate providers; Autorotate1 is sent last and, when it has no
     * widgets, is skipped without a log line.
     */
    private fun updateAutoRotateWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val autoRotateIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Autorotate4::class.java))
        if (autoRotateIds.isNotEmpty()) {
            Log.d(tag, "Updating ${autoRotateIds.size} Auto Rotate widgets with new state: $lastAutoRotateState")
            sendBroadcast(Intent(this, Autorotate4::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, autoRotateIds)
            })
            Log.d(tag, "Update broadcast sent to original Auto Rotate widgets")
        } else {
            Log.d(tag, "No original Auto Rotate widgets found to update")
        }

        val autoRotate2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Autorotate2::class.java))
        if (autoRotate2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${autoRotate2Ids.size} Auto Rotate 2 widgets with new state: $lastAutoRotateState")
            sendBroadcast(Intent(this, Autorotate2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, autoRotate2Ids)
            })
            Log.d(tag, "Update broadcast sent to new Auto Rotate widgets")
        } else {
            Log.d(tag, "No new Auto Rotate widgets found to update")
        }

        val autoRotate3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Autorotate3::class.java))
        if (autoRotate3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${autoRotate3Ids.size} Auto Rotate3 widgets with new state: $lastAutoRotateState")
            sendBroadcast(Intent(this, Autorotate3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, autoRotate3Ids)
            })
            Log.d(tag, "Update broadcast sent to Autorotate3 widgets")
        } else {
            Log.d(tag, "No Autorotate3 widgets found to update")
        }

        val autoRotate1Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Autorotate1::class.java))
        if (autoRotate1Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${autoRotate1Ids.size} Rotate1 widgets with new state: $lastAutoRotateState")
            sendBroadcast(Intent(this, Autorotate1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, autoRotate1Ids)
            })
            Log.d(tag, "Update broadcast sent to Rotate1 widgets")
        }
    }

    /**
     * Walks all eleven ringer-driven providers in a fixed order and broadcasts to each one with
     * placed widgets, so a single ringer change reaches Sound, AlertSlider and Vibrate widgets
     * alike.
     */
    private fun updateSoundWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val soundIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Sound4::class.java))
        if (soundIds.isNotEmpty()) {
            Log.d(tag, "Updating ${soundIds.size} Sound widgets with new state: ${getRingerModeString(lastRingerMode)}")
            sendBroadcast(Intent(this, Sound4::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, soundIds)
            })
            Log.d(tag, "Update broadcast sent to original Sound widgets")
        } else {
            Log.d(tag, "No original Sound widgets found to update")
        }

        val sound2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Sound2::class.java))
        if (sound2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${sound2Ids.size} Sound2 widgets with new state: ${getRingerModeString(lastRingerMode)}")
            sendBroadcast(Intent(this, Sound2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, sound2Ids)
            })
            Log.d(tag, "Update broadcast sent to new Sound widgets")
        } else {
            Log.d(tag, "No new Sound widgets found to update")
        }

        val sound3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Sound3::class.java))
        if (sound3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${sound3Ids.size} Sound3 widgets with new state: ${getRingerModeString(lastRingerMode)}")
            sendBroadcast(Intent(this, Sound3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, sound3Ids)
            })
            Log.d(tag, "Update broadcast sent to Sound3 widgets")
        } else {
            Log.d(tag, "No Sound3 widgets found to update")
        }

        // AlertSlider1 to AlertSlider3 are the providers the log calls three-state; they are
        // refreshed from the same ringer change as the Sound classes.
        val threeStateIds = appWidgetManager.getAppWidgetIds(ComponentName(this, AlertSlider1::class.java))
        if (threeStateIds.isNotEmpty()) {
            Log.d(tag, "Updating ${threeStateIds.size} SoundThreeState widgets with new state: ${getRingerModeString(lastRingerMode)}")
            sendBroadcast(Intent(this, AlertSlider1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, threeStateIds)
            })
            Log.d(tag, "Update broadcast sent to three-state Sound widgets")
        } else {
            Log.d(tag, "No three-state Sound widgets found to update")
        }

        val threeState2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, AlertSlider2::class.java))
        if (threeState2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${threeState2Ids.size} SoundThreeState2 (vertical) widgets with new state: ${getRingerModeString(lastRingerMode)}")
            sendBroadcast(Intent(this, AlertSlider2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, threeState2Ids)
            })
            Log.d(tag, "Update broadcast sent to vertical three-state Sound widgets")
        } else {
            Log.d(tag, "No vertical three-state Sound widgets found to update")
        }

        val threeState3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, AlertSlider3::class.java))
        if (threeState3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${threeState3Ids.size} SoundThreeState3 (2x2) widgets with new state: ${getRingerModeString(lastRingerMode)}")
            sendBroadcast(Intent(this, AlertSlider3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, threeState3Ids)
            })
            Log.d(tag, "Update broadcast sent to 2x2 three-state Sound widgets")
        } else {
            Log.d(tag, "No 2x2 three-state Sound widgets found to update")
        }

        val sound1Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Sound1::class.java))
        if (sound1Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${sound1Ids.size} Sound1 widgets with new state: ${getRingerModeString(lastRingerMode)}")
            sendBroadcast(Intent(this, Sound1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, sound1Ids)
            })
            Log.d(tag, "Update broadcast sent to Sound1 widgets")
        }

        // The Vibrate providers are refreshed on every ringer change, not only on moves into or
        // out of vibrate, because the handler does not look at which mode was entered.
        val vibrate1Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Vibrate1::class.java))
        if (vibrate1Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${vibrate1Ids.size} Vibrate1 widgets with new state: ${getRingerModeString(lastRingerMode)}")
            sendBroadcast(Intent(this, Vibrate1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, vibrate1Ids)
            })
            Log.d(tag, "Update broadcast sent to Vibrate1 widgets")
        }

        val vibrate2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Vibrate2::class.java))
        if (vibrate2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${vibrate2Ids.size} Vibrate2 widgets with new state: ${getRingerModeString(lastRingerMode)}")
            sendBroadcast(Intent(this, Vibrate2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, vibrate2Ids)
            })
            Log.d(tag, "Update broadcast sent to Vibrate2 widgets")
        }

        val vibrate3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Vibrate3::class.java))
        if (vibrate3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${vibrate3Ids.size} Vibrate3 widgets with new state: ${getRingerModeString(lastRingerMode)}")
            sendBroadcast(Intent(this, Vibrate3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, vibrate3Ids)
            })
            Log.d(tag, "Update broadcast sent to Vibrate3 widgets")
        }

        val vibrate4Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Vibrate4::class.java))
        if (vibrate4Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${vibrate4Ids.size} Vibrate4 widgets with new state: ${getRingerModeString(lastRingerMode)}")
            sendBroadcast(Intent(this, Vibrate4::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, vibrate4Ids)
            })
            Log.d(tag, "Update broadcast sent to Vibrate4 widgets")
        }
    }

    /**
     * Refreshes the four DarkMode providers after the configuration's night bits change, or at
     * start-up.
     */
    private fun updateDarkModeWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val darkModeIds = appWidgetManager.getAppWidgetIds(ComponentName(this, DarkMode4::class.java))
        if (darkModeIds.isNotEmpty()) {
            Log.d(tag, "Updating ${darkModeIds.size} Dark Mode widgets with new state: $lastDarkModeState")
            sendBroadcast(Intent(this, DarkMode4::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, darkModeIds)
            })
            Log.d(tag, "Update broadcast sent to original Dark Mode widgets")
        } else {
            Log.d(tag, "No original Dark Mode widgets found to update")
        }

        val darkMode2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, DarkMode2::class.java))
        if (darkMode2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${darkMode2Ids.size} Dark Mode 2 widgets with new state: $lastDarkModeState")
            sendBroadcast(Intent(this, DarkMode2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, darkMode2Ids)
            })
            Log.d(tag, "Update broadcast sent to new Dark Mode widgets")
        } else {
            Log.d(tag, "No new Dark Mode widgets found to update")
        }

        val darkMode3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, DarkMode3::class.java))
        if (darkMode3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${darkMode3Ids.size} Dark Mode3 widgets with new state: $lastDarkModeState")
            sendBroadcast(Intent(this, DarkMode3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, darkMode3Ids)
            })
            Log.d(tag, "Update broadcast sent to DarkMode3 widgets")
        } else {
            Log.d(tag, "No DarkMode3 widgets found to update")
        }

        val darkMode1Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, DarkMode1::class.java))
        if (darkMode1Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${darkMode1Ids.size} DarkMode1 widgets with new state: $lastDarkModeState")
            sendBroadcast(Intent(this, DarkMode1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, darkMode1Ids)
            })
            Log.d(tag, "Update broadcast sent to DarkMode1 widgets")
        }
    }

    /**
     * Refreshes the four Hotspot providers; apart from start-up, it runs only after the probes
     * reported a different on/off value.
     */
    private fun updateHotspotWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val hotspotIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Hotspot4::class.java))
        if (hotspotIds.isNotEmpty()) {
            Log.d(tag, "Updating ${hotspotIds.size} Hotspot widgets with new state: $lastHotspotState")
            sendBroadcast(Intent(this, Hotspot4::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, hotspotIds)
            })
            Log.d(tag, "Update broadcast sent to original Hotspot widgets")
        } else {
            Log.d(tag, "No original Hotspot widgets found to update")
        }

        val hotspot2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Hotspot2::class.java))
        if (hotspot2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${hotspot2Ids.size} Hotspot 2 widgets with new state: $lastHotspotState")
            sendBroadcast(Intent(this, Hotspot2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, hotspot2Ids)
            })
            Log.d(tag, "Update broadcast sent to new Hotspot widgets")
        } else {
            Log.d(tag, "No new Hotspot widgets found to update")
        }

        val hotspot3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Hotspot3::class.java))
        if (hotspot3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${hotspot3Ids.size} Hotspot3 widgets with new state: $lastHotspotState")
            sendBroadcast(Intent(this, Hotspot3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, hotspot3Ids)
            })
            Log.d(tag, "Update broadcast sent to Hotspot3 widgets")
        } else {
            Log.d(tag, "No Hotspot3 widgets found to update")
        }

        val hotspot1Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Hotspot1::class.java))
        if (hotspot1Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${hotspot1Ids.size} HOTSPOT1 widgets with new state: $lastHotspotState")
            sendBroadcast(Intent(this, Hotspot1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, hotspot1Ids)
            })
            Log.d(tag, "Update broadcast sent to HOTSPOT1 widgets")
        }
    }

    /**
     * Refreshes the four DND providers; the log names the new filter through getDNDStateString.
     */
    private fun updateDNDWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val dndIds = appWidgetManager.getAppWidgetIds(ComponentName(this, DND4::class.java))
        if (dndIds.isNotEmpty()) {
            Log.d(tag, "Updating ${dndIds.size} original DND widgets with new state: ${getDNDStateString(lastDNDState)}")
            sendBroadcast(Intent(this, DND4::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, dndIds)
            })
            Log.d(tag, "Update broadcast sent to original widgets")
        } else {
            Log.d(tag, "No original DND widgets found to update")
        }

        val dnd1Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, DND1::class.java))
        if (dnd1Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${dnd1Ids.size} DND1 widgets with new state: ${getDNDStateString(lastDNDState)}")
            sendBroadcast(Intent(this, DND1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, dnd1Ids)
            })
            Log.d(tag, "Update broadcast sent to DND1 widgets")
        } else {
            Log.d(tag, "No DND1 widgets found to update")
        }

        val dnd2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, DND2::class.java))
        if (dnd2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${dnd2Ids.size} new DND widgets with new state: ${getDNDStateString(lastDNDState)}")
            sendBroadcast(Intent(this, DND2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, dnd2Ids)
            })
            Log.d(tag, "Update broadcast sent to new widgets")
        } else {
            Log.d(tag, "No new DND widgets found to update")
        }

        val dnd3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, DND3::class.java))
        if (dnd3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${dnd3Ids.size} DND3 widgets with new state: ${getDNDStateString(lastDNDState)}")
            sendBroadcast(Intent(this, DND3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, dnd3Ids)
            })
            Log.d(tag, "Update broadcast sent to DND3 widgets")
        } else {
            Log.d(tag, "No DND3 widgets found to update")
        }
    }

    /**
     * Refreshes the four Location providers; reached from a poll-found change, the pending drain
     * and the start-up refresh.
     */
    private fun updateLocationWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val locationIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Location4::class.java))
        if (locationIds.isNotEmpty()) {
            Log.d(tag, "Updating ${locationIds.size} Location widgets with new state: $lastLocationState")
            sendBroadcast(Intent(this, Location4::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, locationIds)
            })
            Log.d(tag, "Update broadcast sent to original Location widgets")
        } else {
            Log.d(tag, "No original Location widgets found to update")
        }

        val location2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Location2::class.java))
        if (location2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${location2Ids.size} Location2 widgets with new state: $lastLocationState")
            sendBroadcast(Intent(this, Location2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, location2Ids)
            })
            Log.d(tag, "Update broadcast sent to new Location widgets")
        } else {
            Log.d(tag, "No new Location widgets found to update")
        }

        val location3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Location3::class.java))
        if (location3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${location3Ids.size} Location3 widgets with new state: $lastLocationState")
            sendBroadcast(Intent(this, Location3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, location3Ids)
            })
            Log.d(tag, "Update broadcast sent to Location3 widgets")
        } else {
            Log.d(tag, "No Location3 widgets found to update")
        }

        val location1Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Location1::class.java))
        if (location1Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${location1Ids.size} Location1 widgets with new state: $lastLocationState")
            sendBroadcast(Intent(this, Location1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, location1Ids)
            })
            Log.d(tag, "Update broadcast sent to Location1 widgets")
        }
    }

    /**
     * Refreshes the four Alarm providers whenever the presence of a next alarm flips, and at
     * start-up.
     */
    private fun updateAlarmWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val alarmIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Alarm4::class.java))
        if (alarmIds.isNotEmpty()) {
            Log.d(tag, "Updating ${alarmIds.size} Alarm widgets with new state: $lastAlarmState")
            sendBroadcast(Intent(this, Alarm4::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, alarmIds)
            })
            Log.d(tag, "Update broadcast sent to original Alarm widgets")
        } else {
            Log.d(tag, "No original Alarm widgets found to update")
        }

        val alarm1Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Alarm1::class.java))
        if (alarm1Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${alarm1Ids.size} Alarm1 widgets with new state: $lastAlarmState")
            sendBroadcast(Intent(this, Alarm1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, alarm1Ids)
            })
            Log.d(tag, "Update broadcast sent to Alarm1 widgets")
        } else {
            Log.d(tag, "No Alarm1 widgets found to update")
        }

        val alarm2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Alarm2::class.java))
        if (alarm2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${alarm2Ids.size} Alarm2 widgets with new state: $lastAlarmState")
            sendBroadcast(Intent(this, Alarm2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, alarm2Ids)
            })
            Log.d(tag, "Update broadcast sent to new Alarm widgets")
        } else {
            Log.d(tag, "No new Alarm widgets found to update")
        }

        val alarm3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Alarm3::class.java))
        if (alarm3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${alarm3Ids.size} Alarm3 widgets with new state: $lastAlarmState")
            sendBroadcast(Intent(this, Alarm3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, alarm3Ids)
            })
            Log.d(tag, "Update broadcast sent to Alarm3 widgets")
        } else {
            Log.d(tag, "No Alarm3 widgets found to update")
        }
    }

    /**
     * Refreshes the four Wi-Fi providers. When called from handleWifiStateChange, lastWifiState is
     * already ENABLED or DISABLED, and the log prints it by name.
     */
    private fun updateWifiWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val wifiIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Wifi4::class.java))
        if (wifiIds.isNotEmpty()) {
            Log.d(tag, "Updating ${wifiIds.size} original WiFi widgets with new state: ${getWifiStateString(lastWifiState)}")
            sendBroadcast(Intent(this, Wifi4::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, wifiIds)
            })
            Log.d(tag, "Update broadcast sent to original WiFi widgets")
        }

        val wifi2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Wifi2::class.java))
        if (wifi2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${wifi2Ids.size} new WiFi widgets with new state: ${getWifiStateString(lastWifiState)}")
            sendBroadcast(Intent(this, Wifi2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, wifi2Ids)
            })
            Log.d(tag, "Update broadcast sent to new WiFi widgets")
        }

        val wifi3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Wifi3::class.java))
        if (wifi3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${wifi3Ids.size} WiFi3 widgets with new state: ${getWifiStateString(lastWifiState)}")
            sendBroadcast(Intent(this, Wifi3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, wifi3Ids)
            })
            Log.d(tag, "Update broadcast sent to WiFi3 widgets")
        }

        val wifi1Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Wifi1::class.java))
        if (wifi1Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${wifi1Ids.size} WIFI1 widgets with new state: ${getWifiStateString(lastWifiState)}")
            sendBroadcast(Intent(this, Wifi1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, wifi1Ids)
            })
            Log.d(tag, "Update broadcast sent to WIFI1 widgets")
        }
    }

    /**
     * Refreshes the four Data providers; lastDataState in the log is the value the last handler
     * stored.
     */
    private fun updateDataWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val dataIds = appWidgetManager.getAppWidgetIds(ComponentName(this, Data4::class.java))
        if (dataIds.isNotEmpty()) {
            Log.d(tag, "Updating ${dataIds.size} original Data widgets with new state: $lastDataState")
            sendBroadcast(Intent(this, Data4::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, dataIds)
            })
            Log.d(tag, "Update broadcast sent to original Data widgets")
        }

        val data2Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Data2::class.java))
        if (data2Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${data2Ids.size} new Data widgets with new state: $lastDataState")
            sendBroadcast(Intent(this, Data2::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, data2Ids)
            })
            Log.d(tag, "Update broadcast sent to new Data widgets")
        }

        val data3Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Data3::class.java))
        if (data3Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${data3Ids.size} Data3 widgets with new state: $lastDataState")
            sendBroadcast(Intent(this, Data3::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, data3Ids)
            })
            Log.d(tag, "Update broadcast sent to Data3 widgets")
        }

        val data1Ids = appWidgetManager.getAppWidgetIds(ComponentName(this, Data1::class.java))
        if (data1Ids.isNotEmpty()) {
            Log.d(tag, "Updating ${data1Ids.size} Data1 widgets with new state: $lastDataState")
            sendBroadcast(Intent(this, Data1::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, data1Ids)
            })
            Log.d(tag, "Update broadcast sent to Data1 widgets")
        }
    }

    /**
     * A nested object, so one instance is shared by every service instance in the process. It
     * holds the running flag and the foreground-stop helper.
     */
    object ServiceHelper {
        private const val TAG = "ServiceHelper"

        @Volatile
        private var isServiceRunning = false

        /**
         * Called with true from onStartCommand and with false from onDestroy.
         */
        fun setServiceRunning(running: Boolean) {
            synchronized(this) {
                isServiceRunning = running
            }
        }

        /**
         * Leaves the foreground with STOP_FOREGROUND_REMOVE, which also removes the notification.
         * Errors are logged and swallowed, so onDestroy still reaches super.onDestroy.
         */
        fun stopForegroundService(service: Service) {
            try {
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                Log.d(TAG, "Foreground service stopped")
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping foreground service", e)
            }
        }
    }
}
