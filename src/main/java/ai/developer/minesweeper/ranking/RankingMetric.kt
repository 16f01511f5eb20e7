/*
 * Scores a finished game by scaling a base of 10000 by mine density, double-mine density and a
 * difficulty factor, then dividing by the time taken.
 */
package ai.developer.minesweeper.ranking

import ai.developer.minesweeper.Difficulty

class RankingMetric(
    private val totalCells: Int,
    private val totalMines: Int,
    private val totalDoubleMines: Int,
    private val timeTaken: Int,
    private val difficulty: Difficulty  // Difficulty level
) {

    private val difficultyFactor: Double = when (difficulty) {
        Difficulty.VERY_EASY -> 1.0
        Difficulty.EASY -> 1.5
        Difficulty.MEDIUM -> 2.0
        Difficulty.HARD -> 2.5
        Difficulty.VERY_HARD -> 3.0
        Difficulty.EXTREME -> 3.5
        Difficulty.CUSTOM -> 1.0
    }

    fun calculate(): Int {
        val mineCellRatio = totalMines.toDouble() / totalCells
        val doubleMineCellRatio = totalDoubleMines.toDouble() / totalCells

        // A zero ratio becomes 1.0, so a board with no mines keeps the full base instead of
        // scoring zero.
        val guessPenalty = if (mineCellRatio == 0.0) 1.0 else mineCellRatio

        val adjustedDoubleMinePenalty = if (doubleMineCellRatio == 0.0) {
            1.0
        } else {
            doubleMineCellRatio * 5
        }

        val baseScore = 10000
        // Example: 10 mines in 100 cells, no double mines, MEDIUM, 50 seconds gives 10000 * 0.1 *
        // 1.0 * 2.0 / 50 = 40; toInt truncates toward zero.
        val ranking = (baseScore * guessPenalty * adjustedDoubleMinePenalty * difficultyFactor) / timeTaken

        return ranking.toInt()
    }

}
