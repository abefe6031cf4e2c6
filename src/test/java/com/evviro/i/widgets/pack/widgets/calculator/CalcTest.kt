package com.evviro.i.widgets.pack.widgets.calculator

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.ParcellingAppWidgetManager
import com.evviro.i.widgets.pack.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Key taps reach the calculator's onReceive and its display. The host rebuilds a widget's views
 * on each full update, as a launcher does after a restart or a rotation.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ParcellingAppWidgetManager::class])
class CalcTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)

    private var id = 0

    /** Places the widget, taps the keys on its views and returns what the display shows. */
    private fun press(provider: Class<out AppWidgetProvider>, layout: Int, keys: String): String {
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true)
        id = shadowOf(manager).createWidget(provider, layout)
        for (key in keys.split(" ")) {
            val button = context.resources.getIdentifier("btn_$key", "id", context.packageName)
            shadowOf(manager).getViewFor(id).findViewById<View>(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        return shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.display).text.toString()
    }

    private fun calc(keys: String) = press(Calc::class.java, R.layout.calc_layout, keys)
    private fun calc2(keys: String) = press(Calc2::class.java, R.layout.calc2_layout, keys)

    @Test
    fun sevenPlusFiveShowsTwelve() {
        assertEquals("7+5", calc2("7 plus 5"))
        assertEquals("12", calc2("7 plus 5 equals"))
        assertEquals("12", calc("7 plus 5 equals"))
        assertEquals("12", context.getSharedPreferences("WidgetCalc_$id", 0).getString("display", null))
    }

    @Test
    fun arithmeticAndRounding() {
        // Chained operators, a repeated equals, and division by zero.
        assertEquals("5×", calc("2 plus 3 multiply"))
        // A second operator replaces the first; removing a signed digit leaves zero.
        assertEquals("15", calc("5 plus multiply 3 equals"))
        assertEquals("0", calc("5 plusminus backspace"))
        assertEquals("8", calc("2 plus 3 equals equals"))
        assertEquals("Error", calc2("8 divide 0 equals"))
        // Calc keeps ten decimals; Calc2 fits ten characters; long results go scientific.
        assertEquals("0.3333333333", calc("1 divide 3 equals"))
        assertEquals("3.33333", calc2("1 0 divide 3 equals"))
        assertEquals("3.33333E-1", calc2("1 divide 3 equals"))
        assertEquals("1.234568E12", calc("1 2 3 4 5 6 7 8 9 0 1 2 multiply 1 0 equals"))
        // Grouped integer digits and percent.
        assertEquals("1,234,567", calc2("1 2 3 4 5 6 7"))
        assertEquals("0.5", calc("5 0 percent"))
        assertEquals("0.5", calc2("5 0 percent"))
    }
}
