package decoration

/** The agenda's sticky headers go by this name too. */
typealias HeaderItemDecoration = StickyHeaderItemDecoration
