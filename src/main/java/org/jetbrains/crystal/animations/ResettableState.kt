/*
 * Holds a Compose state whose assigned value falls back to initialValue after timeout. Each write
 * cancels any pending job and launches one coroutine in scope that sets the value, waits, restores
 * initialValue and then calls onReset.
 */
package org.jetbrains.crystal.animations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration

// A state whose assigned value falls back to initialValue once timeout has passed.
class ResettableState<T>(
    private val initialValue: T,
    private val scope: CoroutineScope,
    private val timeout: Duration,
    private val onReset: (() -> Unit)?
) : MutableState<T> {

    private val _state = mutableStateOf(initialValue)
    private var _job: Job? = null

    override var value: T
        get() = _state.value
        set(newValue) {
            // Cancelling restarts the timer, so only the latest write resets. With a 3s timeout,
            // writes at 0s and 2s reset at 5s.
            _job?.cancel()

            // The value is set inside the coroutine, so a read right after assignment may still
            // see the old value.
            _job = scope.launch {
                _state.value = newValue
                delay(timeout)
                _state.value = initialValue
                onReset?.invoke()
            }

        }

    override fun component1(): T {
        return _state.value
    }

    /**
     * The setter goes through value, so destructured writes also restart the timer.
     */
    override fun component2(): (T) -> Unit {
        return {
            this.value = it
        }
    }

}
