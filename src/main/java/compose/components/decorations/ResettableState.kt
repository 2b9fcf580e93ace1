/*
 * Wraps a Compose state so that any assigned value shows only for a while: each write launches a
 * coroutine in `scope` that publishes the value, waits `timeout` ms, restores `initialValue` and
 * then calls `onReset`.
 */
package compose.components.decorations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ResettableState<T>(
    private val initialValue: T,
    private val scope: CoroutineScope,
    private val timeout: Long,
    private val onReset: (() -> Unit)? = null,
) : MutableState<T> {
    private val _state: MutableState<T> = mutableStateOf(initialValue)

    // Setting a value shows it for `timeout` ms, then restores the initial value.
    override var value: T
        get() = _state.value
        set(tempValue) {
            // Cancelling the previous job makes a new write restart the countdown, so an earlier
            // job cannot reset the value early.
            _job?.cancel()
            _job = scope.launch {
                // The value is written inside the coroutine, so reading `value` right after a set
                // may still return the old value.
                _state.value = tempValue
                delay(timeout)
                _state.value = initialValue
                onReset?.invoke()
            }
        }

    private var _job: Job? = null

    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { this.value = it }
}
