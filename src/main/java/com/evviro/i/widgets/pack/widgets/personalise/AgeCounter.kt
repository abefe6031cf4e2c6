/*
 * Draws a home-screen widget that shows a person's age in whole days and in years since a stored
 * birth date. Every piece of text is rendered into a bitmap and placed in an image view. Each
 * update reads the host's size options and applies the ratio preference. It then picks one of two
 * states: an unconfigured "Tap to configure" state that opens AgeCounterConfig, or a configured
 * state that shows a quote, a day count and a year count. The birth date and quote index are
 * stored per widget id in one SharedPreferences file. Taps on a configured widget send a custom
 * broadcast that moves to another quote and redraws.
 */
package com.evviro.i.widgets.pack.widgets.personalise

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.edit
import androidx.core.net.toUri
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import com.evviro.i.widgets.pack.widgets.applauncher.AppWidgetHelper
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class AgeCounter : AppWidgetProvider() {
    companion object {
        private const val TAG = "AgeCounter"

        /**
         * Text sizes are in dp and are multiplied by the display density before use.
         */
        private const val QUOTE_TEXT_SIZE = 80f
        private const val DAYS_TEXT_SIZE = 150f
        private const val YEARS_TEXT_SIZE = 60f
        private const val PREFS_NAME = "com.evviro.i.widgets.pack.AgeCounter"
        /**
         * Keys are the prefix followed by the widget id, so each instance keeps its own values,
         * e.g. "birthdate_42".
         */
        private const val PREF_BIRTH_DATE_PREFIX = "birthdate_"
        private const val PREF_QUOTE_INDEX_PREFIX = "quote_index_"
        /**
         * Broadcast action fired by taps on a configured widget and handled in onReceive.
         */
        private const val ACTION_CHANGE_QUOTE_AND_REFRESH = "com.evviro.i.widgets.pack.ACTION_CHANGE_QUOTE_AND_REFRESH"
        /**
         * Gap above the days and years images, in dp.
         */
        private const val FIXED_GAP_DP = 1f

        enum class TextType {
            QUOTE, DAYS, YEARS
        }

        /**
         * The stored quote index points into this array; with eight entries, valid indexes are 0
         * to 7.
         */
        private val QUOTES = arrayOf(
            "SPREADING SMILES SINCE",
            "BRINGING JOY SINCE",
            "SMILES MADE DAILY SINCE",
            "RAISING THE BAR SINCE",
            "SETTING TRENDS SINCE",
            "BOSS MODE SINCE",
            "UNSTOPPABLE SINCE",
            "ALIVE & THRIVING SINCE"
        )

        /**
         * Days are whole days elapsed, truncated by toDays. Years divide those days by 365.25 to
         * average in leap days, e.g. 10,000 days gives 27.379 years. A birth date in the future
         * makes both values negative.
         */
        private fun calculateAge(birthDateMillis: Long): Pair<Long, Double> {
            val currentMillis = System.currentTimeMillis()
            val diffMillis = currentMillis - birthDateMillis
            val days = TimeUnit.MILLISECONDS.toDays(diffMillis)
            val years = days / 365.25
            return Pair(days, years)
        }

        /**
         * Builds a white anti-aliased paint with the font for the text type and sets its size in
         * pixels. Quote text goes to the wrapping renderer; days and years go to the single-line
         * renderer. Any exception is logged and a 1×1 transparent bitmap is returned, so the
         * widget update still goes ahead.
         */
        private fun createTextBitmap(
            context: Context,
            text: String,
            baseWidth: Int,
            baseFixedHeight: Float,
            aspectRatio: Float,
            type: TextType
        ): Bitmap {
            try {
                val density = context.resources.displayMetrics.density
                val paint = Paint().apply {
                    isAntiAlias = true
                    textAlign = Paint.Align.LEFT
                    color = android.graphics.Color.WHITE
                    typeface = when (type) {
                        TextType.QUOTE -> Typeface.createFromAsset(context.assets, "font/mainr.otf")
                        TextType.DAYS -> Typeface.createFromAsset(context.assets, "font/mainb.otf")
                        TextType.YEARS -> Typeface.createFromAsset(context.assets, "font/mainr.otf")
                    }
                }

                val textSizeDp = when (type) {
                    TextType.QUOTE -> QUOTE_TEXT_SIZE
                    TextType.DAYS -> DAYS_TEXT_SIZE
                    TextType.YEARS -> YEARS_TEXT_SIZE
                }
                // Example: at density 2.75, the days text is drawn at 150 × 2.75 = 412.5 px.
                paint.textSize = textSizeDp * density

                return when (type) {
                    TextType.QUOTE -> createWrappedTextBitmap(
                        text = text,
                        paint = paint,
                        density = density,
                        width = baseWidth,
                    )

                    TextType.DAYS, TextType.YEARS -> createSingleLineTextBitmap(text, paint)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error creating text bitmap: ${e.message}")
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }

        /**
         * The bitmap exactly fits the text. Width is the measured advance, height runs from ascent
         * to descent, and the baseline sits at -ascent so the tallest glyphs touch the top.
         * coerceAtLeast(1) is needed because createBitmap rejects a zero size, which an empty
         * string would produce.
         */
        private fun createSingleLineTextBitmap(text: String, paint: Paint): Bitmap {
            val width = paint.measureText(text).toInt().coerceAtLeast(1)
            val height = (paint.descent() - paint.ascent()).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawText(text, 0f, -paint.ascent(), paint)
            return bitmap
        }

        /**
         * Keeps the text on one line if it fits within 90% of the widget width. Otherwise it
         * splits the text greedily at spaces into at most two lines. The bitmap is as wide as the
         * widest line, and each line is centered in it.
         */
        private fun createWrappedTextBitmap(
            text: String,
            paint: Paint,
            density: Float,
            width: Int,
        ): Bitmap {
            var textWidth = paint.measureText(text)
            val lines = mutableListOf<String>()
            // width is multiplied by density here, so it is read as dp; e.g. 200 at density 2
            // allows 360 px.
            val maxContentWidth = width * density * 0.9f

            if (textWidth <= maxContentWidth) {
                lines.add(text)
            } else {
                // Break into at most two lines, each aiming at a bit under half the full width
                val words = text.split(" ")
                var currentLine = StringBuilder()
                var maxLineWidth = 0f
                val maxLines = 2
                // A line aims at about 45% of the unbroken width; e.g. text measuring 1100 px
                // targets 500 px per line.
                val targetMaxWidth = textWidth / 2.2f

                for (word in words) {
                    // At most two lines are kept. The last line takes all remaining words.
                    if (lines.size >= maxLines) break
                    val potentialLine = if (currentLine.isEmpty()) word else "$currentLine $word"
                    // A word is always accepted onto an empty line, even if it is wider than the
                    // target, so no line is ever empty. The last line accepts every remaining word.
                    if (paint.measureText(potentialLine) <= targetMaxWidth || currentLine.isEmpty() || lines.size == maxLines - 1) {
                        currentLine = StringBuilder(potentialLine)
                    } else {
                        if (lines.size < maxLines) {
                            lines.add(currentLine.toString())
                            // The widest line is tracked so the bitmap can be narrowed to it
                            // rather than to the unbroken text width.
                            maxLineWidth = maxOf(maxLineWidth, paint.measureText(currentLine.toString()))
                            currentLine = StringBuilder(word)
                        }
                    }
                }

                // Adds the line still being built, which holds the words left after the first
                // break.
                if (currentLine.isNotEmpty() && lines.size < maxLines) {
                    lines.add(currentLine.toString())
                    maxLineWidth = maxOf(maxLineWidth, paint.measureText(currentLine.toString()))
                }

                // If no line was produced, the whole text is kept as one line. Otherwise the
                // bitmap width shrinks to the widest wrapped line.
                if (lines.isEmpty()) {
                    lines.add(text)
                } else {
                    textWidth = maxLineWidth
                }
            }

            val finalBitmapWidth = textWidth.toInt().coerceAtLeast(1)
            val lineHeight = paint.fontSpacing
            // Height is fontSpacing per line; e.g. two lines at a spacing of 94.5 px give 189 px.
            val totalHeight = (lineHeight * lines.size).toInt().coerceAtLeast(1)

            val bitmap = Bitmap.createBitmap(finalBitmapWidth, totalHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // The first baseline is at -ascent, and each later line moves down by one fontSpacing.
            var yPos = -paint.ascent()
            for (line in lines) {
                val lineWidth = paint.measureText(line)
                // Half the spare width goes on each side, which centers lines narrower than the
                // widest one.
                val xPos = (finalBitmapWidth - lineWidth) / 2
                canvas.drawText(line, xPos, yPos, paint)
                yPos += lineHeight
            }
            return bitmap
        }

        /**
         * Draws "Tap to configure" centered in a bitmap sized to the widget's minimum size
         * converted to pixels. It hides the days and years views and makes the quote image open
         * AgeCounterConfig for this widget id.
         */
        private fun setupInitialState(
            context: Context,
            views: RemoteViews,
            appWidgetId: Int,
            minWidth: Int,
            minHeight: Int,
        ) {
            val density = context.resources.displayMetrics.density
            val width = (minWidth * density).toInt().coerceAtLeast(1)
            val height = (minHeight * density).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint().apply {
                typeface = Typeface.createFromAsset(context.assets, "font/mainr.otf")
                color = android.graphics.Color.WHITE
                isAntiAlias = true
                textAlign = Paint.Align.CENTER
                textSize = 16 * density
            }
            // Shifting the baseline by half of (descent + ascent) puts the text's vertical middle
            // at height / 2.
            val yPos = height / 2f - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText("Tap to configure", width / 2f, yPos, paint)

            views.setImageViewBitmap(R.id.age_quote, bitmap)
            views.setViewVisibility(R.id.age_days, View.GONE)
            views.setViewVisibility(R.id.age_years, View.GONE)

            val configIntent = Intent(context, AgeCounterConfig::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Intent equality ignores extras. The per-widget data URI, together with the
                // request code, keeps each widget's configure PendingIntent separate instead of
                // reusing another widget's.
                data = "ageCounter://configure/$appWidgetId".toUri()
            }
            val configPendingIntent = PendingIntent.getActivity(
                context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.age_quote, configPendingIntent)
        }

        /**
         * Computes the age, reads this widget's quote and renders three bitmaps. It makes all
         * three views visible again, since the initial state hid them, and wires every view to the
         * quote-change broadcast.
         */
        private fun setupConfiguredState(
            context: Context,
            views: RemoteViews,
            appWidgetId: Int,
            minWidth: Int,
            minHeight: Int,
            birthDateMillis: Long,
        ) {
            val (ageInDays, ageInYears) = calculateAge(birthDateMillis)
            val quoteIndex = getQuoteIndex(context, appWidgetId)
            val quoteText = QUOTES[quoteIndex]
            // Targets this same provider. Using appWidgetId as the request code gives each widget
            // its own PendingIntent, because the action is the same for all of them and extras do
            // not count toward equality.
            val intent = Intent(context, AgeCounter::class.java)
                .setAction(ACTION_CHANGE_QUOTE_AND_REFRESH)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // All three views share one tap target, so tapping anywhere on the widget changes the
            // quote.
            views.setOnClickPendingIntent(R.id.age_quote, pendingIntent)
            views.setOnClickPendingIntent(R.id.age_days, pendingIntent)
            views.setOnClickPendingIntent(R.id.age_years, pendingIntent)

            val density = context.resources.displayMetrics.density
            val fixedGap = FIXED_GAP_DP * density

            val daysText = "$ageInDays DAYS"
            // One decimal place, e.g. 27.379 becomes "27.4 Years".
            val yearsText = String.format("%.1f Years", ageInYears)

            val availableHeight = minHeight.toFloat()
            val availableWidth = minWidth
            val aspectRatio = availableWidth / availableHeight

            val sectionHeight = availableHeight
            val quoteFixedHeight = sectionHeight * 0.25f
            val daysFixedHeight = sectionHeight * 0.50f
            val yearsFixedHeight = sectionHeight * 0.25f

            val quoteBitmap = createTextBitmap(context, quoteText, availableWidth, quoteFixedHeight, aspectRatio, TextType.QUOTE)
            val daysBitmap = createTextBitmap(context, daysText, availableWidth, daysFixedHeight, aspectRatio, TextType.DAYS)
            val yearsBitmap = createTextBitmap(context, yearsText, availableWidth, yearsFixedHeight, aspectRatio, TextType.YEARS)

            views.setViewVisibility(R.id.age_days, View.VISIBLE)
            views.setViewVisibility(R.id.age_years, View.VISIBLE)

            views.setImageViewBitmap(R.id.age_quote, quoteBitmap)
            views.setImageViewBitmap(R.id.age_days, daysBitmap)
            views.setImageViewBitmap(R.id.age_years, yearsBitmap)

            // The gap is truncated to whole pixels, e.g. 1 dp at density 2.75 gives 2 px.
            views.setViewPadding(R.id.age_days, 0, fixedGap.toInt(), 0, 0)
            views.setViewPadding(R.id.age_years, 0, fixedGap.toInt(), 0, 0)
        }

        /**
         * -1 is the "not set" value, and null makes updateAppWidget show the initial state.
         */
        private fun getBirthDate(context: Context, appWidgetId: Int): Long? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val date = prefs.getLong("$PREF_BIRTH_DATE_PREFIX$appWidgetId", -1L)
            return if (date == -1L) null else date
        }

        /**
         * Writes the birth date and a random starting quote in one edit, so both keys appear
         * together. It does not redraw; a later updateAppWidget call picks up the values.
         */
        fun saveBirthDate(context: Context, appWidgetId: Int, birthDateMillis: Long) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit {
                putLong(
                    "$PREF_BIRTH_DATE_PREFIX$appWidgetId",
                    birthDateMillis
                )
                val randomIndex = Random.nextInt(QUOTES.size)
                putInt("$PREF_QUOTE_INDEX_PREFIX$appWidgetId", randomIndex)
            }
        }

        private fun getQuoteIndex(context: Context, appWidgetId: Int): Int {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // With no stored index, the first quote is shown.
            return prefs.getInt("$PREF_QUOTE_INDEX_PREFIX$appWidgetId", 0)
        }

        private fun setRandomQuoteIndex(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val currentIndex = getQuoteIndex(context, appWidgetId)
            val random = Random
            // Step forward by 1..size-1 so the shown quote always changes
            val change = 1 + random.nextInt(QUOTES.size - 1)
            val newIndex = (currentIndex + change) % QUOTES.size
            prefs.edit { putInt("$PREF_QUOTE_INDEX_PREFIX$appWidgetId", newIndex) }
        }

        /**
         * The single drawing path used by every callback. It builds a fresh RemoteViews, fills it
         * for one of the two states and pushes it. Any exception is logged and swallowed, and the
         * widget keeps whatever it showed before.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
        ) {
            try {
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // 100dp is used when the host has not supplied a size.
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100)
                val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
                val views = RemoteViews(context.packageName, R.layout.agecounter_layout)
                // The ratio preference is applied to the root view before the state-specific
                // content is added.
                WidgetRatioUtils.applyUserPreference(
                    context,
                    views,
                    appWidgetManager,
                    appWidgetId,
                    R.id.widget_root
                )
                val birthDateMillis = getBirthDate(context, appWidgetId)

                if (birthDateMillis == null) {
                    setupInitialState(context, views, appWidgetId, minWidth, minHeight)
                } else {
                    setupConfiguredState(
                        context, views, appWidgetId,
                        minWidth, minHeight, birthDateMillis,
                    )
                }
                // Replaces the widget's whole view with the newly built RemoteViews.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating widget: ${e.message}")
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Pending ratio preferences are applied first so the following redraws use them.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A size change redraws the widget so the bitmaps are rebuilt at the new minimum size.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Redraws every existing instance of this provider when the first one is enabled.
        val appWidgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager, AgeCounter::class.java)
        if (appWidgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clears the ratio data and both per-widget keys for every deleted id, in one apply.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        for (appWidgetId in appWidgetIds) {
            editor.remove("$PREF_BIRTH_DATE_PREFIX$appWidgetId")
            editor.remove("$PREF_QUOTE_INDEX_PREFIX$appWidgetId")
        }
        editor.apply()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so the standard widget broadcasts still reach onUpdate, onDeleted and
        // the other callbacks.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_CHANGE_QUOTE_AND_REFRESH -> {
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                // A broadcast without a widget id extra gets INVALID_APPWIDGET_ID and is ignored.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // The index is stored before the redraw, so updateAppWidget reads the new
                    // quote.
                    setRandomQuoteIndex(context, appWidgetId)
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }

            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> {
                // Both counts depend on the current clock, so every instance is redrawn after a
                // boot or a time change.
                updateWidgets(context)
            }
        }
    }

    /**
     * Redraws all instances of this provider one by one and does nothing when there are none.
     */
    private fun updateWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = AppWidgetHelper.getWidgetIds(context, appWidgetManager, AgeCounter::class.java)
        if (appWidgetIds.isNotEmpty()) {
            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }
}
