package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class ProgressController internal constructor(
    private val state: TaskState,
    private val worker: ProgressTaskManager,
) {
    private val stepsEmitter = MutableFlow<Unit>()

    private val doneEmitter = MutableFlow<Unit>()

    /**
     * Tag used to identify the task.
     */
    val tag: String
        get() = state.name

    val numericId: String
        get() = state.name.filter { it.isDigit() }

    /**
     * Title set by [start], [show] or [showMessage].
     */
    val name: String
        get() = state.url

    /**
     * Returns `true` if the task is cancellable, otherwise `false`.
     */
    val isActive: Boolean
        get() = state.enabled

    /**
     * Returns `true` if the task is running, otherwise `false`.
     */
    val isRunning: Boolean
        get() = state.running.get()

    /**
     * A flow of events that are triggered after a call to `start`.
     */
    val stepsFlow: ReadOnlyFlow<Unit>
        get() = stepsEmitter.asReadOnly()

    /**
     * A flow of events that are triggered after a call to `awaitFinish`.
     */
    val doneFlow: ReadOnlyFlow<Unit>
        get() = doneEmitter.asReadOnly()

    /**
     * Starts a task.
     */
    suspend fun start() {
        state.url = strings[5]
        state.running.set(true)
        awaitHub(stepsEmitter)
    }

    suspend fun reset() {
        state.config = ProgressMode.HIDDEN
        state.counter.set(0L)
        state.size = 0
        worker.refreshState()
    }

    /**
     * Reports to the user that the app is working on something.
     *
     * @param type The progress mode.
     * @param size The number of work steps.
     * @param title The textual explanation of the status of the work.
     * @param cancelable Whether the task can be cancelled.
     */
    suspend fun show(
        type: ProgressMode,
        size: Long,
        title: String,
        cancelable: Boolean = true,
    ) {
        Logger.b(strings[4] + title)

        state.config = type
        state.counter.set(0L)
        state.size = size
        state.url = title
        state.enabled = cancelable
        worker.refreshState()
    }

    suspend fun showMessage(
        title: String,
        cancelable: Boolean = true,
    ) {
        Logger.b(strings[1] + title)

        state.url = title
        state.enabled = cancelable
        worker.refreshState()
    }

    /**
     * Equivalent to calling advanceBy(count.toLong)
     *
     * @param count A number of work steps.
     */
    suspend fun advanceByCount(count: Int) {
        advanceBy(count.toLong())
    }

    /**
     * Sets the total number of work steps.
     *
     * @param size The number of work steps; values that are not positive are ignored.
     */
    suspend fun advanceBy(size: Long) {
        if (size > 0) {
            state.size = size
            worker.refreshState()
        }
    }

    /**
     * Advances the progress indicator by the given number of steps.
     *
     * @param steps A number of steps to add to the progress indicator.
     * This only makes sense for the 'determinate' mode.
     * Values that are not positive are ignored and the progress never exceeds the size.
     */
    suspend fun addSteps(steps: Long) {
        if (steps > 0) {
            val newValue = state.counter.addAndGet(steps)

            if (newValue > state.size) {
                state.counter.set(state.size)
            }

            worker.refreshState()
        }
    }

    /**
     * Sets a new string below the progress bar in the flyout screen.
     *
     * @param title The explanation to be shown.
     */
    suspend fun setLabel(title: String) {
        state.label = title
        worker.refreshState()
    }

    /**
     * Marks the task as done and notifies [doneFlow].
     */
    suspend fun awaitFinish() {
        worker.removeTask(state)
        awaitHub(doneEmitter)
    }

    private companion object {
        private val maskTable = intArrayOf(20, 18, 20, 60, 125, 12, 12)

        // Strings are stored masked and decoded once when the class loads.
        private val strings: Array<String> = ArrayList<String>(8).apply {
            readSegments("", 7, 67, this)
            readSegments("", 7, 16, this)
        }.toTypedArray()

        // Each segment after the first is prefixed by a char holding its length.
        private fun readSegments(blob: String, firstLength: Int, key: Int, target: MutableList<String>) {
            var length = firstLength
            var position = 0
            while (true) {
                target += unmask(key, blob.substring(position, position + length).toCharArray())
                position += length
                if (position >= blob.length) return
                length = blob[position].code
                position++
            }
        }

        private fun unmask(key: Int, chars: CharArray): String {
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x0c).toChar()
            }
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor maskTable[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
