package app.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every update helper reads the current value of all sources, not the emitted one, so o (or it)
 * goes unused and the result always reflects all inputs.
 */
private fun updateTwoInitial(result: MediatorLiveData<Any?>, block: Function2<Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, o: Any?) {
    with(result) {
         // A source with no value yet reads as null, so block must accept null in any position;
         // for example a = 1 with b unset gives block(1, null).
         value = block.invoke(a.value, b.value)
    }

}

/**
 * Runs when the second source emits and still passes the receiver's value first.
 */
private fun updateTwoNext(result: MediatorLiveData<Any?>, block: Function2<Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, o: Any?) {
    with(result) {
        value = block.invoke(a.value, b.value)
    }
}

private fun updateFourLast(result: MediatorLiveData<Any?>, block: Function4<Any?, Any?, Any?, Any?, Any?>, a: LiveData<Any?>, b: LiveData<Any?>, c: LiveData<Any?>, d: LiveData<Any?>, o: Any?) {
    with(result) {
           value = block.invoke(a.value, b.value, c.value, d.value)
    }
}

/**
 * The five-source helpers differ only in which source triggers them; each passes a through e in
 * combineFive's parameter order.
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
 * Three-source form: all three values are re-read on every call.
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
 * Argument order is the receiver, then liveData1, liveData2 and liveData3.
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
 * Recomputes block whenever either source emits. The receiver is always block's first argument.
 */
fun LiveData<Any?>.combineTwo(
    liveData: LiveData<Any?>,
    block: ((aValue: Any?, bValue: Any?) -> Any?)
): LiveData<Any?> {
    // Sources are observed only while result has an active observer, so block never runs before
    // the result is observed.
    val result = MediatorLiveData<Any?>()
        // When result becomes active, each source that already holds a value dispatches it, so
        // block can run several times in a row.
        result.run { this.addSource(this@combineTwo, ObserverWrapper { updateTwoInitial(this, block, this@combineTwo, liveData, it) }) }
        // Each source must be a different LiveData. addSource rejects a source already added with
        // another observer instance, and every ObserverWrapper here is new.
        result.run { this.addSource(liveData, ObserverWrapper { updateTwoNext(this, block, this@combineTwo, liveData, it) }) }
    return result
}

fun LiveData<Any?>.combineThree(
    liveData1: LiveData<Any?>,
    liveData2: LiveData<Any?>,
    block: ((aValue: Any?, bValue: Any?, cValue: Any?) -> Any?)
): LiveData<Any?> {
    val result = MediatorLiveData<Any?>()
        // Observer callbacks run on the main thread, which the value assignment in the update
        // helpers requires. Block therefore runs there too.
        result.run { this.addSource(this@combineThree, ObserverWrapper { updateThreeInitial(this, block, this@combineThree, liveData1, liveData2, it) }) }
        result.run { this.addSource(liveData1, ObserverWrapper { updateThreeSecond(this, block, this@combineThree, liveData1, liveData2, it) }) }
        result.run { this.addSource(liveData2, ObserverWrapper { updateThreeLast(this, block, this@combineThree, liveData1, liveData2, it) }) }
    return result
}


/**
 * Same contract as combineTwo, with four sources.
 */
fun LiveData<Any?>.combineFour(
    liveData1: LiveData<Any?>,
    liveData2: LiveData<Any?>,
    liveData3: LiveData<Any?>,
    block: ((aValue: Any?, bValue: Any?, cValue: Any?, dValue: Any?) -> Any?)
): LiveData<Any?> {
    val result = MediatorLiveData<Any?>()
        result.run { addSource(this@combineFour, ObserverWrapper { updateFourInitial(this, block, this@combineFour, liveData1, liveData2, liveData3, it) }) }
        result.run { addSource(liveData1, ObserverWrapper { updateFourSecond(this, block, this@combineFour, liveData1, liveData2, liveData3, it) }) }
        result.run { addSource(liveData2, ObserverWrapper { updateFourThird(this, block, this@combineFour, liveData1, liveData2, liveData3, it) }) }
        result.run { addSource(liveData3, ObserverWrapper { updateFourLast(this, block, this@combineFour, liveData1, liveData2, liveData3, it) }) }
    return result
}


/**
 * Any emission recomputes block from all five current values.
 */
fun LiveData<Any?>.combineFive(
    liveData1: LiveData<Any?>,
    liveData2: LiveData<Any?>,
    liveData3: LiveData<Any?>,
    liveData4: LiveData<Any?>,
    block: ((aValue: Any?, bValue: Any?, cValue: Any?, dValue: Any?, eValue: Any?) -> Any?)
): LiveData<Any?> {
    val result = MediatorLiveData<Any?>()
        result.run { addSource(this@combineFive, ObserverWrapper { updateFiveInitial(this, block, this@combineFive, liveData1, liveData2, liveData3, liveData4, it) }) }
        result.run { addSource(liveData1, ObserverWrapper { updateFiveSecond(this, block, this@combineFive, liveData1, liveData2, liveData3, liveData4, it) }) }
        result.run { addSource(liveData2, ObserverWrapper { updateFiveThird(this, block, this@combineFive, liveData1, liveData2, liveData3, liveData4, it) }) }
        result.run { addSource(liveData3, ObserverWrapper { updateFiveFourth(this, block, this@combineFive, liveData1, liveData2, liveData3, liveData4, it) }) }
        result.run { addSource(liveData4, ObserverWrapper { updateFiveLast(this, block, this@combineFive, liveData1, liveData2, liveData3, liveData4, it) }) }
    return result
}


/**
 * The sources must be distinct, as in combineTwo.
 */
fun LiveData<Any?>.combineSix(
    liveData1: LiveData<Any?>,
    liveData2: LiveData<Any?>,
    liveData3: LiveData<Any?>,
    liveData4: LiveData<Any?>,
    liveData5: LiveData<Any?>,
    block: ((aValue: Any?, bValue: Any?, cValue: Any?, dValue: Any?, eValue: Any?, fValue: Any?) -> Any?)
): LiveData<Any?> {
    val result = MediatorLiveData<Any?>()
        result.run { addSource(this@combineSix, ObserverWrapper { updateSixInitial(this, block, this@combineSix, liveData1, liveData2, liveData3, liveData4, liveData5, it) }) }
        result.run { addSource(liveData1, ObserverWrapper { updateSixSecond(this, block, this@combineSix, liveData1, liveData2, liveData3, liveData4, liveData5, it) }) }
        result.run { addSource(liveData2, ObserverWrapper { updateSixThird(this, block, this@combineSix, liveData1, liveData2, liveData3, liveData4, liveData5, it) }) }
        result.run { addSource(liveData3, ObserverWrapper { updateSixFourth(this, block, this@combineSix, liveData1, liveData2, liveData3, liveData4, liveData5, it) }) }
        result.run { addSource(liveData4, ObserverWrapper { updateSixFifth(this, block, this@combineSix, liveData1, liveData2, liveData3, liveData4, liveData5, it) }) }
        result.run { addSource(liveData5, ObserverWrapper { updateSixLast(this, block, this@combineSix, liveData1, liveData2, liveData3, liveData4, liveData5, it) }) }
    return result
}

/**
 * Debounces a [LiveData]: the value of a [LiveData]
 * is kept back until the given amount of milliseconds have elapsed since last update.
 */
fun LiveData<Any?>.debounce(timeMs: Long = 1000L, coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)): LiveData<Any?> {
    // result.value must be set on the main thread. The default Dispatchers.Main scope satisfies
    // this, and any scope passed in must as well.
    val result = MediatorLiveData<Any?>()
    // Holds the pending publish. Each emission cancels it, so only the last one in a quiet window
    // survives.
    var job = null as Job?
    val observer = ObserverWrapper {
        job?.cancel()
        job = coroutineScope.launch {
            // With timeMs = 1000 and emissions at 0, 400 and 900 ms, only one publish happens, at
            // 1900 ms.
            delay(timeMs)
            // Reads the source at publish time rather than the emitted value, so the newest value
            // wins.
            result.value = this@debounce.value
        }
    }
    result.addSource(this, observer)
    return result
}
