/*
 * Holds one purchasable entry: its shown caption, integer cost and db string.
 */
package ai.developer.minesweeper.adapters

data class ListBuyItem(
    val caption: String,
    val cost: Int,
    val db: String
)
