/*
 * Covers the aspect-ratio path for widgets. WidgetRatioPreferences holds a pending choice, and
 * applyPendingToWidgets copies it into per-id flags. WidgetPinnedReceiver stores a flag from its
 * intent extra or from the pending choice. WidgetRatioUtils turns a fixed flag and the widget's
 * minimum size into padding on RemoteViews. The preferences persist through the context, so the
 * assertions depend on the order of calls within each test.
 */
package com.evviro.i.widgets.pack.utils

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.RemoteViews
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.widgets.WidgetPinnedReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ratio choice travels from the pin request to the widget's own flag and padding. */
@RunWith(RobolectricTestRunner::class)
class WidgetRatioTest {

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Padding comes back in pixels, so each expected dp value is multiplied by this density.
     */
    private val density = context.resources.displayMetrics.density

    @Test
    fun squareRatioPadsTheWiderSide() {
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200)
        }
        // 400x200 dp: the square side is the smaller value, 200, and the wider side is padded by
        // (400-200)/2 = 100 dp, converted to pixels; the height gets no padding.
        val dimensions = WidgetRatioUtils.enforceAspectRatio(context, options, WidgetRatioUtils.AspectRatio.SQUARE)
        assertEquals(200, dimensions.targetDimensionDp)
        assertEquals((100 * density).toInt(), dimensions.widthPaddingPx)
        assertEquals(0, dimensions.heightPaddingPx)
    }

    @Test
    fun pendingChoiceGoesOnlyToNewWidgetsAndIsPaddedWhenFixed() {
        // Id 1 gets false first; the second apply lists id 1 again with true, yet it stays false,
        // so an id that already has a flag keeps it.
        WidgetRatioPreferences.setPendingRatio(context, false)
        WidgetRatioPreferences.applyPendingToWidgets(context, intArrayOf(1))
        WidgetRatioPreferences.setPendingRatio(context, true)
        WidgetRatioPreferences.applyPendingToWidgets(context, intArrayOf(1, 2))
        assertFalse(WidgetRatioPreferences.isFixedRatio(context, 1))
        assertTrue(WidgetRatioPreferences.isFixedRatio(context, 2))

        val manager = AppWidgetManager.getInstance(context)
        // Binding id 2 to a provider lets updateAppWidgetOptions store the min sizes that
        // applyUserPreference reads back.
        shadowOf(manager).bindAppWidgetId(2, ComponentName(context, WidgetPinnedReceiver::class.java))
        manager.updateAppWidgetOptions(2, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
        })
        val views = RemoteViews(context.packageName, android.R.layout.simple_list_item_1)
        // 300x100 dp with id 2 fixed gives (300-100)/2 = 100 dp of left padding on text1, the root
        // of simple_list_item_1.
        WidgetRatioUtils.applyUserPreference(context, views, manager, 2, android.R.id.text1)
        val view = views.apply(context, FrameLayout(context))
        assertEquals((100 * density).toInt(), view.paddingLeft)

        // Removing the id drops its flag, so isFixedRatio returns false again.
        WidgetRatioPreferences.removeRatios(context, intArrayOf(2))
        assertFalse(WidgetRatioPreferences.isFixedRatio(context, 2))
    }

    @Test
    fun pinnedReceiverStoresTheExtraOrThePendingChoice() {
        WidgetPinnedReceiver().onReceive(context, Intent()
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5).putExtra("use_fixed_ratio", true))
        assertTrue(WidgetRatioPreferences.isFixedRatio(context, 5))

        WidgetRatioPreferences.setPendingRatio(context, true)
        // With no use_fixed_ratio extra, the receiver falls back to the pending choice set just
        // before.
        WidgetPinnedReceiver().onReceive(context, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 6))
        assertTrue(WidgetRatioPreferences.isFixedRatio(context, 6))
    }

    @Test
    fun defaultChoiceCanBeClearedToAskAgain() {
        WidgetRatioPreferences.setDefaultFixedRatio(context, true)
        assertEquals(true, WidgetRatioPreferences.getDefaultFixedRatio(context))
        // null clears the stored default, which is a different state from false.
        WidgetRatioPreferences.setDefaultFixedRatio(context, null)
        assertEquals(null, WidgetRatioPreferences.getDefaultFixedRatio(context))
    }
}
