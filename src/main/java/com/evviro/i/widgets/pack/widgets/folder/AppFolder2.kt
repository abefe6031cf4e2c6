/*
 * An Android home-screen widget provider that shows up to 21 chosen apps as tappable icons, or a
 * single "tap to configure" prompt when no apps are stored for that widget. The companion saves
 * and loads each widget's app list and icon flag in one private SharedPreferences file, using keys
 * built from a prefix, the widget id and a suffix. onUpdate and onAppWidgetOptionsChanged both
 * rebuild the whole RemoteViews through updateAppWidget, which picks the configured or
 * unconfigured setup depending on whether the loaded list is empty. onDeleted removes both keys
 * and the ratio entries for each deleted id.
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

class AppFolder2 : AppWidgetProvider() {

    companion object {
        private const val TAG = "AppFolder2"
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.AppFolder2"
        /**
         * Keys are PREF_PREFIX_KEY + id + suffix, so widget 42 stores its list under
         * "widget_appfolder2_42_apps" and its flag under "widget_appfolder2_42_use_icons".
         */
        private const val PREF_PREFIX_KEY = "widget_appfolder2_"
        private const val PREF_APPS_KEY = "_apps"
        private const val PREF_USE_ICONS_KEY = "_use_icons"
        private const val DEFAULT_BITMAP_SIZE = 256  // Default bitmap size when drawable has no intrinsic size
        /**
         * Equals the number of view ids mapped in each lookup function below, so valid positions
         * run from 0 to 20.
         */
        private const val MAX_APP_POSITIONS = 21
        /**
         * Click request codes are appWidgetId * 10 + position, so widget 7, position 3 gets
         * request code 73.
         */
        private const val REQUEST_CODE_MULTIPLIER = 10

        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        /**
         * Only the name and package are written as a JSON array string; icons are not stored and
         * are fetched again on load. apply() writes asynchronously, and any exception is logged
         * and dropped, leaving the old value in place.
         */
        fun saveAppsPref(context: Context, appWidgetId: Int, selectedApps: List<AppFolderWidgetConfigActivity.AppInfo>) {
            try {
                val jsonArray = JSONArray()
                for (app in selectedApps) {
                    val jsonObject = JSONObject()
                    jsonObject.put("appName", app.appName)
                    jsonObject.put("packageName", app.packageName)
                    jsonArray.put(jsonObject)
                }

                with(getSharedPreferences(context).edit()) {
                    putString(PREF_PREFIX_KEY + appWidgetId + PREF_APPS_KEY, jsonArray.toString())
                    apply()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error saving apps preference", e)
            }
        }

        /**
         * Returns an empty list if the key is missing or the JSON cannot be parsed. Saved order is
         * kept, but packages that are no longer installed are skipped, so the result can be
         * shorter than what was saved.
         */
        fun loadAppsPref(context: Context, appWidgetId: Int): List<AppFolderWidgetConfigActivity.AppInfo> {
            val prefs = getSharedPreferences(context)
            val jsonString = prefs.getString(PREF_PREFIX_KEY + appWidgetId + PREF_APPS_KEY, null)
                ?: return emptyList()
            return try {
                val jsonArray = JSONArray(jsonString)
                val packageManager = context.packageManager
                val apps = ArrayList<AppFolderWidgetConfigActivity.AppInfo>()
                for (index in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(index)
                    val appName = jsonObject.getString("appName")
                    val packageName = jsonObject.getString("packageName")

                    try {
                        // Icons come from the live PackageManager, so an app's current icon shows
                        // even though only the package name was saved.
                        val icon = packageManager.getApplicationIcon(packageName)
                        apps.add(AppFolderWidgetConfigActivity.AppInfo(appName, packageName, icon, true))
                    } catch (_: PackageManager.NameNotFoundException) {
                        Log.d(TAG, "App no longer installed: $packageName")
                    }
                }
                apps
            } catch (e: Exception) {
                Log.e(TAG, "Error loading apps preference", e)
                emptyList()
            }
        }

        fun saveUseIconsPref(context: Context, appWidgetId: Int, useIcons: Boolean) {
            try {
                with(getSharedPreferences(context).edit()) {
                    putBoolean(PREF_PREFIX_KEY + appWidgetId + PREF_USE_ICONS_KEY, useIcons)
                    apply()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error saving use icons preference", e)
            }
        }

        /**
         * Returns true both when the key was never written and when reading fails.
         */
        fun loadUseIconsPref(context: Context, appWidgetId: Int): Boolean {
            return try {
                val prefs = getSharedPreferences(context)
                prefs.getBoolean(PREF_PREFIX_KEY + appWidgetId + PREF_USE_ICONS_KEY, true)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading use icons preference", e)
                true // Default to using icons
            }
        }

        /**
         * Drawables that report no intrinsic size, such as plain color drawables returning -1, are
         * drawn at 256x256 instead. An icon reporting 192x192 is drawn at exactly that size.
         */
        private fun drawableToBitmap(drawable: Drawable): Bitmap {
            val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else DEFAULT_BITMAP_SIZE
            val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else DEFAULT_BITMAP_SIZE
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
            return bitmap
        }

        /**
         * Draws into a new bitmap of the same size through a zero-saturation color matrix, which
         * removes color but keeps alpha. The input bitmap is not modified.
         */
        private fun toGrayscale(bitmap: Bitmap): Bitmap {
            val width = bitmap.width
            val height = bitmap.height
            val grayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(grayBitmap)
            
            val paint = Paint().apply {
                colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
            }
            
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            return grayBitmap
        }

        /**
         * FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
         * FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
         */
        private fun createPendingIntent(context: Context, intent: Intent, requestCode: Int): PendingIntent {
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    /**
     * Positions are clamped first, so -3 maps to slot 0 and 25 maps to slot 20. This makes the
     * else branch unreachable; the same holds for the two lookups below.
     */
    private fun getContainerViewId(position: Int): Int {
        return when (position.coerceIn(0, MAX_APP_POSITIONS - 1)) {
            0 -> R.id.app_icon_0
            1 -> R.id.app_icon_1
            2 -> R.id.app_icon_2
            3 -> R.id.app_icon_3
            4 -> R.id.app_icon_4
            5 -> R.id.app_icon_5
            6 -> R.id.app_icon_6
            7 -> R.id.app_icon_7
            8 -> R.id.app_icon_8
            9 -> R.id.app_icon_9
            10 -> R.id.app_icon_10
            11 -> R.id.app_icon_11
            12 -> R.id.app_icon_12
            13 -> R.id.app_icon_13
            14 -> R.id.app_icon_14
            15 -> R.id.app_icon_15
            16 -> R.id.app_icon_16
            17 -> R.id.app_icon_17
            18 -> R.id.app_icon_18
            19 -> R.id.app_icon_19
            20 -> R.id.app_icon_20
            else -> R.id.app_icon_0
        }
    }

    /**
     * Returns the ImageView that shows the icon bitmap at a slot.
     */
    private fun getImageViewId(position: Int): Int {
        return when (position.coerceIn(0, MAX_APP_POSITIONS - 1)) {
            0 -> R.id.app_image_0
            1 -> R.id.app_image_1
            2 -> R.id.app_image_2
            3 -> R.id.app_image_3
            4 -> R.id.app_image_4
            5 -> R.id.app_image_5
            6 -> R.id.app_image_6
            7 -> R.id.app_image_7
            8 -> R.id.app_image_8
            9 -> R.id.app_image_9
            10 -> R.id.app_image_10
            11 -> R.id.app_image_11
            12 -> R.id.app_image_12
            13 -> R.id.app_image_13
            14 -> R.id.app_image_14
            15 -> R.id.app_image_15
            16 -> R.id.app_image_16
            17 -> R.id.app_image_17
            18 -> R.id.app_image_18
            19 -> R.id.app_image_19
            20 -> R.id.app_image_20
            else -> R.id.app_image_0
        }
    }

    /**
     * Returns the TextView at a slot. Slot 0's TextView also carries the configure prompt.
     */
    private fun getTextViewId(position: Int): Int {
        return when (position.coerceIn(0, MAX_APP_POSITIONS - 1)) {
            0 -> R.id.app_initial_0
            1 -> R.id.app_initial_1
            2 -> R.id.app_initial_2
            3 -> R.id.app_initial_3
            4 -> R.id.app_initial_4
            5 -> R.id.app_initial_5
            6 -> R.id.app_initial_6
            7 -> R.id.app_initial_7
            8 -> R.id.app_initial_8
            9 -> R.id.app_initial_9
            10 -> R.id.app_initial_10
            11 -> R.id.app_initial_11
            12 -> R.id.app_initial_12
            13 -> R.id.app_initial_13
            14 -> R.id.app_initial_14
            15 -> R.id.app_initial_15
            16 -> R.id.app_initial_16
            17 -> R.id.app_initial_17
            18 -> R.id.app_initial_18
            19 -> R.id.app_initial_19
            20 -> R.id.app_initial_20
            else -> R.id.app_initial_0
        }
    }

    /**
     * Both branches show the image and hide the text. The only difference is that useIcons ==
     * false draws the icon in grayscale, so the initials TextView is never shown for a configured
     * app.
     */
    private fun setupAppPosition(
        context: Context,
        views: RemoteViews,
        position: Int,
        app: AppFolderWidgetConfigActivity.AppInfo,
        useIcons: Boolean,
        appWidgetId: Int
    ) {
        val imageId = getImageViewId(position)
        val textId = getTextViewId(position)
        val containerId = getContainerViewId(position)
        
        if (useIcons) {
            views.setViewVisibility(imageId, View.VISIBLE)
            views.setViewVisibility(textId, View.GONE)
            views.setImageViewBitmap(imageId, drawableToBitmap(app.icon))
        } else {
            views.setViewVisibility(imageId, View.VISIBLE)
            views.setViewVisibility(textId, View.GONE)
            views.setImageViewBitmap(imageId, toGrayscale(drawableToBitmap(app.icon)))
        }

        // Returns null for packages with no launcher activity; in that case the slot shows its
        // icon but gets no click handler.
        val intent = context.packageManager.getLaunchIntentForPackage(app.packageName)
        if (intent != null) {
            // NEW_TASK is needed because the activity is started from a widget, not from an
            // existing activity task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            views.setOnClickPendingIntent(
                containerId,
                createPendingIntent(context, intent, appWidgetId * REQUEST_CODE_MULTIPLIER + position)
            )
        }
    }

    /**
     * Slots 1 to 20 are hidden, and slot 0 shows only the prompt text. The click goes on
     * widget_root, so tapping anywhere opens the config activity.
     */
    private fun setupUnconfiguredWidget(context: Context, views: RemoteViews, configPendingIntent: PendingIntent) {
        for (i in 1 until MAX_APP_POSITIONS) {
            views.setViewVisibility(getImageViewId(i), View.GONE)
            views.setViewVisibility(getTextViewId(i), View.GONE)
        }

        views.setViewVisibility(getImageViewId(0), View.GONE)
        views.setViewVisibility(getTextViewId(0), View.VISIBLE)
        views.setTextViewText(getTextViewId(0), context.getString(R.string.tap_to_configure))
        views.setOnClickPendingIntent(R.id.widget_root, configPendingIntent)
    }

    /**
     * Fills the first selectedApps.size slots and hides the rest. With 5 apps, slots 0 to 4 are
     * set and slots 5 to 20 are hidden. Any apps past the 21st are ignored.
     */
    private fun setupConfiguredWidget(
        context: Context,
        views: RemoteViews,
        selectedApps: List<AppFolderWidgetConfigActivity.AppInfo>,
        useIcons: Boolean,
        appWidgetId: Int
    ) {
        for (i in 0 until MAX_APP_POSITIONS) {
            if (i < selectedApps.size) {
                setupAppPosition(context, views, i, selectedApps[i], useIcons, appWidgetId)
            } else {
                views.setViewVisibility(getImageViewId(i), View.GONE)
                views.setViewVisibility(getTextViewId(i), View.GONE)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Pending ratio choices are applied before redrawing, so the WidgetRatioUtils call inside
        // updateAppWidget sees them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Any exception is logged and updateAppWidget is not called, so the widget keeps whatever it
     * showed before.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val selectedApps = loadAppsPref(context, appWidgetId)
            val useIcons = loadUseIconsPref(context, appWidgetId)

            Log.d(TAG, "Updating widget $appWidgetId with ${selectedApps.size} apps, using layout: appfolder2_layout")

            val views = RemoteViews(context.packageName, R.layout.appfolder2_layout)
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.RATIO_2X1
            )

            val configIntent = Intent(context, AppFolderWidgetConfigActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // A per-widget data URI makes each widget's config Intent compare as different.
                // PendingIntent matching ignores extras, so without it different widgets could end
                // up sharing one PendingIntent whose EXTRA_APPWIDGET_ID is overwritten by
                // FLAG_UPDATE_CURRENT.
                data = Uri.parse("widget://appfolder2/config/$appWidgetId")
            }
            val configPendingIntent = createPendingIntent(context, configIntent, appWidgetId)

            // An empty list covers both a widget that was never configured and one whose saved
            // apps have all been uninstalled; both show the configure prompt.
            if (selectedApps.isNotEmpty()) {
                setupConfiguredWidget(context, views, selectedApps, useIcons, appWidgetId)
            } else {
                setupUnconfiguredWidget(context, views, configPendingIntent)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId", e)
        }
    }

    /**
     * All removals for all ids are batched into one editor and written with a single apply().
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        with(getSharedPreferences(context).edit()) {
            for (appWidgetId in appWidgetIds) {
                remove(PREF_PREFIX_KEY + appWidgetId + PREF_APPS_KEY)
                remove(PREF_PREFIX_KEY + appWidgetId + PREF_USE_ICONS_KEY)
            }
            apply()
        }
    }

    /**
     * A resize or other options change triggers a full rebuild, so the aspect-ratio handling in
     * updateAppWidget runs again with the new options.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

}
