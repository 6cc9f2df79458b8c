/*
 * Shows seven consecutive days from a start date passed as a fragment argument, and lets the user
 * pick one as the selected date held in an activity-scoped LessonsViewModel. onCreate parses the
 * argument. onCreateView then writes the day numbers and click listeners once and starts observing
 * the selected date. A click only writes to the view model, and the observer restyles all seven
 * cells. Both passes walk the cells in forEachCell's fixed order and advance the date by one day
 * per cell.
 */
package app.calendar

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.databinding.FragmentWeekBinding
import app.livedata.ThemeAttributes.resolveAttributeData
import app.viewmodel.LessonsViewModel
import app.viewmodel.SubjectViewModelFactory2
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class WeekFragment : Fragment() {

    companion object {
        /**
         * Monday to Friday get the primary text colour, and weekend days get the secondary colour
         * unless they are today.
         */
        private val WORKDAYS = arrayOf(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY
        )

        fun newInstance(startDate: LocalDate): WeekFragment {
            val fragment = WeekFragment()
            // The date is stored as LocalDate.toString text, which LocalDate.parse in onCreate
            // reads back.
            fragment.arguments = bundleOf(
                "start_date" to startDate.toString()
            )
            return fragment
        }
    }

    /**
     * This is captured once when the fragment is built, so the today highlight stays on the same
     * day if the fragment outlives midnight.
     */
    private val today = LocalDate.now()
    private var binding: FragmentWeekBinding? = null
    private var startDate: LocalDate? = null

    /**
     * The factory runs only if the activity has no LessonsViewModel yet; otherwise this fragment
     * shares the existing instance.
     */
    private val viewModel by activityViewModels<LessonsViewModel> {
        val app = activity?.application as MyApplication
        SubjectViewModelFactory2(
            requireActivity().application,
            app.subjectRepository,
            app.timetableRepository,
            app.collaborativeRepository,
            app.lessonRepository,
            app.lessonOccurrenceRepository,
            app.holidayRepository
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dateStr = arguments?.getString("start_date")
        // A missing or unparsable argument leaves startDate null, so both binding passes start
        // from the current date.
        startDate = dateStr?.let {
            try { LocalDate.parse(it) } catch (e: Exception) { null }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentWeekBinding.inflate(inflater, container, false)
        // Cells are filled before observing, so the first styling pass, run when LiveData delivers
        // its current value, finds them ready.
        bindDays()
        observeDates()
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // getBinding throws from here until the next onCreateView.
        binding = null
    }

    private fun bindDays() {
        val formatter = DateTimeFormatter.ofPattern("d", MyApplication.getLocale(requireContext()))
        // Pattern d gives the unpadded day of month, so starting on day 29 of a 30-day month
        // labels the cells 29, 30, 1, 2, 3, 4, 5.
        var date = startDate ?: LocalDate.now()

        forEachCell { text, background ->
            bindDayText(date, formatter, text, background)
            date = date.plusDays(1)
        }
    }

    /**
     * Each call gets its own date value, so each listener keeps its cell's date while the caller's
     * var keeps advancing.
     */
    private fun bindDayText(date: LocalDate, formatter: DateTimeFormatter, text: TextView, background: View) {
        text.setOnClickListener { onDayClicked(date) }
        text.text = formatter.format(date)
    }

    private fun onDayClicked(date: LocalDate) {
        viewModel.setSelectedDate(date)
    }

    private fun observeDates() {
        viewModel.getSelectedDateProperty().observe(viewLifecycleOwner) { selectedDate ->
            bindWeekRow(selectedDate)
        }
    }

    private fun bindWeekRow(selectedDate: LocalDate) {
        var date = startDate ?: LocalDate.now()
        forEachCell { text, background ->
            styleDayView(date, selectedDate, text, background)
            date = date.plusDays(1)
        }
    }

    private fun styleDayView(
        date: LocalDate,
        selectedDate: LocalDate,
        text: TextView,
        background: View
    ) {
        val isSelected = date.isEqual(selectedDate)
        val isToday = date.isEqual(today)
        val isNightMode = resources.configuration.uiMode.and(android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES

        // A selected cell uses textPrimaryNight in day mode and textPrimary in night mode, and
        // other cells switch to colorPrimary when they are today.
        val textColor = when {
            isSelected -> ContextCompat.getColor(
                requireContext(),
                if (isNightMode) R.color.textPrimary else R.color.textPrimaryNight
            )
            date.dayOfWeek in WORKDAYS -> resolveAttributeData(
                requireContext(),
                if (isToday) R.attr.colorPrimary else R.attr.colorTextPrimary
            )
            else -> resolveAttributeData(
                requireContext(),
                if (isToday) R.attr.colorPrimary else R.attr.colorTextSecondary
            )
        }
        text.setTextColor(textColor)

        background.background = createSelectionBackground(isSelected, isToday)
        // INVISIBLE hides the circle of unselected days but keeps the view's space in the layout.
        background.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
    }

    private fun createSelectionBackground(isSelected: Boolean, isToday: Boolean): Drawable {
        val shape = ShapeDrawable(OvalShape()).apply {
            // Unselected days get a transparent oval, and a selected day is filled with
            // colorPrimary if it is today, otherwise colorTextPrimary.
            paint.color = if (!isSelected) {
                Color.TRANSPARENT
            } else if (isToday) {
                resolveAttributeData(requireContext(), R.attr.colorPrimary)
            } else {
                resolveAttributeData(requireContext(), R.attr.colorTextPrimary)
            }
        }
        val rippleColor = ColorStateList.valueOf(
            resolveAttributeData(requireContext(), R.attr.colorControlHighlight)
        )
        // A new drawable is built on every restyle, so the oval's colour always matches the
        // current selection.
        return RippleDrawable(rippleColor, shape, null)
    }

    // Visits the seven day cells in order, passing each day number and its background
    private fun forEachCell(action: (TextView, View) -> Unit) {
        getBinding().run {
            listOf(
                dayNumber1 to dayBackground1,
                dayNumber2 to dayBackground2,
                dayNumber3 to dayBackground3,
                dayNumber4 to dayBackground4,
                dayNumber5 to dayBackground5,
                dayNumber6 to dayBackground6,
                dayNumber7 to dayBackground7
            ).forEach { (text, background) ->
                action(text, background)
            }
        }
    }

    private fun getBinding(): FragmentWeekBinding = binding!!
}
