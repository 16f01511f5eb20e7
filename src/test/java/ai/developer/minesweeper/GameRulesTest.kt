/*
 * Unit tests for the game's rules, run under Robolectric. They cover GridGenerator's mine
 * placement, GridPhysics's adjacent counts, number colours, flag scoring and end-of-game check,
 * GameGridSettings's mine split and Parcel round trip, and RankingMetric's points. GridPhysics
 * takes a GameActivity for its context, media player and style, so a test that needs rules starts
 * a 5×5 game through Play. Apart from that, the tests build grids directly and call the rules,
 * with no taps.
 */
package ai.developer.minesweeper

import ai.developer.minesweeper.grid.GameGridSettings
import ai.developer.minesweeper.grid.GridGenerator
import ai.developer.minesweeper.grid.GridPhysics
import ai.developer.minesweeper.ranking.RankingMetric
import ai.developer.minesweeper.styles.StyleElement
import android.graphics.Color
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the play jobs rest on: mines, counts, flags, the end of a game, settings, points. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    /**
     * Started on first use only, so tests without GridPhysics never launch an activity. JUnit
     * builds a new instance per test, so each such test gets its own game, with 1 mine in 5×5
     * cells.
     */
    private val game by lazy { Play.start(GameGridSettings(Difficulty.CUSTOM, 1, 0, 5, 5, Boundary.NONE, TypeOfGame.CLASSIC, null)) }

    /**
     * Rules for a 5×5 board: boundary picks which edges join, tog is the game type and mines is
     * the board's mine count.
     */
    private fun physics(boundary: Boundary = Boundary.NONE, tog: TypeOfGame = TypeOfGame.CLASSIC, mines: Int = 1) =
        GridPhysics(game, boundary, 40f, game.mediaPlayer, Styles.CLASSIC.styleObject(game), 5, 5, tog, mines)

    /**
     * Builds a 5×5 grid indexed [y][x] that is VOID except at the given (x, y) keys. For example,
     * grid(Pair(0, 0) to MINE) puts one mine in the top-left corner.
     */
    private fun grid(vararg at: Pair<Pair<Int, Int>, BombsType>) =
        Array(5) { y -> Array(5) { x -> at.firstOrNull { it.first == Pair(x, y) }?.second ?: BombsType.VOID } }

    @Test
    fun generatorPlacesEachKindOfMineAndStopsWhenTheGridIsFull() {
        // A 4×4 custom grid asks for 5 mines and 3 double mines, and both counts must land
        // exactly.
        val settings = GameGridSettings(Difficulty.CUSTOM, 5, 3, 4, 4, Boundary.NONE, TypeOfGame.MIXED_BOMBS, null)
        GridGenerator().generateGrid(settings)
        val cells = settings.grid!!.flatten()
        assertEquals(5, cells.count { it == BombsType.MINE })
        assertEquals(3, cells.count { it == BombsType.DOUBLE_MINE })

        // A 2×2 grid has 4 cells but 6 mines are asked. The generator stops once the grid is full,
        // so the kinds present must count 3 and 1, in either order.
        val full = GameGridSettings(Difficulty.CUSTOM, 3, 3, 2, 2, Boundary.NONE, TypeOfGame.MIXED_BOMBS, null)
        GridGenerator().generateGrid(full)
        assertEquals(listOf(3, 1), full.grid!!.flatten().groupingBy { it }.eachCount().values.sortedDescending())
    }

    @Test
    fun adjacentCountsWrapOnlyAcrossJoinedEdgesAndDoubleMinesReachTwoCells() {
        // The top-right cell (4, 0) touches the corner mine only when left and right edges join.
        // The bottom-left cell (0, 4) touches it only when top and bottom join, and the far corner
        // (4, 4) only when both do.
        val corner = grid(Pair(0, 0) to BombsType.MINE)
        assertEquals(0, physics(Boundary.NONE).getAdjacentMinesCount(4, 0, corner))
        assertEquals(1, physics(Boundary.HORIZONTAL).getAdjacentMinesCount(4, 0, corner))
        assertEquals(0, physics(Boundary.HORIZONTAL).getAdjacentMinesCount(0, 4, corner))
        assertEquals(1, physics(Boundary.VERTICAL).getAdjacentMinesCount(0, 4, corner))
        assertEquals(1, physics(Boundary.BOTH).getAdjacentMinesCount(4, 4, corner))
        assertEquals(0, physics().getAdjacentMinesCount(2, 2, corner))
        // A double mine two cells from (2, 2) still counts 1 in a classic game, while a plain mine
        // at (0, 0) counts 0 there.
        assertEquals(1, physics().getAdjacentMinesCount(2, 2, grid(Pair(0, 0) to BombsType.DOUBLE_MINE)))
        // In a DOUBLE_CLASSIC game, the plain mine next to (1, 1) counts 2.
        assertEquals(2, physics(tog = TypeOfGame.DOUBLE_CLASSIC).getAdjacentMinesCount(1, 1, corner))
    }

    @Test
    fun numbersTakeTheColourOfTheirCountAndHighCountsTheLast() {
        // Reads the paint colour returned for the number drawn at cell (2, 2).
        fun colour(physics: GridPhysics, bombs: Array<Array<BombsType>>) =
            ((physics.getCellTextPainting(bombs, 2, 2, 0f, 0f, -1)!!.styleElement) as StyleElement.PaintType).paint.color
        assertEquals(Color.parseColor("#0101DF"), colour(physics(), grid(Pair(1, 1) to BombsType.MINE)))
        // The same single mine in a DOUBLE_CLASSIC game, where it counts 2, keeps the colour of
        // the classic count-1 number.
        assertEquals(Color.parseColor("#0101DF"), colour(physics(tog = TypeOfGame.DOUBLE_CLASSIC), grid(Pair(1, 1) to BombsType.MINE)))
        // A timestamp 31 seconds old makes a NUMBERS_DISAPPEAR game show "?" in place of the
        // count.
        val old = System.currentTimeMillis() - 31_000
        assertEquals("?", physics(tog = TypeOfGame.NUMBERS_DISAPPEAR).getCellTextPainting(grid(Pair(1, 1) to BombsType.MINE), 2, 2, 0f, 0f, old)!!.number)
        // Every cell but the centre holds a double mine: 24 of them. They give the number 24, past
        // every count with its own colour, so the last colour is used.
        val ring = grid(*(0..4).flatMap { x -> (0..4).map { y -> Pair(x, y) } }.filter { it != Pair(2, 2) }
            .map { it to BombsType.DOUBLE_MINE }.toTypedArray())
        val crowded = physics(tog = TypeOfGame.DOUBLE_BOMBS).getCellTextPainting(ring, 2, 2, 0f, 0f, -1)!!
        assertEquals("24", crowded.number)
        assertEquals(Color.parseColor("#808080"), (crowded.styleElement as StyleElement.PaintType).paint.color)
    }

    @Test
    fun flagsScoreWhetherTheyMatchTheMineBeneath() {
        // FlagInCell reads as flag, mines left, double mines left, change to correctFlags and
        // change to totalFlags. A long press on a bare mine lays SIMPLE, takes mines left from 3
        // to 2, and adds +1 correct and +1 total.
        val placed = physics().setFlagInCellLongClick(Flags.VOID, BombsType.MINE, 3, 2)
        assertEquals(GridPhysics.FlagInCell(Flags.SIMPLE, 2, 2, 1, 1), placed)
        // A flag on a VOID cell still adds to the total but takes 1 off correctFlags.
        assertEquals(GridPhysics.FlagInCell(Flags.SIMPLE, 2, 2, -1, 1), physics().setFlagInCellLongClick(Flags.VOID, BombsType.VOID, 3, 2))
        // Long-pressing a SIMPLE flag removes it and undoes its effect: mines left rise from 3 to
        // 4, and correct and total each fall by 1.
        assertEquals(GridPhysics.FlagInCell(Flags.VOID, 4, 2, -1, -1), physics().setFlagInCellLongClick(Flags.SIMPLE, BombsType.MINE, 3, 2))
        // In a DOUBLE_BOMBS game, a long press lays a DOUBLE flag and takes double mines left from
        // 2 to 1 instead.
        assertEquals(GridPhysics.FlagInCell(Flags.DOUBLE, 3, 1, 1, 1),
            physics(tog = TypeOfGame.DOUBLE_BOMBS).setFlagInCellLongClick(Flags.VOID, BombsType.DOUBLE_MINE, 3, 2))
        // A tap on a SIMPLE flag over a double mine turns it into DOUBLE. Mines left go from 3 to
        // 4, double mines from 2 to 1, correct changes by +2 and the total is unchanged.
        assertEquals(GridPhysics.FlagInCell(Flags.DOUBLE, 4, 1, 2, 0), physics().setFlagInCellClick(Flags.SIMPLE, BombsType.DOUBLE_MINE, 3, 2))
        // Tapping a DOUBLE flag cycles it back to SIMPLE, with correct −2.
        assertEquals(GridPhysics.FlagInCell(Flags.SIMPLE, 2, 3, -2, 0), physics().setFlagInCellClick(Flags.DOUBLE, BombsType.DOUBLE_MINE, 3, 2))
        assertEquals(0, physics().setFlagInCellClick(Flags.SIMPLE, BombsType.VOID, 3, 2).correctFlag)
        // Long-pressing a DOUBLE flag over a plain mine clears it. Double mines left go from 2 to
        // 3, correct +1 and total −1.
        assertEquals(GridPhysics.FlagInCell(Flags.VOID, 3, 3, 1, -1), physics().setFlagInCellLongClick(Flags.DOUBLE, BombsType.MINE, 3, 2))
    }

    @Test
    fun aGameEndsWhenEveryMineIsFlaggedOrEverySafeCellIsOpenWithoutWrongFlags() {
        // 3 mines on 25 cells leaves 22 safe cells. The arguments are cellsOpened, correctFlags,
        // totalFlags and minesDiscovered, in the order GestureListener passes them.
        val rules = physics(mines = 3)
        // All 3 mines flagged rightly, with no other flags, wins with nothing opened.
        assertTrue(rules.checkIfGameEnded(0, 3, 3, 0))
        // All 22 safe cells open wins only with no flags at all, and 21 open cells is not enough.
        assertTrue(rules.checkIfGameEnded(22, 0, 0, 0))
        assertFalse(rules.checkIfGameEnded(22, 0, 1, 0))
        assertFalse(rules.checkIfGameEnded(21, 2, 2, 0))
        // With one mine discovered, 22 open cells no longer end the game, but 23 do.
        assertFalse(rules.checkIfGameEnded(22, 0, 0, 1))
        assertTrue(rules.checkIfGameEnded(23, 0, 0, 1))
        // The rules read recoveryPowersUsed from the game given to GridPhysics, so this changes
        // the checks after it. With one recovery used, 2 correct flags with 23 open cells wins,
        // and so do 1 open cell, 1 flag and 1 discovered mine.
        game.recoveryPowersUsed = 1
        assertTrue(rules.checkIfGameEnded(23, 2, 2, 0))
        assertTrue(rules.checkIfGameEnded(1, 1, 1, 1))
    }

    @Test
    fun settingsSplitTheMinesByGameTypeAndSurviveAParcel() {
        // HARD gives 72 mines in all. MIXED_BOMBS splits them 36 and 36, DOUBLE_BOMBS makes all 72
        // double and CLASSIC makes all 72 plain.
        assertEquals(listOf(36, 36), GameGridSettings(Difficulty.HARD, Boundary.NONE, TypeOfGame.MIXED_BOMBS, true, true).let { listOf(it.mines, it.doubleMines) })
        assertEquals(listOf(0, 72), GameGridSettings(Difficulty.HARD, Boundary.NONE, TypeOfGame.DOUBLE_BOMBS, false, true).let { listOf(it.mines, it.doubleMines) })
        assertEquals(listOf(72, 0), GameGridSettings(Difficulty.HARD, Boundary.NONE, TypeOfGame.CLASSIC, true, false).let { listOf(it.mines, it.doubleMines) })
        // Extreme keeps the 0.03 steps: 0.24 × 30 × 30, truncated.
        assertEquals(215, GameGridSettings(Difficulty.EXTREME, Boundary.NONE, TypeOfGame.CLASSIC, true, false).mines)

        // A 3×2 custom grid with both boundaries and both mine kinds exercises every field written
        // to the Parcel.
        val settings = GameGridSettings(Difficulty.CUSTOM, 2, 1, 3, 2, Boundary.BOTH, TypeOfGame.MIXED_BOMBS, null)
        GridGenerator().generateGrid(settings)
        val parcel = Parcel.obtain()
        settings.writeToParcel(parcel, 0)
        // The parcel is rewound before reading; otherwise createFromParcel would start after the
        // data just written.
        parcel.setDataPosition(0)
        val back = GameGridSettings.CREATOR.createFromParcel(parcel)
        // A data class compares array fields by reference, so the grid is nulled here and compared
        // row by row as lists below.
        assertEquals(settings.copy(grid = null), back.copy(grid = null))
        assertEquals(settings.grid!!.map { it.toList() }, back.grid!!.map { it.toList() })
    }

    @Test
    fun pointsGrowWithMinesDoubleMinesAndDifficultyAndFallWithTime() {
        // The metric gives 40 for these values, and 10 in the third argument halves it to 20.
        assertEquals(40, RankingMetric(100, 10, 0, 50, Difficulty.MEDIUM).calculate())
        assertEquals(20, RankingMetric(100, 10, 10, 50, Difficulty.MEDIUM).calculate())
        // VERY_EASY with 0 in the second argument gives 200, and 0 in the fourth argument on
        // EXTREME gives Int.MAX_VALUE.
        assertEquals(200, RankingMetric(100, 0, 0, 50, Difficulty.VERY_EASY).calculate())
        assertEquals(Int.MAX_VALUE, RankingMetric(100, 10, 0, 0, Difficulty.EXTREME).calculate())
    }
}
