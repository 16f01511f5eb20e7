/*
 * Lets InfiniteAdapter read the real item count to align its starting page.
 */
package ai.developer.minesweeper.adapters

interface InfiniteInterfaceAdapter {
    fun getActualItemCount(): Int
}
