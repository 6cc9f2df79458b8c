/*
 * Derives StateFlows from other StateFlows inside a scope, each started eagerly so it is collected
 * as soon as it is created.
 */
package util.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

/**
 * The initial value is transform applied to the current value right away, so readers see a mapped
 * value before the collector first runs.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T, R> StateFlow<T>.mapStateIn(scope: CoroutineScope, transform: (T) -> R): StateFlow<R> = mapLatest { transform(it) }.stateIn(
        scope,
        SharingStarted.Eagerly,
        transform(value)
    )

// Like mapStateIn, but with an explicit initial value and a suspending transform.
@OptIn(ExperimentalCoroutinesApi::class)
fun <T, R> StateFlow<T>.stateInWithDefault(
    scope: CoroutineScope, initialValue: R, transform: suspend (value: T) -> R
): StateFlow<R> {
    return mapLatest { transform(it) }.stateIn(scope, SharingStarted.Eagerly, initialValue)
}

fun <T1, T2, R> StateFlow<T1>.combineStateIn(
    flow2: StateFlow<T2>,
    scope: CoroutineScope,
    sharingStarted: SharingStarted = SharingStarted.Eagerly,
    transform: (value: T1, value1: T2) -> R
): StateFlow<R> {
    // The initial value is built from both flows' current values, so transform runs once before
    // any collection.
    return combine(flow2) { a, b -> transform(a, b) }
        .stateIn(
            scope,
            sharingStarted, transform(value, flow2.value)
        )
}
