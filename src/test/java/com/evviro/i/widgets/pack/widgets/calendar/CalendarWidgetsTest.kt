/*
 * Covers the calendar widgets through the shadow AppWidgetManager and AlarmManager. Calendar1 and
 * Calendar12 must schedule their next refresh alarm exactly at the next local midnight or whole
 * minute. Calendar2's month grid is checked against offsets computed here from java.util.Calendar.
 * Its first weekday comes from CalendarPrefs under FirstDayOfWeek_<id>, and the CalendarConfig
 * screen writes that same setting and then sends an update broadcast to the widget's provider.
 * Calendar5's days-left text and its 10×10 dot grid are derived from today's date.
 */
package com.evviro.i.widgets.pack.widgets.calendar

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Calendar

/** The date, month-grid and year-progress widgets and the first-day-of-week screen. */
@RunWith(RobolectricTestRunner::class)
class CalendarWidgetsTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)
    private val pkg = "com.evviro.i.widgets.pack"

    /**
     * Returns 0 when no resource has that name, which would make later lookups fail.
     */
    private fun id(name: String) = context.resources.getIdentifier(name, "id", context.packageName)

    /**
     * single() fails unless exactly one scheduled alarm carries the action, so a duplicate alarm
     * also fails the test.
     */
    private fun alarmAt(action: String) =
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == action }.triggerAtTime

    /**
     * Start of tomorrow in the default zone: at 23:10 on any day this gives 00:00:00.000 of the
     * next day.
     */
    private fun nextMidnight() = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun dateWidgetRefreshesAtNextMidnightAndOpensTheCalendarApp() {
        val widget = shadowOf(manager).createWidget(Calendar1::class.java, R.layout.calendar1_layout)
        assertEquals(nextMidnight(), alarmAt("$pkg.ACTION_UPDATE_DATE"))

        // A tap on the root opens whatever handles the calendar app category, not a fixed package.
        shadowOf(manager).getViewFor(widget).performClick()
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, opened.action)
        assertTrue(opened.hasCategory(Intent.CATEGORY_APP_CALENDAR))
    }

    @Test
    fun clockAndDateWidgetTicksAtTheNextWholeMinute() {
        shadowOf(manager).createWidget(Calendar12::class.java, R.layout.calendar12_layout)
        // Seconds and milliseconds are dropped before adding a minute: 10:15:42.300 becomes
        // 10:16:00.000.
        val nextMinute = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.MINUTE, 1)
        }.timeInMillis
        assertEquals(nextMinute, alarmAt("$pkg.ACTION_UPDATE_TIME_CALENDAR12"))
    }

    @Test
    fun monthGridMarksTodayPagesAndFollowsTheFirstDayOfWeek() {
        val widget = shadowOf(manager).createWidget(Calendar2::class.java, R.layout.calendar2_layout)
        val provider = Calendar2()
        // The shown month is shared process state; a date change brings it back to today.
        provider.onReceive(context, Intent(context, Calendar2::class.java).setAction(Intent.ACTION_DATE_CHANGED))
        // Fetched on each call, because every redraw may replace the host's view.
        val view = { shadowOf(manager).getViewFor(widget) }
        // Cells are numbered from 1 to 42, six rows of seven.
        val cell = { n: Int -> view().findViewById<TextView>(id("day_$n")) }
        val today = Calendar.getInstance()
        // Monday first by default: the 1st sits after as many cells as weekdays since Monday.
        val offset = { c: Calendar -> (c.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
            .get(Calendar.DAY_OF_WEEK).let { (it + 5) % 7 } }

        // Headers start at Monday.
        assertEquals("Mo", view().findViewById<TextView>(id("header_day_0")).text)
        // If the month starts on a Wednesday, the offset is (4 + 5) % 7 = 2, so the 15th sits in
        // cell 17.
        val todayCell = cell(offset(today) + today.get(Calendar.DAY_OF_MONTH))
        assertEquals(today.get(Calendar.DAY_OF_MONTH).toString(), todayCell.text)
        // Only today's cell gets a background.
        assertNotNull(todayCell.background)

        provider.onReceive(context, Intent(context, Calendar2::class.java).setAction("$pkg.ACTION_NEXT_MONTH"))
        val next = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1) }
        assertEquals("1", cell(offset(next) + 1).text)
        // Today is not in the next month, so no cell may be marked.
        assertTrue((1..42).none { cell(it).background != null })
        // Five rows hold 35 cells. A month starting at offset 5 with 31 days needs 36, so the
        // sixth row shows.
        val sixthRowUsed = offset(next) + next.getActualMaximum(Calendar.DAY_OF_MONTH) > 35
        assertEquals(if (sixthRowUsed) View.VISIBLE else View.GONE, view().findViewById<View>(id("row_6")).visibility)

        // commit() writes synchronously, so the redraw that follows reads Sunday (0).
        context.getSharedPreferences("CalendarPrefs", Context.MODE_PRIVATE).edit().putInt("FirstDayOfWeek_$widget", 0).commit()
        // Going back a month returns to the current one, now drawn Sunday-first.
        provider.onReceive(context, Intent(context, Calendar2::class.java).setAction("$pkg.ACTION_PREV_MONTH"))
        assertEquals("Su", view().findViewById<TextView>(id("header_day_0")).text)
        // Moving the first weekday back one day shifts every cell right by one, wrapping: a 1st
        // that fell on a Sunday moves from offset 6 to 0.
        val sundayOffset = (offset(today) + 1) % 7
        assertEquals("1", cell(sundayOffset + 1).text)
    }

    @Test
    fun firstDayOfWeekScreenSavesSundayAndRedrawsTheWidget() {
        // Placed with its provider info, as a launcher does, which the screen reads.
        val widget = 1
        // CalendarConfig reads the provider from this info to address its update broadcast, so the
        // id has info but no created widget.
        shadowOf(manager).putWidgetInfo(widget, AppWidgetProviderInfo().apply { provider = ComponentName(context, Calendar3::class.java) })
        val activity = Robolectric.buildActivity(
            CalendarConfig::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
        ).setup().get()
        // The choices are in a dialog, so buttons are looked up in its window.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        sheet.withText("Sunday").performClick()
        sheet.withText("SAVE").performClick()

        // Sunday is stored as 0, the same value the month-grid test writes by hand.
        assertEquals(0, CalendarConfig.getFirstDayOfWeek(context, widget))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widget, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // The update must be the last broadcast and addressed to Calendar3, the provider given in
        // the widget info.
        val update = shadowOf(context).broadcastIntents.last()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.action)
        assertEquals(Calendar3::class.java.name, update.component?.className)
    }

    @Test
    fun yearProgressCountsDaysLeftAndFillsDots() {
        val widget = shadowOf(manager).createWidget(Calendar5::class.java, R.layout.calendar5_layout)
        val view = shadowOf(manager).getViewFor(widget)
        val now = ZonedDateTime.now()
        val newYear = LocalDate.of(now.year + 1, 1, 1).atStartOfDay(ZoneId.systemDefault())
        // toDays truncates. At 18:00 on 31 December only six hours remain, so the text reads 0
        // days left.
        assertEquals("${Duration.between(now, newYear).toDays()} days left", view.findViewById<TextView>(R.id.days_left_text).text)
        assertEquals("until ${now.year + 1}", view.findViewById<TextView>(R.id.until_year_text).text)

        // Day 183 gives 183 * 100 / 365 = 50. Day 366 of a leap year would give 100, which the cap
        // keeps at 100.
        val progress = minOf(100, now.dayOfYear * 100 / 365)
        // Dot n sits in row n / 10 and column n % 10, so dot 37 is dot_3_7. Each drawable is
        // identified by the resource it was created from.
        val shown = (0..99).map { view.findViewById<android.widget.ImageView>(id("dot_${it / 10}_${it % 10}")).drawable }
            .map { shadowOf(it).createdFromResId }
        // With progress 50, dots 0 to 48 are previous (49 dots), dot 49 is current, and the
        // remaining dots are neither.
        assertEquals(maxOf(0, progress - 1), shown.count { it == R.drawable.square_dot_previous })
        assertEquals(if (progress > 0) 1 else 0, shown.count { it == R.drawable.square_dot_current })
    }

    /**
     * findViewsWithText matches text that contains the string, ignoring case; single() then
     * requires exactly one match.
     */
    private fun View.withText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()
}
