package app.drawer

import app.navigation.AppCategory

/** Shows a category of the main screen. */
interface NavigationHandler {
    fun navigateTo(category: AppCategory)
}
