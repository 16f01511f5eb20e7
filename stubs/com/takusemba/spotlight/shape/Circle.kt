// Stand-in for Spotlight's circle shape (com.takusemba.spotlight.shape): holds its radius.
package com.takusemba.spotlight.shape

class Circle(val radius: Float)
