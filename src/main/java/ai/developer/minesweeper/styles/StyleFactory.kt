/*
 * Maps a style name to a theme by upper-casing it, looking up the matching Styles constant and
 * having that constant build its style with the given context.
 */
package ai.developer.minesweeper.styles

import ai.developer.minesweeper.Styles

import android.content.Context

class StyleFactory {
    fun getStyle(context: Context, styleName: String): Style {
        try {
            return Styles.valueOf(styleName.uppercase()).styleObject(context)
        } catch (e: IllegalArgumentException) {
            // valueOf throws this type for an unknown name; it is rethrown with the requested name
            // in the message and without the original cause.
            throw IllegalArgumentException("No style named $styleName")
        }

    }
}
