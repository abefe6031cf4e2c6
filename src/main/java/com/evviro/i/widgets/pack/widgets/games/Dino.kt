/*
 * Provides a square-ratio home screen widget whose only action is opening DinoGameActivity when
 * tapped. Each options change or update pass rebuilds the whole layout, applies the user's aspect
 * ratio preference and attaches the launch PendingIntent. Deletion removes the stored ratios for
 * the removed widgets.
 */
package com.evviro.i.widgets.pack.widgets.games

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.activities.DinoGameActivity
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class Dino : AppWidgetProvider() {

    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_game_dino).apply {
            // Apply aspect ratio to the widget root
            WidgetRatioUtils.applyUserPreference(
                context,
                this,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.SQUARE
            )

            // Create click intent to open game activity
            val clickIntent = Intent(context, DinoGameActivity::class.java).apply {
                // Starting an activity from outside an activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            // Request code 0 gives every Dino widget the same PendingIntent. That is enough
            // because the intent carries no per-widget extras, and FLAG_UPDATE_CURRENT only
            // refreshes the existing one.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            setOnClickPendingIntent(R.id.widget_root, pendingIntent)
        }


        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drops stored ratio preferences for the removed widgets; unlike Dice, this provider keeps
        // no per-widget runtime state to clear.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Apply any pending aspect ratio changes
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
