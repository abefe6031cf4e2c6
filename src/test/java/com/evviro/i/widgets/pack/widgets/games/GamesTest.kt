/*
 * Drives the game widgets by sending their own broadcasts to onReceive, then reads the rendered
 * view through Robolectric's widget shadow. The sliding puzzle and tic-tac-toe providers keep
 * their boards in memory, so the helpers seed or clear a widget's board before tapping. Tile and
 * cell taps carry a board index as an int extra, and the views tile_0 to tile_8 and cell_0 to
 * cell_8 are looked up by resource name. The dice test advances both the main looper and the real
 * clock, and the dino test follows the click into its activity.
 */
package com.evviro.i.widgets.pack.widgets.games

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.activities.DinoGameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The game widgets, driven through their own broadcasts. */
@RunWith(RobolectricTestRunner::class)
class GamesTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)
    private val widgets = shadowOf(manager)

    /**
     * Builds the intent the widget's own button would send: the action, the widget id and, when
     * given, one int extra such as a tile or cell index.
     */
    private fun tap(provider: android.appwidget.AppWidgetProvider, id: Int, action: String, extra: String? = null, value: Int = 0) =
        provider.onReceive(context, Intent(context, provider.javaClass).setAction(action)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).apply { if (extra != null) putExtra(extra, value) })

    @Test
    fun diceRollEndsOnOneOfSixFaces() {
        val id = widgets.createWidget(Dice::class.java, R.layout.widget_game_dice)
        tap(Dice(), id, Dice.ACTION_ROLL_DICE)
        // The roll measures its length with the wall clock and its frames with the main looper.
        repeat(15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Sleeping as well as idling brings both clocks to 1.5 seconds after the 15 rounds.
            Thread.sleep(100)
        }
        val face = widgets.getViewFor(id).findViewById<ImageView>(R.id.iv_dice)
        assertEquals(View.VISIBLE, face.visibility)
        // A rotation back at 0 means the spin has finished.
        assertEquals(0f, face.rotation)
        val faces = listOf(R.drawable.ic_dice1, R.drawable.ic_dice2, R.drawable.ic_dice3, R.drawable.ic_dice4, R.drawable.ic_dice5, R.drawable.ic_dice6)
        // createdFromResId tells which drawable was set, and it must be one of the six faces.
        assertTrue(shadowOf(face.drawable).createdFromResId in faces)
        // After the result has shown for three seconds the widget is idle again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById<View>(R.id.iv_dice).visibility)
    }

    /**
     * Reads all nine tiles in index order and writes _ for the hidden gap, so a board prints as,
     * for example, 1,2,3,4,5,6,7,8,_.
     */
    private fun tiles(id: Int) = (0..8).joinToString(",") {
        val tile = widgets.getViewFor(id).findViewById<TextView>(context.resources.getIdentifier("tile_$it", "id", context.packageName))
        if (tile.visibility == View.VISIBLE) tile.text else "_"
    }

    @Suppress("UNCHECKED_CAST")
    private fun puzzleWith(vararg board: Int): Int {
        val id = widgets.createWidget(SlidingPuzzle::class.java, R.layout.widget_game_sliding_puzzle)
        // The boards sit in a private static map: reflection reads it with a null receiver, and a
        // board is then put under this id.
        val states = SlidingPuzzle::class.java.getDeclaredField("gameStates").apply { isAccessible = true }.get(null)
        (states as MutableMap<Int, SlidingPuzzle.GameState>)[id] = SlidingPuzzle.GameState(board)
        // onUpdate draws the injected board, with 0 as the gap.
        SlidingPuzzle().onUpdate(context, manager, intArrayOf(id))
        return id
    }

    @Test
    fun slidingTheLastTileSolvesThePuzzle() {
        // The gap is at index 7 and tile 8 sits beside it at index 8, one move from solved.
        val id = puzzleWith(1, 2, 3, 4, 5, 6, 7, 0, 8)
        // The extra is the tapped board index, here 8.
        tap(SlidingPuzzle(), id, "com.evviro.i.widgets.pack.ACTION_TILE_CLICK", "tile_id", 8)
        assertEquals("1,2,3,4,5,6,7,8,_", tiles(id))
        // Solving shows the status view.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.game_status).visibility)
        // The next tap starts a new shuffled game.
        tap(SlidingPuzzle(), id, "com.evviro.i.widgets.pack.ACTION_TILE_CLICK", "tile_id", 0)
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById<View>(R.id.game_status).visibility)
        // The reshuffled board is only checked to differ from the solved order.
        assertNotEquals("1,2,3,4,5,6,7,8,_", tiles(id))
    }

    @Test
    fun aTapAfterTheBoardsWereLostStartsANewGame() {
        val id = puzzleWith(1, 2, 3, 4, 5, 6, 7, 0, 8)
        // A new process starts with no boards in memory.
        (SlidingPuzzle::class.java.getDeclaredField("gameStates").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        tap(SlidingPuzzle(), id, "com.evviro.i.widgets.pack.ACTION_TILE_CLICK", "tile_id", 1)
        // Whatever the new board is, it has exactly one gap.
        assertEquals(1, tiles(id).split(",").count { it == "_" })
    }

    @Test
    fun onlyTilesNextToTheGapMove() {
        // The gap is at index 3, the start of the middle row.
        val id = puzzleWith(1, 2, 3, 0, 4, 5, 6, 7, 8)
        // Tile 2 is one index before the gap but ends the row above, so it stays.
        tap(SlidingPuzzle(), id, "com.evviro.i.widgets.pack.ACTION_TILE_CLICK", "tile_id", 2)
        assertEquals("1,2,3,_,4,5,6,7,8", tiles(id))
        // Index 6 is directly below the gap, so tile 6 moves up and the gap moves to index 6.
        tap(SlidingPuzzle(), id, "com.evviro.i.widgets.pack.ACTION_TILE_CLICK", "tile_id", 6)
        assertEquals("1,2,3,6,4,5,_,7,8", tiles(id))
        // A move that does not solve the puzzle keeps the status hidden.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById<View>(R.id.game_status).visibility)
    }

    private fun ticTac(vararg cells: Int): Int {
        val id = widgets.createWidget(TicTac::class.java, R.layout.widget_game_tictac)
        // Boards live in memory for the process, so a board an earlier test left under this id goes.
        TicTac().onDeleted(context, intArrayOf(id))
        // The first tap leaves the preview; the marks follow.
        for (cell in intArrayOf(0) + cells) tap(TicTac(), id, "com.evviro.i.widgets.pack.ACTION_CELL_CLICK", "cell_id", cell)
        return id
    }

    private fun cellTint(id: Int, cell: Int): Int {
        // Reads the tint set on a cell's image.
        val view = widgets.getViewFor(id).findViewById<ImageView>(context.resources.getIdentifier("cell_$cell", "id", context.packageName))
        // Each cell is expected to carry a PorterDuff colour filter, and its colour tells a
        // winning cell from a normal one.
        return (view.colorFilter as PorterDuffColorFilter).color
    }

    @Test
    fun ticTacTacHighlightsTheWinningRowThenResets() {
        // After the preview tap, marks alternate starting with X: X at 0, 1 and 2 and O at 3 and
        // 4, so X fills the top row.
        val id = ticTac(0, 3, 1, 4, 2)
        val accent = context.getColor(R.color.widget_accent_purple)
        assertEquals(listOf(accent, accent, accent), (0..2).map { cellTint(id, it) })
        // A cell outside the winning line keeps the text colour.
        assertEquals(context.getColor(R.color.widget_text), cellTint(id, 3))
        // A tap after the win shows the status view.
        tap(TicTac(), id, "com.evviro.i.widgets.pack.ACTION_CELL_CLICK", "cell_id", 5)
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.game_status).visibility)
    }

    @Test
    fun aFullBoardWithoutALineIsADraw() {
        // X O X / X O O / O X X: no line, so no cell is highlighted, and the next tap resets.
        val id = ticTac(0, 1, 2, 4, 3, 5, 7, 6, 8)
        assertTrue((0..8).none { cellTint(id, it) == context.getColor(R.color.widget_accent_purple) })
        tap(TicTac(), id, "com.evviro.i.widgets.pack.ACTION_CELL_CLICK", "cell_id", 0)
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.game_status).visibility)
    }

    @Test
    fun dinoTapOpensTheGamePage() {
        val id = widgets.createWidget(Dino::class.java, R.layout.widget_game_dino)
        // Clicking the root view fires the widget's click intent.
        widgets.getViewFor(id).performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(DinoGameActivity::class.java.name, started.component?.className)
        val activity = Robolectric.buildActivity(DinoGameActivity::class.java, started).setup().get()
        // On setup, the activity's WebView loads the game page.
        assertEquals("https://chrome-dino-game.github.io/", shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
