// Stand-in for the Spotlight tutorial library (com.takusemba.spotlight), which no registry here
// serves: only the members TutorialManager calls. It shows each target's overlay view in turn
// over the activity, on the background colour; next() moves on, and after the last target the
// spotlight is gone. The anchor, shape, effect and animation are kept but not drawn.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.takusemba.spotlight.effet.RippleEffect
import com.takusemba.spotlight.shape.Circle

class Spotlight private constructor(activity: Activity, private val targets: List<Target>, backgroundColor: Int) {
    private val container = FrameLayout(activity).apply { setBackgroundColor(backgroundColor) }
    private val root = activity.window.decorView as ViewGroup
    private var index = -1

    fun start() {
        root.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        next()
    }

    fun next() {
        container.removeAllViews()
        index++
        if (index < targets.size) {
            targets[index].overlay?.let { overlay ->
                (overlay.parent as? ViewGroup)?.removeView(overlay)
                container.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        } else {
            root.removeView(container)
        }
    }

    class Builder(private val activity: Activity) {
        private var targets = listOf<Target>()
        private var backgroundColor = 0
        fun setTargets(vararg targets: Target) = apply { this.targets = targets.toList() }
        fun setBackgroundColor(color: Int) = apply { backgroundColor = color }
        fun setDuration(duration: Long) = this
        fun setAnimation(interpolator: TimeInterpolator) = this
        fun build() = Spotlight(activity, targets, backgroundColor)
    }
}

class Target private constructor(val x: Float, val y: Float, val shape: Circle?, val effect: RippleEffect?, val overlay: View?) {
    class Builder {
        private var x = 0f
        private var y = 0f
        private var shape: Circle? = null
        private var effect: RippleEffect? = null
        private var overlay: View? = null
        fun setAnchor(x: Float, y: Float) = apply { this.x = x; this.y = y }
        fun setShape(shape: Circle) = apply { this.shape = shape }
        fun setEffect(effect: RippleEffect) = apply { this.effect = effect }
        fun setOverlay(overlay: View) = apply { this.overlay = overlay }
        fun build() = Target(x, y, shape, effect, overlay)
    }
}
