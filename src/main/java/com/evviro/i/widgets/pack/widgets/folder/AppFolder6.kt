/*
 * Runs a home-screen widget that shows up to ten app shortcuts for each widget instance, either in
 * color or in grayscale. The companion object stores and reads each widget's chosen apps and color
 * flag in private SharedPreferences, using keys built from the widget id. Every redraw goes
 * through updateAppWidget: it loads both preferences, builds a fresh RemoteViews, and fills it as
 * a configured grid or as a single "tap to configure" prompt. Preference keys are removed when
 * their widgets are deleted, and the configuration activity is expected to call the save methods
 * before a redraw.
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
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.AppFolderWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * A widget provider that displays up to ten app icons representing configured apps
 * Users can switch between color and black and white icon modes
 */
class AppFolder6 : AppWidgetProvider() {
    
    companion object {
        /**
         * Used only as the log tag for every message this provider writes.
         */
        private const val TAG = "AppFolder6"
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.AppFolder6"
        /**
         * Per-widget keys are prefix + id + suffix, so widget 42 stores its apps under
         * "widget_appfolder6_42_apps" and its flag under "widget_appfolder6_42_use_icons".
         */
        private const val PREF_PREFIX_KEY = "widget_appfolder6_"
        private const val PREF_APPS_KEY = "_apps"
        private const val PREF_USE_ICONS_KEY = "_use_icons"
        /**
         * Fallback edge length in pixels for drawables that report no intrinsic size, such as
         * those whose intrinsic width or height is -1.
         */
        private const val DEFAULT_BITMAP_SIZE = 256
        /**
         * Fixed number of slots in the layout; apps past the tenth are never drawn, and the three
         * id lookups below clamp to 0..9.
         */
        private const val MAX_APP_POSITIONS = 10
        
        // Shared request code multiplier to avoid conflicts between widgets
        private const val REQUEST_CODE_MULTIPLIER = 10
        
        // Get the shared preferences
        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        
        // Save apps preference
        fun saveAppsPref(context: Context, appWidgetId: Int, apps: List<AppFolderWidgetConfigActivity.AppInfo>) {
            // Only the name and package are written; icons are not serialized and are fetched
            // again from PackageManager on every load.
            try {
                val jsonArray = JSONArray()
                for (app in apps) {
                    val appJson = JSONObject().apply {
                        put("appName", app.appName)
                        put("packageName", app.packageName)
                    }
                    jsonArray.put(appJson)
                }
                // apply() commits in memory at once and writes to disk in the background; any
                // exception is logged and nothing is stored.
                getSharedPreferences(context).edit().apply {
                    putString("$PREF_PREFIX_KEY$appWidgetId$PREF_APPS_KEY", jsonArray.toString())
                    apply()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error saving apps preference", e)
            }
        }
        
        // Load apps preference
        fun loadAppsPref(context: Context, appWidgetId: Int): List<AppFolderWidgetConfigActivity.AppInfo> {
            // A widget that was never saved has no entry and gets an empty list, which makes
            // updateAppWidget draw the unconfigured prompt.
            val jsonString = getSharedPreferences(context).getString("$PREF_PREFIX_KEY$appWidgetId$PREF_APPS_KEY", null) ?: return emptyList()
            
            try {
                val jsonArray = JSONArray(jsonString)
                val pm = context.packageManager
                val result = mutableListOf<AppFolderWidgetConfigActivity.AppInfo>()
                
                for (i in 0 until jsonArray.length()) {
                    val appJson = jsonArray.getJSONObject(i)
                    val appName = appJson.getString("appName")
                    val packageName = appJson.getString("packageName")
                    
                    // Each entry is resolved separately, so an uninstalled package drops only its
                    // own slot and the remaining apps shift up one position.
                    try {
                        val icon = pm.getApplicationIcon(packageName)
                        result.add(AppFolderWidgetConfigActivity.AppInfo(appName, packageName, icon, true))
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.d(TAG, "App no longer installed: $packageName")
                    }
                }
                return result
            } catch (e: Exception) {
                Log.e(TAG, "Error loading apps preference", e)
                return emptyList()
            }
        }
        
        // Save use icons preference
        fun saveUseIconsPref(context: Context, appWidgetId: Int, useIcons: Boolean) {
            try {
                getSharedPreferences(context).edit().apply {
                    putBoolean("$PREF_PREFIX_KEY$appWidgetId$PREF_USE_ICONS_KEY", useIcons)
                    apply()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error saving use icons preference", e)
            }
        }
        
        // Load use icons preference
        fun loadUseIconsPref(context: Context, appWidgetId: Int): Boolean {
            // Defaults to true, so a widget with no stored flag draws color icons;
            // setupAppPosition treats false as grayscale.
            return try {
                getSharedPreferences(context).getBoolean("$PREF_PREFIX_KEY$appWidgetId$PREF_USE_ICONS_KEY", true)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading use icons preference", e)
                true // Default to colored icons
            }
        }
        
        // Convert drawable to bitmap
        private fun drawableToBitmap(drawable: Drawable): Bitmap {
            // The drawable is drawn at its own size, so icon bitmaps can differ in size from app
            // to app; only non-positive sizes fall back to 256.
            val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else DEFAULT_BITMAP_SIZE
            val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else DEFAULT_BITMAP_SIZE
            
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
            
            return bitmap
        }
        
        // Convert bitmap to grayscale
        private fun toGrayscale(bitmap: Bitmap): Bitmap {
            val width = bitmap.width
            val height = bitmap.height
            // Draws into a new bitmap, so the source bitmap is left unchanged.
            val grayscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            
            val canvas = Canvas(grayscaleBitmap)
            val paint = Paint()
            val colorMatrix = ColorMatrix()
            // Saturation 0 collapses red, green and blue into one luminance value per pixel while
            // leaving alpha, so transparent icon edges stay transparent.
            colorMatrix.setSaturation(0f)
            
            val colorFilter = ColorMatrixColorFilter(colorMatrix)
            paint.colorFilter = colorFilter
            
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            return grayscaleBitmap
        }
        
        // Create a PendingIntent for widget actions
        private fun createPendingIntent(context: Context, intent: Intent, requestCode: Int): PendingIntent {
            // FLAG_IMMUTABLE stops the receiving side from changing the intent;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent whose intent
            // and request code match.
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
    
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending ratio changes
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
    
    /**
     * newOptions is ignored; a resize simply redraws everything from stored preferences so the
     * ratio handling in updateAppWidget sees the new size.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // Update widget when its options (such as size) changed
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }
    
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // All keys for every deleted id are removed in one editor and one apply().
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        // Clear preferences when widgets are deleted
        getSharedPreferences(context).edit().apply {
            for (appWidgetId in appWidgetIds) {
                remove("$PREF_PREFIX_KEY$appWidgetId$PREF_APPS_KEY")
                remove("$PREF_PREFIX_KEY$appWidgetId$PREF_USE_ICONS_KEY")
            }
            apply()
        }
    }
    
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Any exception skips the final updateAppWidget call, so the host keeps showing whatever
        // this widget last displayed.
        try {
            val selectedApps = loadAppsPref(context, appWidgetId)
            val useIcons = loadUseIconsPref(context, appWidgetId)
            val layoutId = R.layout.appfolder6_layout
            
            Log.d(TAG, "Updating widget $appWidgetId with ${selectedApps.size} apps, using layout: appfolder6_layout")
            
            // A new RemoteViews is built on every update and sent whole, so every slot's
            // visibility and image must be set again each time.
            val views = RemoteViews(context.packageName, layoutId)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root, WidgetRatioUtils.AspectRatio.SQUARE)
            
            // Intent that opens the configuration screen for this widget
            val sharedIntent = Intent(context, AppFolderWidgetConfigActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Intent equality ignores extras, so this per-widget data URI keeps the config
                // PendingIntents of different widgets from being merged into one.
                data = Uri.parse("widget://appfolder6/config/$appWidgetId")
            }
            
            val sharedPendingIntent = createPendingIntent(
                context, 
                sharedIntent, 
                appWidgetId // Use appWidgetId as request code to ensure uniqueness
            )
            
            // The choice depends only on whether any saved app is still installed; a widget whose
            // apps were all uninstalled returns to the prompt.
            if (selectedApps.isNotEmpty()) {
                // Show widget as configured with all app icons
                setupConfiguredWidget(context, views, selectedApps, useIcons, appWidgetId)
            } else {
                // Show widget in unconfigured state
                setupUnconfiguredWidget(context, views, sharedPendingIntent)
            }
            
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId", e)
        }
    }
    
    private fun setupConfiguredWidget(
        context: Context, 
        views: RemoteViews, 
        apps: List<AppFolderWidgetConfigActivity.AppInfo>,
        useColorIcons: Boolean,
        widgetId: Int
    ) {
        // With 4 apps, slots 0 to 3 are filled and slots 4 to 9 have their image and text hidden;
        // container views are not hidden here.
        for (i in 0 until MAX_APP_POSITIONS) {
            if (i < apps.size) {
                setupAppPosition(context, views, i, apps[i], useColorIcons, widgetId)
            } else {
                // Hide positions for apps that aren't configured
                views.setViewVisibility(getImageViewId(i), android.view.View.GONE)
                views.setViewVisibility(getTextViewId(i), android.view.View.GONE)
            }
        }
    }
    
    private fun setupAppPosition(
        context: Context, 
        views: RemoteViews, 
        position: Int,
        app: AppFolderWidgetConfigActivity.AppInfo,
        useColorIcons: Boolean,
        widgetId: Int
    ) {
        val imageViewId = getImageViewId(position)
        val textViewId = getTextViewId(position)
        val containerId = getContainerViewId(position)
        
        // Both branches make the image visible and hide the text view; they differ only in whether
        // the bitmap is passed through toGrayscale.
        if (useColorIcons) {
            // Show color icons, hide text fallbacks
            views.setViewVisibility(imageViewId, android.view.View.VISIBLE)
            views.setViewVisibility(textViewId, android.view.View.GONE)
            
            // Set app icon
            val iconBitmap = drawableToBitmap(app.icon)
            views.setImageViewBitmap(imageViewId, iconBitmap)
        } else {
            // Show black and white icons, hide text fallbacks
            views.setViewVisibility(imageViewId, android.view.View.VISIBLE)
            views.setViewVisibility(textViewId, android.view.View.GONE)
            
            // Set grayscale app icon
            val iconBitmap = drawableToBitmap(app.icon)
            val grayscaleBitmap = toGrayscale(iconBitmap)
            views.setImageViewBitmap(imageViewId, grayscaleBitmap)
        }
        
        // Set up the click intent to launch the app directly
        val launchIntent = context.packageManager.getLaunchIntentForPackage(app.packageName)
        if (launchIntent != null) {
            // FLAG_ACTIVITY_NEW_TASK is set because the activity is started from outside an
            // activity context, through the widget host.
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val pendingIntent = createPendingIntent(
                context,
                launchIntent,
                widgetId * REQUEST_CODE_MULTIPLIER + position
            )
            // The click is attached to the slot's container view rather than the image, so the
            // whole slot area launches the app.
            views.setOnClickPendingIntent(containerId, pendingIntent)
        }
    }
    
    private fun setupUnconfiguredWidget(
        context: Context, 
        views: RemoteViews,
        sharedPendingIntent: PendingIntent
    ) {
        // Show "Tap to configure" message in the first position only
        for (i in 1 until MAX_APP_POSITIONS) {
            views.setViewVisibility(getImageViewId(i), android.view.View.GONE)
            views.setViewVisibility(getTextViewId(i), android.view.View.GONE)
        }
        
        // Show configure message in first position
        views.setViewVisibility(getImageViewId(0), android.view.View.GONE)
        views.setViewVisibility(getTextViewId(0), android.view.View.VISIBLE)
        // The prompt uses slot 0's text view, which the configured path always hides.
        views.setTextViewText(getTextViewId(0), context.getString(R.string.tap_to_configure))
        
        // Set up the whole widget to open configuration
        views.setOnClickPendingIntent(R.id.widget_root, sharedPendingIntent)
    }
    
    private fun getImageViewId(position: Int): Int {
        // Clamping maps out-of-range input onto the end slots, so position 12 resolves to slot 9
        // and -1 to slot 0.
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
            else -> R.id.app_image_0
        }
    }
    
    private fun getTextViewId(position: Int): Int {
        // Same clamped mapping as getImageViewId, but to the text views that hold the prompt.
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
            else -> R.id.app_initial_0
        }
    }
    
    private fun getContainerViewId(position: Int): Int {
        // Returns the clickable container for the slot; the image and text views are hidden and
        // shown separately.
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
            else -> R.id.app_icon_0
        }
    }
}
