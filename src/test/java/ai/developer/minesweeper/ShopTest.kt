/*
 * Robolectric tests that press buttons on MenuActivity and SelectNewGame and then check the
 * dialogs, the settings preferences, app state and the database. The billing stub's static
 * purchaseResponse controls whether a purchase is paid. Tests that need a paid purchase set it to
 * OK, and it is reset after each test. Where a purchase opens the coin shop, the tests credit
 * coins straight into the ledger while the shop is open, then dismiss it. Play.settle is called
 * before any check that depends on the dialog being closed or a click being handled.
 */
package ai.developer.minesweeper

import ai.developer.minesweeper.db.Database
import ai.developer.minesweeper.dialogs.BuyAllNeeded
import ai.developer.minesweeper.dialogs.BuyCoinsDialog
import ai.developer.minesweeper.dialogs.SettingsDialog
import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 2 (sound and vibration), 3, 4, 5 and 7: settings switches, powers, coins, remove ads, locked modes. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    /**
     * Lazy, so the ledger test and the game-type test never build the menu. JUnit makes a new
     * instance for each test, so each test that uses the menu gets a fresh one.
     */
    private val menu by lazy { Robolectric.buildActivity(MenuActivity::class.java).setup().get() }
    /**
     * A getter, not a stored field, so its first use also builds the menu.
     */
    private val app get() = menu.application as MainApp

    /**
     * purchaseResponse is a companion var that every test in the JVM shares. Resetting it here
     * stops a test that set OK from making the next test's purchases succeed, because the tests
     * assume BILLING_UNAVAILABLE at the start.
     */
    @After
    fun unpaid() {
        BillingClient.purchaseResponse = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
    }

    /**
     * The !! fails the test with a NullPointerException if no SettingsDialog is found under that
     * tag.
     */
    private fun options(): AlertDialog {
        menu.findViewById<Button>(R.id.options_button).performClick()
        return Play.dialog<SettingsDialog>(menu, "SettingsDialog")!!.dialog as AlertDialog
    }

    private fun text(dialog: android.app.Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    @Test
    fun soundAndVibrationSwitchesAreSavedAndApplied() {
        val dialog = options()
        // Each click toggles its switch. The first two turn sound and vibration off; the
        // preference checks default to true, so only a stored false passes.
        dialog.findViewById<Switch>(R.id.switch_sound).performClick()
        dialog.findViewById<Switch>(R.id.switch_vibration).performClick()
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("sound", true))
        assertFalse(app.sounds.sound)
        assertFalse(prefs.getBoolean("vibrate", true))
        assertFalse(app.vibration.isVibrationActive)
        // A third click turns sound back on, and app.sounds follows it at once.
        dialog.findViewById<Switch>(R.id.switch_sound).performClick()
        assertTrue(app.sounds.sound)
    }

    @Test
    fun powersAreBoughtWithCoinsAndTheCoinShopOpensWhenShort() {
        // The test credits 10 coins before the dialog opens, so the title shows 10.
        app.db.setTransaction("test", 10)
        val dialog = options()
        assertEquals("Special powers (you have 10 💰)", text(dialog, R.id.title_items))
        // The stop power costs 3 coins here: funds go from 10 to 7 and the count from 0 to 1.
        dialog.findViewById<ImageButton>(R.id.btn_options_stopPower_buy).performClick()
        assertEquals("1", text(dialog, R.id.tv_stopPower_count))
        assertEquals("Special powers (you have 7 💰)", text(dialog, R.id.title_items))
        assertEquals(7, app.db.getFunds())

        // With 7 coins the recovery power is not bought (its count stays 0), and the coin shop
        // opens instead.
        dialog.findViewById<ImageButton>(R.id.btn_options_recoveryPower_buy).performClick()
        assertEquals("0", text(dialog, R.id.tv_stopRecovery_count))
        val shop = Play.dialog<BuyCoinsDialog>(menu, "buyCoins")!!
        // Five coins are credited while the shop is open. The title only shows 12 (7 + 5) after
        // the shop is dismissed and settled.
        app.db.setTransaction("test", 5)
        shop.dismiss()
        Play.settle()
        assertEquals("Special powers (you have 12 💰)", text(dialog, R.id.title_items))
    }

    @Test
    fun coinPacksAreRefusedUnpaidCreditedWhenPaidAndAnAdEarnsThree() {
        // The ledger starts at 0 coins, so this purchase opens the coin shop.
        options().findViewById<ImageButton>(R.id.btn_options_discoveryPower_buy).performClick()
        val shop = Play.dialog<BuyCoinsDialog>(menu, "buyCoins")!!.dialog!!
        shop.findViewById<Button>(R.id.btn_buy_small_pack).performClick()
        // Code 3 is the stub's default BILLING_UNAVAILABLE, and no coins are credited.
        assertEquals("Not bought. Code: 3", ShadowToast.getTextOfLatestToast())
        assertEquals(0, app.db.getFunds())

        BillingClient.purchaseResponse = BillingClient.BillingResponseCode.OK
        // A paid medium pack credits 75 coins (0 to 75).
        shop.findViewById<Button>(R.id.btn_buy_medium_pack).performClick()
        Play.settle()
        assertEquals("You have 75 coins", text(shop, R.id.tv_total_funds))
        // The ad button earns 3 coins (75 to 78). The ad stub reports the ad shown and dismissed
        // at once.
        shop.findViewById<Button>(R.id.btn_add_per_coins).performClick()
        Play.settle()
        assertEquals(78, app.db.getFunds())
        assertEquals("You have 78 coins", text(shop, R.id.tv_total_funds))
    }

    @Test
    fun removeAdsIsRefusedUnpaidAndSavedWhenPaid() {
        // The first click is refused and leaves "ads" false. After OK, the same click stores true.
        menu.findViewById<Button>(R.id.remove_ads_button).performClick()
        assertEquals("Not bought. Code: 3", ShadowToast.getTextOfLatestToast())
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("ads", false))
        BillingClient.purchaseResponse = BillingClient.BillingResponseCode.OK
        menu.findViewById<Button>(R.id.remove_ads_button).performClick()
        assertTrue(prefs.getBoolean("ads", false))
    }

    @Test
    fun lockedGameTypesAreBoughtAllAtOnceBeforeTheGameStarts() {
        // The controller is kept so the screen can be recreated at the end.
        val controller = Robolectric.buildActivity(SelectNewGame::class.java).setup()
        val screen = controller.get()
        // One step right on game type and two on boundary select DOUBLE_CLASSIC and VERTICAL,
        // neither of which is owned yet, so starting opens BuyAllNeeded.
        screen.UIManager.rightArrow_typeOfGame.performClick()
        screen.UIManager.rightArrow_boundary.performClick()
        screen.UIManager.rightArrow_boundary.performClick()
        screen.findViewById<Button>(R.id.btn_start_game).performClick()
        var buy = Play.dialog<BuyAllNeeded>(screen, "")!!
        val view = buy.dialog!!
        // The two items total 350 coins. With 0 coins the button offers coins rather than buying.
        assertEquals("350 \uD83D\uDCB0", text(view, R.id.tv_list_total_number))
        assertEquals("GET COINS", text(view, R.id.btn_buy_items))
        view.findViewById<Button>(R.id.btn_buy_items).performClick()
        val shop = Play.dialog<BuyCoinsDialog>(screen, "BuyCoinsDialog")!!
        // Crediting 400 coins and closing the shop updates the dialog: 400 - 350 = 50 left.
        app.db.setTransaction("test", 400)
        shop.dismiss()
        Play.settle()
        assertEquals("You have 400 💰, 50 left after buying", text(view, R.id.tv_list_info))
        // The same button now buys both items, leaving 50 coins, and starts the game with the
        // selected type.
        view.findViewById<Button>(R.id.btn_buy_items).performClick()
        Play.settle()
        assertEquals(50, app.db.getFunds())
        assertTrue(app.db.checkItemIsBought(TypeOfGame.DOUBLE_CLASSIC.db) && app.db.checkItemIsBought(Boundary.VERTICAL.db))
        // nextStartedActivity removes the intent it returns, so the later assertNull only sees
        // what the cancel did.
        assertEquals(TypeOfGame.DOUBLE_CLASSIC, shadowOf(screen).nextStartedActivity.getParcelableExtra<ai.developer.minesweeper.grid.GameGridSettings>("grid")!!.typeOfGame)

        // Another step right picks a type that is not owned, so BuyAllNeeded opens again.
        screen.UIManager.rightArrow_typeOfGame.performClick()
        screen.findViewById<Button>(R.id.btn_start_game).performClick()
        buy = Play.dialog<BuyAllNeeded>(screen, "")!!
        buy.dialog!!.findViewById<Button>(R.id.btn_buy_items_cancel).performClick()
        Play.settle()
        assertNull(shadowOf(screen).nextStartedActivity)

        // Re-created by the system, the screen drops the dialog, whose items were not kept.
        screen.findViewById<Button>(R.id.btn_start_game).performClick()
        assertNull(Play.dialog<BuyAllNeeded>(controller.recreate().get(), ""))
    }

    @Test
    fun theLedgerKeepsARunningTotalAndRefusesPurchasesBeyondIt() {
        // Tests the ledger directly, with no screen.
        val db = Database(RuntimeEnvironment.getApplication())
        // setTransaction returns the new balance: 0 + 30 = 30, then 30 - 10 = 20.
        assertEquals(30, db.setTransaction("in", 30))
        assertEquals(20, db.setTransaction("out", -10))
        assertFalse(db.checkItemIsBought("tog_classic_bought"))
        // 25 is more than the 20 held, so the purchase is refused, the balance stays 20 and the
        // item stays not bought. Then 15 is accepted, leaving 5.
        assertEquals(Pair(false, 20), db.setItemIsBought("tog_classic_bought", 25))
        assertFalse(db.checkItemIsBought("tog_classic_bought"))
        assertEquals(Pair(true, 5), db.setItemIsBought("tog_classic_bought", 15))
        assertTrue(db.checkItemIsBought("tog_classic_bought"))
        db.selectFromDatabase("ItemsBought", arrayOf("isBought"), "item=?", arrayOf("tog_classic_bought"), null, null, null).use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0)) // stored inverted: 0 is bought
        }
        // setPowerTransaction returns the new count: 0 + 2 = 2, then 2 - 1 = 1.
        assertEquals(2, db.setPowerTransaction(Items.STOP_POWER_USED, 2))
        assertEquals(1, db.setPowerTransaction(Items.STOP_POWER_USED, -1))
        assertEquals(mapOf("STOP_POWER_USED" to 1, "DISCOVERY_POWER_USED" to 0, "RECOVERY_LIFE_USED" to 0), db.getPowers())
        // The powers table keeps exactly three rows, one per power; transactions add no rows.
        db.selectFromDatabase("powers", null, null, null, null, null, null).use { assertEquals(3, it.count) }
    }
}
