/*
 * Robolectric tests for the language setting. Choosing Spanish in the settings dialog opened from
 * the menu must relabel that dialog and the menu at once, and every activity built afterwards. A
 * first start with a Japanese device locale must show Japanese text and store "ja" under "locale"
 * in the "settings" preferences.
 */
package ai.developer.minesweeper

import ai.developer.minesweeper.dialogs.SettingsDialog
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 2's language part: the choice relabels the open screens, reaches the others and is kept. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @Test
    fun choosingALanguageRelabelsTheDialogAndMenuAndEveryScreenAfter() {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        menu.findViewById<Button>(R.id.options_button).performClick()
        // The options button shows SettingsDialog as a fragment, and its Dialog is taken to click
        // the language row.
        val dialog = Play.dialog<SettingsDialog>(menu, "SettingsDialog")!!.dialog!!
        dialog.findViewById<TextView>(R.id.tv_spanish).performClick()
        // Runs the main looper so that the relabelling has happened before any text is read.
        Play.settle()
        assertEquals("Sonido", dialog.findViewById<TextView>(R.id.tv_sound).text.toString())
        assertEquals("Empezar partida", menu.findViewById<Button>(R.id.start_game_button).text.toString())

        // Activities built after the choice must start in Spanish too, not just the screens open
        // when it was made.
        val screen = Robolectric.buildActivity(SelectNewGame::class.java).setup().get()
        assertEquals("Tipo de juego", screen.findViewById<TextView>(R.id.tv_type_of_game).text.toString())
        val ranking = Robolectric.buildActivity(RankingActivity::class.java).setup().get()
        assertEquals("Borrar mis puntuaciones", ranking.findViewById<Button>(R.id.btn_remove_scores).text.toString())
        // A fresh MenuActivity shows that the choice was stored, not only applied in memory.
        val again = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        assertEquals("Clasificación", again.findViewById<Button>(R.id.ranking_button).text.toString())
    }

    @Test
    @Config(qualifiers = "ja")
    fun aFirstStartTakesTheDevicesLanguageWhenTheGameSpeaksIt() {
        // The "ja" qualifier sets the device locale for this test only.
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        assertEquals("ゲーム開始", menu.findViewById<Button>(R.id.start_game_button).text.toString())
        assertEquals("ja", menu.getSharedPreferences("settings", 0).getString("locale", ""))
    }
}
