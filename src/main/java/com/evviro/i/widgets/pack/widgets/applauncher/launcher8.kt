/*
 * Draws one launcher widget whose face is a saved emoji or a drawable resolved by name and whose
 * tap opens the chosen app. The companion wraps AppLauncherHelper, adding launcher8's PREFS_NAME
 * to each read and write, and prefsName gives the base class the same name.
 * onUpdateConfiguredWidget checks shouldUseEmoji, loads the emoji or icon name for that widget id
 * and passes it to a private setup method. Each setup shows one of the two views, hides the other,
 * and finishes with setupAppLaunchIntent.
 */
package com.evviro.i.widgets.pack.widgets.applauncher

import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R

class launcher8 : BaseAppLauncherWidget() {
    
    companion object {
        /**
         * Every helper call and prefsName use this name, which is unique to launcher8, so its
         * settings stay separate from the other launcher classes.
         */
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.applauncher.launcher8"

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
     * The setup methods require the app_launcher_text and app_launcher_icon views in this layout.
     */
    override val layoutId: Int = R.layout.widget_app_launcher_8
    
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
        // With GONE, the icon is removed from the layout instead of leaving an empty gap.
        views.setViewVisibility(R.id.app_launcher_icon, android.view.View.GONE)
        // This path has no fallback, unlike the icon lookup below.
        views.setTextViewText(R.id.app_launcher_text, selectedEmoji)
        // Set up app launching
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
        // Hiding the text with GONE lets the icon fill its space.
        views.setViewVisibility(R.id.app_launcher_icon, android.view.View.VISIBLE)
        
        // Size custom icons like regular emoji
        val iconSize = context.resources.getDimensionPixelSize(R.dimen.widget_icon_size)
        // Each setter is called by name on the ImageView when the views are applied, and all four
        // get the same pixel value, for example 96 from 48dp at density 2.0.
        views.setInt(R.id.app_launcher_icon, "setMaxWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMaxHeight", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumHeight", iconSize)
        
        // Map icon resource name to drawable resource ID
        val iconResId = try {
            // The lookup covers only this app's drawables, and an unknown name returns 0.
            context.resources.getIdentifier(iconResName, "drawable", context.packageName)
        } catch (e: Exception) {
            R.drawable.ic_launcher_foreground // Fallback to default
        }
        // Example: a stale icon name gives 0, so the default foreground drawable is shown.
        val finalIconId = if (iconResId == 0) R.drawable.ic_launcher_foreground else iconResId
        views.setImageViewResource(R.id.app_launcher_icon, finalIconId)
        
        // Set up app launching
        setupAppLaunchIntent(context, views, appInfo, appWidgetId)
    }
    
    override fun onUpdateConfiguredWidget(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo
    ) {
        // Emoji mode is chosen only when the saved flag is true. Otherwise the icon path runs, and
        // both paths attach the launch intent.
        if (shouldUseEmoji(context, appWidgetId)) {
            val selectedEmoji = loadEmojiPref(context, appWidgetId)
            setupWithEmoji(context, views, appInfo, selectedEmoji, appWidgetId)
        } else {
            val iconResName = loadCustomIconPref(context, appWidgetId)
            setupWithCustomIcon(context, views, appInfo, iconResName, appWidgetId)
        }
    }
}
