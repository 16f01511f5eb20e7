/*
 * Names the flag kinds, each tied to an integer value of 0, 1 or 2.
 */
package ai.developer.minesweeper

enum class Flags(val value: Int) {
    VOID(0), SIMPLE(1), DOUBLE(2)
}
