/*
 * Robolectric tests send the clipboard, bookmark, Pomodoro and screen time widgets their action
 * intents directly through onReceive or onUpdate. They then check stored preferences, the shadows
 * of system services and the views the shadow AppWidgetManager holds. Time is moved by rewriting
 * stored timestamps or adding usage events rather than by waiting. The favicon test is the
 * exception: it polls the cache directory because the file is written off the test thread.
 * StandInServer is started once before the class.
 */
package com.evviro.i.widgets.pack.widgets.productivity

import android.app.AlarmManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowUsageStatsManager
import stubs.StandInServer
import java.io.File
import java.util.concurrent.TimeUnit

/** Clipboard snippets, reading list, Pomodoro and screen time. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProductivityWidgetsTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)

    /**
     * Builds an explicit intent for the provider class that carries the widget id, so onReceive
     * can be called directly.
     */
    private fun action(cls: Class<*>, action: String, id: Int) =
        Intent(context, cls).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)

    @Test
    fun plusAddsTheCurrentClipAndATappedItemIsCopiedBack() {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        val id = shadowOf(manager).createWidget(Clipboard::class.java, R.layout.widget_clipboard)
        // The current clip is what the plus action adds, and the newest item comes first in the
        // list.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "hi"))
        Clipboard().onReceive(context, action(Clipboard::class.java, "com.evviro.i.widgets.pack.widgets.ACTION_CLIPBOARD_PLUS", id))
        assertEquals("hi", Clipboard.getClipboardItems(context, id).first())

        // Tapping an item copies its item_text extra back to the system clipboard as the primary
        // clip.
        Clipboard().onReceive(context, action(Clipboard::class.java, "com.evviro.i.widgets.pack.widgets.ACTION_CLIPBOARD_ITEM_CLICK", id)
            .putExtra("item_text", "x"))
        assertEquals("x", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun arrowsRotateTheListAndPlusMovesARepeatToTheFront() {
        val id = shadowOf(manager).createWidget(Clipboard::class.java, R.layout.widget_clipboard)
        Clipboard.saveClipboardItems(context, id, listOf("a", "b", "c"))
        // Down moves the first item to the end, so a,b,c becomes b,c,a; up reverses that.
        Clipboard().onReceive(context, action(Clipboard::class.java, "com.evviro.i.widgets.pack.widgets.ACTION_CLIPBOARD_ARROW_DOWN", id))
        assertEquals(listOf("b", "c", "a"), Clipboard.getClipboardItems(context, id))
        Clipboard().onReceive(context, action(Clipboard::class.java, "com.evviro.i.widgets.pack.widgets.ACTION_CLIPBOARD_ARROW_UP", id))
        assertEquals(listOf("a", "b", "c"), Clipboard.getClipboardItems(context, id))
        // Adding c, which is already present, moves it to the front instead of duplicating it:
        // a,b,c becomes c,a,b, and the widget still renders three rows.
        Clipboard.addClipboardItem(context, id, "c")
        assertEquals(listOf("c", "a", "b"), Clipboard.getClipboardItems(context, id))
        assertEquals(3, shadowOf(manager).getViewFor(id).findViewById<ViewGroup>(R.id.clipboard_items_container).childCount)
        // An item containing a pipe is kept whole at the front.
        Clipboard.addClipboardItem(context, id, "x|y")
        assertEquals(listOf("x|y", "c", "a", "b"), Clipboard.getClipboardItems(context, id))
    }

    @Test
    fun anAddedBookmarkJoinsTheListSavedByTheNotesScreen() {
        // The same JSON list is written under notes_list_3 in each widget's own preference file,
        // in the form the notes screen saves.
        val saved = """[{"id":"1","title":"Mine","content":"https://a.b/x"}]"""
        context.getSharedPreferences(Bookmark1.PREF_NAME, Context.MODE_PRIVATE).edit().putString("notes_list_3", saved).commit()
        context.getSharedPreferences(Bookmark2.PREF_NAME, Context.MODE_PRIVATE).edit().putString("notes_list_3", saved).commit()
        // The added URL joins that JSON list with its host, c.d, as title and comes before the
        // saved Mine entry.
        Bookmark1.addBrowserItem(context, 3, "https://c.d/")
        Bookmark2.addBrowserItem(context, 3, "https://c.d/")
        assertEquals(listOf("c.d", "Mine"), Bookmark1.getBrowserItemsWithTitle(context, 3).map { it.title })
        assertEquals(listOf("c.d", "Mine"), Bookmark2.getBrowserItemsWithTitle(context, 3).map { it.title })
    }

    @Test
    fun bookmarkOpensItsUrlAndGetsItsFaviconFromTheNetwork() {
        val id = shadowOf(manager).createWidget(Bookmark1::class.java, R.layout.widget_browser1)
        Bookmark1.saveBrowserItems(context, id, listOf("https://a.b/x"))
        Bookmark1().onUpdate(context, manager, intArrayOf(id))
        // Clicking an item starts an activity whose data is the item's URL.
        Bookmark1().onReceive(context, action(Bookmark1::class.java, "com.evviro.i.widgets.pack.widgets.ACTION_BROWSER_ITEM_CLICK", id)
            .putExtra("item_text", "https://a.b/x"))
        assertEquals("https://a.b/x", shadowOf(context).nextStartedActivity.data.toString())

        // Favicons are cached per host as favicon_<host>.png in the cache directory.
        val favicon = File(context.cacheDir, "favicon_a.b.png")
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        // Polls for up to 20 seconds because the favicon arrives off the test thread; the extra
        // 200 ms gives the writer time to finish after the file first exists.
        while (!favicon.exists() && System.nanoTime() < deadline) Thread.sleep(50)
        Thread.sleep(200)
        // The decoded favicon must be 32 pixels wide.
        assertEquals(32, BitmapFactory.decodeFile(favicon.path).width)
    }

    @Test
    fun tapStartsTheCountdownWhichCompletesAfter25Minutes() {
        val id = shadowOf(manager).createWidget(Pomodoro::class.java, R.layout.widget_pomodoro)
        // The toggle starts the timer: it sets the running flag, schedules an alarm and draws a
        // full bar of 100.
        Pomodoro().onReceive(context, Intent(context, Pomodoro::class.java).setAction("com.evviro.i.widgets.pack.widgets.ACTION_TOGGLE_POMODORO"))
        val prefs = context.getSharedPreferences("pomodoro_widget_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("timer_is_running", false))
        assertNotNull(shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        assertEquals(100, shadowOf(manager).getViewFor(id).findViewById<ProgressBar>(R.id.progress_bar).progress)

        val started = prefs.getLong("timer_start_time", 0)
        // Moving the stored start ten minutes back stands for elapsed time: 15 of 25 minutes
        // remain, which is 60 percent.
        prefs.edit().putLong("timer_start_time", started - TimeUnit.MINUTES.toMillis(10)).commit()
        Pomodoro().onReceive(context, Intent(context, Pomodoro::class.java).setAction("com.evviro.i.widgets.pack.widgets.ACTION_UPDATE_POMODORO"))
        assertEquals(60, shadowOf(manager).getViewFor(id).findViewById<ProgressBar>(R.id.progress_bar).progress)

        // 26 minutes elapsed is past the 25-minute session, so the update stops the timer, shows
        // the status text and empties the bar.
        prefs.edit().putLong("timer_start_time", started - TimeUnit.MINUTES.toMillis(26)).commit()
        Pomodoro().onReceive(context, Intent(context, Pomodoro::class.java).setAction("com.evviro.i.widgets.pack.widgets.ACTION_UPDATE_POMODORO"))
        val view = shadowOf(manager).getViewFor(id)
        assertFalse(prefs.getBoolean("timer_is_running", true))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.status_text).visibility)
        assertEquals(0, view.findViewById<ProgressBar>(R.id.progress_bar).progress)
    }

    /**
     * Installs a package with an app category and a launcher activity, so the package resolves as
     * a launchable app.
     */
    private fun installApp(pkg: String, category: Int) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.category = category }
        })
        pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } }
        )
    }

    /**
     * Records one foreground session as a move-to-foreground event at from and a
     * move-to-background event the given minutes later.
     */
    private fun foreground(usage: ShadowUsageStatsManager, pkg: String, from: Long, minutes: Long) {
        usage.addEvent(pkg, from, UsageEvents.Event.MOVE_TO_FOREGROUND)
        usage.addEvent(pkg, from + TimeUnit.MINUTES.toMillis(minutes), UsageEvents.Event.MOVE_TO_BACKGROUND)
    }

    @Test
    fun screenTimeSumsTodaysForegroundUseAndRefreshesOnlyOnTap() {
        val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        installApp("com.example.chat", ApplicationInfo.CATEGORY_SOCIAL)
        installApp("com.example.game", ApplicationInfo.CATEGORY_GAME)
        // Daily and best-interval stats for chat report 30 minutes, which matches its events.
        val stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.chat")
            .setFirstTimeStamp(now - TimeUnit.MINUTES.toMillis(50)).setLastTimeStamp(now)
            .setTotalTimeInForeground(TimeUnit.MINUTES.toMillis(30)).build()
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats)
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, stats)
        // Chat for 30 minutes plus game for 10 gives 40m; against the 5-hour limit of 300 minutes
        // that is 13.3, shown as 13%.
        foreground(usage, "com.example.chat", now - TimeUnit.MINUTES.toMillis(50), 30)
        foreground(usage, "com.example.game", now - TimeUnit.MINUTES.toMillis(15), 10)

        val id = shadowOf(manager).createWidget(Screentime1::class.java, R.layout.screentime1_layout)
        Screentime1().onReceive(context, Intent(context, Screentime1::class.java).setAction("com.evviro.i.widgets.pack.widgets.ACTION_REFRESH_SCREENTIME1"))
        val root = shadowOf(manager).getViewFor(id)
        assertEquals("Screen Time Widget. Tap to refresh. 40m, 13% of 5 hour limit", root.contentDescription)

        // Two more minutes of game: onUpdate alone keeps showing 40m, and only the refresh action
        // recomputes the total to 42m.
        foreground(usage, "com.example.game", now - TimeUnit.MINUTES.toMillis(4), 2)
        Screentime1().onUpdate(context, manager, intArrayOf(id))
        assertTrue(shadowOf(manager).getViewFor(id).contentDescription.startsWith("Screen Time Widget. Tap to refresh. 40m"))
        Screentime1().onReceive(context, Intent(context, Screentime1::class.java).setAction("com.evviro.i.widgets.pack.widgets.ACTION_REFRESH_SCREENTIME1"))
        assertTrue(shadowOf(manager).getViewFor(id).contentDescription.startsWith("Screen Time Widget. Tap to refresh. 42m"))
    }

    @Test
    fun screenTimeConfigStoresTheDailyLimit() {
        val id = shadowOf(manager).createWidget(Screentime2::class.java, R.layout.screentime2_layout)
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        Robolectric.buildActivity(ScreentimeConfig::class.java, intent).setup()
        // The config shows a dialog, and its views are searched from the dialog window's decor
        // view.
        val content = ShadowDialog.getLatestDialog().window!!.decorView
        // Depth-first search that returns the first view of the given type, or null if none is
        // found.
        fun <T : View> find(view: View, type: Class<T>): T? = when {
            type.isInstance(view) -> type.cast(view)
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
            else -> null
        }
        // Entering 3 and pressing the first MaterialButton found stores a daily limit of 3 for
        // this widget id.
        find(content, TextInputEditText::class.java)!!.setText("3")
        find(content, MaterialButton::class.java)!!.performClick()
        assertEquals(3, ScreentimeConfig.getDailyTimeLimit(context, id))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun mapHosts() {
            StandInServer.start()
        }
    }
}
