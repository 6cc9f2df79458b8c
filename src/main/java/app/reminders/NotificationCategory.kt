/*
 * Names the two notification categories by their string keys. fromKey turns a key back into its
 * category through a map that is filled once, when the companion object is first used, and it
 * returns null for an unknown key.
 */
package app.reminders

/*
 *   0   1   0   0 ----------> (4)
 *                            No Sound
 *
 *   0   1   0   1 ----------> (5)
 *                            Sound
 *
 *   0   1   1   0 ----------> (6)
 *                           No Sound, Vibrate
 *
 *   0   1   1   1 ----------> (7)
 *                           Sound, Vibrate
 */
internal enum class NotificationCategory(val key: String) {
    AGENDA("category_agenda"),
    TIMETABLE("category_timetable");

    companion object {
        private val byKey = LinkedHashMap<String, NotificationCategory>()

        init {
            for (category in NotificationCategory.values()) {
                byKey[category.key] = category
            }
        }

        @JvmStatic
        fun fromKey(category: String): NotificationCategory? {
            return byKey[category]
        }
    }
}
