/*
 * Shows a home-screen widget that launches a configured app from a face made of either an emoji or
 * a drawable chosen by name. Its companion functions route each setting read or write to
 * AppLauncherHelper with the PREFS_NAME below, and prefsName gives BaseAppLauncherWidget that same
 * name. onUpdateConfiguredWidget reads the emoji flag, loads the emoji or the icon name, and calls
 * the matching private setup method. Each setup sets one view VISIBLE and the other GONE, then
 * calls setupAppLaunchIntent so the tap target is set in both modes.
 */
package com.evviro.i.widgets.pack.widgets.applauncher

import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R

class launcher7 : BaseAppLauncherWidget() {
    
    companion object {
        /**
         * This prefs name is unique to launcher7, so its lookups never share entries with
         * launcher5, launcher6 or launcher8.
         */
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.applauncher.launcher7"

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
     * This layout must define app_launcher_text and app_launcher_icon, the two views this class
     * switches between.
     */
    override val layoutId: Int = R.layout.widget_app_launcher_7
    
    // Setup emoji-only mode
    private fun setupWithEmoji(
        context: Context,
        views: RemoteViews,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo,
        selectedEmoji: String,
        appWidgetId: Int
    ) {
        // Show text (emoji) and hide icon
        views.setViewVisibility(R.id.app_launcher_text, android.view.View.VISIBLE)
        // The icon is made GONE rather than INVISIBLE, so it takes no space.
        views.setViewVisibility(R.id.app_launcher_icon, android.view.View.GONE)
        
        // Set emoji text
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
        // Making the text GONE gives its layout space to the icon.
        views.setViewVisibility(R.id.app_launcher_icon, android.view.View.VISIBLE)
        
        // Size custom icons like regular emoji
        val iconSize = context.resources.getDimensionPixelSize(R.dimen.widget_icon_size)
        // One pixel size sets the minimum and maximum width and height. For example, 48dp on a
        // density-2.0 screen gives 96 for all four.
        views.setInt(R.id.app_launcher_icon, "setMaxWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMaxHeight", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumHeight", iconSize)
        
        // Map icon resource name to drawable resource ID
        val iconResId = try {
            // getIdentifier resolves a drawable by name in this app's package and returns 0 when
            // nothing matches.
            context.resources.getIdentifier(iconResName, "drawable", context.packageName)
        } catch (e: Exception) {
            R.drawable.ic_launcher_foreground // Fallback to default
        }
        // A 0 from the lookup falls back to ic_launcher_foreground, the same drawable the catch
        // branch uses.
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
        // The saved mode chooses the branch, and both branches reuse the same appInfo for the
        // click intent.
        if (shouldUseEmoji(context, appWidgetId)) {
            val selectedEmoji = loadEmojiPref(context, appWidgetId)
            setupWithEmoji(context, views, appInfo, selectedEmoji, appWidgetId)
        } else {
            val iconResName = loadCustomIconPref(context, appWidgetId)
            setupWithCustomIcon(context, views, appInfo, iconResName, appWidgetId)
        }
    }
}
