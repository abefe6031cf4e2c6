/*
 * An Android home-screen widget that runs a two-player tic-tac-toe game for each placed widget
 * instance. Boards live in an in-memory map keyed by widget id. Each cell tap arrives as a
 * broadcast in onReceive, which passes it to handleCellClick to change the state and then to
 * updateWidget to rebuild the whole RemoteViews tree from that state. A fresh board starts in a
 * default state that shows a faded random pattern and a prompt. The first tap only leaves that
 * state, and a tap after the game ends resets the board. The map is held in memory, so game state
 * lasts only as long as the app process.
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
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import kotlin.random.Random

class TicTac : AppWidgetProvider() {

    companion object {
        private const val TAG = "TicTac"

        /**
         * Custom action that onReceive uses to tell cell taps apart from the system's own widget
         * broadcasts.
         */
        private const val CELL_CLICK_ACTION = "com.evviro.i.widgets.pack.ACTION_CELL_CLICK"
        private const val EXTRA_CELL_ID = "cell_id"

        /**
         * PLAYER_X and PLAYER_O are also the values of currentPlayer, so a move writes
         * currentPlayer straight into the board.
         */
        private const val EMPTY = 0
        private const val PLAYER_X = 1
        private const val PLAYER_O = 2
        private const val DEFAULT_ALPHA = 0x1A // 10% alpha

        /**
         * Cells are indexed row by row, so index = row * 3 + column; for example, the middle-right
         * cell is 1 * 3 + 2 = 5.
         */
        private val WINNING_LINES = arrayOf(
            intArrayOf(0, 1, 2), intArrayOf(3, 4, 5), intArrayOf(6, 7, 8), // Rows
            intArrayOf(0, 3, 6), intArrayOf(1, 4, 7), intArrayOf(2, 5, 8), // Columns
            intArrayOf(0, 4, 8), intArrayOf(2, 4, 6)                         // Diagonals
        )

        /**
         * Shared by every instance of the provider and keyed by appWidgetId; entries are created
         * lazily by getOrCreateGameState and dropped in onDeleted.
         */
        private val gameStates = mutableMapOf<Int, GameState>()

        private const val BITMAP_PADDING = 16
        private const val FONT_SIZE = 60f
    }

    /**
     * board is a val, but its contents are changed in place by moves, and the other fields are
     * reassigned as the game goes on.
     */
    data class GameState(
        val board: IntArray = IntArray(9),
        var currentPlayer: Int = PLAYER_X,
        var gameOver: Boolean = false,
        var winningLine: IntArray? = null,
        var isDefaultState: Boolean = true
    ) {
        /**
         * Arrays compare by identity by default, so board and winningLine are compared element by
         * element; a null winningLine equals only another null.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as GameState

            return board.contentEquals(other.board) &&
                    currentPlayer == other.currentPlayer &&
                    gameOver == other.gameOver &&
                    (winningLine?.contentEquals(other.winningLine) ?: (other.winningLine == null)) &&
                    isDefaultState == other.isDefaultState
        }

        override fun hashCode(): Int {
            var result = board.contentHashCode()
            result = 31 * result + currentPlayer
            result = 31 * result + gameOver.hashCode()
            result = 31 * result + (winningLine?.contentHashCode() ?: 0)
            result = 31 * result + isDefaultState.hashCode()
            return result
        }
    }

    private fun createRemoteViews(context: Context): RemoteViews {
        return RemoteViews(context.packageName, R.layout.widget_game_tictac)
    }

    /**
     * Draws text into a bitmap so the status image view can show it in the bundled asset font. The
     * width is the measured text plus 16 px of padding on each side, the height comes from the
     * font metrics plus padding, and both are raised to at least 100 by 40.
     */
    private fun createTextBitmap(context: Context, text: String): Bitmap {
        return try {
            val typeface = Typeface.createFromAsset(context.assets, "font/mainr.otf")
            val paint = Paint().apply {
                this.typeface = typeface
                textSize = FONT_SIZE
                color = Color.WHITE
                isAntiAlias = true
                textAlign = Paint.Align.CENTER
            }

            val textWidth = paint.measureText(text).toInt() + BITMAP_PADDING * 2
            val textHeight = (paint.fontMetrics.bottom - paint.fontMetrics.top).toInt() + BITMAP_PADDING * 2

            val bitmap = Bitmap.createBitmap(
                maxOf(textWidth, 100),
                maxOf(textHeight, 40),
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bitmap)
            val xPos = bitmap.width / 2f
            // fontMetrics.top is negative and bottom is positive, so subtracting their mean
            // centres the glyph box vertically; with top -60, bottom 15 and height 100, the
            // baseline lands at 50 + 22.5 = 72.5.
            val yPos = bitmap.height / 2f - ((paint.fontMetrics.top + paint.fontMetrics.bottom) / 2f)

            canvas.drawText(text, xPos, yPos, paint)
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error creating text bitmap", e)
            val bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint().apply {
                color = Color.WHITE
                textSize = 20f
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText(text, 50f, 25f, paint)
            bitmap
        }
    }

    private fun createCellClickIntent(context: Context, appWidgetId: Int, cellId: Int): PendingIntent {
        val intent = Intent(context, TicTac::class.java).apply {
            action = CELL_CLICK_ACTION
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra(EXTRA_CELL_ID, cellId)
        }
        // Request code appWidgetId * 9 + cellId gives each widget and cell pair its own code,
        // because cellId stays below 9; for example, widget 3 cell 4 gives 31 and widget 4 cell 0
        // gives 36. This keeps FLAG_UPDATE_CURRENT from overwriting the extras of another cell's
        // intent.
        return PendingIntent.getBroadcast(
            context,
            appWidgetId * 9 + cellId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun handleCellClick(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, cellId: Int) {
        val state = getOrCreateGameState(appWidgetId)

        // The first tap on a fresh board only hides the intro and is not placed as a move.
        if (state.isDefaultState) {
            state.isDefaultState = false
            updateWidget(context, appWidgetManager, appWidgetId)
            return
        }

        // After a win or a draw, any tap installs a new GameState, which starts in the default
        // state again, so the intro shows before the next game.
        if (state.gameOver) {
            gameStates[appWidgetId] = GameState()
            updateWidget(context, appWidgetManager, appWidgetId)
            return
        }

        // Taps on an occupied cell change nothing and cause no redraw.
        if (state.board[cellId] == EMPTY) {
            state.board[cellId] = state.currentPlayer
            checkGameEnd(state)
            // The turn passes only while the game continues, so after a win currentPlayer still
            // holds the winner.
            if (!state.gameOver) {
                state.currentPlayer = if (state.currentPlayer == PLAYER_X) PLAYER_O else PLAYER_X
            }
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    private fun getOrCreateGameState(appWidgetId: Int): GameState {
        return gameStates.getOrPut(appWidgetId) { GameState() }
    }

    /**
     * Returns on the first matching line. A full board with no line ends the game as a draw,
     * leaving winningLine null.
     */
    private fun checkGameEnd(state: GameState) {
        for (line in WINNING_LINES) {
            if (state.board[line[0]] != EMPTY &&
                state.board[line[0]] == state.board[line[1]] &&
                state.board[line[0]] == state.board[line[2]]) {
                state.gameOver = true
                state.winningLine = line
                return
            }
        }
        if (!state.board.contains(EMPTY)) state.gameOver = true
    }

    /**
     * Builds a complete new RemoteViews each time and replaces the widget's previous views with
     * it.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val state = getOrCreateGameState(appWidgetId)
            val views = createRemoteViews(context)

            WidgetRatioUtils.applyUserPreference(
                context,
                views,
                appWidgetManager,
                appWidgetId,
                R.id.widget_root,
                WidgetRatioUtils.AspectRatio.SQUARE
            )

            if (state.isDefaultState) {
                views.setViewVisibility(R.id.game_status, View.VISIBLE)
                views.setImageViewBitmap(R.id.game_status, createTextBitmap(context, "Tap to play"))
                for (cellId in 0..8) {
                    // Cell views are looked up at runtime by the names cell_0 to cell_8.
                    val cellResId = context.resources.getIdentifier("cell_$cellId", "id", context.packageName)
                    // New random picks are made on every redraw, so the idle pattern changes
                    // whenever the widget refreshes.
                    views.setImageViewResource(cellResId, if (Random.nextBoolean()) R.drawable.ic_x else R.drawable.ic_o)
                    views.setViewVisibility(cellResId, View.VISIBLE)
                    views.setInt(cellResId, "setColorFilter", context.getColor(R.color.widget_text))
                    views.setInt(cellResId, "setImageAlpha", DEFAULT_ALPHA)
                }
            } else {
                views.setViewVisibility(R.id.game_status, View.GONE)
                for (cellId in 0..8) {
                    val cellResId = context.resources.getIdentifier("cell_$cellId", "id", context.packageName)
                    when (state.board[cellId]) {
                        PLAYER_X -> {
                            views.setImageViewResource(cellResId, R.drawable.ic_x)
                            views.setViewVisibility(cellResId, View.VISIBLE)
                            // Cells on the winning line are tinted with the accent colour; every
                            // other mark uses the normal text colour.
                            val isWinningCell = state.winningLine?.contains(cellId) == true
                            views.setInt(cellResId, "setColorFilter", context.getColor(if (isWinningCell) R.color.widget_accent_purple else R.color.widget_text))
                            views.setInt(cellResId, "setImageAlpha", 255)
                        }
                        PLAYER_O -> {
                            views.setImageViewResource(cellResId, R.drawable.ic_o)
                            views.setViewVisibility(cellResId, View.VISIBLE)
                            val isWinningCell = state.winningLine?.contains(cellId) == true
                            views.setInt(cellResId, "setColorFilter", context.getColor(if (isWinningCell) R.color.widget_accent_purple else R.color.widget_text))
                            views.setInt(cellResId, "setImageAlpha", 255)
                        }
                        EMPTY -> {
                            views.setImageViewResource(cellResId, android.R.color.transparent)
                            views.setViewVisibility(cellResId, View.VISIBLE)
                        }
                    }
                }
            }

            // Click intents are attached on every update because each update pushes a fresh
            // RemoteViews.
            for (cellId in 0..8) {
                val cellResId = context.resources.getIdentifier("cell_$cellId", "id", context.packageName)
                views.setOnClickPendingIntent(cellResId, createCellClickIntent(context, appWidgetId, cellId))
            }

            views.setInt(R.id.widget_background, "setBackgroundResource", R.drawable.widget_background)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so the base provider still dispatches the standard broadcasts to
        // onUpdate, onDeleted and the other callbacks. Broadcasts without a widget id or a cell id
        // are ignored.
        super.onReceive(context, intent)
        val action = intent.action
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            when (action) {
                CELL_CLICK_ACTION -> {
                    val cellId = intent.getIntExtra(EXTRA_CELL_ID, -1)
                    if (cellId != -1) handleCellClick(context, appWidgetManager, appWidgetId, cellId)
                }
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Stored pending ratio preferences are applied to these ids before any of them is redrawn.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * A resize or other option change redraws the widget from its current game state without
     * changing the game.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Removes the in-memory games and stored ratios of widgets the user has removed.
        appWidgetIds.forEach { gameStates.remove(it) }
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
}
