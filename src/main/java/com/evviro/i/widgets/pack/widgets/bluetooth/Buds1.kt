/*
 * Drives a home-screen widget that shows whether a headset-profile Bluetooth device is connected
 * and what battery levels it reports. System callbacks and broadcasts arrive through onUpdate and
 * onReceive. They either query the adapter's HEADSET profile proxy, which answers asynchronously,
 * or carry levels in their extras, and both paths end in updateWidget. updateWidget first writes
 * the values to a private SharedPreferences file keyed by widget id, then builds and pushes
 * RemoteViews, so onAppWidgetOptionsChanged can later redraw from storage alone. When
 * BLUETOOTH_CONNECT is missing on API 31 and up, a permission view replaces the status, and a tap
 * opens the permission activity instead of Bluetooth settings.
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
 * The framework may create a new receiver instance for each broadcast, so every value that must
 * outlive a call is kept in preferences. The drawing helpers sit in the companion object, where
 * updateWidget can be called without an instance.
 */
class Buds1 : AppWidgetProvider() {

    companion object {

        private const val TAG = "Buds1"
        /**
         * Custom broadcast targeted by each widget's click PendingIntent; onReceive routes it to
         * handleTapToRefresh with the widget id taken from the extra.
         */
        private const val ACTION_TAP_TO_REFRESH = "com.evviro.i.widgets.pack.ACTION_TAP_TO_REFRESH"
        /**
         * Handled by re-querying every widget through a fresh profile proxy.
         */
        private const val ACTION_PERMISSION_GRANTED = "com.evviro.i.widgets.pack.PERMISSION_GRANTED"
        /**
         * Lets another component push a full status; onReceive reads the EXTRA_* values and
         * applies them to every widget of this provider.
         */
        private const val ACTION_UPDATE_STATUS = "com.evviro.i.widgets.pack.ACTION_UPDATE_BUDS_STATUS"
        /**
         * Key passed to BluetoothDevice.getMetadata, which getBatteryLevelFromDevice calls by
         * reflection.
         */
        private const val METADATA_MAIN_BATTERY = 18

        // Battery change action
        private const val BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"
        /**
         * Read with -1 as the default, so a broadcast without it leaves the widgets unchanged.
         */
        private const val BATTERY_LEVEL_EXTRA = "android.bluetooth.device.extra.BATTERY_LEVEL"

        // Samsung-specific battery broadcast
        private const val SAMSUNG_BATTERY_ACTION = "com.samsung.bluetooth.device.action.META_DATA_CHANGED"
        /**
         * Each side extra defaults to -1 when absent, and buildBatteryStatusText leaves negative
         * values out of the subtext.
         */
        private const val SAMSUNG_BATTERY_LEFT = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_LEFT"
        private const val SAMSUNG_BATTERY_RIGHT = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_RIGHT"
        private const val SAMSUNG_BATTERY_CASE = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_CASE"

        // Extras for custom status updates
        private const val EXTRA_BATTERY_LEVEL = "extra_battery_level"
        private const val EXTRA_DEVICE_NAME = "extra_device_name"
        /**
         * A missing extra reads as false, which draws the disconnected view.
         */
        private const val EXTRA_CONNECTED = "extra_connected"
        private const val EXTRA_BATTERY_LEFT = "extra_battery_left"
        private const val EXTRA_BATTERY_RIGHT = "extra_battery_right"
        private const val EXTRA_BATTERY_CASE = "extra_battery_case"

        // SharedPreferences keys
        private const val PREFS_NAME = "WidgetBudsPrefs"
        /**
         * Each key is one of these prefixes followed by the widget id, e.g. PREF_BATTERY with id
         * 42 gives battery_42, so instances never share values.
         */
        private const val PREF_CONNECTED = "connected_"
        private const val PREF_BATTERY = "battery_"
        private const val PREF_DEVICE_NAME = "device_name_"
        private const val PREF_BATTERY_LEFT = "battery_left_"
        private const val PREF_BATTERY_RIGHT = "battery_right_"
        private const val PREF_BATTERY_CASE = "battery_case_"

        /**
         * Public entry that persists and then draws one widget; a null AppWidgetManager ends it
         * before anything is saved. The -1 defaults mean unknown and overwrite stored side levels,
         * so a caller passing only a main level also clears earlier left, right and case values.
         */
        fun updateWidget(
            context: Context,
            appWidgetId: Int,
            connected: Boolean,
            batteryLevel: Int,
            deviceName: String? = null,
            batteryLeft: Int = -1,
            batteryRight: Int = -1,
            batteryCase: Int = -1
        ) {
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            // Saving comes before drawing, so storage holds the new state even if building the
            // views throws and is only logged.
            saveWidgetState(context, appWidgetId, connected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase)
            updateWidgetInternal(context, appWidgetManager, appWidgetId, connected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase)
        }

        private fun saveWidgetState(
            context: Context,
            appWidgetId: Int,
            connected: Boolean,
            batteryLevel: Int,
            deviceName: String?,
            batteryLeft: Int,
            batteryRight: Int,
            batteryCase: Int
        ) {
            // The core-ktx edit block applies rather than commits by default, so the disk write is
            // asynchronous but later reads in this process see the values.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                putBoolean(PREF_CONNECTED + appWidgetId, connected)
                putInt(PREF_BATTERY + appWidgetId, batteryLevel)
                deviceName?.let { putString(PREF_DEVICE_NAME + appWidgetId, it) }
                // Side levels are always written, negative ones included, so a redraw from
                // preferences shows the current state. A null deviceName keeps the stored name.
                putInt(PREF_BATTERY_LEFT + appWidgetId, batteryLeft)
                putInt(PREF_BATTERY_RIGHT + appWidgetId, batteryRight)
                putInt(PREF_BATTERY_CASE + appWidgetId, batteryCase)
            }
        }

        /**
         * Builds the whole RemoteViews from the given values and pushes it. Any exception is
         * caught and logged before updateAppWidget runs, so a failed draw leaves the previous view
         * on screen.
         */
        private fun updateWidgetInternal(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            connected: Boolean,
            batteryLevel: Int,
            deviceName: String? = null,
            batteryLeft: Int = -1,
            batteryRight: Int = -1,
            batteryCase: Int = -1
        ) {
            try {
                // A full replacement rather than a partial update, so both branches below set the
                // icon, the status bitmap and the subtext.
                val views = RemoteViews(context.packageName, R.layout.buds1_layout)

                // Apply the user's chosen widget ratio
                WidgetRatioUtils.applyUserPreference(
                    context = context,
                    views = views,
                    appWidgetManager = appWidgetManager,
                    appWidgetId = appWidgetId,
                    targetView = R.id.widget_container
                )

                // Resolved once and used for whichever status bitmap is drawn.
                val textColor = context.resources.getColor(R.color.widget_text, null)

                if (connected) {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds)
                    // Drawn as a bitmap through createTextBitmap so the asset font is used; 150f
                    // is a Paint size in pixels.
                    val connectedText = createTextBitmap(context, "Connected", 150f, textColor)
                    views.setImageViewBitmap(R.id.status_text, connectedText)

                    // Example: name Buds, main 80, L 70, R -1, Case 40 gives two lines, Buds and
                    // then L 70% • Case 40%; the main 80 is dropped because a side level exists.
                    val statusText = buildBatteryStatusText(deviceName, batteryLevel, batteryLeft, batteryRight, batteryCase)
                    views.setTextViewText(R.id.subtext, statusText)
                } else {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2_off)
                    val disconnectedText = createTextBitmap(context, "Connect", 150f, textColor)
                    views.setImageViewBitmap(R.id.status_text, disconnectedText)
                    views.setTextViewText(R.id.subtext, "No audio device found")
                }

                // Set up tap action to refresh
                val tapIntent = Intent(context, Buds1::class.java).apply {
                    action = ACTION_TAP_TO_REFRESH
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                // The widget id serves as the request code. Intents that differ only in extras
                // would otherwise match one PendingIntent, and FLAG_UPDATE_CURRENT would rewrite
                // its extra to the widget drawn last, so every tap would report that widget. API
                // 31 requires a mutability flag.
                val tapPendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    tapIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_container, tapPendingIntent)

                appWidgetManager.updateAppWidget(appWidgetId, views)
                Log.d(TAG, "Widget updated: connected=$connected, battery=$batteryLevel, device=$deviceName, L=$batteryLeft, R=$batteryRight, Case=$batteryCase")

            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget", e)
            }
        }

        /**
         * Builds the subtext. Side levels take precedence: if any of left, right or case is at
         * least 0, only the non-negative ones are shown, joined by a bullet, and batteryLevel is
         * ignored. Otherwise a non-negative batteryLevel shows as e.g. 55%. Lines are joined with
         * newlines.
         */
        private fun buildBatteryStatusText(deviceName: String?, batteryLevel: Int, batteryLeft: Int, batteryRight: Int, batteryCase: Int): String {
            val statusLines = mutableListOf<String>()

            if (!deviceName.isNullOrEmpty()) {
                statusLines.add(deviceName)
            }

            if (batteryLeft >= 0 || batteryRight >= 0 || batteryCase >= 0) {
                val batterySection = mutableListOf<String>()
                if (batteryLeft >= 0) batterySection.add("L $batteryLeft%")
                if (batteryRight >= 0) batterySection.add("R $batteryRight%")
                if (batteryCase >= 0) batterySection.add("Case $batteryCase%")

                if (batterySection.isNotEmpty()) {
                    statusLines.add(batterySection.joinToString(" • "))
                }
            } else if (batteryLevel >= 0) {
                statusLines.add("$batteryLevel%")
            }

            // With no name and no levels, e.g. null and all -1, the result is Bluetooth device.
            return if (statusLines.isEmpty()) {
                deviceName ?: "Bluetooth device"
            } else {
                statusLines.joinToString("\n")
            }
        }

        /**
         * Renders text into a bitmap cropped to its ink bounds, using the font loaded from assets.
         * Any failure, such as a missing asset, yields a 1×1 bitmap, so the caller always has a
         * bitmap to set.
         */
        private fun createTextBitmap(context: Context, text: String, textSize: Float, color: Int): Bitmap {
            return try {
                // Loaded from assets on every call; nothing is cached between draws.
                val typeface = Typeface.createFromAsset(context.assets, "font/mainb.otf")
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    this.textSize = textSize
                    this.color = color
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                val bounds = Rect()
                // getTextBounds measures the ink relative to a baseline at the origin, so top is
                // usually negative and left can be nonzero.
                paint.getTextBounds(text, 0, text.length, bounds)

                // Bitmap creation rejects zero dimensions, which empty or all-space text would
                // produce, hence the floor of 1.
                val width = bounds.width().coerceAtLeast(1)
                val height = bounds.height().coerceAtLeast(1)

                val bitmap = createBitmap(width, height)
                val canvas = Canvas(bitmap)
                // Shifting by -left and -top moves the ink box to the bitmap origin; e.g. a bounds
                // top of -110 puts the baseline at y 110, so the tallest glyph touches the top
                // edge.
                val x = -bounds.left.toFloat()
                val y = -bounds.top.toFloat()

                canvas.drawText(text, x, y, paint)
                bitmap
            } catch (e: Exception) {
                Log.e(TAG, "Error creating text bitmap for '$text'", e)
                createBitmap(1, 1)
            }
        }
    }

    /**
     * Runs for periodic updates and when widgets are added. Each id gets its own asynchronous
     * profile query, so views change only once the callbacks arrive.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        // Called before the per-widget checks, whose redraws later go through WidgetRatioUtils.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            checkBluetoothConnectionState(context, appWidgetId)
        }
    }

    /**
     * Clean up preferences for deleted widgets
     */
    private fun cleanupWidgetPreferences(context: Context, appWidgetIds: IntArray) {
        // One edit removes, for each id, every key prefix that saveWidgetState writes.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit {
            appWidgetIds.forEach { id ->
                remove(PREF_CONNECTED + id)
                remove(PREF_BATTERY + id)
                remove(PREF_DEVICE_NAME + id)
                remove(PREF_BATTERY_LEFT + id)
                remove(PREF_BATTERY_RIGHT + id)
                remove(PREF_BATTERY_CASE + id)
            }
        }
    }

    /**
     * Shows the permission view and stops when BLUETOOTH_CONNECT is missing. Otherwise a disabled
     * or absent adapter is drawn as disconnected, and an enabled one is asked for a HEADSET proxy.
     * The answer arrives in onServiceConnected after this method has returned, so nothing here can
     * rely on it.
     */
    private fun checkBluetoothConnectionState(context: Context, appWidgetId: Int) {
        if (!hasBluetoothPermission(context)) {
            updateWidgetPermissionNeeded(context, appWidgetId)
            return
        }

        try {
            @Suppress("DEPRECATION")
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                Log.d(TAG, "Bluetooth is disabled or not available")
                updateWidget(context, appWidgetId, false, -1)
                return
            }

            // Each call binds its own proxy, one per widget id when callers loop over widgets.
            bluetoothAdapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    // Only HEADSET is requested below, so this guard matches the single profile
                    // asked for.
                    if (profile == BluetoothProfile.HEADSET) {
                        try {
                            val connectedDevices = proxy.connectedDevices
                            if (connectedDevices.isNotEmpty()) {
                                // With several connected devices, only the first in the list is
                                // shown.
                                val device = connectedDevices[0]
                                val deviceName = getDeviceName(device)
                                // A result of -1 leaves only the device name in the subtext.
                                val batteryLevel = getBatteryLevelFromDevice(device)
                                Log.d(TAG, "Found connected device: $deviceName (battery: $batteryLevel)")
                                updateWidget(context, appWidgetId, true, batteryLevel, deviceName)
                            } else {
                                Log.d(TAG, "No connected audio devices found")
                                updateWidget(context, appWidgetId, false, -1)
                            }
                            // Closed after reading, and again in the SecurityException branch, so
                            // both handled paths release the proxy they received.
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                        } catch (e: SecurityException) {
                            Log.e(TAG, "Permission denied accessing Bluetooth devices", e)
                            updateWidgetPermissionNeeded(context, appWidgetId)
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                        }
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                    // Service disconnected, no action needed
                }
            }, BluetoothProfile.HEADSET)

        } catch (e: SecurityException) {
            // This catches exceptions thrown synchronously by the adapter calls above; the
            // callback's own SecurityException is handled inside it.
            Log.e(TAG, "Security exception checking Bluetooth state", e)
            updateWidgetPermissionNeeded(context, appWidgetId)
        } catch (e: Exception) {
            // Any other failure is drawn and saved as disconnected.
            Log.e(TAG, "Error checking Bluetooth state", e)
            updateWidget(context, appWidgetId, false, -1)
        }
    }

    /**
     * Reading name can throw SecurityException without BLUETOOTH_CONNECT; that exception and a
     * null name both fall back to the same label.
     */
    private fun getDeviceName(device: BluetoothDevice): String {
        return try {
            device.name ?: "Bluetooth device"
        } catch (_: SecurityException) {
            "Bluetooth device"
        }
    }

    /**
     * Calls getMetadata(int) through reflection and reads the result as UTF-8 decimal text, e.g.
     * the bytes of 85 give 85. A non-byte-array, empty or non-numeric result, or any exception
     * such as the method being absent or inaccessible, gives -1.
     */
    private fun getBatteryLevelFromDevice(device: BluetoothDevice): Int {
        return try {
            val getBatteryLevelMethod = device.javaClass.getMethod("getMetadata", Int::class.java)
            val batteryData = getBatteryLevelMethod.invoke(device, METADATA_MAIN_BATTERY)
            if (batteryData is ByteArray && !batteryData.isEmpty()) {
                String(batteryData).toIntOrNull() ?: -1
            } else {
                -1
            }
        } catch (e: Exception) {
            Log.d(TAG, "Could not get battery from metadata: ${e.message}")
            -1
        }
    }

    // Handle battery level changes from regular Bluetooth events
    private fun handleBatteryLevelChange(context: Context, intent: Intent) {
        // Without permission the broadcast is dropped entirely and the widgets keep their current
        // views.
        if (!hasBluetoothPermission(context)) return

        try {
            val device = getBluetoothDeviceFromIntent(intent)
            val batteryLevel = intent.getIntExtra(BATTERY_LEVEL_EXTRA, -1)
            val deviceName = device?.name

            // A missing or negative extra means no update, so the stored state stays as it is.
            if (batteryLevel >= 0) {
                Log.d(TAG, "Battery update for $deviceName: $batteryLevel%")
                // Marks every widget connected. The defaulted side levels of -1 replace any stored
                // left, right and case values, and a null deviceName keeps the stored name.
                updateAllWidgets(context, true, batteryLevel, deviceName)
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission denied in battery change", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling battery change", e)
        }
    }

    // Handle Samsung-specific battery updates
    private fun handleSamsungBatteryUpdate(context: Context, intent: Intent) {
        // The side levels are read without a permission check; only the name needs
        // BLUETOOTH_CONNECT, and without it null is passed so the stored name stays.
        try {
            val batteryLeft = intent.getIntExtra(SAMSUNG_BATTERY_LEFT, -1)
            val batteryRight = intent.getIntExtra(SAMSUNG_BATTERY_RIGHT, -1)
            val batteryCase = intent.getIntExtra(SAMSUNG_BATTERY_CASE, -1)

            val device = getBluetoothDeviceFromIntent(intent)
            val deviceName = if (hasBluetoothPermission(context) && device != null) {
                device.name
            } else null

            Log.d(TAG, "Samsung battery: L=$batteryLeft, R=$batteryRight, Case=$batteryCase")

            // batteryLevel is -1 here, so if all three side extras were missing the subtext falls
            // back to the name alone.
            updateAllWidgets(context, true, -1, deviceName, batteryLeft, batteryRight, batteryCase)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling Samsung battery update", e)
        }
    }

    // Helper method to get BluetoothDevice from intent (handles API changes)
    private fun getBluetoothDeviceFromIntent(intent: Intent): BluetoothDevice? {
        // API 33 added the typed getParcelableExtra; older releases use the untyped, deprecated
        // form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
    }

    /**
     * Both activities need FLAG_ACTIVITY_NEW_TASK because a receiver context is not an Activity.
     * With permission, the settings screen opens and the widget is re-queried immediately, so the
     * view reflects the state at tap time, not any change the user makes in settings.
     */
    private fun handleTapToRefresh(context: Context, appWidgetId: Int) {
        try {
            if (hasBluetoothPermission(context)) {
                val bluetoothSettingsIntent = Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(bluetoothSettingsIntent)
                checkBluetoothConnectionState(context, appWidgetId)
            } else {
                // Without permission the tap opens BluetoothPermissionDialog and does not
                // re-query.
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
     * Draws the permission prompt with the same tap PendingIntent as the normal view, so a tap
     * reaches handleTapToRefresh, which opens the permission activity while access is missing.
     * Preferences are not written, so a later options change redraws the last saved status.
     */
    private fun updateWidgetPermissionNeeded(context: Context, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.buds1_layout)
            views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds_off)
            val textColor = context.resources.getColor(R.color.widget_text, null)

            // Drawn at 120f pixels, smaller than the 150f used for the status words.
            val permissionText = createTextBitmap(context, "Permission Needed", 120f, textColor)
            views.setImageViewBitmap(R.id.status_text, permissionText)
            views.setTextViewText(R.id.subtext, "Tap to grant Bluetooth access")

            val tapIntent = Intent(context, Buds1::class.java).apply {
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

            val appWidgetManager = AppWidgetManager.getInstance(context)
            appWidgetManager?.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget with permission message", e)
        }
    }

    /**
     * BLUETOOTH_CONNECT exists only from API 31 (S). On older releases Bluetooth access is granted
     * at install time, so the check passes.
     */
    private fun hasBluetoothPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Re-queries each widget through the profile proxy, whereas updateAllWidgets pushes given
     * values without asking the adapter.
     */
    private fun refreshAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds1::class.java))
        for (id in widgetIds) {
            checkBluetoothConnectionState(context, id)
        }
    }

    /**
     * Sends the same values to every instance of this provider; a null AppWidgetManager makes it a
     * no-op.
     */
    private fun updateAllWidgets(
        context: Context,
        connected: Boolean,
        batteryLevel: Int,
        deviceName: String? = null,
        batteryLeft: Int = -1,
        batteryRight: Int = -1,
        batteryCase: Int = -1
    ) {
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds1::class.java))
        for (id in widgetIds) {
            updateWidget(context, id, connected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks. The when below handles the custom and Bluetooth actions, and any other
        // action does nothing more.
        super.onReceive(context, intent)
        val action = intent.action
        Log.d(TAG, "onReceive: $action")
        when (action) {
            ACTION_TAP_TO_REFRESH -> {
                // The -1 default marks a missing id, and such taps are ignored.
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                if (appWidgetId >= 0) {
                    handleTapToRefresh(context, appWidgetId)
                }
            }

            // Applied to every widget alike, since the broadcast carries no widget id.
            ACTION_UPDATE_STATUS -> {
                val connected = intent.getBooleanExtra(EXTRA_CONNECTED, false)
                val batteryLevel = intent.getIntExtra(EXTRA_BATTERY_LEVEL, -1)
                val deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME)
                val batteryLeft = intent.getIntExtra(EXTRA_BATTERY_LEFT, -1)
                val batteryRight = intent.getIntExtra(EXTRA_BATTERY_RIGHT, -1)
                val batteryCase = intent.getIntExtra(EXTRA_BATTERY_CASE, -1)
                Log.d(
                    TAG,
                    "Custom update: connected=$connected, battery=$batteryLevel, device=$deviceName"
                )
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val widgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(context, Buds1::class.java)
                )
                for (appWidgetId in widgetIds) {
                    updateWidget(
                        context,
                        appWidgetId,
                        connected,
                        batteryLevel,
                        deviceName,
                        batteryLeft,
                        batteryRight,
                        batteryCase
                    )
                }
            }

            ACTION_PERMISSION_GRANTED -> {
                Log.d(TAG, "Permission granted, updating all widgets")
                refreshAllWidgets(context)
            }

            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                Log.d(TAG, "Bluetooth device connected")
                // Without permission every widget shows the prompt, and the device is not read at
                // all.
                if (!hasBluetoothPermission(context)) {
                    Log.w(TAG, "BLUETOOTH_CONNECT permission not granted for ACL_CONNECTED")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val widgetIds = appWidgetManager.getAppWidgetIds(
                        ComponentName(context, Buds1::class.java)
                    )
                    for (appWidgetId in widgetIds) {
                        updateWidgetPermissionNeeded(context, appWidgetId)
                    }
                    return
                }

                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE,
                        BluetoothDevice::class.java
                    )
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                }
                // A missing device or class yields null, which differs from AUDIO_VIDEO, so those
                // events are ignored too; e.g. a keyboard connecting leaves the widget unchanged.
                if (device?.bluetoothClass?.majorDeviceClass != BluetoothClass.Device.Major.AUDIO_VIDEO) {
                    Log.d(TAG, "Connected device is not an audio device, ignoring")
                    return
                }
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val widgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(context, Buds1::class.java)
                )
                for (appWidgetId in widgetIds) {
                    try {
                        // Inside the try because reading name can throw SecurityException. The
                        // catch then draws connected with no name, which keeps the stored one.
                        val deviceName = device?.name ?: "Bluetooth device"
                        // Battery -1 with defaulted side levels clears the stored levels until a
                        // battery broadcast arrives.
                        updateWidget(
                            context,
                            appWidgetId,
                            true,
                            -1,
                            deviceName
                        )
                    } catch (e: SecurityException) {
                        Log.e(TAG, "Permission denied getting device name", e)
                        updateWidget(context, appWidgetId, true, -1)
                    }
                }
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                Log.d(TAG, "Bluetooth device disconnected")
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val widgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(context, Buds1::class.java)
                )
                for (appWidgetId in widgetIds) {
                    // Re-queries instead of drawing disconnected, because another headset may
                    // still be connected; the proxy callback decides.
                    checkBluetoothConnectionState(context, appWidgetId)
                }
            }

            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                val state =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                Log.d(TAG, "Bluetooth adapter state changed: $state")
                // Only STATE_OFF is acted on. Turning Bluetooth on waits for connection events, a
                // tap or onUpdate.
                if (state == BluetoothAdapter.STATE_OFF) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val widgetIds = appWidgetManager.getAppWidgetIds(
                        ComponentName(context, Buds1::class.java)
                    )
                    for (appWidgetId in widgetIds) {
                        updateWidget(context, appWidgetId, false, -1)
                    }
                }
            }

            BATTERY_LEVEL_CHANGED -> {
                handleBatteryLevelChange(context, intent)
            }

            SAMSUNG_BATTERY_ACTION -> {
                handleSamsungBatteryUpdate(context, intent)
            }
        }
    }

    /**
     * Called on resize. It redraws from saved preferences through updateWidgetInternal, with no
     * save and no Bluetooth query. The defaults match a widget that was never saved: disconnected,
     * all levels -1 and no name.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val connected = prefs.getBoolean(PREF_CONNECTED + appWidgetId, false)
        val battery = prefs.getInt(PREF_BATTERY + appWidgetId, -1)
        val deviceName = prefs.getString(PREF_DEVICE_NAME + appWidgetId, null)
        val batteryLeft = prefs.getInt(PREF_BATTERY_LEFT + appWidgetId, -1)
        val batteryRight = prefs.getInt(PREF_BATTERY_RIGHT + appWidgetId, -1)
        val batteryCase = prefs.getInt(PREF_BATTERY_CASE + appWidgetId, -1)

        updateWidgetInternal(context, appWidgetManager, appWidgetId, connected, battery, deviceName, batteryLeft, batteryRight, batteryCase)

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Removes both this provider's per-widget keys and the stored ratios before the base call.
        cleanupWidgetPreferences(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // No setup is done here; broadcasts and onUpdate do all the work.
        Log.d(TAG, "Widget enabled, first instance added")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Widget disabled, last instance removed")
    }
}
