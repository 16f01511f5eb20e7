/*
 * Holds the rules and screen math for a scrollable minesweeper grid. It handles flag changes and
 * their scoring, the end-of-game test, and neighbour counts in which simple mines reach one cell,
 * double mines reach two, and edges may wrap. It also picks each cell's style and centres its
 * number, and it works out which cells are visible, showing blinking edge arrows and moving the
 * power buttons to match. updateViewSize must run before calculateDrawingContourns, and
 * calculateTextSize must run before getCellTextPainting, because both read fields those calls set.
 * The flag methods do not touch the caller's counters: they return new values and deltas in a
 * FlagInCell.
 */
package ai.developer.minesweeper.grid

import ai.developer.minesweeper.BombsType
import ai.developer.minesweeper.Boundary
import ai.developer.minesweeper.Flags
import ai.developer.minesweeper.GameActivity
import ai.developer.minesweeper.R
import ai.developer.minesweeper.TypeOfGame
import ai.developer.minesweeper.audio.Sounds
import ai.developer.minesweeper.styles.Style
import ai.developer.minesweeper.styles.StyleElement
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.HashMap

class GridPhysics(
    val activity: Activity,
    val boundary: Boundary,
    val cellSize: Float,
    val mediaPlayer: Sounds,
    val style: Style,
    val totalNumCol: Int,
    val totalNumRow: Int,
    val typeOfGame: TypeOfGame,
    val totalMines: Int,
) {
    /**
     * Scratch Paint used to measure text in calculateTextSize and getCellTextPainting; each call
     * overwrites its textSize and colour.
     */
    private val paint = Paint()
    /**
     * Seconds a number stays readable in NUMBERS_DISAPPEAR mode; the last 8 of them are shown as a
     * countdown style.
     */
    val MAX_TIME_LIMIT_TIME = 30

    /**
     * Result of a flag change: flag, minesToOpen and doubleMinesToOpen are the updated values
     * copied from the arguments, while correctFlag and totalFlags start at 0 and are deltas for
     * the caller to add.
     */
    data class FlagInCell(
        var flag: Flags, var minesToOpen: Int, var doubleMinesToOpen: Int, var correctFlag: Int, var totalFlags: Int
    )

    /**
     * Zero until updateViewSize is called; until then the visible range depends only on the scroll
     * offset.
     */
    var windowWidth: Int = 0
    var windowHeight: Int = 0
    /**
     * Zero until calculateTextSize stores the fitted size.
     */
    var textSize: Float = 0f
    val totalCells = totalNumCol * totalNumRow
    /**
     * One alpha animator per arrow, keyed by ImageView resource id, so a running blink can be
     * found and cancelled.
     */
    val animators = HashMap<Int, ObjectAnimator>()

    /**
     * x and y are the text origin inside the cell; for a drawable style both are 0 and number is
     * empty.
     */
    data class TextPainting(val x: Float, val y: Float, val styleElement: StyleElement, val number: String)

    /**
     * Visible cell range: start indices are inclusive and end indices are exclusive, so end can
     * equal the column or row count.
     */
    data class ColumnContouns(val startCol: Int, val endCol: Int, val startRow: Int, val endRow: Int)

    /**
     * Used for a short click. Swapping SIMPLE to DOUBLE gives back one simple flag and uses one
     * double, so the two counters move in opposite directions. totalFlags stays 0 because the
     * number of flags doesn't change. Example: SIMPLE on a DOUBLE_MINE becomes DOUBLE, and
     * correctFlag = 1 - (-1) = 2.
     */
    fun setFlagInCellClick(
        flag: Flags, mine: BombsType, minesToOpen: Int, doubleMinesToOpen: Int
    ): FlagInCell {
        val flagInCell = FlagInCell(flag, minesToOpen, doubleMinesToOpen, 0, 0)

        // A click only swaps the type of an existing flag. A VOID flag is left unchanged and
        // scores nothing.
        if (flag == Flags.SIMPLE) {
            flagInCell.flag = Flags.DOUBLE
            flagInCell.minesToOpen++
            flagInCell.doubleMinesToOpen--

            mediaPlayer.playDoubleFlag()
        } else if (flag == Flags.DOUBLE) {
            flagInCell.flag = Flags.SIMPLE
            flagInCell.minesToOpen--
            flagInCell.doubleMinesToOpen++

            mediaPlayer.playFlag()
        }

        // A right flag counts +1 and a wrong one -1, so a swap scores the difference: ±2 on a
        // mine, 0 on a safe cell.
        flagInCell.correctFlag = flagScore(mine, flagInCell.flag) - flagScore(mine, flag)

        return flagInCell
    }

    /**
     * Used for a long click: it removes an existing flag or places a new one. In a DOUBLE_BOMBS
     * game the new flag is DOUBLE; in every other mode it is SIMPLE. Example in a classic game:
     * VOID over a MINE becomes SIMPLE, minesToOpen drops by 1, totalFlags is +1 and correctFlag =
     * 1 - 0 = 1. Over an empty cell correctFlag is -1.
     */
    fun setFlagInCellLongClick(
        flag: Flags, mineInCell: BombsType, minesToOpen: Int, doubleMinesToOpen: Int
    ): FlagInCell {
        val flagInCell = FlagInCell(flag, minesToOpen, doubleMinesToOpen, 0, 0)

        if (flagInCell.flag == Flags.SIMPLE) {
            flagInCell.flag = Flags.VOID

            mediaPlayer.playBack()

            flagInCell.minesToOpen++
            flagInCell.totalFlags--

        } else if (flagInCell.flag == Flags.DOUBLE) {
            flagInCell.flag = Flags.VOID

            mediaPlayer.playBack()

            flagInCell.doubleMinesToOpen++
            flagInCell.totalFlags--
        } else {
            if (typeOfGame == TypeOfGame.DOUBLE_BOMBS) {
                flagInCell.flag = Flags.DOUBLE

                mediaPlayer.playDoubleFlag()

                flagInCell.doubleMinesToOpen--
            } else {
                flagInCell.flag = Flags.SIMPLE

                mediaPlayer.playFlag()

                flagInCell.minesToOpen--
            }

            flagInCell.totalFlags++
        }

        // Placing scores the new flag; removing takes back what the removed flag scored.
        flagInCell.correctFlag = flagScore(mineInCell, flagInCell.flag) - flagScore(mineInCell, flag)

        return flagInCell
    }

    /**
     * A VOID flag always scores 0, so the VOID/VOID branch of checkFlagIsCorrect is never reached
     * from here.
     */
    private fun flagScore(mine: BombsType, flag: Flags) =
        if (flag == Flags.VOID) 0 else if (checkFlagIsCorrect(mine, flag)) 1 else -1

    /**
     * Requires an exact match of mine type and flag type, so a SIMPLE flag on a DOUBLE_MINE counts
     * as wrong.
     */
    fun checkFlagIsCorrect(mine: BombsType, flag: Flags): Boolean {

        if (mine == BombsType.MINE && flag == Flags.SIMPLE)
            return true
        else if (mine == BombsType.DOUBLE_MINE && flag == Flags.DOUBLE)
            return true
        else if (mine == BombsType.VOID && flag == Flags.VOID)
            return true
        return false
    }

    /**
     * Turns the scroll offset and window size into a range of cells, using cellSize * scaleFactor
     * as the on-screen cell width. Example: cellSize 50 and scale 2 give 100 px cells. With
     * scrollX 250, windowWidth 500 and 10 columns, endX = 750, startCol = floor(2.5) = 2 and
     * endCol = ceil(7.5) = 8.
     */
    fun calculateDrawingContourns(scrollX: Int, scrollY: Int, scaleFactor: Float): GridPhysics.ColumnContouns {

        var endX = windowWidth + scrollX
        var endY = windowHeight + scrollY

        // Limits the far edge to the grid's pixel size, so a window wider than the grid adds no
        // columns.
        endX = endX.coerceAtMost((totalNumCol * cellSize * scaleFactor).toInt())
        endY = endY.coerceAtMost((totalNumRow * cellSize * scaleFactor).toInt())

        // Overscroll can give a negative offset; that start index is raised to 0.
        var startCol = Math.floor((scrollX / (cellSize * scaleFactor)).toDouble()).toFloat().toInt()
        startCol = if (startCol < 0) 0 else startCol

        var endCol = Math.ceil((endX / (cellSize * scaleFactor)).toDouble()).toFloat().toInt()
        endCol = if (endCol < totalNumCol) endCol else totalNumCol

        var startRow = Math.floor((scrollY / (cellSize * scaleFactor)).toDouble()).toFloat().toInt()
        startRow = if (startRow < 0) 0 else startRow

        var endRow = Math.ceil((endY / (scaleFactor * cellSize)).toDouble()).toFloat().toInt()
        endRow = if (endRow < totalNumRow) endRow else totalNumRow

        return ColumnContouns(startCol, endCol, startRow, endRow)
    }

    /**
     * Starts the font at cellSize and lowers it 1 unit at a time until "99" fits in 80% of the
     * cell (10% margin per side). Two digits are measured so every shown count fits. Example:
     * cellSize 50 gives maxWidth 40.
     */
    fun calculateTextSize() {
        var textSize = cellSize

        val maxWidth = cellSize - 2 * (cellSize * 0.1)

        paint.textSize = textSize

        var textWidth = paint.measureText("99")

        while (textWidth > maxWidth) {
            textSize -= 1f
            paint.textSize = textSize
            textWidth = paint.measureText("99")
        }

        this.textSize = textSize
    }

    fun checkIfGameEnded(cellsOpened: Int, correctFlags: Int, totalFlags: Int, minesDiscovered: Int): Boolean {
        // Les mines obertes sense perdre: les recuperades (des del GameActivity) i les descobertes
        val usedUses = (activity as GameActivity).recoveryPowersUsed + minesDiscovered

        // Holds when opened cells plus the mines not yet used cover every cell and every flag is
        // correct. Example: on a 10x10 grid with 15 mines and 2 used, this needs 87 opened cells.
        var endLose = cellsOpened + totalMines - usedUses == totalNumCol * totalNumRow && correctFlags == totalFlags

        // Example: 15 mines with 2 used need 13 correct flags.
        var endWin = correctFlags + usedUses == totalMines

        return endLose || endWin
    }

    /**
     * Scans the 5x5 square around the cell, skipping the centre. A MINE counts only in the inner
     * 3x3 ring, while a DOUBLE_MINE counts anywhere in the square. Arrays are indexed [row][col].
     */
    fun getAdjacentMinesCount(col: Int, row: Int, allBombs: Array<Array<BombsType>>): Int {
        var count = 0
        for (dx in -2..2) {
            for (dy in -2..2) {
                if (dx != 0 || dy != 0) {
                    val newCol = col + dx
                    val newRow = row + dy
                    // Ajustem les coordenades per a mantenir-les dins dels limits segons el tipus de frontera
                    val adjustedCol = if (boundary == Boundary.HORIZONTAL || boundary == Boundary.BOTH) {
                        (newCol + totalNumCol) % totalNumCol // Crea un efecte "Pacman" per l'eix horizontal
                    } else {
                        newCol
                    }

                    val adjustedRow = if ((boundary == Boundary.VERTICAL) || (boundary == Boundary.BOTH)) {
                        (newRow + totalNumRow) % totalNumRow // Crea un efecte "Pacman" per l'eix vertical
                    } else {
                        newRow
                    }

                    // On axes that don't wrap, out-of-range coordinates stay as they are and are
                    // dropped here.
                    if (adjustedCol in 0..<totalNumCol && adjustedRow in 0..<totalNumRow) {
                        // Les mines simples compten a distància 1, les dobles fins a distància 2
                        if ((allBombs[adjustedRow][adjustedCol] == BombsType.MINE && (Math.abs(dx) < 2 && Math.abs(dy) < 2)) || allBombs[adjustedRow][adjustedCol] == BombsType.DOUBLE_MINE) {
                            count++
                        }
                    }
                }
            }
        }

        // In DOUBLE_CLASSIC every count is doubled, so numbers are even; getCellTextPainting
        // halves it again to pick a style.
        if (typeOfGame == TypeOfGame.DOUBLE_CLASSIC) {
            count = count * 2
        }

        return count
    }

    /**
     * Chooses a style by priority: any flag first, then closed, then the type of opened cell. The
     * flag style is looked up by the Flags ordinal, so style.flag needs an entry at each non-VOID
     * ordinal.
     */
    fun getCellPainting(
        flags: Array<Array<Flags>>, opened: Array<Array<Boolean>>, allBombs: Array<Array<BombsType>>, col: Int, row: Int
    ): StyleElement {

        var style = if (flags[row][col] != Flags.VOID)
            style.flag[flags[row][col].ordinal]
        else if (opened[row][col] == false)
            style.closed
        else if (allBombs[row][col] == BombsType.MINE)
            style.openedMine
        else if (allBombs[row][col] == BombsType.DOUBLE_MINE)
            style.openedDoubleMine
        else
            style.openedEmptyCell

        return style
    }

    /**
     * Returns null when no mine is counted. Otherwise the style index is count - 1, capped at the
     * style list size; for example, a count of 12 with 8 styles uses index 7.
     */
    fun getCellTextPainting(
        allBombs: Array<Array<BombsType>>, col: Int, row: Int, left: Float, top: Float, timeStamp: Long
    ): TextPainting? {
        // MIREM QUANTES MINES HI HA AL VOLTANT DE LA CEL·LA

        // Utilitzem la funció que compta les mines y dobles mines al voltant de la cel·la
        var minesCount = getAdjacentMinesCount(col, row, allBombs)

        // Si hi ha alguna mina al voltant
        if (minesCount > 0) {
            // Dibuixa el nombre de mines al voltant de la cel·la

            var string = "${minesCount}"
            var style: StyleElement

            if (typeOfGame == TypeOfGame.DOUBLE_CLASSIC) {
                // A doubled count of 6 gives index 6 / 2 - 1 = 2; even counts of at least 2 keep
                // the index at 0 or more.
                style = this.style.openedEmptyText.get(minOf(minesCount / 2, this.style.openedEmptyText.size) - 1)
            } else if (typeOfGame == TypeOfGame.NUMBERS_DISAPPEAR) {
                if (timeStamp > 0) { // Si la marca no és inicial

                    var elapsedTime = System.currentTimeMillis() - (timeStamp)

                    elapsedTime /= 1000

                    // Example: a timeStamp 25 s old gives 30 - 25 = 5, so openedEmptyText[5] is
                    // used as the countdown style; countdown indices run from 1 to 7.
                    val indexNumber = MAX_TIME_LIMIT_TIME - elapsedTime.toInt()


                    if (indexNumber < 8) { // Si queden menys de 8 segons comença el compte enrere
                        if (indexNumber <= 0) { // Si ha arribat a zero
                            style = this.style.questionMark

                            if (this.style.questionMark is StyleElement.PaintType) { // Si és una interrogant i no una imatge
                                string = "?"
                            } else { // Si és una imatge
                                string = ""
                            }

                        } else {
                            style = this.style.openedEmptyText.get(indexNumber)
                        }
                    } else { // Si no, pintem el nombre que correspon
                        style = this.style.openedEmptyText.get(minOf(minesCount, this.style.openedEmptyText.size) - 1)
                    }

                } else {
                    style = this.style.openedEmptyText.get(minOf(minesCount, this.style.openedEmptyText.size) - 1)
                }
            } else { // La resta de modes de joc tenen el mateix estil
                style = this.style.openedEmptyText.get(minOf(minesCount, this.style.openedEmptyText.size) - 1)
            }

            when (style) {
                is StyleElement.PaintType -> {

                    // Copies the style's colour into the scratch paint so the string is measured
                    // with the fitted textSize.
                    paint.color = style.paint.color
                    paint.textSize = textSize

                    var textWidth = paint.measureText(string)

                    val textHeight = paint.descent() - paint.ascent()
                    // Half the line height minus the descent moves the baseline so the glyphs sit
                    // centred on the cell's middle.
                    val textOffset = (textHeight / 2) - paint.descent()

                    // El número de mines es pinta en el centre de la cel·la
                    val textX: Float = left + ((cellSize - textWidth) / 2)
                    val textY: Float = top + (cellSize / 2) + textOffset

                    // Writes the fitted size into the style's own paint, which is shared by every
                    // cell that uses this style.
                    style.paint.textSize = textSize

                    return TextPainting(textX, textY, style, string)
                }
                is StyleElement.DrawableType -> {
                    // A drawable style carries no position or text here.
                    val x = 0f
                    val y = 0f

                    return TextPainting(x, y, style, "")
                }
            }
        }
        return null
    }

    /**
     * Shows the arrows on each side where more grid lies beyond the visible range, and hides them
     * otherwise. Every loop pass starts or stops the whole group; this is harmless because
     * animateImageViews skips arrows that are already running.
     */
    fun showArrowsIfNeeded(borders: ColumnContouns) {
        val imageViewIdsLeft = listOf(
            R.id.arrow_more_left, R.id.arrow_more_left_above, R.id.arrow_more_left_below
        )

        val imageViewIdsRight = listOf(
            R.id.arrow_more_right, R.id.arrow_more_right_above, R.id.arrow_more_right_below
        )

        val imageViewIdsTop = listOf(
            R.id.arrow_more_top, R.id.arrow_more_top_after, R.id.arrow_more_top_before
        )
        val imageViewIdsBot = listOf(
            R.id.arrow_more_bottom, R.id.arrow_more_bottom_after, R.id.arrow_more_bottom_before
        )

        for (id in imageViewIdsLeft) {
            val arrow = activity.findViewById<ImageView>(id)
            if (borders.startCol > 0) {
                arrow.visibility = View.VISIBLE
                animateImageViews(imageViewIdsLeft)
            } else {
                arrow.visibility = View.GONE
                stopAnimationForImageViews(imageViewIdsLeft)
            }
        }

        for (id in imageViewIdsRight) {
            val arrow = activity.findViewById<ImageView>(id)
            if (borders.endCol < totalNumCol) {
                arrow.visibility = View.VISIBLE
                animateImageViews(imageViewIdsRight)
            } else {
                arrow.visibility = View.GONE
                stopAnimationForImageViews(imageViewIdsRight)
            }

        }

        for (id in imageViewIdsTop) {
            val arrow = activity.findViewById<ImageView>(id)
            if (borders.startRow > 0) {
                arrow.visibility = View.VISIBLE
                animateImageViews(imageViewIdsTop)
            } else {
                arrow.visibility = View.GONE
                stopAnimationForImageViews(imageViewIdsTop)
            }
        }

        for (id in imageViewIdsBot) {
            val arrow = activity.findViewById<ImageView>(id)
            if (borders.endRow < totalNumRow) {
                arrow.visibility = View.VISIBLE
                animateImageViews(imageViewIdsBot)
            } else {
                arrow.visibility = View.GONE
                stopAnimationForImageViews(imageViewIdsBot)
            }
        }
    }

    /**
     * Blinks each arrow from alpha 0.3 to 1 over 2 s, reversing forever.
     */
    fun animateImageViews(imageViewIds: List<Int>) {
        for (id in imageViewIds) {

            val arrow = activity.findViewById<ImageView>(id)

            // An arrow that is already blinking keeps its running animator
            if (!(animators.get(id) != null && animators.get(id)!!.isRunning)) {
                animators[id] = ObjectAnimator.ofFloat(arrow, "alpha", 0.3f, 1f).apply {
                    duration = 2000
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.REVERSE
                    start()
                }
            }
        }
    }

    /**
     * Cancelling leaves the arrow at its current alpha and keeps the map entry; a later
     * animateImageViews call sees it is not running and replaces it.
     */
    fun stopAnimationForImageViews(imageViewIds: List<Int>) {
        for (id in imageViewIds) {
            animators[id]?.cancel()
        }
    }

    /**
     * When the view reaches the last row but not the first, the three buttons are pinned to the
     * top, with stop and discovery beside the top arrows. In every other case they are pinned to
     * the bottom beside the bottom arrows. The layoutParams are assigned back at the end so the
     * changed constraints take effect.
     */
    fun moveButtonsTop(borders: ColumnContouns) {
        val stopPower = activity.findViewById<FloatingActionButton>(R.id.btn_stop_power)
        val discoveryPower = activity.findViewById<FloatingActionButton>(R.id.btn_discovery_power)
        val restartGame = activity.findViewById<FloatingActionButton>(R.id.btn_new_game)
        val paramsStopPower = stopPower.layoutParams as ConstraintLayout.LayoutParams
        val paramsDiscoveryPower = discoveryPower.layoutParams as ConstraintLayout.LayoutParams
        val paramsRestartGame = restartGame.layoutParams as ConstraintLayout.LayoutParams

        val arrowMoreBottomBefore = activity.findViewById<View>(R.id.arrow_more_bottom_before)
        val arrowMoreBottomAfter = activity.findViewById<View>(R.id.arrow_more_bottom_after)
        val arrowdMoreTopBefore = activity.findViewById<View>(R.id.arrow_more_top_before)
        val arrowMoreTopAfter = activity.findViewById<View>(R.id.arrow_more_top_after)

        if (borders.endRow == totalNumRow && borders.startRow != 0) {
            paramsStopPower.bottomToBottom = ConstraintSet.UNSET
            paramsStopPower.endToStart = ConstraintSet.UNSET
            paramsStopPower.endToStart = arrowdMoreTopBefore.id
            paramsStopPower.topToTop = ConstraintSet.PARENT_ID

            paramsDiscoveryPower.bottomToBottom = ConstraintSet.UNSET
            paramsDiscoveryPower.startToEnd = ConstraintSet.UNSET
            paramsDiscoveryPower.startToEnd = arrowMoreTopAfter.id
            paramsDiscoveryPower.topToTop = ConstraintSet.PARENT_ID

            paramsRestartGame.bottomToBottom = ConstraintSet.UNSET
            paramsRestartGame.topToTop = ConstraintSet.PARENT_ID

        } else {
            paramsStopPower.bottomToBottom = ConstraintSet.PARENT_ID
            paramsStopPower.endToStart = ConstraintSet.UNSET
            paramsStopPower.endToStart = arrowMoreBottomBefore.id
            paramsStopPower.topToTop = ConstraintSet.UNSET

            paramsDiscoveryPower.bottomToBottom = ConstraintSet.PARENT_ID
            paramsDiscoveryPower.startToEnd = ConstraintSet.UNSET
            paramsDiscoveryPower.startToEnd = arrowMoreBottomAfter.id
            paramsDiscoveryPower.topToTop = ConstraintSet.UNSET

            paramsRestartGame.bottomToBottom = ConstraintSet.PARENT_ID
            paramsRestartGame.topToTop = ConstraintSet.UNSET
        }

        stopPower.layoutParams = paramsStopPower
        discoveryPower.layoutParams = paramsDiscoveryPower
        restartGame.layoutParams = paramsRestartGame

    }

    /**
     * Must be called before calculateDrawingContourns; the width and height are in the same pixels
     * as the scroll offsets.
     */
    fun updateViewSize(width: Int, height: Int) {
        this.windowWidth = width
        this.windowHeight = height
    }
}
