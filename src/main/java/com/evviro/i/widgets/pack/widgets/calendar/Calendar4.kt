package com.evviro.i.widgets.pack.widgets.calendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.PhotoFrameWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.photoframe.PhotoFrameBase
import com.evviro.i.widgets.pack.widgets.photoframe.PhotoFrameConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Today's date over a photo of the user's choosing. The photo, black-and-white flag and caption
 * come from PhotoFrameWidgetConfigActivity ("Calendar4_<id>"); the caption replaces the month
 * line when set.
 */
class Calendar4 : AppWidgetProvider() {

    companion object {
        private const val PHOTO_SIZE = 600

        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val prefs = context.getSharedPreferences("Calendar4_$appWidgetId", Context.MODE_PRIVATE)
            val views = RemoteViews(context.packageName, R.layout.calendar4_layout)
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId, R.id.widget_root,
                WidgetRatioUtils.AspectRatio.SQUARE
            )

            val today = Date()
            views.setTextViewText(R.id.day_text, SimpleDateFormat("EEE d", Locale.getDefault()).format(today).uppercase())
            val customText = prefs.getString("customText", "") ?: ""
            views.setTextViewText(
                R.id.month_text,
                customText.ifEmpty { SimpleDateFormat("MMMM", Locale.getDefault()).format(today) }
            )

            val photo = prefs.getString("image", null)?.let { PhotoFrameBase.decodeImage(context, Uri.parse(it), PHOTO_SIZE) }
            val clickIntent = if (photo == null) {
                views.setImageViewResource(R.id.widget_photo, R.drawable.ic_launcher)
                views.setViewVisibility(R.id.config_text, View.VISIBLE)
                Intent(context, PhotoFrameWidgetConfigActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra("widget_type", "Calendar4")
                    data = Uri.parse("widget://calendar4/config/$appWidgetId")
                }
            } else {
                val filter = if (prefs.getBoolean("isBlackAndWhite", false)) {
                    PhotoFrameConfig.ImageFilter.BLACK_WHITE
                } else {
                    PhotoFrameConfig.ImageFilter.NONE
                }
                views.setImageViewBitmap(R.id.widget_photo, PhotoFrameBase.applyFilter(photo, filter))
                views.setViewVisibility(R.id.config_text, View.GONE)
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR)
            }
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    context, appWidgetId, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // The date line changes at midnight and with the clock or time zone.
        if (intent.action == Intent.ACTION_DATE_CHANGED || intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_TIMEZONE_CHANGED
        ) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(android.content.ComponentName(context, Calendar4::class.java))
            onUpdate(context, appWidgetManager, ids)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            context.deleteSharedPreferences("Calendar4_$appWidgetId")
        }
    }
}
