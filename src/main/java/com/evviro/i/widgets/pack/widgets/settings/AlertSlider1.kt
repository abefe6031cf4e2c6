/*
 * A home-screen widget shows the phone's ringer mode as a three-position slider and switches
 * between silent, vibrate and normal when a position is tapped. Each tap comes back to this
 * provider as a broadcast. The provider sets the mode through AudioManager and then redraws every
 * instance. Each redraw builds a fresh RemoteViews in a fixed order: apply the stored aspect
 * ratio, shrink all three positions to dots, enlarge the one matching the current mode, rebind the
 * tap intents and push the result. Silent mode needs notification policy access, so without it the
 * user is sent to that settings screen. Failures fall back to the volume panel and then to sound
 * settings.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class AlertSlider1 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetSoundThreeState"
        /**
         * The three action strings are placed on the tap intents and matched again in onReceive,
         * so each value must be the same in both places.
         */
        private const val ACTION_SET_SILENT = "com.evviro.i.widgets.pack.ACTION_SET_SILENT"
        private const val ACTION_SET_VIBRATE = "com.evviro.i.widgets.pack.ACTION_SET_VIBRATE"
        private const val ACTION_SET_GENERAL = "com.evviro.i.widgets.pack.ACTION_SET_GENERAL"
        /**
         * Each button has its own request code and action, so the three PendingIntents stay
         * separate and FLAG_UPDATE_CURRENT never overwrites one button's intent with another's.
         */
        private const val REQUEST_CODE_SILENT = 1
        private const val REQUEST_CODE_VIBRATE = 2
        private const val REQUEST_CODE_GENERAL = 3
        /**
         * The content area is the size minus padding on both sides. An active 50 dp container with
         * 15 dp padding leaves 20 dp for the icon. An inactive 15 dp dot with 5 dp padding leaves
         * 5 dp, and its icon is hidden anyway.
         */
        private const val ACTIVE_BACKGROUND_SIZE_DP = 50
        private const val ACTIVE_ICON_PADDING_DP = 15
        private const val INACTIVE_DOT_SIZE_DP = 15
        private const val INACTIVE_DOT_PADDING_DP = 5
    }

    /**
     * Changing the ringer into silent counts as a Do Not Disturb change on recent Android
     * versions, so setSoundMode checks this first. It stays false until the user grants access in
     * system settings.
     */
    private fun canSetSilentMode(context: Context): Boolean {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return notificationManager.isNotificationPolicyAccessGranted()
    }

    /**
     * Any failure is reported as normal mode, so a redraw still highlights a position instead of
     * aborting.
     */
    private fun getCurrentSoundMode(context: Context): Int {
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.ringerMode
        } catch (e: Exception) {
            Log.e(TAG, "Error getting sound mode", e)
            AudioManager.RINGER_MODE_NORMAL
        }
    }

    /**
     * Builds labels for toasts and logs. Any value outside the three modes keeps its number, so 7
     * becomes "Unknown(7)".
     */
    private fun getSoundModeString(mode: Int): String {
        return when (mode) {
            AudioManager.RINGER_MODE_SILENT -> "Silent"
            AudioManager.RINGER_MODE_VIBRATE -> "Vibrate"
            AudioManager.RINGER_MODE_NORMAL -> "General"
            else -> "Unknown($mode)"
        }
    }

    /**
     * Tries the volume panel first. If starting that activity throws, it tries the sound settings
     * screen. If that also throws, it shows only a failure toast. FLAG_ACTIVITY_NEW_TASK is
     * required because the context is a broadcast receiver's, not an activity's.
     */
    private fun handleSoundModeFailure(context: Context) {
        try {
            // Try to open Volume panel
            Log.d(TAG, "Trying Volume panel as fallback")
            val volumePanelIntent = Intent(Settings.Panel.ACTION_VOLUME)
            volumePanelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(volumePanelIntent)
            Toast.makeText(context, "Adjust sound settings", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open volume panel", e)

            // Fallback to Sound settings
            try {
                val intent = Intent(Settings.ACTION_SOUND_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                Log.d(TAG, "Opening Sound settings as fallback")
                Toast.makeText(context, "Opening Sound settings", Toast.LENGTH_SHORT).show()
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to open sound settings", e2)
                Toast.makeText(context, "Failed to change sound mode", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sends the user to the screen where notification policy access is granted. The mode itself is
     * not changed, so after granting access the user must tap Silent again.
     */
    private fun requestDndPermission(context: Context) {
        try {
            Log.d(TAG, "Opening DND settings to request permission")
            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Toast.makeText(context, "Please grant Do Not Disturb access to enable Silent mode", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open DND settings", e)
            // Fallback to volume panel
            handleSoundModeFailure(context)
        }
    }

    private fun setContainerSize(views: RemoteViews, containerId: Int, sizeDp: Int) {
        // These RemoteViews layout-size setters require Android 12 (API 31) or later. Sizes are
        // given in dp and converted by the launcher.
        views.setViewLayoutWidth(containerId, sizeDp.toFloat(), android.util.TypedValue.COMPLEX_UNIT_DIP)
        views.setViewLayoutHeight(containerId, sizeDp.toFloat(), android.util.TypedValue.COMPLEX_UNIT_DIP)
    }

    private fun setContainerPadding(views: RemoteViews, containerId: Int, paddingDp: Int) {
        // Padding must be in pixels, so dp is scaled by the system display density and truncated.
        // For example, 15 dp at density 2.625 gives 39.375, which becomes 39 px.
        val paddingPx = android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP,
            paddingDp.toFloat(),
            android.content.res.Resources.getSystem().displayMetrics
        ).toInt()
        views.setViewPadding(containerId, paddingPx, paddingPx, paddingPx, paddingPx)
    }

    /**
     * Every position is set explicitly, not left to the layout defaults, so that after
     * setActiveState exactly one position differs from the others.
     */
    private fun resetToInactiveState(views: RemoteViews) {
        // Reset to slider dots
        views.setInt(R.id.silent_icon_container, "setBackgroundResource", R.drawable.ic_dot_light)
        views.setInt(R.id.vibrate_icon_container, "setBackgroundResource", R.drawable.ic_dot_light)
        views.setInt(R.id.general_icon_container, "setBackgroundResource", R.drawable.ic_dot_light)

        views.setViewVisibility(R.id.silent_icon, View.GONE)
        views.setViewVisibility(R.id.vibrate_icon, View.GONE)
        views.setViewVisibility(R.id.general_icon, View.GONE)

        // Reset all containers to inactive size and padding
        setContainerSize(views, R.id.silent_icon_container, INACTIVE_DOT_SIZE_DP)
        setContainerSize(views, R.id.vibrate_icon_container, INACTIVE_DOT_SIZE_DP)
        setContainerSize(views, R.id.general_icon_container, INACTIVE_DOT_SIZE_DP)

        setContainerPadding(views, R.id.silent_icon_container, INACTIVE_DOT_PADDING_DP)
        setContainerPadding(views, R.id.vibrate_icon_container, INACTIVE_DOT_PADDING_DP)
        setContainerPadding(views, R.id.general_icon_container, INACTIVE_DOT_PADDING_DP)
    }

    /**
     * Enlarges one container, swaps its background, sets and tints its icon and makes the icon
     * visible. It undoes, for that one position only, what resetToInactiveState applied.
     */
    private fun setActiveContainer(
        context: Context,
        views: RemoteViews,
        containerId: Int,
        iconId: Int,
        backgroundResId: Int,
        iconResId: Int,
        isDarkMode: Boolean
    ) {
        // Set increased size and padding for active state
        setContainerSize(views, containerId, ACTIVE_BACKGROUND_SIZE_DP)
        setContainerPadding(views, containerId, ACTIVE_ICON_PADDING_DP)

        views.setInt(containerId, "setBackgroundResource", backgroundResId)
        views.setImageViewResource(iconId, iconResId)

        // A true flag gives a white icon. Silent and vibrate pass true, paired with the "_on"
        // background. Normal passes false and uses widget_text on the plain background.
        val iconColor = if (isDarkMode) {
            ContextCompat.getColor(context, R.color.white)
        } else {
            ContextCompat.getColor(context, R.color.widget_text)
        }
        views.setInt(iconId, "setColorFilter", iconColor)
        views.setViewVisibility(iconId, View.VISIBLE)
    }

    /**
     * Only the three known ringer modes match. Any other value leaves all three positions as dots.
     */
    private fun setActiveState(context: Context, views: RemoteViews, mode: Int) {
        when (mode) {
            AudioManager.RINGER_MODE_SILENT -> {
                Log.d(TAG, "Setting Silent state to active")
                setActiveContainer(
                    context, views,
                    R.id.silent_icon_container,
                    R.id.silent_icon,
                    R.drawable.widget_background_small_corners_on,
                    R.drawable.ic_silent,
                    true
                )
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                Log.d(TAG, "Setting Vibrate state to active")
                setActiveContainer(
                    context, views,
                    R.id.vibrate_icon_container,
                    R.id.vibrate_icon,
                    R.drawable.widget_background_small_corners_on,
                    R.drawable.ic_vibrate,
                    true
                )
            }
            AudioManager.RINGER_MODE_NORMAL -> {
                Log.d(TAG, "Setting General state to active")
                setActiveContainer(
                    context, views,
                    R.id.general_icon_container,
                    R.id.general_icon,
                    R.drawable.widget_background_small_corners,
                    R.drawable.ic_general,
                    false
                )
            }
        }
    }

    /**
     * Sets the device-wide ringer mode. It returns early when silent is requested without policy
     * access. Any exception from the audio service is routed to the settings fallbacks instead of
     * crashing the receiver.
     */
    private fun setSoundMode(context: Context, newMode: Int) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // For silent mode, check if we have DND permission
            if (newMode == AudioManager.RINGER_MODE_SILENT) {
                if (!canSetSilentMode(context)) {
                    Log.d(TAG, "DND permission not granted, requesting permission")
                    requestDndPermission(context)
                    // The caller still redraws afterwards, so the widget keeps showing the mode
                    // that was actually in effect.
                    return
                }
            }

            // Try to set the mode directly first
            audioManager.ringerMode = newMode
            // The toast names the requested mode and is shown only after the assignment returned
            // without throwing.
            val modeString = getSoundModeString(newMode)
            Toast.makeText(context, "Sound mode set to $modeString", Toast.LENGTH_SHORT).show()
            Log.d(TAG, "Sound mode changed to $modeString")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set sound mode directly", e)
            handleSoundModeFailure(context)
        }
    }

    /**
     * Rebuilds one instance from scratch. The order matters: the reset must come before
     * setActiveState, and the click intents must be attached before the push because
     * updateAppWidget replaces the whole view. Any exception is logged so that one bad instance
     * does not stop the others.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")

            val views = RemoteViews(context.packageName, R.layout.settings_alert_slider1)

            // Apply user's aspect ratio preference
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.LANDSCAPE_2_1
            )

            val currentMode = getCurrentSoundMode(context)
            Log.d(TAG, "Current Sound Mode: ${getSoundModeString(currentMode)}")

            // Reset all to inactive state
            resetToInactiveState(views)

            // Set the active state
            setActiveState(context, views, currentMode)

            // Set onClick for buttons
            setupClickListeners(context, views)

            // A full update, so anything not set on this RemoteViews falls back to the layout XML.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget ID: $appWidgetId", e)
        }
    }

    /**
     * The explicit component makes the broadcast come back to this provider's onReceive, where the
     * action string selects the mode.
     */
    private fun setupButtonClickListener(context: Context, views: RemoteViews, buttonId: Int, action: String, requestCode: Int) {
        val intent = Intent(context, AlertSlider1::class.java).setAction(action)
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(buttonId, pendingIntent)
    }

    private fun setupClickListeners(context: Context, views: RemoteViews) {
        setupButtonClickListener(context, views, R.id.silent_button, ACTION_SET_SILENT, REQUEST_CODE_SILENT)
        setupButtonClickListener(context, views, R.id.vibrate_button, ACTION_SET_VIBRATE, REQUEST_CODE_VIBRATE)
        setupButtonClickListener(context, views, R.id.general_button, ACTION_SET_GENERAL, REQUEST_CODE_GENERAL)
    }

    /**
     * The ringer mode is shared by the whole device, so after a change every placed instance of
     * this widget is redrawn, not only the one that was tapped. With no instances, nothing
     * happens.
     */
    private fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val thisWidget = ComponentName(context, AlertSlider1::class.java)
        val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
        if (allWidgetIds.isNotEmpty()) {
            Log.d(TAG, "Updating ${allWidgetIds.size} widgets after mode change")
            onUpdate(context, appWidgetManager, allWidgetIds)
        }
    }

    /**
     * The super call runs the standard AppWidgetProvider dispatch first. The custom tap actions
     * are handled afterwards.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        val action = intent.action
        Log.d(TAG, "Received action: $action")

        when (action) {
            ACTION_SET_SILENT -> {
                Log.d(TAG, "Setting Silent Mode")
                // Redrawing right after the set lets the highlighted position follow the mode
                // reported by the audio service, even when setting it failed or a permission
                // screen opened.
                setSoundMode(context, AudioManager.RINGER_MODE_SILENT)
                updateAllWidgets(context)
            }
            ACTION_SET_VIBRATE -> {
                Log.d(TAG, "Setting Vibrate Mode")
                setSoundMode(context, AudioManager.RINGER_MODE_VIBRATE)
                updateAllWidgets(context)
            }
            ACTION_SET_GENERAL -> {
                Log.d(TAG, "Setting General Mode")
                setSoundMode(context, AudioManager.RINGER_MODE_NORMAL)
                updateAllWidgets(context)
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Received widget update request")
                // A null or empty id array is ignored, so an update broadcast without ids redraws
                // nothing here.
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        }
    }

    /**
     * Pending ratio changes are applied to these ids before any instance is rebuilt. This lets
     * updateWidget read the new preference.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widget(s)")

        // Apply any pending aspect ratio changes
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Update each widget
        for (appWidgetId in appWidgetIds) {
            // Each instance is rebuilt on its own with the same current mode read per call.
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Runs when the first instance of this provider is placed.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting connectivity monitor service")

        // Start the connectivity monitor service
        try {
            // A service started this way must call startForeground shortly after starting, or the
            // system stops it. The exception is caught so that placing a widget never crashes the
            // receiver.
            context.startForegroundService(Intent(context, ConnectivityMonitorService::class.java))
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting connectivity monitor service", e)
        }
    }

    override fun onDisabled(context: Context) {
        // Called when the last widget is removed
        Log.d(TAG, "Last widget instance disabled")
        super.onDisabled(context)
    }

    /**
     * Fires when an instance's options change, for example after a resize. The widget is redrawn
     * so the aspect-ratio handling sees the new options.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId")
        // Update the widget when options change
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Removes the stored ratio preferences only for the deleted instances. Instances that remain
     * keep theirs.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Clean up preferences when widgets are deleted
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
}
