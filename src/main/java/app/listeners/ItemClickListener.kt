package app.listeners

/** Told the id of the list item that was tapped. */
fun interface ItemClickListener {
    fun onItemClick(id: String?)
}
