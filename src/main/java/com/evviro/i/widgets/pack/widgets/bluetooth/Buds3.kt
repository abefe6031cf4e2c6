/*
 * Drives a home-screen widget that shows whether a headset-class Bluetooth device is connected
 * and, when known, its battery levels. System Bluetooth broadcasts, custom status intents and
 * widget taps all arrive in onReceive. It either reads state straight from the intent or asks the
 * headset profile proxy for connected devices through checkBluetoothConnectionState. Every path
 * that has data ends in updateWidget, which stores the values in per-widget shared preferences and
 * then renders them, so onAppWidgetOptionsChanged can redraw from stored state without querying
 * Bluetooth. When BLUETOOTH_CONNECT is missing, a separate permission view is drawn instead and
 * nothing is saved.
 */
package com.evviro.i.widgets.pack.widgets.bluetooth

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.graphics.createBitmap

import com.evviro.i.widgets.pack.BluetoothPermissionDialog
import com.evviro.i.widgets.pack.R

/**
 * The system creates a new instance for each broadcast, and the class holds no fields, so all
 * per-widget state lives in the shared preferences named by PREFS_NAME.
 */
class Buds3 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetBluetoothBuds3"
        /**
         * Tap intents target this provider explicitly and carry the widget id, and onReceive
         * forwards them to handleTapToRefresh.
         */
        private const val ACTION_TAP_TO_REFRESH = "com.evviro.i.widgets.pack.ACTION_TAP_TO_REFRESH_BUDS3"
        /**
         * Handled by refreshAllWidgets, which re-queries Bluetooth for every widget of this
         * provider instead of using stored values.
         */
        private const val ACTION_PERMISSION_GRANTED = "com.evviro.i.widgets.pack.PERMISSION_GRANTED_BUDS3"
        /**
         * Carries state in the EXTRA_* keys below, and onReceive applies it to every widget. A
         * level missing from the intent reads as -1, meaning unknown.
         */
        private const val ACTION_UPDATE_STATUS = "com.evviro.i.widgets.pack.ACTION_UPDATE_BUDS3_STATUS"

        // Intent extras for custom updates
        private const val EXTRA_CONNECTED = "extra_connected"
        private const val EXTRA_BATTERY_LEVEL = "extra_battery_level"
        private const val EXTRA_DEVICE_NAME = "extra_device_name"
        private const val EXTRA_BATTERY_LEFT = "extra_battery_left"
        private const val EXTRA_BATTERY_RIGHT = "extra_battery_right"
        private const val EXTRA_BATTERY_CASE = "extra_battery_case"

        // Preferences
        private const val PREFS_NAME = "WidgetBuds3Prefs"
        /**
         * Each prefix is joined with the widget id, and cleanupWidgetPreferences removes all six
         * keys for a deleted id.
         */
        private const val PREF_CONNECTED = "connected_"
        private const val PREF_BATTERY = "battery_"
        private const val PREF_DEVICE_NAME = "device_name_"
        private const val PREF_BATTERY_LEFT = "battery_left_"
        private const val PREF_BATTERY_RIGHT = "battery_right_"
        private const val PREF_BATTERY_CASE = "battery_case_"

        // Constants for Bluetooth battery broadcasts
        private const val BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"
        /**
         * Read as an int with -1 as the default, and handleBatteryLevelChange ignores any negative
         * value.
         */
        private const val BATTERY_LEVEL_EXTRA = "android.bluetooth.device.extra.BATTERY_LEVEL"

        // Samsung-specific battery metadata
        private const val SAMSUNG_BATTERY_ACTION = "com.samsung.bluetooth.device.action.META_DATA_CHANGED"
        private const val SAMSUNG_BATTERY_LEFT = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_LEFT"
        private const val SAMSUNG_BATTERY_RIGHT = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_RIGHT"
        private const val SAMSUNG_BATTERY_CASE = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_CASE"
        /**
         * Passed as the key argument to the reflective getMetadata call in
         * getBatteryLevelFromDevice.
         */
        private const val METADATA_MAIN_BATTERY = 18

        /**
         * Renders text into a bitmap with the bundled font so the widget can show it through an
         * ImageView. The bitmap is sized to the tight glyph bounds, not the font line height. For
         * example, bounds of left 4, top -100, right 300, bottom 0 give a 296 by 100 bitmap. On
         * any failure, such as a missing font asset, a blank 1 by 1 bitmap is returned so the
         * caller can still build its views.
         */
        private fun createTextBitmap(
            context: Context,
            text: String,
            textSizeInPx: Float,
            textColor: Int
        ): Bitmap {
            return try {
                val typeface = Typeface.createFromAsset(context.assets, "font/mainb.otf")
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    textSize = textSizeInPx
                    color = textColor
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)

                // Empty text gives zero-size bounds, and a bitmap cannot have a zero side, so both
                // sides are held at 1 or more.
                val width = bounds.width().coerceAtLeast(1)
                val height = bounds.height().coerceAtLeast(1)

                val bitmap = createBitmap(width, height)
                val canvas = Canvas(bitmap)
                // Shifting by -left and -top moves the bounds' top-left corner to 0,0. With top
                // -100, the baseline is drawn at y 100, so nothing is clipped.
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

                bitmap
            } catch (e: Exception) {
                Log.e(TAG, "Error creating text bitmap for '$text'", e)
                createBitmap(1, 1)
            }
        }

        /**
         * Keys are a prefix plus the widget id, so each widget has its own state. For example, id
         * 42 stores "battery_42". Connected and battery are always written. The name is written
         * only when non-null, so a null leaves the earlier stored name in place. Per-side levels
         * below 0 are removed, so they read back as -1. -1 is the "unknown" value used throughout.
         */
        private fun saveWidgetState(context: Context, appWidgetId: Int, isConnected: Boolean, battery: Int, deviceName: String?, batteryLeft: Int, batteryRight: Int, batteryCase: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The edit extension writes all puts and removes as one batch when the block ends,
            // applied asynchronously by default.
            prefs.edit {
                putBoolean(PREF_CONNECTED + appWidgetId, isConnected)
                putInt(PREF_BATTERY + appWidgetId, battery)
                if (deviceName != null) putString(PREF_DEVICE_NAME + appWidgetId, deviceName)
                if (batteryLeft >= 0) putInt(PREF_BATTERY_LEFT + appWidgetId, batteryLeft) else remove(PREF_BATTERY_LEFT + appWidgetId)
                if (batteryRight >= 0) putInt(PREF_BATTERY_RIGHT + appWidgetId, batteryRight) else remove(PREF_BATTERY_RIGHT + appWidgetId)
                if (batteryCase >= 0) putInt(PREF_BATTERY_CASE + appWidgetId, batteryCase) else remove(PREF_BATTERY_CASE + appWidgetId)
            }
        }

        /**
         * Builds and pushes the full view set for one widget without touching preferences. This
         * makes it the render step used both after saving and when replaying stored state. The
         * connected state shows the on icon, a "Connected" text bitmap and the battery subtext.
         * Otherwise the widget shows the off icon, "Connect" and a fixed subtext. Any exception is
         * logged, and the widget keeps whatever it showed before.
         */
        private fun updateWidgetInternal(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, isConnected: Boolean, battery: Int, deviceName: String? = null, batteryLeft: Int = -1, batteryRight: Int = -1, batteryCase: Int = -1) {
            try {
                val views = RemoteViews(context.packageName, R.layout.buds3_layout)
                val textColor = context.resources.getColor(R.color.widget_text, null)

                if (isConnected) {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2)

                    val connectedText = "Connected"
                    val connectedBitmap = createTextBitmap(context, connectedText, 135f, textColor)
                    views.setImageViewBitmap(R.id.status_text, connectedBitmap)

                    // Build subtext with device info
                    val subtext = buildBatteryStatusText(deviceName, battery, batteryLeft, batteryRight, batteryCase)
                    views.setTextViewText(R.id.subtext, subtext)
                } else {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2_off)

                    val disconnectedText = "Connect"
                    val disconnectedBitmap = createTextBitmap(context, disconnectedText, 135f, textColor)
                    views.setImageViewBitmap(R.id.status_text, disconnectedBitmap)

                    views.setTextViewText(R.id.subtext, "no buds found")
                }

                // The click handler is set again on every render because updateAppWidget replaces
                // the whole RemoteViews. Without it, the widget would lose its tap action.
                val tapIntent = Intent(context, Buds3::class.java).apply {
                    action = ACTION_TAP_TO_REFRESH
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                // Using the widget id as the request code keeps one PendingIntent per widget. With
                // a shared code, FLAG_UPDATE_CURRENT would overwrite another widget's id extra,
                // and taps would refresh the wrong widget.
                val tapPendingIntent = PendingIntent.getBroadcast(
                    context, appWidgetId, tapIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_container, tapPendingIntent)

                appWidgetManager.updateAppWidget(appWidgetId, views)
                Log.d(TAG, "Widget updated: connected=$isConnected, battery=$battery, device=$deviceName, L=$batteryLeft, R=$batteryRight, Case=$batteryCase")

            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget", e)
            }
        }

        /**
         * Joins the name and the battery info as separate lines. Per-side levels take priority
         * over the single level: if any side is 0 or more, only the known sides are shown, joined
         * by bullets. Example: name "Buds", battery 80, left 70, right -1, case 40 gives "Buds" on
         * one line and "L 70% • Case 40%" on the next, and 80 is not shown. With a null name and
         * all levels at -1, the result is "Bluetooth device".
         */
        private fun buildBatteryStatusText(
            deviceName: String?,
            battery: Int,
            batteryLeft: Int,
            batteryRight: Int,
            batteryCase: Int
        ): String {
            val parts = mutableListOf<String>()

            // Add device name first if available
            if (!deviceName.isNullOrEmpty()) {
                parts.add(deviceName)
            }

            // Add battery info
            if (batteryLeft >= 0 || batteryRight >= 0 || batteryCase >= 0) {
                val batteryParts = mutableListOf<String>()
                if (batteryLeft >= 0) batteryParts.add("L $batteryLeft%")
                if (batteryRight >= 0) batteryParts.add("R $batteryRight%")
                if (batteryCase >= 0) batteryParts.add("Case $batteryCase%")

                if (batteryParts.isNotEmpty()) {
                    parts.add(batteryParts.joinToString(" \u2022 "))
                }
            } else if (battery >= 0) {
                parts.add("$battery%")
            }

            // An empty, non-null name reaches this branch with no parts and is returned as the
            // empty string.
            return if (parts.isEmpty()) {
                deviceName ?: "Bluetooth device"
            } else {
                parts.joinToString("\n")
            }
        }

        /**
         * Saves first and then renders, so a later options change redraws the same values. If no
         * AppWidgetManager is available, nothing is saved or drawn. A null deviceName keeps the
         * stored name, but the subtext for this call shows no name.
         */
        fun updateWidget(context: Context, appWidgetId: Int, isConnected: Boolean, battery: Int, deviceName: String? = null, batteryLeft: Int = -1, batteryRight: Int = -1, batteryCase: Int = -1) {
            AppWidgetManager.getInstance(context)?.let { appWidgetManager ->
                saveWidgetState(context, appWidgetId, isConnected, battery, deviceName, batteryLeft, batteryRight, batteryCase)
                updateWidgetInternal(context, appWidgetManager, appWidgetId, isConnected, battery, deviceName, batteryLeft, batteryRight, batteryCase)
            }
        }
    }

    /**
     * Each update re-queries Bluetooth per widget instead of reusing stored state. Results arrive
     * later, from the profile proxy callback.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        for (appWidgetId in appWidgetIds) {
            checkBluetoothConnectionState(context, appWidgetId)
        }
    }

    /**
     * Resizing re-renders from saved preferences alone. Missing keys read as disconnected with -1
     * levels, so a widget that was never saved shows the disconnected view.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isConnected = prefs.getBoolean(PREF_CONNECTED + appWidgetId, false)
        val battery = prefs.getInt(PREF_BATTERY + appWidgetId, -1)
        val deviceName = prefs.getString(PREF_DEVICE_NAME + appWidgetId, null)
        val batteryLeft = prefs.getInt(PREF_BATTERY_LEFT + appWidgetId, -1)
        val batteryRight = prefs.getInt(PREF_BATTERY_RIGHT + appWidgetId, -1)
        val batteryCase = prefs.getInt(PREF_BATTERY_CASE + appWidgetId, -1)

        updateWidgetInternal(context, appWidgetManager, appWidgetId, isConnected, battery, deviceName, batteryLeft, batteryRight, batteryCase)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call sends the standard widget actions to onUpdate, onDeleted and the other
        // callbacks before the custom actions below are matched.
        super.onReceive(context, intent)

        Log.d(TAG, "onReceive: ${intent.action}")

        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                Log.d(TAG, "Bluetooth adapter state changed: $state")

                // Only STATE_OFF is handled. Turning Bluetooth on changes nothing here, and the
                // widget waits for an ACL, battery or update event.
                if (state == BluetoothAdapter.STATE_OFF) {
                    // Bluetooth turned off - update all widgets
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds3::class.java))
                    for (id in appWidgetIds) {
                        // Marks each widget disconnected with unknown battery, and the stored
                        // device name is kept because no name is passed.
                        updateWidget(context, id, false, -1)
                    }
                }
            }

            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                Log.d(TAG, "Bluetooth device connected")

                // Without permission the device name cannot be read, so every widget shows the
                // permission view and the event is dropped.
                if (!hasBluetoothPermission(context)) {
                    Log.w(TAG, "BLUETOOTH_CONNECT permission not granted for ACL_CONNECTED")

                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds3::class.java))
                    for (id in appWidgetIds) {
                        updateWidgetPermissionNeeded(context, id)
                    }
                    return
                }

                // Get the connected device
                val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                }

                val btClass = device?.bluetoothClass
                // A device is ignored only when its class is known and is either outside
                // audio/video or a car audio unit. A missing device or a missing class is treated
                // as a headset, and the widgets are marked connected.
                if (btClass != null && (btClass.majorDeviceClass != BluetoothClass.Device.Major.AUDIO_VIDEO ||
                        btClass.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)) {
                    Log.d(TAG, "Ignoring non-headset device connection")
                    return
                }

                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds3::class.java))
                for (id in appWidgetIds) {
                    try {
                        // The name is read inside the try so a SecurityException still lets this
                        // widget be marked connected. In that case null is passed, which keeps its
                        // stored name.
                        val deviceName = device?.name ?: "Bluetooth device"
                        updateWidget(context, id, true, -1, deviceName)
                    } catch (e: SecurityException) {
                        Log.e(TAG, "Permission denied getting device name", e)
                        updateWidget(context, id, true, -1, null)
                    }
                }
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                Log.d(TAG, "Bluetooth device disconnected")

                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds3::class.java))
                for (id in appWidgetIds) {
                    // A disconnect event does not say whether another headset is still connected,
                    // so each widget re-queries the headset profile.
                    checkBluetoothConnectionState(context, id)
                }
            }

            BATTERY_LEVEL_CHANGED -> {
                handleBatteryLevelChange(context, intent)
            }

            SAMSUNG_BATTERY_ACTION -> {
                handleSamsungBatteryUpdate(context, intent)
            }

            ACTION_UPDATE_STATUS -> {
                // Handle custom update intent
                val isConnected = intent.getBooleanExtra(EXTRA_CONNECTED, false)
                // Levels left out of the intent default to -1, which clears the stored per-side
                // values for every widget.
                val battery = intent.getIntExtra(EXTRA_BATTERY_LEVEL, -1)
                val deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME)
                val batteryLeft = intent.getIntExtra(EXTRA_BATTERY_LEFT, -1)
                val batteryRight = intent.getIntExtra(EXTRA_BATTERY_RIGHT, -1)
                val batteryCase = intent.getIntExtra(EXTRA_BATTERY_CASE, -1)

                Log.d(TAG, "Custom update: connected=$isConnected, battery=$battery, device=$deviceName")

                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds3::class.java))
                for (id in appWidgetIds) {
                    updateWidget(context, id, isConnected, battery, deviceName, batteryLeft, batteryRight, batteryCase)
                }
            }

            ACTION_TAP_TO_REFRESH -> {
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    -1
                )
                // Requires a valid id. An intent without the extra reads -1 and is dropped.
                if (appWidgetId >= 0) {
                    handleTapToRefresh(context, appWidgetId)
                }
            }

            ACTION_PERMISSION_GRANTED -> {
                Log.d(TAG, "Permission granted, updating all widgets")
                refreshAllWidgets(context)
            }
        }
    }

    /**
     * Asks the system for the headset profile proxy and decides the state in its callback, which
     * runs later, so the widget updates asynchronously. Only the first connected headset is used,
     * and its battery comes from getBatteryLevelFromDevice. The proxy is closed on success and on
     * SecurityException. A disabled or absent adapter, or any other error before the callback,
     * marks the widget disconnected.
     */
    private fun checkBluetoothConnectionState(context: Context, appWidgetId: Int) {
        if (!hasBluetoothPermission(context)) {
            updateWidgetPermissionNeeded(context, appWidgetId)
            return
        }

        try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            if (bluetoothAdapter?.isEnabled == true) {
                bluetoothAdapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                        // The listener is registered for HEADSET, and any callback for another
                        // profile does nothing.
                        if (profile == BluetoothProfile.HEADSET) {
                            try {
                                val headsetDevices = proxy.connectedDevices

                                if (headsetDevices.isNotEmpty()) {
                                    val connectedDevice = headsetDevices[0]
                                    val deviceName = getDeviceName(connectedDevice)

                                    // Try to get battery level from device metadata
                                    val battery = getBatteryLevelFromDevice(connectedDevice)

                                    Log.d(TAG, "Found connected device: $deviceName (battery: $battery)")
                                    // No per-side levels are passed, so this call clears any
                                    // stored left, right and case values.
                                    updateWidget(context, appWidgetId, true, battery, deviceName)
                                } else {
                                    Log.d(TAG, "No connected audio devices found")
                                    updateWidget(context, appWidgetId, false, -1)
                                }

                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                            } catch (e: SecurityException) {
                                Log.e(TAG, "Permission denied accessing Bluetooth devices", e)
                                updateWidgetPermissionNeeded(context, appWidgetId)
                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                            }
                        }
                    }

                    override fun onServiceDisconnected(profile: Int) {}
                }, BluetoothProfile.HEADSET)
            } else {
                Log.d(TAG, "Bluetooth is disabled or not available")
                updateWidget(context, appWidgetId, false, -1)
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception checking Bluetooth state", e)
            updateWidgetPermissionNeeded(context, appWidgetId)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking Bluetooth state", e)
            updateWidget(context, appWidgetId, false, -1)
        }
    }

    /**
     * Reading the name can throw SecurityException without permission. Both that case and a null
     * name give "Bluetooth device".
     */
    private fun getDeviceName(device: BluetoothDevice): String {
        return try {
            device.name ?: "Bluetooth device"
        } catch (e: SecurityException) {
            "Bluetooth device"
        }
    }

    /**
     * Calls getMetadata through reflection with the METADATA_MAIN_BATTERY key and expects a byte
     * array holding the level as UTF-8 decimal text. Example: the bytes of "85" give 85. A null,
     * empty or non-array result, non-numeric text or any reflection failure gives -1.
     */
    private fun getBatteryLevelFromDevice(device: BluetoothDevice): Int {
        return try {
            // Use reflection to access hidden API
            val getBatteryLevelMethod = device.javaClass.getMethod(
                "getMetadata",
                Int::class.javaPrimitiveType
            )
            val result = getBatteryLevelMethod.invoke(device, METADATA_MAIN_BATTERY)

            // Parse the result to get battery level
            val batteryStr = (result as? ByteArray)?.takeIf { it.isNotEmpty() }?.let { String(it, Charsets.UTF_8) }
            batteryStr?.toIntOrNull() ?: -1
        } catch (e: Exception) {
            Log.w(TAG, "Could not get battery from metadata: ${e.message}")
            -1
        }
    }

    /**
     * Applies the single level to every widget and marks them all connected. Negative levels,
     * including a missing extra, are ignored. No per-side levels are passed, so the stored left,
     * right and case values are cleared and the subtext shows the single percentage.
     */
    private fun handleBatteryLevelChange(context: Context, intent: Intent) {
        if (!hasBluetoothPermission(context)) return

        try {
            val device = getBluetoothDeviceFromIntent(intent)
            val battery = intent.getIntExtra(BATTERY_LEVEL_EXTRA, -1)
            // Null when the intent carries no device. updateWidget then keeps each widget's stored
            // name, but the subtext for this update shows none.
            val deviceName = device?.name

            if (battery >= 0) {
                Log.d(TAG, "Battery update for $deviceName: $battery%")
                updateAllWidgets(context, true, battery, deviceName)
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission denied in battery change", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling battery change", e)
        }
    }

    /**
     * Runs without permission, and only the name lookup is gated. Passing battery=-1 makes the
     * subtext show the per-side values, and it also overwrites the stored single level. Sides
     * below 0 clear their stored values. Every widget is marked connected.
     */
    private fun handleSamsungBatteryUpdate(context: Context, intent: Intent) {
        try {
            val batteryLeft = intent.getIntExtra(SAMSUNG_BATTERY_LEFT, -1)
            val batteryRight = intent.getIntExtra(SAMSUNG_BATTERY_RIGHT, -1)
            val batteryCase = intent.getIntExtra(SAMSUNG_BATTERY_CASE, -1)

            val device = getBluetoothDeviceFromIntent(intent)
            val deviceName = if (hasBluetoothPermission(context)) {
                device?.name
            } else {
                null
            }

            Log.d(TAG, "Samsung battery: L=$batteryLeft, R=$batteryRight, Case=$batteryCase")

            // Update with Samsung metadata
            updateAllWidgets(context, true, -1, deviceName, batteryLeft, batteryRight, batteryCase)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling Samsung battery update", e)
        }
    }

    /**
     * Uses the typed getParcelableExtra from API 33 (TIRAMISU) and the deprecated untyped form
     * below it.
     */
    private fun getBluetoothDeviceFromIntent(intent: Intent): BluetoothDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
    }

    /**
     * With permission, opens the system Bluetooth settings and re-queries the state for this
     * widget. Without permission, opens the permission dialog activity instead.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context here comes from a receiver, not an
     * activity. Any failure to start either activity is logged and skips the re-query.
     */
    private fun handleTapToRefresh(context: Context, appWidgetId: Int) {
        try {
            if (hasBluetoothPermission(context)) {
                val bluetoothIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(bluetoothIntent)
                checkBluetoothConnectionState(context, appWidgetId)
            } else {
                val permissionIntent = Intent(context, BluetoothPermissionDialog::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(permissionIntent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling tap action", e)
        }
    }

    /**
     * Draws a permission prompt with a smaller 105px text bitmap and keeps the same per-widget tap
     * intent. A tap therefore reaches handleTapToRefresh, which opens the dialog while permission
     * is still missing. Nothing is written to preferences, so a later options change redraws the
     * last saved state instead of this prompt.
     */
    private fun updateWidgetPermissionNeeded(context: Context, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.buds3_layout)

            views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2_off)

            val textColor = context.resources.getColor(R.color.widget_text, null)
            val permissionBitmap = createTextBitmap(context, "Permission", 105f, textColor)
            views.setImageViewBitmap(R.id.status_text, permissionBitmap)
            views.setTextViewText(R.id.subtext, "Tap to grant access")

            val tapIntent = Intent(context, Buds3::class.java).apply {
                action = ACTION_TAP_TO_REFRESH
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            val tapPendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, tapPendingIntent)

            AppWidgetManager.getInstance(context)?.updateAppWidget(appWidgetId, views) ?: return

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget with permission message", e)
        }
    }

    /**
     * Re-queries Bluetooth for each widget of this provider rather than reading stored state. Each
     * result lands asynchronously through checkBluetoothConnectionState.
     */
    private fun refreshAllWidgets(context: Context) {
        AppWidgetManager.getInstance(context)?.let { appWidgetManager ->
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds3::class.java))
            appWidgetIds.forEach { widgetId ->
                checkBluetoothConnectionState(context, widgetId)
            }
        }
    }

    /**
     * Applies one state to every widget of this provider through updateWidget, so each widget is
     * saved and rendered with identical values.
     */
    private fun updateAllWidgets(
        context: Context,
        isConnected: Boolean,
        battery: Int,
        deviceName: String?,
        batteryLeft: Int = -1,
        batteryRight: Int = -1,
        batteryCase: Int = -1
    ) {
        AppWidgetManager.getInstance(context)?.let { appWidgetManager ->
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds3::class.java))
            appWidgetIds.forEach { widgetId ->
                updateWidget(context, widgetId, isConnected, battery, deviceName, batteryLeft, batteryRight, batteryCase)
            }
        }
    }

    private fun hasBluetoothPermission(context: Context): Boolean {
        // Before API 31 (S), BLUETOOTH_CONNECT is not a runtime permission, so access is assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Stored keys for the deleted ids are removed before the base call, so removed widgets
        // leave no state behind.
        cleanupWidgetPreferences(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Widget disabled, last instance removed")
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "Widget enabled, first instance added")
    }

    /**
     * Removes all six keys for each id in one batch. Ids with no stored keys are unaffected.
     */
    private fun cleanupWidgetPreferences(context: Context, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit {
            for (appWidgetId in appWidgetIds) {
                remove(PREF_CONNECTED + appWidgetId)
                remove(PREF_BATTERY + appWidgetId)
                remove(PREF_DEVICE_NAME + appWidgetId)
                remove(PREF_BATTERY_LEFT + appWidgetId)
                remove(PREF_BATTERY_RIGHT + appWidgetId)
                remove(PREF_BATTERY_CASE + appWidgetId)
            }
        }
    }
}
