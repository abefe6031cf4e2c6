/*
 * Renders a date widget that shows the weekday name, the two-digit day of the month and the month
 * name, each drawn as a bitmap in a font loaded from the app's assets and sized from the widget's
 * minimum width and height. onUpdate is the main path: it applies pending ratio preferences to the
 * ids, re-arms a one-shot alarm for the next local midnight and then redraws every id. The alarm's
 * ACTION_UPDATE broadcast and the time, time zone and date change broadcasts reach onReceive,
 * which looks up all placed ids and runs onUpdate again. Resizing redraws a single widget,
 * deleting one drops its stored ratios, and disabling cancels the alarm and the runtime time
 * receiver.
 */
package com.evviro.i.widgets.pack.widgets.calendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max

class Calendar6 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Calendar6"
        private const val ACTION_UPDATE = "com.evviro.i.widgets.pack.ACTION_UPDATE_CALENDAR_WIDGET6"
        /**
         * Asset paths read by Typeface.createFromAsset; if a file is missing, createTextBitmap
         * falls back to a blank bitmap.
         */
        private const val FONT_BOLD = "font/mainb.otf"
        private const val FONT_MEDIUM = "font/mainm.otf"

        /** The single receiver instance registered for time changes, if any. */
        private var timeReceiver: Calendar6? = null
    }

    private fun updateCalendarWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Any failure is logged and updateAppWidget is then never reached, so the widget keeps
        // whatever it last showed.
        try {
            val calendar = Calendar.getInstance()
            val currentLocale = Locale.getDefault()
            // Full weekday and month names in the default locale, upper-cased with the same
            // locale.
            val dayName = SimpleDateFormat("EEEE", currentLocale).format(calendar.time).uppercase(currentLocale)
            val monthName = SimpleDateFormat("MMMM", currentLocale).format(calendar.time).uppercase(currentLocale)
            // Zero-padded to two digits, so the 7th becomes 07.
            val dateNumber = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.DAY_OF_MONTH))

            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // The options bundle may be null or may lack the key; in both cases the size falls
            // back to 180 by 110.
            val minWidthDp = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180) ?: 180
            val minHeightDp = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110) ?: 110

            // The dp values are used unconverted as pixel text sizes below.
            val widthPx = minWidthDp.toFloat()
            val heightPx = minHeightDp.toFloat()

            // Each size is the smaller of a width-based and a height-based share; for 180 by 110
            // the day name gets min(39.6, 19.8) = 19.8, the date min(288, 71.5) = 71.5 and the
            // month min(63, 27.5) = 27.5, so at that size the height decides all three.
            val dayNameSize = minOf(widthPx * 0.22f, heightPx * 0.18f)
            val dateNumberSize = minOf(widthPx * 1.6f, heightPx * 0.65f)
            val monthNameSize = minOf(widthPx * 0.35f, heightPx * 0.25f)

            val views = RemoteViews(context.packageName, R.layout.calendar6_layout)

            // Applied to the root before the text images and the click handler are set on the same
            // RemoteViews.
            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root
            )

            val textColor = ContextCompat.getColor(context, android.R.color.white)

            views.setImageViewBitmap(
                R.id.day_name,
                createTextBitmap(
                    context,
                    dayName,
                    dayNameSize,
                    textColor,
                    FONT_BOLD
                )
            )

            views.setImageViewBitmap(
                R.id.date_number,
                createTextBitmap(
                    context,
                    dateNumber,
                    dateNumberSize,
                    textColor,
                    FONT_BOLD
                )
            )

            views.setImageViewBitmap(
                R.id.month_name,
                createTextBitmap(
                    context,
                    monthName,
                    monthNameSize,
                    textColor,
                    FONT_MEDIUM
                )
            )

            addCalendarClickListener(context, views)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating Calendar6 widget", e)
        }
    }

    private fun createTextBitmap(
        context: Context,
        text: String,
        textSize: Float,
        textColor: Int,
        fontAssetPath: String
    ): Bitmap {
        return try {
            // An empty string becomes a space, so measuring and drawing always have a character to
            // work with.
            val safeText = if (text.isEmpty()) " " else text
            // Loaded from assets on each call; no typeface is kept between calls.
            val typeface = Typeface.createFromAsset(context.assets, fontAssetPath)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize
                this.color = textColor
                this.isSubpixelText = true
                this.isFilterBitmap = true
            }

            val bounds = Rect()
            // The bounds are the ink box relative to the baseline, so top is usually negative.
            paint.getTextBounds(safeText, 0, safeText.length, bounds)

            // Clamped to 1 because Bitmap.createBitmap rejects a zero width or height, which text
            // with no ink can produce.
            val bitmapWidth = max(1, bounds.width())
            val bitmapHeight = max(1, bounds.height())
            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Shifting by -left and -top moves the ink box to the origin, so the bitmap is cropped
            // to the glyphs; a top of -50 puts the baseline 50 px down.
            canvas.drawText(safeText, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap", e)
            // Any failure yields a blank 1 by 1 bitmap, so the caller can still set an image.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    private fun addCalendarClickListener(context: Context, views: RemoteViews) {
        // Launches the default calendar app from outside an activity, which is why the new-task
        // flag is set.
        val openCalendarIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_CALENDAR)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openCalendarIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }

    private fun scheduleUpdates(context: Context) {
        try {
            val updateIntent = Intent(context, Calendar6::class.java).apply { action = ACTION_UPDATE }
            // Request code 0, this action and these flags must match cancelUpdates so the cancel
            // finds this alarm.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            // Without an alarm service the method returns here, before the receiver registration
            // as well.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

            // Next local midnight: tomorrow with the time fields cleared.
            val midnight = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis

            // One-shot; the next alarm is armed when this broadcast leads back to onUpdate.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, midnight, pendingIntent)

            val timeFilters = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
                addAction(Intent.ACTION_DATE_CHANGED)
            }

            // The alarm is re-armed on every call, but the receiver is registered at most once per
            // process; a new Calendar6 instance, not this one, is registered and kept so that
            // cancelUpdates can unregister it.
            if (timeReceiver == null) {
                val receiver = Calendar6()
                // From Android 13 the export flag is passed explicitly; older versions use the
                // overload without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.applicationContext.registerReceiver(receiver, timeFilters, Context.RECEIVER_EXPORTED)
                } else {
                    context.applicationContext.registerReceiver(receiver, timeFilters)
                }
                timeReceiver = receiver
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling calendar updates", e)
        }
    }

    private fun cancelUpdates(context: Context) {
        try {
            val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(context, Calendar6::class.java).apply { action = ACTION_UPDATE }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(pendingIntent)

            try {
                // The IllegalArgumentException thrown for a receiver that is no longer registered
                // is ignored, so the reset below still runs.
                timeReceiver?.let { context.applicationContext.unregisterReceiver(it) }
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered
            }
            timeReceiver = null
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling calendar updates", e)
        }
    }

    private fun updateWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager, Calendar6::class.java)
        // With no placed widgets nothing is redrawn, and the alarm is not re-armed.
        if (widgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, widgetIds)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Redraws only this widget, so the text sizes follow its new minimum width and height.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateCalendarWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops the stored ratios for the removed ids.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Runs before any widget in this pass is drawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        scheduleUpdates(context)
        appWidgetIds.forEach { appWidgetId ->
            try {
                updateCalendarWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget $appWidgetId", e)
            }
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleUpdates(context)
        updateWidgets(context) // Update existing instances when the first one is added
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Intents without an action are ignored; the standard widget actions have already been
        // dispatched by the base class.
        val action = intent.action ?: return

        when (action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            ACTION_UPDATE -> {
                updateWidgets(context)
                if (action == Intent.ACTION_TIME_CHANGED || action == Intent.ACTION_TIMEZONE_CHANGED) {
                    scheduleUpdates(context) // Reschedule if critical time change occurred
                }
            }
        }
    }

    override fun onDisabled(context: Context) {
        // Runs once the last widget of this kind is removed and removes both the midnight alarm
        // and the time receiver.
        cancelUpdates(context)
        super.onDisabled(context)
    }
}
