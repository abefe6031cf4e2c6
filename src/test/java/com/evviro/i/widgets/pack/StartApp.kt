package com.evviro.i.widgets.pack

import android.Manifest
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: launches MainActivity under Robolectric, with the app's network hosts mapped onto the
 * stand-in server, and writes a PNG of each tab to target/start/ and of each widget the manifest
 * declares to target/start/widgets/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val out = File("target/start").apply { mkdirs() }
        listOf("Widgets", "Wallpapers", "Settings").forEachIndexed { index, tab ->
            rule.onNodeWithText(tab).performClick()
            rule.mainClock.advanceTimeBy(3_000)
            rule.waitForIdle()
            Thread.sleep(1_500)
            rule.mainClock.advanceTimeBy(1_000)
            rule.waitForIdle()
            val bitmap = rule.activity.window.decorView.drawToBitmap()
            File(out, "tab-$index-${tab.lowercase()}.png").outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("Wrote target/start/tab-$index-${tab.lowercase()}.png")
        }
    }

    /**
     * Places every widget provider of the manifest as a launcher does, then draws each one. The
     * phone reports 42 %, charging, and a connected headset "Pods" reports 80 % to the widgets that
     * declare its battery broadcast.
     */
    @Test
    fun widgets() {
        val context = rule.activity
        val manager = AppWidgetManager.getInstance(context)
        val out = File("target/start/widgets").apply { mkdirs() }
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        )
        shadowOf(context.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val headset = context.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(headset).setName("Pods")
        val headsetBattery = Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
            .putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
            .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 80)
        val headsetReceivers = context.packageManager
            .queryBroadcastReceivers(Intent(headsetBattery).setPackage(context.packageName), 0)
            .map { it.activityInfo.name }
        val receivers = context.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName),
            PackageManager.GET_META_DATA
        )
        for (receiver in receivers) {
            val info = receiver.activityInfo
            val xml = info.metaData?.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) ?: continue
            val attributes = providerAttributes(context, xml)
            val density = context.resources.displayMetrics.density
            val widthDp = attributes.getValue("minWidth")
            val heightDp = attributes.getValue("minHeight")
            @Suppress("UNCHECKED_CAST")
            val provider = Class.forName(info.name) as Class<out AppWidgetProvider>
            val id = shadowOf(manager).createWidget(provider, attributes.getValue("initialLayout"))
            manager.updateAppWidgetOptions(id, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            })
            provider.getDeclaredConstructor().newInstance().onUpdate(context, manager, intArrayOf(id))
            if (info.name in headsetReceivers) context.sendBroadcast(Intent(headsetBattery).setClassName(context, info.name))
            shadowOf(Looper.getMainLooper()).idle()
            val view = shadowOf(manager).getViewFor(id)
            val width = (widthDp * density).toInt()
            val height = (heightDp * density).toInt()
            view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, width, height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply { drawColor(Color.DKGRAY) }.also { view.draw(it) }
            val name = info.name.removePrefix("com.evviro.i.widgets.pack.widgets.")
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Wrote target/start/widgets/$name.png")
        }
    }

    /** minWidth and minHeight in dp, and initialLayout, of an appwidget-provider XML. */
    private fun providerAttributes(context: Context, xml: Int): Map<String, Int> {
        val parser = context.resources.getXml(xml)
        while (parser.next() != XmlPullParser.START_TAG) continue
        val attributes = mutableMapOf<String, Int>()
        for (i in 0 until parser.attributeCount) {
            when (val name = parser.getAttributeName(i)) {
                "minWidth", "minHeight" ->
                    attributes[name] = (parser.getAttributeValue(i).removeSuffix("dip").removeSuffix("dp").toFloat()).toInt()
                "initialLayout" -> attributes[name] = parser.getAttributeResourceValue(i, 0)
            }
        }
        return attributes
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun mapHosts() {
            StandInServer.start()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
