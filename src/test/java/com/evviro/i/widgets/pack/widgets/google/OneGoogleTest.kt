/*
 * Checks where the OneGoogle3 search bar leads. Each call to tapSearchBar creates a fresh widget,
 * clicks its root and returns the started intent, so the result follows whether the Google app
 * package is installed at that moment.
 */
package com.evviro.i.widgets.pack.widgets.google

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.pm.PackageInfo
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The search bar opens the Google app, or its store page when the app is missing. */
@RunWith(RobolectricTestRunner::class)
class OneGoogleTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun tapSearchBar(): android.content.Intent {
        val manager = AppWidgetManager.getInstance(context)
        // A new widget per call means the second tap renders again after the package is installed.
        val id = shadowOf(manager).createWidget(OneGoogle3::class.java, R.layout.one_google3_layout)
        shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widget_root).performClick()
        return shadowOf(context).nextStartedActivity
    }

    @Test
    fun searchBarOpensGoogleOrItsStorePage() {
        // With the package absent, the intent carries the store's details page for it.
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox", tapSearchBar().dataString)
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.googlequicksearchbox" })
        // Once the package is installed, the tap targets the app's search activity by class name.
        assertEquals("com.google.android.googlequicksearchbox.SearchActivity", tapSearchBar().component?.className)
    }
}
