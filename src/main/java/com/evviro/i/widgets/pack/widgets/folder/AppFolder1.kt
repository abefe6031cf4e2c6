/*
 * A home-screen widget that shows up to nine app icons, each of which launches its app when
 * tapped, or a single tap-to-configure prompt when no apps are stored. Each widget's settings live
 * in one private SharedPreferences file under keys built from its widget id: a JSON array of name
 * and package pairs, and a boolean for full-colour versus grayscale icons. The companion's load
 * and save functions are public, so other classes can read and write these entries. onUpdate and
 * onAppWidgetOptionsChanged both go through updateAppWidget. It loads both settings, applies the
 * square-ratio preference, fills the slots or the prompt, and pushes the RemoteViews. onDeleted
 * removes both keys along with the widget's ratio entries.
 */
package com.evviro.i.widgets.pack.widgets.folder

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.AppFolderWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * AppFolder1 - A widget provider that displays a folder with up to 9 apps
 * Features configurable app selection
 */
class AppFolder1 : AppWidgetProvider() {

    companion object {
        private const val TAG = "AppFolder1"
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.AppFolder1"
        /**
         * Keys are prefix + id + suffix. For widget 42 they are "widget_appfolder_42_apps" and
         * "widget_appfolder_42_use_icons".
         */
        private const val PREF_PREFIX_KEY = "widget_appfolder_"
        private const val PREF_APPS_KEY = "_apps"
        private const val PREF_USE_ICONS_KEY = "_use_icons"
        /**
         * Must equal the nine ids in each lookup array below. Stored apps past the ninth are never
         * drawn.
         */
        private const val MAX_APP_POSITIONS = 9
        /**
         * Launch request codes are id * 10 + slot. For example, widget 7, slot 3 gives 73, so
         * slots 0 to 8 of one widget never share a code.
         */
        private const val REQUEST_CODE_MULTIPLIER = 10
        /**
         * Used when a drawable reports no intrinsic size (zero or negative), as shape or colour
         * drawables can.
         */
        private const val DEFAULT_BITMAP_SIZE = 256

        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        /**
         * Returns apps in saved order with icons fetched live from PackageManager. An empty list,
         * which leads to the unconfigured prompt, means the key was missing or the JSON failed to
         * parse.
         */
        fun loadAppsPref(
            context: Context,
            appWidgetId: Int
        ): List<AppFolderWidgetConfigActivity.AppInfo> {
            val prefs = getSharedPreferences(context)
            val key = "$PREF_PREFIX_KEY$appWidgetId$PREF_APPS_KEY"
            val jsonString = prefs.getString(key, null) ?: return emptyList()
            try {
                val jsonArray = JSONArray(jsonString)
                val pm = context.packageManager
                val result = mutableListOf<AppFolderWidgetConfigActivity.AppInfo>()

                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    val appName = obj.getString("appName")
                    val pkgName = obj.getString("packageName")

                    // The catch is per entry, so an uninstalled package is dropped alone. Later
                    // apps then move up one slot.
                    try {
                        val icon = pm.getApplicationIcon(pkgName)
                        result.add(AppFolderWidgetConfigActivity.AppInfo(appName, pkgName, icon, true))
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.d(TAG, "App no longer installed: $pkgName")
                    }
                }

                return result
            } catch (e: Exception) {
                Log.e(TAG, "Error loading apps preference", e)
                return emptyList()
            }
        }

        /**
         * Only name and package are stored. The icon is re-read at load time, so a changed app
         * icon appears on the next update. apply() writes asynchronously.
         */
        fun saveAppsPref(
            context: Context,
            appWidgetId: Int,
            apps: List<AppFolderWidgetConfigActivity.AppInfo>
        ) {
            try {
                val jsonArray = JSONArray()
                apps.forEach { app ->
                    val appObj = JSONObject()
                    appObj.put("appName", app.appName)
                    appObj.put("packageName", app.packageName)
                    jsonArray.put(appObj)
                }

                val prefs = getSharedPreferences(context)
                val editor = prefs.edit()
                editor.putString(
                    "$PREF_PREFIX_KEY$appWidgetId$PREF_APPS_KEY",
                    jsonArray.toString()
                )
                editor.apply()
            } catch (e: Exception) {
                Log.e(TAG, "Error saving apps preference", e)
            }
        }

        fun loadUseIconsPref(context: Context, appWidgetId: Int): Boolean {
            return try {
                val prefs = getSharedPreferences(context)
                val key = "$PREF_PREFIX_KEY$appWidgetId$PREF_USE_ICONS_KEY"
                // An unset key means full-colour icons.
                prefs.getBoolean(key, true)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading use icons preference", e)
                true
            }
        }

        fun saveUseIconsPref(context: Context, appWidgetId: Int, useIcons: Boolean) {
            try {
                val prefs = getSharedPreferences(context)
                val editor = prefs.edit()
                editor.putBoolean(
                    "$PREF_PREFIX_KEY$appWidgetId$PREF_USE_ICONS_KEY",
                    useIcons
                )
                editor.apply()
            } catch (e: Exception) {
                Log.e(TAG, "Error saving use icons preference", e)
            }
        }

        /**
         * Converts a drawable to a bitmap for widget display
         */
        private fun drawableToBitmap(drawable: Drawable): Bitmap {
            // For example, a drawable with intrinsic size -1 by -1 is rendered at 256 by 256.
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: DEFAULT_BITMAP_SIZE
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: DEFAULT_BITMAP_SIZE

            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                val canvas = Canvas(bitmap)
                // Drawables start with empty bounds, so without this nothing would be drawn onto
                // the canvas.
                drawable.setBounds(0, 0, width, height)
                drawable.draw(canvas)
            }
        }

        /**
         * Converts a bitmap to grayscale for disabled state
         */
        private fun toGrayscale(bitmap: Bitmap): Bitmap {
            val width = bitmap.width
            val height = bitmap.height
            val grayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(grayBitmap)
            val paint = Paint()
            // Saturation 0 maps each pixel to a gray of similar luminance and keeps its alpha, so
            // transparent icon edges stay transparent.
            val colorMatrix = ColorMatrix().apply { setSaturation(0f) }
            paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)

            return grayBitmap
        }

        /**
         * Creates a PendingIntent with appropriate flags
         */
        private fun createPendingIntent(
            context: Context,
            intent: Intent,
            requestCode: Int
        ): PendingIntent {
            // FLAG_UPDATE_CURRENT refreshes extras on an existing matching PendingIntent.
            // FLAG_IMMUTABLE meets the mutability-flag requirement of newer Android versions.
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    /**
     * Gets container view ID for the specified position - clamps to valid range
     */
    private fun getContainerViewId(position: Int): Int {
        val containerIds = intArrayOf(
            R.id.app_icon_0, R.id.app_icon_1, R.id.app_icon_2,
            R.id.app_icon_3, R.id.app_icon_4, R.id.app_icon_5,
            R.id.app_icon_6, R.id.app_icon_7, R.id.app_icon_8
        )
        // Clamping turns a bad position into the nearest edge slot instead of an index error. For
        // example, -1 becomes 0 and 12 becomes 8.
        val safePosition = position.coerceIn(0, containerIds.size - 1)
        return containerIds[safePosition]
    }

    /**
     * Gets image view ID for the specified position - clamps to valid range
     */
    private fun getImageViewId(position: Int): Int {
        val imageIds = intArrayOf(
            R.id.app_image_0, R.id.app_image_1, R.id.app_image_2,
            R.id.app_image_3, R.id.app_image_4, R.id.app_image_5,
            R.id.app_image_6, R.id.app_image_7, R.id.app_image_8
        )
        val safePosition = position.coerceIn(0, imageIds.size - 1)
        return imageIds[safePosition]
    }

    /**
     * Gets text view ID for the specified position - clamps to valid range
     */
    private fun getTextViewId(position: Int): Int {
        val textIds = intArrayOf(
            R.id.app_initial_0, R.id.app_initial_1, R.id.app_initial_2,
            R.id.app_initial_3, R.id.app_initial_4, R.id.app_initial_5,
            R.id.app_initial_6, R.id.app_initial_7, R.id.app_initial_8
        )
        val safePosition = position.coerceIn(0, textIds.size - 1)
        return textIds[safePosition]
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Runs once for the whole batch, before any widget in it is redrawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { widgetId ->
            updateAppWidget(context, appWidgetManager, widgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        // One editor and one apply cover both keys of every deleted id.
        val editor = getSharedPreferences(context).edit()
        appWidgetIds.forEach { widgetId ->
            editor.remove("$PREF_PREFIX_KEY$widgetId$PREF_APPS_KEY")
            editor.remove("$PREF_PREFIX_KEY$widgetId$PREF_USE_ICONS_KEY")
        }
        editor.apply()
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // A resize redraws the widget so the square ratio is re-applied. newOptions is not read.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // On any failure updateAppWidget is never reached, so the widget keeps its previous
        // content.
        try {
            val configuredApps = loadAppsPref(context, appWidgetId)
            val useIcons = loadUseIconsPref(context, appWidgetId)
            // Each update starts from a fresh RemoteViews, which is why the setup functions set
            // visibility for every slot explicitly.
            val views = RemoteViews(context.packageName, R.layout.appfolder1_layout)

            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.SQUARE
            )

            // Set up configuration intent
            val configIntent = Intent(context, AppFolderWidgetConfigActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // A per-widget data URI makes the config Intents unequal. Without it,
                // FLAG_UPDATE_CURRENT could let one widget's config intent replace another's extra
                // widget id.
                data = Uri.parse("widget://appfolder/config/$appWidgetId")
            }

            val configPendingIntent = createPendingIntent(context, configIntent, appWidgetId)

            // The stored list alone decides the state. A list whose packages are all uninstalled
            // falls back to the configure prompt.
            if (configuredApps.isNotEmpty()) {
                setupConfiguredWidget(context, views, configuredApps, useIcons, appWidgetId)
            } else {
                setupUnconfiguredWidget(context, views, configPendingIntent)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId", e)
        }
    }

    private fun setupConfiguredWidget(
        context: Context,
        views: RemoteViews,
        configuredApps: List<AppFolderWidgetConfigActivity.AppInfo>,
        useIcons: Boolean,
        appWidgetId: Int
    ) {
        // Setup configured apps
        for (i in 0 until MAX_APP_POSITIONS) {
            // For example, 3 apps fill slots 0 to 2, and slots 3 to 8 have both image and initial
            // hidden.
            if (i < configuredApps.size) {
                setupAppPosition(context, views, i, configuredApps[i], useIcons, appWidgetId)
            } else {
                views.setViewVisibility(getImageViewId(i), View.GONE)
                views.setViewVisibility(getTextViewId(i), View.GONE)
            }
        }
    }

    private fun setupAppPosition(
        context: Context,
        views: RemoteViews,
        position: Int,
        app: AppFolderWidgetConfigActivity.AppInfo,
        useIcons: Boolean,
        appWidgetId: Int
    ) {
        val imageViewId = getImageViewId(position)
        val textViewId = getTextViewId(position)
        val containerViewId = getContainerViewId(position)

        // Both branches show the image and hide the initial. The setting only switches between the
        // original and the grayscale bitmap.
        if (useIcons) {
            // Show the icon
            views.setViewVisibility(imageViewId, View.VISIBLE)
            views.setViewVisibility(textViewId, View.GONE)

            val bitmap = drawableToBitmap(app.icon)
            views.setImageViewBitmap(imageViewId, bitmap)
        } else {
            // Show the icon in grayscale
            views.setViewVisibility(imageViewId, View.VISIBLE)
            views.setViewVisibility(textViewId, View.GONE)

            val originalBitmap = drawableToBitmap(app.icon)
            val grayscaleBitmap = toGrayscale(originalBitmap)
            views.setImageViewBitmap(imageViewId, grayscaleBitmap)
        }

        // Set click intent to launch the app
        val launchIntent = context.packageManager.getLaunchIntentForPackage(app.packageName)
        if (launchIntent != null) {
            // Needed because the launch starts outside any activity task.
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val pendingIntent = createPendingIntent(
                context,
                launchIntent,
                appWidgetId * REQUEST_CODE_MULTIPLIER + position
            )
            views.setOnClickPendingIntent(containerViewId, pendingIntent)
        }
    }

    private fun setupUnconfiguredWidget(
        context: Context,
        views: RemoteViews,
        configPendingIntent: PendingIntent
    ) {
        // Hide all app slots except the first for unconfigured state
        for (i in 1 until MAX_APP_POSITIONS) {
            views.setViewVisibility(getImageViewId(i), View.GONE)
            views.setViewVisibility(getTextViewId(i), View.GONE)
        }

        // Show configuration message in the first position
        views.setViewVisibility(getImageViewId(0), View.GONE)
        views.setViewVisibility(getTextViewId(0), View.VISIBLE)
        views.setTextViewText(
            getTextViewId(0),
            context.getString(R.string.tap_to_configure)
        )

        // Make the entire widget clickable for configuration
        views.setOnClickPendingIntent(R.id.widget_root, configPendingIntent)
    }
}
