/*
 * Drives a home-screen widget that shows whether a Bluetooth headset is connected, its battery
 * levels, and the music volume, with taps to raise or lower volume and to open Bluetooth settings.
 * Broadcasts arrive in onReceive, which either reads state from intent extras or starts
 * checkBluetoothConnectionState, which asks the HEADSET profile proxy asynchronously. Every state
 * change goes through updateWidget, which first writes the values to SharedPreferences keyed by
 * widget id and then draws them with updateWidgetInternal. Resize and volume taps redraw from
 * those saved values without querying Bluetooth, so saving must come before any later redraw.
 * Without BLUETOOTH_CONNECT, a separate permission layout replaces the normal one.
 */
package com.evviro.i.widgets.pack.widgets.bluetooth

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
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
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.BluetoothPermissionDialog
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * Holds no fields of its own, since a receiver instance lives for one broadcast. All state between
 * calls sits in the WidgetBuds7Prefs SharedPreferences file.
 */
class Buds7 : AppWidgetProvider() {

    /**
     * Holds the keys, actions and drawing helpers. updateWidget is the one public member, so other
     * components can push a state without sending a broadcast.
     */
    companion object {
        /**
         * Tag used for every log line in this class.
         */
        private const val TAG = "WidgetBluetoothBuds7"
        /**
         * SharedPreferences file shared by every instance of this widget, so each key below
         * carries the widget id.
         */
        private const val PREFS_NAME = "WidgetBuds7Prefs"
        /**
         * Key prefixes. The widget id is appended, so widget 42 stores its left earbud level under
         * "battery_left_42"; cleanupWidgetPreferences must remove the same set of prefixes.
         */
        private const val PREF_CONNECTED = "connected_"
        private const val PREF_BATTERY = "battery_"
        private const val PREF_DEVICE_NAME = "device_name_"
        private const val PREF_BATTERY_LEFT = "battery_left_"
        private const val PREF_BATTERY_RIGHT = "battery_right_"
        private const val PREF_BATTERY_CASE = "battery_case_"
        
        /**
         * Extra names read only by the ACTION_UPDATE_STATUS branch of onReceive. A missing extra
         * means disconnected, or -1 for a level.
         */
        private const val EXTRA_CONNECTED = "extra_connected"
        private const val EXTRA_BATTERY_LEVEL = "extra_battery_level"
        private const val EXTRA_DEVICE_NAME = "extra_device_name"
        private const val EXTRA_BATTERY_LEFT = "extra_battery_left"
        private const val EXTRA_BATTERY_RIGHT = "extra_battery_right"
        private const val EXTRA_BATTERY_CASE = "extra_battery_case"

        /**
         * Actions this provider builds for itself. They are matched exactly in onReceive's when,
         * so renaming one also changes which broadcasts are handled.
         */
        private const val ACTION_UPDATE_STATUS = "com.evviro.i.widgets.pack.ACTION_UPDATE_BUDS7_STATUS"
        private const val ACTION_VOLUME_UP = "com.evviro.i.widgets.pack.ACTION_BUDS7_VOLUME_UP"
        private const val ACTION_VOLUME_DOWN = "com.evviro.i.widgets.pack.ACTION_BUDS7_VOLUME_DOWN"
        private const val ACTION_TAP_TO_REFRESH = "com.evviro.i.widgets.pack.ACTION_TAP_TO_REFRESH_BUDS7"
        private const val ACTION_PERMISSION_GRANTED = "com.evviro.i.widgets.pack.PERMISSION_GRANTED_BUDS7"

        /**
         * External broadcast actions handled by onReceive: SAMSUNG_BATTERY_ACTION carries split
         * earbud levels and BATTERY_LEVEL_CHANGED carries one overall level.
         */
        private const val SAMSUNG_BATTERY_ACTION = "com.samsung.bluetooth.device.action.META_DATA_CHANGED"
        private const val BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"

        /**
         * Extra keys read from those broadcasts. Each is read with -1 as the default, meaning
         * unknown.
         */
        private const val SAMSUNG_BATTERY_LEFT = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_LEFT"
        private const val SAMSUNG_BATTERY_RIGHT = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_RIGHT"
        private const val SAMSUNG_BATTERY_CASE = "com.samsung.bluetooth.device.extra.BATTERY_LEVEL_CASE"
        private const val BATTERY_LEVEL_EXTRA = "android.bluetooth.device.extra.BATTERY_LEVEL"

        /**
         * Key passed to getMetadata by getBatteryLevelFromDevice.
         */
        private const val METADATA_MAIN_BATTERY = 18

        /**
         * Builds the whole RemoteViews from the given values and pushes it, and never saves
         * anything. A level of -1 means unknown, and the left, right and case levels decide the
         * subtext ahead of batteryLevel. Any exception is logged and the widget keeps its previous
         * look.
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
                val views = RemoteViews(context.packageName, R.layout.buds7_layout)

                // Applies the user's saved aspect-ratio choice to the container before the content
                // is set, so every redraw reapplies it.
                WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_container)
                // Passing a null theme reads the color straight from resources.
                val textColor = context.resources.getColor(R.color.widget_text, null)

                if (connected) {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2)

                    // The status line is drawn as a bitmap so the bundled font can be used,
                    // because RemoteViews text views cannot take a Typeface.
                    val statusBitmap = createTextBitmap(context, "Connected", 150f, textColor)
                    views.setImageViewBitmap(R.id.status_text, statusBitmap)

                    // Gives, for example, "Buds\nL 80% • R 75%" when the name and two earbud
                    // levels are known.
                    val batteryText = buildBatteryStatusText(
                        deviceName, batteryLevel, batteryLeft, batteryRight, batteryCase
                    )
                    views.setTextViewText(R.id.subtext, batteryText)
                } else {
                    views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds4_off)

                    val statusBitmap = createTextBitmap(context, "Connect", 150f, textColor)
                    views.setImageViewBitmap(R.id.status_text, statusBitmap)

                    views.setTextViewText(R.id.subtext, "no buds found")
                }

                // The volume bar is refreshed on every draw from the live music stream, whatever
                // the connection state.
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // Integer percent of the maximum. With current 7 and max 15 this is 700 / 15 = 46.
                // A zero max gives 0 instead of dividing by zero.
                val volumePercent = if (maxVolume > 0) (currentVolume * 100 / maxVolume) else 0
                views.setProgressBar(R.id.volume_progress, 100, volumePercent, false)

                // Each click intent targets this provider explicitly and carries the widget id, so
                // onReceive knows which widget to redraw.
                val volumeUpIntent = Intent(context, Buds7::class.java).apply {
                    action = ACTION_VOLUME_UP
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                // The request code is id * 10 + 1, so widget 12 uses 121 for volume up and 122 for
                // volume down. Volume down uses the same scheme.
                val volumeUpPendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId * 10 + 1,
                    volumeUpIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.volume_up_area, volumeUpPendingIntent)

                val volumeDownIntent = Intent(context, Buds7::class.java).apply {
                    action = ACTION_VOLUME_DOWN
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                val volumeDownPendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId * 10 + 2,
                    volumeDownIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.volume_down_area, volumeDownPendingIntent)

                val refreshIntent = Intent(context, Buds7::class.java).apply {
                    action = ACTION_TAP_TO_REFRESH
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                // The refresh tap uses the bare widget id as its request code, which for widget 12
                // is 12.
                val refreshPendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Only the headset icon is tappable for refresh in the normal layout. The
                // permission layout binds the whole container instead.
                views.setOnClickPendingIntent(R.id.buds_icon, refreshPendingIntent)

                appWidgetManager.updateAppWidget(appWidgetId, views)

                Log.d(TAG, "Widget updated: connected=$connected, battery=$batteryLevel, device=$deviceName, L=$batteryLeft, R=$batteryRight, Case=$batteryCase")

            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget", e)
            }
        }

        /**
         * Builds the subtext. The first line is the device name when it is non-empty, and the
         * second is either the split levels or the single level. Split levels take priority: if
         * any of left, right or case is non-negative, batteryLevel is ignored even when it is also
         * known.
         */
        private fun buildBatteryStatusText(
            deviceName: String?,
            batteryLevel: Int,
            batteryLeft: Int,
            batteryRight: Int,
            batteryCase: Int
        ): String {
            val parts = mutableListOf<String>()

            if (!deviceName.isNullOrEmpty()) {
                parts.add(deviceName)
            }

            // With left 80, right -1 and case 50, this gives "L 80% • Case 50%". Only non-negative
            // values are shown.
            if (batteryLeft >= 0 || batteryRight >= 0 || batteryCase >= 0) {
                val batteryParts = mutableListOf<String>()

                if (batteryLeft >= 0) {
                    batteryParts.add("L ${batteryLeft}%")
                }
                if (batteryRight >= 0) {
                    batteryParts.add("R ${batteryRight}%")
                }
                if (batteryCase >= 0) {
                    batteryParts.add("Case ${batteryCase}%")
                }

                if (batteryParts.isNotEmpty()) {
                    parts.add(batteryParts.joinToString(" • "))
                }
            } else if (batteryLevel >= 0) {
                parts.add("$batteryLevel%")
            }

            // With no name and no levels, the text falls back to "Bluetooth device".
            return if (parts.isEmpty()) {
                deviceName ?: "Bluetooth device"
            } else {
                parts.joinToString("\n")
            }
        }

        /**
         * Renders text into a bitmap exactly as big as its ink bounds, using the font asset
         * font/mainb.otf. If loading or drawing fails, for example when the asset is missing, it
         * logs the error and returns a blank 1x1 bitmap so the caller can still set an image.
         */
        private fun createTextBitmap(context: Context, text: String, textSize: Float, color: Int): Bitmap {
            try {
                val typeface = Typeface.createFromAsset(context.assets, "font/mainb.otf")
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.typeface = typeface
                    this.textSize = textSize
                    this.color = color
                    isSubpixelText = true
                    isFilterBitmap = true
                }

                val bounds = Rect()
                // Bounds are measured relative to the baseline origin, so top is usually negative
                // and left may not be zero.
                paint.getTextBounds(text, 0, text.length, bounds)

                // Clamped to at least 1 because createBitmap rejects a zero size, which an empty
                // or all-space string would produce.
                val width = maxOf(1, bounds.width())
                val height = maxOf(1, bounds.height())

                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Offsetting by the negated bounds moves the ink's top-left corner to (0,0). If
                // bounds.top is -110 and left is 4, the text is drawn at x = -4, y = 110, and no
                // glyph is clipped.
                canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

                return bitmap

            } catch (e: Exception) {
                Log.e(TAG, "Error creating text bitmap for '$text'", e)
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }

        /**
         * Saves one widget's state asynchronously with apply(). connected, batteryLevel and the
         * split levels are always written, negative levels included, so a redraw from saved state
         * shows the current state. The name is written only when known, so a null name leaves
         * whatever an earlier call stored under that key.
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
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().apply {
                putBoolean(PREF_CONNECTED + appWidgetId, connected)
                putInt(PREF_BATTERY + appWidgetId, batteryLevel)
                if (deviceName != null) {
                    putString(PREF_DEVICE_NAME + appWidgetId, deviceName)
                }
                putInt(PREF_BATTERY_LEFT + appWidgetId, batteryLeft)
                putInt(PREF_BATTERY_RIGHT + appWidgetId, batteryRight)
                putInt(PREF_BATTERY_CASE + appWidgetId, batteryCase)
                apply()
            }
        }

        /**
         * Saves the state and then draws it for one widget. Returns without doing anything when no
         * AppWidgetManager is available, so nothing is saved in that case either.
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
            saveWidgetState(context, appWidgetId, connected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase)
            updateWidgetInternal(
                context, appWidgetManager, appWidgetId, connected,
                batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase
            )
        }
    }

    /**
     * Runs when the system requests a refresh. Pending ratio preferences are applied first, and
     * then each widget starts its own Bluetooth check. That check may draw later from a profile
     * callback.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")

        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            checkBluetoothConnectionState(context, appWidgetId)
        }
    }

    /**
     * A resize only redraws from the saved state, so the ratio layout is reapplied without
     * querying Bluetooth. Defaults of false and -1 give the disconnected look for a widget that
     * has nothing saved yet.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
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
     * super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted and the
     * other callbacks. The when below only adds the custom and Bluetooth actions, and a null
     * action is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive: ${intent.action}")
        val action = intent.action ?: return

        when (action) {
            // Applies the same externally supplied state to every instance of this widget, saving
            // it for each one.
            ACTION_UPDATE_STATUS -> {
                val connected = intent.getBooleanExtra(EXTRA_CONNECTED, false)
                val batteryLevel = intent.getIntExtra(EXTRA_BATTERY_LEVEL, -1)
                val deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME)
                val batteryLeft = intent.getIntExtra(EXTRA_BATTERY_LEFT, -1)
                val batteryRight = intent.getIntExtra(EXTRA_BATTERY_RIGHT, -1)
                val batteryCase = intent.getIntExtra(EXTRA_BATTERY_CASE, -1)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                Log.d(TAG, "Custom update: connected=$connected, battery=$batteryLevel, device=$deviceName")
                // Gets every placed instance of this provider. An empty array makes the loop do
                // nothing.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds7::class.java))
                for (appWidgetId in appWidgetIds) {
                    updateWidget(context, appWidgetId, connected, batteryLevel, deviceName, batteryLeft, batteryRight, batteryCase)
                }
            }

            ACTION_VOLUME_UP -> {
                // A missing widget id arrives as -1 and is passed on unchecked.
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                handleVolumeUp(context, appWidgetId)
            }

            ACTION_VOLUME_DOWN -> {
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                handleVolumeDown(context, appWidgetId)
            }

            ACTION_TAP_TO_REFRESH -> {
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                // Unlike the volume branches, the tap only acts on a non-negative widget id.
                if (appWidgetId >= 0) {
                    handleTapToRefresh(context, appWidgetId)
                }
            }

            // Runs a fresh Bluetooth check on every instance once the permission flow reports
            // success.
            ACTION_PERMISSION_GRANTED -> {
                Log.d(TAG, "Permission granted, updating all widgets")
                refreshAllWidgets(context)
            }

            SAMSUNG_BATTERY_ACTION -> {
                handleSamsungBatteryUpdate(context, intent)
            }

            BATTERY_LEVEL_CHANGED -> {
                handleBatteryLevelChange(context, intent)
            }

            // Only STATE_OFF is handled: every widget is marked disconnected with an unknown
            // level. Turning Bluetooth on changes nothing here; the widget waits for an ACL
            // connection or a refresh.
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                Log.d(TAG, "Bluetooth adapter state changed: $state")
                if (state == BluetoothAdapter.STATE_OFF) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds7::class.java))
                    for (appWidgetId in appWidgetIds) {
                        updateWidget(context, appWidgetId, false, -1)
                    }
                }
            }

            // Marks every widget connected as soon as any audio device links, before any battery
            // level is known. The device name is read only with BLUETOOTH_CONNECT granted.
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                Log.d(TAG, "Bluetooth device connected")
                if (hasBluetoothPermission(context)) {
                    // From API 33 on, the typed getParcelableExtra overload is used; older
                    // releases need the deprecated untyped one.
                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    }
                    if (device?.bluetoothClass?.majorDeviceClass != BluetoothClass.Device.Major.AUDIO_VIDEO) {
                        Log.d(TAG, "Connected device is not an audio device, ignoring")
                        return
                    }
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds7::class.java))
                    for (appWidgetId in appWidgetIds) {
                        // Reading the device name can throw SecurityException. When it does, this
                        // widget is still marked connected, just without a name.
                        try {
                            val deviceName = device?.name ?: "Bluetooth device"
                            updateWidget(context, appWidgetId, true, -1, deviceName)
                        } catch (e: SecurityException) {
                            Log.e(TAG, "Permission denied getting device name", e)
                            updateWidget(context, appWidgetId, true, -1)
                        }
                    }
                } else {
                    Log.w(TAG, "BLUETOOTH_CONNECT permission not granted for ACL_CONNECTED")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds7::class.java))
                    for (appWidgetId in appWidgetIds) {
                        updateWidgetPermissionNeeded(context, appWidgetId)
                    }
                }
            }

            // A disconnect is not taken as final: each widget re-queries the headset profile, so a
            // headset that is still connected keeps the widget in the connected state.
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                Log.d(TAG, "Bluetooth device disconnected")
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds7::class.java))
                for (appWidgetId in appWidgetIds) {
                    checkBluetoothConnectionState(context, appWidgetId)
                }
            }
        }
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
     * Removes this class's per-widget keys and the saved ratios before the base call, so no stale
     * values are left for the deleted ids.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        cleanupWidgetPreferences(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Checks only BLUETOOTH_CONNECT, which exists from Android 12; earlier releases always pass.
     * Every Bluetooth query and every device-name read in this class is guarded by this check or
     * by a SecurityException catch.
     */
    private fun hasBluetoothPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Draws the permission prompt in the normal layout, with a smaller 120f status text, and
     * nothing is saved. A later volume tap or resize therefore redraws from the last saved state,
     * not from this prompt.
     */
    private fun updateWidgetPermissionNeeded(context: Context, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.buds7_layout)
            views.setImageViewResource(R.id.buds_icon, R.drawable.ic_buds2_off)
            val textColor = context.resources.getColor(R.color.widget_text, null)
            val statusBitmap = createTextBitmap(context, "Permission Needed", 120f, textColor)
            views.setImageViewBitmap(R.id.status_text, statusBitmap)
            views.setTextViewText(R.id.subtext, "Tap to grant Bluetooth access")

            // Same action and request code as the normal refresh tap, but bound to the whole
            // container, so a tap anywhere reaches handleTapToRefresh.
            val refreshIntent = Intent(context, Buds7::class.java).apply {
                action = ACTION_TAP_TO_REFRESH
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, refreshPendingIntent)

            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget with permission message", e)
        }
    }

    /**
     * Removes all six keys for each id in one batch and commits it asynchronously. Missing keys
     * are ignored by remove.
     */
    private fun cleanupWidgetPreferences(context: Context, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            for (appWidgetId in appWidgetIds) {
                remove(PREF_CONNECTED + appWidgetId)
                remove(PREF_BATTERY + appWidgetId)
                remove(PREF_DEVICE_NAME + appWidgetId)
                remove(PREF_BATTERY_LEFT + appWidgetId)
                remove(PREF_BATTERY_RIGHT + appWidgetId)
                remove(PREF_BATTERY_CASE + appWidgetId)
            }
            apply()
        }
    }

    /**
     * Decides the state in layers. Without permission, it shows the prompt. With no adapter or
     * with Bluetooth off, it saves a disconnected state. Otherwise it requests the HEADSET profile
     * proxy and draws from the callback. SecurityException at any step shows the permission
     * prompt, and any other exception saves a disconnected state.
     */
    private fun checkBluetoothConnectionState(context: Context, appWidgetId: Int) {
        if (!hasBluetoothPermission(context)) {
            updateWidgetPermissionNeeded(context, appWidgetId)
            return
        }

        try {
            // The safe cast gives null on a device without Bluetooth, which takes the adapter-null
            // branch below.
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val bluetoothAdapter = bluetoothManager?.adapter

            if (bluetoothAdapter == null) {
                Log.d(TAG, "Bluetooth adapter not available")
                updateWidget(context, appWidgetId, false, -1)
                return
            }

            // isEnabled can throw SecurityException, which is handled here so that the function
            // returns without reaching the profile query.
            val isEnabled = try {
                bluetoothAdapter.isEnabled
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

            try {
                // getProfileProxy returns at once, and the listener runs later. This method
                // therefore finishes before the widget is updated, and the values captured here
                // (context, widget id, adapter) are used in that later call.
                bluetoothAdapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                        // The listener is registered only for HEADSET, and this check ignores any
                        // other profile.
                        if (profile == BluetoothProfile.HEADSET) {
                            try {
                                val devices = proxy.connectedDevices

                                // Only the first connected device is shown. With two headsets
                                // connected, the second is ignored.
                                if (devices.isNotEmpty()) {
                                    val device = devices[0]
                                    val deviceName = getDeviceName(device)
                                    // This is a single overall level, so the split levels are
                                    // saved as -1 by updateWidget.
                                    val batteryLevel = getBatteryLevelFromDevice(device)

                                    Log.d(TAG, "Found connected device: $deviceName (battery: $batteryLevel)")
                                    updateWidget(context, appWidgetId, true, batteryLevel, deviceName)
                                } else {
                                    Log.d(TAG, "No connected audio devices found")
                                    updateWidget(context, appWidgetId, false, -1)
                                }

                                // Each check opens its own proxy, so it is closed on both the
                                // success and the permission-failure path.
                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                            } catch (e: SecurityException) {
                                Log.e(TAG, "Permission denied accessing Bluetooth devices", e)
                                updateWidgetPermissionNeeded(context, appWidgetId)
                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy)
                            }
                        }
                    }

                    // Nothing needs to happen on disconnect, since the proxy is closed right after
                    // use.
                    override fun onServiceDisconnected(profile: Int) {}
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
     * Falls back to "Bluetooth device" when the name is null or when reading it is denied.
     */
    private fun getDeviceName(device: BluetoothDevice): String {
        return try {
            device.name ?: "Bluetooth device"
        } catch (e: SecurityException) {
            "Bluetooth device"
        }
    }

    /**
     * Reads EXTRA_DEVICE with whichever getParcelableExtra overload the running API level
     * supports. Returns null when the extra is absent.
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
     * Calls getMetadata on the device through reflection with the key METADATA_MAIN_BATTERY. The
     * level is used only if the result is a non-empty byte array whose UTF-8 text parses as an
     * integer, so bytes for "85" give 85. Any other result, a missing method or a thrown exception
     * gives -1.
     */
    private fun getBatteryLevelFromDevice(device: BluetoothDevice): Int {
        return try {
            val method = device.javaClass.getMethod("getMetadata", Int::class.java)
            val data = method.invoke(device, METADATA_MAIN_BATTERY)
            if (data is ByteArray && data.isNotEmpty()) {
                String(data, Charsets.UTF_8).toIntOrNull() ?: -1
            } else {
                -1
            }
        } catch (e: Exception) {
            Log.d(TAG, "Could not get battery from metadata: ${e.message}")
            -1
        }
    }

    /**
     * Raises the music stream by one step and shows the system volume panel. It then redraws from
     * saved state so the progress bar shows the new level; the Bluetooth state is neither
     * re-queried nor saved.
     */
    private fun handleVolumeUp(context: Context, appWidgetId: Int) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI
            )

            // Redraw the widget from its saved state
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val connected = prefs.getBoolean(PREF_CONNECTED + appWidgetId, false)
            val batteryLevel = prefs.getInt(PREF_BATTERY + appWidgetId, -1)
            val deviceName = prefs.getString(PREF_DEVICE_NAME + appWidgetId, null)
            val batteryLeft = prefs.getInt(PREF_BATTERY_LEFT + appWidgetId, -1)
            val batteryRight = prefs.getInt(PREF_BATTERY_RIGHT + appWidgetId, -1)
            val batteryCase = prefs.getInt(PREF_BATTERY_CASE + appWidgetId, -1)

            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            updateWidgetInternal(
                context,
                appWidgetManager,
                appWidgetId,
                connected,
                batteryLevel,
                deviceName,
                batteryLeft,
                batteryRight,
                batteryCase
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error handling volume up", e)
        }
    }

    /**
     * Mirror of handleVolumeUp, lowering the music stream by one step before the same redraw from
     * saved state.
     */
    private fun handleVolumeDown(context: Context, appWidgetId: Int) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI
            )

            // Redraw the widget from its saved state
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val connected = prefs.getBoolean(PREF_CONNECTED + appWidgetId, false)
            val batteryLevel = prefs.getInt(PREF_BATTERY + appWidgetId, -1)
            val deviceName = prefs.getString(PREF_DEVICE_NAME + appWidgetId, null)
            val batteryLeft = prefs.getInt(PREF_BATTERY_LEFT + appWidgetId, -1)
            val batteryRight = prefs.getInt(PREF_BATTERY_RIGHT + appWidgetId, -1)
            val batteryCase = prefs.getInt(PREF_BATTERY_CASE + appWidgetId, -1)

            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            updateWidgetInternal(
                context,
                appWidgetManager,
                appWidgetId,
                connected,
                batteryLevel,
                deviceName,
                batteryLeft,
                batteryRight,
                batteryCase
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error handling volume down", e)
        }
    }

    /**
     * With permission, it opens the system Bluetooth settings and immediately re-checks the
     * connection. The re-check therefore reflects the state before the user changes anything
     * there. Without permission, it opens BluetoothPermissionDialog instead.
     */
    private fun handleTapToRefresh(context: Context, appWidgetId: Int) {
        try {
            if (hasBluetoothPermission(context)) {
                val settingsIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                    // Starting an activity from a receiver's context, which is not an Activity,
                    // requires FLAG_ACTIVITY_NEW_TASK.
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
     * Runs the asynchronous headset check for every placed instance of this provider.
     */
    private fun refreshAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds7::class.java))
        for (appWidgetId in appWidgetIds) {
            checkBluetoothConnectionState(context, appWidgetId)
        }
    }

    /**
     * Marks every widget connected and saves the left, right and case levels from the broadcast,
     * with batteryLevel set to -1 so the split levels decide the text. The name is read only with
     * permission, and an exception from that read is caught by the outer handler.
     */
    private fun handleSamsungBatteryUpdate(context: Context, intent: Intent) {
        try {
            val batteryLeft = intent.getIntExtra(SAMSUNG_BATTERY_LEFT, -1)
            val batteryRight = intent.getIntExtra(SAMSUNG_BATTERY_RIGHT, -1)
            val batteryCase = intent.getIntExtra(SAMSUNG_BATTERY_CASE, -1)
            val device: BluetoothDevice? = getBluetoothDeviceFromIntent(intent)
            val deviceName = if (hasBluetoothPermission(context) && device != null) {
                device.name
            } else null

            Log.d(TAG, "Samsung battery: L=$batteryLeft, R=$batteryRight, Case=$batteryCase")

            updateAllWidgets(context, true, -1, deviceName, batteryLeft, batteryRight, batteryCase)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling Samsung battery update", e)
        }
    }

    /**
     * Ignored entirely without permission. A broadcast with no valid level (a negative value) is
     * dropped, so it never marks the widget connected.
     */
    private fun handleBatteryLevelChange(context: Context, intent: Intent) {
        if (!hasBluetoothPermission(context)) {
            return
        }

        try {
            val device: BluetoothDevice? = getBluetoothDeviceFromIntent(intent)
            val batteryLevel = intent.getIntExtra(BATTERY_LEVEL_EXTRA, -1)
            val deviceName = device?.name

            if (batteryLevel >= 0) {
                Log.d(TAG, "Battery update for $deviceName: $batteryLevel%")
                // This call passes -1 for the split levels, so the current draw and a later
                // redraw from SharedPreferences both show this level.
                updateAllWidgets(context, true, batteryLevel, deviceName)
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission denied in battery change", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error handling battery change", e)
        }
    }

    /**
     * Fans one state out to every placed instance through updateWidget, so each widget id gets its
     * own saved copy. Returns without doing anything when no AppWidgetManager is available.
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
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, Buds7::class.java))
        for (appWidgetId in appWidgetIds) {
            updateWidget(
                context, appWidgetId, connected, batteryLevel,
                deviceName, batteryLeft, batteryRight, batteryCase
            )
        }
    }
}
