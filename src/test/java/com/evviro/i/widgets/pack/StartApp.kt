package com.evviro.i.widgets.pack

import android.Manifest
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.graphics.Paint
import android.net.Uri
import android.os.Parcel
import android.view.View
import android.widget.RemoteViews
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import org.json.JSONObject
import com.evviro.i.widgets.pack.widgets.applauncher.AppLauncherHelper
import com.evviro.i.widgets.pack.widgets.applauncher.AppLauncherWidgetConfigActivity
import com.evviro.i.widgets.pack.widgets.health.BasePedometerWidget
import com.evviro.i.widgets.pack.widgets.health.BaseWaterWidget
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import stubs.StandInServer
import java.io.File
import java.net.URL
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
        playMusic(context)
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
            seedLauncher(context, info.name, id)
            manager.updateAppWidgetOptions(id, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            })
            val weather = info.name.contains(".widgets.weather.")
            if (weather) configureCity(context, id)
            shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(weather)
            provider.getDeclaredConstructor().newInstance().onUpdate(context, manager, intArrayOf(id))
            // The step counter's service would push today's count; the start pushes one.
            if (BasePedometerWidget::class.java.isAssignableFrom(provider)) {
                context.sendBroadcast(Intent(context, provider).putExtra("steps", 7_342))
            }
            // Three taps on a water widget, as for three glasses drunk.
            if (BaseWaterWidget::class.java.isAssignableFrom(provider)) repeat(3) {
                shadowOf(manager).getViewFor(id).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            if (info.name in headsetReceivers) context.sendBroadcast(Intent(headsetBattery).setClassName(context, info.name))
            shadowOf(Looper.getMainLooper()).idle()
            if (weather) awaitFetch(manager, id)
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
     * Gives a weather widget a city as WeatherWidgetConfigActivity does, with the coordinates the
     * platform Geocoder would find for the sun widgets (the stand-in server's), on a network that
     * reaches the internet.
     */
    private fun configureCity(context: Context, id: Int) {
        val place = JSONObject(URL("https://geocoding-api.open-meteo.com/v1/search?name=Paris&count=1").readText())
            .getJSONArray("results").getJSONObject(0)
        context.getSharedPreferences("WeatherWidgetPrefs", Context.MODE_PRIVATE).edit()
            .putString("city_$id", "Paris")
            .putBoolean("celsius_$id", true)
            .putString("lat_$id", place.getDouble("latitude").toString())
            .putString("lng_$id", place.getDouble("longitude").toString())
            .commit()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /** Idles the main looper until the widget's fetch on Dispatchers.IO has redrawn it, for at most 10 s. */
    private fun awaitFetch(manager: AppWidgetManager, id: Int) {
        val placeholder = shadowOf(manager).getViewFor(id)
        repeat(200) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(manager).getViewFor(id) !== placeholder) return
        }
    }

    /**
     * Grants the music widgets notification access and gives them a player's session: the device's
     * media session, which Robolectric's MediaSessionManager shadow stands in for.
     */
    private fun playMusic(context: Context) {
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners",
            ComponentName(context, NotificationListener::class.java).flattenToString())
        val controller = MediaController(context, MediaSession(context, "start").sessionToken)
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Blue in Green")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Miles Davis")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 337_000).build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 120_000, 1f).build())
        shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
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

    /**
     * Sets each launcher widget but launcher2 (text mode) to open this app in icon mode, each with
     * its own icon of the config screen's grid, as that screen saves them.
     */
    private fun seedLauncher(context: Context, provider: String, id: Int) {
        val name = provider.substringAfterLast('.')
        val number = name.removePrefix("launcher").toIntOrNull()?.takeIf { it != 2 } ?: return
        val prefs = "com.evviro.i.widgets.pack.applauncher.$name"
        val icon = context.getDrawable(R.drawable.ic_launcher_foreground)!!
        // Robolectric keeps no app icons; the widgets read this app's again when they draw.
        shadowOf(context.packageManager).setApplicationIcon(context.packageName, icon)
        AppLauncherHelper.saveAppPref(context, prefs, id, AppLauncherWidgetConfigActivity.AppInfo("Widgets", context.packageName, icon))
        val icons = listOf("rocket", "star", "heart", "sun", "moon", "cloud", "fire", "globe", "gift")
        AppLauncherHelper.saveCustomIconPref(context, prefs, id, "ic_folderapp_${icons[number - 1]}")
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
 * recycles after updateAppWidget (the photo and camera widgets do) still draws. A partial update
 * is applied onto the views the launcher shows, which Robolectric's manager does not do.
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

    @Implementation
    protected fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) {
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId))
    }
}
