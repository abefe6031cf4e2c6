/*
 * Reads and toggles the system auto-rotate setting (ACCELEROMETER_ROTATION), then refreshes the
 * four auto-rotate widget providers. When the app may write system settings, toggleAutoRotate
 * writes the flipped value at once. Otherwise it records the wanted value in lastRequestedState,
 * opens the write-settings permission screen and launches AutorotatePermissionActivity five
 * seconds later. When called, checkPermissionAndApplyState writes the stored value if permission
 * is now present and then clears it. lastRequestedState lives only in this object's memory, so it
 * is lost if the process ends between the request and the check.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.evviro.i.widgets.pack.AutorotatePermissionActivity
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper

object AutoRotateManager {
    private const val TAG = "AutoRotateManager"
    
    // Track the last state that was requested
    private var lastRequestedState: Boolean? = null
    
    /**
     * getInt without a default throws if the setting is absent. That case, and any value other
     * than 1, reads as off.
     */
    fun isAutoRotateEnabled(context: Context): Boolean {
        return try {
            val accelerometerRotation = Settings.System.getInt(
                context.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION
            )
            accelerometerRotation == 1
        } catch (e: Exception) {
            Log.e(TAG, "Error checking auto-rotate state", e)
            false
        }
    }
    
    fun toggleAutoRotate(context: Context) {
        try {
            if (Settings.System.canWrite(context)) {
                val currentState = isAutoRotateEnabled(context)
                // The new value is the opposite of the live setting, so two quick toggles come
                // back to the starting state.
                val newState = currentState.not()
                
                // Store the requested state
                lastRequestedState = newState
                
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION,
                    if (newState) 1 else 0
                )
                
                Log.d(TAG, "Auto rotate toggled from $currentState to $newState")
                
                // Show feedback toast
                Toast.makeText(
                    context,
                    if (newState) "Auto rotate enabled" else "Auto rotate disabled",
                    Toast.LENGTH_SHORT
                ).show()
                
                // Update all widget types
                updateAllWidgets(context)
            } else {
                Log.d(TAG, "No permission to write system settings, requesting...")
                
                // Store the toggled state as the requested state
                lastRequestedState = !isAutoRotateEnabled(context)
                
                // Create the permission request intent 
                val intent = createPermissionRequestIntent(context)
                
                // Show toast to guide user
                Toast.makeText(
                    context, 
                    "Permission needed to change Auto rotate. Please grant the permission.", 
                    Toast.LENGTH_LONG
                ).show()
                
                // Launch the settings screen
                context.startActivity(intent)
                
                // Intent for the permission check activity
                val checkIntent = Intent(context, AutorotatePermissionActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                
                // Request code 0 with FLAG_UPDATE_CURRENT means repeated requests reuse one
                // PendingIntent rather than adding new ones.
                val pendingIntent = PendingIntent.getActivity(
                    context, 
                    0, 
                    checkIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                // Schedule the check after a delay
                try {
                    // The fixed 5000 ms delay on the main looper is not tied to what the user does
                    // on the settings screen. The check activity is launched whether or not
                    // permission has been granted by then.
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        try {
                            pendingIntent.send()
                        } catch (e: Exception) {
                            Log.e(TAG, "Error launching permission check activity", e)
                        }
                    }, 5000) // 5 second delay
                } catch (e: Exception) {
                    Log.e(TAG, "Error scheduling permission check", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to toggle auto-rotate", e)
            Toast.makeText(context, "Failed to toggle Auto rotate", Toast.LENGTH_SHORT).show()
        }
    }
    
    fun createPermissionRequestIntent(context: Context): Intent {
        return Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
            // The package: URI opens the permission screen for this app only, instead of the list
            // of all apps.
            data = Uri.parse("package:${context.packageName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }
    
    // Method to check and apply state after permission is granted
    fun checkPermissionAndApplyState(context: Context) {
        // If permission is still missing, nothing happens and the stored value is kept for a later
        // call.
        if (Settings.System.canWrite(context) && lastRequestedState != null) {
            try {
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION,
                    if (lastRequestedState == true) 1 else 0
                )
                
                // Show success toast
                Toast.makeText(
                    context,
                    if (lastRequestedState == true) "Auto rotate enabled" else "Auto rotate disabled",
                    Toast.LENGTH_SHORT
                ).show()
                
                Log.d(TAG, "Applied auto-rotate state after permission granted: $lastRequestedState")
                
                // Reset the stored state
                lastRequestedState = null
                
                // Update all widgets
                updateAllWidgets(context)
            } catch (e: Exception) {
                Log.e(TAG, "Error applying auto-rotate state after permission granted", e)
            }
        }
    }
    
    /**
     * Updates all auto-rotate related widgets
     */
    fun updateAllWidgets(context: Context) {
        // Each provider gets an ACTION_APPWIDGET_UPDATE broadcast through AppWidgetHelper carrying
        // its own IDs, rather than being called directly. Providers with no placed instances get
        // no broadcast.
        val appWidgetManager = AppWidgetManager.getInstance(context)
        
        // Update Autorotate4
        val autorotate4Ids = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Autorotate4::class.java)
        if (autorotate4Ids.isNotEmpty()) {
            AppWidgetHelper.sendUpdateIntent(context, Autorotate4::class.java, AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS, autorotate4Ids)
        }
        
        // Update Autorotate2
        val autorotate2Ids = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Autorotate2::class.java)
        if (autorotate2Ids.isNotEmpty()) {
            AppWidgetHelper.sendUpdateIntent(context, Autorotate2::class.java, AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS, autorotate2Ids)
        }
        
        // Update Autorotate3
        val autorotate3Ids = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Autorotate3::class.java)
        if (autorotate3Ids.isNotEmpty()) {
            AppWidgetHelper.sendUpdateIntent(context, Autorotate3::class.java, AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS, autorotate3Ids)
        }
        
        // Update Autorotate1
        val autorotate1Ids = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Autorotate1::class.java)
        if (autorotate1Ids.isNotEmpty()) {
            AppWidgetHelper.sendUpdateIntent(context, Autorotate1::class.java, AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS, autorotate1Ids)
        }
    }
}
