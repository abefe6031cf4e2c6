/*
 * Renders a configured app-launcher widget in one of two modes picked per widget id from stored
 * preferences: an emoji shown as text, or a drawable found by resource name.
 * onUpdateConfiguredWidget reads the mode flag and the one matching value, then calls
 * setupWithEmoji or setupWithCustomIcon. Both end by calling setupAppLaunchIntent with the same
 * app info and widget id. The companion object wraps AppLauncherHelper with this class's store
 * name, so preferences can be used without an instance.
 */
package com.evviro.i.widgets.pack.widgets.applauncher

import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R

class launcher3 : BaseAppLauncherWidget() {

    /**
     * Same value as the companion's PREFS_NAME, so instance reads and companion writes share one
     * preference store.
     */
    override val prefsName: String = PREFS_NAME
    override val layoutId: Int = R.layout.widget_app_launcher_3

    override fun onUpdateConfiguredWidget(
        context: Context,
        views: RemoteViews,
        widgetId: Int,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo
    ) {
        // Only the value for the selected mode is loaded; the other remains stored but unused for
        // this update.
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
        // Setting both views explicitly keeps the result independent of the layout's defaults;
        // GONE removes the icon from the layout space.
        views.setViewVisibility(R.id.app_launcher_text, android.view.View.VISIBLE)
        views.setViewVisibility(R.id.app_launcher_icon, android.view.View.GONE)
        views.setTextViewText(R.id.app_launcher_text, emoji)

        // Both modes make this same call with this widget's id, so the click setup does not depend
        // on the chosen mode.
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

        // getDimensionPixelSize returns whole pixels for the screen density; for example, 48dp at
        // density 2.0 becomes 96.
        val iconSize = context.resources.getDimensionPixelSize(R.dimen.widget_icon_size)
        // All four limits get iconSize, holding the ImageView to one square pixel size.
        views.setInt(R.id.app_launcher_icon, "setMaxWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMaxHeight", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumHeight", iconSize)

        // getIdentifier returns 0 when no drawable of that name exists in this package; an
        // exception goes to the catch and yields the default drawable.
        val resId = try {
            context.resources.getIdentifier(
                customIconResName,
                "drawable",
                context.packageName
            )
        } catch (_: Exception) {
            R.drawable.ic_launcher_foreground
        }
        // The 0 check catches an unknown name, so a missing or renamed icon falls back to
        // ic_launcher_foreground instead of showing nothing.
        views.setImageViewResource(R.id.app_launcher_icon, if (resId != 0) resId else R.drawable.ic_launcher_foreground)

        setupAppLaunchIntent(context, views, appInfo, widgetId)
    }

    companion object {
        /**
         * Each launcher class passes its own store name to AppLauncherHelper; this one differs
         * from those of launcher1, launcher2 and launcher4.
         */
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.applauncher.launcher3"

        /**
         * The wrappers bind PREFS_NAME, so callers without a widget instance reach the same store
         * that onUpdateConfiguredWidget reads.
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
