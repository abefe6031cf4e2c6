/*
 * Draws a home-screen widget that holds up to four app shortcuts for each widget instance. The
 * chosen apps (name and package) and an icon-style flag are stored per widget id in private
 * SharedPreferences, the apps as a JSON array. updateAppWidget reads both values and builds a
 * RemoteViews tree. With no stored apps it shows a tap-to-configure prompt that opens the config
 * activity. Otherwise each slot gets an icon and a launch intent. onUpdate applies any pending
 * ratio preferences before redrawing, and onDeleted drops the stored keys of removed widgets.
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

class AppFolder3 : AppWidgetProvider() {

    companion object {
        private const val TAG = "AppFolder3"
        /**
         * Keys inside this file are built as prefix + widget id + suffix, so widget 12's app list
         * lives under "widget_appfolder3_12_apps".
         */
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.AppFolder3"
        private const val PREF_PREFIX_KEY = "widget_appfolder3_"
        private const val PREF_APPS_KEY = "_apps"
        private const val PREF_USE_ICONS_KEY = "_use_icons"
        /**
         * Matches the four view groups that the id lookup functions can return; apps past the
         * fourth are never shown.
         */
        private const val MAX_APP_POSITIONS = 4
        /**
         * Scales the widget id so the slot number fits in the last digit; with slots 0..3 a
         * multiplier of 10 keeps the codes of one widget from overlapping.
         */
        private const val REQUEST_CODE_MULTIPLIER = 10
        /**
         * Fallback side length for drawables that report no intrinsic size, as color drawables do
         * with -1.
         */
        private const val DEFAULT_BITMAP_SIZE = 256

        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        /**
         * Only the name and package are written, not the icon; the icon is fetched again from
         * PackageManager on every load. On failure the error is logged and the old value stays.
         */
        fun saveAppsPref(context: Context, appWidgetId: Int, apps: List<AppFolderWidgetConfigActivity.AppInfo>) {
            try {
                val jsonArray = JSONArray()
                for (app in apps) {
                    jsonArray.put(JSONObject().apply {
                        put("appName", app.appName)
                        put("packageName", app.packageName)
                    })
                }

                getSharedPreferences(context)
                    .edit()
                    .putString("$PREF_PREFIX_KEY${appWidgetId}$PREF_APPS_KEY", jsonArray.toString())
                    .apply()
            } catch (e: Exception) {
                Log.e(TAG, "Error saving apps preference", e)
            }
        }

        /**
         * A missing key, malformed JSON or a missing field gives an empty list, which later leads
         * updateAppWidget to draw the unconfigured prompt.
         */
        fun loadAppsPref(context: Context, appWidgetId: Int): List<AppFolderWidgetConfigActivity.AppInfo> {
            val jsonString = getSharedPreferences(context)
                .getString("$PREF_PREFIX_KEY${appWidgetId}$PREF_APPS_KEY", null) ?: return emptyList()

            try {
                val jsonArray = JSONArray(jsonString)
                val pm = context.packageManager
                return jsonArray.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        val obj = array.getJSONObject(i)
                        val appName = obj.getString("appName")
                        val packageName = obj.getString("packageName")

                        // Packages that are no longer installed are dropped, so the remaining apps
                        // move up into earlier slots on the next draw.
                        try {
                            val icon = pm.getApplicationIcon(packageName)
                            // The fourth argument is always true here, whatever the stored data
                            // held.
                            AppFolderWidgetConfigActivity.AppInfo(appName, packageName, icon, true)
                        } catch (e: PackageManager.NameNotFoundException) {
                            Log.d(TAG, "App no longer installed: $packageName")
                            null
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading apps preference", e)
                return emptyList()
            }
        }

        fun saveUseIconsPref(context: Context, appWidgetId: Int, useIcons: Boolean) {
            try {
                getSharedPreferences(context)
                    .edit()
                    .putBoolean("$PREF_PREFIX_KEY${appWidgetId}$PREF_USE_ICONS_KEY", useIcons)
                    .apply()
            } catch (e: Exception) {
                Log.e(TAG, "Error saving use icons preference", e)
            }
        }

        /**
         * Defaults to true when nothing has been saved for this widget, so a new widget shows
         * normal icons.
         */
        fun loadUseIconsPref(context: Context, appWidgetId: Int): Boolean {
            return try {
                getSharedPreferences(context)
                    .getBoolean("$PREF_PREFIX_KEY${appWidgetId}$PREF_USE_ICONS_KEY", true)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading use icons preference", e)
                true
            }
        }

        /**
         * Draws into a new bitmap of the same size through a paint whose color matrix has
         * saturation 0, which removes color but keeps alpha. The source bitmap is left unchanged.
         */
        private fun toGrayscale(bitmap: Bitmap): Bitmap {
            return Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).also { grayBitmap ->
                Canvas(grayBitmap).drawBitmap(bitmap, 0f, 0f, Paint().apply {
                    colorFilter = ColorMatrixColorFilter(ColorMatrix().apply {
                        setSaturation(0f)
                    })
                })
            }
        }

        /**
         * A drawable reporting 0 or -1 for a side is drawn at 256 on that side; an icon of 96x0
         * becomes a 96x256 bitmap.
         */
        private fun drawableToBitmap(drawable: Drawable): Bitmap {
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: DEFAULT_BITMAP_SIZE
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: DEFAULT_BITMAP_SIZE
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                drawable.setBounds(0, 0, width, height)
                drawable.draw(Canvas(bitmap))
            }
        }

        /**
         * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
         * callers must use a distinct request code or intent data per target.
         */
        private fun createPendingIntent(context: Context, intent: Intent, requestCode: Int): PendingIntent {
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    /**
     * coerceIn clamps the slot first, so -1 maps to slot 0 and 5 maps to slot 3; the else branch
     * is never reached.
     */
    private fun getImageViewId(position: Int): Int = when (position.coerceIn(0, 3)) {
        0 -> R.id.app_image_0
        1 -> R.id.app_image_1
        2 -> R.id.app_image_2
        3 -> R.id.app_image_3
        else -> R.id.app_image_0
    }

    private fun getTextViewId(position: Int): Int = when (position.coerceIn(0, 3)) {
        0 -> R.id.app_initial_0
        1 -> R.id.app_initial_1
        2 -> R.id.app_initial_2
        3 -> R.id.app_initial_3
        else -> R.id.app_initial_0
    }

    private fun getContainerViewId(position: Int): Int = when (position.coerceIn(0, 3)) {
        0 -> R.id.app_icon_0
        1 -> R.id.app_icon_1
        2 -> R.id.app_icon_2
        3 -> R.id.app_icon_3
        else -> R.id.app_icon_0
    }

    /**
     * Any exception is logged and the update is skipped, so the widget keeps whatever it last
     * showed.
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        try {
            val apps = loadAppsPref(context, appWidgetId)
            val useIcons = loadUseIconsPref(context, appWidgetId)
            val layoutId = R.layout.appfolder3_layout

            Log.d(TAG, "Updating widget $appWidgetId with ${apps.size} apps, using layout: appfolder3_layout")

            val views = RemoteViews(context.packageName, layoutId)

            // Runs before the slot setup, with a square shape given as the fallback ratio for the
            // root view.
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId,
                R.id.widget_root, WidgetRatioUtils.AspectRatio.SQUARE
            )

            val configIntent = Intent(context, AppFolderWidgetConfigActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // The per-widget data URI keeps the config intents of different widgets from
                // matching each other, so FLAG_UPDATE_CURRENT cannot overwrite another widget's id
                // extra.
                data = Uri.parse("widget://appfolder3/config/$appWidgetId")
            }

            // Uses the bare widget id as request code; widget 7 gets 7 here.
            val pendingIntent = createPendingIntent(context, configIntent, appWidgetId)

            if (apps.isNotEmpty()) {
                setupConfiguredWidget(context, views, apps, useIcons, appWidgetId)
            } else {
                setupUnconfiguredWidget(context, views, pendingIntent)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId", e)
        }
    }

    /**
     * A resize or options change rebuilds the whole view, so the ratio handling runs again with
     * the current widget size.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Slots 1 to 3 are hidden first. Slot 0 then shows only its text view with the prompt, and the
     * click target is the whole root rather than one slot.
     */
    private fun setupUnconfiguredWidget(context: Context, views: RemoteViews, pendingIntent: PendingIntent) {
        (1 until MAX_APP_POSITIONS).forEach { i ->
            views.setViewVisibility(getImageViewId(i), View.GONE)
            views.setViewVisibility(getTextViewId(i), View.GONE)
        }

        views.setViewVisibility(getImageViewId(0), View.GONE)
        views.setViewVisibility(getTextViewId(0), View.VISIBLE)
        views.setTextViewText(getTextViewId(0), context.getString(R.string.tap_to_configure))
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }

    /**
     * Slots past the end of the list have their image and text hidden. With two apps, slots 0 and
     * 1 are filled and slots 2 and 3 are hidden.
     */
    private fun setupConfiguredWidget(
        context: Context,
        views: RemoteViews,
        apps: List<AppFolderWidgetConfigActivity.AppInfo>,
        useIcons: Boolean,
        appWidgetId: Int
    ) {
        (0 until MAX_APP_POSITIONS).forEach { i ->
            if (i < apps.size) {
                val app = apps[i]
                setupAppPosition(context, views, i, app, useIcons, appWidgetId)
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

        // Both branches show the image and hide the text; the flag only decides whether the bitmap
        // is turned to grayscale first.
        if (useIcons) {
            views.setViewVisibility(imageViewId, View.VISIBLE)
            views.setViewVisibility(textViewId, View.GONE)
            views.setImageViewBitmap(imageViewId, drawableToBitmap(app.icon))
        } else {
            views.setViewVisibility(imageViewId, View.VISIBLE)
            views.setViewVisibility(textViewId, View.GONE)
            views.setImageViewBitmap(imageViewId, toGrayscale(drawableToBitmap(app.icon)))
        }

        // If the package has no launch intent, the slot is drawn but gets no click action.
        context.packageManager.getLaunchIntentForPackage(app.packageName)?.let { launchIntent ->
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Unique request code per widget and slot so the pending intents don't replace each other
            views.setOnClickPendingIntent(
                containerViewId,
                createPendingIntent(context, launchIntent, appWidgetId * REQUEST_CODE_MULTIPLIER + position)
            )
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Pending ratio settings are applied before any widget is redrawn, so the redraw below can
        // pick them up.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Ratio data is cleared first, then both keys of every deleted id are removed through one
     * editor and written by a single apply call.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        getSharedPreferences(context).edit().apply {
            appWidgetIds.forEach { widgetId ->
                remove("$PREF_PREFIX_KEY${widgetId}$PREF_APPS_KEY")
                remove("$PREF_PREFIX_KEY${widgetId}$PREF_USE_ICONS_KEY")
            }
            apply()
        }
    }
}
