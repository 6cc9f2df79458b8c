/*
 * Shows two lines counting attendance entries against limits: ABSENT entries against maxAbsences,
 * and every other entry against maxDelays. setLimits and setAttendance each store their input and
 * call update, which recomputes both lines. The calls may therefore come in any order, and the
 * card is already filled from init.
 */
package zalbevik.android.gradehelper.presentation.attendance

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.planner.storage.Attendance
import com.google.android.material.card.MaterialCardView
import zalbevik.android.gradehelper.R

/**
 * The limits header of the attendance list: how many absences, and how many delays and early
 * exits, the entries hold against the limits set in AttendanceLimitDialog.
 */
class AttendanceLimitsCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : MaterialCardView(context, attrs) {

    private val absences = TextView(context)
    private val delays = TextView(context)
    /**
     * Both limits show 14 until setLimits is called.
     */
    private var maxAbsences = 14
    private var maxDelays = 14
    private var entries: List<Attendance> = emptyList()

    init {
        val padding = (16 * resources.displayMetrics.density).toInt()
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(absences)
            addView(delays)
        })
        update()
    }

    fun setClickListener(listener: OnClickListener) = setOnClickListener(listener)

    fun setLimits(maxAbsences: Int, maxDelays: Int) {
        this.maxAbsences = maxAbsences
        this.maxDelays = maxDelays
        update()
    }

    fun setAttendance(list: List<Attendance>) {
        entries = list
        update()
    }

    private fun update() {
        val absent = entries.count { it.category == Attendance.AttendanceCategory.ABSENT }
        absences.text = context.getString(R.string.attendance_limits_absences, absent, maxAbsences)
        // Any category other than ABSENT counts here. For example, 10 entries with 3 absent shows
        // 7.
        delays.text = context.getString(R.string.attendance_limits_delays, entries.size - absent, maxDelays)
    }
}
