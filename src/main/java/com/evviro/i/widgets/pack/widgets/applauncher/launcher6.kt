/*
 * Draws a launcher widget that shows either a saved emoji or a named drawable and opens the chosen
 * app when tapped. The companion functions are thin wrappers that add this class's PREFS_NAME to
 * each AppLauncherHelper call, so code holding only a widget id can read or write its settings.
 * prefsName passes that name to BaseAppLauncherWidget. On update, onUpdateConfiguredWidget picks
 * emoji or icon mode from the saved flag, and the chosen setup method toggles the two views, fills
 * the visible one and attaches the launch intent.
 */
package com.evviro.i.widgets.pack.widgets.applauncher

import android.content.Context
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R

class launcher6 : BaseAppLauncherWidget() {
    
    companion object {
        /**
         * This name is unique to launcher6, which keeps its saved settings apart from the other
         * launcher classes for the same widget id.
         */
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.applauncher.launcher6"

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
     * Must hold the app_launcher_text and app_launcher_icon views that the setup methods change.
     */
    override val layoutId: Int = R.layout.widget_app_launcher_6
    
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
        // GONE collapses the icon so the text can use its space.
        views.setViewVisibility(R.id.app_launcher_icon, android.view.View.GONE)
        
        // No default is applied, so whatever loadEmojiPref returned appears on the widget.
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
        // The text view is collapsed with GONE, leaving the layout space to the icon.
        views.setViewVisibility(R.id.app_launcher_icon, android.view.View.VISIBLE)
        
        // Size custom icons like regular emoji
        val iconSize = context.resources.getDimensionPixelSize(R.dimen.widget_icon_size)
        // RemoteViews calls these ImageView setters by name when the views are applied. Min and
        // max share one pixel value, for example 96 from 48dp at density 2.0.
        views.setInt(R.id.app_launcher_icon, "setMaxWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMaxHeight", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumWidth", iconSize)
        views.setInt(R.id.app_launcher_icon, "setMinimumHeight", iconSize)
        
        // Map icon resource name to drawable resource ID
        val iconResId = try {
            // A name with no drawable in this package yields 0 rather than an exception.
            context.resources.getIdentifier(iconResName, "drawable", context.packageName)
        } catch (e: Exception) {
            R.drawable.ic_launcher_foreground // Fallback to default
        }
        // Both a failed lookup (0) and a thrown error end in ic_launcher_foreground, so the image
        // view always gets a resource.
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
        // The flag picks the branch, and appInfo reaches setupAppLaunchIntent in both branches.
        if (shouldUseEmoji(context, appWidgetId)) {
            val selectedEmoji = loadEmojiPref(context, appWidgetId)
            setupWithEmoji(context, views, appInfo, selectedEmoji, appWidgetId)
        } else {
            val iconResName = loadCustomIconPref(context, appWidgetId)
            setupWithCustomIcon(context, views, appInfo, iconResName, appWidgetId)
        }
    }
}
