package com.evviro.i.widgets.pack.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import android.util.Log

/**
 * Opens the device's clock app when a clock widget is tapped. The widgets call it from their
 * broadcast receivers, which have no task of their own, hence NEW_TASK.
 */
object ClockAppOpener {

    private const val TAG = "ClockAppOpener"

    fun openClockApp(context: Context) {
        val intent = Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "No clock app to open", e)
        }
    }
}
