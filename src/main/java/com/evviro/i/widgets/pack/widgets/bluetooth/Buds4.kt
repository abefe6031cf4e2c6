/*
 * Shows one Bluetooth earbuds status widget per placed instance. It draws a battery ring, an
 * on/off icon, a status label rendered from a bundled font, and a battery subtext line. Broadcasts
 * reach onReceive, which does one of three things: it queries the connected headset through a
 * profile proxy, reads battery values from intent extras, or takes state pushed by
 * ACTION_UPDATE_STATUS. Every path ends in updateWidget, which stores the state per widget id in
 * shared preferences and then renders it. Size changes redraw from that stored state without
 * querying Bluetooth, and deletion removes the stored keys.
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

import androidx.annotation.RequiresPermission
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.RoundedCircularProgressDrawable

/**
 * Each instance is keyed by its appWidgetId. onReceive first hands the standard widget actions to
 * the base class and then matches the custom and Bluetooth actions itself.
 */
class Buds4 : AppWidgetProvider() {
    companion object {
        private const val TAG = "WidgetBluetoothBuds4"
        /**
         * Used as the action of every widget's click PendingIntent, so a tap comes back to this
         * provider's onReceive.
         */
        private const val ACTION_WIDGET_CLICK = "com.evviro.i.widgets.pack.ACTION_BUDS4_CLICK"
        private const val ACTION_PERMISSION_GRANTED = "com.evviro.i.widgets.pack.PERMISSION_GRANTED_BUDS4"
        /**
         * Passed as the key argument to the reflective getMetadata call in
         * getBatteryLevelFromDevice.
         */
        private const val METADATA_MAIN_BATTERY = 18
        private const val SAMSUNG_BATTERY_ACTION = "com.samsung.bluetooth.device.action.META_DATA_CHANGED"
        private const val SAMSUNG_BATTERY_LEFT = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_LEFT"
        private const val SAMSUNG_BATTERY_RIGHT = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_RIGHT"
        private const val SAMSUNG_BATTERY_CASE = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_CASE"
        private const val BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"
        private const val BATTERY_LEVEL_EXTRA = "android.bluetooth.device.extra.BATTERY_LEVEL"
        private const val FONT_PATH_NOTHING = "font/mainb.otf"
        /**
         * An intent with this action carries the full state in the EXTRA_ keys below. It is
         * applied to every instance of this widget, and missing extras default to false, -1 or
         * null.
         */
        private const val ACTION_UPDATE_STATUS = "com.evviro.i.widgets.pack.ACTION_UPDATE_BUDS4_STATUS"
        private const val EXTRA_CONNECTED = "extra_connected"
        private const val EXTRA_BATTERY_LEVEL = "extra_battery_level"
        private const val EXTRA_DEVICE_NAME = "extra_device_name"
        private const val EXTRA_BATTERY_LEFT = "extra_battery_left"
        private const val EXTRA_BATTERY_RIGHT = "extra_battery_right"
        private const val EXTRA_BATTERY_CASE = "extra_battery_case"
        private const val PREFS_NAME = "WidgetBuds4Prefs"
        /**
         * The PREF_ values are prefixes with the widget id appended, so widget 42's left level is
         * stored under "battery_left_42".
         */
        private const val PREF_CONNECTED = "connected_"
        private const val PREF_BATTERY = "battery_"
        private const val PREF_DEVICE_NAME = "device_name_"
        private const val PREF_BATTERY_LEFT = "battery_left_"
        private const val PREF_BATTERY_RIGHT = "battery_right_"
        private const val PREF_BATTERY_CASE = "battery_case_"
        
        /**
         * Builds the subtext: an optional device name line, then one battery line. Any known
         * per-bud or case level takes priority over batteryLevel. For example, name "Buds", left
         * 80, right 75, case -1 gives "Buds\nL 80% • R 75%", while name null with batteryLevel 60
         * gives "60%".
         */
        private fun buildBatteryStatusText(
            deviceName: String?,
            batteryLevel: Int,
            leftBattery: Int,
            rightBattery: Int,
            caseBattery: Int,
            isConnected: Boolean
        ): String {
            if (!isConnected) {
                return "no buds found"
            }

            val lines = mutableListOf<String>()
            if (!deviceName.isNullOrEmpty()) {
                lines.add(deviceName)
            }

            // A value of -1, or any negative value, means unknown. A single non-negative part is
            // enough to switch to the per-bud format and ignore batteryLevel.
            val hasStereo = leftBattery >= 0 || rightBattery >= 0 || caseBattery >= 0
            if (hasStereo) {
                val batteryParts = mutableListOf<String>()
                if (leftBattery >= 0) batteryParts.add("L $leftBattery%")
                if (rightBattery >= 0) batteryParts.add("R $rightBattery%")
                if (caseBattery >= 0) batteryParts.add("Case $caseBattery%")
                if (batteryParts.isNotEmpty()) {
                    lines.add(batteryParts.joinToString(" \u2022 "))
                }
            } else if (batteryLevel >= 0) {
                lines.add("$batteryLevel%")
            }

            // A connected device with no name and no known level still gets a non-empty line.
            return if (lines.isEmpty()) "Connected" else lines.joinToString(separator = "\n")
        }

        /**
         * Draws the battery ring into a square bitmap of size pixels. The ring uses the accent
         * color while connected and the text color otherwise, and its progress is the value chosen
         * in updateWidgetInternal.
         */
        private fun createCircularProgress(
            context: Context,
            size: Int,
            progress: Int,
            isConnected: Boolean
        ): Bitmap {
            val bitmap = createBitmap(size, size).also { bmp ->
                Canvas(bmp).let { canvas ->
                    val strokeWidth = size / 8f
                    val backgroundColor = ContextCompat.getColor(context, R.color.widget_background_light)
                    val progressColor = if (isConnected) {
                        ContextCompat.getColor(context, R.color.widget_accent_blue)
                    } else {
                        ContextCompat.getColor(context, R.color.widget_text)
                    }

                    RoundedCircularProgressDrawable(
                        backgroundColor,
                        progressColor,
                        strokeWidth
                    ).apply {
                        setBounds(0, 0, size, size)
                        setProgress(progress)
                        draw(canvas)
                    }
                }
            }
            return bitmap
        }

        /**
         * Renders text in the bundled font to a bitmap cropped to the text's measured bounds. The
         * widget can then show that font through an ImageView, where a RemoteViews text view could
         * not load it. The text size is 60% of size, so the size 300 used below gives 180 px
         * glyphs.
         */
        private fun createLEDText(context: Context, text: String, size: Int, textColor: Int): Bitmap {
            return try {
                val typeface = Typeface.createFromAsset(context.assets, FONT_PATH_NOTHING)
                val textPaint = Paint().apply {
                    isAntiAlias = true
                    this.typeface = typeface
                    textSize = (size * 0.6f)
                    color = textColor
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                val bounds = Rect()
                textPaint.getTextBounds(text, 0, text.length, bounds)

                // Empty text measures as zero-sized bounds, and a bitmap cannot be created with a
                // zero dimension, so both sides are held at 1 or more.
                val width = bounds.width().coerceAtLeast(1)
                val height = bounds.height().coerceAtLeast(1)

                createBitmap(width, height).also { bitmap ->
                    Canvas(bitmap).apply {
                        // Bounds are relative to the baseline, and top is negative. Drawing at
                        // (-left, -top) moves the glyphs' top-left corner to the bitmap origin:
                        // with top -130 the baseline lands at y=130.
                        drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), textPaint)
                    }
                }
            } catch (e: Exception) {
                // Any failure, such as a missing font asset, yields a blank 1×1 bitmap, so the
                // rest of the update still goes ahead.
                Log.e(TAG, "Error creating text bitmap for '$text'", e)
                createBitmap(1, 1)
            }
        }

        private fun saveWidgetState(
            context: Context,
            appWidgetId: Int,
            isConnected: Boolean,
            batteryLevel: Int,
            deviceName: String?,
            leftBattery: Int,
            rightBattery: Int,
            caseBattery: Int
        ) {
            // apply() queues the write asynchronously. The drawing that follows in updateWidget
            // does not read these values back, so it does not depend on the write finishing.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
                putBoolean("$PREF_CONNECTED$appWidgetId", isConnected)
                putInt("$PREF_BATTERY$appWidgetId", batteryLevel)
                deviceName?.let { 
                    putString("$PREF_DEVICE_NAME$appWidgetId", deviceName)
                }
                // Every level is written, including -1 for unknown, so the stored state matches
                // what was drawn. It is what onAppWidgetOptionsChanged reads back later. A null
                // device name keeps the stored name.
                putInt("$PREF_BATTERY_LEFT$appWidgetId", leftBattery)
                putInt("$PREF_BATTERY_RIGHT$appWidgetId", rightBattery)
                putInt("$PREF_BATTERY_CASE$appWidgetId", caseBattery)
                apply()
            }
        }

        /**
         * Public entry point for a state change: it persists the state, then draws it. The per-bud
         * levels default to -1, so a caller that passes only batteryLevel also clears any stored
         * left, right and case values.
         */
        fun updateWidget(
            context: Context,
            appWidgetId: Int,
            isConnected: Boolean,
            batteryLevel: Int,
            deviceName: String? = null,
            leftBattery: Int = -1,
            rightBattery: Int = -1,
            caseBattery: Int = -1
        ) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
                ?: return
            
            // State is saved first, so a later options change redraws what is about to be shown.
            saveWidgetState(context, appWidgetId, isConnected, batteryLevel, deviceName, leftBattery, rightBattery, caseBattery)
            updateWidgetInternal(context, appWidgetManager, appWidgetId, isConnected, batteryLevel, deviceName, leftBattery, rightBattery, caseBattery)
        }

        /**
         * Builds the complete RemoteViews and replaces the widget's views. Any exception is logged
         * and the widget keeps its previous look.
         */
        private fun updateWidgetInternal(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            isConnected: Boolean,
            batteryLevel: Int,
            deviceName: String?,
            leftBattery: Int,
            rightBattery: Int,
            caseBattery: Int
        ) {
            try {
                val views = RemoteViews(context.packageName, R.layout.buds4_layout)

                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // Missing size options fall back to the provider's default size, given in px.
                val info = appWidgetManager.getAppWidgetInfo(appWidgetId)
                val screenDensity = context.resources.displayMetrics.density
                // Widget size options are in dp. A value of 0 means the option was absent, so it
                // falls back to the provider info.
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).takeIf { it > 0 }
                    ?: ((info?.minWidth ?: 0) / screenDensity).toInt()
                val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT).takeIf { it > 0 }
                    ?: ((info?.minHeight ?: 0) / screenDensity).toInt()
                // The ring is square, so it takes the smaller side. Width 250 dp and height 110 dp
                // give a 110 dp ring.
                val size = minOf(minWidth, minHeight)

                val density = context.resources.displayMetrics.density

                // The leftover space is split evenly to center the square. With 250×110 dp this
                // gives 70 dp per side horizontally and 0 vertically, which is 192 px at density
                // 2.75.
                val widthPadding = ((minWidth - size) / 2f).toInt()
                val heightPadding = ((minHeight - size) / 2f).toInt()
                views.setViewPadding(
                    R.id.widget_root,
                    (widthPadding * density).toInt(),
                    (heightPadding * density).toInt(),
                    (widthPadding * density).toInt(),
                    (heightPadding * density).toInt()
                )

                val textColor = context.resources.getColor(R.color.widget_text, null)

                // The dp size becomes the bitmap's pixel size, so at density 2.75 a 110 dp ring is
                // drawn at 302 px.
                val pixelSize = (size * density).toInt()
                // A connected device with an unknown level shows a full ring. A disconnected one
                // shows an empty ring, whatever level is stored.
                val progress = if (isConnected) {
                    if (batteryLevel >= 0) batteryLevel else 100
                } else 0
                
                createCircularProgress(context, pixelSize, progress, isConnected).also { bitmap ->
                    views.setImageViewBitmap(R.id.buds_progress, bitmap)
                }

                if (isConnected) {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2)
                } else {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2_off)
                }

                val statusText = if (isConnected) "Connected" else "Connect"
                // The label bitmap is drawn at a fixed size whatever the widget size is.
                createLEDText(context, statusText, 300, textColor).also { bitmap ->
                    views.setImageViewBitmap(R.id.status_text, bitmap)
                }

                val subtext = buildBatteryStatusText(
                    deviceName = deviceName,
                    batteryLevel = batteryLevel,
                    leftBattery = leftBattery,
                    rightBattery = rightBattery,
                    caseBattery = caseBattery,
                    isConnected = isConnected
                )
                views.setTextViewText(R.id.subtext, subtext)

                val clickIntent = Intent(context, Buds4::class.java).apply {
                    action = ACTION_WIDGET_CLICK
                }
                
                // The widget id is the request code, so each widget gets its own PendingIntent and
                // does not share one with the others.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

                // This replaces the widget's whole view set, so every view this layout uses must
                // be set on each call.
                appWidgetManager.updateAppWidget(appWidgetId, views)
                Log.d(TAG, "Widget updated: connected=$isConnected, battery=$batteryLevel, device=$deviceName")
            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget", e)
            }
        }
    }

    /**
     * Reports the first device connected on the headset profile, or disconnected when there is no
     * permission, the adapter is missing or off, or no device is connected. The profile answer
     * arrives later in a callback, so this method returns before the widget is updated.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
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

            // The proxy is bound asynchronously. onServiceConnected runs later, and only for the
            // headset profile requested here.
            bluetoothAdapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
                @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        try {
                            val devices = proxy.connectedDevices
                            if (devices.isNotEmpty()) {
                                // With several connected devices, only the first in the list is
                                // shown.
                                val device = devices[0]
                                val deviceName = getDeviceName(device)
                                val batteryLevel = getBatteryLevelFromDevice(device)
                                updateWidget(context, appWidgetId, true, batteryLevel, deviceName)
                            } else {
                                updateWidget(context, appWidgetId, false, -1, null)
                            }
                            // The proxy is closed on both the success path and the
                            // SecurityException path, once the device list has been read.
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                        } catch (e: SecurityException) {
                            Log.e(TAG, "Permission denied", e)
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                        }
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                    // no op
                }
            }, BluetoothProfile.HEADSET)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking Bluetooth state", e)
            updateWidget(context, appWidgetId, false, -1)
        }
    }

    /**
     * The name can be null, and reading it can throw without BLUETOOTH_CONNECT. Both cases give
     * the same generic label.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    private fun getDeviceName(device: BluetoothDevice): String {
        return try {
            device.name ?: "Bluetooth device"
        } catch (e: SecurityException) {
            "Bluetooth device"
        }
    }

    /**
     * Calls getMetadata(int) by reflection and reads the result as a byte array. Any failure gives
     * -1: the method is missing, access is refused, the result is not a ByteArray, or it is null.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    private fun getBatteryLevelFromDevice(device: BluetoothDevice): Int {
        return try {
            val method = device.javaClass.getMethod("getMetadata", Int::class.java)
            val batteryData = method.invoke(device, METADATA_MAIN_BATTERY) as? ByteArray
            // The bytes are read as decimal text, so the bytes of "85" give 85, while empty or
            // non-numeric data gives -1.
            batteryData?.let { String(it, Charsets.UTF_8).toIntOrNull() ?: -1 } ?: -1
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31 (S). Below that, the check is
     * skipped.
     */
    private fun hasBluetoothPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * From API 33 the typed overload is used. Earlier versions use the untyped one.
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
     * Refreshes each instance independently. Every id starts its own asynchronous proxy query.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        appWidgetIds.forEach { appWidgetId ->
            checkBluetoothConnectionState(context, appWidgetId)
        }
    }

    /**
     * A resize only changes the layout math, so the last saved state is redrawn without a
     * Bluetooth query. If nothing was stored yet, the defaults render as disconnected, showing "no
     * buds found".
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isConnected = prefs.getBoolean("$PREF_CONNECTED$appWidgetId", false)
        val batteryLevel = prefs.getInt("$PREF_BATTERY$appWidgetId", -1)
        val deviceName = prefs.getString("$PREF_DEVICE_NAME$appWidgetId", null)
        val leftBattery = prefs.getInt("$PREF_BATTERY_LEFT$appWidgetId", -1)
        val rightBattery = prefs.getInt("$PREF_BATTERY_RIGHT$appWidgetId", -1)
        val caseBattery = prefs.getInt("$PREF_BATTERY_CASE$appWidgetId", -1)

        // This calls updateWidgetInternal, not updateWidget, so the redraw does not write the same
        // state back to preferences.
        updateWidgetInternal(context, appWidgetManager, appWidgetId, isConnected, batteryLevel, deviceName, leftBattery, rightBattery, caseBattery)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    override fun onReceive(context: Context, intent: Intent) {
        // The base class routes the standard widget actions, such as update, options changed and
        // deleted, to the overridden callbacks. The when below matches the remaining actions.
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")

        when (intent.action) {
            ACTION_UPDATE_STATUS -> {
                val isConnected = intent.getBooleanExtra(EXTRA_CONNECTED, false)
                val batteryLevel = intent.getIntExtra(EXTRA_BATTERY_LEVEL, -1)
                val deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME)
                val leftBattery = intent.getIntExtra(EXTRA_BATTERY_LEFT, -1)
                val rightBattery = intent.getIntExtra(EXTRA_BATTERY_RIGHT, -1)
                val caseBattery = intent.getIntExtra(EXTRA_BATTERY_CASE, -1)

                val widgetManager = AppWidgetManager.getInstance(context)
                val ids = widgetManager.getAppWidgetIds(ComponentName(context, Buds4::class.java))

                ids.forEach { appWidgetId ->
                    updateWidget(context, appWidgetId, isConnected, batteryLevel, deviceName, leftBattery, rightBattery, caseBattery)
                }
            }
            // A tap opens the system Bluetooth settings. NEW_TASK is needed because it is started
            // from a receiver context, not an activity. Every instance is then re-queried.
            ACTION_WIDGET_CLICK -> {
                try {
                    val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    
                    val widgetManager = AppWidgetManager.getInstance(context)
                    val componentName = ComponentName(context, Buds4::class.java)
                    val ids = widgetManager.getAppWidgetIds(componentName)
                    ids.forEach { appWidgetId ->
                        checkBluetoothConnectionState(context, appWidgetId)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error opening Bluetooth settings", e)
                }
            }
            // Adapter on/off and link connect/disconnect events do not carry the widget's full
            // state, so every instance is re-queried through the profile proxy.
            BluetoothAdapter.ACTION_STATE_CHANGED,
            BluetoothDevice.ACTION_ACL_CONNECTED,
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                    ComponentName(context, Buds4::class.java)
                )
                ids.forEach { appWidgetId ->
                    checkBluetoothConnectionState(context, appWidgetId)
                }
            }
            SAMSUNG_BATTERY_ACTION -> handleSamsungBatteryUpdate(context, intent)
            BATTERY_LEVEL_CHANGED -> handleBatteryLevelChange(context, intent)
        }
    }

    /**
     * Applies a single battery level to every instance and marks it connected. The device name
     * comes from the intent's device extra, and a null name keeps the stored one.
     */
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT])
    private fun handleBatteryLevelChange(context: Context, intent: Intent) {
        if (!hasBluetoothPermission(context)) return

        try {
            val device = getBluetoothDeviceFromIntent(intent)
            val batteryLevel = intent.getIntExtra(BATTERY_LEVEL_EXTRA, -1)
            val deviceName = device?.name

            // Only a known level triggers a redraw. An intent without the level extra gives -1 and
            // is ignored.
            if (batteryLevel >= 0) {
                val widgetManager = AppWidgetManager.getInstance(context) ?: return
                val ids = widgetManager.getAppWidgetIds(
                    ComponentName(context, Buds4::class.java)
                )
                ids.forEach { appWidgetId ->
                    updateWidget(context, appWidgetId, true, batteryLevel, deviceName)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling battery change", e)
        }
    }

    /**
     * Handles the broadcast that carries separate left, right and case levels. Each level missing
     * from the intent becomes -1.
     */
    private fun handleSamsungBatteryUpdate(context: Context, intent: Intent) {
        try {
            val leftBattery = intent.getIntExtra(SAMSUNG_BATTERY_LEFT, -1)
            val rightBattery = intent.getIntExtra(SAMSUNG_BATTERY_RIGHT, -1)
            val caseBattery = intent.getIntExtra(SAMSUNG_BATTERY_CASE, -1)

            val device = getBluetoothDeviceFromIntent(intent)
            // The name is read only when permission is held. Otherwise null is passed, which
            // leaves the stored name unchanged.
            val deviceName = if (hasBluetoothPermission(context)) device?.name else null

            val widgetManager = AppWidgetManager.getInstance(context) ?: return
            val ids = widgetManager.getAppWidgetIds(ComponentName(context, Buds4::class.java))

            // batteryLevel is -1 here, so the ring shows full while the subtext lists whichever
            // per-bud levels are known.
            ids.forEach { appWidgetId ->
                updateWidget(
                    context = context,
                    appWidgetId = appWidgetId,
                    isConnected = true,
                    batteryLevel = -1,
                    deviceName = deviceName,
                    leftBattery = leftBattery,
                    rightBattery = rightBattery,
                    caseBattery = caseBattery
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling Samsung battery update", e)
        }
    }

    /**
     * Stored state is removed before the base class handles the deletion.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        cleanupWidgetPreferences(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * All keys for all deleted ids are removed in one editor batch and written with a single
     * apply().
     */
    private fun cleanupWidgetPreferences(context: Context, appWidgetIds: IntArray) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            appWidgetIds.forEach { appWidgetId ->
                remove("$PREF_CONNECTED$appWidgetId")
                remove("$PREF_BATTERY$appWidgetId")
                remove("$PREF_DEVICE_NAME$appWidgetId")
                remove("$PREF_BATTERY_LEFT$appWidgetId")
                remove("$PREF_BATTERY_RIGHT$appWidgetId")
                remove("$PREF_BATTERY_CASE$appWidgetId")
            }
            apply()
        }
    }
}
