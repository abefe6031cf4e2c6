/*
 * Runs a dice-roll home screen widget. Tapping the idle widget broadcasts ACTION_ROLL_DICE back to
 * this provider, and rollDice starts a chain of main-thread Handler callbacks that redraw spinning
 * frames. Once ANIMATION_DURATION_MS has passed, showResult draws a random face and schedules a
 * return to the idle text after RESULT_DISPLAY_DURATION_MS. Each widget's pending callbacks and
 * roll start time live in a companion-object map keyed by widget ID, because each broadcast may
 * reach a fresh provider instance. stopAnimation must run before any new roll or reset so older
 * callbacks cannot keep redrawing, and during a roll or result a tap sends ACTION_RESET_DICE
 * instead.
 */
package com.evviro.i.widgets.pack.widgets.games

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.util.Random

class Dice : AppWidgetProvider() {

    companion object {
        private const val TAG = "Dice"
        const val ACTION_ROLL_DICE = "com.evviro.i.widgets.pack.ACTION_ROLL_DICE"
        const val ACTION_RESET_DICE = "com.evviro.i.widgets.pack.ACTION_RESET_DICE"

        /**
         * Indexed both by the animation frame counter, which cycles 0 to 5, and by the random
         * result from nextInt(6); the numeric branch of updateAppWidget maps the text "1" to index
         * 0.
         */
        private val DICE_FRAMES = arrayOf(
            R.drawable.ic_dice6, R.drawable.ic_dice5, R.drawable.ic_dice4,
            R.drawable.ic_dice3, R.drawable.ic_dice2, R.drawable.ic_dice1
        )

        private const val ANIMATION_DURATION_MS = 1200L
        /**
         * Frame delay until 80% of the roll has elapsed; later frames stretch up to twice this, as
         * computed in startAnimation.
         */
        private const val BASE_FRAME_DURATION_MS = 60L
        private const val RESULT_DISPLAY_DURATION_MS = 3000L
        /**
         * Bound to the main looper, so every redraw and reset runs on the main thread in posting
         * order and can be cancelled with removeCallbacks.
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Lives in the companion so it survives across broadcasts. Entries are created lazily and
         * removed in onDeleted, and a plain map is enough only because all access happens on the
         * main thread.
         */
        private val widgetState = mutableMapOf<Int, WidgetAnimationState>()

        private const val FONT_SIZE = 60f
        private const val BITMAP_PADDING = 16
    }

    /**
     * Holds one widget's pending callbacks so stopAnimation can cancel them, plus the time the
     * current roll began, from which startAnimation derives progress.
     */
    data class WidgetAnimationState(
        var resetRunnable: Runnable? = null,
        var animationRunnable: Runnable? = null,
        var startTime: Long = 0L
    )

    /**
     * Creates base RemoteViews with common configuration
     */
    private fun createRemoteViews(
        context: Context,
        backgroundResId: Int?,
        manager: AppWidgetManager? = null,
        appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    ): RemoteViews {
        /**
         * Builds a full layout on each call, so a null backgroundResId leaves the layout's own
         * background in place; the square ratio preference is applied only when a manager and a
         * valid widget ID are given.
         */
        return RemoteViews(context.packageName, R.layout.widget_game_dice).apply {
            backgroundResId?.let { setInt(R.id.widget_background, "setBackgroundResource", it) }

            if (manager != null && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                WidgetRatioUtils.applyUserPreference(
                    context,
                    this,
                    manager,
                    appWidgetId,
                    R.id.widget_root,
                    WidgetRatioUtils.AspectRatio.SQUARE
                )
            }
        }
    }

    /**
     * Creates a bitmap containing text using the custom font
     */
    private fun createTextBitmap(context: Context, text: String): Bitmap = try {
        // Any failure here, such as a missing font asset, falls to the catch branch, which draws
        // the text in the default typeface at size 20 in a fixed 100 by 40 bitmap.
        val typeface = Typeface.createFromAsset(context.assets, "font/mainb.otf")
        val textPaint = Paint().apply {
            this.typeface = typeface
            textSize = FONT_SIZE
            color = Color.WHITE
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }

        val measuredWidth = textPaint.measureText(text).toInt() + BITMAP_PADDING * 2
        val measuredHeight =
            (textPaint.fontMetrics.bottom - textPaint.fontMetrics.top).toInt() + BITMAP_PADDING * 2
        // Enforces a minimum of 100 by 40 pixels; longer or taller text grows the bitmap, with
        // BITMAP_PADDING on each side.
        val bitmapWidth = if (measuredWidth < 100) 100 else measuredWidth
        val bitmapHeight = if (measuredHeight < 40) 40 else measuredHeight

        Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888).apply {
            // fontMetrics.top is negative and bottom positive, so subtracting their average from
            // the midline centres the glyphs vertically; horizontal centring comes from
            // Align.CENTER at width / 2.
            Canvas(this).drawText(
                text,
                width / 2f,
                height / 2f - (textPaint.fontMetrics.top + textPaint.fontMetrics.bottom) / 2f,
                textPaint
            )
        }
    } catch (e: Exception) {
        Log.e(TAG, "Error creating text bitmap", e)
        Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).drawText(text, 50f, 25f, Paint().apply {
                color = Color.WHITE
                textSize = 20f
                textAlign = Paint.Align.CENTER
            })
        }
    }

    /**
     * Gets or creates animation state for a widget
     */
    private fun getOrCreateWidgetState(appWidgetId: Int): WidgetAnimationState =
        widgetState.getOrPut(appWidgetId) { WidgetAnimationState() }

    /**
     * Cancels any running roll or pending reset first, so a new tap never leaves two callback
     * chains drawing to the same widget. It then records the start time that every later frame
     * measures against, draws the first frame with a reset click action, and starts the chain at
     * frame 0.
     */
    private fun rollDice(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        stopAnimation(appWidgetId)
        val state = getOrCreateWidgetState(appWidgetId)
        state.startTime = System.currentTimeMillis()

        createRemoteViews(context, null, appWidgetManager, appWidgetId).apply {
            setViewVisibility(R.id.tv_dice_text, View.GONE)
            setViewVisibility(R.id.iv_dice, View.VISIBLE)
            setImageViewResource(R.id.iv_dice, DICE_FRAMES[0])
            setupWidgetIntent(context, this, appWidgetId, ACTION_RESET_DICE)
            appWidgetManager.updateAppWidget(appWidgetId, this)
        }

        startAnimation(context, appWidgetManager, appWidgetId, 0)
    }

    /**
     * Sets up the click intent for the widget
     */
    private fun setupWidgetIntent(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        action: String
    ) {
        val intent = Intent(context, Dice::class.java).apply {
            this.action = action
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // Using the widget ID as request code keeps one PendingIntent per widget. Extras are not
        // part of PendingIntent identity, so a shared code with FLAG_UPDATE_CURRENT would make
        // every widget's tap carry the last ID written.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
    }

    /**
     * Picks the face uniformly from the six frames and resets rotation to 0 so the face is drawn
     * upright. The reset callback is stored so that a tap or deletion within the next three
     * seconds can cancel it.
     */
    private fun showResult(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val state = getOrCreateWidgetState(appWidgetId)
        val finalResult = Random().nextInt(6)
        createRemoteViews(context, R.drawable.widget_background_on, appWidgetManager, appWidgetId).apply {
            setViewVisibility(R.id.tv_dice_text, View.GONE)
            setViewVisibility(R.id.iv_dice, View.VISIBLE)
            setImageViewResource(R.id.iv_dice, DICE_FRAMES[finalResult])
            setFloat(R.id.iv_dice, "setRotation", 0f)
            setupWidgetIntent(context, this, appWidgetId, ACTION_RESET_DICE)
            appWidgetManager.updateAppWidget(appWidgetId, this)
        }
        state.resetRunnable = Runnable {
            updateAppWidget(context, appWidgetManager, appWidgetId, "Roll A Dice")
        }
        handler.postDelayed(state.resetRunnable!!, RESULT_DISPLAY_DURATION_MS)
    }

    /**
     * Each call checks elapsed time first, so the chain ends on the first call at or after
     * ANIMATION_DURATION_MS rather than after a fixed number of frames. Otherwise it schedules one
     * frame whose callback calls this method again with the next index, wrapping 5 back to 0.
     */
    private fun startAnimation(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        frame: Int
    ) {
        val state = getOrCreateWidgetState(appWidgetId)
        val elapsed = System.currentTimeMillis() - state.startTime
        if (elapsed >= ANIMATION_DURATION_MS) {
            showResult(context, appWidgetManager, appWidgetId)
            return
        }

        // Progress is taken when the frame is scheduled, not when it runs, so the drawn rotation
        // lags the clock by that frame's delay.
        val progress = elapsed.toFloat() / ANIMATION_DURATION_MS
        state.animationRunnable = Runnable {
            createRemoteViews(context, null, appWidgetManager, appWidgetId).apply {
                setViewVisibility(R.id.tv_dice_text, View.GONE)
                setViewVisibility(R.id.iv_dice, View.VISIBLE)
                setImageViewResource(R.id.iv_dice, DICE_FRAMES[frame])
                // Ease-out spin over six full turns
                val rotation = (1 - (1 - progress) * (1 - progress)) * 360f * 6
                // At progress 0.5 the angle is (1 - 0.25) * 2160 = 1620 degrees, and it approaches
                // 2160 as progress nears 1.
                setFloat(R.id.iv_dice, "setRotation", rotation)
                appWidgetManager.updateAppWidget(appWidgetId, this)
            }
            startAnimation(context, appWidgetManager, appWidgetId, (frame + 1) % DICE_FRAMES.size)
        }

        // For example, progress 0.9 gives p = 0.1 and a delay of 60 * 1.5 = 90 ms; just before the
        // end the delay nears 120 ms.
        val delay = if (progress < 0.8f) BASE_FRAME_DURATION_MS else {
            val p = (progress - 0.8f)
            // Frames slow down over the last part of the roll
            (BASE_FRAME_DURATION_MS * (p * 5 + 1)).toLong()
        }
        handler.postDelayed(state.animationRunnable!!, delay)
    }

    /**
     * Does nothing for a widget with no state yet. It clears the fields as well as removing the
     * callbacks, so a later stop does not act on old runnables.
     */
    private fun stopAnimation(appWidgetId: Int) {
        widgetState[appWidgetId]?.apply {
            animationRunnable?.let { handler.removeCallbacks(it) }
            resetRunnable?.let { handler.removeCallbacks(it) }
            animationRunnable = null
            resetRunnable = null
        }
    }

    /**
     * Only the exact text "Roll A Dice" selects the idle view and plain background; any other text
     * is parsed as a face number from 1 to 6. A non-numeric or out-of-range value throws inside
     * the try and is only logged, leaving the widget as it was. Both branches set the click action
     * to start a new roll.
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        displayText: String
    ) {
        try {
            val isIdleState = displayText == "Roll A Dice"
            val backgroundResId =
                if (isIdleState) R.drawable.widget_background else R.drawable.widget_background_on

            createRemoteViews(context, backgroundResId, appWidgetManager, appWidgetId).apply {
                if (isIdleState) {
                    setImageViewBitmap(R.id.tv_dice_text, createTextBitmap(context, displayText))
                    setViewVisibility(R.id.tv_dice_text, View.VISIBLE)
                    setViewVisibility(R.id.iv_dice, View.GONE)
                } else {
                    setViewVisibility(R.id.tv_dice_text, View.GONE)
                    setViewVisibility(R.id.iv_dice, View.VISIBLE)
                    setImageViewResource(R.id.iv_dice, DICE_FRAMES[displayText.toInt() - 1])
                }
                setupWidgetIntent(context, this, appWidgetId, ACTION_ROLL_DICE)
                appWidgetManager.updateAppWidget(appWidgetId, this)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * Redraws the idle view, which reapplies the aspect ratio preference through
     * createRemoteViews; a roll in progress is not cancelled, so its pending frames keep drawing
     * over it.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId, "Roll A Dice")
    }

    /**
     * Callbacks are cancelled before the state entry is removed, since removing it first would
     * lose the references needed to cancel them.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            stopAnimation(appWidgetId)
            widgetState.remove(appWidgetId)
        }
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * super.onReceive handles the standard widget broadcasts; the custom actions run only when the
     * intent carries a valid widget ID, which setupWidgetIntent always adds.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            when (action) {
                ACTION_ROLL_DICE -> rollDice(context, appWidgetManager, appWidgetId)
                // A tap during a roll or while a result shows lands here, cancelling both the
                // frame chain and the pending reset before the idle view is redrawn.
                ACTION_RESET_DICE -> {
                    stopAnimation(appWidgetId)
                    updateAppWidget(context, appWidgetManager, appWidgetId, "Roll A Dice")
                }
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Apply any pending aspect ratio changes
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        // Every update redraws the idle view, so an update that arrives during a roll overwrites
        // the current frame until the next frame callback runs.
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, "Roll A Dice")
        }
    }
}
