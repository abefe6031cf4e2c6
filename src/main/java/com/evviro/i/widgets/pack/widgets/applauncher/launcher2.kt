/*
 * Renders a configured app-launcher widget either as an emoji in a text view or as stored custom
 * text drawn into a bitmap with a font from the app's assets, chosen per widget id from a stored
 * flag. onUpdateConfiguredWidget reads the flag and the one matching value, then calls
 * setupWithEmoji or setupWithCustomText. Each of those shows its own view, hides the other, and
 * ends with setupAppLaunchIntent. applyRatioLogic adds padding to the root when the fixed-ratio
 * preference is on and clears it otherwise. The companion object exposes the same preferences
 * under this class's store name without an instance.
 */
package com.evviro.i.widgets.pack.widgets.applauncher

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

class launcher2 : BaseAppLauncherWidget() {

    /**
     * Matches the companion's PREFS_NAME, so instance reads and companion writes use one store.
     */
    override val prefsName: String = PREFS_NAME
    override val layoutId: Int = R.layout.widget_app_launcher_2

    private fun createTextBitmap(context: Context, text: String, textSize: Int, color: Int, fontPath: String = "font/mainb.otf"): Bitmap {
        // A missing or unreadable font asset falls back to the default bold typeface instead of
        // failing the update.
        val typeface = try {
            Typeface.createFromAsset(context.assets, fontPath)
        } catch (e: Exception) {
            Typeface.DEFAULT_BOLD
        }

        return try {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = color
                this.isSubpixelText = true
                this.isFilterBitmap = true
            }
            val bounds = Rect()
            // getTextBounds gives the tight box around the glyphs relative to the baseline origin,
            // so top is negative for text above the baseline and left may be nonzero.
            paint.getTextBounds(text, 0, text.length, bounds)
            // createBitmap rejects a zero width or height, so an empty measurement is raised to 1
            // pixel.
            val width = Math.max(1, bounds.width())
            val height = Math.max(1, bounds.height())
            // Drawing at (-left, -top) moves the box's corner to (0,0); e.g. bounds left 2, top
            // -600, right 502, bottom 20 give a 500 x 620 bitmap, with the text drawn at x = -2
            // and the baseline at y = 600.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bmp ->
                Canvas(bmp).drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
            }
        } catch (e: Exception) {
            // A failure while measuring, drawing or allocating yields a blank 1x1 bitmap, so the
            // caller still has a bitmap to set on the view.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    private fun setupWithCustomText(
        context: Context,
        views: RemoteViews,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo,
        customText: String,
        widgetId: Int
    ) {
        // Drawing into a bitmap lets the asset font shape the text; the emoji path instead passes
        // a plain string to the text view.
        views.setViewVisibility(R.id.app_launcher_text, android.view.View.GONE)
        views.setViewVisibility(R.id.app_launcher_custom_text, android.view.View.VISIBLE)

        // A null theme resolves the color from the resources alone.
        val textColor = context.resources.getColor(R.color.widget_text, null)
        // Use mainb font by default
        val bitmap = createTextBitmap(context, customText, 800, textColor, "font/mainb.otf")
        // The bitmap's pixel size is the glyph bounds at text size 800, so longer text gives a
        // wider bitmap inside the RemoteViews.
        views.setImageViewBitmap(R.id.app_launcher_custom_text, bitmap)

        setupAppLaunchIntent(context, views, appInfo, widgetId)
    }

    private fun setupWithEmoji(
        context: Context,
        views: RemoteViews,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo,
        emoji: String,
        widgetId: Int
    ) {
        // Both views are set explicitly so the result does not depend on the layout's defaults;
        // the image is GONE so it takes no space.
        views.setViewVisibility(R.id.app_launcher_text, android.view.View.VISIBLE)
        views.setViewVisibility(R.id.app_launcher_custom_text, android.view.View.GONE)
        views.setTextViewText(R.id.app_launcher_text, emoji)

        setupAppLaunchIntent(context, views, appInfo, widgetId)
    }

    override fun onUpdateConfiguredWidget(
        context: Context,
        views: RemoteViews,
        widgetId: Int,
        appInfo: AppLauncherWidgetConfigActivity.AppInfo
    ) {
        // Emoji mode when the stored flag says so. Otherwise the stored text is drawn.
        if (AppLauncherHelper.shouldUseEmoji(context, prefsName, widgetId)) {
            // Only the value for the chosen mode is loaded; the other stays stored but unread.
            setupWithEmoji(context, views, appInfo, AppLauncherHelper.loadEmojiPref(context, prefsName, widgetId), widgetId)
        } else {
            setupWithCustomText(context, views, appInfo, AppLauncherHelper.loadCustomTextPref(context, prefsName, widgetId), widgetId)
        }
    }

    override fun applyRatioLogic(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetId: Int,
        views: RemoteViews
    ) {
        // When the fixed-ratio flag is set for this widget id, enforceCustomRatio is called with
        // 2f and 1f, and the dimensions it returns become padding on widget_root.
        if (WidgetRatioPreferences.isFixedRatio(context, widgetId)) {
            val dimensions = WidgetRatioUtils.enforceCustomRatio(
                context,
                appWidgetManager,
                widgetId,
                2f,
                1f
            )

            WidgetRatioUtils.applyRatioPadding(views, R.id.widget_root, dimensions)
        } else {
            // Zero on all four sides, so the root carries no ratio padding while the flag is off.
            views.setViewPadding(R.id.widget_root, 0, 0, 0, 0)
        }
    }

    override fun setupUnconfiguredWidget(
        context: Context,
        views: RemoteViews,
        widgetId: Int
    ) {
        // The base setup runs first; this class then also hides the custom-text image view that
        // only its own setupWithCustomText fills.
        super.setupUnconfiguredWidget(context, views, widgetId)
        views.setViewVisibility(R.id.app_launcher_custom_text, android.view.View.GONE)
    }

    companion object {
        /**
         * Store name for this class, distinct from the strings used by launcher1, launcher3 and
         * launcher4.
         */
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.applauncher.launcher2"

        /**
         * These wrappers bind PREFS_NAME; this class stores custom text instead of an icon name,
         * next to the emoji and the mode flag.
         */
        fun saveAppPref(context: Context, widgetId: Int, appInfo: AppLauncherWidgetConfigActivity.AppInfo) {
            AppLauncherHelper.saveAppPref(context, PREFS_NAME, widgetId, appInfo)
        }

        fun loadAppPref(context: Context, widgetId: Int): AppLauncherWidgetConfigActivity.AppInfo? {
            return AppLauncherHelper.loadAppPref(context, PREFS_NAME, widgetId)
        }

        fun saveEmojiPref(context: Context, widgetId: Int, emoji: String) {
            AppLauncherHelper.saveEmojiPref(context, PREFS_NAME, widgetId, emoji)
        }

        fun loadEmojiPref(context: Context, widgetId: Int): String {
            return AppLauncherHelper.loadEmojiPref(context, PREFS_NAME, widgetId)
        }

        fun saveCustomTextPref(context: Context, widgetId: Int, customText: String) {
            AppLauncherHelper.saveCustomTextPref(context, PREFS_NAME, widgetId, customText)
        }

        fun loadCustomTextPref(context: Context, widgetId: Int): String {
            return AppLauncherHelper.loadCustomTextPref(context, PREFS_NAME, widgetId)
        }

        fun shouldUseEmoji(context: Context, widgetId: Int): Boolean {
            return AppLauncherHelper.shouldUseEmoji(context, PREFS_NAME, widgetId)
        }
    }
}
