package app.livedata

/** Shapes formatted dates for labels. */
object DateFormatting {
    /** The label in lower case, or with its first letter in upper case, or both in that order. */
    fun formatLabel(label: String, lowerCase: Boolean, capitalize: Boolean): String {
        val text = if (lowerCase) label.lowercase() else label
        return if (capitalize) text.replaceFirstChar { it.uppercaseChar() } else text
    }

    /** The number without trailing zeros: 7.50 gives "7.5", 8.0 gives "8". */
    fun trimTrailingZeros(value: Float): String = value.toBigDecimal().stripTrailingZeros().toPlainString()
}
