/*
 * Cuts a list down to an index range that is clamped to the list's bounds instead of throwing.
 */
package agenda

object ListWindows {
    fun <T> windowOf(source: List<T>, start: Int, endExclusive: Int): List<T> {
        return clampedSubList(source, start, endExclusive)
    }

    private fun <T> clampedSubList(source: List<T>, start: Int, endExclusive: Int): List<T> {
        // Example: a 5-element list with 0 and 14 gives indices 0 to 5, so all elements; a start
        // past the end gives an empty list, and an end below start is raised to start.
        val fromIndex = start.coerceIn(0, source.size)
        val toIndex = endExclusive.coerceIn(fromIndex, source.size)

        // subList returns a view backed by source, not a copy.
        return source.subList(fromIndex, toIndex)
    }
}
