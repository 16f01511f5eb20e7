/*
 * Lists the boundary options, each with a string resource, a storage key, X and Y axis flags, and
 * whether it must be bought and at what coin cost.
 */
package ai.developer.minesweeper

/**
 * X and Y combine into four cases: NONE has neither, HORIZONTAL only X, VERTICAL only Y, BOTH has
 * both.
 */
enum class Boundary (val translation: Int, val db: String, val X: Boolean, val Y: Boolean, val requiresBuy: Boolean, val cost: Int) {
    NONE(R.string.boundary_none, "boundary_none_bought", false, false, false, 0),
    HORIZONTAL(R.string.boundary_horizontal, "boundary_horizontal_bought", true, false, false, 50),
    VERTICAL(R.string.boundary_vertical, "boundary_vertical_bought", false, true, true, 100),
    BOTH(R.string.boundary_both, "boundary_both_bought", true, true, true, 250)
}
