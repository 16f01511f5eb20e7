/*
 * Holds the difficulty presets, each with a string resource, payment, coins earned, grid width and
 * height, bomb probability and a timer value, and maps integer ratings to them.
 */
package ai.developer.minesweeper

enum class Difficulty (val translation: Int, val payment: Int, val coinsEarned: Int, val gridWidth: Int, val gridHeight: Int,
                       val probabilityBomb: Double, val counterTime: Int) {
    VERY_EASY(R.string.difficulty_very_easy, 1, 0, 8, 8, 0.09, 45),
    EASY(R.string.difficulty_easy, 1, 1, 12, 10, 0.12, 75),
    MEDIUM(R.string.difficulty_medium, 1, 2, 15, 15, 0.15, 120),
    HARD(R.string.difficulty_hard, 2, 3, 20, 20, 0.18, 150),
    VERY_HARD(R.string.difficulty_very_hard, 2, 4, 25, 25, 0.21, 180),
    EXTREME(R.string.difficulty_extreme, 3, 5, 30, 30, 0.24, 300),
    /**
     * CUSTOM stores a 5 by 5 grid and a bomb probability of 0.0.
     */
    CUSTOM(R.string.difficulty_custom, 1, 0, 5, 5, 0.0, 300);


    companion object {
        /**
         * Ratings follow declaration order, so 3 gives HARD and 6 gives CUSTOM; any other number
         * throws IllegalArgumentException.
         */
        fun fromRating(rating: Int): Difficulty {
            return when (rating) {
                0 -> VERY_EASY
                1 -> EASY
                2 -> MEDIUM
                3 -> HARD
                4 -> VERY_HARD
                5 -> EXTREME
                6 -> CUSTOM
                else -> throw IllegalArgumentException("Invalid rating: $rating")
            }
        }
    }
}
