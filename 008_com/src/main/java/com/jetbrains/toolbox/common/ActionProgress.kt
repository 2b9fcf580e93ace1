package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.i18n.LocalizableString
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update

/**
 * Tracks progress with optional cancellation support
 *
 * Use [advance] and [update] to change the state of the progress.
 * Do not forget to call [close].
 * @param id id of the action that reports the progress
 * @param title the title for this progress
 * @param type the type of this progress
 * @param cancelable if this progress is cancelable
 */
class ActionProgress(
    /**
     * id of the action that reports the progress
     */
    val id: Int,
    title: LocalizableString,
    type: ProgressType = ProgressType.NORMAL,
    cancelable: Boolean = true,
    totalSteps: Long = 1,
) : Closeable {

    enum class ProgressType {
        /**
         * The progress shows how close it is to 100%
         */
        NORMAL,

        /**
         * The progress shows an indeterminate state, you cannot tell how close the progress is to 100%
         */
        INDETERMINATE,

        /**
         * The progress should not be shown to the user.
         */
        HIDDEN
    }

    private val _value: MutableStateFlow<Float> = MutableStateFlow(0f)

    /**
     * Current progress value
     */
    val value: StateFlow<Float> = _value.asStateFlow()

    private val _state = MutableStateFlow(
        ProgressState(
            title = title,
            type = type,
            isCancelable = cancelable,
            totalSteps = totalSteps
        )
    )

    /**
     * current progress state
     */
    val state: StateFlow<ProgressState> = _state.asStateFlow()

    private val myCurrent = AtomicLong(0)

    /**
     * the current step
     */
    val currentStep: Long
        get() = myCurrent.get()

    /**
     * total amount of steps for this progress
     */
    val totalSteps: Long
        get() = state.value.totalSteps

    /**
     * Mark this progress as canceled
     * @param title the new title for this progress, to be used as a cancellation comment
     */
    fun cancel(title: LocalizableString) {
        // Cancel only flags the state. Stopping the work is left to whoever observes state or
        // onCanceled.
        _state.update { s -> s.copy(title = title, isCanceled = true) }
    }

    fun totalSteps(totalSteps: Long) {
        // Zero or negative totals are ignored, which keeps the division in onProgress defined. The
        // value is re-emitted against the new total.
        if (totalSteps > 0) {
            _state.update { s -> s.copy(totalSteps = totalSteps) }
            onProgress()
        }
    }

    /**
     * Increment the progress with the number of steps
     */
    fun advance(steps: Long) {
        if (steps > 0) {
            val current = myCurrent.addAndGet(steps)
            // Caps the step at totalSteps so an overshoot reads as complete: at step 8 of 10,
            // advance(5) stores 10 rather than 13.
            if (current > totalSteps) {
                myCurrent.set(totalSteps)
            }
            onProgress()
        }
    }

    /**
     * Set the progress to the specified value
     */
    fun update(step: Long) {
        val current = myCurrent.get()
        // Progress only moves forward. A step at or below the current one is ignored and emits
        // nothing.
        if (step > current) {
            myCurrent.compareAndSet(current, step)
            if (step > totalSteps) {
                myCurrent.set(totalSteps)
            }
            onProgress()
        }
    }

    /**
     * Pass an error message to be rendered as part of this progress
     */
    fun error(error: LocalizableString) {
        _state.update { s -> s.copy(error = error) }
        onProgress()
    }

    private fun onProgress() {
        if (totalSteps > 0) {
            // Fraction of work done; for example, 3 of 4 steps emits 0.75.
            _value.tryEmit(1.0f * myCurrent.get() / totalSteps)
        }
    }

    /**
     * Calls the [block] if this progress has been canceled
     */
    suspend fun onCanceled(block: suspend () -> Unit) {
        // Suspends until the progress is canceled or closed. Closing without a cancel returns
        // without running block.
        state.takeWhile { !it.isCanceled && !it.isFinished }.collect()
        if (!state.value.isCanceled) {
            return
        }

        block()
    }

    /**
     * suspend until the current [state] is closed
     */
    suspend fun awaitFinish() {
        // Returns at once if already closed, because the StateFlow delivers its current value
        // first.
        state.takeWhile { !it.isFinished }.collect()
    }

    override fun close() {
        // Setting isFinished releases awaitFinish and onCanceled.
        _state.update { s -> s.copy(isFinished = true) }
    }

}
