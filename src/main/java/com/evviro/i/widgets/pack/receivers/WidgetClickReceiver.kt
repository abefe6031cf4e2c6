/*
 * Opens a target app when a widget tap broadcast arrives, or falls back to its Play Store page.
 * Intent extras may supply the package, the store URL and an activity. When they are absent, a
 * default package and a store URL built from the package name are used. onReceive picks one of
 * three launch intents and starts it from the receiver's context.
 */
package com.evviro.i.widgets.pack.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

class WidgetClickReceiver : BroadcastReceiver() {
    companion object {
        const val EXTRA_PACKAGE_NAME = "package_name"
        const val EXTRA_PLAY_STORE_URL = "play_store_url"
        const val EXTRA_ACTIVITY_NAME = "activity_name"
        private const val DEFAULT_PACKAGE_NAME = "ai.perplexity.app.android"
        private const val DEFAULT_PLAY_STORE_URL =
            "https://play.google.com/store/apps/details?id=ai.perplexity.app.android"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val packageName =
            intent.getStringExtra(EXTRA_PACKAGE_NAME) ?: DEFAULT_PACKAGE_NAME
        // Without an explicit URL, package "x.y" yields a store details URL ending in id=x.y.
        val playStoreUrl = intent.getStringExtra(EXTRA_PLAY_STORE_URL)
            ?: "https://play.google.com/store/apps/details?id=$packageName"
        val activityName = intent.getStringExtra(EXTRA_ACTIVITY_NAME)
        val launchIntent = when {
            // An activity extra is used only when the package is installed. Otherwise it is
            // ignored.
            isAppInstalled(context, packageName) && activityName != null -> {
                Intent().apply {
                    component = ComponentName(packageName, activityName)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }

            // getLaunchIntentForPackage returns null for an installed package with no launcher
            // entry, which also leads to the store page.
            isAppInstalled(context, packageName) -> context.packageManager
                .getLaunchIntentForPackage(packageName) ?: createPlayStoreIntent(playStoreUrl)

            else -> createPlayStoreIntent(playStoreUrl)
        }
        // A receiver context is not an activity, so every branch, including the store intent,
        // needs NEW_TASK before startActivity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launchIntent)
    }

    /**
     * NameNotFoundException is the only failure mapped to false.
     */
    private fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun createPlayStoreIntent(url: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }
}
