/*
 * Draws one week strip of seven day-name and day-of-month labels for a pager page, offset by the
 * "position" argument in weeks. The view model comes from the activity's store, so every page and
 * the host read and write the same dates. One observer on dateData sets the labels, greys out
 * earlier days and attaches click listeners. A second observer, on dateData combined with today,
 * draws the selection circle and the past or future text colours. A tap writes the chosen date
 * back to the shared view model.
 */
package agenda

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModelProvider
import com.tbuonomo.viewpagerdotsindicator.setBackgroundCompat
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import app.livedata.LiveDataCombiner
import app.livedata.WeekStart
import app.livedata.resolveAttributeData
import app.timetable.TimetableUtils
import utils.ConsumableEvent
import util.ext.StringUtils
import util.ext.ViewUtils
import app.viewmodel.AgendaViewModel
import app.viewmodel.EventViewModelFactory
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Keeps the latest values of both sources together, so the selection can be redrawn when either
 * one changes.
 */
private data class CombinedTodayAndSelectedDate(
    val today: LocalDate?,
    val selectedDate: LocalDate?,
)

class WeekPagerFragment : Fragment() {

    /**
     * Using the activity's store and creation extras makes every page share one AgendaViewModel
     * instance with the host.
     */
    private val viewModel: AgendaViewModel by createViewModelLazy(
        viewModelClass = AgendaViewModel::class,
        storeProducer = {
            requireActivity().viewModelStore
        },
        extrasProducer = {
            requireActivity().defaultViewModelCreationExtras
        },
        factoryProducer = { createViewModelFactory(this) }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView = inflater.inflate(
            R.layout.fragment_agenda_week_pager_item, container, false
        )

        // The seven labels are listed in display order, so a list index is the day's offset from
        // the week's first date.
        val dayOfWeekViews = listOf(
            rootView.findViewById<TextView>(R.id.dayOfWeek1),
            rootView.findViewById<TextView>(R.id.dayOfWeek2),
            rootView.findViewById<TextView>(R.id.dayOfWeek3),
            rootView.findViewById<TextView>(R.id.dayOfWeek4),
            rootView.findViewById<TextView>(R.id.dayOfWeek5),
            rootView.findViewById<TextView>(R.id.dayOfWeek6),
            rootView.findViewById<TextView>(R.id.dayOfWeek7)
        )

        val dayOfMonthViews = listOf(
            rootView.findViewById<TextView>(R.id.dayOfMonth1),
            rootView.findViewById<TextView>(R.id.dayOfMonth2),
            rootView.findViewById<TextView>(R.id.dayOfMonth3),
            rootView.findViewById<TextView>(R.id.dayOfMonth4),
            rootView.findViewById<TextView>(R.id.dayOfMonth5),
            rootView.findViewById<TextView>(R.id.dayOfMonth6),
            rootView.findViewById<TextView>(R.id.dayOfMonth7)
        )

        // Without arguments the page shows offset 0, which is the week containing the reference
        // date.
        val position = arguments?.getInt("position") ?: 0

        // The week start is read once, when the view is created, so a change to it only shows
        // after the view is recreated.
        val startOfWeek = TimetableUtils.getStartOfWeek(inflater.context)
        // Both observers are bound to viewLifecycleOwner, so they stop when this page's view is
        // destroyed, even though the view model lives on.
        viewModel.dateData.observe(viewLifecycleOwner, onDateChanged@{ selectedDate ->
            updateWeekLabels(position, startOfWeek, dayOfWeekViews, dayOfMonthViews, this, selectedDate)
        })

        // The combiner hands over the selected date first, and the constructor takes today first,
        // so the arguments are swapped here.
        LiveDataCombiner.combineTwo(viewModel.dateData, viewModel.today) { selectedDate, today ->
            CombinedTodayAndSelectedDate(
                today, selectedDate
            )
        }.observe(viewLifecycleOwner, onDateChanged@{ data ->
            updateDaySelection(position, startOfWeek, dayOfMonthViews, data)
        })

        return rootView
    }

    companion object {
        /**
         * The five-letter pattern gives the narrow day name, often one letter, and its first
         * character is then capitalised.
         */
        private val DAY_NAME_FORMAT = DateTimeFormatter.ofPattern("EEEEE")

        private fun updateWeekLabels(
            position: Int,
            startOfWeek: WeekStart,
            dayOfWeekViews: List<TextView>,
            dayOfMonthViews: List<TextView>,
            fragment: WeekPagerFragment,
            selectedDate: LocalDate?
        ) {
            if (selectedDate == null) return
            // Shifts the selected date by whole weeks and lets startOfWeek's adjuster move it to
            // that week's first day. For example, at position 2 the selected date moves forward 14
            // days before it is adjusted.
            val weekFirstDate = selectedDate.plusWeeks(position.toLong())
                .with(startOfWeek.firstDayOfWeekAdjuster())

            for (index in dayOfWeekViews.indices) {
                val dayDate = weekFirstDate.plusDays(index.toLong())

                dayOfWeekViews.getOrNull(index)?.let { textView ->
                    textView.text = StringUtils.capitalizeFirst(DAY_NAME_FORMAT.format(dayDate))

                    // Days before the selected date are drawn in the secondary text colour.
                    if (dayDate.isBefore(selectedDate)) {
                        textView.setTextColor(textView.context.resolveAttributeData(R.attr.colorTextSecondary))
                    }
                }

                dayOfMonthViews.getOrNull(index)?.let { textView ->
                    textView.text = String.format(Locale.getDefault(), "%d", dayDate.dayOfMonth)

                    if (dayDate.isBefore(selectedDate)) {
                        textView.setTextColor(textView.context.resolveAttributeData(R.attr.colorTextSecondary))
                    } else {
                        // Only days from the selected date onward get a click listener.
                        textView.setOnClickListener {
                            onDayClicked(fragment, dayDate, it)
                        }
                    }
                }
            }
        }

        private fun onDayClicked(fragment: WeekPagerFragment, date: LocalDate, view: View) {
            // The view model belongs to the activity, so this write reaches the other pages and
            // the host.
            fragment.viewModel.selectedDate.value = ConsumableEvent(date)
        }

        private fun updateDaySelection(
            position: Int,
            startOfWeek: WeekStart,
            dayOfMonthViews: List<TextView>,
            data: CombinedTodayAndSelectedDate,
        ) {
            // Until today is known, nothing is drawn. The week here is anchored on today, not on
            // the selected date.
            val today = data.today ?: return
            val selectedDate = data.selectedDate
            val weekFirstDate = today.plusWeeks(position.toLong())
                .with(startOfWeek.firstDayOfWeekAdjuster())

            for ((monthIndex, textView) in dayOfMonthViews.withIndex()) {
                val dayDate = weekFirstDate.plusDays(monthIndex.toLong())

                // The selected day is shown as a primary-coloured circle with on-primary text.
                if (dayDate.isEqual(selectedDate)) {
                    textView.setTextColor(textView.context.resolveAttributeData(R.attr.colorOnPrimary))
                    textView.setBackgroundResource(R.drawable.ic_circle)
                    ViewUtils.setBackgroundTint(textView, textView.context.resolveAttributeData(R.attr.colorPrimary))
                } else {
                    // Clearing the background removes the circle from a day that was selected
                    // before the selection moved.
                    textView.setBackgroundCompat(null)

                    // Unselected days are coloured relative to today: earlier days use the
                    // secondary colour and the rest use the primary text colour.
                    if (dayDate.isBefore(today)) {
                        textView.setTextColor(textView.context.resolveAttributeData(R.attr.colorTextSecondary))
                    } else {
                        textView.setTextColor(textView.context.resolveAttributeData(R.attr.colorTextPrimary))
                    }
                }
            }
        }

        private fun createViewModelFactory(fragment: WeekPagerFragment): ViewModelProvider.Factory {
            val application = fragment.requireActivity().application

            // The cast requires the application object to be MyApplication, which supplies the
            // event repository for the factory.
            val eventRepository = fragment.activity?.application
                .let { it as MyApplication }
                .eventRepository

            return EventViewModelFactory(application, eventRepository)
        }
    }
}
