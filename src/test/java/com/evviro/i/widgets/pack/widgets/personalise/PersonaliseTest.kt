/*
 * Robolectric tests place the age counter, photo frame and text label widgets on the shadow
 * AppWidgetManager, drive their taps and config screen, and read back shared preferences and
 * rendered views. Each tap on a widget view is followed by idling the main looper, so the
 * resulting broadcast and redraw finish before the check. The photo frame test runs a Compose
 * config activity through ActivityScenario. An empty compose rule attaches to whatever activity is
 * launched, and the test answers that activity's image picker request by hand.
 */
package com.evviro.i.widgets.pack.widgets.personalise

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.PhotoFrameWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit

/** The age counter, photo frame and text label widgets. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PersonaliseTest {

    /**
     * An empty rule launches no activity itself; it finds the Compose content of the activity that
     * ActivityScenario starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)

    /** A small photo in the app's files, as the user's picker would hand one over. */
    private fun photoUri(): Uri {
        val file = File(context.filesDir, "photo.png")
        // A 40 by 30 bitmap of one solid colour, saved as PNG in filesDir, gives a file URI that
        // the widget can load.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun ageCounterShowsTheAgeAndATapChangesTheQuote() {
        val id = shadowOf(manager).createWidget(AgeCounter::class.java, R.layout.agecounter_layout)
        // A birth date 10,000 days back gives the widget an age to show before the first update.
        AgeCounter.saveBirthDate(context, id, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10_000))
        AgeCounter().onUpdate(context, manager, intArrayOf(id))
        val prefs = context.getSharedPreferences("com.evviro.i.widgets.pack.AgeCounter", Context.MODE_PRIVATE)
        // -1 marks a missing quote index; after the tap the stored value must differ from this
        // one.
        val before = prefs.getInt("quote_index_$id", -1)

        val view = shadowOf(manager).getViewFor(id)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.age_days).visibility)
        // The tap sends a broadcast; idling the main looper lets it be handled before the index is
        // read again.
        view.findViewById<View>(R.id.age_quote).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(before, prefs.getInt("quote_index_$id", -1))
    }

    @Test
    fun ageIsWholeDaysAndYearsOfAverageLength() {
        // calculateAge is private on the companion, so it is reached by reflection with access
        // turned on.
        val calculateAge = AgeCounter.Companion::class.java.getDeclaredMethod("calculateAge", Long::class.java)
            .apply { isAccessible = true }
        // The extra 20 hours checks that a partial day is dropped: days stays exactly 10,000.
        val birth = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10_000) - TimeUnit.HOURS.toMillis(20)
        val (days, years) = calculateAge.invoke(AgeCounter.Companion, birth) as Pair<Long, Double>
        assertEquals(10_000L, days)
        // Years are counted at 365.25 days: 10,000 / 365.25 is about 27.379, within 0.01 of 27.38.
        assertEquals(27.38, years, 0.01)
    }

    @Test
    fun photoFrameShowsThePickedPhoto() {
        val id = shadowOf(manager).createWidget(WidgetPhotoFrame1::class.java, R.layout.widget_photo_frame_1)
        val uri = photoUri()
        val scenario = ActivityScenario.launchActivityForResult<PhotoFrameWidgetConfigActivity>(
            Intent(context, PhotoFrameWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        )
        // Select Image starts the picker for a result; the test takes that request and returns
        // RESULT_OK with the photo URI as its data.
        compose.onNodeWithText("Select Image").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The button may lie below the small default screen, so it is pressed through its action.
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)

        // On save the config screen reports success and stores the URI under image in a per-widget
        // preference file. It also pushes a view whose photo is a decoded bitmap wider than one
        // pixel.
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        val prefs = context.getSharedPreferences("WidgetPhotoFrame1_$id", Context.MODE_PRIVATE)
        assertEquals(uri.toString(), prefs.getString("image", null))
        val photo = shadowOf(manager).getViewFor(id).findViewById<ImageView>(R.id.widget_photo).drawable
        assertTrue((photo as BitmapDrawable).bitmap.width > 1)
    }

    @Test
    fun configuredTextLabelTogglesItsBackgroundOnTap() {
        val id = shadowOf(manager).createWidget(WidgetText1::class.java, R.layout.widget_text_1)
        WidgetText1.saveWidgetText(context, id, "HELLO")
        WidgetText1.updateAppWidget(context, manager, id)
        // The state is recorded after the first draw, so the check holds whichever background is
        // the default.
        val before = WidgetText1.getBackgroundState(context, id)

        shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widget_text_layout_root).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(!before, WidgetText1.getBackgroundState(context, id))
    }
}
