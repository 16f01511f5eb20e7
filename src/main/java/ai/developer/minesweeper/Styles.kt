/*
 * Maps each board style to its name and to a factory that builds that Style from a given Context.
 */
package ai.developer.minesweeper

import ai.developer.minesweeper.styles.Style
import ai.developer.minesweeper.styles.collection.ClassicInvertedStyle
import ai.developer.minesweeper.styles.collection.ClassicStyle

import android.content.Context

enum class Styles(val styleName: String, val styleObject: (Context) -> Style) {
    CLASSIC("classic", { ctx -> ClassicStyle(ctx) }),
    CLASSIC_INVERTED("classic_inverted", { ctx -> ClassicInvertedStyle(ctx) })
}
