/*
 * Runs a 3x3 sliding number puzzle inside a home-screen app widget and keeps one board per widget
 * id in an in-memory map. Taps arrive as broadcasts in onReceive, which sends them to
 * handleTileClick or to a reshuffle. Each path changes the shared GameState and then calls
 * updateWidget to rebuild the RemoteViews. Boards are shuffled by random legal moves from the
 * solved layout. The map lives only in the companion object, so boards are gone when the process
 * ends, and the next access creates a blank board.
 */
package com.evviro.i.widgets.pack.widgets.games

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import kotlin.math.abs
import kotlin.random.Random

/**
 * Sliding Puzzle Widget Provider
 * Implements a classic 3x3 sliding number puzzle game
 * Players swap empty space with adjacent tiles to arrange numbers in order
 */
class SlidingPuzzle : AppWidgetProvider() {

    companion object {
        private const val TAG = "SlidingPuzzle"

        private const val TILE_CLICK_ACTION = "com.evviro.i.widgets.pack.ACTION_TILE_CLICK"
        private const val SHUFFLE_ACTION = "com.evviro.i.widgets.pack.ACTION_SHUFFLE"
        private const val EXTRA_TILE_ID = "tile_id"

        private const val GRID_SIZE = 3
        private const val EMPTY_TILE = 0
        private const val SHUFFLE_MOVES = 50

        /**
         * Keyed by widget id. Entries are created lazily by getOrCreateGameState and dropped in
         * onDeleted.
         */
        private val gameStates = mutableMapOf<Int, GameState>()
    }

    /**
     * A new GameState has all nine cells set to 0, which the code reads as "not yet shuffled"
     * rather than a board to play; onUpdate and handleTileClick both check for it.
     */
    data class GameState(
        val board: IntArray = IntArray(9) { 0 },
        var gameOver: Boolean = false
    ) {
        // Written by hand because a data class's generated equality compares IntArray by
        // reference; contentEquals compares the cells instead.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as GameState

            if (!board.contentEquals(other.board)) return false
            return gameOver == other.gameOver
        }

        override fun hashCode(): Int {
            var result = board.contentHashCode()
            result = 31 * result + gameOver.hashCode()
            return result
        }
    }

    /**
     * Updates the widget display with current board state
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val gameState = getOrCreateGameState(appWidgetId)
            val views = RemoteViews(context.packageName, R.layout.widget_game_sliding_puzzle)

            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId,
                R.id.widget_root, WidgetRatioUtils.AspectRatio.SQUARE
            )

            // Tile views are found by name at run time (tile_0 to tile_8), so the layout must
            // define those ids. Index i is row i / 3, column i % 3.
            for (i in gameState.board.indices) {
                val tileViewId = context.resources.getIdentifier("tile_$i", "id", context.packageName)
                val tileValue = gameState.board[i]
                // The empty cell is hidden but still gets a click intent below. A tap on it passes
                // the empty index itself, which is never adjacent to itself, so nothing changes.
                if (tileValue == EMPTY_TILE) {
                    views.setTextViewText(tileViewId, "")
                    views.setViewVisibility(tileViewId, android.view.View.INVISIBLE)
                } else {
                    views.setTextViewText(tileViewId, tileValue.toString())
                    views.setViewVisibility(tileViewId, android.view.View.VISIBLE)
                }
                views.setOnClickPendingIntent(tileViewId, createTileClickIntent(context, appWidgetId, i))
            }
            if (gameState.gameOver) {
                views.setViewVisibility(R.id.game_status, android.view.View.VISIBLE)
                views.setOnClickPendingIntent(R.id.game_status, createShuffleIntent(context, appWidgetId))
            } else {
                views.setViewVisibility(R.id.game_status, android.view.View.GONE)
            }
            // The root always starts a new game when tapped. The status view only gets its own
            // shuffle intent while the puzzle is solved.
            views.setOnClickPendingIntent(R.id.widget_root, createShuffleIntent(context, appWidgetId))

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget", e)
        }
    }

    /**
     * Retrieves existing game state or creates a new one with an empty board
     */
    private fun getOrCreateGameState(appWidgetId: Int): GameState {
        return gameStates.getOrPut(appWidgetId) { GameState() }
    }

    /**
     * Handles player tapping on puzzle tiles
     * Only allows moves to tiles adjacent to empty space
     */
    private fun handleTileClick(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, tileIndex: Int) {
        val gameState = getOrCreateGameState(appWidgetId)
        // On a solved or never-shuffled board, any tile tap starts a new game instead of moving a
        // tile.
        if (gameState.gameOver || gameState.board.all { it == EMPTY_TILE }) {
            shuffleBoard(gameState)
            gameState.gameOver = false
            updateWidget(context, appWidgetManager, appWidgetId)
            return
        }
        val emptySlot = gameState.board.indexOf(EMPTY_TILE)
        // Example: with the empty cell at 4, tapping 1 (row 0, column 1 against row 1, column 1)
        // swaps. Tapping 2 (row 0, column 2) is diagonal and is ignored.
        if (areTilesAdjacent(tileIndex, emptySlot)) {
            gameState.board[emptySlot] = gameState.board[tileIndex]
            gameState.board[tileIndex] = EMPTY_TILE

            // Only a move can set gameOver. Shuffling clears it, and shuffleBoard never leaves the
            // board solved.
            if (isSolved(gameState.board)) {
                gameState.gameOver = true
            }
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Checks if two board positions are adjacent (horizontally or vertically)
     */
    private fun areTilesAdjacent(tile1: Int, tile2: Int): Boolean {
        val row1 = tile1 / GRID_SIZE
        val col1 = tile1 % GRID_SIZE
        val row2 = tile2 / GRID_SIZE
        val col2 = tile2 % GRID_SIZE

        // Comparing rows and columns stops wrap-around. For example, 2 and 3 differ by one but sit
        // in rows 0 and 1, so they are not adjacent.
        return (row1 == row2 && abs(col1 - col2) == 1) || (col1 == col2 && abs(row1 - row2) == 1)
    }

    /**
     * Checks if the puzzle is in solved state (numbers 1-8 in order, empty at end)
     */
    private fun isSolved(board: IntArray): Boolean {
        // The first eight cells must hold 1 to 8 in order; the last must be empty.
        for (i in 0 until board.size - 1) {
            if (board[i] != i + 1) return false
        }
        return board.last() == EMPTY_TILE
    }

    /**
     * Creates a solvable shuffled board by making random valid moves from solved state
     * This ensures the puzzle can always be solved
     */
    private fun shuffleBoard(gameState: GameState) {
        for (i in gameState.board.indices) {
            // (i + 1) % 9 gives 1 to 8 in cells 0 to 7 and 0 in cell 8, which is the solved
            // layout.
            gameState.board[i] = (i + 1) % 9
        }

        var currentEmptyPos = gameState.board.indexOf(EMPTY_TILE)

        // Each step swaps the empty cell with a neighbour, a move a player could undo. So the
        // result can always be reached from the solved state and can be solved.
        repeat(SHUFFLE_MOVES) {
            val possibleMoves = getPossibleMoves(currentEmptyPos)
            val randomMove = possibleMoves[Random.nextInt(possibleMoves.size)]

            gameState.board[currentEmptyPos] = gameState.board[randomMove]
            gameState.board[randomMove] = EMPTY_TILE
            currentEmptyPos = randomMove
        }

        // The random walk can land back on the solved layout. In that case it starts again with
        // another full 50 moves, until the board is unsolved.
        if (isSolved(gameState.board)) {
            shuffleBoard(gameState)
        }
    }

    /**
     * Returns list of valid tile positions that can be moved into the empty space
     */
    private fun getPossibleMoves(emptyPos: Int): List<Int> {
        val moves = mutableListOf<Int>()
        val row = emptyPos / GRID_SIZE
        val col = emptyPos % GRID_SIZE
        // A corner yields two moves, an edge three and the centre four. The list is never empty,
        // so Random.nextInt gets a positive bound.
        if (row > 0) moves.add(emptyPos - GRID_SIZE)
        if (row < GRID_SIZE - 1) moves.add(emptyPos + GRID_SIZE)
        if (col > 0) moves.add(emptyPos - 1)
        if (col < GRID_SIZE - 1) moves.add(emptyPos + 1)
        return moves
    }
    /**
     * Creates pending intent for tile tap interaction
     * Each tile gets a unique request code: widgetId * 100 + tileIndex
     */
    private fun createTileClickIntent(context: Context, appWidgetId: Int, tileIndex: Int): PendingIntent {
        val intent = Intent(context, SlidingPuzzle::class.java).apply {
            action = TILE_CLICK_ACTION
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra(EXTRA_TILE_ID, tileIndex)
        }
        // Example: widget 7, tile 3 gives code 703. The nine intents differ only in extras, which
        // do not count toward PendingIntent identity, so distinct codes keep them from replacing
        // each other.
        val requestCode = appWidgetId * 100 + tileIndex
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Creates pending intent for shuffle button (new game)
     */
    private fun createShuffleIntent(context: Context, appWidgetId: Int): PendingIntent {
        val intent = Intent(context, SlidingPuzzle::class.java).apply {
            action = SHUFFLE_ACTION
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // The code is just the widget id. It can match a tile intent's code (widget 0, tile 0),
        // but the different action keeps the two PendingIntents apart.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        appWidgetIds.forEach { appWidgetId ->
            val gameState = getOrCreateGameState(appWidgetId)

            // Only never-shuffled boards are shuffled here, so a routine update does not reset a
            // game in progress.
            if (gameState.board.all { it == EMPTY_TILE }) {
                shuffleBoard(gameState)
            }

            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Redraws when the widget's options change, so updateWidget applies the aspect-ratio
     * preference again with the new size.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId ->
            gameStates.remove(appWidgetId)
        }
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        // Game and ratio data are cleared first, so a later widget that reuses an id starts blank.
        super.onDeleted(context, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive turns the standard widget broadcasts into calls to onUpdate, onDeleted
        // and onAppWidgetOptionsChanged. The checks below handle only this class's own actions.
        super.onReceive(context, intent)

        val action = intent.action
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        // Drops intents without a single widget id, such as update broadcasts that carry only
        // EXTRA_APPWIDGET_IDS.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return

        val appWidgetManager = AppWidgetManager.getInstance(context)

        when (action) {
            TILE_CLICK_ACTION ->{
                val tileId = intent.getIntExtra(EXTRA_TILE_ID, -1)
                // -1 is the default when the extra is missing; valid tile indices are 0 to 8.
                if (tileId != -1) {
                    handleTileClick(context, appWidgetManager, appWidgetId, tileId)
                }
            }
            SHUFFLE_ACTION -> {
                val gameState = getOrCreateGameState(appWidgetId)
                // Unlike a tile tap, this reshuffles even in the middle of a game, because every
                // tap on the root sends it.
                shuffleBoard(gameState)
                gameState.gameOver = false
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }
}
