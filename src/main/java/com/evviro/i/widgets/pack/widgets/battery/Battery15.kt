/*
 * Shows the phone's battery on a ring in a home-screen widget, and adds a second ring when a
 * connected Bluetooth audio device reports a level. onUpdate reads the phone level from the sticky
 * battery broadcast and the Bluetooth level from getBluetoothDeviceBattery. It then passes both to
 * the static updateWidget for every widget id. onReceive sends the app's own battery broadcast,
 * and Bluetooth connect, disconnect and battery-change broadcasts, into the same path. A negative
 * Bluetooth level comes with a status text in place of a device name, and updateWidget uses that
 * text to choose what a tap opens.
 */
package com.evviro.i.widgets.pack.widgets.battery

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.BatteryMonitorService
import com.evviro.i.widgets.pack.BluetoothPermissionDialog
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.WidgetKeepAliveService
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

class Battery15 : AppWidgetProvider() {

    /**
     * Gets battery information from the first connected Bluetooth audio device.
     * Uses reflection to access Bluetooth battery API methods.
     * Returns Pair<batteryLevel, deviceName>; the level is -1 when unknown and the
     * name then carries a status text.
     */
    private fun getBluetoothDeviceBattery(context: Context): Pair<Int, String> {
        // The checks run in a fixed order and stop at the first failure: permission, then an
        // adapter, then Bluetooth enabled, then at least one bonded device. The returned text
        // therefore names the earliest missing requirement.
        try {
            if (!hasBluetoothPermission(context)) {
                Log.w(TAG, "Bluetooth permission not granted")
                return Pair(-1, "Permission Required")
            }

            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null) {
                Log.w(TAG, "Bluetooth adapter not available")
                return Pair(-1, "Bluetooth Not Available")
            }

            if (!bluetoothAdapter.isEnabled) {
                Log.d(TAG, "Bluetooth is disabled")
                return Pair(-1, "Bluetooth Off")
            }

            // Reading bonded devices can throw SecurityException even after the permission check,
            // so it is reported with the same "Permission Required" text. That text later makes
            // updateWidget send taps to BluetoothPermissionDialog.
            val pairedDevices = try {
                bluetoothAdapter.bondedDevices ?: emptySet()
            } catch (e: SecurityException) {
                Log.e(TAG, "SecurityException accessing bonded devices", e)
                return Pair(-1, "Permission Required")
            }
            
            if (pairedDevices.isEmpty()) {
                Log.d(TAG, "No paired Bluetooth devices found")
                return Pair(-1, "No Paired Devices")
            }

            Log.d(TAG, "Found ${pairedDevices.size} paired devices")

            // Only check CONNECTED audio devices
            // getBatteryLevel() is only for CONNECTED devices
            var connectedStatus: String? = null
            for (device in pairedDevices) {
                // Each device has its own try, so a failure on one device is logged and the scan
                // moves on to the next device without ending the whole lookup.
                try {
                    // device.name can itself throw SecurityException; falling back to "Unknown"
                    // keeps the device in the scan.
                    val deviceName = try { device.name ?: "Unknown" } catch (e: SecurityException) { "Unknown" }
                    Log.d(TAG, "Checking device: $deviceName")
                    
                    if (!isAudioDevice(device)) {
                        Log.d(TAG, "Device $deviceName is not an audio device")
                        continue
                    }

                    // isConnected is called by reflection below. If that method is missing or
                    // throws, the per-device catch skips this device, and a non-Boolean result
                    // counts as not connected.
                    Log.d(TAG, "Device $deviceName is an audio device, checking connection...")
                    
                    // Check if device is CONNECTED (required for getBatteryLevel)
                    val isConnected = device.javaClass.getMethod("isConnected").invoke(device) as? Boolean ?: false

                    Log.d(TAG, "Device $deviceName connected: $isConnected")

                    // Only check battery if device is CONNECTED (required for getBatteryLevel API)
                    if (isConnected) {
                        // -1 means no level yet. Both lookups below only overwrite it, and only
                        // values 0..100 count as found.
                        var batteryLevel: Int = -1
                        
                        // Try getBatteryLevel() first (for connected devices)
                        try {
                            // An exception thrown inside a reflective call arrives wrapped in
                            // InvocationTargetException, so the generic handler catches it and
                            // leaves the level at -1. The metadata fallback then runs; a non-Int
                            // result also gives -1.
                            batteryLevel = device.javaClass.getMethod("getBatteryLevel").invoke(device) as? Int ?: -1
                            Log.d(TAG, "getBatteryLevel() returned: $batteryLevel")
                        } catch (e: Exception) {
                            Log.d(TAG, "getBatteryLevel() not available: ${e.message}")
                        }
                        
                        // If that doesn't work, try metadata (fallback)
                        if (batteryLevel < 0) {
                            try {
                                // getMetadata takes a primitive int key, so the lookup must use
                                // Int::class.javaPrimitiveType, since the boxed Integer class
                                // would not match the method signature.
                                val getMetadata = device.javaClass.getMethod("getMetadata", Int::class.javaPrimitiveType)
                                // The result is only used when it is a decimal string or the bytes
                                // of one. A null, other-typed or non-numeric result leaves -1.
                                val metadata = getMetadata.invoke(device, METADATA_MAIN_BATTERY)
                                if (metadata != null) {
                                    // Example: a byte array holding the characters "85" is decoded
                                    // with the platform default charset to "85" and then parsed to
                                    // 85.
                                    batteryLevel = ((metadata as? ByteArray)?.let { String(it) } ?: metadata as? String)?.toIntOrNull() ?: -1
                                }
                                Log.d(TAG, "getMetadata() returned: $batteryLevel")
                            } catch (e: Exception) {
                                Log.d(TAG, "getMetadata() not available: ${e.message}")
                            }
                        }
                        
                        // A connected audio device with a level ends the scan. Without a level
                        // the first one's "<name> (Connected)" text is kept and later devices
                        // are still checked.
                        if (batteryLevel in 0..100) {
                            Log.i(TAG, "Found connected audio device '$deviceName' with battery: $batteryLevel%")
                            return Pair(batteryLevel, deviceName)
                        } else {
                            // Device is connected but battery info not available
                            Log.d(TAG, "Device $deviceName connected but no battery info available")
                            // Only the first connected device without a level is kept; later ones
                            // do not overwrite it.
                            if (connectedStatus == null) connectedStatus = "$deviceName (Connected)"
                        }
                    }
                } catch (e: SecurityException) {
                    Log.e(TAG, "SecurityException for device", e)
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking device", e)
                }
            }
            
            // When no device produced a level, a connected device without one is reported ahead of
            // the generic "No Audio Device" text. The level is still -1, so updateWidget hides the
            // earbuds ring.
            connectedStatus?.let { return Pair(-1, it) }

            // No connected audio devices found
            Log.d(TAG, "No connected audio devices found")
            return Pair(-1, "No Audio Device")
        } catch (e: SecurityException) {
            // These handlers are reached by exceptions outside the per-device loop, such as those
            // from the adapter checks. Every result here still carries -1, so the widget falls
            // back to the phone-only view.
            Log.e(TAG, "Bluetooth permission denied", e)
            return Pair(-1, "Permission Required")
        } catch (e: Exception) {
            Log.e(TAG, "Error getting Bluetooth battery", e)
            return Pair(-1, "Error")
        }
    }

    /**
     * Checks if Bluetooth BLUETOOTH_CONNECT permission is granted.
     */
    private fun hasBluetoothPermission(context: Context): Boolean {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31, S). On older
        // releases it does not exist, so access is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Checks whether the device's Bluetooth class marks it as an audio device.
     * Any failure is logged and treated as "not an audio device".
     */
    private fun isAudioDevice(device: BluetoothDevice): Boolean {
        try {
            val deviceClass = device.bluetoothClass
            // Without a Bluetooth class the device type cannot be judged, so the device is
            // rejected.
            if (deviceClass == null) {
                return false
            }
            
            // Check major device class for Audio/Video
            val majorClass = deviceClass.majorDeviceClass
            // majorDeviceClass keeps only the major bits, while deviceClass keeps both major and
            // minor bits. The full values compared below therefore include the 0x04xx major part.
            val deviceClassValue = deviceClass.deviceClass
            
            // Check if device is Audio/Video major class (0x0400)
            val isAudioVideo = majorClass == 0x0400
            
            // Check for specific audio device classes
            val isHeadset = deviceClassValue == 0x0404 // Wearable Headset Device
            val isHeadphones = deviceClassValue == 0x0408 // Hands-free Device
            val isSpeaker = deviceClassValue == 0x0408
            val isCarAudio = deviceClassValue == 0x041C
            val isLoudspeaker = deviceClassValue == 0x0418
            
            // Accept devices that are likely audio devices
            return isAudioVideo || isHeadset || isHeadphones || isSpeaker || isCarAudio || isLoudspeaker
        } catch (e: Exception) {
            Log.e(TAG, "Error checking if device is audio: ${e.message}", e)
            return false
        }
    }

    companion object {
        private const val TAG = "Battery15"
        /**
         * Text size in pixels for the phone percentage image drawn by createTextBitmap.
         */
        private const val PERCENTAGE_FONT_SIZE = 320 
        private const val BluetoothClassAudioVideo = 0x0400
        /**
         * Key passed to BluetoothDevice.getMetadata in the fallback battery lookup.
         */
        private const val METADATA_MAIN_BATTERY = 18
        /**
         * Asset path of the font used for every text bitmap unless another path is given.
         */
        private const val FONT_PATH_MAINB = "font/mainb.otf"

        /**
         * Renders text into a bitmap cropped to the glyph bounds, so it can be placed in an
         * ImageView through RemoteViews. The font is loaded from assets on every call.
         */
        private fun createTextBitmap(
            context: Context,
            text: String,
            textSize: Int,
            textColor: Int,
            fontPath: String = FONT_PATH_MAINB
        ): Bitmap {
            return try {
                val typeface = Typeface.createFromAsset(context.assets, fontPath)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    this.textSize = textSize.toFloat()
                    this.color = textColor
                    this.isSubpixelText = true
                    this.isFilterBitmap = true
                }
                
                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)
                
                // Both sizes are clamped to at least 1, because empty or zero-width text gives a 0
                // bound and Bitmap.createBitmap rejects zero dimensions.
                val bitmap = Bitmap.createBitmap(
                    maxOf(1, bounds.width()),
                    maxOf(1, bounds.height()),
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                // getTextBounds measures from the baseline, with top negative for ink above it, so
                // drawing at (-left, -top) moves the ink's top-left corner to (0,0). Example:
                // bounds with left 6 and top -230 put the baseline at x -6, y 230.
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
                
                bitmap
            } catch (e: Exception) {
                // Any failure, such as a missing font asset, yields a blank 1x1 bitmap, so
                // updateWidget can still build the view.
                Log.e(TAG, "Error creating text bitmap for $text", e)
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }

        /**
         * Updates the Battery15 widget with the current battery information.
         */
        @JvmStatic
        fun updateWidget(
            context: Context, 
            appWidgetManager: AppWidgetManager, 
            appWidgetId: Int,
            batteryLevel: Int, 
            statusStr: String,
            bluetoothBatteryLevel: Int,
            bluetoothDeviceName: String
        ) {
            // Every step edits one RemoteViews, which is pushed with a single updateAppWidget call
            // at the end. Any exception skips that call, so the widget keeps its previous content.
            try {
                val views = RemoteViews(context.packageName, R.layout.widget_battery15)
                
                // Update mobile circular progress bar (always shown)
                views.setProgressBar(R.id.mobile_circular_progress, 100, batteryLevel, false)
                
                // Update mobile device icon color based on mobile battery level
                val mobileIconColor = when {
                    // Above 50 uses widget_text, 21 to 50 uses widget_accent, and 20 or below uses
                    // red. Example: 51 gives widget_text, 50 gives the accent and 20 gives red.
                    batteryLevel > 50 -> ContextCompat.getColor(context, R.color.widget_text)
                    batteryLevel > 20 -> ContextCompat.getColor(context, R.color.widget_accent)
                    else -> ContextCompat.getColor(context, android.R.color.holo_red_light)
                }
                // setColorFilter is called by name on the ImageView through RemoteViews, which
                // tints the icon with the chosen color.
                views.setInt(R.id.device_icon, "setColorFilter", mobileIconColor)
                
                // A permission-related status sends taps to the permission dialog
                val needsPermission = bluetoothDeviceName.contains("Permission", ignoreCase = true)
                
                // A level of 0 or more only comes from a connected device with a reading, so the
                // earbuds ring is shown and the large percentage image is hidden. Every negative
                // value, whatever its status text, gives the phone-only view.
                if (bluetoothBatteryLevel >= 0) {
                    // Show earbuds container when device is connected and has battery info
                    views.setViewVisibility(R.id.earbuds_container, View.VISIBLE)
                    
                    // Update earbuds circular progress bar
                    views.setProgressBar(R.id.earbuds_circular_progress, 100, bluetoothBatteryLevel, false)
                    
                    // Update earbuds icon color based on earbuds battery level
                    val earbudsIconColor = when {
                        // Same thresholds as the phone icon, applied to the Bluetooth level.
                        bluetoothBatteryLevel > 50 -> ContextCompat.getColor(context, R.color.widget_text)
                        bluetoothBatteryLevel > 20 -> ContextCompat.getColor(context, R.color.widget_accent)
                        else -> ContextCompat.getColor(context, android.R.color.holo_red_light)
                    }
                    views.setInt(R.id.earbuds_icon, "setColorFilter", earbudsIconColor)
                    
                    // Hide percentage text when showing earbuds
                    views.setViewVisibility(R.id.battery_percentage_image, View.GONE)
                } else {
                    // Hide earbuds container when no device or needs permission
                    views.setViewVisibility(R.id.earbuds_container, View.GONE)
                    
                    // Show percentage text for mobile battery
                    val textColor = ContextCompat.getColor(context, R.color.widget_text)
                    // Example: level 72 becomes "72%", drawn at PERCENTAGE_FONT_SIZE in the
                    // widget_text color.
                    val percentageText = "$batteryLevel%"
                    val percentageBitmap = createTextBitmap(context, percentageText, PERCENTAGE_FONT_SIZE, textColor)
                    views.setImageViewBitmap(R.id.battery_percentage_image, percentageBitmap)
                    views.setViewVisibility(R.id.battery_percentage_image, View.VISIBLE)
                }

                // Set click handler
                val intent = if (needsPermission) {
                    // CLEAR_TASK works only together with NEW_TASK, and clears any existing task
                    // for the dialog before it opens.
                    Intent(context, BluetoothPermissionDialog::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                } else {
                    Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                }
                // Using appWidgetId as the request code keeps each widget's PendingIntent separate
                // from the others. FLAG_IMMUTABLE stops the receiving side from changing the
                // intent.
                val pendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                views.setOnClickPendingIntent(R.id.battery_group, pendingIntent)

                appWidgetManager.updateAppWidget(appWidgetId, views)
                Log.d(TAG, "Updated Battery15: Mobile=${batteryLevel}%, Bluetooth=${bluetoothBatteryLevel}% ($bluetoothDeviceName)")
            } catch (e: Exception) {
                Log.e(TAG, "Error updating Battery15", e)
            }
        }
    }

    /**
     * Called by the framework and also from onReceive for Bluetooth broadcasts. The Bluetooth
     * lookup runs once, and its result is shared by every widget id.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Ensure keep-alive service is running
        WidgetKeepAliveService.startService(context)
        
        // Get battery info immediately on initial setup
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Registering a null receiver only returns the current sticky ACTION_BATTERY_CHANGED
        // intent, so nothing stays registered; a null result skips the update.
        batteryIntent?.let { intent ->
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            
            if (scale > 0) {
                // Integer division truncates: level 7 on scale 9 gives 700 / 9 = 77. A missing
                // scale (-1) or a scale of 0 fails the check above, so no division by zero can
                // happen.
                val percentage = (level * 100) / scale
                val statusString = getStatusString(status)
                val bluetoothBattery = getBluetoothDeviceBattery(context)
                
                appWidgetIds.forEach { widgetId ->
                    updateWidget(context, appWidgetManager, widgetId, percentage, statusString, bluetoothBattery.first, bluetoothBattery.second)
                }
            }
        }
    }

    /**
     * Runs when the first instance of this provider is placed. The context is nullable here, so
     * the service start is skipped without one.
     */
    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        // Start keep-alive service when first widget is added
        context?.let { WidgetKeepAliveService.startService(it) }
    }

    /**
     * super.onReceive runs first, so standard widget broadcasts still reach onUpdate, onEnabled
     * and the other callbacks. The branches below add to that.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        if (context == null || intent == null) return
        
        when (intent.action) {
            "com.evviro.i.widgets.pack.BATTERY_UPDATE" -> {
                // A missing battery_percentage extra gives -1, which skips the update; a missing
                // status becomes "unknown".
                val batteryLevel = intent.getIntExtra("battery_percentage", -1)
                val batteryStatus = intent.getStringExtra("battery_status") ?: "unknown"
                if (batteryLevel >= 0) {
                    val statusStr = batteryStatus.lowercase()
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val thisWidget = AppWidgetHelper.getAppWidgetIds(context, appWidgetManager, Battery15::class.java)
                    val bluetoothBattery = getBluetoothDeviceBattery(context)
                    thisWidget.forEach { widgetId ->
                        updateWidget(context, appWidgetManager, widgetId, batteryLevel, statusStr, bluetoothBattery.first, bluetoothBattery.second)
                    }
                    Log.d(TAG, "Battery15 updated via broadcast: $batteryLevel% $statusStr")
                }
            }
            // These events change what getBluetoothDeviceBattery returns, so they rerun the full
            // onUpdate, which also rereads the phone level from the sticky battery intent.
            BluetoothDevice.ACTION_ACL_CONNECTED,
            BluetoothDevice.ACTION_ACL_DISCONNECTED,
            "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED" -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                onUpdate(context, appWidgetManager, AppWidgetHelper.getProviderWidgetIds(context, appWidgetManager, Battery15::class.java))
            }
        }
    }

    /**
     * Converts battery status integer to readable string.
     */
    private fun getStatusString(status: Int): String {
        // Any status not listed, including the -1 used when EXTRA_STATUS is missing, maps to
        // "unknown".
        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
            BatteryManager.BATTERY_STATUS_FULL -> "full"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not charging"
            else -> "unknown"
        }
    }

    override fun onDisabled(context: Context) {
        // Stop battery monitoring when last widget is removed
        context.stopService(Intent(context, BatteryMonitorService::class.java))
        super.onDisabled(context)
    }
}
