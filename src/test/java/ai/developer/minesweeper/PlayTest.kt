/*
 * Robolectric tests that drive whole screens the way a player does. They cover the new-game
 * screen's custom fields and type pager, and games started through Play with fixed mine layouts,
 * tapped and long-pressed cell by cell. Checks include reveals and flags, the stop, discovery and
 * recovery powers stocked in the database, win and loss dialogs with their coins and buttons, and
 * the back-button dialog and its hold on the clock. They also check tutorial steps. Play.settle
 * follows each action, because grids and dialogs appear only on later looper turns.
 */
package ai.developer.minesweeper

import ai.developer.minesweeper.adapters.TextViewAdapter
import ai.developer.minesweeper.dialogs.CompletionDialog
import ai.developer.minesweeper.dialogs.SettingsDialog
import ai.developer.minesweeper.grid.GameGridSettings
import ai.developer.minesweeper.grid.GridViewer
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Jobs 6, 8, 9, 10, 12 and 16: the new game screen, play, powers, end of game, leaving, tutorials. */
@RunWith(RobolectricTestRunner::class)
class PlayTest {
    /**
     * Counts '*' as mines and '2' as double mines, so the settings agree with the layout
     * Play.start lays. Width is taken from the first row.
     */
    private fun settings(rows: List<String>, difficulty: Difficulty = Difficulty.HARD, tog: TypeOfGame = TypeOfGame.CLASSIC) =
        GameGridSettings(difficulty, rows.sumOf { r -> r.count { it == '*' } }, rows.sumOf { r -> r.count { it == '2' } },
            rows[0].length, rows.size, Boundary.NONE, tog, null)

    /**
     * A 5×3 grid split by a column of mines at x = 2, leaving 6 safe cells on each side.
     */
    private val wall = listOf("..*..", "..*..", "..*..")

    private fun completion(game: GameActivity) = Play.dialog<CompletionDialog>(game, "CompletionDialog")!!

    /**
     * The looper is run after the click so that its effects are visible before anything is read.
     */
    private fun click(dialog: CompletionDialog, id: Int) {
        dialog.dialog!!.findViewById<Button>(id).performClick()
        Play.settle()
    }

    /** The clock stands while the settings dialog that [open] shows is up, and runs again after [close]. */
    private fun assertClockWaitsFor(game: GameActivity, open: () -> Unit, close: (AlertDialog) -> Unit) {
        // elapsedTime must stay put through 3 looper seconds while the dialog is up, and must grow
        // over 10 more after it closes.
        open()
        val dialog = Play.dialog<SettingsDialog>(game, "SettingsDialog")!!.dialog as AlertDialog
        val pausedAt = game.elapsedTime
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(pausedAt, game.elapsedTime)
        close(dialog)
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertTrue(game.elapsedTime > pausedAt)
    }

    /**
     * True when any view in the activity's window shows the given text.
     */
    private fun shown(activity: Activity, text: String): Boolean {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.isNotEmpty()
    }

    @Test
    fun newGameScreenClampsCustomSizesMarksLockedTypesAndStartsTheGame() {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        menu.findViewById<Button>(R.id.start_game_button).performClick()
        // Robolectric only records the started intent, so that intent is fed into a new
        // SelectNewGame.
        val screen = Robolectric.buildActivity(SelectNewGame::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        val ui = screen.UIManager
        ui.rightArrow_typeOfGame.performClick()
        val types = ui.viewPagerTypeOfGame.adapter as TextViewAdapter
        // One step right of the first game type is a locked type, whose label carries the marker
        // after its name.
        assertEquals("Double classic \uD83D\uDCB0", types.getTextForItem(ui.viewPagerTypeOfGame.currentItem))
        ui.leftArrow_typeOfGame.performClick()
        ui.leftArrow_difficulty.performClick() // the pager is endless: left of "Very easy" is "Custom"
        Play.settle()
        // A grid made smaller than both counts keeps mines first, then double mines in the cells left.
        for ((id, text) in listOf(R.id.grid_width to "30", R.id.grid_height to "30", R.id.number_of_mines to "100",
                R.id.number_of_double_mines to "100", R.id.grid_width to "8", R.id.grid_height to "8"))
            screen.findViewById<EditText>(id).setText(text)
        // 8 × 8 = 64 cells, all taken by the 100 mines asked, which leaves the double-mine field
        // at 0.
        assertEquals("64 0", screen.findViewById<EditText>(R.id.number_of_mines).text.toString() + " " +
            screen.findViewById<EditText>(R.id.number_of_double_mines).text)
        // Width 3 is raised to 5, so 5 × 9 = 45 cells cap the 100 mines at 45.
        screen.findViewById<EditText>(R.id.grid_width).setText("3")
        screen.findViewById<EditText>(R.id.grid_height).setText("9")
        screen.findViewById<EditText>(R.id.number_of_mines).setText("100")
        assertEquals("5", screen.findViewById<EditText>(R.id.grid_width).text.toString())
        assertEquals("45", screen.findViewById<EditText>(R.id.number_of_mines).text.toString())
        screen.findViewById<EditText>(R.id.number_of_double_mines).setText("") // an empty field counts 0

        // The intent to GameActivity carries the values as adjusted: 45 mines, 0 double mines, 5 ×
        // 9, CUSTOM.
        screen.findViewById<Button>(R.id.btn_start_game).performClick()
        val grid = shadowOf(screen).nextStartedActivity.getParcelableExtra<GameGridSettings>("grid")!!
        assertEquals(GameGridSettings(Difficulty.CUSTOM, 45, 0, 5, 9, Boundary.NONE, TypeOfGame.CLASSIC, null), grid)
    }

    @Test
    fun tapRevealsWithFloodFillLongPressFlagsAndAMineLoses() {
        val game = Play.start(settings(wall), wall)
        val grid = Play.grid(game)
        // Tapping (0, 0) flood-fills the 6 cells left of the mine column and stops there, so (3,
        // 0) stays shut.
        Play.tap(game, 0, 0)
        assertEquals(6, grid.cellsOpened)
        assertFalse(grid.opened[0][3])

        // A flag on the safe cell (4, 0) still lowers the mine counter, from 3 to 2.
        Play.longPress(game, 4, 0)
        assertEquals(Flags.SIMPLE, grid.flags[0][4])
        assertEquals("\ud83d\udca32", game.findViewById<TextView>(R.id.tv_mines).text.toString())

        // (2, 1) is a mine, so this tap loses.
        Play.tap(game, 2, 1)
        assertEquals("You lost", completion(game).dialog!!.findViewById<TextView>(R.id.tvMessage).text)

        // Re-created by the system, the game screen starts a new game without the old dialog.
        val again = Play.lastGame.recreate().get()
        // Waits for the re-created screen's new five-column grid before looking for a dialog.
        Play.settle { Play.grid(again).totalNumCol == 5 }
        assertNull(Play.dialog<CompletionDialog>(again, "CompletionDialog"))
    }

    @Test
    fun powersFreezeTheClockMakeTheNextRevealSafeAndOpenTheShopWhenNoneAreLeft() {
        val game = Play.start(settings(wall), wall)
        // One of each power is stocked so the buttons have something to spend.
        game.mainApp.db.setPowerTransaction(Items.STOP_POWER_USED, 1)
        game.mainApp.db.setPowerTransaction(Items.DISCOVERY_POWER_USED, 1)
        game.findViewById<View>(R.id.btn_stop_power).performClick()
        // With the stop power on, 5 looper seconds leave elapsedTime unchanged, and the stock of
        // that power drops to 0.
        val frozenAt = game.elapsedTime
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(frozenAt, game.elapsedTime)
        assertEquals(0, game.mainApp.db.getPowers()["STOP_POWER_USED"])

        // The discovery power makes the next tap safe: the mine at (2, 1) opens with no loss, and
        // one use is counted.
        game.findViewById<View>(R.id.btn_discovery_power).performClick()
        Play.tap(game, 2, 1)
        assertTrue(Play.grid(game).opened[1][2])
        assertNull(Play.dialog<CompletionDialog>(game, "CompletionDialog"))
        assertEquals(1, game.discoveryPowersUsed)
        Play.tap(game, 0, 0)
        assertNull(Play.dialog<CompletionDialog>(game, "CompletionDialog"))

        // With no discovery power left, the button opens a dialog instead, and its positive button
        // closes it. The clock waits for as long as that dialog is up.
        assertClockWaitsFor(game, { game.findViewById<View>(R.id.btn_discovery_power).performClick() },
            { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })

        // Opening the right side wins, and no recovery power was spent on the way.
        Play.tap(game, 4, 0)
        assertEquals("You won!", completion(game).dialog!!.findViewById<TextView>(R.id.tvMessage).text)
        assertEquals(0, game.recoveryPowersUsed)
    }

    @Test
    fun mixedGamesAreWonByTheRightKindOfFlagOrByOpeningEverySafeCell() {
        // A mine top-left and a double mine top-right in a 3×3 MIXED_BOMBS game.
        val rows = listOf("*.2", "...", "...")
        val flagged = Play.start(settings(rows, tog = TypeOfGame.MIXED_BOMBS), rows)
        val grid = Play.grid(flagged)
        // Three taps on (1, 2) leave cellsOpened at 1, since an open cell is not counted again.
        repeat(3) { Play.tap(flagged, 1, 2) }
        Play.longPress(flagged, 0, 0)
        Play.longPress(flagged, 2, 0)
        // Taps on a flagged cell cycle its flag from SIMPLE to DOUBLE and back to SIMPLE instead
        // of opening it. This leaves the counts where the long presses put them: correct 0, total
        // 2.
        Play.tap(flagged, 0, 0)
        Play.tap(flagged, 0, 0)
        assertEquals(listOf(1, 0, 2), listOf(grid.cellsOpened, grid.correctFlags, grid.totalFlags))
        assertNull(Play.dialog<CompletionDialog>(flagged, "CompletionDialog"))
        // Turning the double mine's SIMPLE flag into DOUBLE (+2 correct) makes both flags right,
        // which wins.
        Play.tap(flagged, 2, 0)
        assertEquals(Flags.DOUBLE, grid.flags[0][2])
        assertEquals("You won!", completion(flagged).dialog!!.findViewById<TextView>(R.id.tvMessage).text)

        // A second game is won without flags by opening all 7 safe cells, index i being column i %
        // 3 and row i / 3. The first cell is tapped three times, and no dialog may appear before
        // the last tap.
        val opening = Play.start(settings(rows, tog = TypeOfGame.MIXED_BOMBS), rows)
        for (cell in listOf(1, 1, 1, 3, 4, 5, 6, 7, 8)) {
            assertNull(Play.dialog<CompletionDialog>(opening, "CompletionDialog"))
            Play.tap(opening, cell % 3, cell / 3)
        }
        assertEquals(0, Play.grid(opening).correctFlags)
        assertEquals("You won!", completion(opening).dialog!!.findViewById<TextView>(R.id.tvMessage).text)
    }

    @Test
    fun aWinIsSavedPaysTheDifficultysCoinsAndDoublesThemAfterTheAd() {
        // No cell near the far corner holds a mine, so tapping (2, 2) flood-fills all 8 safe cells
        // and wins in one tap.
        val rows = listOf("*..", "...", "...")
        val game = Play.start(settings(rows), rows)
        Play.tap(game, 2, 2)
        val dialog = completion(game)
        // The win is saved as one local score, and a HARD win pays 3 coins, doubled to 6 by the
        // double-coins button.
        assertEquals(1, game.mainApp.db.getUserScores(0, linkedMapOf()).size)
        val coins = dialog.dialog!!.findViewById<TextView>(R.id.tvCoinsEarned)
        assertEquals("3 💰", coins.text.toString())

        click(dialog, R.id.btnDoubleCoins)
        assertEquals("6 💰", coins.text.toString())
        click(dialog, R.id.btnPlayAgain)
        // After Play again, the funds hold the doubled 6, a new grid starts with cellsOpened back
        // at 0, and one attempt is counted.
        assertEquals(6, game.mainApp.db.getFunds())
        Play.settle { game.findViewById<GridViewer?>(R.id.grid_mines)?.cellsOpened == 0 }
        assertEquals(1, game.attemps)
    }

    @Test
    fun changeGameReturnsTheLastSettingsAndViewRankingOpensTheRanking() {
        val rows = listOf("*..", "...", "...")
        val game = Play.start(settings(rows, Difficulty.MEDIUM), rows)
        Play.tap(game, 2, 2)
        // View ranking starts RankingActivity while the completion dialog stays up for the next
        // click.
        click(completion(game), R.id.btnViewRanking)
        assertEquals(RankingActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        click(completion(game), R.id.btnPlayChange)
        // A MEDIUM win pays 2 coins. Change game keeps them and finishes with RESULT_OK and the
        // game's settings in the result.
        assertEquals(2, game.mainApp.db.getFunds())
        assertEquals(Activity.RESULT_OK, shadowOf(game).resultCode)
        assertEquals(Difficulty.MEDIUM, shadowOf(game).resultIntent.getParcelableExtra<GameGridSettings>("grid")!!.difficulty)
        assertTrue(game.isFinishing)
    }

    @Test
    fun aLossOffersReviveWhileARecoveryPowerIsLeftAndTheGameGoesOn() {
        val game = Play.start(settings(wall), wall)
        // One recovery power in stock turns the loss dialog's double-coins button into Revive.
        game.mainApp.db.setPowerTransaction(Items.RECOVERY_LIFE_USED, 1)
        Play.tap(game, 2, 0)
        val revive = completion(game).dialog!!.findViewById<Button>(R.id.btnDoubleCoins)
        assertEquals(View.VISIBLE, revive.visibility)
        assertEquals("Revive", revive.text.toString())
        // Reviving spends the power, and the game goes on. Tapping (0, 0) then brings cellsOpened
        // to 7, one more than the six the flood fill reaches, and the game is not over.
        revive.performClick()
        Play.settle()
        assertEquals(1, game.recoveryPowersUsed)
        assertEquals(0, game.mainApp.db.getPowers()["RECOVERY_LIFE_USED"])
        Play.tap(game, 0, 0)
        assertEquals(7, Play.grid(game).cellsOpened)
        assertFalse(Play.grid(game).finishedGame)
    }

    @Test
    fun backAsksToLeaveNoResumesTheClockAndYesReturnsTheSettings() {
        val game = Play.start(settings(wall), wall)
        // A paused game, with no ad showing, hears no game messages.
        Play.lastGame.pause()
        // finishedGame is set by hand and the end-of-game broadcast is sent while paused. No
        // completion dialog may appear, and the flag is cleared after resume.
        Play.grid(game).finishedGame = true
        LocalBroadcastManager.getInstance(game).sendBroadcast(Intent("finishedGame"))
        assertNull(Play.dialog<CompletionDialog>(game, "CompletionDialog"))
        Play.lastGame.resume()
        Play.grid(game).finishedGame = false

        // Both No and cancelling the leave dialog must set the clock running again.
        assertClockWaitsFor(game, { game.onBackPressed() }, { it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() })
        assertClockWaitsFor(game, { game.onBackPressed() }, { it.cancel() })

        // Yes finishes the activity with RESULT_OK and the current settings in the result.
        game.onBackPressed()
        (Play.dialog<SettingsDialog>(game, "SettingsDialog")!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Play.settle()
        assertEquals(Activity.RESULT_OK, shadowOf(game).resultCode)
        assertEquals(game.gridSettings, shadowOf(game).resultIntent.getParcelableExtra<GameGridSettings>("grid"))
        assertTrue(game.isFinishing)
    }

    @Test
    fun tutorialsShowTheirStepsOnTheFirstScreensOnly() {
        // The first SelectNewGame shows the first tutorial step, and a click on the view holding
        // it moves on to the next step. A second SelectNewGame shows no step, so the first visit
        // is remembered.
        val first = Robolectric.buildActivity(SelectNewGame::class.java).setup().get()
        Play.settle()
        assertTrue(shown(first, "Choose your next game here."))
        val step = ArrayList<View>().also { first.window.decorView.findViewsWithText(it, "Choose your next game here.", View.FIND_VIEWS_WITH_TEXT) }
        (step[0].parent as View).performClick()
        assertTrue(shown(first, "Swipe to pick the type of game."))
        val second = Robolectric.buildActivity(SelectNewGame::class.java).setup().get()
        Play.settle()
        assertFalse(shown(second, "Choose your next game here."))

        // The game screen shows its own first step.
        val game = Play.start(settings(wall), wall)
        Play.settle()
        assertTrue(shown(game, "Tap a cell to open it."))
    }
}
