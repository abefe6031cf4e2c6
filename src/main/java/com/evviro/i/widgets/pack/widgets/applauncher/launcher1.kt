/*
 * Renders a configured app-launcher widget in one of two modes, chosen per widget id from stored
 * preferences: an emoji shown as text, or a drawable looked up by resource name.
 * onUpdateConfiguredWidget reads the mode flag and the one matching value, then hands off to
 * setupWithEmoji or setupWithCustomIcon. Both paths end by calling setupAppLaunchIntent with the
 * same app info and widget id. The companion object wraps AppLauncherHelper with this class's
 * store name, so preferences can be read and written without an instance.
 */
package com.evviro.i.widgets.pack.widgets.applauncher

import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R

class launcher1 : BaseAppLauncherWidget() {

    /**
     * Same value as the companion's PREFS_NAME, so instance reads here and companion writes
     * elsewhere go to one preference store.
     */
    override val prefsName: String = PREFS_NAME
    override val layoutId: Int = R.layout.widget_app_launcher_1

    override fun onUpdateConfiguredWidget(
        context: Context,
        views: RemoteViews,
        widgetId: Int,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo
    ) {
        // Only the value for the chosen mode is loaded per update; the other stays stored but
        // unread.
        if (AppLauncherHelper.shouldUseEmoji(context, prefsName, widgetId)) {
            val emoji = AppLauncherHelper.loadEmojiPref(context, prefsName, widgetId)
            setupWithEmoji(context, views, appInfo, emoji, widgetId)
        } else {
            val customIconResName = AppLauncherHelper.loadCustomIconPref(context, prefsName, widgetId)
            setupWithCustomIcon(context, views, appInfo, customIconResName, widgetId)
        }
    }

    private fun setupWithEmoji(
        context: Context,
        views: RemoteViews,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo,
        emoji: String,
        widgetId: Int
    ) {
        // Both visibilities are set explicitly so the result does not depend on the layout's
        // defaults; GONE also drops the hidden icon from the layout space.
        views.setViewVisibility(R.id.app_launcher_text, android.view.View.VISIBLE)
        views.setViewVisibility(R.id.app_launcher_icon, android.view.View.GONE)
        views.setTextViewText(R.id.app_launcher_text, emoji)

        // Both modes make this same call with this widget's id, so the click setup does not depend
        // on which mode is shown.
        setupAppLaunchIntent(context, views, appInfo, widgetId)
    }

    private fun setupWithCustomIcon(
        context: Context,
        views: RemoteViews,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo,
        customIconResName: String,
        widgetId: Int
    ) {
        views.setViewVisibility(R.id.app_launcher_text, android.view.View.GONE)
        views.setViewVisibility(R.id.app_launcher_icon, android.view.View.VISIBLE)

        // getDimensionPixelSize converts the dimension to whole pixels for the screen density; for
        // example, a 48dp value at density 2.0 gives 96.
        val iconSize = context.resources.getDimensionPixelSize(R.dimen.widget_icon_size)
        // Max and minimum width and height all get iconSize, pinning the ImageView to one square
        // pixel size.
        views.setInt(R.id.app_launcher_icon, "setMaxWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMaxHeight", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumHeight", iconSize)

        // getIdentifier returns 0 when no drawable of that name exists in this package; a thrown
        // exception instead goes to the catch, which yields the default drawable directly.
        val resId = try {
            context.resources.getIdentifier(
                customIconResName,
                "drawable",
                context.packageName
            )
        } catch (_: Exception) {
            R.drawable.ic_launcher_foreground
        }
        // The 0 check covers an unknown name, so a missing or renamed icon shows
        // ic_launcher_foreground rather than an empty view.
        views.setImageViewResource(R.id.app_launcher_icon, if (resId != 0) resId else R.drawable.ic_launcher_foreground)

        setupAppLaunchIntent(context, views, appInfo, widgetId)
    }

    companion object {
        /**
         * Each launcher class passes its own store name to AppLauncherHelper; this string differs
         * from the ones in launcher2, launcher3 and launcher4.
         */
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.applauncher.launcher1"

        /**
         * These wrappers bind PREFS_NAME, so code with no widget instance uses the same store that
         * onUpdateConfiguredWidget reads.
         */
        fun saveAppPref(context: Context, widgetId: Int, appInfo: AppLauncherWidgetConfigActivity.AppInfo) {
            AppLauncherHelper.saveAppPref(context, PREFS_NAME, widgetId, appInfo)
        }

        fun loadAppPref(context: Context, widgetId: Int): AppLauncherWidgetConfigActivity.AppInfo? {
            return AppLauncherHelper.loadAppPref(context, PREFS_NAME, widgetId)
        }

        fun saveEmojiPref(context: Context, widgetId: Int, emoji: String) {
            AppLauncherHelper.saveEmojiPref(context, PREFS_NAME, widgetId, emoji)
        }

        fun loadEmojiPref(context: Context, widgetId: Int): String {
            return AppLauncherHelper.loadEmojiPref(context, PREFS_NAME, widgetId)
        }

        fun saveCustomIconPref(context: Context, widgetId: Int, iconResName: String) {
            AppLauncherHelper.saveCustomIconPref(context, PREFS_NAME, widgetId, iconResName)
        }

        fun loadCustomIconPref(context: Context, widgetId: Int): String {
            return AppLauncherHelper.loadCustomIconPref(context, PREFS_NAME, widgetId)
        }

        fun shouldUseEmoji(context: Context, widgetId: Int): Boolean {
            return AppLauncherHelper.shouldUseEmoji(context, PREFS_NAME, widgetId)
        }
    }
}
