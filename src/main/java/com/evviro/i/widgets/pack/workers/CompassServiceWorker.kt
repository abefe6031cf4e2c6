/*
 * Runs under WorkManager to launch CompassSensorService as a foreground service. It reports
 * success once the start call returns and failure if that call throws.
 */
package com.evviro.i.widgets.pack.workers

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evviro.i.widgets.pack.services.CompassSensorService

class CompassServiceWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    companion object {
        private const val TAG = "CompassServiceWorker"
    }

    override fun doWork(): Result {
        Log.d(TAG, "Starting CompassSensorService from WorkManager")
        return try {
            val serviceIntent = Intent(context, CompassSensorService::class.java)
            // On Android 8 and later, the started service must call startForeground soon or the
            // system stops it. A refused start throws and lands in the catch.
            context.startForegroundService(serviceIntent)
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Error starting CompassSensorService", e)
            Result.failure()
        }
    }
}
