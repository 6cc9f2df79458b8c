/*
 * Formats a number as an ordinal by language: English suffixes, a trailing period for German, and
 * a degree sign otherwise.
 */
package app.livedata

import java.util.Locale

object OrdinalFormatter {

    fun format(cardinal: Int, aLocale: Locale): String {
        val lang = aLocale.language
        if (lang == Locale.ENGLISH.language) {
            val suffixes = arrayOf<String>("th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th")
            // Example: 112 % 100 is 12, giving 112th; 23 ends in 3, giving 23rd.
            when (cardinal % 100) {
                11, 12, 13 -> return "$cardinal" + "th"
                else -> return "$cardinal" + suffixes[cardinal % 10]
            }
        } else if (lang == Locale.GERMAN.language) {
            return String.format(aLocale, "%d.", cardinal)
        } else {
            return String.format(aLocale, "%d°", cardinal)
        }
    }

}
