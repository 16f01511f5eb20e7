/*
 * Robolectric tests for the ranking. They cover registration on first start, sharing a result, the
 * local score list, the world score list served by TestApp.rankingServer, and requests saved while
 * that server is down. Launching MenuActivity registers the install, leaving token, deviceId and
 * pass in the "app" preferences. The request classes read those values and are run directly with
 * runBlocking to set up or check the server's data. Each stop of the server sits in try/finally,
 * so a test can see a failure without leaving the server down for the steps after it.
 */
package ai.developer.minesweeper

import ai.developer.minesweeper.grid.GameGridSettings
import ai.developer.minesweeper.ranking.Game
import ai.developer.minesweeper.ranking.UserScoresFragment
import ai.developer.minesweeper.ranking.WorldScoresFragment
import ai.developer.minesweeper.ranking.requests.InsertGame
import ai.developer.minesweeper.ranking.requests.RemoveGames
import ai.developer.minesweeper.ranking.requests.RetrieveGames
import ai.developer.minesweeper.ranking.requests.RetryRequestsService
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 1 (registration), 11, 13, 14 and 15: the ranking, through the ranking server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class RankingTest {
    /**
     * Built on first use, and every helper below reaches the app and its preferences through this
     * menu.
     */
    private val menu by lazy { Robolectric.buildActivity(MenuActivity::class.java).setup().get() }
    private val app get() = menu.application as MainApp
    private val prefs get() = app.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Touching menu launches it, and then waits until registration has stored a non-empty token.
     */
    private fun registered(): String {
        menu
        Play.settle { prefs.getString("token", "") != "" }
        return prefs.getString("token", "")!!
    }

    /**
     * A stored game whose second argument is the points the lists show; every other field is
     * fixed.
     */
    private fun game(points: Int, comment: String = "") =
        Game(0, points, 3, 60, 72, 0, 20, 20, 0, 0, 0, LocalDate.of(2026, 12, 1), false, comment)

    /**
     * Reads the first page of world games as this device, straight from the server.
     */
    private fun worldGames() = runBlocking {
        RetrieveGames(prefs.getString("deviceId", "")!!, prefs.getString("pass", "")!!, 0, prefs).execute(0)!!.games
    }

    private fun rows(ranking: RankingActivity, tab: Int): RecyclerView {
        // The tab's fragment is found by the tag "f" plus its position: 0 for my scores, 1 for
        // world scores.
        val fragment = ranking.supportFragmentManager.findFragmentByTag("f$tab")!!
        return fragment.requireView().findViewById(R.id.recycler_view)
    }

    private fun text(list: RecyclerView, row: Int, id: Int) =
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun aNewInstallRegistersWithTheRankingServerAndKeepsItsToken() {
        // A new install holds a token and has no world games of its own yet.
        assertTrue(registered().isNotEmpty())
        assertEquals(0, worldGames().count { it.isFromUser })
    }

    @Test
    fun sharingAResultOpensTheChooserAndSendsTheScoreWithItsComment() {
        registered()
        val rows = listOf("*..", "...", "...")
        val game = Play.start(GameGridSettings(Difficulty.EASY, 1, 0, 3, 3, Boundary.NONE, TypeOfGame.CLASSIC, null), rows)
        Play.tap(game, 2, 2)
        val completion = Play.dialog<ai.developer.minesweeper.dialogs.CompletionDialog>(game, "CompletionDialog")!!
        // Share first asks for a comment, in a dialog whose view is the EditText.
        completion.dialog!!.findViewById<Button>(R.id.btnShare).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(ask).view as EditText).setText("well played")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Play.settle()

        // The chooser wraps a text intent that begins with the fixed header and the comment, and
        // the score reaches the server with that comment.
        val chooser = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.startsWith("My result in Minesweeper:\nwell played"))
        Play.settle { worldGames().any { it.isFromUser && it.comment == "well played" } }
    }

    @Test
    fun myScoresSortByAHeaderClickLoadMoreOnScrollAndAreRemoved() {
        (1..25).forEach { app.db.setGame(game(it * 7 % 25 + 1)) }
        val controller = Robolectric.buildActivity(RankingActivity::class.java).setup()
        val ranking = controller.get()
        Play.settle()
        val list = rows(ranking, 0)
        val header = ranking.findViewById<TextView>(R.id.tv_header_score)
        // Header clicks cycle ascending (1 first), descending (25 first) and back to stored order,
        // where the first stored game, 8, leads.
        header.performClick()
        Play.settle()
        assertEquals("Score ↑", header.text.toString())
        assertEquals("1", text(list, 0, R.id.score))
        header.performClick()
        Play.settle()
        assertEquals("25", text(list, 0, R.id.score))
        header.performClick()
        Play.settle()
        assertEquals("8", text(list, 0, R.id.score))

        // The list starts with fewer rows, and scrolling toward its end loads the rest, up to all
        // 25.
        list.scrollToPosition(19)
        Play.settle()
        list.scrollToPosition(24)
        Play.settle()
        assertEquals(25, list.adapter!!.itemCount)

        // A view made anew for the same fragment loads from the top and sorts by its own headers.
        val fragment = ranking.supportFragmentManager.findFragmentByTag("f0") as UserScoresFragment
        // Detach and attach rebuild the fragment's view. It reloads the first 20 rows, and a click
        // on its own header sets points to ASC.
        ranking.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        ranking.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        assertEquals(20, fragment.adapter.itemCount)
        fragment.requireView().findViewById<TextView>(R.id.tv_header_score).performClick()
        assertEquals("ASC", fragment.sortOrders["points"]?.first)

        // Remove my scores empties both the list and the database.
        ranking.findViewById<Button>(R.id.btn_remove_scores).performClick()
        assertEquals(0, fragment.adapter.itemCount)
        assertEquals(0, app.db.getUserScores(0, linkedMapOf()).size)

        // With one game stored and the activity re-created, the button on the new screen must
        // still empty the list.
        app.db.setGame(game(1))
        val again = controller.recreate().get()
        Play.settle { rows(again, 0).adapter!!.itemCount == 1 }
        again.findViewById<Button>(R.id.btn_remove_scores).performClick()
        assertEquals(0, rows(again, 0).adapter!!.itemCount)
    }

    @Test
    fun worldScoresShowOwnGamesHighlightedAndRemoveThemOnlyWhileTheServerIsUp() {
        registered()
        val id = prefs.getString("deviceId", "")!!
        val pass = prefs.getString("pass", "")!!
        // 45 own games: one with 1,000,000 points and 44 with 10,000 × i. The top row is therefore
        // one of them.
        runBlocking { (listOf(1_000_000) + (1..44).map { 10_000 * it }).forEach { InsertGame(id, pass, game(it, "mine"), prefs).execute(0) } }
        val ranking = Robolectric.buildActivity(RankingActivity::class.java).setup().get()
        ranking.viewPager.currentItem = 1
        Play.settle { ranking.supportFragmentManager.findFragmentByTag("f1")?.view != null && rows(ranking, 1).adapter!!.itemCount > 0 }
        val list = rows(ranking, 1)
        assertEquals("mine", text(list, 0, R.id.comment))
        // Own rows take the own_row colour as their background.
        assertEquals(app.getColor(R.color.own_row), (list.findViewHolderForAdapterPosition(0)!!.itemView.background as ColorDrawable).color)
        assertEquals("Remove my world scores", ranking.findViewById<Button>(R.id.btn_remove_scores).text.toString())

        // A page that fails to load is asked for again on the next scroll.
        val world = ranking.supportFragmentManager.findFragmentByTag("f1") as WorldScoresFragment
        // With the server stopped, scrolling to the end of the 40 rows starts a load that fails.
        // isLoading falls back to false and the list stays at 40.
        TestApp.rankingServer.stop()
        try {
            list.scrollToPosition(39)
            Play.settle { !world.isLoading }
        } finally {
            TestApp.rankingServer.start()
        }
        assertEquals(40, list.adapter!!.itemCount)
        // Scrolling away and back asks again for the failed page. Row 40 comes after the million
        // and 39 larger own scores, so it holds 10,000 × 5 = 50,000, shown as 50.0K.
        list.scrollToPosition(30)
        Play.settle()
        list.scrollToPosition(39)
        Play.settle { list.adapter!!.itemCount > 40 }
        list.scrollToPosition(40)
        Play.settle()
        assertEquals("50.0K", text(list, 40, R.id.score))

        // Removing while the server is down shows the failure toast. After restart, the same
        // button removes every own row from the list and from the server.
        TestApp.rankingServer.stop()
        try {
            ranking.findViewById<Button>(R.id.btn_remove_scores).performClick()
            Play.settle { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("The scores could not be removed", ShadowToast.getTextOfLatestToast())
        } finally {
            TestApp.rankingServer.start()
        }
        ranking.findViewById<Button>(R.id.btn_remove_scores).performClick()
        Play.settle { ShadowToast.getTextOfLatestToast() == "Scores removed" }
        assertEquals(0, (0 until list.adapter!!.itemCount).count { text(list, it, R.id.comment) == "mine" })
        assertFalse(worldGames().any { it.isFromUser })
    }

    @Test
    fun aRequestThatFailedWhileTheServerWasDownIsSentWhenTheRetryServiceRuns() {
        registered()
        val id = prefs.getString("deviceId", "")!!
        val pass = prefs.getString("pass", "")!!
        // Inserted while the server is up, so the removal that fails later has something to
        // delete.
        runBlocking { InsertGame(id, pass, game(5), prefs).execute(0) }
        TestApp.rankingServer.stop()
        try {
            // The failed removal returns false and is saved under savedRequests for a later retry.
            assertFalse(runBlocking { RemoveGames(id, pass, prefs).execute(0) })
        } finally {
            TestApp.rankingServer.start()
        }
        assertTrue(prefs.getString("savedRequests", "")!!.contains("delete_games"))
        // Running the retry service sends the saved delete: the own game leaves the server, and
        // the saved request is cleared.
        val service = Robolectric.buildService(RetryRequestsService::class.java).create().startCommand(0, 1)
        Play.settle { !worldGames().any { it.isFromUser } }
        Play.settle { !prefs.getString("savedRequests", "")!!.contains("delete_games") }
        // Stopped by its bound client, the same service can be started again.
        service.get().stopService()
        service.startCommand(0, 2)
    }

    @Test
    fun anUnknownTokenIsRecoveredByLoggingInAgain() {
        val token = registered()
        val id = prefs.getString("deviceId", "")!!
        val pass = prefs.getString("pass", "")!!
        // An unknown token makes the request log in again. The request still succeeds, and a token
        // different from both the old one and the first one is stored.
        prefs.edit().putString("token", "expired").commit()
        assertTrue(runBlocking { RemoveGames(id, pass, prefs).execute(0) })
        val recovered = prefs.getString("token", "")!!
        assertTrue(recovered != "expired" && recovered != token)

        // Retrieval recovers from an unknown token the same way, and savedRequests ends as the
        // empty list "[]".
        prefs.edit().putString("token", "expired").commit()
        worldGames()
        assertTrue(prefs.getString("token", "") !in listOf("expired", recovered))
        assertEquals("[]", prefs.getString("savedRequests", ""))
    }
}
