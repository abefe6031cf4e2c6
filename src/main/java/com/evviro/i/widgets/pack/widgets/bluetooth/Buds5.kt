/*
 * Drives a home-screen widget that shows whether a Bluetooth audio device is connected and its
 * battery level, keeping a separate state for each widget id. Broadcasts and widget callbacks
 * arrive through onReceive and the overridden AppWidgetProvider methods. These gather a connection
 * flag, a main level and optional left, right and case levels, either from intent extras or by
 * querying the headset profile. Every fresh reading goes through updateWidget, which stores it in
 * SharedPreferences and then renders it. onAppWidgetOptionsChanged re-renders from those stored
 * values alone, and deleting widgets removes their keys.
 */
package com.evviro.i.widgets.pack.widgets.bluetooth

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothAdapter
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

import com.evviro.i.widgets.pack.R

import kotlin.math.min

class Buds5 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetBluetoothBuds5"

        /**
         * Each preference key below is a prefix joined to the widget id, so widget 42's main level
         * is stored under "battery_42" and instances never share values.
         */
        private const val PREFS_NAME = "WidgetBuds5Prefs"
        private const val PREF_CONNECTED = "connected_"
        private const val PREF_BATTERY = "battery_"
        private const val PREF_DEVICE_NAME = "device_name_"
        private const val PREF_BATTERY_LEFT = "battery_left_"
        private const val PREF_BATTERY_RIGHT = "battery_right_"
        private const val PREF_BATTERY_CASE = "battery_case_"

        /**
         * Custom broadcast whose extras, read with the EXTRA_ keys below, carry a complete state;
         * any missing extra is read as false, -1 or null.
         */
        private const val ACTION_UPDATE_STATUS     = "com.evviro.i.widgets.pack.ACTION_UPDATE_BUDS5_STATUS"
        private const val EXTRA_CONNECTED          = "extra_connected"
        private const val EXTRA_BATTERY_LEVEL      = "extra_battery_level"
        private const val EXTRA_DEVICE_NAME        = "extra_device_name"
        private const val EXTRA_BATTERY_LEFT       = "extra_battery_left"
        private const val EXTRA_BATTERY_RIGHT      = "extra_battery_right"
        private const val EXTRA_BATTERY_CASE       = "extra_battery_case"

        /**
         * Key passed to getMetadata through reflection in getBatteryLevelFromDevice.
         */
        private const val METADATA_MAIN_BATTERY = 18

        /**
         * Action of the explicit intent attached to the widget root in updateWidgetInternal,
         * handled in onReceive.
         */
        private const val ACTION_WIDGET_CLICK         = "com.evviro.i.widgets.pack.ACTION_BUDS5_CLICK"
        private const val BATTERY_LEVEL_CHANGED       = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"
        private const val BATTERY_LEVEL_EXTRA         = "android.bluetooth.device.extra.BATTERY_LEVEL"
        /**
         * Vendor broadcast and extras carrying separate left, right and case levels.
         */
        private const val SAMSUNG_BATTERY_ACTION      = "com.samsung.bluetooth.device.action.META_DATA_CHANGED"
        private const val SAMSUNG_BATTERY_LEFT        = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_LEFT"
        private const val SAMSUNG_BATTERY_RIGHT       = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_RIGHT"
        private const val SAMSUNG_BATTERY_CASE        = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_CASE"

        /**
         * Asset path of the font loaded again for the status bitmap on every render.
         */
        private const val FONT_PATH_NOTHING = "font/mainb.otf"

        /**
         * Persists one reading for one widget so onAppWidgetOptionsChanged can redraw it later;
         * edit applies the batch asynchronously, and the render that follows uses the passed
         * values, not the store.
         */
        private fun saveWidgetState(
            context: Context,
            appWidgetId: Int,
            isConnected: Boolean,
            batteryLevel: Int,
            deviceName: String?,
            batteryLeft: Int,
            batteryRight: Int,
            batteryCase: Int
        ) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                putBoolean(PREF_CONNECTED + appWidgetId, isConnected)
                putInt(PREF_BATTERY + appWidgetId, batteryLevel)
                // The name and the per-piece levels are written only when known (non-null, >= 0),
                // so an update without them and without a main level keeps the values stored
                // earlier. Connection state and main level are always overwritten, even with -1.
                if (deviceName != null) {
                    putString(PREF_DEVICE_NAME + appWidgetId, deviceName)
                }
                if (batteryLeft >= 0) putInt(PREF_BATTERY_LEFT + appWidgetId, batteryLeft)
                else if (batteryLevel >= 0) remove(PREF_BATTERY_LEFT + appWidgetId)
                if (batteryRight >= 0) putInt(PREF_BATTERY_RIGHT + appWidgetId, batteryRight)
                else if (batteryLevel >= 0) remove(PREF_BATTERY_RIGHT + appWidgetId)
                if (batteryCase >= 0) putInt(PREF_BATTERY_CASE + appWidgetId, batteryCase)
                else if (batteryLevel >= 0) remove(PREF_BATTERY_CASE + appWidgetId)
            }
        }

        /**
         * Chooses one percentage for the text view. Because the second clause needs left or right,
         * the case level alone never picks the averaging branch. Left 81 and right 84 give 82.5,
         * truncated to "82%"; left 80 with right -1 gives "80%"; only a case level falls through
         * to batteryLevel. Disconnected, or nothing known, yields "--".
         */
        private fun buildBatteryText(
            batteryLevel: Int,
            batteryLeft: Int,
            batteryRight: Int,
            batteryCase: Int,
            isConnected: Boolean
        ): String {
            val displayValue = when {
                !isConnected -> null
                (batteryLeft >= 0 || batteryRight >= 0 || batteryCase >= 0) &&
                    (batteryLeft >= 0 || batteryRight >= 0) -> {
                    // Simple average of available pieces
                    listOfNotNull(
                        batteryLeft.takeIf { it >= 0 },
                        batteryRight.takeIf { it >= 0 }
                    ).average().toInt()
                }
                batteryLevel >= 0 -> batteryLevel
                else -> null
            }

            return displayValue?.let { "$it%" } ?: "--"
        }

        /**
         * Renders text into a bitmap cropped to its ink, so the asset font reaches the widget
         * through an image view. The passed size is halved, so 240 draws at 120 px. getTextBounds
         * measures relative to the baseline origin, where top is usually negative; drawing at
         * minus left and minus top moves the ink to the bitmap's corner.
         */
        private fun createLEDText(context: Context, text: String, textSize: Int, color: Int): Bitmap {
            return try {
                val typeface = Typeface.createFromAsset(context.assets, FONT_PATH_NOTHING)

                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    this.textSize = textSize * 0.5f
                    this.color = color
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                val bounds = Rect().also {
                    paint.getTextBounds(text, 0, text.length, it)
                }

                // Zero-sized bounds, as for an empty string, would make bitmap creation throw, so
                // each side is at least one pixel.
                val width = maxOf(bounds.width(), 1)
                val height = maxOf(bounds.height(), 1)

                createBitmap(width, height).also { bitmap ->
                    val canvas = Canvas(bitmap)
                    canvas.drawText(
                        text,
                        -bounds.left.toFloat(),
                        -bounds.top.toFloat(),
                        paint
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error creating text bitmap for '$text'", e)
                // On any failure, such as a missing font asset, an empty 1x1 bitmap is returned so
                // the caller can still set an image.
                createBitmap(1, 1)
            }
        }

        /**
         * Public entry for a new reading: it stores the reading, then renders it. The defaults
         * describe a disconnected device with nothing known. So updateWidget(context, id, false,
         * -1) clears the connection and main level but, with the main level at -1, keeps any
         * stored name and piece levels. Returns silently, storing nothing, when no
         * AppWidgetManager is available.
         */
        fun updateWidget(
            context: Context,
            appWidgetId: Int,
            isConnected: Boolean = false,
            batteryLevel: Int = -1,
            deviceName: String? = null,
            batteryLeft: Int = -1,
            batteryRight: Int = -1,
            batteryCase: Int = -1
        ) {
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return

            saveWidgetState(context, appWidgetId, isConnected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase)

            updateWidgetInternal(context, appWidgetManager, appWidgetId, isConnected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase)
        }

        /**
         * Builds the full RemoteViews and pushes it to one widget; it reads but never writes
         * preferences. Any exception is logged and the widget keeps whatever it last showed.
         */
        private fun updateWidgetInternal(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            isConnected: Boolean,
            batteryLevel: Int,
            deviceName: String?,
            batteryLeft: Int,
            batteryRight: Int,
            batteryCase: Int
        ) {
            try {
                val views = RemoteViews(context.packageName, R.layout.buds5_layout)

                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                // The sizes are in dp; the halved difference is truncated to whole dp before
                // scaling to pixels. Example: 180 by 110 dp at density 2.625 gives size 110,
                // horizontal padding 35 dp or 91 px, and vertical padding 0. Without size options
                // both read 0 and no padding is added.
                val size = min(minWidth, minHeight)
                val density = context.resources.displayMetrics.density
                // Center a square content area inside the widget bounds
                val horizontalPadding = (((minWidth - size) / 2f).toInt() * density).toInt()
                val verticalPadding = (((minHeight - size) / 2f).toInt() * density).toInt()

                views.setViewPadding(R.id.widget_root, horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

                val foregroundColor = context.resources.getColor(R.color.widget_text, null)

                val iconResId = if (isConnected) R.drawable.ic_buds3 else R.drawable.ic_buds3_off
                views.setImageViewResource(R.id.buds_icon, iconResId)

                val statusText = if (isConnected) "Connected" else "Disconnected"
                // Status text is drawn at nominal size 240, halved to 120 px inside createLEDText,
                // while the battery text below stays a plain text view.
                val statusBitmap = createLEDText(context, statusText, 240, foregroundColor)
                views.setImageViewBitmap(R.id.status_text, statusBitmap)

                val batteryText = buildBatteryText(batteryLevel, batteryLeft, batteryRight, batteryCase, isConnected)
                views.setTextViewText(R.id.battery_text, batteryText)

                val intent = Intent(context, Buds5::class.java).apply {
                    action = ACTION_WIDGET_CLICK
                }
                // Using the widget id as request code gives each instance its own PendingIntent,
                // and FLAG_UPDATE_CURRENT refreshes the stored intent on every render. An explicit
                // mutability flag is required when targeting Android 12 or later.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

                appWidgetManager.updateAppWidget(appWidgetId, views)

                Log.d(TAG, "Widget updated: connected=$isConnected, battery=$batteryLevel, device=$deviceName")

            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget", e)
            }
        }
    }

    /**
     * super.onReceive first dispatches the standard widget actions to onUpdate, onDeleted and
     * onAppWidgetOptionsChanged; the when below matches only the custom and Bluetooth actions and
     * ignores anything else.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        val action = intent.action
        Log.d(TAG, "onReceive: $action")

        when (action) {

            ACTION_WIDGET_CLICK -> {
                try {
                    // NEW_TASK is needed because a receiver context is not an activity. After the
                    // launch, every instance re-queries the headset profile; a failed launch also
                    // skips that refresh, since both sit inside the same try.
                    val settingsIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(settingsIntent)

                    val widgetIds = AppWidgetManager.getInstance(context)
                        .getAppWidgetIds(ComponentName(context, Buds5::class.java))
                    widgetIds.forEach { widgetId ->
                        checkBluetoothConnectionState(context, widgetId)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error opening Bluetooth settings", e)
                }
            }

            ACTION_UPDATE_STATUS -> {
                // The same extras are applied to every instance, so a broadcast without
                // EXTRA_CONNECTED marks all widgets disconnected.
                val isConnected = intent.getBooleanExtra(EXTRA_CONNECTED, false)
                val batteryLevel = intent.getIntExtra(EXTRA_BATTERY_LEVEL, -1)
                val deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME)
                val batteryLeft = intent.getIntExtra(EXTRA_BATTERY_LEFT, -1)
                val batteryRight = intent.getIntExtra(EXTRA_BATTERY_RIGHT, -1)
                val batteryCase = intent.getIntExtra(EXTRA_BATTERY_CASE, -1)

                val widgetIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, Buds5::class.java))
                widgetIds.forEach { widgetId ->
                    updateWidget(context, widgetId, isConnected, batteryLevel, deviceName,
                        batteryLeft, batteryRight, batteryCase)
                }
            }

            // Adapter on/off and link changes carry no battery data, so each instance is rebuilt
            // from a fresh profile query.
            BluetoothAdapter.ACTION_STATE_CHANGED,
            BluetoothDevice.ACTION_ACL_CONNECTED,
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val widgetIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, Buds5::class.java))
                widgetIds.forEach { widgetId ->
                    checkBluetoothConnectionState(context, widgetId)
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
     * Handles a single main level from the platform broadcast. It returns early without
     * BLUETOOTH_CONNECT, which reading the device name needs. Only levels of 0 or more update the
     * widgets, always as connected. The piece levels stay at -1, so saveWidgetState deletes any
     * stored left, right and case values, and a null name leaves the stored name.
     */
    private fun handleBatteryLevelChange(context: Context, intent: Intent) {
        if (!hasBluetoothPermission(context)) return

        try {
            val device = getBluetoothDeviceFromIntent(intent)
            val batteryLevel = intent.getIntExtra(BATTERY_LEVEL_EXTRA, -1)
            val deviceName = device?.name

            if (batteryLevel >= 0) {
                val widgetIds = AppWidgetManager.getInstance(context)
                    ?.getAppWidgetIds(ComponentName(context, Buds5::class.java))
                    ?: intArrayOf()

                widgetIds.forEach { widgetId ->
                    updateWidget(context, widgetId, true, batteryLevel, deviceName)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling battery change", e)
        }
    }

    /**
     * Handles the vendor broadcast with per-piece levels. Extras are read without a permission
     * check; only the name needs one, and a null name keeps the stored name. The main level is
     * passed as -1, which overwrites the stored main level, while pieces at -1 keep their stored
     * values. If neither left nor right is present, the widget shows "--" although it is
     * connected.
     */
    private fun handleSamsungBatteryUpdate(context: Context, intent: Intent) {
        try {
            val batteryLeft = intent.getIntExtra(SAMSUNG_BATTERY_LEFT, -1)
            val batteryRight = intent.getIntExtra(SAMSUNG_BATTERY_RIGHT, -1)
            val batteryCase = intent.getIntExtra(SAMSUNG_BATTERY_CASE, -1)
            val device = getBluetoothDeviceFromIntent(intent)
            val deviceName = if (hasBluetoothPermission(context)) device?.name else null

            val widgetIds = AppWidgetManager.getInstance(context)
                ?.getAppWidgetIds(ComponentName(context, Buds5::class.java))
                ?: intArrayOf()

            widgetIds.forEach { widgetId ->
                updateWidget(
                    context, widgetId, true,
                    batteryLevel = -1,
                    deviceName = deviceName,
                    batteryLeft = batteryLeft,
                    batteryRight = batteryRight,
                    batteryCase = batteryCase
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling Samsung battery update", e)
        }
    }

    /**
     * Uses the typed getParcelableExtra from Android 13 and the deprecated untyped call before it;
     * returns null when the extra is absent.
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
     * Initial and periodic updates do not render directly; each id starts an asynchronous profile
     * query that renders when it answers.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        appWidgetIds.forEach { appWidgetId ->
            checkBluetoothConnectionState(context, appWidgetId)
        }
    }

    /**
     * Works out the state of one widget. Missing permission, no adapter, Bluetooth off or an
     * exception render as disconnected at once. Otherwise getProfileProxy returns immediately, and
     * the widget changes only when onServiceConnected runs, with one proxy per call for this
     * widget id.
     */
    private fun checkBluetoothConnectionState(context: Context, appWidgetId: Int) {
        if (!hasBluetoothPermission(context)) {
            updateWidget(context, appWidgetId, false, -1)
            return
        }

        try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                updateWidget(context, appWidgetId, false, -1)
                return
            }

            bluetoothAdapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    // Only the first connected headset-profile device is shown; any others are
                    // ignored. Its name is never null here, so it overwrites the stored name. A
                    // metadata level of -1 keeps stored piece levels, while 0 or more clears them.
                    if (profile != BluetoothProfile.HEADSET) return

                    try {
                        val connectedDevices = proxy.connectedDevices
                        if (connectedDevices.isNotEmpty()) {
                            val device = connectedDevices[0]
                            val deviceName = device.getDeviceName()
                            var batteryLevel = device.getBatteryLevelFromDevice()

                            updateWidget(context, appWidgetId, true, batteryLevel, deviceName)
                        } else {
                            updateWidget(context, appWidgetId, false, -1)
                        }

                        // The proxy is closed on the success path and on the SecurityException
                        // path; other exception types are not caught here.
                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                    } catch (e: SecurityException) {
                        Log.e(TAG, "Permission denied", e)
                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                    }
                }

                override fun onServiceDisconnected(profile: Int) {}
            }, BluetoothProfile.HEADSET)

        } catch (e: Exception) {
            Log.e(TAG, "Error checking Bluetooth state", e)
            updateWidget(context, appWidgetId, false, -1)
        }
    }

    /**
     * Calls getMetadata(int) through reflection with METADATA_MAIN_BATTERY and reads the bytes as
     * a UTF-8 decimal string, so bytes spelling "75" give 75. Empty or null metadata, non-numeric
     * text, a missing method or any invocation failure all give -1.
     */
    private fun BluetoothDevice.getBatteryLevelFromDevice(): Int {
        return try {
            val method = this.javaClass.getMethod("getMetadata", Int::class.javaPrimitiveType)
            val metadata = method.invoke(this, METADATA_MAIN_BATTERY)

            if (metadata is ByteArray && metadata.isNotEmpty()) {
                val batteryString = String(metadata, Charsets.UTF_8)
                return batteryString.toIntOrNull() ?: -1
            }
            -1
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Falls back to a generic label when the name is null or reading it is denied.
     */
    private fun BluetoothDevice.getDeviceName(): String {
        return try {
            this.name ?: "Bluetooth device"
        } catch (e: SecurityException) {
            "Bluetooth device"
        }
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31); below that the
     * check passes.
     */
    private fun hasBluetoothPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A resize re-renders from stored values only, with no Bluetooth query and no new save, so the
     * padding follows the new size. The read defaults match updateWidget's, so an id with nothing
     * saved shows disconnected with "--".
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isConnected = prefs.getBoolean(PREF_CONNECTED + appWidgetId, false)
        val batteryLevel = prefs.getInt(PREF_BATTERY + appWidgetId, -1)
        val deviceName = prefs.getString(PREF_DEVICE_NAME + appWidgetId, null)
        val batteryLeft = prefs.getInt(PREF_BATTERY_LEFT + appWidgetId, -1)
        val batteryRight = prefs.getInt(PREF_BATTERY_RIGHT + appWidgetId, -1)
        val batteryCase = prefs.getInt(PREF_BATTERY_CASE + appWidgetId, -1)

        updateWidgetInternal(context, appWidgetManager, appWidgetId, isConnected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        cleanupWidgetPreferences(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Removes all six keys of each deleted id in one edit batch, so no state remains for ids that
     * no longer exist.
     */
    private fun cleanupWidgetPreferences(context: Context, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit {

            appWidgetIds.forEach { appWidgetId ->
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
