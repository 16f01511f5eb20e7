/*
 * Each input mode pairs a numeric value with the flag kind it places.
 */
package ai.developer.minesweeper

enum class UserMode(val value: Int, val typeOfFlag: Flags) {
    DISCOVERING(0, Flags.VOID),
    FLAGGING(1, Flags.SIMPLE),
    DOUBLE_FLAGGING(2, Flags.DOUBLE)
}
