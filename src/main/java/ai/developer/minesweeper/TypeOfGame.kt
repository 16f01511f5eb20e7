/*
 * Each game type carries its label resource, its database purchase key, whether it must be bought,
 * and its price; CLASSIC and LIMIT_TIME are free.
 */
package ai.developer.minesweeper

enum class TypeOfGame(val translation: Int, val db: String, val requiresBuy: Boolean, val cost: Int) {
    CLASSIC(R.string.tog_classic, "tog_classic_bought", false, 0),
    DOUBLE_CLASSIC(R.string.tog_double_classic, "tog_double_classic_bought", true, 250),
    NUMBERS_DISAPPEAR(R.string.tog_numbers_dissapear, "tog_numbers_disappear_bought", true, 150),
    LIMIT_TIME(R.string.tog_limit_time, "tog_limit_time_bought", false, 0),
    DOUBLE_BOMBS(R.string.tog_doublebomb, "tog_double_bombs_bought", true, 300),
    MIXED_BOMBS(R.string.tog_mixedbombs, "tog_mixed_bombs_bought", true, 500)
}
