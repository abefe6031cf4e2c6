/*
 * Drives a home-screen widget that shows whether a Bluetooth headset-profile device is connected,
 * along with its name and a battery bar. System and widget broadcasts arrive through onReceive or
 * the AppWidgetProvider callbacks. These either query the adapter through an asynchronous headset
 * profile proxy or read battery extras from broadcasts, and every path ends in updateWidget or the
 * permission-needed view. updateWidget persists connection, battery and name per widget id in a
 * private SharedPreferences file, then renders RemoteViews whose text is drawn into bitmaps with
 * asset fonts. The stored battery value is the fallback whenever a fresh reading is missing or
 * outside 0..100, and taps on every view route back through ACTION_TAP_TO_REFRESH.
 */
package com.evviro.i.widgets.pack.widgets.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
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
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

import kotlin.math.max

/**
 * BUDS8 Widget Provider - Shows Bluetooth earbuds connection status
 */
class Buds8 : AppWidgetProvider() {
    /**
     * Holds the preference keys, fonts, broadcast names and the rendering helpers; updateWidget is
     * the only non-private member here, so other classes can push a state without an instance of
     * the provider.
     */
    companion object {
        private const val TAG = "Buds8"
        /**
         * Preference file shared by saveWidgetState, the battery fallbacks and
         * cleanupWidgetPreferences; all three must use this same name or the fallback reads will
         * find nothing.
         */
        private const val PREFS_NAME = "WidgetBuds8Prefs"
        /**
         * Key prefixes are joined with the widget id, so widget 42 stores under "connected_42",
         * "battery_42" and "device_name_42", keeping instances independent.
         */
        private const val PREF_CONNECTED = "connected_"
        private const val PREF_BATTERY = "battery_"
        private const val PREF_DEVICE_NAME = "device_name_"
        private const val FONT_PATH_MAINB = "font/mainb.otf"
        private const val FONT_PATH_MAINR = "font/mainr.otf"
        /**
         * Pixel text sizes passed to Paint.textSize; the resulting bitmap is as large as the text
         * bounds, so these values set the bitmap resolution that the layout's image views then
         * scale.
         */
        private const val CONNECTED_FONT_SIZE = 280
        private const val DEVICE_NAME_FONT_SIZE = 140
        
        /**
         * Extra read by handleBatteryLevelChange; a missing extra yields the -1 default, which is
         * treated as no reading.
         */
        private const val BATTERY_LEVEL_EXTRA = "android.bluetooth.device.extra.BATTERY_LEVEL"
        /**
         * Key passed to getMetadata by reflection in getBatteryLevelFromDevice; only its use as
         * that argument is relied on here.
         */
        private const val METADATA_MAIN_BATTERY = 18
        private const val BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"

        /**
         * Action and extras of a vendor metadata broadcast carrying separate left, right and case
         * levels, combined in handleSamsungBatteryUpdate.
         */
        private const val SAMSUNG_BATTERY_ACTION = "com.samsung.bluetooth.device.action.META_DATA_CHANGED"
        private const val SAMSUNG_BATTERY_LEFT = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_LEFT"
        private const val SAMSUNG_BATTERY_RIGHT = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_RIGHT"
        private const val SAMSUNG_BATTERY_CASE = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_CASE"

        private const val ACTION_UPDATE_STATUS = "com.evviro.i.widgets.pack.ACTION_UPDATE_BUDS8_STATUS"
        /**
         * Action attached to every widget click; onReceive routes it to handleTapToRefresh with
         * the widget id from the extra.
         */
        private const val ACTION_TAP_TO_REFRESH = "com.evviro.i.widgets.pack.ACTION_TAP_TO_REFRESH_BUDS8"
        /**
         * Broadcast that makes onReceive re-query every instance through refreshAllWidgets.
         */
        private const val ACTION_PERMISSION_GRANTED = "com.evviro.i.widgets.pack.PERMISSION_GRANTED_BUDS8"
        private const val EXTRA_CONNECTED = "extra_connected"
        private const val EXTRA_BATTERY_LEVEL = "extra_battery_level"
        private const val EXTRA_DEVICE_NAME = "extra_device_name"

        /**
         * Creates a bitmap from text using a custom font
         */
        private fun createTextBitmap(
            context: Context, 
            text: String, 
            size: Int, 
            fontPath: String = FONT_PATH_MAINB
        ): Bitmap {
            // Measures the text's tight bounds with the given font, then draws it into a bitmap of
            // exactly that size. Any failure, such as a missing font asset, yields a blank 1x1
            // bitmap so the caller can still build its RemoteViews.
            try {
                val typeface = Typeface.createFromAsset(context.assets, fontPath)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    textSize = size.toFloat()
                    color = Color.WHITE
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)

                // getTextBounds gives an empty rect for empty text, and a zero width or height
                // bitmap cannot be created, so both sides are clamped to at least 1 pixel.
                val width = max(1, bounds.width())
                val height = max(1, bounds.height())
                val bitmap = createBitmap(width, height)
                val canvas = Canvas(bitmap)

                // Bounds are relative to the baseline origin, with top negative above the
                // baseline. Drawing at (-left, -top) moves the ink to the bitmap's corner: with
                // bounds left 6 and top -200, the text is drawn at x -6 on a baseline at y 200, so
                // nothing is cropped.
                canvas.drawText(text, -bounds.left.toFloat(), (-bounds.top).toFloat(), paint)
                return bitmap
            } catch (e: Exception) {
                return createBitmap(1, 1)
            }
        }

        /**
         * Saves widget state to SharedPreferences
         */
        private fun saveWidgetState(context: Context, appWidgetId: Int, isConnected: Boolean, batteryLevel: Int, deviceName: String?) {
            // The edit block applies all puts together. Only the connected flag is always written;
            // battery and name are conditional, so a call carrying -1 or a null name leaves the
            // previous stored values in place for later fallbacks.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                putBoolean(PREF_CONNECTED + appWidgetId, isConnected)
                // Only save battery level if it's valid (0-100), otherwise keep existing saved value
                if (batteryLevel >= 0 && batteryLevel <= 100) {
                    putInt(PREF_BATTERY + appWidgetId, batteryLevel)
                    Log.d(TAG, "Saving battery level: $batteryLevel for widget $appWidgetId")
                } else {
                    Log.d(TAG, "Battery level is invalid ($batteryLevel), keeping existing saved value")
                }
                // A null name leaves the previously stored name untouched rather than clearing it.
                if (deviceName != null) {
                    putString(PREF_DEVICE_NAME + appWidgetId, deviceName)
                }
            }
        }

        /**
         * Updates a single widget with current status
         * @param batteryLevel Battery level 0-100, or -1 if not available
         */
        fun updateWidget(
            context: Context, 
            appWidgetId: Int, 
            isConnected: Boolean, 
            batteryLevel: Int,
            deviceName: String? = null
        ) {
            Log.d(TAG, "updateWidget called: isConnected=$isConnected, batteryLevel=$batteryLevel, deviceName=$deviceName")
            // Without a widget manager nothing can be rendered, so the call also skips persisting
            // the state.
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return

            // Saving before rendering matters: updateWidgetInternal reads the stored battery back
            // when the passed value is invalid, so a valid level given here is already stored by
            // the time the fallback runs.
            saveWidgetState(context, appWidgetId, isConnected, batteryLevel, deviceName)
            updateWidgetInternal(context, appWidgetManager, appWidgetId, isConnected, batteryLevel, deviceName)
        }

        /**
         * Internal method to update widget display
         */
        private fun updateWidgetInternal(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            isConnected: Boolean,
            batteryLevel: Int,
            deviceName: String?
        ) {
            // Builds a fresh RemoteViews each time, setting the icon, both text bitmaps, the
            // progress bar and the click handler. updateAppWidget therefore replaces the whole
            // view state, and nothing from a previous update carries over.
            try {
                val views = RemoteViews(context.packageName, R.layout.buds8_layout)

                // Applies the user's saved size ratio to the root view; the permission-needed view
                // does not make this call.
                WidgetRatioUtils.applyUserPreference(
                    context,
                    views,
                    appWidgetManager,
                    appWidgetId,
                    R.id.widget_root
                )

                // If connected but batteryLevel is invalid, try to use saved value
                val displayBatteryLevel = if (isConnected) {
                    // Displayed battery choice: connected with 64 shows 64. Connected with -1 and
                    // 73 stored shows 73. Connected with -1 and nothing stored shows 0.
                    // Disconnected always shows 0, whatever was passed or stored.
                    if (batteryLevel >= 0 && batteryLevel <= 100) {
                        Log.d(TAG, "Using provided battery level: $batteryLevel")
                        batteryLevel
                    } else {
                        // Try to get saved battery level from preferences
                        val savedBattery = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            .getInt(PREF_BATTERY + appWidgetId, -1)
                        if (savedBattery >= 0 && savedBattery <= 100) {
                            Log.d(TAG, "Using saved battery level: $savedBattery")
                            savedBattery
                        } else {
                            Log.d(TAG, "No valid battery level found, defaulting to 0")
                            0 // Default to 0 if no valid value found
                        }
                    }
                } else {
                    0 // When disconnected, show 0
                }
                
                Log.d(TAG, "updateWidgetInternal: isConnected=$isConnected, batteryLevel=$batteryLevel, batteryPct=$displayBatteryLevel")

                if (isConnected) {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2)
                    val connectedBitmap = createTextBitmap(context, "Connected", CONNECTED_FONT_SIZE, FONT_PATH_MAINB)
                    views.setImageViewBitmap(R.id.connected_text_image, connectedBitmap)
                    // A null name, which every disconnect and adapter-error path passes, falls
                    // back to the generic label; the stored name is not read back here.
                    val deviceNameBitmap = createTextBitmap(context, deviceName ?: "Bluetooth device", DEVICE_NAME_FONT_SIZE, FONT_PATH_MAINR)
                    views.setImageViewBitmap(R.id.device_name_image, deviceNameBitmap)
                    Log.d(TAG, "Setting progress bar: batteryLevel=$batteryLevel, batteryPct=$displayBatteryLevel")
                    // The bar's max is fixed at 100, so the 0..100 battery value maps directly to
                    // its fill.
                    views.setProgressBar(R.id.progress_bar, 100, displayBatteryLevel, false)
                } else {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2_off)
                    // The disconnected view reuses the same two image slots with different text
                    // and the off icon, and the bar is set to the 0 chosen above.
                    val deviceNameBitmap = createTextBitmap(context, "Connect", CONNECTED_FONT_SIZE, FONT_PATH_MAINB)
                    views.setImageViewBitmap(R.id.connected_text_image, deviceNameBitmap)
                    val batteryLevelBitmap = createTextBitmap(context, "no device found", DEVICE_NAME_FONT_SIZE, FONT_PATH_MAINR)
                    views.setImageViewBitmap(R.id.device_name_image, batteryLevelBitmap)
                    views.setProgressBar(R.id.progress_bar, 100, displayBatteryLevel, false)
                }

                // Explicit intent to this provider so the click comes back to onReceive; the
                // widget id extra tells handleTapToRefresh which instance was tapped.
                val tapIntent = Intent(context, Buds8::class.java).apply {
                    action = ACTION_TAP_TO_REFRESH
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                // Using the widget id as the request code gives each instance its own
                // PendingIntent; with one shared code, FLAG_UPDATE_CURRENT would overwrite the id
                // extra and every tap would report the last widget updated. FLAG_IMMUTABLE is
                // required for PendingIntents on Android 12 and later.
                val tapPendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    tapIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_root, tapPendingIntent)

                appWidgetManager.updateAppWidget(appWidgetId, views)
                Log.d(TAG, "Widget updated: connected=$isConnected, batteryLevel=$batteryLevel, batteryPct=$displayBatteryLevel, device=$deviceName")
            } catch (e: Exception) {
                // Any rendering failure is only logged, so the widget keeps whatever it showed
                // before.
                Log.e(TAG, "Error updating widget", e)
            }
        }
    }

    /**
     * Pending ratio preferences are applied before the Bluetooth check so that the render in
     * updateWidgetInternal already picks them up.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { checkBluetoothConnectionState(context, it) }
    }

    /**
     * A resize re-runs the full connection check, which re-renders and reapplies the ratio
     * preference for the new size.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        checkBluetoothConnectionState(context, appWidgetId)
    }

    /**
     * Drops this provider's per-widget state and the stored ratios so that a reused id starts
     * clean.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        cleanupWidgetPreferences(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The base class dispatches the standard widget actions to onUpdate, onDeleted and
        // onAppWidgetOptionsChanged; the when block below handles only the other actions, none of
        // which match those.
        super.onReceive(context, intent)
        if (context == null || intent == null) return

        when (intent.action) {
            // Only the turn-off state is acted on; it marks every instance disconnected with -1,
            // which keeps each stored battery value.
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                Log.d(TAG, "Bluetooth adapter state changed: $state")
                if (state == BluetoothAdapter.STATE_OFF) {
                    val appWidgetIds = AppWidgetHelper.getAppWidgetIds(context, AppWidgetManager.getInstance(context), Buds8::class.java)
                    appWidgetIds.forEach { updateWidget(context, it, false, -1) }
                }
            }
            // Connects and disconnects do not carry a usable status here, so both re-query the
            // adapter for every instance instead of trusting the event's device.
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                Log.d(TAG, "Bluetooth device connected")
                val appWidgetIds = AppWidgetHelper.getAppWidgetIds(context, AppWidgetManager.getInstance(context), Buds8::class.java)
                appWidgetIds.forEach { checkBluetoothConnectionState(context, it) }
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                Log.d(TAG, "Bluetooth device disconnected")
                val appWidgetIds = AppWidgetHelper.getAppWidgetIds(context, AppWidgetManager.getInstance(context), Buds8::class.java)
                appWidgetIds.forEach { checkBluetoothConnectionState(context, it) }
            }
            // The two battery broadcasts push a level straight to all instances without querying
            // the adapter.
            BATTERY_LEVEL_CHANGED -> {
                handleBatteryLevelChange(context, intent)
            }
            SAMSUNG_BATTERY_ACTION -> {
                handleSamsungBatteryUpdate(context, intent)
            }
            ACTION_PERMISSION_GRANTED -> {
                refreshAllWidgets(context)
            }
            ACTION_TAP_TO_REFRESH -> {
                // -1 is the default when the extra is missing, and negative ids are ignored.
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                if (appWidgetId >= 0) {
                    handleTapToRefresh(context, appWidgetId)
                }
            }
        }
    }

    /**
     * Checks Bluetooth connection state and updates widget with battery level
     * Reads battery directly from connected Bluetooth device
     */
    private fun checkBluetoothConnectionState(context: Context, appWidgetId: Int) {
        // Without the connect permission no adapter call is attempted, and the widget shows the
        // permission prompt instead.
        if (!hasBluetoothPermission(context)) {
            updateWidgetPermissionNeeded(context, appWidgetId)
            return
        }

        try {
            // A missing service or adapter is shown as disconnected instead of being treated as an
            // error.
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = bluetoothManager?.adapter

            if (adapter == null) {
                Log.d(TAG, "Bluetooth adapter not available")
                updateWidget(context, appWidgetId, false, -1)
                return
            }

            // isEnabled can itself throw SecurityException, and that case is routed to the
            // permission view rather than the generic catch.
            val isEnabled = try {
                adapter.isEnabled
            } catch (e: SecurityException) {
                Log.e(TAG, "Permission denied checking Bluetooth state", e)
                updateWidgetPermissionNeeded(context, appWidgetId)
                return
            }
            
            if (!isEnabled) {
                Log.d(TAG, "Bluetooth is disabled")
                updateWidget(context, appWidgetId, false, -1)
                return
            }

            // Use BluetoothProfile.getProfileProxy to get connected devices
            try {
                // getProfileProxy returns right away and delivers the proxy later in
                // onServiceConnected, so this method returns before the widget is updated. The
                // listener captures context, adapter and appWidgetId and performs the update and
                // proxy close itself.
                adapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
                    @SuppressLint("MissingPermission")
                    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                        // Only headset-profile devices count as connected; devices on other
                        // profiles are not seen by this check.
                        if (profile == BluetoothProfile.HEADSET) {
                            try {
                                // getConnectedDevices() returns devices connected via this profile
                                val connectedDevices = proxy.connectedDevices
                                
                                // When several devices are connected, only the first in the
                                // proxy's list is shown.
                                if (connectedDevices.isNotEmpty()) {
                                    // Found a connected device via HEADSET profile
                                    val device = connectedDevices[0]
                                    val deviceName = getDeviceName(device)
                                    
                                    // Try to get battery level from device
                                    var batteryLevel = getBatteryLevelFromDevice(device)
                                    Log.d(TAG, "Found connected device: $deviceName (battery from device: $batteryLevel)")
                                    
                                    // If battery level is invalid, fall back to the saved battery level
                                    if (batteryLevel < 0 || batteryLevel > 100) {
                                        val savedBattery = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                                            .getInt(PREF_BATTERY + appWidgetId, -1)
                                        Log.d(TAG, "Battery from device failed or invalid ($batteryLevel), trying saved value: $savedBattery")
                                        batteryLevel = savedBattery
                                    } else {
                                        Log.d(TAG, "Using battery level from device: $batteryLevel")
                                    }
                                    
                                    // Always update widget with device (even if battery level is unknown)
                                    // This ensures the widget shows the connected device
                                    Log.d(TAG, "Updating widget with battery level: $batteryLevel")
                                    // The connected state is shown even when no battery value
                                    // exists, because isConnected alone chooses the connected
                                    // layout.
                                    updateWidget(context, appWidgetId, true, batteryLevel, deviceName)
                                } else {
                                    // No connected devices via HEADSET profile
                                    Log.d(TAG, "No connected audio devices found")
                                    updateWidget(context, appWidgetId, false, -1, null)
                                }
                                
                                // The proxy is closed on both the normal and the SecurityException
                                // path. An exception of any other type thrown inside this callback
                                // is not caught here.
                                adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                            } catch (e: SecurityException) {
                                Log.e(TAG, "Permission denied accessing Bluetooth devices", e)
                                updateWidgetPermissionNeeded(context, appWidgetId)
                                adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                            }
                        }
                    }
                    
                    // No action is taken when the profile service disconnects.
                    @SuppressLint("MissingPermission")
                    override fun onServiceDisconnected(profile: Int) {
                    }
                }, BluetoothProfile.HEADSET)
            } catch (e: SecurityException) {
                Log.e(TAG, "Security exception getting profile proxy", e)
                updateWidgetPermissionNeeded(context, appWidgetId)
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
     * Gets battery level from Bluetooth device using multiple methods.
     * Tries getBatteryLevel() via reflection, then getMetadata() via reflection.
     * @return Battery level 0-100, or -1 if not available
     */
    private fun getBatteryLevelFromDevice(device: BluetoothDevice): Int {
        // Method 1: Try getBatteryLevel() method
        try {
            // Calls getBatteryLevel by reflection. A missing method, an invocation failure or a
            // non-Int result falls through to the metadata attempt, as does a value outside
            // 0..100.
            val method = device.javaClass.getMethod("getBatteryLevel")
            val level = method.invoke(device) as? Int
            if (level != null && level >= 0 && level <= 100) {
                Log.d(TAG, "getBatteryLevel() returned: $level")
                return level
            }
        } catch (e: Exception) {
            Log.d(TAG, "getBatteryLevel() method not available: ${e.message}")
        }

        // Method 2: Try getMetadata()
        try {
            // The metadata value is treated as text. The bytes are decoded as UTF-8 and parsed as
            // a decimal number, so bytes spelling "85" give 85, while anything non-numeric or
            // outside 0..100 gives null or is rejected.
            val getMetadataMethod = device.javaClass.getMethod("getMetadata", Int::class.java)
            val batteryBytes = getMetadataMethod.invoke(device, METADATA_MAIN_BATTERY) as? ByteArray
            if (batteryBytes != null && batteryBytes.isNotEmpty()) {
                val levelString = String(batteryBytes, charset("UTF-8"))
                val level = levelString.toIntOrNull()
                if (level != null && level >= 0 && level <= 100) {
                    Log.d(TAG, "getMetadata() returned: $level")
                    return level
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Could not get battery from metadata: ${e.message}")
        }

        // -1 is the "no reading" value that every caller checks with a 0..100 range test.
        return -1 // Battery level not available
    }

    /**
     * Gets the Bluetooth device from an intent, handling API level differences
     */
    @Suppress("DEPRECATION")
    private fun getBluetoothDeviceFromIntent(intent: Intent): BluetoothDevice? {
        // On API 33 and later the typed getParcelableExtra overload is used, and the untyped
        // deprecated form is kept for older releases.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
    }

    /**
     * Gets device name safely, returning "Bluetooth device" if name is unavailable
     */
    @SuppressLint("MissingPermission")
    private fun getDeviceName(device: BluetoothDevice): String {
        return try {
            // Reading the name can throw SecurityException without the connect permission, and a
            // null name also falls back to the generic label.
            device.name ?: "Bluetooth device"
        } catch (_: SecurityException) {
            "Bluetooth device"
        }
    }

    /**
     * Handles battery level change broadcasts from Bluetooth devices
     */
    @SuppressLint("MissingPermission")
    private fun handleBatteryLevelChange(context: Context, intent: Intent) {
        // Unlike the vendor handler, this one ignores the broadcast entirely without permission,
        // because the name lookup below requires it.
        if (!hasBluetoothPermission(context)) return

        try {
            val device = getBluetoothDeviceFromIntent(intent)
            val batteryLevel = intent.getIntExtra(BATTERY_LEVEL_EXTRA, -1)
            val deviceName = device?.name

            // Only negative levels are filtered here. A value above 100 still reaches
            // updateWidget, where it is neither saved nor displayed and the stored level is shown
            // instead.
            if (batteryLevel >= 0) {
                Log.d(TAG, "Battery update broadcast received for $deviceName: $batteryLevel%")
                // The level is applied to every instance as connected, whichever device the
                // broadcast came from.
                updateAllWidgets(context, true, batteryLevel, deviceName)
            } else {
                Log.d(TAG, "Battery update broadcast received but battery level is invalid: $batteryLevel")
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission denied in battery change", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling battery change", e)
        }
    }

    /**
     * Handles Samsung-specific battery update broadcasts
     */
    @SuppressLint("MissingPermission")
    private fun handleSamsungBatteryUpdate(context: Context, intent: Intent) {
        try {
            val left = intent.getIntExtra(SAMSUNG_BATTERY_LEFT, -1)
            val right = intent.getIntExtra(SAMSUNG_BATTERY_RIGHT, -1)
            val case = intent.getIntExtra(SAMSUNG_BATTERY_CASE, -1)
            
            // Use the average of left and right if both available, otherwise use case
            val batteryLevel = when {
                left >= 0 && right >= 0 -> (left + right) / 2
                case >= 0 -> case
                else -> -1
            }
            
            val device = getBluetoothDeviceFromIntent(intent)
            // The name is looked up only with permission; otherwise null keeps each widget's
            // previously stored name.
            val deviceName = if (hasBluetoothPermission(context) && device != null) device.name else null
            
            Log.d(TAG, "Samsung battery update: L=$left, R=$right, Case=$case, Avg=$batteryLevel")
            
            if (batteryLevel >= 0) {
                updateAllWidgets(context, true, batteryLevel, deviceName)
            } else {
                Log.d(TAG, "Samsung battery level is invalid, skipping update")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling Samsung battery update", e)
        }
    }

    /**
     * Checks if Bluetooth permission is granted
     */
    private fun hasBluetoothPermission(context: Context): Boolean {
        // Before Android 12 there is no BLUETOOTH_CONNECT runtime permission, so older releases
        // are treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Updates all widgets of this type
     */
    private fun updateAllWidgets(context: Context, isConnected: Boolean, batteryLevel: Int, deviceName: String?) {
        // Pushes one state to every instance of this provider; each still saves and renders under
        // its own id.
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        val appWidgetIds = AppWidgetHelper.getAppWidgetIds(context, appWidgetManager, Buds8::class.java)
        appWidgetIds.forEach { updateWidget(context, it, isConnected, batteryLevel, deviceName) }
    }

    /**
     * Cleans up preferences for deleted widgets
     */
    private fun cleanupWidgetPreferences(context: Context, appWidgetIds: IntArray) {
        // Removes all three per-widget keys in a single edit for every deleted id.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            appWidgetIds.forEach { widgetId ->
                remove(PREF_CONNECTED + widgetId)
                remove(PREF_BATTERY + widgetId)
                remove(PREF_DEVICE_NAME + widgetId)
            }
        }
    }

    /**
     * Updates a widget to show permission is needed
     */
    private fun updateWidgetPermissionNeeded(context: Context, appWidgetId: Int) {
        // Renders the prompt without saving state or applying the ratio preference, so the stored
        // connection and battery values remain for when permission returns.
        try {
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            val views = RemoteViews(context.packageName, R.layout.buds8_layout)

            views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2_off)
            val permissionNeededBitmap = createTextBitmap(context, "permission needed", CONNECTED_FONT_SIZE, FONT_PATH_MAINB)
            views.setImageViewBitmap(R.id.connected_text_image, permissionNeededBitmap)
            val batteryLevelBitmap = createTextBitmap(context, "tap to grant access", DEVICE_NAME_FONT_SIZE, FONT_PATH_MAINR)
            views.setImageViewBitmap(R.id.device_name_image, batteryLevelBitmap)
            views.setProgressBar(R.id.progress_bar, 100, 0, false)

            // Same per-widget tap intent as the normal view; because permission is missing, the
            // tap will open the permission dialog in handleTapToRefresh.
            val tapIntent = Intent(context, Buds8::class.java).apply {
                action = ACTION_TAP_TO_REFRESH
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            val tapPendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, tapPendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget with permission message", e)
        }
    }

    /**
     * Refreshes all widget instances
     */
    private fun refreshAllWidgets(context: Context) {
        // Re-queries the adapter for every instance. The results arrive asynchronously through
        // each instance's own profile proxy callback.
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        val appWidgetIds = AppWidgetHelper.getAppWidgetIds(context, appWidgetManager, Buds8::class.java)
        appWidgetIds.forEach { checkBluetoothConnectionState(context, it) }
    }

    /**
     * Handles tap action to refresh widget state
     */
    private fun handleTapToRefresh(context: Context, appWidgetId: Int) {
        try {
            // With permission, a tap opens the system Bluetooth settings and also re-checks this
            // instance. Without it, the tap opens the permission dialog, whose grant path is the
            // ACTION_PERMISSION_GRANTED broadcast handled in onReceive.
            if (hasBluetoothPermission(context)) {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                    // NEW_TASK is required because a broadcast receiver's context is not an
                    // activity.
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
            // Failures to start either activity are only logged, and the widget view is left
            // unchanged.
            Log.e(TAG, "Error handling tap action", e)
        }
    }
}
