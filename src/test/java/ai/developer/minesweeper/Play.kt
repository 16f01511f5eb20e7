package ai.developer.minesweeper

import ai.developer.minesweeper.grid.GameGridSettings
import ai.developer.minesweeper.grid.GridViewer
import android.os.SystemClock
import android.view.MotionEvent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Test helpers: start a game as SelectNewGame does, and touch the grid as a player does. */
object Play {
    /** Runs the main looper until the grid generated off the main thread is on screen. */
    fun settle(until: () -> Boolean = { true }) {
        repeat(1000) {
            ShadowLooper.idleMainLooper()
            if (until()) return
            Thread.sleep(10)
        }
        error("the screen did not settle")
    }

    /** The last started game's lifecycle, to pause or re-create it as the system does. */
    lateinit var lastGame: ActivityController<GameActivity>

    /** Starts GameActivity through its own intent, then lays the given mines ('*' mine, '2' double). */
    fun start(settings: GameGridSettings, rows: List<String>? = null): GameActivity {
        val intent = GameActivity.newIntent(org.robolectric.RuntimeEnvironment.getApplication(), settings)
        lastGame = Robolectric.buildActivity(GameActivity::class.java, intent).setup()
        val game = lastGame.get()
        settle { game.findViewById<GridViewer?>(R.id.grid_mines)?.totalNumCol == settings.width }
        if (rows != null) {
            game.gridSettings.grid = Array(rows.size) { y ->
                Array(rows[y].length) { x -> when (rows[y][x]) { '*' -> BombsType.MINE; '2' -> BombsType.DOUBLE_MINE; else -> BombsType.VOID } }
            }
            grid(game).run {
                startGame(game, game.gridSettings, Styles.CLASSIC.styleObject(game))
                gridPhysics.updateViewSize(width, height) // as onSizeChanged does for a new grid
            }
        }
        return game
    }

    fun grid(game: GameActivity): GridViewer = game.findViewById(R.id.grid_mines)

    private fun touch(grid: GridViewer, col: Int, row: Int, hold: Long) {
        val side = grid.cellSize * grid.scaleFactor
        val x = (col + 0.5f) * side - grid.scrollX
        val y = (row + 0.5f) * side - grid.scrollY
        val t = SystemClock.uptimeMillis()
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        ShadowLooper.idleMainLooper(hold, TimeUnit.MILLISECONDS)
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    fun tap(game: GameActivity, col: Int, row: Int) = touch(grid(game), col, row, 50)

    fun longPress(game: GameActivity, col: Int, row: Int) = touch(grid(game), col, row, 1000)

    fun <T : DialogFragment> dialog(activity: FragmentActivity, tag: String): T? {
        settle()
        @Suppress("UNCHECKED_CAST")
        return activity.supportFragmentManager.findFragmentByTag(tag) as T?
    }
}
