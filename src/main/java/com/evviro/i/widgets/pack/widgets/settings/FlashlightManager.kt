package com.evviro.i.widgets.pack.widgets.settings

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log

/**
 * Process-wide torch state shared by Torch, Light1, Light2 and Light4. It switches the torch of
 * the first camera that has a flash unit; it does not redraw any widget.
 */
object FlashlightManager {
    private const val TAG = "FlashlightManager"

    private var isOn = false

    fun isFlashlightOn(): Boolean = isOn

    fun toggleFlashlight(context: Context) {
        setFlashlightState(context, !isOn)
    }

    /**
     * The remembered state changes only when the camera accepted the request, so a failure leaves
     * the widgets showing the real torch state.
     */
    fun setFlashlightState(context: Context, on: Boolean) {
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraId = cameraManager.cameraIdList.firstOrNull { id ->
                cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
            if (cameraId == null) {
                Log.w(TAG, "No camera with a flash unit")
                return
            }
            cameraManager.setTorchMode(cameraId, on)
            isOn = on
            Log.d(TAG, "Torch ${if (on) "on" else "off"} on camera $cameraId")
        } catch (e: Exception) {
            Log.e(TAG, "Error switching the torch", e)
        }
    }
}
