package com.evviro.i.widgets.pack

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings

/**
 * Explains why the music widgets need notification access and leads to the system screen where
 * it is granted for NotificationListener.
 */
class NotificationAccessDialog : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertDialog.Builder(this)
            .setTitle("Notification access")
            .setMessage("The music widgets read what is playing from the player's media notification. " +
                "Turn on notification access for Widgets Pack on the next screen.")
            .setPositiveButton("Open settings") { _, _ ->
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            }
            .setNegativeButton("Not now", null)
            .setOnDismissListener { finish() }
            .show()
    }
}
