/*
 * Holds one themed visual as either a drawable or a paint, and the sealed hierarchy lets a drawer
 * branch on which kind it holds. A drawable is wrapped once, at construction, in a RotateDrawable
 * that is fixed at its end angle.
 */
package ai.developer.minesweeper.styles

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.RotateDrawable

import androidx.core.graphics.drawable.DrawableCompat

sealed class StyleElement {
    /**
     * Equality and hashing come only from drawable and rotationDegree, not from the wrapper built
     * below.
     */
    data class DrawableType(val drawable: Drawable, val rotationDegree: Float=0f): StyleElement() {
        val rotateDrawable = RotateDrawable()
        init {
            rotateDrawable.drawable = drawable.let { DrawableCompat.wrap(it) }
            rotateDrawable.fromDegrees = 0f
            rotateDrawable.toDegrees = rotationDegree
            // These pivots are fractions of the bounds, so 0.5 turns the image about its centre.
            rotateDrawable.pivotX = 0.5f
            rotateDrawable.pivotY = 0.5f
            // Maximum level applies the full rotation up to toDegrees
            rotateDrawable.level = 10000
        }
        val rotatedDrawable: Drawable get() = rotateDrawable
    }
    data class PaintType(val paint: Paint): StyleElement()
}
