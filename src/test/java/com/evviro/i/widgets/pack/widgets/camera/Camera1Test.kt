/*
 * Checks where a tap on the Camera1 widget leads. With no launcher camera known to the package
 * manager, the tap sends ACTION_IMAGE_CAPTURE. Once an activity of the "com.android.camera"
 * package is registered as a launcher entry, the tap targets that component.
 */
package com.evviro.i.widgets.pack.widgets.camera

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The camera shortcut opens an installed camera app, or else whatever takes a photo. */
@RunWith(RobolectricTestRunner::class)
class Camera1Test {

    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Places a new widget on every call, so each tap uses a pending intent built from the package
     * manager's state at that time.
     */
    private fun tapIntent(): Intent {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val id = manager.createWidget(Camera1::class.java, R.layout.one_camera_layout1)
        manager.getViewFor(id).findViewById<android.view.View>(R.id.widget_container).performClick()
        return shadowOf(context).nextStartedActivity
    }

    @Test
    fun tapOpensTheInstalledCameraOrElseImageCapture() {
        // No camera activity is installed yet, so the capture action is the fallback.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, tapIntent().action)

        val camera = ComponentName("com.android.camera", "com.android.camera.Camera")
        // The activity must also carry a MAIN/LAUNCHER filter, not just exist, before the widget
        // picks it.
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(camera)
            addIntentFilterForActivity(camera, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        assertEquals(camera, tapIntent().component)
    }
}
