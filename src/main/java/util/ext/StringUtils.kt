package util.ext

import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** Text helpers for labels built from date formatters. */
object StringUtils {
    @JvmStatic
    fun capitalize(text: String): String = text.capitalizeFirst()

    @JvmStatic
    fun capitalizeFirst(text: String): String = text.capitalizeFirst()

    /** Drops the dots of abbreviated day and month names ("lun." -> "lun"). */
    @JvmStatic
    fun trim(text: String): String = text.replace(".", "").trim()

    /** An abbreviated date without dots, first letter upper case. */
    @JvmStatic
    fun cleanDate(text: String): String = trim(text).capitalizeFirst()

    /** A stored epoch-millis time as a local date and time; any other text stays as it is. */
    @JvmStatic
    fun formatDate(text: String): String =
        text.toLongOrNull()?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)) }
            ?: text
}

fun String.capitalizeFirst(): String =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
