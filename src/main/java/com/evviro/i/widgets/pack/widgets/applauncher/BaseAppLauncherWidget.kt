package com.evviro.i.widgets.pack.widgets.applauncher

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * Shared provider of the launcher widgets. Each subclass names its preferences file and layout;
 * every update re-reads the chosen app, so a save in AppLauncherWidgetConfigActivity followed by
 * its update broadcast shows the new choice.
 */
abstract class BaseAppLauncherWidget : AppWidgetProvider() {

    abstract val prefsName: String
    abstract val layoutId: Int

    /**
     * Draws the emoji, icon or text of a widget whose app is chosen. The subclass attaches the
     * launch intent with setupAppLaunchIntent.
     */
    abstract fun onUpdateConfiguredWidget(
        context: Context,
        views: RemoteViews,
        widgetId: Int,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo
    )

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, layoutId)
            applyRatioLogic(context, appWidgetManager, widgetId, views)
            // Null when nothing is saved yet or the saved app is no longer installed.
            val appInfo = AppLauncherHelper.loadAppPref(context, prefsName, widgetId)
            if (appInfo != null) {
                onUpdateConfiguredWidget(context, views, widgetId, appInfo)
            } else {
                setupUnconfiguredWidget(context, views, widgetId)
            }
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        AppLauncherHelper.deletePrefs(context, prefsName, appWidgetIds)
    }

    open fun applyRatioLogic(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int, views: RemoteViews) {
        WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, widgetId, R.id.widget_root)
    }

    /**
     * Shows a rocket over a hidden icon and opens the config screen for this id on tap.
     */
    open fun setupUnconfiguredWidget(context: Context, views: RemoteViews, widgetId: Int) {
        views.setViewVisibility(R.id.app_launcher_text, View.VISIBLE)
        views.setViewVisibility(R.id.app_launcher_icon, View.GONE)
        views.setTextViewText(R.id.app_launcher_text, "\ud83d\ude80")

        val configIntent = Intent(context, AppLauncherWidgetConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Extras don't tell PendingIntents apart, so the data URI keeps one per widget.
            data = Uri.parse("widget://applauncher/config/$widgetId")
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            widgetId,
            configIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }

    protected fun setupAppLaunchIntent(
        context: Context,
        views: RemoteViews,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo,
        widgetId: Int
    ) {
        // A package without a launcher activity leaves the widget without a tap action.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(appInfo.packageName) ?: return
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(
            context,
            widgetId,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }
}
