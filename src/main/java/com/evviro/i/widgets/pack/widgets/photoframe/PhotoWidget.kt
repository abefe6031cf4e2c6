/*
 * showPhoto builds the view from the saved set for the current time slot, reusing PhotoFrameBase's
 * decoder and filter. It then arms an alarm that broadcasts ACTION_APPWIDGET_UPDATE to the
 * concrete provider class. That broadcast comes back through onUpdate with the subclass's
 * layoutId, so each of the three layouts keeps cycling on its own. The alarm is armed only while
 * more than one image is saved.
 */
package com.evviro.i.widgets.pack.widgets.photoframe

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.PhotoWidgetConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * Photo slideshow configured by PhotoWidgetConfigActivity ("PhotoWidget_<id>": images, interval in
 * minutes, isBlackAndWhite). The photo shown is picked from the clock, so every update in the same
 * interval shows the same one; an alarm redraws the widget when the interval ends.
 * PhotoWidget2 and PhotoWidget3 are the same slideshow on other layouts.
 */
open class PhotoWidget : AppWidgetProvider() {

    /**
     * Subclasses override this. It is read only in onUpdate, so alarm-driven redraws keep the
     * right layout.
     */
    open val layoutId: Int = R.layout.widget_photo_1

    companion object {
        /**
         * The decode target. The photo is subsampled here but never cropped.
         */
        private const val PHOTO_SIZE = 600

        /**
         * Fixed to widget_photo_1 and this class. PhotoWidget2 and PhotoWidget3 have their own
         * versions.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            showPhoto(context, appWidgetManager, appWidgetId, R.layout.widget_photo_1, PhotoWidget::class.java)
        }

        internal fun showPhoto(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            layoutId: Int,
            widgetClass: Class<out PhotoWidget>
        ) {
            val prefs = context.getSharedPreferences("PhotoWidget_$appWidgetId", Context.MODE_PRIVATE)
            // Sorted, so the order does not depend on how the set was stored.
            val images = prefs.getStringSet("images", emptySet()).orEmpty().sorted()
            // Converts minutes to milliseconds, with a floor of one minute so the slot division
            // never divides by zero. A missing key means 30 minutes.
            val intervalMillis = prefs.getInt("interval", 30).coerceAtLeast(1) * 60_000L
            val isBlackAndWhite = prefs.getBoolean("isBlackAndWhite", false)

            val views = RemoteViews(context.packageName, layoutId)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_container)

            val configIntent = Intent(context, PhotoWidgetConfigActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                data = Uri.parse("widget://photowidget/config/$appWidgetId")
            }
            views.setOnClickPendingIntent(
                R.id.widget_container,
                PendingIntent.getActivity(
                    context, appWidgetId, configIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            val now = System.currentTimeMillis()
            val photo = if (images.isEmpty()) null else {
                // The slot is the count of whole intervals since the epoch. Example: at 30 minutes
                // (1,800,000 ms), now = 5,400,000 is slot 3. With 3 images that gives index 0, and
                // the next slot gives index 1.
                val index = ((now / intervalMillis) % images.size).toInt()
                PhotoFrameBase.decodeImage(context, Uri.parse(images[index]), PHOTO_SIZE)
            }
            // This branch covers an empty set or a chosen image that fails to decode. The alarm
            // below is still armed when several images exist, so a later slot can show a readable
            // one.
            if (photo == null) {
                views.setImageViewResource(R.id.widget_photo, R.drawable.ic_launcher)
                views.setTextViewText(R.id.config_text, "Tap to configure")
                views.setViewVisibility(R.id.config_text, View.VISIBLE)
            } else {
                // Only two outcomes here: greyscale or unfiltered. No shape is applied.
                val filter = if (isBlackAndWhite) PhotoFrameConfig.ImageFilter.BLACK_WHITE else PhotoFrameConfig.ImageFilter.NONE
                views.setImageViewBitmap(R.id.widget_photo, PhotoFrameBase.applyFilter(photo, filter))
                views.setViewVisibility(R.id.config_text, View.GONE)
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // Zero or one image never changes over time, so no alarm is set.
            if (images.size > 1) {
                // Targeting widgetClass delivers the broadcast to the subclass's onUpdate.
                val updateIntent = Intent(context, widgetClass).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                }
                // The widget id as request code gives each instance its own PendingIntent.
                // Re-arming with the same one replaces the earlier alarm instead of adding
                // another.
                val pendingIntent = PendingIntent.getBroadcast(
                    context, appWidgetId, updateIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Inexact: the next photo may come a little late, which saves battery.
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Fires at the start of the next slot; from slot 3 at 30 minutes that is 7,200,000
                // ms. RTC alarms do not wake the device; a missed one is delivered when the device
                // next wakes.
                alarmManager.set(AlarmManager.RTC, (now / intervalMillis + 1) * intervalMillis, pendingIntent)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            showPhoto(context, appWidgetManager, appWidgetId, layoutId, javaClass)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            // Each removed instance's settings file is deleted.
            context.deleteSharedPreferences("PhotoWidget_$appWidgetId")
        }
    }
}
