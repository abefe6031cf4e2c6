/*
 * Sets up one app-launcher widget variant whose per-widget settings live in its own preference
 * store, named by PREFS_NAME. The companion functions and the instance code both pass that same
 * name to AppLauncherHelper, so settings saved through the companion are the ones read back at
 * update time. On each update of a configured widget, onUpdateConfiguredWidget chooses emoji mode
 * or icon mode. Either path fills the shared layout and then attaches the app launch intent.
 */
package com.evviro.i.widgets.pack.widgets.applauncher

import android.content.Context
import android.view.View
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.applauncher.AppLauncherWidgetConfigActivity.AppInfo

class launcher9 : BaseAppLauncherWidget() {

    /**
     * Uses the same constant as the companion wrappers, so instance-side loads and static saves
     * hit one store.
     */
    override val prefsName = PREFS_NAME
    override val layoutId = R.layout.widget_app_launcher_9

    companion object {
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.applauncher.launcher9"

        /**
         * Each wrapper fixes PREFS_NAME, so callers cannot write this widget's settings into
         * another variant's store.
         */
        fun saveAppPref(context: Context, appWidgetId: Int, appInfo: AppInfo) =
            AppLauncherHelper.saveAppPref(context, PREFS_NAME, appWidgetId, appInfo)

        fun loadAppPref(context: Context, appWidgetId: Int): AppInfo? =
            AppLauncherHelper.loadAppPref(context, PREFS_NAME, appWidgetId)

        fun saveCustomIconPref(context: Context, appWidgetId: Int, iconResName: String) =
            AppLauncherHelper.saveCustomIconPref(context, PREFS_NAME, appWidgetId, iconResName)

        fun loadCustomIconPref(context: Context, appWidgetId: Int): String =
            AppLauncherHelper.loadCustomIconPref(context, PREFS_NAME, appWidgetId)

        fun saveEmojiPref(context: Context, appWidgetId: Int, emoji: String) =
            AppLauncherHelper.saveEmojiPref(context, PREFS_NAME, appWidgetId, emoji)

        fun loadEmojiPref(context: Context, appWidgetId: Int): String =
            AppLauncherHelper.loadEmojiPref(context, PREFS_NAME, appWidgetId)

        fun shouldUseEmoji(context: Context, appWidgetId: Int): Boolean =
            AppLauncherHelper.shouldUseEmoji(context, PREFS_NAME, appWidgetId)
    }

    private fun setupWithCustomIcon(
        context: Context,
        views: RemoteViews,
        appInfo: AppInfo,
        iconResName: String?,
        appWidgetId: Int
    ) {
        // Both visibilities are set on each path, so the result doesn't depend on the layout's
        // default state.
        views.setViewVisibility(R.id.app_launcher_text, View.GONE)
        views.setViewVisibility(R.id.app_launcher_icon, View.VISIBLE)

        // Equal min and max in both axes pin the icon to a square of widget_icon_size pixels.
        val iconSize = context.resources.getDimensionPixelSize(R.dimen.widget_icon_size)
        views.setInt(R.id.app_launcher_icon, "setMaxWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMaxHeight", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumHeight", iconSize)

        // A name that matches no drawable, such as an empty or unknown string, yields 0 here, and
        // the next line maps 0 to ic_launcher_foreground, so both failure routes end on the same
        // fallback.
        val resId = try {
            context.resources.getIdentifier(iconResName, "drawable", context.packageName)
        } catch (e: Exception) {
            R.drawable.ic_launcher_foreground
        }
        views.setImageViewResource(R.id.app_launcher_icon, if (resId != 0) resId else R.drawable.ic_launcher_foreground)

        // The tap target is attached in both modes, so the widget launches the app whatever it
        // shows.
        setupAppLaunchIntent(context, views, appInfo, appWidgetId)
    }

    private fun setupWithEmoji(
        context: Context,
        views: RemoteViews,
        appInfo: AppInfo,
        emoji: String,
        appWidgetId: Int
    ) {
        // This is the inverse of the icon path: the text view is shown and holds the emoji, and
        // the icon view is hidden.
        views.setViewVisibility(R.id.app_launcher_text, View.VISIBLE)
        views.setViewVisibility(R.id.app_launcher_icon, View.GONE)
        views.setTextViewText(R.id.app_launcher_text, emoji)

        setupAppLaunchIntent(context, views, appInfo, appWidgetId)
    }

    override fun onUpdateConfiguredWidget(context: Context, views: RemoteViews, appWidgetId: Int, appInfo: AppInfo) {
        // Emoji mode wins whenever the flag is set; otherwise the stored icon name is used even if
        // none was saved, and that case falls through to the drawable fallback.
        if (AppLauncherHelper.shouldUseEmoji(context, prefsName, appWidgetId)) {
            val emoji = AppLauncherHelper.loadEmojiPref(context, prefsName, appWidgetId)
            setupWithEmoji(context, views, appInfo, emoji, appWidgetId)
        } else {
            val customIcon = AppLauncherHelper.loadCustomIconPref(context, prefsName, appWidgetId)
            setupWithCustomIcon(context, views, appInfo, customIcon, appWidgetId)
        }
    }
}
