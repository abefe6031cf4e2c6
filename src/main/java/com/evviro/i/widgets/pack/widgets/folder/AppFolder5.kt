/*
 * Shows up to ten saved apps as tappable icons on a home-screen widget, or a "tap to configure"
 * prompt when none are stored. Each widget's app list (as JSON) and its colour flag live in one
 * private SharedPreferences file, keyed by widget id. updateAppWidget reads both, builds fresh
 * RemoteViews, applies the aspect ratio, fills each position or shows the prompt, and then pushes
 * the result to AppWidgetManager. onUpdate and onAppWidgetOptionsChanged both go through
 * updateAppWidget, while onDeleted drops the stored keys and ratios.
 */
package com.evviro.i.widgets.pack.widgets.folder

import com.evviro.i.widgets.pack.AppFolderWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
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
import org.json.JSONArray
import org.json.JSONObject

class AppFolder5 : AppWidgetProvider() {

    companion object {
        private const val TAG = "AppFolder5"
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.AppFolder5"
        private const val PREF_PREFIX_KEY = "widget_appfolder5_"
        private const val PREF_APPS_KEY = "_apps"
        private const val PREF_USE_ICONS_KEY = "_use_icons"
        /**
         * Matches the ten view ids in each lookup array below; if it grows past ten, the extra
         * indexes fall through getOrElse to position 0's views.
         */
        private const val MAX_APP_POSITIONS = 10
        /**
         * Launch request code is appWidgetId * 10 + position, so widget 7 position 3 gets 73;
         * positions below ten keep one widget's launch intents apart.
         */
        private const val REQUEST_CODE_MULTIPLIER = 10
        /**
         * Fallback edge for drawables whose intrinsic size is not positive, such as plain colour
         * drawables that report -1.
         */
        private const val DEFAULT_BITMAP_SIZE = 256

        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        fun saveUseIconsPref(context: Context, appWidgetId: Int, useIcons: Boolean) {
            try {
                val editor = getSharedPreferences(context).edit()
                // Key layout is prefix + id + suffix, e.g. widget 12 gives
                // "widget_appfolder5_12_use_icons".
                editor.putBoolean("$PREF_PREFIX_KEY${appWidgetId}$PREF_USE_ICONS_KEY", useIcons)
                editor.apply()
            } catch (e: Exception) {
                Log.e(TAG, "Error saving use icons preference", e)
            }
        }

        fun loadUseIconsPref(context: Context, appWidgetId: Int): Boolean {
            return try {
                // Defaults to true when nothing was saved, so a new widget shows full-colour
                // icons.
                getSharedPreferences(context).getBoolean("$PREF_PREFIX_KEY${appWidgetId}$PREF_USE_ICONS_KEY", true)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading use icons preference", e)
                true
            }
        }

        /**
         * Only name and package are stored, not the icon; loadAppsPref fetches icons again from
         * PackageManager. Each call replaces the whole list for that widget.
         */
        fun saveAppsPref(context: Context, appWidgetId: Int, apps: List<AppFolderWidgetConfigActivity.AppInfo>) {
            try {
                val jsonArray = JSONArray()
                apps.forEach { appInfo ->
                    val jsonObject = JSONObject().apply {
                        put("appName", appInfo.appName)
                        put("packageName", appInfo.packageName)
                    }
                    jsonArray.put(jsonObject)
                }
                
                val editor = getSharedPreferences(context).edit()
                editor.putString("$PREF_PREFIX_KEY${appWidgetId}$PREF_APPS_KEY", jsonArray.toString())
                editor.apply()
            } catch (e: Exception) {
                Log.e(TAG, "Error saving apps preference", e)
            }
        }

        fun loadAppsPref(context: Context, appWidgetId: Int): List<AppFolderWidgetConfigActivity.AppInfo> {
            // A missing key yields an empty list, which updateAppWidget treats as unconfigured.
            val jsonString = getSharedPreferences(context).getString("$PREF_PREFIX_KEY${appWidgetId}$PREF_APPS_KEY", null) ?: return emptyList()
            
            return try {
                val jsonArray = JSONArray(jsonString)
                val packageManager = context.packageManager
                
                (0 until jsonArray.length()).mapNotNull { i ->
                    val jsonObject = jsonArray.getJSONObject(i)
                    val appName = jsonObject.getString("appName")
                    val packageName = jsonObject.getString("packageName")
                    
                    // The try is per entry, so an uninstalled package drops only that app;
                    // mapNotNull removes the null, and later apps move up one position.
                    try {
                        val icon = packageManager.getApplicationIcon(packageName)
                        AppFolderWidgetConfigActivity.AppInfo(appName, packageName, icon, true)
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.d(TAG, "App no longer installed: $packageName")
                        null
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON or a missing field discards the whole list, so the widget falls
                // back to the configure prompt.
                Log.e(TAG, "Error loading apps preference", e)
                emptyList()
            }
        }

        private fun drawableToBitmap(drawable: Drawable): Bitmap {
            // An icon reporting -1 by -1 is drawn into a 256 by 256 bitmap.
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: DEFAULT_BITMAP_SIZE
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: DEFAULT_BITMAP_SIZE
            
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Bounds must be set before draw, or the drawable has no area to render into the
            // canvas.
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
            return bitmap
        }

        private fun toGrayscale(bitmap: Bitmap): Bitmap {
            val grayscaleBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(grayscaleBitmap)
            val paint = Paint()
            // Saturation 0 turns every pixel gray while keeping its alpha, so transparent icon
            // edges stay transparent.
            val colorMatrix = ColorMatrix().apply { setSaturation(0f) }
            val filter = ColorMatrixColorFilter(colorMatrix)
            paint.colorFilter = filter
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            return grayscaleBitmap
        }

        private fun createPendingIntent(context: Context, intent: Intent, requestCode: Int): PendingIntent {
            // FLAG_UPDATE_CURRENT refreshes extras on an existing matching PendingIntent;
            // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
            return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    private fun getImageViewId(index: Int): Int {
        val imageViewIds = intArrayOf(
            R.id.app_image_0, R.id.app_image_1, R.id.app_image_2, R.id.app_image_3, R.id.app_image_4,
            R.id.app_image_5, R.id.app_image_6, R.id.app_image_7, R.id.app_image_8, R.id.app_image_9
        )
        // Out-of-range indexes are clamped, e.g. -1 maps to 0 and 15 maps to 9; the same clamping
        // appears in the two lookups below.
        val safeIndex = index.coerceIn(0, MAX_APP_POSITIONS - 1)
        return imageViewIds.getOrElse(safeIndex) { R.id.app_image_0 }
    }

    private fun getTextViewId(index: Int): Int {
        val textViewIds = intArrayOf(
            R.id.app_initial_0, R.id.app_initial_1, R.id.app_initial_2, R.id.app_initial_3, R.id.app_initial_4,
            R.id.app_initial_5, R.id.app_initial_6, R.id.app_initial_7, R.id.app_initial_8, R.id.app_initial_9
        )
        val safeIndex = index.coerceIn(0, MAX_APP_POSITIONS - 1)
        return textViewIds.getOrElse(safeIndex) { R.id.app_initial_0 }
    }

    private fun getContainerViewId(index: Int): Int {
        val containerIds = intArrayOf(
            R.id.app_icon_0, R.id.app_icon_1, R.id.app_icon_2, R.id.app_icon_3, R.id.app_icon_4,
            R.id.app_icon_5, R.id.app_icon_6, R.id.app_icon_7, R.id.app_icon_8, R.id.app_icon_9
        )
        val safeIndex = index.coerceIn(0, MAX_APP_POSITIONS - 1)
        return containerIds.getOrElse(safeIndex) { R.id.app_icon_0 }
    }

    private fun setupAppPosition(
        context: Context,
        views: RemoteViews,
        position: Int,
        appInfo: AppFolderWidgetConfigActivity.AppInfo,
        useIcons: Boolean,
        appWidgetId: Int
    ) {
        val viewId = getImageViewId(position)
        val textViewId = getTextViewId(position)
        val containerViewId = getContainerViewId(position)

        // Both branches show the image and hide the text view; the only difference is the
        // grayscale filter applied when the flag is false.
        if (useIcons) {
            views.setViewVisibility(viewId, View.VISIBLE)
            views.setViewVisibility(textViewId, View.GONE)
            views.setImageViewBitmap(viewId, drawableToBitmap(appInfo.icon))
        } else {
            views.setViewVisibility(viewId, View.VISIBLE)
            views.setViewVisibility(textViewId, View.GONE)
            val grayscaleBitmap = toGrayscale(drawableToBitmap(appInfo.icon))
            views.setImageViewBitmap(viewId, grayscaleBitmap)
        }

        // Null when the package has no launchable activity; that position then shows its icon but
        // gets no click action.
        val launchIntent: Intent? = context.packageManager.getLaunchIntentForPackage(appInfo.packageName)
        launchIntent?.let { intent ->
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val pendingIntent = createPendingIntent(
                context,
                intent,
                appWidgetId * REQUEST_CODE_MULTIPLIER + position
            )
            views.setOnClickPendingIntent(containerViewId, pendingIntent)
        }
    }

    private fun setupConfiguredWidget(
        context: Context,
        views: RemoteViews,
        apps: List<AppFolderWidgetConfigActivity.AppInfo>,
        useIcons: Boolean,
        appWidgetId: Int
    ) {
        // Positions past the end of the list hide their image and text views; their container
        // views keep whatever visibility the layout gives them.
        repeat(MAX_APP_POSITIONS) { i ->
            if (i < apps.size) {
                setupAppPosition(context, views, i, apps[i], useIcons, appWidgetId)
            } else {
                views.setViewVisibility(getImageViewId(i), View.GONE)
                views.setViewVisibility(getTextViewId(i), View.GONE)
            }
        }
    }

    private fun setupUnconfiguredWidget(context: Context, views: RemoteViews, pendingIntent: PendingIntent) {
        // Hide all positions except the first
        for (i in 1 until MAX_APP_POSITIONS) {
            views.setViewVisibility(getImageViewId(i), View.GONE)
            views.setViewVisibility(getTextViewId(i), View.GONE)
        }
        
        // Show configuration message in the first position
        views.setViewVisibility(getImageViewId(0), View.GONE)
        views.setViewVisibility(getTextViewId(0), View.VISIBLE)
        views.setTextViewText(getTextViewId(0), context.getString(R.string.tap_to_configure))
        // The click goes on the root, so a tap anywhere on an unconfigured widget opens
        // configuration.
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }

    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val savedApps = loadAppsPref(context, appWidgetId)
            val useIcons = loadUseIconsPref(context, appWidgetId)
            val layoutId = R.layout.appfolder5_layout
            Log.d(TAG, "Updating widget $appWidgetId with ${savedApps.size} apps, using layout: appfolder5_layout")
            
            // A fresh RemoteViews is built on every update, so every view state the widget needs
            // must be set again in this pass.
            val views = RemoteViews(context.packageName, layoutId)
            val configIntent = Intent(context, AppFolderWidgetConfigActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Intent equality ignores extras, so this per-widget data Uri keeps each widget's
                // configure PendingIntent separate instead of reusing another widget's extras.
                data = Uri.parse("widget://appfolder5/config/$appWidgetId")
            }
            // Built on every update but attached only in the unconfigured path.
            val pendingIntent = createPendingIntent(context, configIntent, appWidgetId)

            // Apply ratio
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.SQUARE)

            if (savedApps.isNotEmpty()) {
                setupConfiguredWidget(context, views, savedApps, useIcons, appWidgetId)
            } else {
                setupUnconfiguredWidget(context, views, pendingIntent)
            }

            // Any exception above skips this push, leaving the widget showing its previous
            // content.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId", e)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Runs once for the whole batch, before any widget in it is rebuilt.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Ratio data is cleared along with this provider's own keys, so a reused id starts clean.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        val prefs = getSharedPreferences(context)
        val editor = prefs.edit()
        appWidgetIds.forEach { appWidgetId ->
            editor.remove("$PREF_PREFIX_KEY${appWidgetId}$PREF_APPS_KEY")
            editor.remove("$PREF_PREFIX_KEY${appWidgetId}$PREF_USE_ICONS_KEY")
        }
        // A single apply commits the removals for every deleted id together.
        editor.apply()
    }
    
    /**
     * A resize or options change rebuilds the widget through the same path as onUpdate, so the
     * ratio and contents are set again.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Update the widget immediately when options change
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }
}
