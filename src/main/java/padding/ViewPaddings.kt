package padding

import android.view.View

/** A view's padding as it was when recorded, so insets can be added to it more than once. */
data class ViewPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)

object ViewPaddings {
    fun of(view: View) = ViewPadding(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
}

fun View.recordInitialPadding() = ViewPaddings.of(this)
