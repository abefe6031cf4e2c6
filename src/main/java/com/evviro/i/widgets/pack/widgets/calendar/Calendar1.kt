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
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max

class Calendar1 : AppWidgetProvider() {
    override fun onAppWidgetOptionsChanged(
        context: Context, 
        appWidgetManager: AppWidgetManager, 
        appWidgetId: Int, 
        newOptions: Bundle?
    ) {
        // Reaplica o tamanho e a imagem quando as opções do widget mudam
        updateCalendarWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Remove os ajustes de ratio salvos para os widgets que foram apagados
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    // Limpeza quando todos os widgets de calendario sao removidos da tela
    override fun onDisabled(context: Context) {
        // cancela o alarme e o receiver registrado
        cancelDateUpdates(context)

        super.onDisabled(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Solicita a atualização imediata assim que o widget for inicializado na tela
        scheduleDateUpdates(context)
        updateAllWidgets(context)
    }

    // Atualiza os widgets quando a data, a hora ou o fuso horario mudam
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action
        if (action == ACTION_UPDATE_DATE || action == Intent.ACTION_TIME_CHANGED ||
            action == Intent.ACTION_TIMEZONE_CHANGED || action == Intent.ACTION_DATE_CHANGED ||
            action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            updateAllWidgets(context)

            // Mantém a precisão mesmo se mudar o fuso horário ou horário do celular pelo usuario manualmente
            if (action == Intent.ACTION_TIME_CHANGED || action == Intent.ACTION_TIMEZONE_CHANGED) {
                // The alarm time is recomputed from the new clock or time zone.
                scheduleDateUpdates(context)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Reaplica os ajustes de ratio pendentes antes de desenhar
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        
        // agenda a proxima atualizacao da data
        scheduleDateUpdates(context)
        for (appWidgetId in appWidgetIds) {
            updateCalendarWidget(context, appWidgetManager, appWidgetId)
        }
    }

    // ----- helpers

    // helper para redirecionar clique no widget para o app nativo de agenda do dispositivo
    private fun addCalendarClickListener(context: Context, views: RemoteViews) {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_CALENDAR)
            // NEW_TASK is required to start an activity from a non-activity context such as a
            // widget click.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Android 12 and later require every PendingIntent to declare its mutability.
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, pendingIntentFlags
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }

    // helper de update total
    private fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager,
            Calendar1::class.java
        )
        // With no ids, onUpdate is skipped, and so is rescheduling the alarm.
        if (appWidgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    // helper para limpar agendamentos e listeners ao desativar widgets
    private fun cancelDateUpdates(context: Context) {
        try {
            val intent = Intent(context, Calendar1::class.java).apply {
                action = ACTION_UPDATE_DATE
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // This must build the same intent and request code as scheduleDateUpdates, or cancel()
            // will not match the pending alarm.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.cancel(pendingIntent)

            try {
                // unregisterReceiver throws IllegalArgumentException when this receiver was never
                // registered. That case is ignored so the alarm cancel above still counts.
                val receiver = registeredReceiver
                registeredReceiver = null
                receiver?.let { context.applicationContext.unregisterReceiver(it) }
            } catch (e: IllegalArgumentException) {
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling date updates", e)
        }
    }

    // helper que desenha o texto em um bitmap com a fonte do asset
    private fun createTextBitmap(context: Context, text: String, textSize: Int, color: Int, fontPath: String): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontPath)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                this.textSize = textSize.toFloat()
                this.color = color
                isSubpixelText = true
                isFilterBitmap = true
            }
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            // Bitmap.createBitmap throws on a zero width or height, which empty or whitespace-only
            // text would produce, so each size is at least 1.
            val width = max(1, bounds.width())
            val height = max(1, bounds.height())
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Text bounds are measured from the baseline origin, with top negative. If bounds.top
            // is -650, the baseline is drawn at y=650, so the glyph's top lands on row 0 and its
            // left edge on column 0.
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap", e)
            // A 1x1 blank bitmap lets the widget still update when the font asset or drawing
            // fails.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    // desenha o dia da semana e o dia do mes no widget
    private fun updateCalendarWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val calendar = Calendar.getInstance()
            // The short weekday name follows the device locale and is uppercased with that same
            // locale, for example "MON" in English.
            val dayOfWeek = SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.time).uppercase(Locale.getDefault())
            // "d" has no leading zero, so the 5th shows as "5".
            val dayOfMonth = SimpleDateFormat("d", Locale.getDefault()).format(calendar.time)
            val views = RemoteViews(context.packageName, R.layout.calendar1_layout)
            val color = context.getColor(R.color.widget_text)
            
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)
            views.setImageViewBitmap(R.id.widget_day, createTextBitmap(context, dayOfWeek, 180, color, "font/mainb.otf"))
            views.setImageViewBitmap(R.id.widget_date, createTextBitmap(context, dayOfMonth, 900, color, "font/mainb.otf"))
            
            // Injeta o clickListener para abrir o Calendário nativo do dispositivo
            addCalendarClickListener(context, views)
            
            // This full update replaces the previous views, so the click intent and ratio are
            // applied again on every redraw.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId", e)
        }
    }

    private fun scheduleDateUpdates(context: Context) {
        try {
            val intent = Intent(context, Calendar1::class.java).apply {
                action = ACTION_UPDATE_DATE
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // The request code 0 and an intent with the same component and action make this match
            // the earlier PendingIntent. A new alarm therefore replaces the old one instead of
            // adding a second, and cancelDateUpdates can find it.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            // The day is added before the fields are reset, so the result is always the next
            // midnight. A call at 23:59 on the 10th gives 00:00:00.000 on the 11th, and a call at
            // 00:00 on the 11th gives midnight on the 12th.
            val calendar = Calendar.getInstance().apply {
                // Dispara a meia-noite do dia seguinte
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            
            // This alarm fires only once. Its broadcast reaches onReceive, which calls
            // updateAllWidgets and then onUpdate, and onUpdate schedules the next midnight again.
            // If there are no widget ids, the chain stops.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)

            // Escuta mudancas de hora, fuso horario e data
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
                addAction(Intent.ACTION_DATE_CHANGED)
            }
            if (registeredReceiver == null) {
                context.applicationContext.registerReceiver(this, filter)
                registeredReceiver = this
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling date updates", e)
        }
    }

    companion object {
        private const val TAG = "CalendarWidget1"
        private var registeredReceiver: Calendar1? = null
        private const val ACTION_UPDATE_DATE = "com.evviro.i.widgets.pack.ACTION_UPDATE_DATE"
    }
}
