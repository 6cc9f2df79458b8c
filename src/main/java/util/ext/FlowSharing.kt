package util.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

/**
 * The initial value is transform of the current value, computed at once. Eager collection then
 * maps that same value again, so transform runs twice for it.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun StateFlow<Any?>.mapStateIn(scope: CoroutineScope, transform: (Any?) -> Any?): StateFlow<Any?> = mapLatest { transform(it) }.stateIn(
        scope,
        SharingStarted.Eagerly,
        transform(value)
    )

// Like mapStateIn, but with an explicit initial value and a suspending transform.
@OptIn(ExperimentalCoroutinesApi::class)
fun StateFlow<Any?>.stateInWithDefault(
    scope: CoroutineScope, initialValue: Any?, transform: suspend (value: Any?) -> Any?
): StateFlow<Any?> {
    // Readers see initialValue until the first transform finishes. A newer upstream value cancels
    // a transform still running.
    return mapLatest { transform(it) }.stateIn(scope, SharingStarted.Eagerly, initialValue)
}

fun StateFlow<Any?>.combineStateIn(
    flow2: StateFlow<Any?>,
    scope: CoroutineScope,
    sharingStarted: SharingStarted = SharingStarted.Eagerly,
    transform: (value: Any?, value1: Any?) -> Any?
): StateFlow<Any?> {
    // The initial value is computed at once from both current values, so the result holds a value
    // before combine first emits.
    return combine(flow2) { a, b -> transform(a, b) }
        .stateIn(
            scope,
            sharingStarted, transform(value, flow2.value)
        )
}
