/*
 * Builds derived LiveData: the combine functions merge two to six sources through one function,
 * and debounce delays a source's updates. Each combiner casts its typed sources and function to
 * Any? so that one set of untyped update helpers can serve it. It then registers every source on a
 * MediatorLiveData, each with a helper wrapped in ObserverWrapper. When a source emits while the
 * result is observed, its helper reads the current value of every source, calls the function and
 * sets the result. The LiveDataCombiner object offers the same combiners with the first source as
 * an ordinary argument.
 */
package app.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reads the current values of both sources and does not use the emitted value o, so a source that
 * was never set contributes null. The helper for the first source and the one for the second
 * behave the same. Because it assigns value, it must run on the main thread, which holds when
 * LiveData delivers to observers.
 */
private fun updateTwoInitial(result: MediatorLiveData<Any?>, block: Function2<Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, o: Any?) {
    with(result) {
         value = block.invoke(a.value, b.value)
    }

}

/**
 * Runs when the second source emits and computes the same result as the first-source helper, from
 * both current values.
 */
private fun updateTwoNext(result: MediatorLiveData<Any?>, block: Function2<Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, o: Any?) {
    with(result) {
        value = block.invoke(a.value, b.value)
    }
}

/**
 * Runs when the fourth source of combineFour emits and passes all four current values in
 * receiver-first order.
 */
private fun updateFourLast(result: MediatorLiveData<Any?>, block: Function4<Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, o: Any?) {
    with(result) {
           value = block.invoke(a.value, b.value, c.value, d.value)
    }
}

/**
 * Runs when the receiver of combineFive emits. The five-source helpers differ only in which source
 * triggers them, so the function always sees a through e in declaration order.
 */
private fun updateFiveInitial(result: MediatorLiveData<Any?>, block: Function5<Any?, Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, e: LiveData<Any?>, it: Any?) {
    with(result) {
            value = block.invoke(a.value, b.value, c.value, d.value, e.value)
    }
}

private fun updateFiveSecond(result: MediatorLiveData<Any?>, block: Function5<Any?, Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, e: LiveData<Any?>, it: Any?) {
    with(result) {
       value = block.invoke(a.value, b.value, c.value, d.value, e.value)
    }
}

private fun updateFiveThird(result: MediatorLiveData<Any?>, block: Function5<Any?, Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, e: LiveData<Any?>, it: Any?) {
    with(result) {
       value = block.invoke(a.value, b.value, c.value, d.value, e.value)
    }
}

private fun updateFiveFourth(result: MediatorLiveData<Any?>, block: Function5<Any?, Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, e: LiveData<Any?>, it: Any?) {
    with(result) {
       value = block.invoke(a.value, b.value, c.value, d.value, e.value)
    }
}

private fun updateFiveLast(result: MediatorLiveData<Any?>, block: Function5<Any?, Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, e: LiveData<Any?>, it: Any?) {
    with(result) {
        value = block.invoke(a.value, b.value, c.value, d.value, e.value)
    }
}

/**
 * Six-source counterpart, run when the receiver of combineSix emits; the other five six-source
 * helpers repeat it for the later sources.
 */
private fun updateSixInitial(result: MediatorLiveData<Any?>, block: Function6<Any?, Any?, Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, e: LiveData<Any?>, f: LiveData<Any?>, it: Any?) {
    with(result) {
             value = block.invoke(a.value, b.value, c.value, d.value, e.value, f.value)
    }
}

private fun updateSixSecond(result: MediatorLiveData<Any?>, block: Function6<Any?, Any?, Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, e: LiveData<Any?>, f: LiveData<Any?>, it: Any?) {
    with(result) {
       value = block.invoke(a.value, b.value, c.value, d.value, e.value, f.value)
    }
}

private fun updateSixThird(result: MediatorLiveData<Any?>, block: Function6<Any?, Any?, Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, e: LiveData<Any?>, f: LiveData<Any?>, it: Any?) {
    with(result) {
       value = block.invoke(a.value, b.value, c.value, d.value, e.value, f.value)
    }
}

private fun updateSixFourth(result: MediatorLiveData<Any?>, block: Function6<Any?, Any?, Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, e: LiveData<Any?>, f: LiveData<Any?>, it: Any?) {
    with(result) {
       value = block.invoke(a.value, b.value, c.value, d.value, e.value, f.value)
    }
}

private fun updateSixFifth(result: MediatorLiveData<Any?>, block: Function6<Any?, Any?, Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, e: LiveData<Any?>, f: LiveData<Any?>, it: Any?) {
    with(result) {
       value = block.invoke(a.value, b.value, c.value, d.value, e.value, f.value)
    }
}

private fun updateSixLast(result: MediatorLiveData<Any?>, block: Function6<Any?, Any?, Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, e: LiveData<Any?>, f: LiveData<Any?>, it: Any?) {
    with(result) {
        value = block.invoke(a.value, b.value, c.value, d.value, e.value, f.value)
    }
}

/**
 * Three-source counterpart, run when the receiver of combineThree emits; the second and last
 * variants repeat it.
 */
private fun updateThreeInitial(result: MediatorLiveData<Any?>, block: Function3<Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, it: Any?) {
    with(result) {
             value = block.invoke(a.value, b.value, c.value)
    }
}

private fun updateThreeSecond(result: MediatorLiveData<Any?>, block: Function3<Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, it: Any?) {
    with(result) {
       value = block.invoke(a.value, b.value, c.value)
    }
}

private fun updateThreeLast(result: MediatorLiveData<Any?>, block: Function3<Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, it: Any?) {
    with(result) {
        value = block.invoke(a.value, b.value, c.value)
    }
}

/**
 * Four-source counterpart for the receiver of combineFour. An emission from any source recomputes
 * from all four current values, not from the emitted value alone.
 */
private fun updateFourInitial(result: MediatorLiveData<Any?>, block: Function4<Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, o: Any?) {
    with(result) {
           value = block.invoke(a.value, b.value, c.value, d.value)
    }
}

private fun updateFourSecond(result: MediatorLiveData<Any?>, block: Function4<Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, o: Any?) {
    with(result) {
        value = block.invoke(a.value, b.value, c.value, d.value)
    }
}

private fun updateFourThird(result: MediatorLiveData<Any?>, block: Function4<Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, o: Any?) {
    with(result) {
        value = block.invoke(a.value, b.value, c.value, d.value)
    }
}


/**
 * Returns a LiveData that recomputes block whenever either source emits while the result has an
 * active observer; before that MediatorLiveData does not observe the sources. Example: if this
 * holds 2 and liveData was never set, an emission from this gives block(2, null), and a later
 * emission of 5 from liveData gives block(2, 5). The two sources must be different instances,
 * because adding one source twice with two unequal ObserverWrapper objects makes addSource throw
 * IllegalArgumentException.
 */
@Suppress("UNCHECKED_CAST")
fun <A, B, R> LiveData<A>.combineTwo(
    liveData: LiveData<B>,
    block: ((aValue: A?, bValue: B?) -> R)
): LiveData<R> {
    // The casts are unchecked and erased at runtime, so they only let the untyped helpers accept
    // the typed sources; block still receives the sources' own values.
    val source = this as LiveData<Any?>
    val liveData = liveData as LiveData<Any?>
    val block = block as (Any?, Any?) -> Any?
    val result = MediatorLiveData<Any?>()
        // Both sources are registered before the result is returned. When the first observer
        // becomes active, each source that already holds a value is delivered, so block can run
        // once per such source.
        result.run { this.addSource(source, ObserverWrapper { updateTwoInitial(this, block, source, liveData, it) }) }
        result.run { this.addSource(liveData, ObserverWrapper { updateTwoNext(this, block, source, liveData, it) }) }
    // The cast back to LiveData<R> holds because every value set on result comes from block, whose
    // result is R.
    return result as LiveData<R>
}

/**
 * Same scheme as combineTwo over three sources: any emission recomputes block from all three
 * current values, with null for a source never set, and the three sources must be distinct
 * instances.
 */
@Suppress("UNCHECKED_CAST")
fun <A, B, C, R> LiveData<A>.combineThree(
    liveData1: LiveData<B>,
    liveData2: LiveData<C>,
    block: ((aValue: A?, bValue: B?, cValue: C?) -> R)
): LiveData<R> {
    val source = this as LiveData<Any?>
    val liveData1 = liveData1 as LiveData<Any?>
    val liveData2 = liveData2 as LiveData<Any?>
    val block = block as (Any?, Any?, Any?) -> Any?
    val result = MediatorLiveData<Any?>()
        result.run { this.addSource(source, ObserverWrapper { updateThreeInitial(this, block, source, liveData1, liveData2, it) }) }
        result.run { this.addSource(liveData1, ObserverWrapper { updateThreeSecond(this, block, source, liveData1, liveData2, it) }) }
        result.run { this.addSource(liveData2, ObserverWrapper { updateThreeLast(this, block, source, liveData1, liveData2, it) }) }
    return result as LiveData<R>
}


/**
 * Four-source version of the same scheme; block gets the receiver first, then liveData1 to
 * liveData3, whichever source emitted.
 */
@Suppress("UNCHECKED_CAST")
fun <A, B, C, D, R> LiveData<A>.combineFour(
    liveData1: LiveData<B>,
    liveData2: LiveData<C>,
    liveData3: LiveData<D>,
    block: ((aValue: A?, bValue: B?, cValue: C?, dValue: D?) -> R)
): LiveData<R> {
    val source = this as LiveData<Any?>
    val liveData1 = liveData1 as LiveData<Any?>
    val liveData2 = liveData2 as LiveData<Any?>
    val liveData3 = liveData3 as LiveData<Any?>
    val block = block as (Any?, Any?, Any?, Any?) -> Any?
    val result = MediatorLiveData<Any?>()
        result.run { addSource(source, ObserverWrapper { updateFourInitial(this, block, source, liveData1, liveData2, liveData3, it) }) }
        result.run { addSource(liveData1, ObserverWrapper { updateFourSecond(this, block, source, liveData1, liveData2, liveData3, it) }) }
        result.run { addSource(liveData2, ObserverWrapper { updateFourThird(this, block, source, liveData1, liveData2, liveData3, it) }) }
        result.run { addSource(liveData3, ObserverWrapper { updateFourLast(this, block, source, liveData1, liveData2, liveData3, it) }) }
    return result as LiveData<R>
}


/**
 * Five-source version; block sees the receiver, then liveData1 to liveData4.
 */
@Suppress("UNCHECKED_CAST")
fun <A, B, C, D, E, R> LiveData<A>.combineFive(
    liveData1: LiveData<B>,
    liveData2: LiveData<C>,
    liveData3: LiveData<D>,
    liveData4: LiveData<E>,
    block: ((aValue: A?, bValue: B?, cValue: C?, dValue: D?, eValue: E?) -> R)
): LiveData<R> {
    val source = this as LiveData<Any?>
    val liveData1 = liveData1 as LiveData<Any?>
    val liveData2 = liveData2 as LiveData<Any?>
    val liveData3 = liveData3 as LiveData<Any?>
    val liveData4 = liveData4 as LiveData<Any?>
    val block = block as (Any?, Any?, Any?, Any?, Any?) -> Any?
    val result = MediatorLiveData<Any?>()
        result.run { addSource(source, ObserverWrapper { updateFiveInitial(this, block, source, liveData1, liveData2, liveData3, liveData4, it) }) }
        result.run { addSource(liveData1, ObserverWrapper { updateFiveSecond(this, block, source, liveData1, liveData2, liveData3, liveData4, it) }) }
        result.run { addSource(liveData2, ObserverWrapper { updateFiveThird(this, block, source, liveData1, liveData2, liveData3, liveData4, it) }) }
        result.run { addSource(liveData3, ObserverWrapper { updateFiveFourth(this, block, source, liveData1, liveData2, liveData3, liveData4, it) }) }
        result.run { addSource(liveData4, ObserverWrapper { updateFiveLast(this, block, source, liveData1, liveData2, liveData3, liveData4, it) }) }
    return result as LiveData<R>
}


/**
 * Six-source version; block sees the receiver, then liveData1 to liveData5, each as its current
 * value or null.
 */
@Suppress("UNCHECKED_CAST")
fun <A, B, C, D, E, F, R> LiveData<A>.combineSix(
    liveData1: LiveData<B>,
    liveData2: LiveData<C>,
    liveData3: LiveData<D>,
    liveData4: LiveData<E>,
    liveData5: LiveData<F>,
    block: ((aValue: A?, bValue: B?, cValue: C?, dValue: D?, eValue: E?, fValue: F?) -> R)
): LiveData<R> {
    val source = this as LiveData<Any?>
    val liveData1 = liveData1 as LiveData<Any?>
    val liveData2 = liveData2 as LiveData<Any?>
    val liveData3 = liveData3 as LiveData<Any?>
    val liveData4 = liveData4 as LiveData<Any?>
    val liveData5 = liveData5 as LiveData<Any?>
    val block = block as (Any?, Any?, Any?, Any?, Any?, Any?) -> Any?
    val result = MediatorLiveData<Any?>()
        result.run { addSource(source, ObserverWrapper { updateSixInitial(this, block, source, liveData1, liveData2, liveData3, liveData4, liveData5, it) }) }
        result.run { addSource(liveData1, ObserverWrapper { updateSixSecond(this, block, source, liveData1, liveData2, liveData3, liveData4, liveData5, it) }) }
        result.run { addSource(liveData2, ObserverWrapper { updateSixThird(this, block, source, liveData1, liveData2, liveData3, liveData4, liveData5, it) }) }
        result.run { addSource(liveData3, ObserverWrapper { updateSixFourth(this, block, source, liveData1, liveData2, liveData3, liveData4, liveData5, it) }) }
        result.run { addSource(liveData4, ObserverWrapper { updateSixFifth(this, block, source, liveData1, liveData2, liveData3, liveData4, liveData5, it) }) }
        result.run { addSource(liveData5, ObserverWrapper { updateSixLast(this, block, source, liveData1, liveData2, liveData3, liveData4, liveData5, it) }) }
    return result as LiveData<R>
}

/**
 * Debounces a [LiveData]: the value of a [LiveData]
 * is kept back until the given amount of milliseconds have elapsed since last update.
 */
fun <T> LiveData<T>.debounce(timeMs: Long = 1000L, coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)): LiveData<T> {
    // Only the result registers with the receiver, so no delay is scheduled while the returned
    // LiveData has no active observer.
    val result = MediatorLiveData<T>()
    // Every call of the observer below shares this pending job. LiveData delivers to the observer
    // on the main thread, so the job is read and replaced one call at a time.
    var job = null as Job?
    val observer = Observer<T> {
        // Cancelling the earlier job restarts the wait on each emission. Example: with timeMs
        // 1000, emissions at 0 ms and 400 ms leave only the second job, which sets the result at
        // about 1400 ms.
        job?.cancel()
        job = coroutineScope.launch {
            delay(timeMs)
            // Reads the receiver's value when the delay ends, not the value that started the job,
            // so the result gets the latest one. The assignment needs the main thread, so
            // coroutineScope must dispatch there, as the default Dispatchers.Main does.
            result.value = this@debounce.value
        }
    }
    result.addSource(this, observer)
    return result
}

/**
 * The combiners as plain functions: the first source stands where the receiver does.
 */
object LiveDataCombiner {
    /**
     * Same as source1.combineTwo(source2, block), so the rule that the sources be distinct applies
     * here too.
     */
    fun <A, B, R> combineTwo(source1: LiveData<A>, source2: LiveData<B>, block: (A?, B?) -> R): LiveData<R> =
        source1.combineTwo(source2, block)

    fun <A, B, C, R> combineThree(source1: LiveData<A>, source2: LiveData<B>, source3: LiveData<C>, block: (A?, B?, C?) -> R): LiveData<R> =
        source1.combineThree(source2, source3, block)

    fun <A, B, C, D, R> combineFour(source1: LiveData<A>, source2: LiveData<B>, source3: LiveData<C>, source4: LiveData<D>, block: (A?, B?, C?, D?) -> R): LiveData<R> =
        source1.combineFour(source2, source3, source4, block)

    fun <A, B, C, D, E, R> combineFive(source1: LiveData<A>, source2: LiveData<B>, source3: LiveData<C>, source4: LiveData<D>, source5: LiveData<E>, block: (A?, B?, C?, D?, E?) -> R): LiveData<R> =
        source1.combineFive(source2, source3, source4, source5, block)

    fun <A, B, C, D, E, F, R> combineSix(source1: LiveData<A>, source2: LiveData<B>, source3: LiveData<C>, source4: LiveData<D>, source5: LiveData<E>, source6: LiveData<F>, block: (A?, B?, C?, D?, E?, F?) -> R): LiveData<R> =
        source1.combineSix(source2, source3, source4, source5, source6, block)
}
