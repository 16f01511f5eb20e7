/*
 * Holds one recorded game's score, board settings, power-up use counts and date; isFromUser
 * defaults to false, and only comment can change.
 */
package ai.developer.minesweeper.ranking

import java.time.LocalDate

data class Game(
    val id: Int,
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
    val isFromUser: Boolean = false,
    var comment: String
)
