package com.evviro.i.widgets.pack.widgets.applauncher

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

/**
 * Per-widget storage of the launcher widgets. Each launcher class passes its own preferences file
 * name, and every key carries the widget id.
 */
object AppLauncherHelper {
    private const val TAG = "AppLauncherHelper"

    private const val KEY_APP_NAME = "app_name_"
    private const val KEY_PACKAGE_NAME = "package_name_"
    private const val KEY_EMOJI = "emoji_"
    private const val KEY_CUSTOM_ICON = "custom_icon_"
    private const val KEY_CUSTOM_TEXT = "custom_text_"
    private const val KEY_USE_EMOJI = "use_emoji_"

    private const val DEFAULT_EMOJI = "\ud83d\ude80"
    private const val DEFAULT_CUSTOM_ICON = "ic_launcher_icon_default"

    private fun prefs(context: Context, prefsName: String) =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Only the name and package are stored; the icon is read again from PackageManager on load.
     */
    fun saveAppPref(context: Context, prefsName: String, widgetId: Int, appInfo: AppLauncherWidgetConfigActivity.AppInfo) {
        prefs(context, prefsName).edit()
            .putString("$KEY_APP_NAME$widgetId", appInfo.appName)
            .putString("$KEY_PACKAGE_NAME$widgetId", appInfo.packageName)
            .apply()
    }

    /**
     * Null when no app is saved for the widget or the saved one is no longer installed.
     */
    fun loadAppPref(context: Context, prefsName: String, widgetId: Int): AppLauncherWidgetConfigActivity.AppInfo? {
        val prefs = prefs(context, prefsName)
        val packageName = prefs.getString("$KEY_PACKAGE_NAME$widgetId", null) ?: return null
        val appName = prefs.getString("$KEY_APP_NAME$widgetId", packageName) ?: packageName
        return try {
            val icon = context.packageManager.getApplicationIcon(packageName)
            AppLauncherWidgetConfigActivity.AppInfo(appName, packageName, icon, true)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d(TAG, "App no longer installed: $packageName")
            null
        }
    }

    /**
     * Choosing an emoji also switches the widget to emoji mode.
     */
    fun saveEmojiPref(context: Context, prefsName: String, widgetId: Int, emoji: String) {
        prefs(context, prefsName).edit()
            .putString("$KEY_EMOJI$widgetId", emoji)
            .putBoolean("$KEY_USE_EMOJI$widgetId", true)
            .apply()
    }

    fun loadEmojiPref(context: Context, prefsName: String, widgetId: Int): String =
        prefs(context, prefsName).getString("$KEY_EMOJI$widgetId", DEFAULT_EMOJI) ?: DEFAULT_EMOJI

    /**
     * Choosing an icon (a drawable name) switches the widget to icon mode.
     */
    fun saveCustomIconPref(context: Context, prefsName: String, widgetId: Int, iconResName: String) {
        prefs(context, prefsName).edit()
            .putString("$KEY_CUSTOM_ICON$widgetId", iconResName)
            .putBoolean("$KEY_USE_EMOJI$widgetId", false)
            .apply()
    }

    fun loadCustomIconPref(context: Context, prefsName: String, widgetId: Int): String =
        prefs(context, prefsName).getString("$KEY_CUSTOM_ICON$widgetId", DEFAULT_CUSTOM_ICON) ?: DEFAULT_CUSTOM_ICON

    /**
     * launcher2's text mode takes the place of icon mode.
     */
    fun saveCustomTextPref(context: Context, prefsName: String, widgetId: Int, customText: String) {
        prefs(context, prefsName).edit()
            .putString("$KEY_CUSTOM_TEXT$widgetId", customText)
            .putBoolean("$KEY_USE_EMOJI$widgetId", false)
            .apply()
    }

    fun loadCustomTextPref(context: Context, prefsName: String, widgetId: Int): String =
        prefs(context, prefsName).getString("$KEY_CUSTOM_TEXT$widgetId", "") ?: ""

    /**
     * Icon (or launcher2's text) mode until an emoji is saved, as in the config screen.
     */
    fun shouldUseEmoji(context: Context, prefsName: String, widgetId: Int): Boolean =
        prefs(context, prefsName).getBoolean("$KEY_USE_EMOJI$widgetId", false)

    fun deletePrefs(context: Context, prefsName: String, widgetIds: IntArray) {
        val editor = prefs(context, prefsName).edit()
        for (widgetId in widgetIds) {
            listOf(KEY_APP_NAME, KEY_PACKAGE_NAME, KEY_EMOJI, KEY_CUSTOM_ICON, KEY_CUSTOM_TEXT, KEY_USE_EMOJI)
                .forEach { editor.remove("$it$widgetId") }
        }
        editor.apply()
    }
}
