package app.livedata

/** Shapes formatted dates for labels. */
object DateFormatting {
    /** The label in lower case, or with its first letter in upper case, or both in that order. */
    fun formatLabel(label: String, lowerCase: Boolean, capitalize: Boolean): String {
        val text = if (lowerCase) label.lowercase() else label
        return if (capitalize) text.replaceFirstChar { it.uppercaseChar() } else text
    }
}
