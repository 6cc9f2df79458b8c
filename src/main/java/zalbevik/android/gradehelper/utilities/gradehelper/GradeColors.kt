package zalbevik.android.gradehelper.utilities.gradehelper

import android.content.Context
import android.graphics.Color
import androidx.annotation.StringRes
import settings.AppSettings
import zalbevik.android.gradehelper.R
import java.util.Locale
import kotlin.math.roundToInt

/**
 * A grading system: how a grade is read from text, shown, rounded and coloured. The chosen one is
 * stored under "pref_grading_system" (GradingSystemChooserActivity).
 */
class GradeColors(
    val id: String,
    @StringRes val nameRes: Int,
    val type: Type,
    /** The worst and the best grade. */
    val worst: Float,
    val best: Float,
    /** For TEXT systems: the grade names, best first, standing for best..worst. */
    private val labels: List<String> = emptyList()
) {

    enum class Type { NUMERIC, TEXT, TEXT_ALL_CAPS }

    /** The grade's value, or an IllegalArgumentException when the system doesn't allow it. */
    fun parseGrade(text: String): Double {
        val trimmed = text.trim()
        if (type != Type.NUMERIC) {
            val index = labels.indexOfFirst { it.equals(trimmed, ignoreCase = true) }
            require(index >= 0) { "grade $text not allowed" }
            return valueOfLabel(index).toDouble()
        }
        val value = trimmed.replace(',', '.').toDoubleOrNull()
            ?: throw IllegalArgumentException("grade $text not allowed")
        require(value >= minOf(worst, best) && value <= maxOf(worst, best)) { "grade $text not allowed" }
        return value
    }

    fun formatGrade(value: Float): String {
        if (type != Type.NUMERIC && labels.isNotEmpty()) {
            val step = (best - worst) / (labels.size - 1)
            val index = ((best - value) / step).roundToInt().coerceIn(0, labels.size - 1)
            return labels[index]
        }
        return trimZeros(roundGrade(value))
    }

    /** Rounded to two decimals. */
    fun roundGrade(value: Float): Float = (value * 100).roundToInt() / 100f

    /** 0 for the worst grade, 1 for the best. */
    fun fraction(value: Float): Float = ((value - worst) / (best - worst)).coerceIn(0f, 1f)

    /** Red for bad, amber for middling, green for good grades. */
    fun getColor(context: Context?, value: Float): Int {
        val f = fraction(value)
        return when {
            f >= 0.6f -> Color.rgb(0x2E, 0x7D, 0x32)
            f >= 0.4f -> Color.rgb(0xF5, 0x7F, 0x17)
            else -> Color.rgb(0xC6, 0x28, 0x28)
        }
    }

    fun getGradeColor(context: Context, value: Float): Int = getColor(context, value)

    fun colorForAverage(context: Context, value: Float): Int = getColor(context, value)

    /** The colour of a grade given as text (a number or a grade name); dark grey when unreadable. */
    fun colorForValue(context: Context, text: String): Int {
        val value = text.toFloatOrNull() ?: runCatching { parseGrade(text).toFloat() }.getOrNull()
        return value?.let { getColor(context, it) } ?: Color.DKGRAY
    }

    private fun valueOfLabel(index: Int): Float =
        best - index * (best - worst) / (labels.size - 1)

    private fun trimZeros(value: Float): String =
        String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.')

    companion object {
        const val PREF_GRADING_SYSTEM = "pref_grading_system"

        val SYSTEMS = listOf(
            GradeColors("numeric_10", R.string.grading_system_1_10, Type.NUMERIC, 1f, 10f),
            GradeColors("numeric_6", R.string.grading_system_6_1, Type.NUMERIC, 6f, 1f),
            GradeColors("letters", R.string.grading_system_a_f, Type.TEXT_ALL_CAPS, 0f, 5f,
                listOf("A", "B", "C", "D", "E", "F"))
        )

        /** The chosen grading system (1 to 10 until one is chosen). */
        fun selected(context: Context): GradeColors {
            val id = AppSettings.getPreferences(context).getString(PREF_GRADING_SYSTEM, null)
            return SYSTEMS.firstOrNull { it.id == id } ?: SYSTEMS[0]
        }
    }
}
