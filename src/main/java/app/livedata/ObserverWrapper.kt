/*
 * Adapts a plain function into an Observer whose equality and hash follow the wrapped function
 * instance.
 */
package app.livedata

import androidx.lifecycle.Observer

internal class ObserverWrapper(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(it: Any?) {
        function(it)
    }

    override fun equals(other: Any?): Boolean {
        if (other is ObserverWrapper) {
            return function == other.function
        }
        return false
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
