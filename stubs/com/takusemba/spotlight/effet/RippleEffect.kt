// Stand-in for Spotlight's ripple effect (com.takusemba.spotlight.effet): holds its values.
package com.takusemba.spotlight.effet

class RippleEffect(val offset: Float, val radius: Float, val color: Int)
