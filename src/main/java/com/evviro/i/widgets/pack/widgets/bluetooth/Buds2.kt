/*
 * Shows on a home-screen widget whether an audio Bluetooth device is connected, and its battery as
 * either one level or separate left, right and case levels. onReceive either queries the headset
 * profile through checkBluetoothConnectionState or reads levels straight from a broadcast's
 * extras. Views reach the screen only through updateWidgetInternal and
 * updateWidgetPermissionNeeded; updateWidget calls the first. updateWidget first stores each
 * widget's state under per-id keys in a private SharedPreferences file and then draws it, so
 * onAppWidgetOptionsChanged can redraw without touching Bluetooth, and onDeleted removes those
 * keys. Headings are drawn into bitmaps with an asset font, the detail line is plain text, and a
 * tap on any widget sends ACTION_TAP_TO_REFRESH back to this provider.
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
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * Samsung Galaxy Buds 2 widget.
 * Shows battery level for left, right buds and charging case.
 */
class Buds2 : AppWidgetProvider() {

    /**
     * Holds the constants, preference helpers and drawing code; updateWidget is the only member
     * here that is not private, so it can be called from outside the provider.
     */
    companion object {
        private const val TAG = "WidgetBluetoothBuds2"

        /**
         * Every click broadcast built in this class carries this action, with the tapped widget id
         * in EXTRA_APPWIDGET_ID; onReceive routes it to handleTapToRefresh.
         */
        private const val ACTION_TAP_TO_REFRESH = "com.evviro.i.widgets.pack.ACTION_TAP_TO_REFRESH_BUDS2"
        /**
         * Receiving this action rechecks Bluetooth for every widget through refreshAllWidgets.
         */
        private const val ACTION_PERMISSION_GRANTED = "com.evviro.i.widgets.pack.PERMISSION_GRANTED_BUDS2"
        /**
         * Carries a full state in the EXTRA_ extras below, and onReceive applies it to every
         * widget; missing ints read as -1, a missing flag as false and a missing name as null.
         */
        private const val ACTION_UPDATE_STATUS = "com.evviro.i.widgets.pack.ACTION_UPDATE_BUDS2_STATUS"
        /**
         * Broadcast with a single level in BATTERY_LEVEL_EXTRA, handled by
         * handleBatteryLevelChange.
         */
        private const val BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"
        /**
         * Broadcast whose extras carry left, right and case levels separately, handled by
         * handleSamsungBatteryUpdate.
         */
        private const val SAMSUNG_BATTERY_ACTION = "com.samsung.bluetooth.device.action.META_DATA_CHANGED"

        // Samsung-specific battery extras
        private const val SAMSUNG_BATTERY_LEFT = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_LEFT"
        private const val SAMSUNG_BATTERY_RIGHT = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_RIGHT"
        private const val SAMSUNG_BATTERY_CASE = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_CASE"
        /**
         * Read with default -1; only non-negative values reach the widgets.
         */
        private const val BATTERY_LEVEL_EXTRA = "android.bluetooth.device.extra.BATTERY_LEVEL"

        // Metadata key queried for the main battery level
        private const val METADATA_MAIN_BATTERY = 18

        // Intent extras
        private const val EXTRA_CONNECTED = "extra_connected"
        private const val EXTRA_BATTERY_LEVEL = "extra_battery_level"
        private const val EXTRA_DEVICE_NAME = "extra_device_name"
        private const val EXTRA_BATTERY_LEFT = "extra_battery_left"
        private const val EXTRA_BATTERY_RIGHT = "extra_battery_right"
        private const val EXTRA_BATTERY_CASE = "extra_battery_case"

        // SharedPreferences
        private const val PREFS_NAME = "WidgetBuds2Prefs"
        /**
         * Each key is a prefix plus the widget id, so PREF_BATTERY for widget 7 gives battery_7,
         * and instances never share values; cleanupWidgetPreferences removes the same six keys.
         */
        private const val PREF_CONNECTED = "connected_"
        private const val PREF_BATTERY = "battery_"
        private const val PREF_DEVICE_NAME = "device_name_"
        private const val PREF_BATTERY_LEFT = "battery_left_"
        private const val PREF_BATTERY_RIGHT = "battery_right_"
        private const val PREF_BATTERY_CASE = "battery_case_"

        /**
         * Creates a bitmap with the given text.
         */
        private fun createTextBitmap(context: Context, text: String, textSize: Float, color: Int): Bitmap {
            // Sizes the bitmap to the tight bounds of the inked glyphs rather than the font's line
            // height. Any exception, such as a missing font asset, yields a 1x1 blank bitmap
            // instead of aborting the widget update.
            return try {
                val typeface = Typeface.createFromAsset(context.assets, "font/mainb.otf")
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    this.textSize = textSize
                    this.color = color
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)

                // Bitmap creation rejects a zero width or height, so empty text, whose bounds are
                // 0x0, becomes a 1x1 bitmap.
                val width = bounds.width().coerceAtLeast(1)
                val height = bounds.height().coerceAtLeast(1)

                val bitmap = createBitmap(width, height)
                val canvas = Canvas(bitmap)
                // Bounds are measured from the baseline origin, with top negative above it;
                // drawing at (-left, -top) moves the glyph box to (0,0). For bounds left 4 and top
                // -110, the text is drawn at x -4, y 110.
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

                bitmap
            } catch (e: Exception) {
                Log.e(TAG, "Error creating text bitmap for '$text'", e)
                createBitmap(1, 1)
            }
        }

        /**
         * Builds a multi-line battery status text: the device name, then either
         * the L / R / Case levels or the main battery level.
         */
        private fun buildBatteryStatusText(
            deviceName: String?,
            batteryLevel: Int,
            batteryLeft: Int,
            batteryRight: Int,
            batteryCase: Int
        ): String {
            // Example: name Headset with left 80, right -1 and case 55 gives two lines, Headset
            // and L 80% • Case 55%; with all three at -1 and level 40, it gives Headset and 40%.
            val lines = mutableListOf<String>()

            // Line 1: device name
            deviceName?.takeIf { it.isNotEmpty() }?.let { name ->
                lines.add(name)
            }

            // Either detailed L/R/Case or a single main battery line
            if (batteryLeft >= 0 || batteryRight >= 0 || batteryCase >= 0) {
                // A negative value means unknown and is left out. Any one known part suppresses
                // the single-level line, even when batteryLevel is also known.
                val parts = mutableListOf<String>()
                if (batteryLeft >= 0) parts.add("L $batteryLeft%")
                if (batteryRight >= 0) parts.add("R $batteryRight%")
                if (batteryCase >= 0) parts.add("Case $batteryCase%")

                if (parts.isNotEmpty()) {
                    lines.add(parts.joinToString(" \u2022 "))
                }
            } else if (batteryLevel >= 0) {
                lines.add("$batteryLevel%")
            }

            // With no usable name and no known level, a null name with all values negative returns
            // Bluetooth device.
            return if (lines.isEmpty()) {
                deviceName ?: "Bluetooth device"
            } else {
                // The newline join puts the name above the levels in the subtext view.
                lines.joinToString("\n")
            }
        }

        /**
         * Saves widget state to SharedPreferences.
         */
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
            // The edit extension applies asynchronously by default, but the in-memory values
            // change at once, so a read straight after this call sees them.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                putBoolean(PREF_CONNECTED + appWidgetId, connected)
                putInt(PREF_BATTERY + appWidgetId, batteryLevel)
                // A null name leaves any earlier stored name in place instead of clearing it, so a
                // later redraw from preferences can still show the last known name.
                deviceName?.let { putString(PREF_DEVICE_NAME + appWidgetId, it) }

                // Per-bud values are always written, negative ones included, so a redraw from
                // preferences shows the current state. Connected and the main level are always
                // overwritten too.
                putInt(PREF_BATTERY_LEFT + appWidgetId, batteryLeft)
                putInt(PREF_BATTERY_RIGHT + appWidgetId, batteryRight)
                putInt(PREF_BATTERY_CASE + appWidgetId, batteryCase)
            }
        }

        /**
         * Updates a single widget with full battery info.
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
            // If no manager is available, nothing is saved or drawn.
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return

            // State is saved before drawing, so onAppWidgetOptionsChanged, which redraws only from
            // preferences, shows the same values.
            saveWidgetState(context, appWidgetId, connected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase)
            updateWidgetInternal(context, appWidgetManager, appWidgetId, connected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase)
        }

        /**
         * Updates a specific widget.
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
                // Each call builds a fresh RemoteViews that replaces the widget's whole view, so
                // both branches below must set the icon, heading and subtext again.
                val views = RemoteViews(context.packageName, R.layout.buds2_layout)

                // Apply aspect ratio if needed
                WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_container)

                // A null theme resolves the color resource without theme attributes.
                val textColor = context.resources.getColor(R.color.widget_text, null)

                // The connected branch uses the on icon, a Connected heading and the name and
                // level text. The other branch uses the off icon, a Connect heading and a fixed
                // message, and ignores any levels passed in.
                if (connected) {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2)

                    val statusText = "Connected"
                    // The heading goes through createTextBitmap into an ImageView, which lets it
                    // use the asset font at a 150 pixel text size.
                    val statusBitmap = createTextBitmap(context, statusText, 150f, textColor)
                    views.setImageViewBitmap(R.id.status_text, statusBitmap)

                    val displayText = buildBatteryStatusText(deviceName, batteryLevel, batteryLeft, batteryRight, batteryCase)
                    views.setTextViewText(R.id.subtext, displayText)
                } else {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2_off)

                    val statusText = "Connect"
                    val statusBitmap = createTextBitmap(context, statusText, 150f, textColor)
                    views.setImageViewBitmap(R.id.status_text, statusBitmap)

                    views.setTextViewText(R.id.subtext, "No audio device found")
                }

                // The click intent names this provider explicitly and carries the widget id, so a
                // tap comes back to onReceive as ACTION_TAP_TO_REFRESH for that widget.
                val intent = Intent(context, Buds2::class.java).apply {
                    action = ACTION_TAP_TO_REFRESH
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                // The widget id as request code gives one PendingIntent per widget. Extras do not
                // count when intents are matched, so with one shared code every widget would reuse
                // a single PendingIntent, and FLAG_UPDATE_CURRENT would rewrite its id to the last
                // widget drawn.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

                appWidgetManager.updateAppWidget(appWidgetId, views)
                Log.d(TAG, "Widget updated: connected=$connected, battery=$batteryLevel, device=$deviceName, L=$batteryLeft, R=$batteryRight, Case=$batteryCase")
            } catch (e: Exception) {
                // Failures are only logged; the widget keeps its previous view, while any state
                // saved by updateWidget stays written.
                Log.e(TAG, "Error updating widget", e)
            }
        }
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted,
     * onAppWidgetOptionsChanged and the rest; the when below then handles Bluetooth and custom
     * actions and ignores any other action.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")

        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                Log.d(TAG, "Bluetooth adapter state changed: $state")

                // Only STATE_OFF changes the widgets, drawing each one as disconnected with no
                // name; other adapter states leave them as they are.
                if (state == BluetoothAdapter.STATE_OFF) {
                    AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, Buds2::class.java))
                        .forEach { updateWidget(context, it, false, -1, null) }
                }
            }

            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                Log.d(TAG, "Bluetooth device connected")

                // On API 31 and later without BLUETOOTH_CONNECT, every widget switches to the
                // permission prompt before the device extra is read.
                if (!hasBluetoothPermission(context)) {
                    Log.w(TAG, "BLUETOOTH_CONNECT permission not granted for ACL_CONNECTED")
                    AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, Buds2::class.java))
                        .forEach { updateWidgetPermissionNeeded(context, it) }
                    return
                }

                // The typed getParcelableExtra exists from API 33; older releases use the untyped,
                // deprecated overload.
                val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                }
                // A missing device has a null class, which also fails this test, so only devices
                // whose major class is AUDIO_VIDEO go on.
                if (device?.bluetoothClass?.majorDeviceClass != BluetoothClass.Device.Major.AUDIO_VIDEO) {
                    Log.d(TAG, "Connected device is not an audio device, ignoring")
                    return
                }

                // Every widget is marked connected with an unknown level, whichever audio device
                // connected.
                AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, Buds2::class.java))
                    .forEach { widgetId ->
                        try {
                            val deviceName = device?.name ?: "Bluetooth device"
                            // The level is -1 and the per-bud values default to -1, so the saved
                            // levels are overwritten and the subtext shows only the name until a
                            // battery broadcast arrives.
                            updateWidget(context, widgetId, true, -1, deviceName)
                        } catch (e: SecurityException) {
                            Log.e(TAG, "Permission denied getting device name", e)
                            updateWidget(context, widgetId, true, -1, null)
                        }
                    }
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                Log.d(TAG, "Bluetooth device disconnected")
                // A disconnect does not mark widgets off directly. Each widget re-queries the
                // headset profile, so it still shows connected if another headset device remains
                // attached.
                AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, Buds2::class.java))
                    .forEach { checkBluetoothConnectionState(context, it) }
            }

            BATTERY_LEVEL_CHANGED -> handleBatteryLevelChange(context, intent)

            SAMSUNG_BATTERY_ACTION -> handleSamsungBatteryUpdate(context, intent)

            ACTION_TAP_TO_REFRESH -> {
                // A missing id reads as -1 and is dropped by the check below.
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                if (appWidgetId >= 0) {
                    handleTapToRefresh(context, appWidgetId)
                }
            }

            ACTION_PERMISSION_GRANTED -> {
                Log.d(TAG, "Permission granted, updating all widgets")
                refreshAllWidgets(context)
            }

            ACTION_UPDATE_STATUS -> {
                val connected = intent.getBooleanExtra(EXTRA_CONNECTED, false)
                val batteryLevel = intent.getIntExtra(EXTRA_BATTERY_LEVEL, -1)
                val deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME)
                val batteryLeft = intent.getIntExtra(EXTRA_BATTERY_LEFT, -1)
                val batteryRight = intent.getIntExtra(EXTRA_BATTERY_RIGHT, -1)
                val batteryCase = intent.getIntExtra(EXTRA_BATTERY_CASE, -1)

                Log.d(TAG, "Custom update: connected=$connected, battery=$batteryLevel, device=$deviceName")
                AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, Buds2::class.java))
                    .forEach { updateWidget(context, it, connected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase) }
            }
        }
    }

    /**
     * Runs on the update broadcast routed here by super.onReceive. applyPendingToWidgets runs
     * before any widget is redrawn in this call, then each widget is refreshed from live Bluetooth
     * state, and that redraw may come later from the profile callback.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { appWidgetId ->
            checkBluetoothConnectionState(context, appWidgetId)
        }
    }

    /**
     * Option changes such as a resize redraw only from saved state, with no Bluetooth query. An id
     * with nothing saved reads false, -1 and null and draws as disconnected. updateWidgetInternal
     * is called directly, so nothing is written back.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val connected = prefs.getBoolean(PREF_CONNECTED + appWidgetId, false)
        val batteryLevel = prefs.getInt(PREF_BATTERY + appWidgetId, -1)
        val deviceName = prefs.getString(PREF_DEVICE_NAME + appWidgetId, null)

        val batteryLeft = prefs.getInt(PREF_BATTERY_LEFT + appWidgetId, -1)
        val batteryRight = prefs.getInt(PREF_BATTERY_RIGHT + appWidgetId, -1)
        val batteryCase = prefs.getInt(PREF_BATTERY_CASE + appWidgetId, -1)

        updateWidgetInternal(context, appWidgetManager, appWidgetId, connected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Drops the six per-widget preference keys and the ratio settings of the deleted ids, so
     * nothing is left behind for them.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        cleanupWidgetPreferences(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "Widget enabled, first instance added")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Widget disabled, last instance removed")
    }

    /**
     * Checks if any audio device is connected and updates widget accordingly.
     */
    private fun checkBluetoothConnectionState(context: Context, appWidgetId: Int) {
        // Without the runtime permission on API 31 and later, the widget shows the permission
        // prompt and Bluetooth is not touched.
        if (!hasBluetoothPermission(context)) {
            updateWidgetPermissionNeeded(context, appWidgetId)
            return
        }

        try {
            // A null adapter, on hardware without Bluetooth, or a disabled one leads to the
            // disconnected view in the else branch.
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                // getProfileProxy binds asynchronously. This method returns at once, and the
                // widget is redrawn later in onServiceConnected, which acts only for the HEADSET
                // profile.
                bluetoothAdapter.getProfileProxy(
                    context,
                    object : BluetoothProfile.ServiceListener {
                        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                            if (profile == BluetoothProfile.HEADSET) {
                                try {
                                    // Permission is checked again because the callback runs after
                                    // the request. Every exit from this block closes the proxy to
                                    // release the profile binding.
                                    if (!hasBluetoothPermission(context)) {
                                        Log.w(TAG, "Permission denied - cannot access connected devices")
                                        updateWidgetPermissionNeeded(context, appWidgetId)
                                        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                                        return
                                    }

                                    // connectedDevices may hold several devices; only the first is
                                    // shown, and its level comes from getBatteryLevelFromDevice,
                                    // -1 when that cannot be read.
                                    val connectedDevices = proxy.connectedDevices
                                    var isDeviceConnected = false
                                    var deviceName: String? = null
                                    var batteryLevel = -1

                                    if (connectedDevices.isNotEmpty()) {
                                        isDeviceConnected = true
                                        val device = connectedDevices[0]
                                        deviceName = getDeviceName(device)
                                        batteryLevel = getBatteryLevelFromDevice(device)

                                        Log.d(TAG, "Found connected device: $deviceName (battery: $batteryLevel)")
                                    } else {
                                        Log.d(TAG, "No connected audio devices found")
                                    }

                                    // Only a single level is passed, so the stored left, right and
                                    // case values reset to -1 and the subtext shows at most the
                                    // one level.
                                    updateWidget(context, appWidgetId, isDeviceConnected, batteryLevel, deviceName)
                                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                                } catch (e: SecurityException) {
                                    Log.e(TAG, "Permission denied accessing Bluetooth devices", e)
                                    updateWidgetPermissionNeeded(context, appWidgetId)
                                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                                }
                            }
                        }

                        override fun onServiceDisconnected(profile: Int) {}
                    },
                    BluetoothProfile.HEADSET
                )
            } else {
                Log.d(TAG, "Bluetooth is disabled or not available")
                updateWidget(context, appWidgetId, false, -1, null)
            }
        } catch (e: SecurityException) {
            // A SecurityException from the adapter calls leads to the permission view; the generic
            // catch below draws the widget as disconnected.
            Log.e(TAG, "Security exception checking Bluetooth state", e)
            updateWidgetPermissionNeeded(context, appWidgetId)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking Bluetooth state", e)
            updateWidget(context, appWidgetId, false, -1, null)
        }
    }

    /**
     * Draws the off icon, a Permission Needed heading at a 120 pixel size and a prompt, with the
     * same tap intent as a normal update, so a tap reaches handleTapToRefresh, which opens the
     * permission dialog. Nothing is written to preferences here, so onAppWidgetOptionsChanged
     * redraws from the last saved state.
     */
    private fun updateWidgetPermissionNeeded(context: Context, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.buds2_layout)
            views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2_off)

            val textColor = context.resources.getColor(R.color.widget_text, null)
            val permissionText = "Permission Needed"
            val permissionBitmap = createTextBitmap(context, permissionText, 120f, textColor)
            views.setImageViewBitmap(R.id.status_text, permissionBitmap)

            views.setTextViewText(R.id.subtext, "Tap to grant Bluetooth access")

            val intent = Intent(context, Buds2::class.java).apply {
                action = ACTION_TAP_TO_REFRESH
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // Same request code and intent as in updateWidgetInternal, so both kinds of view share
            // one PendingIntent per widget.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            // The manager is fetched only after the views are built; if it is null, nothing is
            // drawn.
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget with permission message", e)
        }
    }

    /**
     * All removals go into one editor, which is applied once after the loop.
     */
    private fun cleanupWidgetPreferences(context: Context, appWidgetIds: IntArray) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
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

    /**
     * Reading name can throw SecurityException without the permission; both that and a null name
     * give Bluetooth device.
     */
    @Suppress("DEPRECATION")
    private fun getDeviceName(device: BluetoothDevice): String {
        return try {
            device.name ?: "Bluetooth device"
        } catch (_: SecurityException) {
            "Bluetooth device"
        }
    }

    /**
     * Calls getMetadata(int) by reflection. A non-empty byte array result is read as UTF-8 and
     * parsed, so the bytes of the text 85 give 85. A missing method, a thrown error, a null or
     * empty result, or text that is not a plain integer, such as 85%, gives -1.
     */
    private fun getBatteryLevelFromDevice(device: BluetoothDevice): Int {
        try {
            val getBatteryMethod = device.javaClass.getMethod("getMetadata", Int::class.java)
            val metadata = getBatteryMethod.invoke(device, METADATA_MAIN_BATTERY)

            if (metadata is ByteArray && metadata.isNotEmpty()) {
                val batteryString = String(metadata, Charsets.UTF_8)
                batteryString.toIntOrNull()?.let { return it }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Could not get battery from metadata: ${e.message}")
        }

        return -1
    }

    /**
     * Without the permission the broadcast is dropped silently. A non-negative level marks every
     * widget connected with that level, whichever device sent it, and resets the stored left,
     * right and case values to -1 through the defaults. A negative or missing level changes
     * nothing.
     */
    private fun handleBatteryLevelChange(context: Context, intent: Intent) {
        if (!hasBluetoothPermission(context)) return

        try {
            val device = getBluetoothDeviceFromIntent(intent)
            val batteryLevel = intent.getIntExtra(BATTERY_LEVEL_EXTRA, -1)

            // name is read inside the try, so a SecurityException from it is caught below. A null
            // device gives a null name, which keeps the stored name.
            @Suppress("DEPRECATION")
            val deviceName = device?.name

            if (batteryLevel >= 0) {
                Log.d(TAG, "Battery update for $deviceName: $batteryLevel%")
                updateAllWidgets(context, true, batteryLevel, deviceName)
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission denied in battery change", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling battery change", e)
        }
    }

    /**
     * Only the name read needs the permission; without it the name is null, and the levels are
     * still applied. Example: left 70 and case 40 with no right extra store L 70, R -1, Case 40
     * and show L 70% • Case 40%.
     */
    private fun handleSamsungBatteryUpdate(context: Context, intent: Intent) {
        try {
            val batteryLeft = intent.getIntExtra(SAMSUNG_BATTERY_LEFT, -1)
            val batteryRight = intent.getIntExtra(SAMSUNG_BATTERY_RIGHT, -1)
            val batteryCase = intent.getIntExtra(SAMSUNG_BATTERY_CASE, -1)
            val device = getBluetoothDeviceFromIntent(intent)

            @Suppress("DEPRECATION")
            val deviceName = if (hasBluetoothPermission(context) && device != null) {
                device.name
            } else {
                null
            }

            Log.d(TAG, "Samsung battery: L=$batteryLeft, R=$batteryRight, Case=$batteryCase")
            // The main level is passed as -1, which replaces the stored main level. Any bud or
            // case extra missing from the broadcast is stored as -1 too.
            updateAllWidgets(context, true, -1, deviceName, batteryLeft, batteryRight, batteryCase)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling Samsung battery update", e)
        }
    }

    /**
     * With the permission, a tap opens the system Bluetooth settings and then re-queries the state
     * for the tapped widget; without it, BluetoothPermissionDialog is launched.
     * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity. Launch
     * failures are only logged.
     */
    private fun handleTapToRefresh(context: Context, appWidgetId: Int) {
        try {
            if (hasBluetoothPermission(context)) {
                val settingsIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(settingsIntent)
                checkBluetoothConnectionState(context, appWidgetId)
            } else {
                val dialogIntent = Intent(context, BluetoothPermissionDialog::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(dialogIntent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling tap action", e)
        }
    }

    /**
     * Re-queries Bluetooth for every instance; onReceive calls it after the permission-granted
     * broadcast.
     */
    private fun refreshAllWidgets(context: Context) {
        AppWidgetManager.getInstance(context)?.run {
            getAppWidgetIds(ComponentName(context, Buds2::class.java))
                .forEach { checkBluetoothConnectionState(context, it) }
        }
    }

    /**
     * Pushes the same values to every instance without a Bluetooth query. Per-bud values left
     * unspecified default to -1 and replace the stored ones.
     */
    private fun updateAllWidgets(
        context: Context,
        connected: Boolean,
        batteryLevel: Int,
        deviceName: String?,
        batteryLeft: Int = -1,
        batteryRight: Int = -1,
        batteryCase: Int = -1
    ) {
        AppWidgetManager.getInstance(context)?.run {
            getAppWidgetIds(ComponentName(context, Buds2::class.java))
                .forEach { updateWidget(context, it, connected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase) }
        }
    }

    /**
     * Extracts BluetoothDevice from intent (API level compatible)
     */
    private fun getBluetoothDeviceFromIntent(intent: Intent): BluetoothDevice? {
        // Same API split as in the ACL_CONNECTED branch; a missing extra gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        }
        @Suppress("DEPRECATION")
        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
    }

    /**
     * Check if we have the required Bluetooth permission
     */
    private fun hasBluetoothPermission(context: Context): Boolean {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older releases report
        // true here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }
}
