package com.evviro.i.widgets.pack

import android.app.Activity
import android.os.Bundle
import com.evviro.i.widgets.pack.widgets.settings.AutoRotateManager

/**
 * Opened by AutoRotateManager a few seconds after it sent the user to the write-settings screen.
 * It applies the auto-rotate state the user asked for once the permission is there, and closes
 * at once; without the permission nothing changes and the request stays pending.
 */
class AutorotatePermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AutoRotateManager.checkPermissionAndApplyState(this)
        finish()
    }
}
