/*
 * Checks the app launcher widgets end to end on Robolectric with native graphics. Before every
 * test, a fake app pkg.x is installed with one MAIN/LAUNCHER activity and an icon. The first test
 * drives AppLauncherWidgetConfigActivity: picking pkg.x, choosing a custom icon cell and saving
 * stores the app and icon preferences that launcher1's onUpdate then reads when drawing. The
 * second test writes preferences directly through launcher1 and launcher2, checks which view each
 * mode makes visible, and checks that a tap starts pkg.x.
 */
package com.evviro.i.widgets.pack.widgets.applauncher

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** A launcher widget shows the chosen emoji, icon or text and opens the chosen app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)

    /**
     * Registers pkg.x with an icon and a MAIN/LAUNCHER activity, so package manager queries for
     * launchable apps can find it and a tap can start it.
     */
    @Before
    fun installApp() {
        val component = ComponentName("pkg.x", "pkg.x.Main")
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "pkg.x"
            applicationInfo = ApplicationInfo().apply { packageName = "pkg.x" }
        })
        shadowOf(context.packageManager).setApplicationIcon("pkg.x", ContextCompat.getDrawable(context, R.drawable.ic_launcher_foreground))
        shadowOf(context.packageManager).addActivityIfNotPresent(component)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }

    @Test
    fun configScreenSavesTheAppAndTheChosenIconShowsOnTheWidget() {
        val id = shadowOf(manager).createWidget(launcher1::class.java, R.layout.widget_app_launcher_1)
        // As in the clock test, provider info for the id is what the config screen reads.
        shadowOf(manager).putWidgetInfo(id, AppWidgetProviderInfo().apply { provider = ComponentName(context, launcher1::class.java) })
        val activity = Robolectric.buildActivity(
            AppLauncherWidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ).setup().get()

        val dropdown = activity.findViewById<AutoCompleteTextView>(R.id.app_dropdown)
        // The position is found by package name, so any other entries in the dropdown do not shift
        // it.
        val position = (0 until dropdown.adapter.count)
            .first { (dropdown.adapter.getItem(it) as AppLauncherWidgetConfigActivity.AppInfo).packageName == "pkg.x" }
        // The listener is called directly with a null parent and view, so it can rely only on the
        // position; idle() then runs the work the selection posted.
        dropdown.onItemClickListener.onItemClick(null, null, position, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // Adapter position 5 is expected to hold the rocket icon, so reordering the icon grid
        // breaks this lookup.
        val cell = activity.findViewById<RecyclerView>(R.id.custom_icons_grid).findViewHolderForAdapterPosition(5)!!.itemView
        assertEquals(R.drawable.ic_folderapp_rocket, shadowOf(cell.findViewById<ImageView>(R.id.icon_image).drawable).createdFromResId)
        cell.performClick()
        activity.findViewById<View>(R.id.save_button).performClick()
        // Advances the looper one second so delayed work after the save runs before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // The custom icon is stored by drawable resource name, not by numeric id.
        assertEquals("ic_folderapp_rocket", launcher1.loadCustomIconPref(context, id))
        assertEquals("pkg.x", launcher1.loadAppPref(context, id)?.packageName)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Robolectric hands the save's update broadcast to every provider, so the weather widgets
        // draw over this id too; the widget's own provider draws it again here.
        launcher1().onUpdate(context, manager, intArrayOf(id))
        val icon = shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.app_launcher_icon)
        assertEquals(R.drawable.ic_folderapp_rocket, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun emojiIconAndTextModesShowTheirView() {
        val app = AppLauncherWidgetConfigActivity.AppInfo("X", "pkg.x", context.getDrawable(R.drawable.ic_launcher_foreground)!!)
        val id = shadowOf(manager).createWidget(launcher1::class.java, R.layout.widget_app_launcher_1)
        launcher1.saveAppPref(context, id, app)
        // Emoji mode: the text view shows the emoji, and the icon view is hidden.
        launcher1.saveEmojiPref(context, id, "\u2b50")
        launcher1().onUpdate(context, manager, intArrayOf(id))
        var view = shadowOf(manager).getViewFor(id)
        assertEquals("\u2b50", view.findViewById<TextView>(R.id.app_launcher_text).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.app_launcher_icon).visibility)

        // An unknown icon name still switches to icon mode, which hides the text; the icon shown
        // is ic_launcher_foreground, the same drawable given as pkg.x's icon.
        launcher1.saveCustomIconPref(context, id, "no_such_icon")
        launcher1().onUpdate(context, manager, intArrayOf(id))
        view = shadowOf(manager).getViewFor(id)
        assertEquals(View.GONE, view.findViewById<View>(R.id.app_launcher_text).visibility)
        assertEquals(
            R.drawable.ic_launcher_foreground,
            shadowOf(view.findViewById<ImageView>(R.id.app_launcher_icon).drawable).createdFromResId
        )

        val textId = shadowOf(manager).createWidget(launcher2::class.java, R.layout.widget_app_launcher_2)
        launcher2.saveAppPref(context, textId, app)
        // In launcher2's text mode, the text is shown through an ImageView, so the check is for a
        // visible view with a non-null drawable.
        launcher2.saveCustomTextPref(context, textId, "GO")
        launcher2().onUpdate(context, manager, intArrayOf(textId))
        view = shadowOf(manager).getViewFor(textId)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.app_launcher_custom_text).visibility)
        assertNotNull(view.findViewById<ImageView>(R.id.app_launcher_custom_text).drawable)

        // Tapping the root fires the widget's click intent, which starts pkg.x's launcher
        // activity.
        view.performClick()
        assertEquals("pkg.x", shadowOf(context).nextStartedActivity.component?.packageName)
    }
}
