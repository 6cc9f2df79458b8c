package app.drawable

import android.graphics.drawable.GradientDrawable

/** The rounded background of a grade, in the grade's colour. */
class GradeColorDrawable(color: Int) : GradientDrawable() {
    init {
        shape = RECTANGLE
        cornerRadius = 24f
        setColor(color)
    }
}
