package zalbevik.android.gradehelper.utilities

import app.planner.storage.Grade
import kotlin.math.pow
import kotlin.math.roundToLong

/** Averages of grades. */
object GradeCalculator {

    /** The grades' average weighted by their weights, rounded to [decimals] places; 0 without grades. */
    fun calculate(decimals: Int, grades: List<Grade>): Double {
        val weights = grades.sumOf { it.weight }
        if (weights <= 0.0) return 0.0
        val average = grades.sumOf { it.value * it.weight } / weights
        val factor = 10.0.pow(decimals)
        return (average * factor).roundToLong() / factor
    }
}
