/*
 * Exercises the app folder widgets against Robolectric's package manager. installApp registers a
 * launchable app with an icon, and app builds the list entry that the save methods take. Each test
 * saves a list, then renders or reloads it and checks the result: launching from a slot, the order
 * and filtering of a loaded list, and greyscale icons. Native graphics mode is set so that bitmaps
 * carry real pixels for the colour check.
 */
package com.evviro.i.widgets.pack.widgets.folder

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.AppFolderWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A folder shows the saved apps and launches them; its list survives a save and load. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppFolderTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)

    private fun installApp(pkg: String) {
        val component = ComponentName(pkg, "$pkg.Main")
        // A package needs both an installed PackageInfo and a main activity with a LAUNCHER filter
        // before its launch intent can be resolved.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        // Every app gets the same launcher drawable as its icon, which gives the greyscale test
        // opaque pixels to inspect.
        shadowOf(context.packageManager).setApplicationIcon(pkg, ContextCompat.getDrawable(context, R.drawable.ic_launcher_foreground))
        shadowOf(context.packageManager).addActivityIfNotPresent(component)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }

    /**
     * Uses the package name for both of the first two fields, plus the shared launcher drawable.
     */
    private fun app(pkg: String) = AppFolderWidgetConfigActivity.AppInfo(
        pkg, pkg, ContextCompat.getDrawable(context, R.drawable.ic_launcher_foreground)!!, true
    )

    @Test
    fun tapOnASlotLaunchesTheSavedApp() {
        installApp("pkg.x")
        val id = shadowOf(manager).createWidget(AppFolder1::class.java, R.layout.appfolder1_layout)
        // Saving the list and calling onUpdate is enough to wire slot 0 to that app.
        AppFolder1.saveAppsPref(context, id, listOf(app("pkg.x")))
        AppFolder1().onUpdate(context, manager, intArrayOf(id))

        val slot = shadowOf(manager).getViewFor(id).findViewById<android.view.View>(R.id.app_icon_0)
        slot.performClick()
        // The started intent names the saved package, so the tap launches that app.
        assertEquals("pkg.x", shadowOf(context).nextStartedActivity.component?.packageName)
    }

    @Test
    fun savedListKeepsOrderAndDropsUninstalledApps() {
        installApp("pkg.a")
        installApp("pkg.b")
        // Id 7 needs no placed widget because only the saved preference is involved, and pkg.gone
        // is never installed.
        AppFolder2.saveAppsPref(context, 7, listOf(app("pkg.b"), app("pkg.gone"), app("pkg.a")))
        // Loading keeps the saved order, b before a, and drops the uninstalled entry.
        assertEquals(listOf("pkg.b", "pkg.a"), AppFolder2.loadAppsPref(context, 7).map { it.packageName })
    }

    @Test
    fun blackAndWhiteIconsHaveNoColour() {
        installApp("pkg.x")
        val id = shadowOf(manager).createWidget(AppFolder3::class.java, R.layout.appfolder3_layout)
        AppFolder3.saveAppsPref(context, id, listOf(app("pkg.x")))
        // With the icon preference off, the slot is expected to show a black and white image.
        AppFolder3.saveUseIconsPref(context, id, false)
        AppFolder3().onUpdate(context, manager, intArrayOf(id))

        val image = shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.app_image_0)
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Only fully opaque pixels are compared, so the transparent background does not count.
        val opaque = pixels.filter { Color.alpha(it) == 255 }
        // all() on an empty list is true for any image, so at least one opaque pixel is required.
        assertTrue(opaque.isNotEmpty())
        // Grey means red, green and blue are equal in every opaque pixel.
        assertTrue(opaque.all { Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it) })
    }
}
