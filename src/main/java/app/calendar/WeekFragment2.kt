/*
 * Shows two linked pagers: a day pager and a week-selector pager, each 731 pages wide with
 * position 365 as the anchor, above a row of seven day labels. Day-pager positions are day offsets
 * from today, and week-selector positions are week offsets from referenceDate. Swiping either
 * pager writes a date into the activity-scoped LessonsViewModel. The selected-date LiveData then
 * moves both pagers into line, and dayLessons relabels the day row. onCreate must run before
 * onCreateView, because setupPagers needs the adapters and referenceDate built there.
 */
package app.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.databinding.FragmentWeek2Binding
import app.livedata.ThemeAttributes
import app.livedata.WeekStart
import app.timetable.TimetableUtils
import app.viewmodel.LessonsViewModel
import app.viewmodel.SubjectViewModelFactory2
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Holiday as SchoolHour
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import util.ext.animateText
import util.ext.isDarkMode

class WeekFragment2 : Fragment() {

    companion object {
        /**
         * Labels for these weekdays get the primary text colour, and Saturday and Sunday get the
         * secondary one.
         */
        private val SCHOOL_DAYS = listOf(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY
        ).toTypedArray()
        /**
         * Indexed by DayOfWeek.value - 1, so MONDAY (1) maps to index 0 and SUNDAY (7) to index 6.
         */
        private val DAY_LABEL_IDS = listOf(
            R.string.label_mon_short, R.string.label_tue_short,
            R.string.label_wed_short, R.string.label_thu_short,
            R.string.label_fri_short, R.string.label_sat_short,
            R.string.label_sun_short
        )
    }

    /**
     * Shared with other fragments of the same activity; the factory is only used if the model does
     * not exist yet.
     */
    private val viewModel: LessonsViewModel by activityViewModels(
        factoryProducer = { createViewModelFactory() }
    )

    /**
     * Hands every repository held by MyApplication to SubjectViewModelFactory2.
     */
    private fun createViewModelFactory(): ViewModelProvider.Factory {
        val application = requireActivity().application
        val app = activity?.application as MyApplication

        val subjectRepo = app.subjectRepository
        val timetableRepo = app.timetableRepository
        val collabRepo = app.collaborativeRepository
        val lessonRepo = app.lessonRepository
        val occurrenceRepo = app.lessonOccurrenceRepository
        val holidayRepo = app.holidayRepository

        return SubjectViewModelFactory2(
            application,
            subjectRepo,
            timetableRepo,
            collabRepo,
            lessonRepo,
            occurrenceRepo,
            holidayRepo
        )
    }

    /**
     * Observers are tied to viewLifecycleOwner, so they stop before onDestroyView nulls the
     * binding that their handlers dereference.
     */
    private fun observeViewModel() {
        viewModel.dayLessons.observe(viewLifecycleOwner) { this.onTimetableLoaded(it) }
        viewModel.getSelectedDateProperty().observe(viewLifecycleOwner) { this.onDateChanged(it) }
    }

    private var binding: FragmentWeek2Binding? = null
    /**
     * The first timetable emission sets labels directly, and later emissions animate changed
     * labels.
     */
    private var firstBind = true
    /**
     * Stays false until the first global layout, so earlier pager jumps happen without smooth
     * scrolling.
     */
    private var layoutReady = false

    /**
     * Start of the week containing today, shown at week-selector position 365.
     */
    private lateinit var referenceDate: LocalDate

    private lateinit var startOfWeek: WeekStart

    private lateinit var pagerAdapter: DayPagerAdapter
    private lateinit var pagerDaySelectorAdapter: WeekSelectorAdapter

    private fun onTimetableLoaded(data: Triple<Timetable?, List<SchoolHour>?, LocalDate?>) {
        val (timetable, hours, start) = data
        // Emissions without hours or a start date are ignored, but a null timetable still gives
        // plain day names.
        if (hours == null || start == null) return
        bindDayLabels(timetable, hours, start, !firstBind)
        firstBind = false
    }

    private fun onDateChanged(date: LocalDate) {
        val today = LocalDate.now()
        // Example: today Wed 10th and date Fri 12th give daysDelta 2 and day page 367.
        val daysDelta = java.time.temporal.ChronoUnit.DAYS.between(today, date)
        binding!!.pager.setCurrentItem(365 + daysDelta.toInt(), layoutReady)

        // Example with referenceDate Mon 8th: Fri 12th gives floor(4/7) = 0, so page 365; Sun 7th
        // gives floor(-1/7) = -1, so page 364. Integer division would wrongly give 0 for that
        // Sunday.
        val weekDelta = kotlin.math.floor(ChronoUnit.DAYS.between(referenceDate, date) / 7.0).toInt()
        binding!!.weekSelector.setCurrentItem(365 + weekDelta, layoutReady)
    }

    private fun bindDayLabels(
        timetable: Timetable?,
        hours: List<SchoolHour>,
        startDate: LocalDate,
        animated: Boolean = false
    ) {
        // The date advances one day per label view, so label text comes from the date rather than
        // from which view it lands in.
        var date = startDate
        forEachDayLabel { view: TextView ->
            var label: String
            // -1 means no rotation suffix; this happens for a null timetable or any non-SHIFT
            // type.
            val shiftIndex =
                if (timetable?.type == Timetable.Type.SHIFT) TimetableUtils.getShiftIndex(
                    date,
                    timetable,
                    hours
                ) else -1
            if (shiftIndex >= 0) {
                label = getString(DAY_LABEL_IDS[date.dayOfWeek.value - 1])
                // Example: a Monday with a rotation gives the Monday short label, " - ", then the
                // rotation label.
                label = String.format(
                    "%s - %s",
                    label,
                    TimetableUtils.formatRotationLabel(shiftIndex, requireContext())
                )
            } else {
                label = getString(DAY_LABEL_IDS[date.dayOfWeek.value - 1])
            }
            // Unchanged labels are left alone, so they are not animated again.
            if (view.text != label) {
                if (animated) {
                    view.animateText(label)
                } else {
                    view.text = label
                }
            }
            view.setTextColor(
                ThemeAttributes.resolveAttributeData(
                    requireContext(),
                    if (date.dayOfWeek in SCHOOL_DAYS) R.attr.colorTextPrimary else R.attr.colorTextSecondary
                )
            )
            date = date.plusDays(1)
        }
    }

    /**
     * Views are visited in fixed Monday-to-Sunday order, whatever the configured week start.
     */
    private fun forEachDayLabel(action: (TextView) -> Unit) {
        listOf(
            binding!!.dayLabelMon, binding!!.dayLabelTue,
            binding!!.dayLabelWed, binding!!.dayLabelThu,
            binding!!.dayLabelFri, binding!!.dayLabelSat,
            binding!!.dayLabelSun
        ).forEach { action(it) }
    }

    private fun markLayoutReady() {
        layoutReady = true
    }

    /**
     * Inverse of the week-selector mapping: position 366 gives referenceDate plus one week.
     */
    private fun weekStartFor(position: Int): LocalDate {
        return referenceDate.plusWeeks((position - 365).toLong())
    }

    private fun setupPagers() {
        binding!!.pager.adapter = pagerAdapter
        binding!!.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(page: Int) {
                super.onPageSelected(page)
                // Recomputed from LocalDate.now() at callback time, matching how DayPagerAdapter
                // builds its pages.
                val date = LocalDate.now().plusDays((page - 365).toLong())
                viewModel.setSelectedDate(date)
            }
        })

        binding!!.weekSelector.adapter = pagerDaySelectorAdapter
        binding!!.weekSelector.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The week selector reports the start date of the chosen week, not a single
                // selected day.
                viewModel.setDate(weekStartFor(position))
            }
        })

        // Gives the label row plain day names before any timetable data arrives.
        bindDayLabels(null, emptyList(), referenceDate)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = requireContext()
        startOfWeek = TimetableUtils.getStartOfWeek(context)
        val today = LocalDate.now()
        // For a Sunday week start, a Wednesday today yields the preceding Sunday, and a Sunday
        // today yields today itself.
        referenceDate = if (startOfWeek == WeekStart.SUNDAY) {
            val effectiveToday = if (today.dayOfWeek == DayOfWeek.MONDAY) today.minusDays(1) else today
            effectiveToday.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
        } else {
            // For a Monday week start, any day yields the Monday of its own week.
            today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        }

        // Adapters use childFragmentManager and this fragment's lifecycle, so their pages live
        // inside this fragment.
        pagerAdapter = DayPagerAdapter(childFragmentManager, lifecycle)

        pagerDaySelectorAdapter = WeekSelectorAdapter(childFragmentManager, lifecycle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The binding exists only between here and onDestroyView; the !! accesses elsewhere rely
        // on that.
        binding = FragmentWeek2Binding.inflate(inflater, container, false)
        val v = binding!!.root

        // The background view is optional in the layout; dark mode uses the SURFACE_1 tone and
        // light mode SURFACE_0.
        binding!!.background?.setBackgroundColor(
            if (v.context.isDarkMode())
                SurfaceColors.SURFACE_1.getColor(v.context)
            else
                SurfaceColors.SURFACE_0.getColor(v.context)
        )

        setupPagers()

        observeViewModel()
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops view references so the destroyed view hierarchy can be collected.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener sets layoutReady on the first layout and then removes itself.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                markLayoutReady()
            }
        })
    }

    // Position 365 is today; the pager spans one year in each direction.
    private inner class DayPagerAdapter(fm: FragmentManager, lifecycle: Lifecycle) :
        FragmentStateAdapter(fm, lifecycle) {
        /**
         * 731 pages: 365 days before today, today, and 365 days after, so position 0 is today
         * minus 365 days.
         */
        override fun getItemCount(): Int = 731

        override fun createFragment(position: Int): Fragment {
            // Each page is dated when it is created, relative to that moment's today.
            val date = LocalDate.now().plusDays((position - 365).toLong())
            return TimetableDayFragment.newInstance(date)
        }
    }

    // Position 365 is the week starting at referenceDate.
    private inner class WeekSelectorAdapter(fm: FragmentManager, lifecycle: Lifecycle) :
        FragmentStateAdapter(fm, lifecycle) {
        /**
         * 731 weeks: 365 weeks either side of referenceDate.
         */
        override fun getItemCount(): Int = 731

        override fun createFragment(position: Int): Fragment {
            // Example: position 364 gives the week one week before referenceDate.
            val date = referenceDate.plusWeeks((position - 365).toLong())
            return WeekFragment.newInstance(date)
        }
    }
}
