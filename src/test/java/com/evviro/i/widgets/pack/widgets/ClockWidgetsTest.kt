/*
 * Exercises the analog, digital and hybrid clock providers through Robolectric's AppWidgetManager
 * shadow, with native graphics so bitmaps really render. Tests place a widget, read the views the
 * shadow inflates, and check the alarm each ticking clock sets for the next whole minute. They tap
 * views to capture the broadcast their PendingIntent sends, then feed it back to the provider to
 * see it start the clock app. The digital test also drives DigitalWidgetConfigActivity's sheet and
 * checks that the saved option changes the drawn bitmap. The last test checks BaseClockWidget's
 * hour and minute formatting.
 */
package com.evviro.i.widgets.pack.widgets

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.provider.AlarmClock
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.Switch
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.DigitalWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.widgets.analog.analog3
import com.evviro.i.widgets.pack.widgets.digital.digital33
import com.evviro.i.widgets.pack.widgets.hybrid.Clock2
import com.evviro.i.widgets.pack.widgets.hybrid.Clock7
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Analog, digital and hybrid clocks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClockWidgetsTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)
    private val pkg = "com.evviro.i.widgets.pack"

    /**
     * Finds the single scheduled alarm whose PendingIntent carries this action and returns its
     * trigger time; single() fails if there are none or several.
     */
    private fun alarmAt(action: String) =
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == action }.triggerAtTime

    /**
     * Zeroes seconds and millis, then adds one minute; for example, 10:41:37.250 becomes
     * 10:42:00.000.
     */
    private fun nextMinute() = Calendar.getInstance().apply {
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.MINUTE, 1)
    }.timeInMillis

    /** Taps the view and returns the broadcast its PendingIntent sent. */
    private fun tap(view: View): Intent {
        // performClick fires the view's click PendingIntent, which the shadow records as a
        // broadcast, so the last recorded one is the click.
        view.performClick()
        return shadowOf(context).broadcastIntents.last()
    }

    private fun assertOpensClockApp(intent: Intent, provider: android.appwidget.AppWidgetProvider) {
        // The open-clock action is handled in onReceive; the started intent must carry NEW_TASK
        // because it is started from a non-activity context.
        provider.onReceive(context, intent)
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, opened.action)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun analogClockShowsDayAndDateAndOpensTheClockApp() {
        val widget = shadowOf(manager).createWidget(analog3::class.java, R.layout.analog3_layout)
        val view = shadowOf(manager).getViewFor(widget)
        // The pattern EEE d gives the short weekday and day of month, such as "Tue 4", in the
        // default locale.
        val expected = SimpleDateFormat("EEE d", Locale.getDefault()).format(Calendar.getInstance().time)
        assertEquals(expected, view.findViewById<TextView>(R.id.daydate).text)

        val click = tap(view.findViewById(R.id.analog_clock))
        assertEquals("$pkg.ACTION_OPEN_CLOCK_ANALOG3", click.action)
        assertOpensClockApp(click, analog3())
    }

    @Test
    fun digitalClockTicksEachMinuteAndRedrawsWithItsSettings() {
        // Placed with its provider info, as a launcher does, which the settings screen reads.
        val widget = 1
        // Registers provider info for id 1, which the settings screen reads, and then draws the
        // widget by calling onUpdate directly.
        shadowOf(manager).putWidgetInfo(widget, AppWidgetProviderInfo().apply { provider = ComponentName(context, digital33::class.java) })
        digital33().onUpdate(context, manager, intArrayOf(widget))
        assertEquals(nextMinute(), alarmAt("$pkg.ACTION_UPDATE_TIME_digital33"))
        // Reads the bitmap from the current views on each call, so it sees the latest redraw.
        val height = {
            val image = shadowOf(manager).getViewFor(widget).findViewById<ImageView>(R.id.widget_content)
            (image.drawable as BitmapDrawable).bitmap.height
        }
        val timeOnly = height()

        val activity = Robolectric.buildActivity(
            DigitalWidgetConfigActivity::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
        ).setup().get()
        // The settings appear as a dialog; its decor view is searched by visible label text.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        (sheet.withText("Show date") as Switch).isChecked = true
        sheet.withText("SAVE").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(context.getSharedPreferences("DigitalWidgetPrefs", Context.MODE_PRIVATE).getBoolean("show_date_$widget", false))
        // digital33's own default style is kept, not replaced by another clock's.
        assertEquals("newline", context.getSharedPreferences("DigitalWidgetPrefs", Context.MODE_PRIVATE).getString("time_style_$widget", null))
        // Saving ends with an update broadcast addressed to digital33 itself.
        assertEquals(ComponentName(context, digital33::class.java), shadowOf(context).broadcastIntents.last().component)

        // After this redraw with show_date set, a bitmap taller than the time-only one shows that
        // the option reached the drawing code.
        digital33().onReceive(context, Intent(Intent.ACTION_TIME_CHANGED))
        assertTrue(height() > timeOnly)
    }

    @Test
    fun hybridClockTicksEachMinuteShowsTheWeekdayAndOpensTheClockApp() {
        val widget = shadowOf(manager).createWidget(Clock7::class.java, R.layout.hybrid_clock7)
        // Clock7 uses the WIDGET20 action names for both the tick alarm and the click.
        assertEquals(nextMinute(), alarmAt("$pkg.ACTION_UPDATE_TIME_WIDGET20"))
        val view = shadowOf(manager).getViewFor(widget)
        // The expected text is built in Locale.US and upper-cased; the widget shows FUNDAY in
        // place of SUNDAY, so that one day is swapped.
        val weekday = SimpleDateFormat("EEEE", Locale.US).format(Calendar.getInstance().time).uppercase()
        assertEquals(if (weekday == "SUNDAY") "FUNDAY" else weekday, view.findViewById<TextView>(R.id.day_text).text)

        val click = tap(view.findViewById(R.id.widget_hours))
        assertEquals("$pkg.ACTION_OPEN_CLOCK_WIDGET20", click.action)
        assertOpensClockApp(click, Clock7())
    }

    @Test
    fun wakeLockIsHeldOnlyWhileTheTickRedraws() {
        shadowOf(manager).createWidget(Clock2::class.java, R.layout.hybrid_clock2)
        // Sends a tick straight to Clock2, outside any alarm, to observe the wake lock around the
        // redraw.
        Clock2().onReceive(context, Intent(context, Clock2::class.java).setAction("$pkg.ACTION_UPDATE_TIME_WIDGET6"))
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        // The lock was taken exactly once and has been released by the time onReceive returns.
        assertFalse(wakeLock.isHeld)
        assertEquals(1, shadowOf(wakeLock).timesHeld)
    }

    @Test
    fun hoursFollowThe12Or24HourFlagWithTwoDigits() {
        // Only getCurrentTimeStrings is exercised, so every other override is an empty stub.
        val clock = object : BaseClockWidget() {
            override fun getLayoutResourceId() = 0
            override fun getActionUpdateTime() = ""
            override fun getActionOpenClock() = ""
            override fun getWidgetClass() = javaClass
            override fun updateWidgetViews(
                context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int,
                views: RemoteViews, calendar: Calendar, is24Hour: Boolean
            ) = Unit
            override fun addClickIntentToViews(views: RemoteViews, pendingIntent: PendingIntent) = Unit
            // Sets the hour and minute on today's calendar and passes it to the method under test.
            fun at(hour: Int, minute: Int, is24Hour: Boolean) = getCurrentTimeStrings(
                Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }, is24Hour
            )
        }
        assertEquals(BaseClockWidget.TimeStrings("21", "05"), clock.at(21, 5, true))
        // 21:05 in 12-hour mode becomes 9, padded to 09; the minutes keep two digits in both
        // modes.
        assertEquals(BaseClockWidget.TimeStrings("09", "05"), clock.at(21, 5, false))
        // Midnight shows as 12 in 12-hour mode and as 00 in 24-hour mode.
        assertEquals(BaseClockWidget.TimeStrings("12", "30"), clock.at(0, 30, false))
        assertEquals(BaseClockWidget.TimeStrings("00", "30"), clock.at(0, 30, true))
    }

    /**
     * Collects the views showing this text and requires exactly one, so a duplicated label makes
     * the lookup fail.
     */
    private fun View.withText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()
}
