package com.evviro.i.widgets.pack.widgets.camera

import com.evviro.i.widgets.pack.R

/**
 * Photo-and-caption camera widget. The base class draws the image chosen in
 * PhotoFrameWidgetConfigActivity (prefs "Camera2_<id>") and opens the camera on tap.
 */
class Camera2 : BaseCameraImageWidget() {
    override val layoutId: Int = R.layout.one_camera_layout2
    override val widgetTag: String = "Camera2"
}
