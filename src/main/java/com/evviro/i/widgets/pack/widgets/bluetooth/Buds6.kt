/*
 * Drives a home-screen widget that shows whether a Bluetooth audio device is connected and, when
 * known, its battery levels. System and app broadcasts arrive in onReceive, which either
 * re-queries the headset profile through checkBluetoothConnectionState or passes values from the
 * intent straight to updateWidget. updateWidget first stores the state in a per-widget
 * SharedPreferences file and then renders it with updateWidgetInternal, so
 * onAppWidgetOptionsChanged can redraw from storage without asking Bluetooth again. When
 * BLUETOOTH_CONNECT is missing, a permission view replaces the status, and a tap then opens either
 * Bluetooth settings or the permission dialog. onDeleted removes the stored keys and ratio
 * settings of removed widgets.
 */
package com.evviro.i.widgets.pack.widgets.bluetooth

import android.Manifest
import android.annotation.SuppressLint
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
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * Lint's permission check is silenced for the whole class; access is instead guarded at run time
 * by hasBluetoothPermission and by catching SecurityException around calls that read device data.
 */
@SuppressLint("MissingPermission")
class Buds6 : AppWidgetProvider() {

    /**
     * Holds the keys, actions and rendering helpers shared by the provider instance and by outside
     * callers of updateWidget; none of it reads provider instance state.
     */
    companion object {
        private const val TAG = "WidgetBluetoothBuds6"
        private const val PREFS_NAME = "WidgetBuds6Prefs"
        /**
         * Each key is a prefix joined with the widget id, so widget 42 stores its connected flag
         * under connected_42 and its left level under battery_left_42; cleanupWidgetPreferences
         * removes the same six keys.
         */
        private const val PREF_CONNECTED = "connected_"
        private const val PREF_BATTERY = "battery_"
        private const val PREF_DEVICE_NAME = "device_name_"
        private const val PREF_BATTERY_LEFT = "battery_left_"
        private const val PREF_BATTERY_RIGHT = "battery_right_"
        private const val PREF_BATTERY_CASE = "battery_case_"

        /**
         * Action strings this provider accepts in onReceive; ACTION_TAP_TO_REFRESH is the one
         * placed in each widget's click PendingIntent.
         */
        private const val ACTION_UPDATE_STATUS = "com.evviro.i.widgets.pack.ACTION_UPDATE_BUDS6_STATUS"
        private const val ACTION_PERMISSION_GRANTED = "com.evviro.i.widgets.pack.PERMISSION_GRANTED_BUDS6"
        private const val ACTION_TAP_TO_REFRESH = "com.evviro.i.widgets.pack.ACTION_TAP_TO_REFRESH_BUDS6"

        // Intent extras
        private const val EXTRA_CONNECTED = "extra_connected"
        /**
         * Extras read by the ACTION_UPDATE_STATUS branch; any missing level extra defaults to -1,
         * which the renderer treats as unknown.
         */
        private const val EXTRA_BATTERY_LEVEL = "extra_battery_level"
        private const val EXTRA_DEVICE_NAME = "extra_device_name"
        private const val EXTRA_WIDGET_ID = AppWidgetManager.EXTRA_APPWIDGET_ID
        private const val EXTRA_BATTERY_LEFT = "extra_battery_left"
        private const val EXTRA_BATTERY_RIGHT = "extra_battery_right"
        private const val EXTRA_BATTERY_CASE = "extra_battery_case"

        /**
         * Matched as a raw action string in onReceive; the level extra is read with -1 as the
         * missing value.
         */
        private const val BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"
        private const val BATTERY_LEVEL_EXTRA = "android.bluetooth.device.extra.BATTERY_LEVEL"

        /**
         * Passed as the key argument to the getMetadata method looked up by reflection in
         * getBatteryLevelFromDevice.
         */
        private const val METADATA_MAIN_BATTERY = 18

        // Samsung battery metadata
        private const val SAMSUNG_BATTERY_ACTION = "com.samsung.bluetooth.device.action.META_DATA_CHANGED"
        /**
         * Extras carrying separate left, right and case levels on the vendor META_DATA_CHANGED
         * broadcast; each is read with -1 as the missing value.
         */
        private const val SAMSUNG_BATTERY_LEFT =
            "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_LEFT"
        private const val SAMSUNG_BATTERY_RIGHT =
            "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_RIGHT"
        private const val SAMSUNG_BATTERY_CASE =
            "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_CASE"

        /**
         * Public method to update widget from external source with detailed battery info
         */
        fun updateWidget(
            context: Context,
            appWidgetId: Int,
            connected: Boolean,
            battery: Int,
            deviceName: String? = null,
            leftBattery: Int = -1,
            rightBattery: Int = -1,
            caseBattery: Int = -1
        ) {
            // Returns before saving anything when no manager is available. Saving comes before
            // rendering so the stored state and the drawn state match, and a later
            // onAppWidgetOptionsChanged redraws the same values. A level of -1 means unknown
            // throughout this class.
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return

            // Save state to SharedPreferences
            saveWidgetState(
                context, appWidgetId, connected, battery, deviceName,
                leftBattery, rightBattery, caseBattery
            )

            // Update the widget UI
            updateWidgetInternal(
                context, appWidgetManager, appWidgetId,
                connected, battery, deviceName, leftBattery, rightBattery, caseBattery
            )
        }

        /**
         * Writes one widget's whole state inside a single edit block, which is applied when the
         * block ends.
         */
        private fun saveWidgetState(
            context: Context,
            appWidgetId: Int,
            connected: Boolean,
            battery: Int,
            deviceName: String?,
            leftBattery: Int,
            rightBattery: Int,
            caseBattery: Int
        ) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit {
                putBoolean(PREF_CONNECTED + appWidgetId, connected)
                putInt(PREF_BATTERY + appWidgetId, battery)
                // A null name leaves any earlier stored name in place, so after a disconnect the
                // old name can still be read back; the renderer only shows a name when connected
                // is true.
                deviceName?.let { putString(PREF_DEVICE_NAME + appWidgetId, it) }
                // Side levels are always written, negative ones included, so what
                // onAppWidgetOptionsChanged reads back is the current state.
                putInt(PREF_BATTERY_LEFT + appWidgetId, leftBattery)
                putInt(PREF_BATTERY_RIGHT + appWidgetId, rightBattery)
                putInt(PREF_BATTERY_CASE + appWidgetId, caseBattery)
            }
        }

        /**
         * Builds a complete RemoteViews for one widget and pushes it without touching storage.
         * updateAppWidget replaces the whole view, so icon, status bitmap, subtext and click
         * action are all set on every call, in both branches.
         */
        private fun updateWidgetInternal(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            connected: Boolean,
            battery: Int,
            deviceName: String? = null,
            leftBattery: Int = -1,
            rightBattery: Int = -1,
            caseBattery: Int = -1
        ) {
            try {
                val views = RemoteViews(context.packageName, R.layout.buds6_layout)

                // Applies the widget's stored ratio setting to the container before the content is
                // filled in.
                WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_container)

                // The null theme argument resolves the color without any theme attributes.
                val textColor = context.resources.getColor(R.color.widget_text, null)

                if (connected) {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds4)

                    // The status word is drawn into a bitmap with the asset font and shown as an
                    // image, so status_text takes a bitmap, not text.
                    val statusBitmap = createTextBitmap(context, "Connected", 150f, textColor)
                    views.setImageViewBitmap(R.id.status_text, statusBitmap)

                    // Example: name Buds, battery -1, L 80, R -1, case 55 gives two lines, Buds
                    // and then L 80% • Case 55%.
                    val subtextContent = buildBatteryStatusText(
                        deviceName, battery, leftBattery, rightBattery, caseBattery
                    )
                    views.setTextViewText(R.id.subtext, subtextContent)
                } else {
                    // The disconnected state ignores every battery value and the device name.
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds4_off)

                    val statusBitmap = createTextBitmap(context, "Connect", 150f, textColor)
                    views.setImageViewBitmap(R.id.status_text, statusBitmap)

                    views.setTextViewText(R.id.subtext, "No audio device found")
                }

                // Set tap action to refresh
                val refreshIntent = Intent(context, Buds6::class.java).apply {
                    action = ACTION_TAP_TO_REFRESH
                    putExtra(EXTRA_WIDGET_ID, appWidgetId)
                }
                // Using the widget id as request code keeps one PendingIntent per widget; with a
                // shared request code, FLAG_UPDATE_CURRENT would overwrite the id extra and every
                // widget would report the same id. Android 12 and later require a mutability flag,
                // and FLAG_IMMUTABLE suffices since nothing is filled in later.
                val refreshPending = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_container, refreshPending)

                // After this push, a tap on the container reaches onReceive as
                // ACTION_TAP_TO_REFRESH for this widget id.
                appWidgetManager.updateAppWidget(appWidgetId, views)

                Log.d(
                    TAG, "Widget updated: connected=$connected, battery=$battery, " +
                            "device=$deviceName, L=$leftBattery, R=$rightBattery, Case=$caseBattery"
                )
            } catch (e: Exception) {
                // Any failure leaves the widget showing its previous view, while the state saved
                // by updateWidget stays in storage.
                Log.e(TAG, "Error updating widget", e)
            }
        }

        /**
         * Side levels take priority over the single level: if any of left, right or case is 0 or
         * more, battery is not shown at all. Lines are joined with a newline, so a name plus
         * levels gives two lines.
         */
        private fun buildBatteryStatusText(
            deviceName: String?,
            battery: Int,
            leftBattery: Int,
            rightBattery: Int,
            caseBattery: Int
        ): String {
            val lines = mutableListOf<String>()

            // First line: Device name (if available)
            if (!deviceName.isNullOrEmpty()) {
                lines.add(deviceName)
            }

            // Second line: Battery info
            if (leftBattery >= 0 || rightBattery >= 0 || caseBattery >= 0) {
                // We have left/right/case battery info - show all on one line
                val batteryParts = mutableListOf<String>()
                if (leftBattery >= 0) batteryParts.add("L $leftBattery%")
                if (rightBattery >= 0) batteryParts.add("R $rightBattery%")
                if (caseBattery >= 0) batteryParts.add("Case $caseBattery%")
                if (batteryParts.isNotEmpty()) {
                    lines.add(batteryParts.joinToString(" • "))
                }
            } else if (battery >= 0) {
                // Single battery value
                lines.add("$battery%")
            }

            return if (lines.isEmpty()) {
                // Reached when no name and no level is known; a null name becomes the generic
                // Bluetooth device label.
                deviceName ?: "Bluetooth device"
            } else {
                lines.joinToString("\n")
            }
        }

        /**
         * Renders text cropped to its inked bounds; size is in pixels and color is an ARGB int.
         */
        private fun createTextBitmap(
            context: Context,
            text: String,
            size: Float,
            color: Int
        ): Bitmap {
            return try {
                // The font is loaded from assets on every call; a missing file throws and lands in
                // the fallback below.
                val typeface = Typeface.createFromAsset(context.assets, "font/mainb.otf")
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    textSize = size
                    this.color = color
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                val bounds = Rect()
                // getTextBounds measures the inked box relative to the baseline origin, so top is
                // usually negative and left may be nonzero.
                paint.getTextBounds(text, 0, text.length, bounds)

                // Zero-size bounds, as for empty text, would make createBitmap throw, so each side
                // is at least one pixel.
                val width = bounds.width().coerceAtLeast(1)
                val height = bounds.height().coerceAtLeast(1)

                val bitmap = createBitmap(width, height)
                val canvas = Canvas(bitmap)

                // Shifting by -left and -top moves the box's corner to 0,0. Example: bounds left
                // 4, top -110, bottom 30 give a 140-pixel-high bitmap with the text drawn at x -4
                // and baseline y 110.
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

                bitmap
            } catch (e: Exception) {
                Log.e(TAG, "Error creating text bitmap for '$text'", e)
                // A 1x1 bitmap, transparent since nothing is drawn, keeps callers free of null
                // checks; the status area then shows nothing.
                createBitmap(1, 1)
            }
        }
    }

    /**
     * Runs on periodic updates and when widgets are added; pending ratio choices are applied to
     * these ids first, then each widget re-queries Bluetooth, which finishes asynchronously.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            checkBluetoothConnectionState(context, appWidgetId)
        }
    }

    /**
     * Only logs; nothing is registered or stored when the first instance appears.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "Widget enabled, first instance added")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Widget disabled, last instance removed")
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget actions to onUpdate, onDeleted, onEnabled,
        // onDisabled and onAppWidgetOptionsChanged, so the when below handles the remaining
        // actions; unmatched actions do nothing here.
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")
        val action = intent.action

        when (action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                Log.d(TAG, "Bluetooth device connected")

                // Without BLUETOOTH_CONNECT the device cannot be read, so every widget shows the
                // permission view instead.
                val hasPermission = hasBluetoothPermission(context)

                if (hasPermission) {
                    // Android 13 added the typed getParcelableExtra; older versions use the
                    // deprecated untyped call.
                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                    // A missing device or a missing class also fails this test, so only
                    // audio-video devices change the widget. Battery is unknown at connect time
                    // and is sent as -1.
                    if (device?.bluetoothClass?.majorDeviceClass != BluetoothClass.Device.Major.AUDIO_VIDEO) {
                        Log.d(TAG, "Connected device is not an audio device, ignoring")
                        return
                    }

                    val widgetIds = AppWidgetManager.getInstance(context)
                        .getAppWidgetIds(ComponentName(context, Buds6::class.java))

                    for (appWidgetId in widgetIds) {
                        // device.name is read while building the call's arguments, so a
                        // SecurityException there is caught and the update is repeated without a
                        // name.
                        try {
                            updateWidget(
                                context, appWidgetId, connected = true, battery = -1,
                                deviceName = device?.name ?: "Bluetooth device"
                            )
                        } catch (e: SecurityException) {
                            Log.e(TAG, "Permission denied getting device name", e)
                            updateWidget(
                                context, appWidgetId, connected = true, battery = -1, deviceName = null
                            )
                        }
                    }
                } else {
                    Log.w(TAG, "BLUETOOTH_CONNECT permission not granted for ACL_CONNECTED")
                    val widgetIds = AppWidgetManager.getInstance(context)
                        .getAppWidgetIds(ComponentName(context, Buds6::class.java))
                    for (appWidgetId in widgetIds) {
                        updateWidgetPermissionNeeded(context, appWidgetId)
                    }
                }
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                Log.d(TAG, "Bluetooth device disconnected")
                // Disconnect does not mark widgets off directly; each re-queries the headset
                // profile, so a widget stays connected if the profile still lists a device.
                val widgetIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, Buds6::class.java))
                for (appWidgetId in widgetIds) {
                    checkBluetoothConnectionState(context, appWidgetId)
                }
            }

            BATTERY_LEVEL_CHANGED -> {
                // Carries one level for one device, which is applied to every widget.
                handleBatteryLevelChange(context, intent)
            }

            // Samsung-specific battery broadcast
            SAMSUNG_BATTERY_ACTION -> {
                // Carries separate left, right and case levels instead of one value.
                handleSamsungBatteryUpdate(context, intent)
            }

            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // Only STATE_OFF changes the widgets; turning on and intermediate states wait for
                // an ACL_CONNECTED broadcast or a refresh.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                Log.d(TAG, "Bluetooth adapter state changed: $state")

                if (state == BluetoothAdapter.STATE_OFF) {
                    val widgetIds = AppWidgetManager.getInstance(context)
                        .getAppWidgetIds(ComponentName(context, Buds6::class.java))
                    for (appWidgetId in widgetIds) {
                        updateWidget(context, appWidgetId, connected = false, battery = -1)
                    }
                }
            }

            ACTION_UPDATE_STATUS -> {
                // All extras are optional: a bare intent marks each widget disconnected with
                // unknown levels, and the values go to every widget, not one.
                val connected = intent.getBooleanExtra(EXTRA_CONNECTED, false)
                val battery = intent.getIntExtra(EXTRA_BATTERY_LEVEL, -1)
                val deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME)
                val leftBattery = intent.getIntExtra(EXTRA_BATTERY_LEFT, -1)
                val rightBattery = intent.getIntExtra(EXTRA_BATTERY_RIGHT, -1)
                val caseBattery = intent.getIntExtra(EXTRA_BATTERY_CASE, -1)

                Log.d(TAG, "Custom update: connected=$connected, battery=$battery, device=$deviceName")

                val widgetIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, Buds6::class.java))
                for (appWidgetId in widgetIds) {
                    updateWidget(
                        context, appWidgetId, connected, battery, deviceName,
                        leftBattery, rightBattery, caseBattery
                    )
                }
            }

            ACTION_PERMISSION_GRANTED -> {
                Log.d(TAG, "Permission granted, updating all widgets")
                // Re-queries every widget so the permission view can be replaced by the real
                // status.
                refreshAllWidgets(context)
            }

            ACTION_TAP_TO_REFRESH -> {
                // -1 marks a missing id extra, and such a tap is ignored.
                val appWidgetId = intent.getIntExtra(EXTRA_WIDGET_ID, -1)
                if (appWidgetId >= 0) {
                    handleTapToRefresh(context, appWidgetId)
                }
            }
        }
    }

    /**
     * Stored state and ratio settings are removed before the base call, so no per-widget keys
     * remain for deleted ids.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        cleanupWidgetPreferences(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Called on resize; redraws from stored state without querying Bluetooth, so ratio changes
        // apply at once. Missing keys read as disconnected with unknown levels.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val connected = prefs.getBoolean(PREF_CONNECTED + appWidgetId, false)
        val battery = prefs.getInt(PREF_BATTERY + appWidgetId, -1)
        val deviceName = prefs.getString(PREF_DEVICE_NAME + appWidgetId, null)
        val leftBattery = prefs.getInt(PREF_BATTERY_LEFT + appWidgetId, -1)
        val rightBattery = prefs.getInt(PREF_BATTERY_RIGHT + appWidgetId, -1)
        val caseBattery = prefs.getInt(PREF_BATTERY_CASE + appWidgetId, -1)

        // updateWidgetInternal is used rather than updateWidget so the values just read are not
        // written back.
        updateWidgetInternal(
            context, appWidgetManager, appWidgetId,
            connected, battery, deviceName, leftBattery, rightBattery, caseBattery
        )
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    // --- Private helper methods ---

    private fun checkBluetoothConnectionState(context: Context, appWidgetId: Int) {
        // Permission is checked first because reading connected devices needs BLUETOOTH_CONNECT
        // from Android 12 on.
        if (!hasBluetoothPermission(context)) {
            updateWidgetPermissionNeeded(context, appWidgetId)
            return
        }

        try {
            // getDefaultAdapter returns null on devices without Bluetooth; a null or disabled
            // adapter shows the disconnected state at once.
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                Log.d(TAG, "Bluetooth is disabled or not available")
                updateWidget(context, appWidgetId, connected = false, battery = -1)
                return
            }

            // Query the headset profile for connected devices
            bluetoothAdapter.getProfileProxy(
                context,
                object : BluetoothProfile.ServiceListener {
                    // This callback runs after checkBluetoothConnectionState has returned, so the
                    // outer try does not cover it; its own catch handles SecurityException, and
                    // the proxy is closed on both paths.
                    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                        if (profile == BluetoothProfile.HEADSET) {
                            try {
                                val connectedDevices = proxy.connectedDevices
                                if (connectedDevices.isNotEmpty()) {
                                    // Only the first listed device is shown, even when several are
                                    // connected.
                                    val device = connectedDevices[0]
                                    val deviceName = getDeviceName(device)

                                    // Try standard profile metadata for battery
                                    val battery = getBatteryLevelFromDevice(device)

                                    Log.d(TAG, "Found connected device: $deviceName (battery: $battery)")
                                    // The metadata level may be -1, in which case the subtext
                                    // shows only the name.
                                    updateWidget(
                                        context, appWidgetId, connected = true,
                                        battery = battery, deviceName = deviceName
                                    )
                                } else {
                                    Log.d(TAG, "No connected audio devices found")
                                    updateWidget(context, appWidgetId, connected = false, battery = -1)
                                }
                                bluetoothAdapter.closeProfileProxy(profile, proxy)
                            } catch (e: SecurityException) {
                                Log.e(TAG, "Permission denied accessing Bluetooth devices", e)
                                updateWidgetPermissionNeeded(context, appWidgetId)
                                bluetoothAdapter.closeProfileProxy(profile, proxy)
                            }
                        }
                    }

                    // Nothing to release here; the proxy is closed inside onServiceConnected.
                    override fun onServiceDisconnected(profile: Int) {}
                },
                BluetoothProfile.HEADSET
            )

        } catch (e: SecurityException) {
            // A SecurityException thrown while starting the query shows the permission view; any
            // other error shows the disconnected state.
            Log.e(TAG, "Security exception checking Bluetooth state", e)
            updateWidgetPermissionNeeded(context, appWidgetId)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking Bluetooth state", e)
            updateWidget(context, appWidgetId, connected = false, battery = -1)
        }
    }

    /**
     * Looks up getMetadata(int) by reflection and calls it with the metadata key. The byte array
     * is read as text in the default charset and parsed, so the bytes of 75 give 75, while an
     * empty array, non-numeric text or a non-array result give -1. Any reflection or access error
     * also yields -1.
     */
    private fun getBatteryLevelFromDevice(device: BluetoothDevice): Int {
        return try {
            val method = device.javaClass.getMethod("getMetadata", Int::class.java)
            val batteryBytes = method.invoke(device, METADATA_MAIN_BATTERY)

            if (batteryBytes is ByteArray && batteryBytes.isNotEmpty()) {
                String(batteryBytes).toIntOrNull() ?: -1
            } else {
                -1
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not get battery from metadata: ${e.message}")
            -1
        }
    }

    /**
     * Samsung-specific battery metadata handler.
     */
    private fun handleSamsungBatteryUpdate(context: Context, intent: Intent) {
        // Missing side extras come through as -1 and are hidden by buildBatteryStatusText. The
        // name is read only with permission and otherwise is null, which keeps each widget's
        // stored name but leaves it out of this render.
        try {
            val leftBattery = intent.getIntExtra(SAMSUNG_BATTERY_LEFT, -1)
            val rightBattery = intent.getIntExtra(SAMSUNG_BATTERY_RIGHT, -1)
            val caseBattery = intent.getIntExtra(SAMSUNG_BATTERY_CASE, -1)
            val device = getBluetoothDeviceFromIntent(intent)

            val hasPermission = hasBluetoothPermission(context)
            val deviceName = if (hasPermission && device != null) {
                device.name
            } else null

            Log.d(
                TAG, "Samsung battery: L=$leftBattery, R=$rightBattery, " +
                        "Case=$caseBattery"
            )

            // Update all widgets with Samsung-specific battery info
            updateAllWidgets(
                context,
                connected = true,
                battery = -1,
                deviceName = deviceName,
                leftBattery = leftBattery,
                rightBattery = rightBattery,
                caseBattery = caseBattery
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error handling Samsung battery update", e)
        }
    }

    /**
     * Handles standard BATTERY_LEVEL_CHANGED action.
     */
    private fun handleBatteryLevelChange(context: Context, intent: Intent) {
        // Without permission the broadcast is dropped silently; a level below zero is also
        // ignored, so only real readings change the widgets.
        if (hasBluetoothPermission(context)) {
            try {
                val device = getBluetoothDeviceFromIntent(intent)
                val batteryLevel = intent.getIntExtra(BATTERY_LEVEL_EXTRA, -1)

                val deviceName = device?.name

                if (batteryLevel >= 0) {
                    Log.d(TAG, "Battery update for $deviceName: $batteryLevel%")

                    updateAllWidgets(
                        context, connected = true,
                        battery = batteryLevel, deviceName = deviceName
                    )
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "Permission denied in battery change", e)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling battery change", e)
            }
        }
    }

    private fun getBluetoothDeviceFromIntent(intent: Intent): BluetoothDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
    }

    /**
     * Falls back to the generic label when the name is null or reading it is denied.
     */
    private fun getDeviceName(device: BluetoothDevice): String {
        return try {
            device.name ?: "Bluetooth device"
        } catch (_: SecurityException) {
            "Bluetooth device"
        }
    }

    /**
     * Same path as onUpdate, but for every widget of this provider.
     */
    private fun refreshAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        val componentName = ComponentName(context, Buds6::class.java)
        val ids = appWidgetManager.getAppWidgetIds(componentName)

        for (appWidgetId in ids) {
            checkBluetoothConnectionState(context, appWidgetId)
        }
    }

    private fun hasBluetoothPermission(context: Context): Boolean {
        // Before Android 12 there is no BLUETOOTH_CONNECT runtime permission, so access is treated
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * With permission, a tap opens system Bluetooth settings and starts a fresh query; without it,
     * the permission dialog opens. NEW_TASK is needed because the activities are started from a
     * receiver context. Errors, such as no activity handling the settings action, are only logged.
     */
    private fun handleTapToRefresh(context: Context, appWidgetId: Int) {
        try {
            if (hasBluetoothPermission(context)) {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                checkBluetoothConnectionState(context, appWidgetId)
            } else {
                val intent = Intent(context, BluetoothPermissionDialog::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling tap action", e)
        }
    }

    /**
     * Sends the same values to every widget, so each one saves and renders them on its own.
     */
    private fun updateAllWidgets(
        context: Context,
        connected: Boolean,
        battery: Int,
        deviceName: String?,
        leftBattery: Int = -1,
        rightBattery: Int = -1,
        caseBattery: Int = -1
    ) {
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        val componentName = ComponentName(context, Buds6::class.java)
        for (appWidgetId in appWidgetManager.getAppWidgetIds(componentName)) {
            updateWidget(
                context, appWidgetId, connected, battery, deviceName,
                leftBattery, rightBattery, caseBattery
            )
        }
    }

    /**
     * Builds the permission view without saving state, so a later onAppWidgetOptionsChanged
     * redraws the last saved status. Its tap intent uses the same action and request code as the
     * normal view, so handleTapToRefresh decides between settings and the permission dialog.
     */
    private fun updateWidgetPermissionNeeded(context: Context, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.buds6_layout)
            views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds4_off)

            val textColor = context.resources.getColor(R.color.widget_text, null)
            // A smaller text size than the 150 used for the Connected and Connect status words.
            val statusBitmap = createTextBitmap(
                context, "Permission Needed", 120f, textColor
            )
            views.setImageViewBitmap(R.id.status_text, statusBitmap)
            views.setTextViewText(R.id.subtext, "Tap to grant Bluetooth access")

            val permissionIntent = Intent(context, Buds6::class.java).apply {
                action = ACTION_TAP_TO_REFRESH
                putExtra(EXTRA_WIDGET_ID, appWidgetId)
            }
            val permissionPending = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                permissionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, permissionPending)

            // If no manager is available, the built view is discarded.
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget with permission message", e)
        }
    }

    /**
     * Removes, in one edit, every key saveWidgetState can write for each deleted id.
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
