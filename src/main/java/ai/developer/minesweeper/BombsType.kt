/*
 * Names the bomb kinds, each tied to an integer value of 0, 1 or 2.
 */
package ai.developer.minesweeper

enum class BombsType(val value: Int) {
    VOID(0), MINE(1), DOUBLE_MINE(2)
}
