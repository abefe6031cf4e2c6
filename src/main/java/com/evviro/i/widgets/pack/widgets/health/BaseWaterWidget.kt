/*
 * Keeps a daily water tally for each widget instance in SharedPreferences and draws it into a
 * RemoteViews layout that a subclass supplies. Taps come back as broadcasts carrying the
 * subclass's action string and the widget id. onReceive sends them to handleWaterTap, which
 * changes the stored amount and then redraws through updateWaterWidget. Both paths first call
 * checkMidnightReset, which clears the amount and the tap counter when the stored date is not
 * today. Every preference key ends with the appWidgetId, so instances never share counts, and all
 * text is drawn into bitmaps using asset fonts.
 */
package com.evviro.i.widgets.pack.widgets.health

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Base abstract implementation for water tracking widgets.
 * 
 * Subclasses must provide:
 * - Layout resource ID
 * - Action tap string for button clicks
 */
abstract class BaseWaterWidget : AppWidgetProvider() {
    
    /**
     * updateWaterWidget writes to the ids widget_root, water_amount, water_remaining and
     * progress_bar, so the returned layout has to contain them.
     */
    abstract fun getLayoutId(): Int
    /**
     * The same string is set on the tap intent and compared in onReceive, so it must not change
     * between the two.
     */
    abstract fun getActionTap(): String
    
    /**
     * Override this to change the widget's aspect ratio. 
     * Default is SQUARE (1:1).
     */
    open fun getAspectRatio(): WidgetRatioUtils.AspectRatio {
        return WidgetRatioUtils.AspectRatio.SQUARE
    }

    companion object {
        private const val TAG = "BaseWaterWidget"
        const val WIDGET_PREFS = "WaterWidgetPrefs"
        /**
         * Starting from zero, eight taps reach the goal exactly (8 × 375 = 3000).
         */
        const val ML_PER_TAP = 375  // ~375ml per tap
        const val TOTAL_GOAL_ML = 3000  // 3 liters = 3000ml
        /**
         * Once the goal is reached, taps only raise the reset counter, and the fifth one clears
         * the amount back to zero.
         */
        const val RESET_TAPS = 5  // Reset every 5th tap when goal reached
        
        const val WATER_AMOUNT_FONT_SIZE = 280
        const val WATER_REMAINING_FONT_SIZE = 140
        
        const val FONT_PATH_MAINB = "font/mainb.otf"
        const val FONT_PATH_MAINR = "font/mainr.otf"
        
        /**
         * Combined with the widget id, this gives keys such as "last_reset_date_12".
         */
        private const val PREF_LAST_RESET_DATE = "last_reset_date_"
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Runs before the loop, so every id below is redrawn only after the pending ratio step has
        // been applied.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWaterWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateWaterWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class handles the standard widget broadcasts (update, delete, options), and the
        // custom tap action falls through to the when below.
        super.onReceive(context, intent)
        
        when (intent.action) {
            getActionTap() -> {
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
                )
                // A tap intent without the id extra yields INVALID_APPWIDGET_ID and is ignored.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    handleWaterTap(context, appWidgetId)
                }
            }
        }
    }

    fun updateWaterWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Check for midnight reset before updating
        checkMidnightReset(context, appWidgetId)
        
        try {
            val views = RemoteViews(context.packageName, getLayoutId())
            
            // Apply user's selected aspect ratio
                WidgetRatioUtils.applyUserPreference(
                    context,
                    views,
                    appWidgetManager, 
                    appWidgetId, 
                    R.id.widget_root, 
                    getAspectRatio()
                )
            
            // Get current water amount for this widget instance
            val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
            // An instance with no stored value shows 0 ml.
            val waterAmountMl = prefs.getInt("water_amount_$appWidgetId", 0)
            
            // Calculate percentage for progress bar
            val percentage = (waterAmountMl * 100 / TOTAL_GOAL_ML)
            
            // Calculate remaining liters for display (1 decimal place)
            val remainingMl = TOTAL_GOAL_ML - waterAmountMl
            // The amount never goes above the goal, so this stays between 0 and 3 liters, and 0
            // selects the "Goal reached!" text.
            val remainingLiters = remainingMl / 1000.0
            
            // Format: show 1 decimal place for precise readings
            val decimalFormat = java.text.DecimalFormat("#.#")
            
            // Create bitmaps for water text (combine liters and percentage)
            val liters = waterAmountMl / 1000.0
            // For example, 1125 ml gives "1.1L 37%". At the goal it gives "3L 100%", because "#.#"
            // drops a trailing zero.
            val waterText = "${decimalFormat.format(liters)}L ${percentage}%"
            
            // Show remaining if goal not yet reached
            val remainingText = if (remainingLiters > 0) {
                "Remaining: ${decimalFormat.format(remainingLiters)}L"
            } else {
                "Goal reached!"
            }
            
            val waterBitmap = createTextBitmapFontImageView(
                context, 
                waterText, 
                WATER_AMOUNT_FONT_SIZE, 
                FONT_PATH_MAINB
            )
            
            val remainingBitmap = createTextBitmapFontImageView(
                context, 
                remainingText, 
                WATER_REMAINING_FONT_SIZE, 
                FONT_PATH_MAINR
            )
            
            // Set images
            views.setImageViewBitmap(R.id.water_amount, waterBitmap)
            views.setImageViewBitmap(R.id.water_remaining, remainingBitmap)
            
            // Set ProgressBar (use absolute percentage, not remaining)
            views.setProgressBar(R.id.progress_bar, 100, percentage, false)
            
            // Make the entire widget clickable
            val tapIntent = Intent(context, this.javaClass).apply {
                action = getActionTap()
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            
            // PendingIntent matching ignores extras, so using appWidgetId as the request code
            // keeps each instance's intent separate. Without it, FLAG_UPDATE_CURRENT would
            // overwrite the id extra shared by all instances.
            val tapPendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            views.setOnClickPendingIntent(R.id.widget_root, tapPendingIntent)
            
            // This replaces the whole widget view with the RemoteViews built above.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating water widget", e)
        }
    }
    
    /**
     * Reset the widget if a new day has started (past midnight)
     */
    private fun checkMidnightReset(context: Context, appWidgetId: Int) {
        try {
            val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
            // An instance that has never been reset has no stored date, so it fails the comparison
            // below and is reset on its first update.
            val lastResetDate = prefs.getString("$PREF_LAST_RESET_DATE$appWidgetId", "")
            // The reset is lazy: it happens on the first update or tap after the device's local
            // date changes, not at the moment midnight passes.
            val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
            
            if (lastResetDate != today) {
                Log.d(TAG, "Midnight reset triggered for widget $appWidgetId. Old: $lastResetDate, New: $today")
                
                // Reset values
                prefs.edit()
                    .putInt("water_amount_$appWidgetId", 0)
                    .putInt("reset_counter_$appWidgetId", 0)
                    .putString("$PREF_LAST_RESET_DATE$appWidgetId", today)
                    .apply()
            }
        } catch (e: Exception) {
            // Any failure is only logged, so the update continues with whatever values are already
            // stored.
            Log.e(TAG, "Error checking midnight reset", e)
        }
    }
    
    /**
     * Handle a tap - increase water count with reset logic
     */
    private fun handleWaterTap(context: Context, appWidgetId: Int) {
        // Check for midnight reset first
        checkMidnightReset(context, appWidgetId)
        
        val prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE)
        val currentWater = prefs.getInt("water_amount_$appWidgetId", 0)
        val resetCounter = prefs.getInt("reset_counter_$appWidgetId", 0)
        
        // Increase water amount
        var newWater: Int
        var newResetCounter: Int
        
        // Trace at the goal: with the counter at 0, taps one to four leave 3000 ml and raise the
        // counter to 1, 2, 3 and 4, and tap five stores 0 ml with the counter at 0.
        if (currentWater >= TOTAL_GOAL_ML) {
            // Goal reached - increment reset counter
            newResetCounter = resetCounter + 1
            
            if (newResetCounter >= RESET_TAPS) {
                // Reset back to zero on 5th tap
                newWater = 0
                newResetCounter = 0
            } else {
                // Stay at goal (max)
                newWater = currentWater
            }
        } else {
            // Under goal - increase amount
            newWater = currentWater + ML_PER_TAP
            // This cap holds the stored amount at or below the goal. For example, 2625 + 375 =
            // 3000.
            newWater = Math.min(newWater, TOTAL_GOAL_ML)
            // Any tap below the goal clears the counter, so the five-tap count always begins once
            // the goal is reached.
            newResetCounter = 0
        }
        
        prefs.edit()
            .putInt("water_amount_$appWidgetId", newWater)
            .putInt("reset_counter_$appWidgetId", newResetCounter)
            .apply()
        
        // Update widget display
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // The redraw runs checkMidnightReset again, but the date was just saved, so it does
        // nothing this time.
        updateWaterWidget(context, appWidgetManager, appWidgetId)
    }
    
    private fun createTextBitmapFontImageView(context: Context, text: String, textSize: Int, fontFamily: String): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, fontFamily)
            
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                setTypeface(typeface)
                setTextSize(textSize.toFloat())
                setColor(Color.WHITE)
                isSubpixelText = true
                isFilterBitmap = true
            }

            // Measure the text
            val bounds = Rect()
            // The bounds are measured from the baseline, so top is negative for text above the
            // baseline.
            paint.getTextBounds(text, 0, text.length, bounds)

            // Create a bitmap big enough to fit the text
            val width = Math.max(1, bounds.width())
            val height = Math.max(1, bounds.height())
            // The bitmap is cut to the ink bounds of the text. Empty text or blank text gives zero
            // bounds, which the limits above raise to 1×1.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            // Draw the text on the bitmap
            val canvas = Canvas(bitmap)
            // Offsetting by -left and -top moves the ink's top-left corner to the bitmap origin,
            // so the glyphs are not clipped.
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)

            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap for '$text'", e)
            // If the font fails to load or drawing fails, a transparent 1×1 bitmap is returned so
            // the caller can still finish the widget update.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }
    

}
