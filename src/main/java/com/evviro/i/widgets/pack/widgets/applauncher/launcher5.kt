/*
 * Draws one home-screen launcher widget whose face is either an emoji string or a bundled
 * drawable, and whose tap opens the configured app. The companion object passes every preference
 * read and write to AppLauncherHelper under this class's PREFS_NAME, and prefsName gives
 * BaseAppLauncherWidget that same name. onUpdateConfiguredWidget asks shouldUseEmoji which mode
 * was saved, loads the matching emoji or icon name, and hands it to one of the two private setup
 * methods. Each setup shows one view, hides the other, then calls setupAppLaunchIntent with the
 * same appInfo.
 */
package com.evviro.i.widgets.pack.widgets.applauncher

import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R

class launcher5 : BaseAppLauncherWidget() {
    
    companion object {
        /**
         * Each launcher class hands the helper its own name, so launcher5 entries are looked up
         * apart from those of the other launcher classes.
         */
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.applauncher.launcher5"

        // Preference helpers delegating to AppLauncherHelper with this widget's prefs name
        fun loadAppPref(context: Context, appWidgetId: Int): AppLauncherWidgetConfigActivity.AppInfo? =
            AppLauncherHelper.loadAppPref(context, PREFS_NAME, appWidgetId)

        fun saveCustomIconPref(context: Context, appWidgetId: Int, iconResName: String) =
            AppLauncherHelper.saveCustomIconPref(context, PREFS_NAME, appWidgetId, iconResName)

        fun loadCustomIconPref(context: Context, appWidgetId: Int): String =
            AppLauncherHelper.loadCustomIconPref(context, PREFS_NAME, appWidgetId)

        fun saveEmojiPref(context: Context, appWidgetId: Int, emoji: String) =
            AppLauncherHelper.saveEmojiPref(context, PREFS_NAME, appWidgetId, emoji)

        fun loadEmojiPref(context: Context, appWidgetId: Int): String =
            AppLauncherHelper.loadEmojiPref(context, PREFS_NAME, appWidgetId)

        fun saveAppPref(context: Context, appWidgetId: Int, appInfo: AppLauncherWidgetConfigActivity.AppInfo) =
            AppLauncherHelper.saveAppPref(context, PREFS_NAME, appWidgetId, appInfo)

        fun shouldUseEmoji(context: Context, appWidgetId: Int): Boolean =
            AppLauncherHelper.shouldUseEmoji(context, PREFS_NAME, appWidgetId)
    }
    
    override val prefsName: String = PREFS_NAME
    /**
     * The setup methods address app_launcher_text and app_launcher_icon, so this layout must
     * contain both views.
     */
    override val layoutId: Int = R.layout.widget_app_launcher_5
    
    // Setup emoji-only mode
    private fun setupWithEmoji(
        context: Context,
        views: RemoteViews,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo,
        selectedEmoji: String,
        appWidgetId: Int
    ) {
        // Set emoji text visible and icon hidden
        views.setViewVisibility(R.id.app_launcher_text, android.view.View.VISIBLE)
        // GONE rather than INVISIBLE, so the hidden icon takes no layout space.
        views.setViewVisibility(R.id.app_launcher_icon, android.view.View.GONE)
        
        // The emoji is shown exactly as loaded, with no fallback.
        views.setTextViewText(R.id.app_launcher_text, selectedEmoji)
        
        // Set up the click intent
        setupAppLaunchIntent(context, views, appInfo, appWidgetId)
    }
    
    // Setup widget with custom icon
    private fun setupWithCustomIcon(
        context: Context,
        views: RemoteViews,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo,
        iconResName: String,
        appWidgetId: Int
    ) {
        // Hide text and show icon
        views.setViewVisibility(R.id.app_launcher_text, android.view.View.GONE)
        views.setViewVisibility(R.id.app_launcher_icon, android.view.View.VISIBLE)
        
        // Size custom icons like regular emoji
        val iconSize = context.resources.getDimensionPixelSize(R.dimen.widget_icon_size)
        // getDimensionPixelSize turns the dimen into whole pixels for the screen density, for
        // example 48dp at density 2.0 gives 96. That one value becomes the minimum and the maximum
        // for both width and height.
        views.setInt(R.id.app_launcher_icon, "setMaxWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMaxHeight", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumHeight", iconSize)
        
        // Map icon resource name to drawable resource ID
        val iconResId = try {
            // getIdentifier searches only this app's package and returns 0 when no drawable has
            // the given name.
            context.resources.getIdentifier(iconResName, "drawable", context.packageName)
        } catch (e: Exception) {
            R.drawable.ic_launcher_foreground // Fallback to default
        }
        // Example: a saved name with no matching drawable gives 0 here, so ic_launcher_foreground
        // is shown instead.
        val finalIconId = if (iconResId == 0) R.drawable.ic_launcher_foreground else iconResId
        views.setImageViewResource(R.id.app_launcher_icon, finalIconId)
        
        // Set up the click intent
        setupAppLaunchIntent(context, views, appInfo, appWidgetId)
    }
    
    override fun onUpdateConfiguredWidget(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo
    ) {
        // Both branches end in setupAppLaunchIntent, so a tap launches the app in either mode.
        if (shouldUseEmoji(context, appWidgetId)) {
            val selectedEmoji = loadEmojiPref(context, appWidgetId)
            setupWithEmoji(context, views, appInfo, selectedEmoji, appWidgetId)
        } else {
            val iconResName = loadCustomIconPref(context, appWidgetId)
            setupWithCustomIcon(context, views, appInfo, iconResName, appWidgetId)
        }
    }
}
