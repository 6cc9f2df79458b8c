/*
 * Builds a month calendar in code: a header with two arrows around the month title, then a row of
 * weekday initials and six rows of seven day views. render() rebuilds the title and grid from
 * scratch. It reads the selected date, the shown month, the ItemsMap of indicator colours and the
 * indicators flag, and each setter re-renders. The arrows and a cross-month select() both go
 * through showMonth, which notifies the month listener. select() notifies the date listener after
 * that.
 */
package calendarview

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import app.timetable.TimetableUtils
import com.google.android.material.color.MaterialColors
import indicators.ItemsMap
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters

/**
 * A plain month calendar: arrows around the month's name, the weekday names, and six weeks of
 * days (first day of week from the settings). Each day is a view tagged with its LocalDate and
 * shows a dot per indicator colour; a tap selects it.
 */
class CalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Changed only through select(); the arrows leave it alone.
     */
    var dateSelected: LocalDate = LocalDate.now()
        private set

    /**
     * Starts at the selected date's month, but the arrows move it on their own, so the selected
     * day can be off screen.
     */
    private var month = YearMonth.from(dateSelected)
    /**
     * Empty until setItemsMap is called, so no dots show at first.
     */
    private var items = ItemsMap(Bundle())
    private var indicatorsEnabled = true
    private var dateListener: OnDateChangedListener? = null
    private var monthListener: OnMonthChangedListener? = null

    private val locale = MyApplication.getLocale(context)
    private val density = resources.displayMetrics.density
    private val title = TextView(context).apply { gravity = Gravity.CENTER; textSize = 16f }
    private val weeks = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(arrow(R.drawable.ic_chevron_left) { showMonth(month.minusMonths(1)) })
        header.addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(arrow(R.drawable.ic_chevron_right) { showMonth(month.plusMonths(1)) })
        addView(header)
        addView(weeks)
        // One render in init gives the view content before any setter runs.
        render()
    }

    fun setOnDateChangedListener(listener: OnDateChangedListener?) {
        dateListener = listener
    }

    fun setOnMonthChangedListener(listener: OnMonthChangedListener?) {
        monthListener = listener
    }

    fun setItemsMap(map: ItemsMap) {
        items = map
        render()
    }

    fun setIndicatorsEnabled(enabled: Boolean) {
        indicatorsEnabled = enabled
        render()
    }

    fun selectToday() = select(LocalDate.now())

    /** Selects the day, showing its month first when another month is shown. */
    fun select(date: LocalDate) {
        dateSelected = date
        // For a day in another month, the month listener fires before the date listener. Example:
        // with March shown, selecting April 2 shows April, reports April 1 to the month listener,
        // then reports April 2 to the date listener.
        if (YearMonth.from(date) != month) showMonth(YearMonth.from(date)) else render()
        dateListener?.onDateSelected(date)
    }

    private fun showMonth(shown: YearMonth) {
        month = shown
        render()
        // Reports the first day of the newly shown month.
        monthListener?.onMonthChanged(shown.atDay(1))
    }

    private fun arrow(icon: Int, onClick: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        background = null
        setOnClickListener { onClick() }
    }

    private fun render() {
        // The pattern LLLL gives the standalone month name, which differs from the in-date form in
        // some languages.
        title.text = DateTimeFormatter.ofPattern("LLLL yyyy", locale).format(month)
        weeks.removeAllViews()
        val firstDay = TimetableUtils.getStartOfWeek(context).firstDayOfWeek
        // The grid starts on the first day of the week on or before the 1st. Example: with Monday
        // first, September 2024 begins on Sunday the 1st, so the grid starts on Monday, August 26.
        val start = month.atDay(1).with(TemporalAdjusters.previousOrSame(firstDay))
        val names = LinearLayout(context)
        for (i in 0L until 7L) {
            names.addView(TextView(context).apply {
                text = firstDay.plus(i).getDisplayName(TextStyle.NARROW, locale)
                gravity = Gravity.CENTER
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        weeks.addView(names)
        // Six weeks (42 days) covers every month, so the grid always has the same height.
        for (week in 0L until 6L) {
            val row = LinearLayout(context)
            for (day in 0L until 7L) {
                row.addView(dayView(start.plusDays(week * 7 + day)), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            weeks.addView(row)
        }
    }

    private fun dayView(date: LocalDate): View {
        val size = (36 * density).toInt()
        val number = TextView(context).apply {
            text = date.dayOfMonth.toString()
            gravity = Gravity.CENTER
            // Today is bold even when it falls outside the shown month.
            if (date == LocalDate.now()) setTypeface(typeface, Typeface.BOLD)
            // Days from neighbouring months are dimmed but stay tappable; a tap selects the day
            // and switches the shown month.
            if (YearMonth.from(date) != month) alpha = 0.4f
            if (date == dateSelected) {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(MaterialColors.getColor(this@CalendarView, com.google.android.material.R.attr.colorPrimary))
                }
                setTextColor(MaterialColors.getColor(this@CalendarView, com.google.android.material.R.attr.colorOnPrimary))
            }
        }
        val dots = LinearLayout(context).apply { gravity = Gravity.CENTER }
        if (indicatorsEnabled) {
            // Repeated colours collapse before the cut, so at most three dots show. Example: red,
            // red, blue gives two dots.
            items[date].distinct().take(3).forEach { color ->
                val dot = (5 * density).toInt()
                dots.addView(View(context).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
                }, LayoutParams(dot, dot).apply { setMargins(dot / 4, 0, dot / 4, 0) })
            }
        }
        return LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            tag = date
            setPadding(0, (2 * density).toInt(), 0, (4 * density).toInt())
            addView(number, LayoutParams(size, size))
            // The dot row has a fixed height, so days with and without dots line up.
            addView(dots, LayoutParams(LayoutParams.MATCH_PARENT, (6 * density).toInt()))
            setOnClickListener { select(date) }
        }
    }
}
