package jj

import app.navigation.AppCategory

/** The categories visited on the main screen, the current one last. */
class NavigationStack {
    private val categories = ArrayDeque<AppCategory>()

    /** Records [category] as the current one, unless it already is. */
    fun push(category: AppCategory) {
        if (categories.lastOrNull() != category) categories.addLast(category)
    }

    /** Leaves the current category and returns the one before it, or null when there is none. */
    fun previous(): AppCategory? {
        categories.removeLastOrNull()
        return categories.lastOrNull()
    }
}
