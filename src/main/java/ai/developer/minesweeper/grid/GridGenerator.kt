/*
 * Fills a GameGridSettings grid with randomly placed mines, changing settings.grid in place. It
 * first resets every cell to VOID, then places regular mines and then double mines, each only into
 * empty cells. A running total of placed mines is carried from the first pass to the second, so
 * the two passes together never place more than the board can hold.
 */
package ai.developer.minesweeper.grid

import ai.developer.minesweeper.BombsType
import kotlin.random.Random

class GridGenerator {
   fun generateGrid(settings: GameGridSettings) {
        initializeGrid(settings)
        var mines = 0
        val numMines = settings.mines
        val numDoubleMines = settings.doubleMines
        // The returned total seeds the second pass, so its size cap counts mines of both kinds.
        mines = placeMines(mines, numMines, BombsType.MINE, settings)
        placeMines(mines, numDoubleMines, BombsType.DOUBLE_MINE, settings)
    }

    fun initializeGrid(settings: GameGridSettings) {
        settings.grid = Array(settings.height) { Array(settings.width) { BombsType.VOID } }
    }

    fun placeMines(initialMines: Int, numMines: Int, typeOfBomb: BombsType, settings: GameGridSettings): Int {
        var totalMines = initialMines
        val heightGrid = settings.height
        val widthGrid = settings.width
        var currentMines = 0
        var row: Int
        var col: Int
        val size = widthGrid * heightGrid
        // The loop stops when the requested count is reached or every cell is full. For example,
        // asking for 10 mines on a 3x3 board stops after 9.
        while (currentMines < numMines && totalMines < size) {
            row = Random.nextInt(heightGrid)
            col = Random.nextInt(widthGrid)
            // Picks that land on a filled cell are retried. This needs initializeGrid to run
            // first, since grid!! fails while grid is null.
            if (settings.grid!![row][col] == BombsType.VOID) {
                settings.grid!![row][col] = typeOfBomb
                currentMines++
                totalMines++
            }
        }
        return totalMines
    }
}
