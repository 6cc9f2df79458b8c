/*
 * Builds the ordered list of rows for a home screen: a weekly event chart, an optional premium
 * promo, today's current and upcoming lessons and events, tomorrow's events and schedule, then six
 * more days. Every row is a HomeItem subclass with its own viewType and two comparison methods,
 * one saying whether two rows stand for the same entry and one whether its shown data is
 * unchanged, so an old and a new list can be matched row by row. buildItems appends rows in
 * display order and calls the private helpers, which filter events and lessons by date and by the
 * current time.
 */
package zalbevik.android.gradehelper.home

import android.app.Activity
import android.content.Context
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import premium.PremiumStatus
import settings.AppSettings
import app.timetable.LessonWithOccurrenceIdAndDate
import app.timetable.TimetableUtils
import app.livedata.WeekStart
import util.ext.capitalizeFirst
import app.livedata.toMinuteOfDay

/**
 * Holds no state; each buildItems call makes a fresh list from its arguments, the stored settings
 * and the current clock.
 */
object HomeOverview {

    // ===================== Item types ==========================

    abstract class HomeItem {
        /**
         * Each subclass returns a different constant from 0 to 9, and most areItemsTheSame
         * overrides compare it first, so rows of different kinds never count as the same entry.
         */
        abstract val viewType: Int
        /**
         * True when both rows stand for the same entry even if its data changed;
         * areContentsTheSame separately says whether that data is unchanged.
         */
        abstract fun areItemsTheSame(other: HomeItem): Boolean
        abstract fun areContentsTheSame(other: HomeItem): Boolean
    }

    class TitleItem(
        private val itemId: String,
        private val titleText: String?,
        private val subtitleText: String?,
        private val style: TitleStyle
    ) : HomeItem() {
        /**
         * Null texts read back as empty strings, so a null subtitle and an empty one compare equal
         * in areContentsTheSame.
         */
        val title: String get() = titleText ?: ""
        val subtitle: String get() = subtitleText ?: ""

        enum class TitleStyle { BIG, MEDIUM }

        override val viewType: Int = 3

        override fun areItemsTheSame(other: HomeItem): Boolean {
            // Identity rests only on itemId, such as "title-today" or "title-3", so a title keeps
            // its identity while its date text changes.
            return other.viewType == viewType && other is TitleItem && other.itemId == itemId
        }

        override fun areContentsTheSame(other: HomeItem): Boolean {
            return other is TitleItem
                    && other.title == title
                    && other.subtitle == subtitle
                    && other.style == style
        }
    }

    /**
     * collapsible is true for today's and tomorrow's agendas and false for the agendas of the
     * later days built in buildItems' loop.
     */
    class AgendaItem(
        val itemId: String,
        val title: String,
        val events: List<Event>,
        val collapsible: Boolean
    ) : HomeItem() {
        override val viewType: Int = 2

        override fun areItemsTheSame(other: HomeItem): Boolean {
            return other.viewType == viewType && other is AgendaItem && other.itemId == itemId
        }

        override fun areContentsTheSame(other: HomeItem): Boolean {
            // Events compare with List equality, which calls equals on each Event pair in order.
            return other is AgendaItem
                    && other.title == title
                    && other.events == events
                    && other.collapsible == collapsible
        }
    }

    class ScheduleItem(
        private val itemId: String,
        val title: String?,
        val date: LocalDate,
        val lessons: List<LessonWithOccurrenceIdAndDate>,
        val timeFormat: Timetable.DurationUnit
    ) : HomeItem() {
        override val viewType: Int = 1

        override fun areItemsTheSame(other: HomeItem): Boolean {
            return other.viewType == viewType && other is ScheduleItem && other.itemId == itemId
        }

        override fun areContentsTheSame(other: HomeItem): Boolean {
            return other is ScheduleItem
                    && other.title == title
                    && other.date == date
                    && other.lessons == lessons
                    && other.timeFormat == timeFormat
        }
    }

    /**
     * date takes part only in areContentsTheSame; identity rests on the occurrence id and the
     * lesson name.
     */
    class LessonItem(
        val lesson: LessonWithOccurrenceIdAndDate,
        private val date: LocalDate,
        val timeFormat: Timetable.DurationUnit
    ) : HomeItem() {

        override val viewType: Int = 8

        override fun areItemsTheSame(other: HomeItem): Boolean {
            // A safe cast stands in for a viewType check: if other is not a LessonItem, otherItem
            // is null and the comparison with the non-null occurrence id fails.
            val otherItem = other as? LessonItem
            return lesson.occurrenceId == otherItem?.lesson?.occurrenceId
                    && lesson.lesson.name == otherItem?.lesson?.lesson?.name
        }

        override fun areContentsTheSame(other: HomeItem): Boolean {
            return other is LessonItem
                    && other.lesson == lesson
                    && other.date == date
                    && other.timeFormat == timeFormat
        }
    }

    class LessonCardItem(
        context: Context,
        val lesson: LessonWithOccurrenceIdAndDate,
        private val date: LocalDate,
        locale: Locale
    ) : HomeItem() {
        private val lessonId: String = lesson.occurrenceId
        /**
         * The subtitle is formatted once at construction, which is why the constructor needs a
         * Context and locale; the other properties are getters that read lesson on every access.
         */
        val subtitle: String = TimetableUtils.formatLessonTime(context, lesson, lesson.timetableType, locale)
        val subject: Subject? get() = lesson.lesson.subject
        /**
         * Uses the subject's color when the lesson has a subject, and the lesson's own color
         * otherwise.
         */
        val color: Int? get() = subject.let { if (it != null) it.color else lesson.lesson.color }
        /**
         * Start and end are reported only for HOUR timetables, so for other types both sides are
         * null and these fields always compare equal.
         */
        val startHour: Long? get() = if (lesson.timetableType === Timetable.DurationUnit.HOUR) lesson.startMinutes else null
        val endHour: Long? get() = if (lesson.timetableType === Timetable.DurationUnit.HOUR) lesson.endMinutes else null

        override val viewType: Int = 4

        override fun areItemsTheSame(other: HomeItem): Boolean {
            return other.viewType == viewType && other is LessonCardItem
                    && other.lessonName == lessonName
                    && other.lessonId == lessonId
        }

        override fun areContentsTheSame(other: HomeItem): Boolean {
            return other is LessonCardItem
                    && other.title == title
                    && other.color == color
                    && other.room == room
                    && other.subtitle == subtitle
                    && other.startHour == startHour
                    && other.endHour == endHour
        }

        val lessonName: String? get() = lesson.lesson.name
        val title: String? get() = subject?.name ?: lesson.lesson.title
        val room: String? get() = lesson.lesson.room
    }

    /**
     * areItemsTheSame matches any other row with viewType 5, so a list holds one chart, and only
     * the array contents decide whether it changed.
     */
    class ChartItem(private val dataSet: FloatArray) : HomeItem() {
        override val viewType: Int = 5
        /**
         * Runs before the init block below, since Kotlin initializes in declaration order; an
         * empty array sums to 0, so the check still throws. Counts [1,0,2,0,0,0,0] give a total of
         * 3.
         */
        private val total: Int = dataSet.sum().toInt()

        override fun areItemsTheSame(other: HomeItem): Boolean {
            return other.viewType == viewType
        }

        override fun areContentsTheSame(other: HomeItem): Boolean {
            return other is ChartItem && dataSet.contentEquals(other.dataSet)
        }

        init {
            // countEventsPerDay always produces seven entries, so buildItems never reaches this
            // throw.
            if (dataSet.isEmpty()) throw UnsupportedOperationException("Empty array can't be reduced.")
        }

        fun getDataSet(): FloatArray {
            return dataSet
        }

        fun getTotal(): Int {
            return total
        }
    }

    /**
     * Padding rows are told apart by id strings such as "small-2" or "empty-1-2"; a null id
     * matches another null id.
     */
    class PaddingItem(
        private val itemId: String?,
        val paddingRes: Int
    ) : HomeItem() {

        override val viewType: Int = 7

        override fun areItemsTheSame(other: HomeItem): Boolean {
            return other.viewType == viewType && other is PaddingItem && other.itemId == itemId
        }

        override fun areContentsTheSame(other: HomeItem): Boolean {
            return other is PaddingItem
                    && other.paddingRes == paddingRes
        }
    }

    /**
     * This row, EmptyChartItem and PremiumPromoItem carry no data: identity is the viewType alone
     * and contents always compare equal, so each is added at most once per list.
     */
    private class TopSpacerItem : HomeItem() {
        override val viewType: Int = 0

        override fun areItemsTheSame(other: HomeItem): Boolean {
            return other.viewType == viewType
        }

        override fun areContentsTheSame(other: HomeItem): Boolean {
            return true
        }
    }

    private class EmptyChartItem : HomeItem() {
        override val viewType: Int = 6

        override fun areItemsTheSame(other: HomeItem): Boolean {
            return other.viewType == viewType
        }

        override fun areContentsTheSame(other: HomeItem): Boolean {
            return true
        }
    }

    private class PremiumPromoItem : HomeItem() {
        override val viewType: Int = 9

        override fun areItemsTheSame(other: HomeItem): Boolean {
            return other.viewType == viewType
        }

        override fun areContentsTheSame(other: HomeItem): Boolean {
            return true
        }
    }

    // ===================== Builder ==========================

    fun buildItems(
        context: Activity,
        events: List<Event>,
        lessons: List<Lesson>,
        timetable: Timetable?,
        holidays: List<Holiday>,
        hidePromo: Boolean,
        showTopSpacer: Boolean
    ): List<HomeItem> {
        // The chart slot, both day titles, today's agenda, tomorrow's agenda and tomorrow's
        // schedule are added on every call even when empty; the spacer, promo, lesson cards and
        // today's next-classes schedule depend on conditions.
        val prefs = AppSettings.getPreferences(context)

        val locale = MyApplication.getLocale(context)
        val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
        val dayFormatter = DateTimeFormatter.ofPattern("EEEE", locale)

        val startOfWeek = TimetableUtils.getStartOfWeek(context)
        val now = LocalDateTime.now()
        val today = LocalDate.now()
        val tomorrow = today.plusDays(1)

        val result = mutableListOf<HomeItem>()

        if (showTopSpacer) result.add(TopSpacerItem())

        val weekData = countEventsPerDay(events, today)
        // When every day from today on has zero events, EmptyChartItem takes the slot instead of a
        // chart of zeros.
        if (weekData.any { it > 0f }) result.add(ChartItem(weekData))
        else result.add(EmptyChartItem())

        val premiumEnabled = PremiumStatus.isPremium(context)
        val premiumPromoDismissed = prefs.getBoolean("pref_overview_premium_dismissed", false)

        // The promo appears only when the caller does not hide it, the user is not premium and the
        // dismissal preference is still false.
        if (!hidePromo && !premiumEnabled && !premiumPromoDismissed) result.add(PremiumPromoItem())

        // TODAY
        val todayTitle = context.getString(R.string.label_today)
        val todaySubTitle = dateFormatter.format(today)
        result.add(TitleItem("title-today", todayTitle, todaySubTitle, TitleItem.TitleStyle.BIG))

        // lessons in progress right now
        val currentAndUpcoming = currentLessons(lessons, now, timetable, holidays, startOfWeek)
        // currentLessons returns nothing unless the timetable uses HOUR, so period-based or
        // missing timetables get no lesson cards.
        val currentAndUpcomingItems = currentAndUpcoming.map {
            LessonCardItem(context, it, now.toLocalDate(), locale)
        }
        result.addAll(currentAndUpcomingItems)

        // Next classes and agenda events for today
        val upcoming = upcomingLessons(lessons, now, timetable, holidays, startOfWeek)
        // Added only when lessons remain: for PERIOD timetables that is every lesson today,
        // otherwise only those starting after the current minute.
        if (upcoming.isNotEmpty()) {
            val title = context.getString(R.string.home_title_next_classes)
            result.add(ScheduleItem(
                "schedule-today",
                title,
                now.toLocalDate(),
                upcoming,
                timetable?.durationUnit ?: Timetable.DurationUnit.default()
            ))
        }
        // Today's agenda row is added even when it has no events.
        result.add(AgendaItem(
            "agenda-today",
            context.getString(R.string.home_title_pending_events),
            eventsOnDate(events, today),
            true
        ))

        // TOMORROW
        val tomorrowTitle = context.getString(R.string.label_tomorrow)
        val tomorrowSubTitle = dateFormatter.format(tomorrow)
        result.add(TitleItem("title-tomorrow", tomorrowTitle, tomorrowSubTitle, TitleItem.TitleStyle.BIG))

        result.add(AgendaItem(
            "agenda-tomorrow",
            context.getString(R.string.home_title_pending_events),
            eventsOnDate(events, tomorrow),
            true
        ))

        // Tomorrow's schedule row is added even with no lessons, unlike today's next-classes row.
        val tomorrowLessons = lessonsOnDate(lessons, tomorrow, timetable, holidays, startOfWeek)

        result.add(ScheduleItem(
            "schedule-tomorrow",
            context.getString(R.string.home_schedule_title),
            tomorrow,
            tomorrowLessons,
            timetable?.durationUnit ?: Timetable.DurationUnit.default()
        ))

        // Next 6 days
        for (i in 1 until 7) {
            // i runs from 1 to 6, so dates run from two to seven days after today; with today a
            // Monday, that is Wednesday through the next Monday. Ids such as "title-$i" follow the
            // offset, not the date, so after midnight the same id shows a new day.
            val date = tomorrow.plusDays(i.toLong())
            val dayTitle = dayFormatter.format(date).capitalizeFirst()
            val daySubTitle = dateFormatter.format(date).capitalizeFirst()
            val dayEvents = eventsOnDate(events, date)
            val dayLessons = lessonsOnDate(lessons, date, timetable, holidays, startOfWeek)

            result.add(TitleItem("title-$i", dayTitle, daySubTitle, TitleItem.TitleStyle.BIG))

            // An empty day gets a single padding row; otherwise its lesson rows come first,
            // followed by either the day's agenda or a trailing padding when it has lessons only.
            if (dayEvents.isEmpty() && dayLessons.isEmpty()) {
                result.add(PaddingItem("small-$i", R.dimen.home_day_row_padding_empty))
            } else {
                result.addAll(dayLessons.map {
                    LessonItem(it, date, timetable?.durationUnit ?: Timetable.DurationUnit.default())
                })

                if (dayEvents.isNotEmpty()) {
                    // Padding separates lessons from the agenda only when both exist; a day with
                    // events only starts directly with its agenda.
                    if (dayLessons.isNotEmpty())
                        result.add(PaddingItem("empty-1-$i", R.dimen.home_day_row_padding))
                    result.add(AgendaItem(
                        "agenda-$i",
                        context.getString(R.string.home_title_pending_events),
                        dayEvents,
                        false
                    ))
                } else {
                    result.add(PaddingItem("empty-2-$i", R.dimen.home_day_row_padding_only_lessons))
                }
            }
        }

        return result
    }

    // ===================== Internal helpers ==========================

    private fun countEventsPerDay(events: List<Event>, startDate: LocalDate): FloatArray {
        // Index 0 is startDate and index 6 is six days later; two events today and one in three
        // days give [2,0,0,1,0,0,0]. Each day scans the whole event list.
        return (0L until 7L).map { offset ->
            events.count { startDate.plusDays(offset).isEqual(it.date) }.toFloat()
        }.toFloatArray()
    }

    private fun upcomingLessons(
        lessons: List<Lesson>,
        now: LocalDateTime,
        timetable: Timetable?,
        holidays: List<Holiday>,
        startOfWeek: WeekStart
    ): List<LessonWithOccurrenceIdAndDate> {
        // PERIOD lessons skip the time filter, so all of today's lessons count as upcoming. A null
        // timetable falls through, and lessonsOnDate then returns an empty list.
        if (timetable?.durationUnit == Timetable.DurationUnit.PERIOD) {
            return lessonsOnDate(lessons, now.toLocalDate(), timetable, holidays, startOfWeek)
        }

        val lessonsList = lessonsOnDate(lessons, now.toLocalDate(), timetable, holidays, startOfWeek).toMutableList()
        val hour = now.toMinuteOfDay().toLong()

        // drop lessons that have already started
        lessonsList.listIterator().apply {
            while (hasNext()) {
                val lesson = next()
                // A lesson with no start minute falls back to Long.MIN_VALUE, which is below any
                // minute of the day, so it is always dropped. A lesson starting in the current
                // minute has started: it shows as a current lesson card, not here.
                val start = lesson.startMinutes ?: Long.MIN_VALUE
                if (start <= hour) remove()
            }
        }

        return lessonsList.toList()
    }

    private fun currentLessons(
        lessons: List<Lesson>,
        now: LocalDateTime,
        timetable: Timetable?,
        holidays: List<Holiday>,
        startOfWeek: WeekStart
    ): List<LessonWithOccurrenceIdAndDate> {
        // Only HOUR timetables have current lessons; a null timetable also returns an empty list
        // here.
        if (timetable?.durationUnit != Timetable.DurationUnit.HOUR) return emptyList()

        val mutableLessons = lessonsOnDate(lessons, now.toLocalDate(), timetable, holidays, startOfWeek).toMutableList()
        val hour = now.toMinuteOfDay().toLong()

        // keep only lessons whose time range contains the current time
        mutableLessons.listIterator().also { mapIterator ->
            while (mapIterator.hasNext()) {
                val lesson = mapIterator.next()
                val start = lesson.startMinutes ?: Long.MIN_VALUE
                // Both ends are inclusive: a lesson from 600 to 660 stays at minutes 600 and 660
                // but not at 661. A missing start counts as already started and a missing end as
                // never ending. upcomingLessons drops exactly the lessons with start at or before
                // the current minute, so no lesson is both current and upcoming.
                if (start > hour || (lesson.endMinutes ?: Long.MAX_VALUE) < hour) mapIterator.remove()
            }
        }

        return mutableLessons.toList()
    }

    private fun eventsOnDate(events: List<Event>, date: LocalDate): List<Event> {
        // Keeps the events in their input order.
        return events.filter { date.isEqual(it.date) }
    }

    private fun lessonsOnDate(
        lessons: List<Lesson>,
        date: LocalDate,
        timetable: Timetable?,
        holidays: List<Holiday>,
        startOfWeek: WeekStart
    ): List<LessonWithOccurrenceIdAndDate> {
        // A null timetable yields no lessons for any date, which leaves every schedule and lesson
        // row empty.
        if (timetable == null) return emptyList()
        val forDate = TimetableUtils.getLessonsForDate(lessons, date, timetable, holidays, startOfWeek)
        // sortedWith is stable: compareBy puts lessons with a null startMinutes first, and lessons
        // with equal starts keep the order TimetableUtils returned them in.
        return forDate.sortedWith(compareBy<LessonWithOccurrenceIdAndDate> { it.startMinutes })
    }
}
