/*
 * Lists what a theme supplies for drawing cells: a StyleElement per cell state, arrays for numbers
 * and flags, and plain border and background paints.
 */
package ai.developer.minesweeper.styles

import android.graphics.Paint

interface Style {
    val openedMine: StyleElement
    val openedDoubleMine: StyleElement
    val openedEmptyText: Array<StyleElement>
    val openedEmptyCell: StyleElement
    val openedCellBorder: Paint
    val questionMark: StyleElement
    val closed: StyleElement
    val flag: Array<StyleElement>
    val background: Paint
}
