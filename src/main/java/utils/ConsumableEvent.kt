package utils

/**
 * A value handed to observers once: getContentIfNotHandled gives it to the first reader and null
 * afterwards, so a LiveData re-delivering it (after a rotation) does not repeat the action.
 */
class ConsumableEvent<out T>(private val content: T) {
    private var hasBeenHandled = false

    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) null else {
            hasBeenHandled = true
            content
        }
}
