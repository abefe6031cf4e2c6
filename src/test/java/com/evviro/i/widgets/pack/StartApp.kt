package com.evviro.i.widgets.pack

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.RemoteViews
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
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
@Config(qualifiers = "w400dp-h860dp-xhdpi", shadows = [ParcellingAppWidgetManager::class])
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

    /** Places every widget provider of the manifest as a launcher does, then draws each one. */
    @Test
    fun widgets() {
        val context = rule.activity
        val manager = AppWidgetManager.getInstance(context)
        val out = File("target/start/widgets").apply { mkdirs() }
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
            seedPhoto(context, info.name, id)
            manager.updateAppWidgetOptions(id, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            })
            provider.getDeclaredConstructor().newInstance().onUpdate(context, manager, intArrayOf(id))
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

    /**
     * The photo widgets get a small picture written into the app's files, stored under their
     * preference keys as if the user had picked it.
     */
    private fun seedPhoto(context: Context, provider: String, id: Int) {
        val name = provider.substringAfterLast('.')
        val file = File(context.filesDir, "start-photo.png")
        if (!file.exists()) {
            val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(Color.rgb(100, 170, 230))
                drawRect(0f, 130f, 300f, 200f, Paint().apply { color = Color.rgb(70, 150, 60) })
                drawCircle(220f, 60f, 30f, Paint().apply { color = Color.rgb(250, 210, 60) })
            }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val uri = Uri.fromFile(file).toString()
        val prefs = { file: String -> context.getSharedPreferences(file, Context.MODE_PRIVATE).edit() }
        when (name) {
            "PhotoWidget", "PhotoWidget2", "PhotoWidget3" -> prefs("PhotoWidget_$id").putStringSet("images", setOf(uri)).commit()
            "WidgetPhotoFrame2" -> prefs("WidgetPhotoFrame2_$id").putString("left_image", uri).putString("right_image", uri).commit()
            "WidgetPhotoFrame1", "Camera2", "Camera3", "Camera4", "Camera5", "Calendar4" ->
                prefs("${name}_$id").putString("image", uri).commit()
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

/**
 * The launcher gets a parcelled copy of a widget's views, as on a device, so a bitmap the widget
 * recycles after updateAppWidget (the photo and camera widgets do) still draws.
 */
@Implements(AppWidgetManager::class)
class ParcellingAppWidgetManager : ShadowAppWidgetManager() {
    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        val parcel = Parcel.obtain()
        try {
            views.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            super.updateAppWidget(appWidgetId, RemoteViews.CREATOR.createFromParcel(parcel))
        } finally {
            parcel.recycle()
        }
    }
}
