/*
 * Holds one game record with its score, board size, mine counts and power-up use, compared by
 * value as a data class.
 */
package ai.developer.minesweeper.ranking.requests

import java.time.LocalDate

data class GameResponseDataClass (
    val points: Int,
    val difficulty: Int,
    val time: Int,
    val mines: Int,
    val doubleMines: Int,
    val width: Int,
    val height: Int,
    val stopPowerUsed: Int,
    val discoveryPowerUsed: Int,
    val recoverLifeUsed: Int,
    val date: LocalDate,
    val isFromUser: Boolean,
    val comment: String
) {
    /**
     * Takes the date as text and parses it with LocalDate.parse, which expects ISO year-month-day
     * form and throws DateTimeParseException on any other text.
     */
    constructor(
        points: Int,
        difficulty: Int,
        time: Int,
        mines: Int,
        doubleMines: Int,
        width: Int,
        height: Int,
        stopPowerUsed: Int,
        discoveryPowerUsed: Int,
        recoverLifeUsed: Int,
        date: String,
        isFromUser: Boolean,
        comment: String
    ) : this(
        points,
        difficulty,
        time,
        mines,
        doubleMines,
        width,
        height,
        stopPowerUsed,
        discoveryPowerUsed,
        recoverLifeUsed,
        LocalDate.parse(date),
        isFromUser,
        comment
    )
}
