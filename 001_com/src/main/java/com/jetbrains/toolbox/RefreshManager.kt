/*
 * Keeps a registry of progress tasks and folds their states into one aggregate TaskSnapshot,
 * published through a state flow. Tasks enter through addTask, addTaskNamed or runTask, each
 * yielding a ProgressController paired with its TaskState; adding, canceling and removing all end
 * by calling publishState. publishState scans every registered state, sums determinate progress,
 * takes the largest remaining-time estimate, and picks an overall status by priority. It hands the
 * result to applyState, which dispatches at once when forced or when the last dispatch is older
 * than the delay, and otherwise defers it to a timer task. The companion builds a string table
 * once, when the class loads, by XOR-decoding length-prefixed segments.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * delayMillis is the minimum spacing between unforced dispatches; applyState defers updates that
 * arrive sooner.
 */
class RefreshManager(
    private val delayMillis: Long = 1000
) {

    private val stateHolder: StateHolder<TaskSnapshot> = StateHolder()

    val state: StateFlow<TaskSnapshot>
        get() = stateHolder.emitter

    /**
     * Keyed by TaskState.id; each value pairs the controller returned to callers with the state
     * that publishState reads.
     */
    private val tasksById: ConcurrentHashMap<String, Pair<ProgressController, TaskState>> =
        ConcurrentHashMap()

    /**
     * Incremented atomically, so every id made by one manager gets a distinct numeric suffix.
     */
    private val idCounter = AtomicInteger()

    /**
     * Carries the most recent non-empty task path between publishes; cleared only once the
     * registry has emptied and a hidden snapshot has gone out.
     */
    private var currentDescription: String = ""

    /**
     * Starts at Instant.MIN, so the first unforced applyState always dispatches immediately.
     */
    private var lastUpdate: Instant = Instant.MIN

    private val timer = Timer(strings[11])
    /**
     * At most one deferred refresh is kept; applyState cancels the previous one before deciding.
     */
    private var pendingRefresh: TimerTask? = null

    //region Adding tasks

    suspend fun addTaskNamed(
        taskName: String,
        type: TaskStatus = TaskStatus.NORMAL,
        cancelable: Boolean = true
    ): ProgressController = addTask(KeyValuePair(taskName), type, cancelable)

    suspend fun runTask(
        taskName: String,
        type: TaskStatus = TaskStatus.NORMAL,
        cancelable: Boolean = true,
        body: suspend (ProgressController) -> Unit
    ) {
        val progressController = addTaskNamed(taskName, type, cancelable)

        try {
            body(progressController)
        } finally {
            // Runs in finally, so awaitCompletion is reached whether body returns or throws; an
            // exception from body propagates only after awaitCompletion returns.
            progressController.awaitCompletion()
        }
    }

    suspend fun addTask(
        taskName: KeyValuePair,
        type: TaskStatus = TaskStatus.NORMAL,
        cancelable: Boolean = true
    ): ProgressController {
        // A fresh task starts with a zero counter and the current epoch millis. The arguments are
        // positional, so they must follow TaskState's constructor order.
        val initialState = TaskState(
            strings[7] + idCounter.incrementAndGet(),
            Instant.now().toEpochMilli(),
            taskName,
            AtomicLong(0),
            1,
            type,
            "",
            cancelable,
            AtomicBoolean(false)
        )

        val controller = ProgressController(initialState, this)

        // The task is registered before publishing, so the forced snapshot below already includes
        // it.
        tasksById += initialState.id to (controller to initialState)

        publishState(true)

        return controller
    }

    //endregion
    //region Canceling tasks

    suspend fun cancelTask(id: String) {
        // An id equal to strings[0] applies to every registered task. Any other unknown id returns
        // early without publishing.
        if (id == strings[0]) {
            tasksById.forEach { (_, s) ->
                s.first.showIndeterminate()
            }
        } else {
            val taskRef = tasksById[id] ?: return
            taskRef.first.showIndeterminate()
        }

        publishState(true)
    }

    suspend fun removeTask(state: TaskState) {
        // Publishes only when something was actually removed, so removing the same state twice
        // triggers a single update.
        if (tasksById.remove(state.id) != null) {
            publishState(true)
        }
    }

    //endregion
    //region Publishing

    private fun estimateRemainingMillis(state: TaskState): Long {
        val now = Instant.now()
        val elapsedMillis = now.toEpochMilli() - state.offset

        // These guards return 0 for a clock that has not advanced, for a finished or overrun
        // counter, and for a non-positive counter; the last guard also keeps the division below
        // from dividing by zero.
        if (elapsedMillis <= 0) return 0
        if (state.deadline <= state.counter.get()) return 0
        if (state.counter.get() <= 0) return 0

        // Linear extrapolation. For example, with 2000 ms elapsed, counter 25 and deadline 100,
        // the ratio is 4.0, so 2000 * 3 = 6000 ms remain.
        val completionRatio = state.deadline * 1.0 / state.counter.get()
        val remaining = (elapsedMillis * (completionRatio - 1)).roundToLong()

        return remaining
    }

    /**
     * Recompute and publish the aggregate [TaskSnapshot] from the current set of registered tasks.
     *
     * Determinate tasks add their counter/deadline to the totals shown as the overall progress, and the
     * first of them supplies the title. Indeterminate tasks are shown only when no determinate progress exists.
     *
     * Counters outside the range 0..deadline are left out of the totals.
     */
    suspend fun publishState(force: Boolean = false) {
        // Fast path: no tasks at all — publish a hidden snapshot to clear UI.
        if (tasksById.isEmpty()) {
            // An empty registry publishes a hidden snapshot that still carries the last
            // description, then clears it so the next cycle starts blank.
            applyState(TaskSnapshot(
                strings[6],
                KeyValuePair(),
                1,
                1,
                0,
                TaskStatus.HIDDEN,
                false,
                true,
                currentDescription,
                emptyList(),
            ), force)
            currentDescription = ""
            return
        }

        // Aggregated counters and timings
        var taskCount = 0
        var indeterminateCount = 0
        var determinateTotalCounter = 0L
        var determinateTotalDeadline = 0L
        var maxRemainingMillis = 0L

        // Outputs for final snapshot
        var primaryTitle: KeyValuePair = KeyValuePair()
        var primaryLabel: KeyValuePair = KeyValuePair()
        var populatedInferior = false
        var anyActiveTask = false

        // Gather task states (cheap snapshot) and iterate.
        val allTasks = tasksById.values.map { it.second }

        // Iterate over all task states and accumulate aggregates.
        for (state in allTasks) {
            // Keep the most recent non-empty description observed.
            if (state.path.isNotEmpty()) {
                currentDescription = state.path
            }

            anyActiveTask = anyActiveTask or state.active

            // Branch order matters: INFERIOR and INDETERMINATE states are matched before the
            // cancelled check, so cancellation only removes the other kinds from aggregation.
            when {
                // ConcurrentHashMap iteration order is unspecified, so which INFERIOR task counts
                // as last is not insertion order.
                state.handler == TaskStatus.INFERIOR -> {
                    // The last inferior task decides whether it is still unfinished.
                    populatedInferior = state.counter.get() < state.deadline
                }

                state.handler == TaskStatus.INDETERMINATE -> {
                    indeterminateCount++
                    // Remember the first indeterminate origin to show if nothing else exists.
                    if (primaryLabel.key == "") {
                        primaryLabel = state.origin
                    }
                }

                state.cancelled.get() -> {
                    // Cancelled tasks are ignored for progress aggregation.
                }

                state.handler == TaskStatus.HIDDEN -> {
                    // Hidden tasks do not contribute to visible progress.
                }

                else -> {
                    // Determinate task: account its counters if they look sane.
                    if (state.counter.get() in 0..state.deadline) {
                        // Example: counters 3/10 and 5/5 give totals 8/15. A counter of 12 against
                        // a deadline of 10 is left out of the totals, but that task still counts
                        // toward taskCount and can supply the title.
                        determinateTotalCounter += state.counter.get()
                        determinateTotalDeadline += state.deadline
                    }

                    // Track the slowest remaining estimate across all determinate tasks.
                    val remainingMs = estimateRemainingMillis(state)
                    // The overall estimate is the maximum, not the sum, because determinate tasks
                    // are assumed to run concurrently.
                    maxRemainingMillis = max(maxRemainingMillis, remainingMs)

                    // Capture the primary display origin (first determinate task's origin).
                    if (primaryTitle.key == "") {
                        primaryTitle = state.origin
                    }

                    taskCount++
                }
            }
        }

        // If there are multiple determinate tasks, produce a concise summary label.
        if (taskCount > 1) {
            // Example: three determinate tasks give otherCount 2. The first task's key and value
            // are then passed with 2 into i18n.tr, using the strings[12] and strings[3] templates.
            val otherCount = taskCount - 1
            primaryTitle = KeyValuePair(
                i18n.tr(strings[12], primaryTitle.key, otherCount),
                i18n.tr(strings[3], primaryTitle.value, otherCount)
            )
        }

        // Reads the registry a second time, so it can differ from allTasks under concurrent
        // changes. Only NORMAL and INDETERMINATE tasks are listed, cancelled or not, each with an
        // empty description and no children.
        val activeSnapshots = tasksById.values.map { it.second }.filter {
            (it.handler == TaskStatus.NORMAL) || (it.handler == TaskStatus.INDETERMINATE)
        }.map {
            TaskSnapshot(
                it.id,
                it.origin,
                it.counter.get(),
                it.deadline,
                estimateRemainingMillis(it),
                it.handler,
                false,
                it.active,
                "",
                emptyList()
            )
        }

        // Construct final snapshot according to priority: determinate > indeterminate > inferior > hidden
        when {
            taskCount > 0 -> {
                val snapshot = TaskSnapshot(
                    strings[6],
                    primaryTitle,
                    determinateTotalCounter,
                    determinateTotalDeadline,
                    maxRemainingMillis,
                    TaskStatus.NORMAL,
                    populatedInferior,
                    anyActiveTask,
                    currentDescription,
                    activeSnapshots
                )
                applyState(snapshot, force)
            }

            indeterminateCount > 0 -> {
                applyState(
                    TaskSnapshot(
                        strings[6],
                        primaryLabel,
                        0,
                        1,
                        0,
                        TaskStatus.INDETERMINATE,
                        populatedInferior,
                        anyActiveTask,
                        currentDescription,
                        activeSnapshots
                    ),
                    force
                )

            }

            // Reached only when taskCount is 0, so maxRemainingMillis is still 0 here and the
            // reported remaining time is 1.
            populatedInferior -> {
                applyState(
                    TaskSnapshot(
                        strings[6],
                        KeyValuePair(),
                        1,
                        1,
                        maxRemainingMillis + 1,
                        TaskStatus.INFERIOR,
                        true,
                        anyActiveTask,
                        currentDescription,
                        activeSnapshots
                    ),
                    force
                )

            }

            else -> {
                // Also reached only with taskCount 0, so both totals are 0 here.
                applyState(
                    TaskSnapshot(
                        strings[6],
                        KeyValuePair(),
                        determinateTotalCounter,
                        determinateTotalDeadline,
                        maxRemainingMillis,
                        TaskStatus.HIDDEN,
                        false,
                        anyActiveTask,
                        currentDescription,
                        activeSnapshots
                    ),
                    force
                )
            }
        }
    }

    internal suspend fun applyState(data: TaskSnapshot, force: Boolean) {
        pendingRefresh?.cancel()

        // Example: with delayMillis 1000 and the last dispatch 400 ms ago, this is false and the
        // update is deferred instead.
        if (force || lastUpdate.isBefore(Instant.now().minusMillis(delayMillis))) {
            stateHolder.dispatch(data)
            lastUpdate = Instant.now()
        } else {
            // Reads the timing of the task cancelled above; with no pending task, 0 is used,
            // realDelay goes negative, and the full delayMillis applies.
            val scheduledTime = pendingRefresh?.scheduledExecutionTime() ?: 0L

            val realDelay = scheduledTime - Instant.now().toEpochMilli()

            // The deferral reuses the earlier schedule when it falls within the window. For
            // example, a pending run due in 300 ms keeps delay 300, while a negative value or one
            // above 1000 falls back to delayMillis.
            val delay =
                if (0 > realDelay || delayMillis < realDelay)
                    delayMillis
                else realDelay

            val timerTask = BlockingRunTask(this)

            // Timer runs its tasks on its single named background thread.
            timer.schedule(timerTask, delay)

            pendingRefresh = timerTask

        }

    }


    companion object {
        /**
         * Filled by the init block below and indexed 0 through 12 throughout the class.
         */
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(13)
            var count = 0
            var data = ""
            var length = data.length
            var segmentLength = 12
            var position = -1
            var key = 118
            // Two encoded blocks of length-prefixed segments, the first keyed with 118, the second with 99.
            while (true) {
                // Each segment is preceded by one length character; this increment skips past it
                // before the substring is taken.
                position++
                decoded[count++] = decode(key, toChars(data.substring(position, position + segmentLength)))
                position += segmentLength
                if (position < length) {
                    // The next segment's length is the char code found right after the current
                    // segment.
                    segmentLength = data[position].code
                    continue
                }
                // The second block, decoded with key 99, is the last one, so finishing it ends the
                // loop.
                if (key == 99) break
                data = ""
                length = data.length
                segmentLength = 14
                position = -1
                key = 99
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character segments get this extra XOR with 0x53, applied before the
            // shared decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7 over character positions; each character is XORed
                // with key xor mask.
                val mask = when (index % 7) {
                    0 -> 97
                    1 -> 127
                    2 -> 119
                    3 -> 107
                    4 -> 31
                    5 -> 22
                    else -> 83
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes the decoded strings share the canonical instance of any equal
            // string.
            return String(chars).intern()
        }
    }

    //endregion
}
