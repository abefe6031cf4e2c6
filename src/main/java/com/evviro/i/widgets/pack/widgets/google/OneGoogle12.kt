/*
 * Builds a home-screen widget whose main areas open the GOOGLE_PACKAGE search activity and whose
 * assistant area fires a voice-command intent. When that package is not installed, both areas open
 * its Play Store details page instead. onUpdate first lets WidgetRatioPreferences apply pending
 * ratios, then rebuilds each id; onAppWidgetOptionsChanged rebuilds one id; onDeleted drops stored
 * ratios. Every rebuild makes a fresh RemoteViews and pushes it whole, so the provider keeps no
 * state between callbacks.
 */
package com.evviro.i.widgets.pack.widgets.google

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class OneGoogle12 : AppWidgetProvider() {

    companion object {
        private const val TAG = "WidgetOneGoogle12"
        private const val GOOGLE_PACKAGE = "com.google.android.googlequicksearchbox"
        private const val GOOGLE_SEARCH_ACTIVITY = "com.google.android.googlequicksearchbox.SearchActivity"
        private const val GOOGLE_ASSISTANT_PACKAGE = "com.google.android.googlequicksearchbox"
        private const val GOOGLE_ASSISTANT_ACTIVITY = "com.google.android.googlequicksearchbox.VoiceSearchActivity"
    }

    /**
     * Rebuilds the full RemoteViews for one id and pushes it. If any step throws, the error is
     * only logged and updateAppWidget is skipped, so the host keeps the views it last received.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.one_google12_layout)
            // apply aspect-ratio (user preference)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            // verifica se o Google app está instalado
            val googleInstalled = try {
                // getPackageInfo throws when the package is absent, and any exception here, not
                // only that one, counts as not installed.
                context.packageManager.getPackageInfo(GOOGLE_PACKAGE, 0)
                true
            } catch (e: Exception) { false }

            // Intent used when tapping into google main area - abrir o app diretamente
            val searchIntent = if (googleInstalled) {
                // The launch comes from a PendingIntent with no calling activity, so the activity
                // is asked to start in a new task.
                Intent().apply {
                    component = ComponentName(GOOGLE_PACKAGE, GOOGLE_SEARCH_ACTIVITY)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$GOOGLE_PACKAGE"))
            }

            // Assistant intent
            val assistantIntent = if (googleInstalled) {
                // No package or component is set, so this implicit intent reaches whichever
                // installed activity handles ACTION_VOICE_COMMAND.
                Intent(Intent.ACTION_VOICE_COMMAND).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$GOOGLE_PACKAGE"))
            }

            // PendingIntents
            val searchPending = PendingIntent.getActivity(
                context,
                0,
                searchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Request codes 0 and 1 are fixed, not derived from appWidgetId, so all instances
            // share these two PendingIntents; FLAG_IMMUTABLE stops the host from altering the
            // intents when it sends them.
            val assistantPending = PendingIntent.getActivity(
                context,
                1,
                assistantIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // assign clicks
            // o widget inteiro abre o app (search)
            views.setOnClickPendingIntent(R.id.widget_container, searchPending)
            // widget_container, main_container and google_search_container all point at the same
            // searchPending; only google_assistant_container gets the voice intent.
            views.setOnClickPendingIntent(R.id.main_container, searchPending)

            // google_search_container -> abre app Google
            views.setOnClickPendingIntent(R.id.google_search_container, searchPending)
            // google_assistant_container -> abre assistant (voice command)
            views.setOnClickPendingIntent(R.id.google_assistant_container, assistantPending)

            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // newOptions is not read; the widget is rebuilt from scratch, which applies the ratio
        // preference again.
        updateWidget(context, appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // apply any pending ratios for newly added widgets
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // applyPendingToWidgets has already run above, so each rebuild sees whatever ratios that
        // call applied.
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
    }
}
