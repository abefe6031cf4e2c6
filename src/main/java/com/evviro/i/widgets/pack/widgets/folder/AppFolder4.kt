/*
 * Shows up to four chosen apps as a home-screen widget and launches them on tap; without saved
 * apps, it asks the user to configure it. The chosen apps and an icon-style flag are kept per
 * widget id in one private preferences file. Every system update, resize or deletion passes
 * through updateAppWidget or onDeleted, which read or remove those keys. updateAppWidget builds a
 * fresh RemoteViews, works out how many slots fit the widget's minimum width and picks the
 * unconfigured or the configured layout. It then pushes the whole view to the widget manager.
 */
package com.evviro.i.widgets.pack.widgets.folder

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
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

class AppFolder4 : AppWidgetProvider() {

    companion object {
        private const val TAG = "AppFolder4"
        /**
         * Every widget of this provider shares this one preferences file; keys are told apart by
         * the widget id between the prefix and suffix below, e.g. "widget_appfolder4_12_apps".
         */
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.AppFolder4"
        private const val PREF_PREFIX_KEY = "widget_appfolder4_"
        private const val PREF_APPS_KEY = "_apps"
        private const val PREF_USE_ICONS_KEY = "_use_icons"
        /**
         * Multiplies the widget id so that each slot gets its own request code; this works because
         * positions stay below 10.
         */
        private const val REQUEST_CODE_MULTIPLIER = 10
        /**
         * The layout has exactly four slots, numbered 0 to 3, so this must match the id lookups
         * below.
         */
        private const val MAX_APP_POSITIONS = 4
        /**
         * Fallback side length, in pixels, for drawables that report no intrinsic size.
         */
        private const val DEFAULT_BITMAP_SIZE = 256

        private fun getSharedPreferences(context: Context) =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Stores only the name and package of each app as a JSON array of objects; icons are not
         * persisted and are fetched again on load.
         */
        fun saveAppsPref(context: Context, appWidgetId: Int, apps: List<AppFolderWidgetConfigActivity.AppInfo>) {
            try {
                val jsonArray = JSONArray()
                apps.forEach { app ->
                    val jsonObject = JSONObject().apply {
                        put("appName", app.appName)
                        put("packageName", app.packageName)
                    }
                    jsonArray.put(jsonObject)
                }

                // apply() writes asynchronously, so a load right after a save still sees the new
                // value in memory.
                with(getSharedPreferences(context).edit()) {
                    putString(PREF_PREFIX_KEY + appWidgetId + PREF_APPS_KEY, jsonArray.toString())
                    apply()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error saving apps preference", e)
            }
        }

        /**
         * Returns the apps in saved order, each with its current icon. It returns an empty list
         * when nothing is stored or the JSON fails to parse, and updateAppWidget then shows the
         * unconfigured state.
         */
        fun loadAppsPref(context: Context, appWidgetId: Int): List<AppFolderWidgetConfigActivity.AppInfo> {
            val jsonString = getSharedPreferences(context).getString(
                PREF_PREFIX_KEY + appWidgetId + PREF_APPS_KEY, null
            ) ?: return emptyList()

            try {
                val jsonArray = JSONArray(jsonString)
                val pm = context.packageManager
                val result = mutableListOf<AppFolderWidgetConfigActivity.AppInfo>()

                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val appName = jsonObject.getString("appName")
                    val packageName = jsonObject.getString("packageName")

                    // An uninstalled package is skipped rather than failing the whole list, so
                    // later apps move up one slot.
                    try {
                        val icon = pm.getApplicationIcon(packageName)
                        // The flag passed as true marks the entry as selected for
                        // AppFolderWidgetConfigActivity.AppInfo.
                        result.add(
                            AppFolderWidgetConfigActivity.AppInfo(
                                appName,
                                packageName,
                                icon,
                                true
                            )
                        )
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
         * Defaults to true, so a widget with no stored flag shows full-color icons.
         */
        fun loadUseIconsPref(context: Context, appWidgetId: Int): Boolean {
            return try {
                getSharedPreferences(context).getBoolean(
                    PREF_PREFIX_KEY + appWidgetId + PREF_USE_ICONS_KEY, true
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error loading use icons preference", e)
                true
            }
        }

        /**
         * FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, and FLAG_IMMUTABLE
         * keeps the launcher from altering the intent.
         */
        private fun createPendingIntent(context: Context, intent: Intent, requestCode: Int): PendingIntent {
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Renders any drawable into a new ARGB bitmap so that it can be sent through RemoteViews.
         * A drawable with no intrinsic size, such as a plain color, reports -1 and is drawn at 256
         * by 256 instead.
         */
        private fun drawableToBitmap(drawable: Drawable): Bitmap {
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: DEFAULT_BITMAP_SIZE
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: DEFAULT_BITMAP_SIZE
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
            return bitmap
        }

        /**
         * Draws the bitmap through a color matrix with saturation 0, so each pixel becomes a gray
         * of matching brightness; alpha is kept.
         */
        private fun toGrayscale(bitmap: Bitmap): Bitmap {
            val width = bitmap.width
            val height = bitmap.height

            val grayscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(grayscaleBitmap)
            val paint = Paint()

            val colorMatrix = ColorMatrix()
            colorMatrix.setSaturation(0f)

            val filter = ColorMatrixColorFilter(colorMatrix)
            paint.colorFilter = filter

            canvas.drawBitmap(bitmap, 0f, 0f, paint)

            return grayscaleBitmap
        }
    }

    /**
     * coerceIn clamps the position, so -1 maps to slot 0 and 9 maps to slot 3.
     */
    private fun getContainerViewId(position: Int): Int {
        return when (position.coerceIn(0, 3)) {
            0 -> R.id.app_icon_0
            1 -> R.id.app_icon_1
            2 -> R.id.app_icon_2
            3 -> R.id.app_icon_3
            else -> R.id.app_icon_0
        }
    }

    private fun getImageViewId(position: Int): Int {
        return when (position.coerceIn(0, 3)) {
            0 -> R.id.app_image_0
            1 -> R.id.app_image_1
            2 -> R.id.app_image_2
            3 -> R.id.app_image_3
            else -> R.id.app_image_0
        }
    }

    private fun getTextViewId(position: Int): Int {
        return when (position.coerceIn(0, 3)) {
            0 -> R.id.app_initial_0
            1 -> R.id.app_initial_1
            2 -> R.id.app_initial_2
            3 -> R.id.app_initial_3
            else -> R.id.app_initial_0
        }
    }

    /**
     * Fills one slot with the app's bitmap and wires a tap to launch the app. The text view is
     * hidden in both modes, and useIcons only chooses between the colored bitmap and the grayscale
     * one.
     */
    private fun setupAppPosition(
        context: Context,
        views: RemoteViews,
        position: Int,
        app: AppFolderWidgetConfigActivity.AppInfo,
        useIcons: Boolean,
        widgetId: Int
    ) {
        val imageViewId = getImageViewId(position)
        val textViewId = getTextViewId(position)
        val containerViewId = getContainerViewId(position)

        if (useIcons) {
            views.setViewVisibility(imageViewId, android.view.View.VISIBLE)
            views.setViewVisibility(textViewId, android.view.View.GONE)
            val appIconBitmap = drawableToBitmap(app.icon)
            views.setImageViewBitmap(imageViewId, appIconBitmap)
        } else {
            views.setViewVisibility(imageViewId, android.view.View.VISIBLE)
            views.setViewVisibility(textViewId, android.view.View.GONE)
            val appIconBitmap = drawableToBitmap(app.icon)
            val grayscaleIcon = toGrayscale(appIconBitmap)
            views.setImageViewBitmap(imageViewId, grayscaleIcon)
        }

        // A package with no launcher activity gives null here. The slot then shows its icon but
        // gets no click handler.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(app.packageName)
        launchIntent?.apply {
            // A launch from a widget has no activity task of its own, so NEW_TASK is required.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Request code distinct per widget and slot
            views.setOnClickPendingIntent(
                containerViewId,
                createPendingIntent(
                    context,
                    this,
                    widgetId * REQUEST_CODE_MULTIPLIER + position
                )
            )
        }
    }

    /**
     * Reads everything from preferences on each call, so it can run at any time in any order.
     * newOptions is passed on a resize because the stored options may not yet hold the new size.
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle? = null
    ) {
        try {
            val apps = loadAppsPref(context, appWidgetId)
            val useIcons = loadUseIconsPref(context, appWidgetId)
            // A bundle with no min-width entry yields 0, which means one visible app.
            val options = newOptions ?: appWidgetManager.getAppWidgetOptions(appWidgetId)

            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val visibleApps = calculateVisibleApps(minWidth)

            Log.d(TAG, "Updating widget $appWidgetId with ${apps.size} apps, widget width: ${minWidth}dp, showing $visibleApps apps")

            val views = RemoteViews(context.packageName, R.layout.appfolder4_layout)
            // Applies the user's chosen aspect ratio to the root container before the slots are
            // filled.
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId, R.id.widget_container
            )

            val configIntent = Intent(context, AppFolderWidgetConfigActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // The per-widget data URI makes each config intent distinct, so widgets do not
                // share or overwrite one another's pending intent.
                data = Uri.parse("widget://appfolder4/config/$appWidgetId")
            }
            val configPendingIntent = createPendingIntent(context, configIntent, appWidgetId)

            if (apps.isEmpty()) {
                setupUnconfiguredWidget(context, views, configPendingIntent)
            } else {
                setupConfiguredWidget(context, views, apps, useIcons, appWidgetId, visibleApps)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId", e)
        }
    }

    /**
     * Maps the width in dp to a slot count using thresholds 250/180/110. For example, 200 dp falls
     * into the 180 band and shows 3 apps, and 100 dp shows 1.
     */
    private fun calculateVisibleApps(minWidth: Int): Int {
        return when {
            minWidth >= 250 -> 4
            minWidth >= 180 -> 3
            minWidth >= 110 -> 2
            else -> 1
        }
    }

    private fun setupUnconfiguredWidget(
        context: Context,
        views: RemoteViews,
        configPendingIntent: PendingIntent
    ) {
        // Slots 1 to 3 are hidden here; slot 0 is set up separately below because its text view
        // carries the prompt.
        for (i in 1 until MAX_APP_POSITIONS) {
            views.setViewVisibility(getImageViewId(i), android.view.View.GONE)
            views.setViewVisibility(getTextViewId(i), android.view.View.GONE)
        }

        views.setViewVisibility(getImageViewId(0), android.view.View.GONE)
        views.setViewVisibility(getTextViewId(0), android.view.View.VISIBLE)
        views.setTextViewText(getTextViewId(0), context.getString(R.string.tap_to_configure))

        // The tap target is the whole container, not a single slot, so any tap opens
        // configuration.
        views.setOnClickPendingIntent(R.id.widget_container, configPendingIntent)
    }

    /**
     * A slot is shown only while both limits hold. For example, 3 saved apps with visibleCount 2
     * show slots 0 and 1, and slots 2 and 3 are hidden.
     */
    private fun setupConfiguredWidget(
        context: Context,
        views: RemoteViews,
        apps: List<AppFolderWidgetConfigActivity.AppInfo>,
        useIcons: Boolean,
        appWidgetId: Int,
        visibleCount: Int = 4
    ) {
        for (i in 0 until MAX_APP_POSITIONS) {
            val containerViewId = getContainerViewId(i)
            val imageViewId = getImageViewId(i)
            val textViewId = getTextViewId(i)

            if (i < apps.size && i < visibleCount) {
                views.setViewVisibility(containerViewId, android.view.View.VISIBLE)
                setupAppPosition(context, views, i, apps[i], useIcons, appWidgetId)
            } else {
                // The container and both child views are hidden, so no view from an earlier
                // configuration stays visible.
                views.setViewVisibility(containerViewId, android.view.View.GONE)
                views.setViewVisibility(imageViewId, android.view.View.GONE)
                views.setViewVisibility(textViewId, android.view.View.GONE)
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Pending ratio choices are applied before rebuilding, so updateAppWidget reads the new
        // ratio.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Removes both preference keys of each deleted widget together with its ratio, so a reused id
     * starts unconfigured.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        with(getSharedPreferences(context).edit()) {
            appWidgetIds.forEach { appWidgetId ->
                remove(PREF_PREFIX_KEY + appWidgetId + PREF_APPS_KEY)
                remove(PREF_PREFIX_KEY + appWidgetId + PREF_USE_ICONS_KEY)
            }
            apply()
        }
    }
}
