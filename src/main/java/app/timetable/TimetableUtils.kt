/*
 * Turns timetable data into display strings and works out which lessons fall on a given date.
 * getLessonsForDate is the main path: it drops dates outside the timetable or inside an active
 * holiday, then derives the date's week index through computeWeekIndex and its shift index through
 * computeShiftIndex. It then matches each lesson's one-off, patterned and regular occurrences and
 * sorts them with LessonTimeComparator. The week and shift computations both count from an anchor
 * date while leaving holiday time out, and findDateForWeek searches forward by calling
 * computeWeekIndex week by week. The object keeps no state; preferences are read on every call.
 */
package app.timetable

import android.content.Context
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.RecurringPattern
import zalbevik.android.gradehelper.realm.RecurringPattern.Frequency
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.realm.Timetable.DurationUnit
import zalbevik.android.gradehelper.realm.Timetable.Type as TimetableType
import zalbevik.android.gradehelper.utilities.MyApplication
import dates.toKey
import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.floor
import settings.AppSettings
import app.livedata.OrdinalFormatter
import app.livedata.TimeFormatter
import app.livedata.WeekStart

object TimetableUtils {
    
    /**
     * Format duration in minutes to a readable string
     */
    fun formatDuration(context: Context, startMinutes: Long, endMinutes: Long, locale: Locale): String? {
        // The span is taken between the two minute counts, so the order of the arguments matters:
        // an end before the start gives a negative span.
        val minutes = endMinutes - startMinutes
        
        if (minutes < 0) return null
        // Under an hour only the minutes are shown, for example 45 becomes 45 followed by the
        // short minutes suffix.
        if (minutes < 60) {
            return String.format(
                locale,
                "%d%s",
                minutes,
                context.getString(R.string.format_duration_minutes_short)
            )
        }
        
        val minutesDiff = minutes % 60
        // For a non-negative span this equals integer division. For example, 135 minutes gives 2
        // hours with 15 left over, formatted as 2 plus the hours suffix, then 15 plus the minutes
        // suffix.
        val hoursDiff = floor((minutes.toFloat()/60.toFloat()).toDouble()).toLong()
        return String.format(
            locale,
            "%d%s %d%s",
            hoursDiff,
            context.getString(R.string.format_duration_hours_short),
            minutesDiff,
            context.getString(R.string.format_duration_minutes_short)
        )
    }

    /**
     * Format a rotation index label based on the user's preferred rotation-schedule setting.
     * Returns a one-based label by default ("1","2",...) or "A","B",... when the user
     * selects the lettered schedule in settings.
     */
    fun formatRotationLabel(index: Int, context: Context): String {
        // A missing preference value falls back to "numbered", so any unknown setting ends in the
        // one-based branch.
        val pref = AppSettings.getPreferences(context).getString("timetable_rotation_schedule", "numbered")
        return when (AppSettings.RotationSchedule.fromValue(pref ?: "numbered")) {
            AppSettings.RotationSchedule.LETTERED -> toLetters(index)
            else -> (index + 1).toString()
        }
    }

    fun formatWeekLabel(context: Context, index: Int, weekCount: Int, short: Boolean = false): String {
        val resId =
            if (short) R.string.timetable_week_format_short else R.string.timetable_week_format
        // The index wraps by weekCount before becoming one-based. For example, index 3 with 2
        // weeks shows "2".
        return context.getString(resId, (index % weekCount + 1).toString())
    }

    fun formatTimeSlot(
        context: Context,
        startMinutes: Long?,
        period: Int?,
        timeFormat: DurationUnit,
        locale: Locale
    ): String {
        return when (timeFormat) {
            // An hour slot with no start, or a period slot with no period, yields an empty string
            // rather than a placeholder.
            DurationUnit.HOUR -> startMinutes?.let { TimeFormatter.format(context, locale, it.toInt()) } ?: ""
            DurationUnit.PERIOD -> {
                val slot = period?.let { OrdinalFormatter.format(it, locale) } ?: return ""
                val text = context.getString(R.string.home_classes_period_format)
                String.format(text, slot)
            }
        }
    }

    fun formatOccurrenceTime(context: Context, occurrence: LessonOccurrence, timeFormat: DurationUnit, locale: Locale): String {
        return formatTimeRange(context,
            startMinutes = occurrence.startMinutes,
            endMinutes = occurrence.endMinutes,
            startPeriod = occurrence.startPeriod,
            endPeriod = occurrence.endPeriod,
            timeFormat = timeFormat,
            locale = locale)
    }

    fun formatLessonTime(context: Context, lesson: LessonWithOccurrenceIdAndDate, timeFormat: DurationUnit, locale: Locale): String {
        return formatTimeRange(context,
            startMinutes = lesson.startMinutes,
            endMinutes = lesson.endMinutes,
            startPeriod = lesson.startPeriod,
            endPeriod = lesson.endPeriod,
            timeFormat = timeFormat,
            locale = locale)
    }

    fun formatTimeRange(
        context: Context,
        startMinutes: Long? = null,
        endMinutes: Long? = null,
        startPeriod: Int? = null,
        endPeriod: Int? = null,
        timeFormat: DurationUnit,
        locale: Locale,
        short: Boolean = false
    ): String {
        // Both branches produce a nullable pair of start and end text, so the checks below apply
        // the same way to hours and periods.
        val timeRange = when (timeFormat) {
            DurationUnit.HOUR -> {
                val from = startMinutes?.toInt()?.let {
                    TimeFormatter.format(context, locale, it)
                }
                val to = endMinutes?.toInt()?.let {
                    TimeFormatter.format(context, locale, it)
                }
                    
                from to to
            }
            DurationUnit.PERIOD -> {
                val from = startPeriod?.let{
                    OrdinalFormatter.format(it, locale)
                }
                val to = endPeriod?.let{
                    OrdinalFormatter.format(it, locale)
                }
                
                from to to
            }
        }

        // A missing start shows the "not set" text even when an end exists.
        if (timeRange.first.isNullOrBlank()) {
            return context.getString(R.string.term_date_not_set)
        }
        // With only a start known, that text is returned alone; for periods it is not wrapped in
        // the period format.
        if (timeRange.second.isNullOrBlank()) {
            return timeRange.first ?: ""
        }
        
        val (from, to) = timeRange
        // The separator is surrounded by spaces in both modes, for example "9:00 - 10:00" when
        // short.
        val timeRangeSeparator = if(short) "-" else " ➔ "
        
        return when (timeFormat) {
            DurationUnit.HOUR -> "$from $timeRangeSeparator $to"
            DurationUnit.PERIOD -> {
                val rangeFormat = context.getString(R.string.home_classes_period_format)
                // A lesson that starts and ends in the same period shows one ordinal instead of a
                // range.
                val range = if(from != to) "$from $timeRangeSeparator $to"
                            else from ?: ""
                
                String.format(rangeFormat, range)
            }
        }
    }
    
    /**
     * Returns the first week start, on or after the week of now, whose week index equals
     * targetWeekIndex. Holiday weeks score -1 and are passed over, so the search continues past
     * them.
     */
    fun findDateForWeek(
        now: LocalDate,
        targetWeekIndex: Int,
        startWeekDate: LocalDate,
        startWeekIndex: Int,
        weekCount: Int,
        startOfWeek: WeekStart,
        holidays: List<Holiday>
    ): LocalDate? {
        // 520 weeks is roughly ten years; when no week in that span matches, the function returns
        // null.
        val maxLookAheadWeeks = 520L

        var offset = 0L

        while (offset < maxLookAheadWeeks) {
            // Near the end of the supported date range, plusWeeks overflows; LocalDate.MAX is used
            // instead, so every later offset tests the same date.
            val candidate = try {
                now.plusWeeks(offset)
            } catch (_: DateTimeException) {
                LocalDate.MAX
            }

            val index = computeWeekIndex(
                query = candidate,
                startWeekDate = startWeekDate,
                startWeekIndex = startWeekIndex,
                weekCount = weekCount,
                startOfWeek = startOfWeek,
                holidays = holidays
            )
            
            // The matching date is moved to its week's first day with the adjuster from
            // startOfWeek, so callers get the week's start rather than the day of now.
            if (index == targetWeekIndex) {
                return candidate.with(startOfWeek.firstDayOfWeekAdjuster())
            }

            offset += 1
        }

        return null
    }

    fun getStartOfWeek(context: Context): WeekStart {
        // Setting 1 forces Monday and 2 forces Sunday; 0 and any other value follow the app
        // locale.
        val pref = AppSettings.getPreferences(context).getInt("calendar_start_of_week", 0)
        return when (pref) {
            1 -> WeekStart.MONDAY
            2 -> WeekStart.SUNDAY
            else -> WeekStart.fromLocale(MyApplication.getLocale(context))
        }
    }

    fun getShiftIndex(
        query: LocalDate,
        timetable: Timetable,
        holidays: List<Holiday>
    ): Int = computeShiftIndex(
        query = query,
        daysOfWeek = timetable.weekdays.toSet(),
        startDay = timetable.startDay,
        shiftCount = timetable.shiftCount,
        holidays = holidays
    )

    /**
     * Counts scheduled, non-holiday days between the first working day on or after startDay and
     * query, then wraps the count into the range [0, shiftCount). Returns -1 when query is not a
     * scheduled weekday or lies inside an active holiday. Days of week use ISO values, 1 for
     * Monday through 7 for Sunday.
     */
    fun computeShiftIndex(
        query: LocalDate,
        daysOfWeek: Set<Int>,
        startDay: LocalDate,
        shiftCount: Int,
        holidays: List<Holiday>,
    ): Int {
        if (daysOfWeek.contains(query.dayOfWeek.value).not()) return -1

        var holidaysFiltered: List<Holiday> = holidays.filter{
            it.isActive
        }

        if (holidaysFiltered.isNotEmpty()) {
            for (h in holidaysFiltered) {
                if (query >= h.startDate && query <= h.endDate) return -1 //Date is on holiday
            }
        }

        // The anchor is the first scheduled weekday on or after startDay; it counts as shift 0.
        var currentDate: LocalDate = advanceToNextDay(startDay, daysOfWeek)

        fun isWithinHoliday(it: Holiday): Boolean {
            return currentDate >= it.startDate && currentDate <= it.endDate
        }

        var overlappingHolidays = holidaysFiltered.filter(::isWithinHoliday)
        // When the anchor falls in a holiday, it jumps past the latest end among the holidays
        // covering it, then repeats. This lets holidays that chain or overlap be skipped in one
        // pass each.
        while (overlappingHolidays.isNotEmpty()) {
            val maxEnd =
                overlappingHolidays.maxOf { it.endDate }
            currentDate = advanceToNextDay(maxEnd.plusDays(1), daysOfWeek)

            overlappingHolidays = holidaysFiltered.filter(::isWithinHoliday)
        }

        // The weekday value and the epoch day are stepped together, so the scheduled-weekday check
        // needs no date object per step.
        var iteratorCurrentDeltaDay = currentDate.dayOfWeek.value
        var iterPreviousDaysCount = java.time.temporal.ChronoUnit.DAYS.between(currentDate, query)
        var iterPreviousDays = currentDate.toEpochDay()
        var shiftsDelta = 0

        // The loop walks one day at a time toward query, counting days forward and subtracting
        // backward. Only scheduled days outside active holidays change shiftsDelta, so a query
        // three weeks away costs about 21 iterations.
        while (iterPreviousDaysCount != 0L) {
            if (iterPreviousDaysCount > 0) {
                iterPreviousDaysCount--
                iterPreviousDays++

                val newDay = iteratorCurrentDeltaDay + 1
                // This wraps 7 around to 1 when stepping forward past Sunday.
                iteratorCurrentDeltaDay = if(newDay > 7) iteratorCurrentDeltaDay - 6 else newDay
                if(!daysOfWeek.contains(iteratorCurrentDeltaDay) || isOnHoliday(iterPreviousDays, holidaysFiltered)) 
                    continue
                
                shiftsDelta++
            }
            else {
                iterPreviousDaysCount++
                iterPreviousDays--

                val newDay = iteratorCurrentDeltaDay - 1
                // This wraps 1 around to 7 when stepping back past Monday.
                iteratorCurrentDeltaDay = if(newDay < 1) iteratorCurrentDeltaDay + 6 else newDay
                if(!daysOfWeek.contains(iteratorCurrentDeltaDay) || isOnHoliday(iterPreviousDays, holidaysFiltered))
                    continue

                shiftsDelta--
            }
        }

        // The modulo result can be negative for dates before the anchor, so shiftCount is added
        // first. For example, 3 shifts with Mon–Fri scheduled and a Monday anchor: the next Monday
        // has delta 5, giving 2; the Friday before has delta -1, giving (3 + -1) % 3 = 2.
        return (shiftCount + (shiftsDelta % shiftCount)) % shiftCount
    }

    /**
     * Compares an epoch day against each holiday, with both ends of the holiday included.
     */
    private fun isOnHoliday(
        iterPreviousDays: Long,
        holidays: List<Holiday>
    ): Boolean {
        if(holidays.isEmpty()) {
            return false
        }
        for (h in holidays) {
            if (iterPreviousDays >= h.startDate.toEpochDay() && iterPreviousDays <= h.endDate.toEpochDay()) {
                return true
            }
        }
        return false
    }
    
    /**
     * Moves at most 7 days forward to the first day whose weekday is in daysOfWeek. If none is
     * found in 7 steps, the date 7 days later is returned.
     */
    private fun advanceToNextDay(start: LocalDate, daysOfWeek: Set<Int>): LocalDate {
        var currentDate = start
        var daysAdvanced = 0
        while (!daysOfWeek.contains(currentDate.dayOfWeek.value) && daysAdvanced < 7) {
            currentDate = currentDate.plusDays(1)
            daysAdvanced++
        }
        return currentDate
    }

    /** Returns the week index of [timetable] at [query]. */
    fun getWeekIndex(
        query: LocalDate,
        timetable: Timetable,
        startOfWeek: WeekStart,
        holidays: List<Holiday>
    ): Int =
        computeWeekIndex(
            query = query,
            startWeekDate = timetable.startWeekDate,
            startWeekIndex = timetable.startWeekIndex,
            weekCount = timetable.weekCount,
            startOfWeek = startOfWeek,
            holidays = holidays
        )

    /**
     * Computes the week index for [query] given the timetable's [startWeekDate] anchor and [startWeekIndex].
     * Weeks whose weekdays all fall within an active holiday are skipped and not counted.
     * The returned index is in `[0, weekCount)` using modulo semantics, or -1 for a holiday week
     * or invalid arguments.
     */
    fun computeWeekIndex(
        query: LocalDate,
        startWeekDate: LocalDate,
        startWeekIndex: Int,
        weekCount: Int,
        startOfWeek: WeekStart,
        holidays: List<Holiday>
    ): Int {
        // Negative startWeekIndex or non-positive weekCount are raised here so that they share the
        // catch below and return -1.
        try {
            if (startWeekIndex < 0) throw DateTimeException("Invalid start of week: $startWeekIndex")
            if (weekCount <= 0) throw DateTimeException("Invalid number of weeks: $weekCount")
            
            // Normalize all dates to the start of their week so that comparisons
            // operate on whole weeks rather than arbitrary week-days.
            val norm = TemporalAdjusters.previousOrSame(startOfWeek.firstDayOfWeek)

            // Finds the Monday-to-Friday dates on or after d. With a Sunday week start, d is the
            // Sunday and these are the five days that follow it.
            fun weekdaysOfWeek(d: LocalDate): List<LocalDate> {
                return listOf(d.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)),
                                d.with(TemporalAdjusters.nextOrSame(DayOfWeek.TUESDAY)),
                                d.with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY)),
                                d.with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY)),
                                d.with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY)))
            }
            // Collect all holiday week-start dates, skipping duplicates via the set.
            val processedHolidays = holidays.filter{it.isActive}
            val holidayWeeks: MutableSet<LocalDate> = mutableSetOf()

            for (h in processedHolidays) {
                
                val hStart = h.startDate.with(norm)
                val hEnd = h.endDate.with(norm)

                val hWeekdays = mutableListOf<LocalDate>()
                var currentDay = hStart

                // Each week touched by the holiday is tested, stepping by 7 days from its
                // normalized start. A week counts only when all five weekdays fall inside this one
                // holiday, so a weekday-only holiday of Mon–Fri qualifies but Tue–Fri does not.
                while (currentDay <= hEnd){
                    val weekdays = weekdaysOfWeek(currentDay)
                    
                    val full = weekdays.all {it >= h.startDate && it <= h.endDate};
                    if(full) { //If full, then add the week, otherwise ignore
                        hWeekdays.add(currentDay)
                    }
                    
                    currentDay = currentDay.plusDays(7)
                }

                holidayWeeks.addAll(hWeekdays);
            }

            // baseWeekStart is the anchor week of the cycle, normalized to the configured first
            // day of the week.
            val baseWeekStart = startWeekDate.with(norm)

            // toPrevious steps forward by whole weeks until the week is not a holiday week, so an
            // anchor inside a holiday moves to the first week after it.
            fun toPrevious(v: LocalDate): LocalDate {
                var result = v
                while (holidayWeeks.contains(result)) {
                    result = result.plusWeeks(1)
                }
                return result
            }

            var checkDate = toPrevious(baseWeekStart)
            val dateWeekStart = query.with(norm)

            // The query is checked for a holiday week before counting, so such weeks get no index
            // of their own.
            if(holidayWeeks.contains(dateWeekStart)) {
                return -1 //Query week is a holiday week
            }
            
            val checkWeekStart = checkDate.with(norm);

            // A query in the anchor's own week counts as "before"; the calendar difference is then
            // 0.
            val isBefore = dateWeekStart <= checkWeekStart
            
            // Holiday weeks between the two weeks, both ends included, are counted here.
            val absoluteDeltaWeeks = holidayWeeks.count { h ->
                isBefore && h >= dateWeekStart && h <= checkWeekStart ||
                   !isBefore && h >= checkWeekStart && h <= dateWeekStart
            }
            
            // Holiday weeks are subtracted from forward distances and added back to backward ones,
            // which shrinks the gap either way. For example, a query 3 weeks after the anchor with
            // 1 holiday week in between gives delta 2; with 2 weeks and startWeekIndex 0 that
            // yields index 0. A backward delta of -3 with 2 weeks and startWeekIndex 1 gives (-1 +
            // 2 + 1) % 2 = 0.
            val deltaWeeks = ChronoUnit.WEEKS.between(checkWeekStart, dateWeekStart) + (if(isBefore) absoluteDeltaWeeks else -absoluteDeltaWeeks)

            // textbook mod: always in [0, wc)
            return (((deltaWeeks % weekCount) + weekCount + startWeekIndex) % weekCount).toInt()
        } catch (ex: DateTimeException) {
            // Any DateTimeException from the checks or date arithmetic is printed, and -1 is
            // returned.
            ex.printStackTrace()
        }
        
        return -1
    }

    fun getLessonsForDate(
        lessons: List<Lesson>,
        date: LocalDate,
        timetable: Timetable,
        holidays: List<Holiday>,
        startOfWeek: WeekStart
    ): List<LessonWithOccurrenceIdAndDate> {
        val startDate = timetable.startDate
        // A date before the timetable's start, after its end, or inside any active holiday has no
        // lessons.
        if (startDate != null && date < startDate) return emptyList()
        val endDate = timetable.endDate
        if (endDate != null && date > endDate) return emptyList()
        for (h in holidays) if (h.isActive && date >= h.startDate && date <= h.endDate) return emptyList()

        // Clamping keeps the modulo below away from zero even when the timetable stores 0 or fewer
        // weeks.
        val weekCount = timetable.weekCount.coerceAtLeast(1)
        // Both indexes are computed once per date and shared by every lesson. Either may be -1,
        // and a -1 matches no regular occurrence, since occurrence.weekIndex % weekCount is never
        // -1 for a non-negative weekIndex.
        val shiftIndex = getShiftIndex(date, timetable, holidays)
        val weekIndex = getWeekIndex(date, timetable, startOfWeek, holidays)

        // Decides whether a patterned occurrence seeded on seedDate repeats on date. An interval
        // of 0 means every unit, and n means every (n+1)th unit. For example, DAILY with interval
        // 1 matches seed+2 days, because 2 % 2 == 0. Dates before the seed or after the pattern's
        // end never match.
        val specialPatternMatched: (RecurringPattern, LocalDate) -> Boolean = { pattern, seedDate ->
            val interval = pattern.interval
            if (interval < 0) {
                false
            } else if (date.isBefore(seedDate)) {
                false
            } else if (pattern.endDate?.let { date.isAfter(it) } == true) {
                false
            } else {
                when (pattern.frequency) {
                    Frequency.DAILY -> {
                        val daysDiff = ChronoUnit.DAYS.between(seedDate, date)
                        interval == 0 || daysDiff % (interval + 1) == 0L
                    }
                    Frequency.WEEKLY -> {
                        // Weeks are counted between the normalized week starts, so the weekday
                        // within the week does not affect the interval.
                        val firstDayOfWeek = startOfWeek.firstDayOfWeek
                        val weeksDiff = ChronoUnit.WEEKS.between(
                            seedDate.with(TemporalAdjusters.previousOrSame(firstDayOfWeek)),
                            date.with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
                        )
                        val intervalMatch =
                            interval == 0 || weeksDiff % (interval + 1) == 0L
                        // A non-empty weekdays list picks the days within each matching week;
                        // otherwise only the seed's weekday counts.
                        val dayMatch = pattern.weekdays?.takeIf { it.isNotEmpty() }
                            ?.contains(date.dayOfWeek.value) ?: (seedDate.dayOfWeek == date.dayOfWeek)
                        intervalMatch && dayMatch
                    }
                    Frequency.MONTHLY -> {
                        // This difference is seed minus date and so is zero or negative, but a
                        // remainder of zero still means divisibility. For example, a seed of Jan
                        // 15 with interval 2 and a query of Apr 15 gives -3 % 3 == 0, so it
                        // matches. A seed on the 31st matches only months that have a 31st.
                        val monthsDiff = (seedDate.year - date.year) * 12 +
                                (seedDate.monthValue - date.monthValue)
                        val dayMatch = seedDate.dayOfMonth == date.dayOfMonth
                        val intervalMatch = if (interval == 0) true else monthsDiff % (interval + 1) == 0
                        intervalMatch && dayMatch
                    }
                    Frequency.YEARLY -> {
                        val yearsDiff = seedDate.year - date.year
                        // Same calendar day; the day of year shifts by one in leap years
                        val dayMatch = seedDate.monthValue == date.monthValue &&
                                seedDate.dayOfMonth == date.dayOfMonth
                        // As in the monthly case, a negative year difference still works with the
                        // zero-remainder test; a Feb 29 seed only matches in leap years.
                        val intervalMatch = if (interval == 0) true else yearsDiff % (interval + 1) == 0
                        dayMatch && intervalMatch
                    }
                }
            }
        }

        val result: MutableList<LessonWithOccurrenceIdAndDate> = mutableListOf()

        for (lesson in lessons) {
            val matchingOccurrences = mutableListOf<LessonWithOccurrenceIdAndDate>()
            val occurrences = lesson.occurrences

            // An occurrence is dropped for this date when its exception entry, keyed by
            // date.toKey(), is marked skipped. A null occurrence list leaves every category below
            // empty.
            val activeOccurrences = occurrences?.filter { occurrence ->
                occurrence.exceptions?.get(date.toKey().toString())?.isSkipped != true
            }

            // Specific occurrences: non-recurring occurrences that exactly match this date.
            val specificOccurrences = activeOccurrences
                ?.filter { !it.isRecurring }
                ?.filter { it.date == date }?:
                
                emptyList()

            for (specific in specificOccurrences) {
                matchingOccurrences.addOccurrence(
                    lesson = lesson,
                    date = date,
                    lessonOccurrence = specific
                )
            }

            // Special recurring patterns: explicit recurring rules with intervals.
            val specialOccurrences = activeOccurrences
                ?.filter { it.isRecurring }
                ?.filter { it.recurringPattern != null }?:
                
                emptyList()

            for (occurrence in specialOccurrences) {
                val pattern = occurrence.recurringPattern ?: continue
                    if (specialPatternMatched(pattern, occurrence.date)) {
                        matchingOccurrences.addOccurrence(
                            lesson = lesson,
                            date = date,
                            lessonOccurrence = occurrence
                        )
                    }
            }

            when (timetable.type) {
                TimetableType.WEEKLY -> {
                    val regularOccurrences = activeOccurrences
                        ?.filter { it.isRecurring }
                        ?.filter { it.recurringPattern == null }?:
                        
                        emptyList()

                    for (occurrence in regularOccurrences) {
                        // A regular weekly occurrence needs its seed's weekday and a week index
                        // that matches after wrapping by weekCount. For example, index 3 with 2
                        // weeks matches week 1.
                        if (occurrence.date.dayOfWeek == date.dayOfWeek &&
                            weekIndex == (occurrence.weekIndex % weekCount)
                        ) {
                            
                            matchingOccurrences.addOccurrence(
                                lesson = lesson,
                                date = date,
                                lessonOccurrence = occurrence
                            )
                        }
                    }
                }
                TimetableType.SHIFT -> {
                    // Dates that are off-schedule or holidays return shift -1 and are skipped
                    // entirely for SHIFT timetables.
                    if (shiftIndex >= 0) {
                        val shiftOccurrences = activeOccurrences
                            ?.filter { it.isRecurring }
                            ?.filter { it.recurringPattern == null }?:
                            
                            emptyList()

                        for (occurrence in shiftOccurrences) {
                            if (shiftIndex == occurrence.shiftIndex) {
                                matchingOccurrences.addOccurrence(
                                    lesson = lesson,
                                    date = date,
                                    lessonOccurrence = occurrence
                                )
                            }
                        }
                    }
                }
            }

            result.addAll(matchingOccurrences)
        }

        val comparator = LessonTimeComparator(timetable)

        // sortedWith is stable, so lessons ending at the same time keep the order in which lessons
        // and their occurrences were added.
        return result.sortedWith(comparator)
    }

    /**
     * Builds a base-26 label with no zero digit: 0 is "A", 25 is "Z", 26 is "AA" and 27 is "AB".
     * Negative values get a minus sign, so -1 becomes "-A".
     */
    private fun toLetters(index: Int): String {
        if (index < 0) return "-" + toLetters(-index - 1)
        val letter = ('A' + (index % 26))
        return if (index / 26 == 0) {
            letter.toString()
        } else {
            toLetters(index / 26 - 1) + letter
        }
    }
    
    /**
     * Each match keeps the lesson, the occurrence id and the queried date, so one lesson can
     * appear several times for a date.
     */
    private fun MutableList<LessonWithOccurrenceIdAndDate>.addOccurrence(lesson: Lesson, date: LocalDate, lessonOccurrence: LessonOccurrence) {
        add(
            LessonWithOccurrenceIdAndDate(
                lesson = lesson,
                occurrenceId = lessonOccurrence.id,
                date = date
            )
        )
    }
}
