package com.evviro.i.widgets.pack.widgets.notes

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetListUtils
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import kotlin.math.max

/**
 * Second reminders checklist, kept apart from Reminders1 in its own prefs file. Items are edited in
 * GenericConfig (REMINDERS2) or NotesWidgetConfigActivity; a tap on an item ticks it off.
 */
class Reminders2 : AppWidgetProvider() {

    companion object {
        const val PREF_NAME = "RemindersWidget2Prefs"
        const val KEY_REMINDERS_ITEMS = "reminders_items_"
        const val KEY_REMINDERS_COMPLETED = "reminders_completed_"
        private const val ACTION_TOGGLE = "com.evviro.i.widgets.pack.TOGGLE_REMINDER2"

        val DEFAULT_REMINDERS_ITEMS = listOf(
            "Water the plants",
            "Renew library books",
            "Call the dentist"
        )

        // A saved empty string means an emptied list, not the defaults.
        private fun getRemindersItems(context: Context, appWidgetId: Int): List<String> {
            val saved = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString("$KEY_REMINDERS_ITEMS$appWidgetId", null)
            return saved?.let { WidgetListUtils.splitItems(it) }?.filter { it.isNotEmpty() } ?: DEFAULT_REMINDERS_ITEMS
        }

        private fun getCompletedItems(context: Context, appWidgetId: Int): Set<Int> =
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString("$KEY_REMINDERS_COMPLETED$appWidgetId", "")!!
                .split(",").mapNotNull { it.toIntOrNull() }.toSet()

        private fun toggleReminderCompletion(context: Context, appWidgetId: Int, itemIndex: Int) {
            val completed = getCompletedItems(context, appWidgetId).toMutableSet()
            if (!completed.remove(itemIndex)) completed.add(itemIndex)
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("$KEY_REMINDERS_COMPLETED$appWidgetId", completed.joinToString(","))
                .apply()
        }

        private fun createTextBitmap(context: Context, text: String, textSize: Int, textColor: Int): Bitmap {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = try {
                    Typeface.createFromAsset(context.assets, "font/mainm.ttf")
                } catch (e: Exception) {
                    Typeface.DEFAULT
                }
                this.textSize = textSize.toFloat()
                color = textColor
            }
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            val bitmap = Bitmap.createBitmap(max(1, bounds.width()), max(1, bounds.height()), Bitmap.Config.ARGB_8888)
            Canvas(bitmap).drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
            return bitmap
        }

        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_reminders)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            val items = getRemindersItems(context, appWidgetId)
            val completed = getCompletedItems(context, appWidgetId)
            views.setImageViewBitmap(R.id.reminders_title_image, createTextBitmap(context, "Reminders", 42, 0xFFFF4539.toInt()))
            val openCount = items.indices.count { it !in completed }
            views.setImageViewBitmap(R.id.reminders_count_image, createTextBitmap(context, openCount.toString(), 36, 0xFFFFFFFF.toInt()))

            views.removeAllViews(R.id.reminders_content)
            val textColor = ContextCompat.getColor(context, R.color.widget_text)
            items.forEachIndexed { index, item ->
                val done = index in completed
                val itemViews = RemoteViews(context.packageName, R.layout.reminder_item)
                itemViews.setImageViewBitmap(R.id.iv_reminder_text, createTextBitmap(context, item, 40, textColor))
                itemViews.setFloat(R.id.iv_reminder_text, "setAlpha", if (done) 0.5f else 1.0f)
                itemViews.setImageViewResource(R.id.reminder_checkbox,
                    if (done) R.drawable.circular_ring_filled else R.drawable.circular_ring)
                val toggleIntent = Intent(context, Reminders2::class.java).apply {
                    action = ACTION_TOGGLE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra("reminder_index", index)
                }
                val togglePendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 1000 + index, toggleIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                itemViews.setOnClickPendingIntent(R.id.reminder_checkbox, togglePendingIntent)
                itemViews.setOnClickPendingIntent(R.id.iv_reminder_text, togglePendingIntent)
                views.addView(R.id.reminders_content, itemViews)
            }

            val configIntent = Intent(context, GenericConfig::class.java).apply {
                action = "com.evviro.i.widgets.pack.CONFIG_REMINDERS2"
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            views.setOnClickPendingIntent(R.id.reminders_header, PendingIntent.getActivity(context, appWidgetId,
                configIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == ACTION_TOGGLE) {
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            val itemIndex = intent.getIntExtra("reminder_index", -1)
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && itemIndex >= 0) {
                toggleReminderCompletion(context, appWidgetId, itemIndex)
                updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId)
            }
        }
    }
}
