package app.listeners

/** Told how many items a list shows after each change. */
fun interface CountListener {
    fun onCountChanged(count: Int)
}
