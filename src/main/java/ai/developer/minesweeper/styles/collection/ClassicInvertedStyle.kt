/*
 * Builds the inverted classic theme from app drawables and paints defined in code. It matches
 * ClassicStyle paint for paint. The only difference is that every drawable element (mine, double
 * mine, closed cell and both flags) is wrapped with a 180 degree rotation, so those images appear
 * upside down. All resources load once, when the object is constructed, and each !! throws if a
 * drawable cannot be loaded.
 */
package ai.developer.minesweeper.styles.collection

import ai.developer.minesweeper.Flags
import ai.developer.minesweeper.R
import ai.developer.minesweeper.styles.Style
import ai.developer.minesweeper.styles.StyleElement

import android.content.Context
import android.graphics.Color
import android.graphics.Paint

import androidx.core.content.ContextCompat

internal class ClassicInvertedStyle(private val context: Context): Style {

    override val openedMine = ContextCompat.getDrawable(context, R.drawable.classic_bomb)!!.let {
        StyleElement.DrawableType(it, 180f)
    }
    override val openedDoubleMine = ContextCompat.getDrawable(context, R.drawable.classic_bombdouble)!!.let {
        StyleElement.DrawableType(it, 180f)
    }

    /**
     * Eight number paints, all of text size 20, that differ only in colour; the index a caller
     * uses selects the colour.
     */
    override val openedEmptyText: Array<StyleElement> = arrayOf(
        Paint().apply {
            color = Color.parseColor("#0101DF")
            textSize = 20f
        }.let { StyleElement.PaintType(it) },
        Paint().apply {
            color = Color.parseColor("#017F01")
            textSize = 20f
        }.let { StyleElement.PaintType(it) },
        Paint().apply {
            color = Color.parseColor("#FE0000")
            textSize = 20f
        }.let { StyleElement.PaintType(it) },
        Paint().apply {
            color = Color.parseColor("#010180")
            textSize = 20f
        }.let { StyleElement.PaintType(it) },
        Paint().apply {
            color = Color.parseColor("#7F0100")
            textSize = 20f
        }.let { StyleElement.PaintType(it) },
        Paint().apply {
            color = Color.parseColor("#018080")
            textSize = 20f
        }.let { StyleElement.PaintType(it) },
        Paint().apply {
            color = Color.parseColor("#000000")
            textSize = 20f
        }.let { StyleElement.PaintType(it) },
        Paint().apply {
            color = Color.parseColor("#808080")
            textSize = 20f
        }.let { StyleElement.PaintType(it) }
    )

    override val openedEmptyCell = Paint().apply {
        color = Color.LTGRAY
        textSize = 20f
    }.let { StyleElement.PaintType(it) }

    /**
     * This is a raw Paint, not a StyleElement; STROKE with width 2 draws only a 2-pixel outline.
     */
    override val openedCellBorder = Paint().apply {
        color = Color.DKGRAY
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    /**
     * Uses the same colour as the first number paint, so a question mark matches that number's
     * colour.
     */
    override val questionMark = Paint().apply {
        color = Color.parseColor("#0101DF")
        textSize = 20f
    }.let { StyleElement.PaintType(it) }

    override val closed = ContextCompat.getDrawable(context, R.drawable.classic_cell)!!.let {
        StyleElement.DrawableType(it, 180f)
    }

    // Indexed by flag ordinal; any other index gets a transparent paint
    override val flag = Array(3){ i ->
        when (i) {
            // The array has three slots, 0 to 2. If both flag ordinals fall in that range, exactly
            // one slot keeps the transparent paint. An ordinal of 3 or more would have no slot.
            Flags.SIMPLE.ordinal -> ContextCompat.getDrawable(context, R.drawable.classic_flag)!!.let {
                StyleElement.DrawableType(it, 180f)
            }
            Flags.DOUBLE.ordinal -> ContextCompat.getDrawable(context, R.drawable.classic_flagdouble)!!.let {
                StyleElement.DrawableType(it, 180f)
            }
            else -> Paint().apply {
                color = Color.TRANSPARENT
                textSize = 20f
            }.let { StyleElement.PaintType(it) }
        }
    }

    /**
     * This is a raw Paint rather than a StyleElement, so it carries no rotation.
     */
    override val background = Paint().apply {
        color = Color.GRAY
        textSize = 20f
    }
}
