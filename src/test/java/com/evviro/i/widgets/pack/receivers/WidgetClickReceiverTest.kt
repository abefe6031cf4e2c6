/*
 * Checks the two outcomes of WidgetClickReceiver for a package name passed in EXTRA_PACKAGE_NAME.
 * While the package has no launchable activity, the click opens a store details page whose id is
 * the package name. Once the package is installed with a MAIN/LAUNCHER activity, the same click
 * starts that activity.
 */
package com.evviro.i.widgets.pack.receivers

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The click receiver opens an installed app, or its store page. */
@RunWith(RobolectricTestRunner::class)
class WidgetClickReceiverTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun opensTheAppOrItsStorePage() {
        val click = Intent().putExtra(WidgetClickReceiver.EXTRA_PACKAGE_NAME, "org.example.notes")
        WidgetClickReceiver().onReceive(context, click)
        // Nothing is installed yet, so the started intent's data is the store page with the
        // package name as its id parameter.
        assertEquals("https://play.google.com/store/apps/details?id=org.example.notes", shadowOf(context).nextStartedActivity.dataString)

        val launcher = ComponentName("org.example.notes", "org.example.notes.Main")
        // The package, its activity and a MAIN/LAUNCHER filter are all registered, so the package
        // manager can resolve a launch intent for the package.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = launcher.packageName })
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        WidgetClickReceiver().onReceive(context, click)
        assertEquals(launcher, shadowOf(context).nextStartedActivity.component)
    }
}
