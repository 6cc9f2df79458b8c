/*
 * Runs an action at once and again after each interval until the returned Job or its scope is
 * cancelled.
 */
package util.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

fun CoroutineScope.launchRepeatingAction(interval: Long, action: () -> Unit): Job {
    return launch {
        while (isActive) {
            action()
            delay(interval)
        }
    }
}
