package com.evviro.i.widgets.pack

import android.app.Notification
import android.appwidget.AppWidgetManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper
import com.evviro.i.widgets.pack.widgets.music.Music1
import com.evviro.i.widgets.pack.widgets.music.Music2
import com.evviro.i.widgets.pack.widgets.music.Music3
import com.evviro.i.widgets.pack.widgets.music.Music4
import com.evviro.i.widgets.pack.widgets.music.Music5
import com.evviro.i.widgets.pack.widgets.music.Music6
import com.evviro.i.widgets.pack.widgets.music.Music7
import com.evviro.i.widgets.pack.widgets.music.Music8

/**
 * The notification listener whose granted access lets the music widgets read the active media
 * sessions. A player posts, updates or removes its media notification whenever the track or the
 * play state changes, so each such event redraws the music widgets.
 */
class NotificationListener : NotificationListenerService() {

    override fun onListenerConnected() {
        updateMusicWidgets()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.notification.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) updateMusicWidgets()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (sbn.notification.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) updateMusicWidgets()
    }

    private fun updateMusicWidgets() {
        val appWidgetManager = AppWidgetManager.getInstance(this)
        listOf(
            Music1::class.java, Music2::class.java, Music3::class.java, Music4::class.java,
            Music5::class.java, Music6::class.java, Music7::class.java, Music8::class.java
        ).forEach { provider ->
            val ids = AppWidgetHelper.getAppWidgetIds(this, appWidgetManager, provider)
            if (ids.isNotEmpty()) {
                AppWidgetHelper.sendUpdateIntent(this, provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
        }
    }
}
