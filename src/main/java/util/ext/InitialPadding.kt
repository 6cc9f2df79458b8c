package util.ext

import android.view.View

/** A view's padding when its insets listener is set up, so each inset dispatch adds to it instead of piling up. */
data class InitialPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)

fun View.recordInitialPadding(): InitialPadding = InitialPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
