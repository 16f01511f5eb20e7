/*
 * Checks what a first launch of MenuActivity leaves behind: the menu labels, an empty ledger with
 * zero powers, the stored registration credentials and both loaded interstitial ads.
 */
package ai.developer.minesweeper

import android.content.Context
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startPreparesTheAppAndShowsTheMenuInTheStoredLanguage() {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val app = menu.application as MainApp

        val labels = listOf(R.id.start_game_button, R.id.ranking_button, R.id.options_button, R.id.remove_ads_button)
            .map { menu.findViewById<Button>(it).text.toString() }
        assertEquals(listOf("Start game", "Ranking", "Options", "Remove ads"), labels)
        // The database was copied from assets with its starting powers row.
        assertEquals(0, app.db.getFunds())
        assertEquals(mapOf("STOP_POWER_USED" to 0, "DISCOVERY_POWER_USED" to 0, "RECOVERY_LIFE_USED" to 0), app.db.getPowers())
        // Registration keeps the new credentials before it reaches the ranking server.
        val appPrefs = app.getSharedPreferences("app", Context.MODE_PRIVATE)
        // The stored password is 8 characters long, and a device id is stored alongside it.
        assertEquals(8, appPrefs.getString("pass", "")!!.length)
        assertNotNull(appPrefs.getString("deviceId", null))
        // Both ads are present because the ad stub's load calls onAdLoaded at once.
        assertTrue(app.adWrapper_newGame.interstitialAd != null && app.adWrapper_x2.interstitialAd != null)
    }
}
