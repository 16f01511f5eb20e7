/*
 * Defines the coin packs and the ad-removal item, each with a coin amount, a display price text
 * and a store product ID.
 */
package ai.developer.minesweeper

enum class BuyItems (val coins: Int, val price: String, val productID: String) {
    SMALL_PACK (25, "$0.99", "25coins_bestminesweepercollection"),
    MEDIUM_PACK (75, "$1.99", "75coins_bestminesweepercollection"),
    LARGE_PACK (200, "$4.99", "200coins_bestminesweepercollection"),
    /**
     * Carries an empty product ID and a zero price while granting 3 coins.
     */
    COINS_PER_ADS (3, "$0.00", ""),
    REMOVE_ADS (0, "$1.99", "removeads_bestminesweepercollection")
}
