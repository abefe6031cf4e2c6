/*
 * An app widget that shows the phone's ringer mode as three slots (silent, vibrate, normal) and
 * switches the mode when a slot is tapped. Each render builds a fresh RemoteViews, shrinks all
 * three slots to dots, then enlarges and tints the slot that matches AudioManager.ringerMode, and
 * attaches one broadcast PendingIntent per slot. Taps come back through onReceive, which calls
 * setSoundMode and then re-renders every instance through updateAllWidgets, onUpdate and
 * updateWidget. Silent mode is gated on Do Not Disturb access, and failures fall back to the
 * volume panel, then to sound settings. Ratio settings from WidgetRatioPreferences are applied
 * before rendering and removed when instances are deleted.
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
import android.util.TypedValue
import android.widget.RemoteViews
import android.widget.Toast
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.services.ConnectivityMonitorService
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * Holds no instance state; every render reads the ringer mode again, so the display follows the
 * system after each broadcast.
 */
class AlertSlider2 : AppWidgetProvider() {
    companion object {
        private const val TAG = "WidgetSoundThreeState2"

        /**
         * onReceive matches these strings to route taps, so they must differ from each other and
         * from ACTION_APPWIDGET_UPDATE.
         */
        private const val ACTION_SET_SILENT = "com.evviro.i.widgets.pack.ACTION_SET_SILENT_V2"
        private const val ACTION_SET_VIBRATE = "com.evviro.i.widgets.pack.ACTION_SET_VIBRATE_V2"
        private const val ACTION_SET_GENERAL = "com.evviro.i.widgets.pack.ACTION_SET_GENERAL_V2"

        /**
         * setupClickListeners pairs each request code with its own action and button.
         */
        private const val REQUEST_CODE_SILENT = 11
        private const val REQUEST_CODE_VIBRATE = 12
        private const val REQUEST_CODE_GENERAL = 13

        /**
         * Sizes are in dp. An inactive slot is a 15dp dot with 5dp padding. An active slot grows
         * to 50dp with 15dp padding, which leaves 50 - 2*15 = 20dp for the icon.
         */
        private const val INACTIVE_DOT_SIZE_DP = 15
        private const val INACTIVE_DOT_PADDING_DP = 5
        private const val ACTIVE_BACKGROUND_SIZE_DP = 50
        private const val ACTIVE_ICON_PADDING_DP = 15
    }

    /**
     * Check if we can access DND settings
     */
    private fun canSetSilentMode(context: Context): Boolean {
        // This is true only once the user has granted this app Do Not Disturb access. setSoundMode
        // checks it before it tries silent mode.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return nm.isNotificationPolicyAccessGranted
    }

    /**
     * Get current sound mode
     */
    private fun getCurrentSoundMode(context: Context): Int = try {
        // If this throws, the widget shows General and the render goes on.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.ringerMode
    } catch (e: Exception) {
        Log.e(TAG, "Error getting sound mode", e)
        AudioManager.RINGER_MODE_NORMAL
    }

    /**
     * Get sound mode string
     */
    private fun getSoundModeString(mode: Int): String = when (mode) {
        // The label is used only in toasts and logs.
        AudioManager.RINGER_MODE_SILENT -> "Silent"
        AudioManager.RINGER_MODE_VIBRATE -> "Vibrate"
        AudioManager.RINGER_MODE_NORMAL -> "General"
        else -> "Unknown($mode)"
    }

    /**
     * Handle sound mode change failure by showing volume panel or settings
     */
    private fun handleSoundModeFailure(context: Context) {
        // Two fallbacks are tried in turn. If startActivity throws for the volume panel, the sound
        // settings screen is tried next. If that also fails, the user sees only an error toast.
        try {
            // Try to open volume control panel
            Log.d(TAG, "Trying Volume panel as fallback")
            val intent = Intent(Settings.Panel.ACTION_VOLUME).apply {
                // FLAG_ACTIVITY_NEW_TASK is needed because the context here comes from a broadcast
                // receiver, not from an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Toast.makeText(context, "Adjust sound settings", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open volume panel", e)
            // Fallback to sound settings
            try {
                val intent = Intent(Settings.ACTION_SOUND_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                Log.d(TAG, "Opening Sound settings as fallback")
                Toast.makeText(context, "Opening Sound settings", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to open sound settings", e)
                Toast.makeText(context, "Failed to change sound mode", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Request DND permission from user
     */
    private fun requestDndPermission(context: Context) {
        // If the access screen can't be opened, the code drops into handleSoundModeFailure so the
        // user still reaches some sound control.
        try {
            Log.d(TAG, "Opening DND settings to request permission")
            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            Toast.makeText(context, "Please grant Do Not Disturb access to enable Silent mode", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open DND settings", e)
            handleSoundModeFailure(context)
        }
    }

    /**
     * Reset all containers to inactive state
     */
    private fun resetToInactiveState(views: RemoteViews) {
        // This sets the baseline that setActiveState later overrides for one slot. It must run
        // first, or the dot settings would overwrite the active slot.
        views.apply {
            setInt(R.id.silent_icon_container, "setBackgroundResource", R.drawable.ic_dot_light)
            setInt(R.id.vibrate_icon_container, "setBackgroundResource", R.drawable.ic_dot_light)
            setInt(R.id.general_icon_container, "setBackgroundResource", R.drawable.ic_dot_light)

            // Icons are hidden here, so only the active slot shows one.
            setViewVisibility(R.id.silent_icon, android.view.View.GONE)
            setViewVisibility(R.id.vibrate_icon, android.view.View.GONE)
            setViewVisibility(R.id.general_icon, android.view.View.GONE)

            setContainerSize(views, R.id.silent_icon_container, INACTIVE_DOT_SIZE_DP)
            setContainerSize(views, R.id.vibrate_icon_container, INACTIVE_DOT_SIZE_DP)
            setContainerSize(views, R.id.general_icon_container, INACTIVE_DOT_SIZE_DP)

            setContainerPadding(views, R.id.silent_icon_container, INACTIVE_DOT_PADDING_DP)
            setContainerPadding(views, R.id.vibrate_icon_container, INACTIVE_DOT_PADDING_DP)
            setContainerPadding(views, R.id.general_icon_container, INACTIVE_DOT_PADDING_DP)
        }
    }

    /**
     * Set state dynamically
     */
    private fun setActiveState(context: Context, views: RemoteViews, mode: Int) {
        // A mode other than these three matches no branch, so all three slots stay as dots.
        when (mode) {
            AudioManager.RINGER_MODE_SILENT -> {
                Log.d(TAG, "Setting Silent state to active")
                setActiveContainer(
                    context = context,
                    views = views,
                    containerId = R.id.silent_icon_container,
                    iconId = R.id.silent_icon,
                    bgResId = R.drawable.widget_background_small_corners_on,
                    iconResId = R.drawable.ic_silent,
                    useWhiteTint = true
                )
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                Log.d(TAG, "Setting Vibrate state to active")
                setActiveContainer(
                    context = context,
                    views = views,
                    containerId = R.id.vibrate_icon_container,
                    iconId = R.id.vibrate_icon,
                    bgResId = R.drawable.widget_background_small_corners_on,
                    iconResId = R.drawable.ic_vibrate,
                    useWhiteTint = true
                )
            }
            AudioManager.RINGER_MODE_NORMAL -> {
                Log.d(TAG, "Setting General state to active")
                // Normal mode uses the plain background and the widget_text tint instead of the
                // "on" background and white. This sets it apart from the two muting modes.
                setActiveContainer(
                    context = context,
                    views = views,
                    containerId = R.id.general_icon_container,
                    iconId = R.id.general_icon,
                    bgResId = R.drawable.widget_background_small_corners,
                    iconResId = R.drawable.ic_general,
                    useWhiteTint = false
                )
            }
        }
    }

    /**
     * Set container active
     */
    private fun setActiveContainer(
        context: Context,
        views: RemoteViews,
        containerId: Int,
        iconId: Int,
        bgResId: Int,
        iconResId: Int,
        useWhiteTint: Boolean
    ) {
        views.apply {
            setContainerSize(views, containerId, ACTIVE_BACKGROUND_SIZE_DP)
            setContainerPadding(views, containerId, ACTIVE_ICON_PADDING_DP)
            setInt(containerId, "setBackgroundResource", bgResId)
            setImageViewResource(iconId, iconResId)

            val tint = if (useWhiteTint) {
                context.getColor(R.color.white)
            } else {
                context.getColor(R.color.widget_text)
            }
            // Calls ImageView.setColorFilter(int) on the icon with the resolved color.
            setInt(iconId, "setColorFilter", tint)

            setViewVisibility(iconId, android.view.View.VISIBLE)
        }
    }

    /**
     * Set container size (both width and height)
     */
    private fun setContainerSize(views: RemoteViews, viewId: Int, sizeDp: Int) {
        views.apply {
            // The size is passed in dp units, and RemoteViews converts it. The padding calls
            // instead need pixels. RemoteViews.setViewLayoutWidth and setViewLayoutHeight exist
            // only from API 31.
            setViewLayoutWidth(viewId, sizeDp.toFloat(), TypedValue.COMPLEX_UNIT_DIP)
            setViewLayoutHeight(viewId, sizeDp.toFloat(), TypedValue.COMPLEX_UNIT_DIP)
        }
    }

    /**
     * Set container padding (all sides)
     */
    private fun setContainerPadding(views: RemoteViews, viewId: Int, paddingDp: Int) {
        // The conversion uses the system display metrics and truncates. For example, 15dp at
        // density 2.75 is 41.25, which becomes 41 px.
        val paddingPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            paddingDp.toFloat(),
            android.content.res.Resources.getSystem().displayMetrics
        ).toInt()
        views.setViewPadding(viewId, paddingPx, paddingPx, paddingPx, paddingPx)
    }

    /**
     * Set sound mode with permission handling
     */
    private fun setSoundMode(context: Context, mode: Int) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Only silent mode is checked for access; vibrate and normal go straight to the
            // setter. Any exception from the setter, such as a SecurityException, ends in
            // handleSoundModeFailure.
            if (mode == AudioManager.RINGER_MODE_SILENT && !canSetSilentMode(context)) {
                Log.d(TAG, "DND permission not granted, requesting permission")
                requestDndPermission(context)
            } else {
                // Directly try to set the ringer mode
                audioManager.ringerMode = mode
                val modeStr = getSoundModeString(mode)
                // The toast appears only after the setter returns without throwing.
                Toast.makeText(context, "Sound mode set to $modeStr", Toast.LENGTH_SHORT).show()
                Log.d(TAG, "Sound mode changed to $modeStr")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set sound mode directly", e)
            // Fallback to volume panel
            handleSoundModeFailure(context)
        }
    }

    /**
     * Setup button click listener for a mode selection button
     */
    private fun setupButtonClickListener(
        context: Context,
        views: RemoteViews,
        buttonId: Int,
        action: String,
        requestCode: Int
    ) {
        // An explicit component intent sends the broadcast back to this provider. FLAG_IMMUTABLE
        // fixes the action so the host can't change it.
        val intent = Intent(context, AlertSlider2::class.java).apply {
            this.action = action
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(buttonId, pendingIntent)
    }

    /**
     * Setup all button click listeners
     */
    private fun setupClickListeners(context: Context, views: RemoteViews) {
        setupButtonClickListener(context, views, R.id.silent_button, ACTION_SET_SILENT, REQUEST_CODE_SILENT)
        setupButtonClickListener(context, views, R.id.vibrate_button, ACTION_SET_VIBRATE, REQUEST_CODE_VIBRATE)
        setupButtonClickListener(context, views, R.id.general_button, ACTION_SET_GENERAL, REQUEST_CODE_GENERAL)
    }

    /**
     * Update all widgets of this type
     */
    private fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Every instance is re-rendered, not just the one tapped, because all of them show the
        // same system mode.
        val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, AlertSlider2::class.java))
        if (widgetIds.isNotEmpty()) {
            Log.d(TAG, "Updating ${widgetIds.size} widgets after mode change")
            onUpdate(context, appWidgetManager, widgetIds)
        }
    }

    /**
     * Update a single widget
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            Log.d(TAG, "Updating widget ID: $appWidgetId")

            val views = RemoteViews(context.packageName, R.layout.settings_alert_slider2)

            // In fixed-ratio mode, 1.0f and 2.3f are passed to enforceCustomRatio, and its result
            // is applied as padding on widget_root. Otherwise the root padding is zero.
            if (WidgetRatioPreferences.isFixedRatio(context, appWidgetId)) {
                val targetDimensions = WidgetRatioUtils.enforceCustomRatio(context, appWidgetManager, appWidgetId, 1.0f, 2.3f)
                WidgetRatioUtils.applyRatioPadding(views, R.id.widget_root, targetDimensions)
            } else {
                views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
            }

            val currentMode = getCurrentSoundMode(context)
            Log.d(TAG, "Current Sound Mode: ${getSoundModeString(currentMode)}")

            // The order matters: reset all slots, then mark one slot active.
            resetToInactiveState(views)
            setActiveState(context, views, currentMode)

            // Click intents are attached on every render, because updateAppWidget pushes this
            // whole RemoteViews.
            setupClickListeners(context, views)
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated successfully")
        } catch (e: Exception) {
            // Errors are caught per widget, so one failing instance does not stop the loop in
            // onUpdate.
            Log.e(TAG, "Error updating widget ID: $appWidgetId", e)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widget(s)")

        // Pending ratio settings are applied before the loop, so isFixedRatio in updateWidget
        // already sees them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        Log.d(TAG, "Widget options changed for ID: $appWidgetId",)

        // The widget is re-rendered so its layout and ratio padding follow the new size options.
        updateWidget(context, appWidgetManager, appWidgetId)

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // AppWidgetProvider.onReceive already routes the standard widget broadcasts, including
        // ACTION_APPWIDGET_UPDATE to onUpdate, before the custom when below runs.
        super.onReceive(context, intent)
        Log.d(TAG, "Received action: ${intent.action}")

        when (intent.action) {
            // setSoundMode runs synchronously, then the refresh reads the mode back. If silent
            // mode was refused for lack of access, the widgets show the unchanged mode.
            ACTION_SET_SILENT -> {
                Log.d(TAG, "Setting Silent Mode")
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
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A missing or empty id array is ignored.
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    Log.d(TAG, "Updating ${appWidgetIds.size} widgets from update request")
                    onUpdate(context, AppWidgetManager.getInstance(context)!!, appWidgetIds)
                }
            }
        }
    }

    /**
     * This runs when the first instance is placed. A failure to start the service is logged and
     * does not affect the widget.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "First widget instance enabled, starting connectivity monitor service")
        // startForegroundService can throw, for example when the app is not allowed to start a
        // service at that moment. The error is logged and the widget still works.
        try {
            val serviceIntent = Intent(context, ConnectivityMonitorService::class.java)
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Connectivity monitor service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting connectivity monitor service", e)
        }
    }

    override fun onDisabled(context: Context) {
        Log.d(TAG, "Last widget instance disabled")
        super.onDisabled(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drops the stored ratio settings for the deleted ids so they do not outlive their
        // widgets.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
}
