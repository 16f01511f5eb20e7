package ai.developer.minesweeper.ranking.requests

import java.time.LocalDate
import java.time.ZoneOffset

/**
 * date holds UTC epoch seconds. The secondary constructor takes midnight UTC of a LocalDate, so
 * one day after the epoch gives 86400. Values above Int.MAX_VALUE (2147483647) don't fit in Int
 * and wrap when passed through toInt.
 */
data class GameRequestDataClass(
    val points: Int, //Int
    val difficulty: Int, //Int
    val time: Int, // Int
    val mines: Int, //Int
    val doubleMines: Int, //Int
    val width: Int, //Int
    val height: Int, //Int
    val stopPowerUsed: Int, //Int
    val discoveryPowerUsed: Int, //Int
    val recoverLifeUsed: Int, //Int
    val date: Int, //Date, in UTC epoch seconds
    val comment: String //String
){
    // Secondary constructor to accept LocalDate and convert it to Int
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
        date: LocalDate,
        comment: String
    ) : this(
        points = points,
        difficulty = difficulty,
        time = time,
        mines = mines,
        doubleMines = doubleMines,
        width = width,
        height = height,
        stopPowerUsed = stopPowerUsed,
        discoveryPowerUsed = discoveryPowerUsed,
        recoverLifeUsed = recoverLifeUsed,
        date = date.atStartOfDay().toInstant(ZoneOffset.UTC).epochSecond.toInt(),
        comment = comment
    )
}
