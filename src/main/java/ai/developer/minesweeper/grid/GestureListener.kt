package ai.developer.minesweeper.grid

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Turns the grid's gestures into moves: a tap reveals the cell under the finger, a long press
 * flags it, and a scroll moves the view within the scaled grid. It listens for no double taps, so
 * two quick taps reveal two cells.
 */
class GestureListener(private val gridViewer: GridViewer) : GestureDetector.OnGestureListener {

    override fun onDown(e: MotionEvent): Boolean = true

    override fun onShowPress(e: MotionEvent) {}

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean = false

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        if (gridViewer.finishedGame) return true
        val (x, y) = cellAt(e)
        gridViewer.revealCell(x, y, vibrate = true, playSound = true)
        checkEnd()
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        val (x, y) = cellAt(e)
        with(gridViewer) {
            if (finishedGame || x !in 0 until totalNumCol || y !in 0 until totalNumRow || opened[y][x]) return
            val cell = gridPhysics.setFlagInCellLongClick(flags[y][x], allBombs[y][x], minesToOpen, doubleMinesToOpen)
            flags[y][x] = cell.flag
            minesToOpen = cell.minesToOpen
            doubleMinesToOpen = cell.doubleMinesToOpen
            correctFlags += cell.correctFlag
            totalFlags += cell.totalFlags
            onFlagsChangedListener?.onFlagsChanged(minesToOpen, doubleMinesToOpen)
            invalidate()
        }
        checkEnd()
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        with(gridViewer) {
            moving = true
            val maxX = (totalNumCol * cellSize * scaleFactor - width).toInt().coerceAtLeast(0)
            val maxY = (totalNumRow * cellSize * scaleFactor - height).toInt().coerceAtLeast(0)
            scrollTo((scrollX + distanceX).toInt().coerceIn(0, maxX), (scrollY + distanceY).toInt().coerceIn(0, maxY))
        }
        return true
    }

    /** The cell under the finger: the view is scrolled by scrollX/scrollY and drawn scaled. */
    private fun cellAt(e: MotionEvent): Pair<Int, Int> {
        val side = gridViewer.cellSize * gridViewer.scaleFactor
        return Pair(((e.x + gridViewer.scrollX) / side).toInt(), ((e.y + gridViewer.scrollY) / side).toInt())
    }

    private fun checkEnd() {
        with(gridViewer) {
            if (finishedGame) return
            if (playerLost) endGame(true)
            else if (gridPhysics.checkIfGameEnded(cellsOpened, correctFlags, totalFlags, minesDiscovered)) endGame(false)
        }
    }
}
