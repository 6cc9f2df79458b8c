package callbacks

/** A listener handed one value. */
typealias ValueCallback<T> = (T) -> Unit
