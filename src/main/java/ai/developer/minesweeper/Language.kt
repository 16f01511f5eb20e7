/*
 * Lists the supported languages, each pairing a code string, a string resource for its display
 * name and an emoji string, and maps integer indexes 0 to 9 onto them through fromRating.
 */
package ai.developer.minesweeper

import androidx.annotation.StringRes

enum class Language(val code: String, @StringRes val translation: Int, val emoji: String) {
    ENGLISH("en", translation = R.string.English, emoji = "\ud83c\uddec\ud83c\udde7"),
    SPANISH("es", translation = R.string.Spanish, emoji = "\ud83c\uddea\ud83c\uddf8"),
    FRENCH("fr", translation = R.string.French, emoji = "\ud83c\uddeb\ud83c\uddf7"),
    ITALIAN("it", translation = R.string.Italian, emoji = "\ud83c\uddee\ud83c\uddf9"),
    GERMAN("de", translation = R.string.German, emoji = "\ud83c\udde9\ud83c\uddea"),
    JAPANESE("ja", translation = R.string.Japanese, emoji = "\ud83c\uddef\ud83c\uddf5"),
    KOREAN("ko", translation = R.string.Korean, emoji = "\ud83c\uddf0\ud83c\uddf7"),
    RUSSIAN("ru", translation = R.string.Russian, emoji = "\ud83c\uddf7\ud83c\uddfa"),
    CHINESE("zh", translation = R.string.Chinese, emoji = "\ud83c\udde8\ud83c\uddf3"),
    ARABIC("ar", translation = R.string.Arabic, emoji = "\ud83c\uddf8\ud83c\udde6");

    companion object {
        /**
         * Each index maps to the constant at that position in declaration order, so 3 returns
         * ITALIAN; any other value, such as -1 or 10, throws IllegalArgumentException, so a new
         * constant needs its own branch here.
         */
        fun fromRating(rating: Int): Language = when (rating) {
            0 -> ENGLISH
            1 -> SPANISH
            2 -> FRENCH
            3 -> ITALIAN
            4 -> GERMAN
            5 -> JAPANESE
            6 -> KOREAN
            7 -> RUSSIAN
            8 -> CHINESE
            9 -> ARABIC
            else -> throw IllegalArgumentException("Invalid rating: $rating")
        }
    }
}
