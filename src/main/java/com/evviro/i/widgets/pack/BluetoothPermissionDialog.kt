/*
 * Asks for BLUETOOTH_CONNECT and, once it is granted, tells every earbud and related battery
 * widget to refresh. If the permission is already present, onCreate skips the dialog, notifies at
 * once and closes. Otherwise "Allow" launches the system request through requestPermission, whose
 * callback notifies on a grant and finishes either way. permissionRequested is saved across
 * recreation, so a recreated activity waits for the pending result instead of showing the dialog a
 * second time.
 */
package com.evviro.i.widgets.pack

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper
import com.evviro.i.widgets.pack.widgets.battery.Battery15
import com.evviro.i.widgets.pack.widgets.bluetooth.Buds1
import com.evviro.i.widgets.pack.widgets.bluetooth.Buds2
import com.evviro.i.widgets.pack.widgets.bluetooth.Buds3
import com.evviro.i.widgets.pack.widgets.bluetooth.Buds4
import com.evviro.i.widgets.pack.widgets.bluetooth.Buds5
import com.evviro.i.widgets.pack.widgets.bluetooth.Buds6
import com.evviro.i.widgets.pack.widgets.bluetooth.Buds7
import com.evviro.i.widgets.pack.widgets.bluetooth.Buds8

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Opened from the earbud widgets when BLUETOOTH_CONNECT is missing. It explains why the widgets
 * need it, asks for it, and after a grant tells the widgets to look for the earbuds again.
 */
class BluetoothPermissionDialog : AppCompatActivity() {

    /**
     * Registered as a field initializer because result launchers must exist before the activity is
     * started. The callback finishes on a grant and on a denial alike.
     */
    private val requestPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) notifyWidgets()
            finish()
        }

    /**
     * Becomes true only when "Allow" is tapped.
     */
    private var permissionRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the request was launched before a recreation, the system permission request is already showing.
        permissionRequested = savedInstanceState?.getBoolean("permission_requested") == true
        // No dialog is built, and the launcher registered above delivers the outstanding result to
        // this new instance.
        if (permissionRequested) return

        // Covers a grant made elsewhere, such as in system settings, before this activity opened.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            notifyWidgets()
            finish()
            return
        }

        // "Not now" and cancelling both finish without asking, so the widgets stay as they were.
        MaterialAlertDialogBuilder(this)
            .setTitle("Bluetooth access")
            .setMessage("The earbud widgets need the Nearby devices permission to find your connected earbuds and show their battery.")
            .setPositiveButton("Allow") { _, _ ->
                permissionRequested = true
                requestPermission.launch(Manifest.permission.BLUETOOTH_CONNECT)
            }
            .setNegativeButton("Not now") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written on every save so that the check in onCreate can see it after recreation.
        outState.putBoolean("permission_requested", permissionRequested)
    }

    /**
     * The earbud widgets that open this dialog each refresh on their own "permission granted"
     * action; Buds4, Buds5 and Battery15 have none and get a plain update.
     */
    private fun notifyWidgets() {
        // Each pair gives an explicit component and its own action, so a provider receives only
        // the action it listens for.
        val grantedActions = listOf(
            Buds1::class.java to "com.evviro.i.widgets.pack.PERMISSION_GRANTED",
            Buds2::class.java to "com.evviro.i.widgets.pack.PERMISSION_GRANTED_BUDS2",
            Buds3::class.java to "com.evviro.i.widgets.pack.PERMISSION_GRANTED_BUDS3",
            Buds6::class.java to "com.evviro.i.widgets.pack.PERMISSION_GRANTED_BUDS6",
            Buds7::class.java to "com.evviro.i.widgets.pack.PERMISSION_GRANTED_BUDS7",
            Buds8::class.java to "com.evviro.i.widgets.pack.PERMISSION_GRANTED_BUDS8"
        )
        for ((provider, action) in grantedActions) {
            sendBroadcast(Intent(this, provider).setAction(action))
        }

        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Each of these providers gets a standard update intent carrying its placed widget ids.
        for (provider in listOf(Buds4::class.java, Buds5::class.java, Battery15::class.java)) {
            AppWidgetHelper.sendUpdateIntent(
                this, provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetHelper.getWidgetIds(this, appWidgetManager, provider)
            )
        }
    }
}
