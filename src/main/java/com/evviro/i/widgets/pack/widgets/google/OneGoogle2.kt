/*
 * Builds a widget of ten buttons, each bound to a PendingIntent that opens a fixed activity in one
 * of the packages named by the companion constants. When that package is not installed, the button
 * opens the package's Play Store details page instead. createAppIntent makes this choice per
 * package; the incognito button repeats the choice inline so it can add the start_incognito extra.
 * onUpdate applies pending ratios through WidgetRatioPreferences and then rebuilds each id,
 * onAppWidgetOptionsChanged rebuilds one id, and onDeleted removes the ratios of deleted ids. Each
 * rebuild creates a new RemoteViews and pushes it whole.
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

class OneGoogle2 : AppWidgetProvider() {

    /**
     * Pairs of package and activity class names: each activity is launched by explicit component,
     * and each package name also forms its Play Store fallback address.
     */
    companion object {
        private const val TAG = "WidgetOneGoogle2"

        private const val GOOGLE_PACKAGE = "com.google.android.googlequicksearchbox"
        private const val GOOGLE_ACTIVITY = "com.google.android.googlequicksearchbox.SearchActivity"

        private const val GMAIL_PACKAGE = "com.google.android.gm"
        private const val GMAIL_ACTIVITY = "com.google.android.gm.ConversationListActivityGmail"

        private const val PHOTOS_PACKAGE = "com.google.android.apps.photos"
        private const val PHOTOS_ACTIVITY = "com.google.android.apps.photos.home.HomeActivity"

        private const val CHROME_PACKAGE = "com.android.chrome"
        private const val CHROME_ACTIVITY = "com.google.android.apps.chrome.Main"

        private const val LENS_PACKAGE = "com.google.ar.lens"
        private const val LENS_ACTIVITY = "com.google.vr.apps.ornament.app.lens.LensLauncherActivity"

        private const val YOUTUBE_PACKAGE = "com.google.android.youtube"
        private const val YOUTUBE_ACTIVITY = "com.google.android.youtube.HomeActivity"

        private const val PAY_PACKAGE = "com.google.android.apps.walletnfcrel"
        private const val PAY_ACTIVITY = "com.google.android.apps.walletnfcrel.HomeLauncherActivity"

        private const val DRIVE_PACKAGE = "com.google.android.apps.docs"
        private const val DRIVE_ACTIVITY = "com.google.android.apps.docs.app.NewMainProxyActivity"

        private const val PLAYSTORE_PACKAGE = "com.android.vending"
        private const val PLAYSTORE_ACTIVITY = "com.android.vending.AssetBrowserActivity"
    }

    // Cria um Intent seguro para abrir apps específicos
    private fun createAppIntent(context: Context, packageName: String, activityName: String): Intent {
        // Starts from an empty Intent and fills it one of two ways. If getPackageInfo succeeds, it
        // gets an explicit component and FLAG_ACTIVITY_NEW_TASK. If the lookup throws, it throws
        // before component is set, and the intent becomes an ACTION_VIEW of the Play Store page
        // for packageName. Only the package is looked up; activityName is used as given.
        return Intent().apply {
            try {
                context.packageManager.getPackageInfo(packageName, 0)
                component = ComponentName(packageName, activityName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            } catch (e: Exception) {
                // Se o app não estiver instalado, abre a Play Store
                action = Intent.ACTION_VIEW
                data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            }
        }
    }

    /**
     * Rebuilds the whole RemoteViews for one id. An exception anywhere is logged and skips
     * updateAppWidget, leaving the host's previous views in place.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.one_google2_layout)
            // apply aspect-ratio (user preference first, default 2x1)
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.RATIO_2X1
            )

            // Cria todos os Intents com verificação segura
            val googleIntent = createAppIntent(context, GOOGLE_PACKAGE, GOOGLE_ACTIVITY)
            // Each call repeats the package lookup, so one update runs nine lookups here plus one
            // more for the incognito intent.
            val gmailIntent = createAppIntent(context, GMAIL_PACKAGE, GMAIL_ACTIVITY)
            val photosIntent = createAppIntent(context, PHOTOS_PACKAGE, PHOTOS_ACTIVITY)
            val chromeIntent = createAppIntent(context, CHROME_PACKAGE, CHROME_ACTIVITY)
            val lensIntent = createAppIntent(context, LENS_PACKAGE, LENS_ACTIVITY)
            val youtubeIntent = createAppIntent(context, YOUTUBE_PACKAGE, YOUTUBE_ACTIVITY)
            val payIntent = createAppIntent(context, PAY_PACKAGE, PAY_ACTIVITY)
            val driveIntent = createAppIntent(context, DRIVE_PACKAGE, DRIVE_ACTIVITY)
            val playstoreIntent = createAppIntent(context, PLAYSTORE_PACKAGE, PLAYSTORE_ACTIVITY)
            // Chrome em modo anônimo; sem Chrome, abre a Play Store sem o extra
            val chromeIncognitoIntent = Intent().apply {
                try {
                    context.packageManager.getPackageInfo(CHROME_PACKAGE, 0)
                    component = ComponentName(CHROME_PACKAGE, CHROME_ACTIVITY)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // The fallback branch sets no extra, so without CHROME_PACKAGE this button and
                    // chrome_button lead to the same Play Store page.
                    putExtra("start_incognito", true)
                } catch (e: Exception) {
                    action = Intent.ACTION_VIEW
                    data = Uri.parse("https://play.google.com/store/apps/details?id=$CHROME_PACKAGE")
                }
            }

            // Cria PendingIntents
            val googlePending = PendingIntent.getActivity(context, 0, googleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // Request codes 0 to 9 are one per button and fixed, not derived from appWidgetId, so
            // every instance of this widget shares these PendingIntents; this holds because none
            // of the intents depends on the instance.
            val gmailPending = PendingIntent.getActivity(context, 1, gmailIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // FLAG_IMMUTABLE keeps the host from filling in or changing these intents when it
            // sends them, while FLAG_UPDATE_CURRENT lets a later call replace the extras of an
            // existing matching PendingIntent.
            val photosPending = PendingIntent.getActivity(context, 2, photosIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val chromePending = PendingIntent.getActivity(context, 3, chromeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val lensPending = PendingIntent.getActivity(context, 4, lensIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val youtubePending = PendingIntent.getActivity(context, 5, youtubeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val payPending = PendingIntent.getActivity(context, 6, payIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val drivePending = PendingIntent.getActivity(context, 7, driveIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // PendingIntent matching ignores extras, so chromeIntent and this intent count as
            // equal. The separate request code 8 keeps them apart; sharing code 3 would let
            // FLAG_UPDATE_CURRENT copy start_incognito into the plain chrome_button PendingIntent.
            val incognitoPending = PendingIntent.getActivity(context, 8, chromeIncognitoIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val playStorePending = PendingIntent.getActivity(context, 9, playstoreIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // Define cliques nos botões
            views.setOnClickPendingIntent(R.id.google_button, googlePending)
            views.setOnClickPendingIntent(R.id.lens_button, lensPending)
            views.setOnClickPendingIntent(R.id.gmail_button, gmailPending)
            views.setOnClickPendingIntent(R.id.photos_button, photosPending)
            views.setOnClickPendingIntent(R.id.chrome_button, chromePending)
            views.setOnClickPendingIntent(R.id.youtube_button, youtubePending)
            views.setOnClickPendingIntent(R.id.pay_button, payPending)
            views.setOnClickPendingIntent(R.id.drive_button, drivePending)
            views.setOnClickPendingIntent(R.id.incognito_button, incognitoPending)
            views.setOnClickPendingIntent(R.id.playstore_button, playStorePending)

            // Sends the whole RemoteViews and replaces what the host showed for this id, so all
            // ten bindings must be set on every rebuild.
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
        // Update when options change (handles resizing)
        updateWidget(context, appWidgetManager, appWidgetId)
        // newOptions is only passed on to super; updateWidget rebuilds without reading it.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // cleanup deleted widget preferences
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // apply any pending ratios for widgets that were just added
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Runs after applyPendingToWidgets above, so each rebuild sees any ratio that call just
        // applied.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
