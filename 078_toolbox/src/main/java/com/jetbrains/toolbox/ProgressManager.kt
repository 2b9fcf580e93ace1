/*
 * Tracks registered tasks and folds their per-task TransferState into one aggregate ProgressState,
 * which is pushed to listeners through a ListenerRegistry. createTask, cancelTask and removeTask
 * change a lock-guarded map, then call publish with force set. publish ranks the tasks to pick the
 * summary kind, and dispatch limits unforced emissions to one per updateInterval milliseconds. An
 * unforced state that arrives too soon is handed to a timer task instead.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.roundToLong

/**
 * updateInterval is the minimum gap, in milliseconds, between two unforced dispatches.
 */
class ProgressManager(private val updateInterval: Long = 1000L) {
    private val states = ListenerRegistry<ProgressState>()
    private val tasks: MutableMap<String, Pair<TransferTask, TransferState>> = mutableMapOf()
    private val idCounter = AtomicInteger()
    /**
     * Holds the most recent non-empty task description, copied into every dispatched state and
     * cleared after the empty-map dispatch.
     */
    private var lastTitle = ""
    /**
     * Instant.MIN makes the first throttle check pass, so the first unforced state is sent at
     * once.
     */
    private var lastUpdate = Instant.MIN
    private val lock = ReentrantLock()
    private val timer = Timer(Strings[7])
    /**
     * At most one deferred publish is kept, and each dispatch cancels the previous one.
     */
    private var pendingTask: TimerTask? = null

    val states_: ReadableSignal<ProgressState>
        get() = states.flow

    fun createTask(
        label: String,
        visibility: ProgressKind = ProgressKind.NORMAL,
        hidden: Boolean = true
    ): TransferTask {
        val state = TransferState(
            id = Strings[11] + idCounter.incrementAndGet(),
            total = Instant.now().toEpochMilli(),
            label = label,
            counter = AtomicLong(),
            capacity = 1,
            visibility = visibility,
            description = "",
            hidden = hidden,
            cancelled = AtomicBoolean()
        )
        val task = TransferTask(state, this)
        lock.withLock {
            tasks[state.id] = Pair(task, state)
        }
        publish(true)
        return task
    }

    fun cancelTask(id: String) {
        lock.withLock {
            // This reserved id cancels every registered task instead of looking one up.
            if (id == Strings[8]) {
                tasks.forEach { entry ->
                    entry.value.first.cancel()
                }
            } else {
                val pair = tasks[id] ?: return
                pair.first.cancel()
            }
        }
        publish(true)
    }

    private fun estimateRemaining(state: TransferState): Long {
        // Example: 10000 ms elapsed with counter 25 of capacity 100 gives a rate of 4.0, so the
        // estimate is 10000 × 3 = 30000 ms; a zero counter or a finished task yields 0.
        val elapsed = (Instant.now().toEpochMilli() - state.total)
        if (elapsed > 0 && state.capacity > state.counter.get() && state.counter.get() > 0) {
            val rate = 1.0 * state.capacity / state.counter.get()
            return (elapsed * (rate - 1)).roundToLong()
        } else return 0
    }

    private fun formatPercent(count: Long, capacity: Long): String {
        if (capacity <= 0) return ""
        // A count above capacity gives a fixed string rather than a percentage over 100; for
        // example, 30 of 200 gives "15".
        if (count > capacity) return Strings[5]
        return (count * 100 / capacity).toString()
    }

    fun publish(force: Boolean = false) {
        lock.withLock {
            // With no tasks, a finished HIDDEN state with no children is sent, still carrying the
            // old lastTitle, before that title is cleared.
            if (tasks.isEmpty()) {
                dispatch(ProgressState(Strings[3], "", "",
                    1, 1, 0, ProgressKind.HIDDEN, false, true, lastTitle, listOf()),
                    force)
                lastTitle = ""
                return
            }

            var done = 0L
            var total = 0L
            var eta = 0L
            var activeTasks = 0
            var indeterminateTasks = 0
            var title = ""
            var indeterminateTitle = ""
            var message = ""
            var messages: MutableList<String> = mutableListOf()
            var inferior = false
            var hidden = false

            val pairs = ArrayList<TransferState>()
            for (pair: Map.Entry<String, Pair<TransferTask, TransferState>> in tasks) pairs.add(pair.value.second)
            for (state: TransferState in pairs) {
                if (state.description.isNotEmpty()) {
                    lastTitle = state.description
                }
                // The aggregate is hidden if any task is hidden.
                hidden = hidden or state.hidden
                if (state.visibility == ProgressKind.INFERIOR) {
                    // Each INFERIOR task overwrites the flag, so only the last one in iteration
                    // order decides it, and none adds to the totals.
                    inferior = state.counter.get() < state.capacity
                    continue
                }
                if (state.visibility == ProgressKind.INDETERMINATE) {
                    ++indeterminateTasks
                    if (indeterminateTitle == "") {
                        indeterminateTitle = state.label
                    }
                    continue
                }
                // The cancelled check comes after the INFERIOR and INDETERMINATE branches, so
                // cancelled tasks of those kinds are still counted.
                if (state.cancelled.get() || state.visibility == ProgressKind.HIDDEN) {
                    continue
                }
                // A counter outside 0..capacity is left out of the sums, but the task still counts
                // as active and still feeds eta.
                if (state.counter.get() in 0..state.capacity) {
                    done += state.counter.get()
                    total += state.capacity
                }
                eta = maxOf(eta, estimateRemaining(state))
                if (title == "") {
                    title = state.label
                }
                messages.add(state.label + Strings[9] + formatPercent(state.counter.get(), state.capacity) +
                        Strings[4])
                ++activeTasks
            }

            // if several tasks are in progress, show the first one's label followed by the count of the others
            if (activeTasks > 1) {
                // Only when more than one task is active does the title gain the count of the
                // others and the message join the per-task lines.
                title += Strings[1] + (activeTasks - 1) + Strings[0]
                message = messages.joinToString(Strings[13])
            }

            val cleanupPairs = ArrayList<TransferState>()
            for (pair: Map.Entry<String, Pair<TransferTask, TransferState>> in tasks) cleanupPairs.add(pair.value.second)
            val cleanupRes = ArrayList<TransferState>()
            for (state: TransferState in cleanupPairs) {
                // Children include NORMAL and INDETERMINATE tasks, cancelled ones too, each with
                // its own estimate.
                if (state.visibility == ProgressKind.NORMAL || state.visibility == ProgressKind.INDETERMINATE) {
                    cleanupRes.add(state)
                }
            }
            val cleanup = ArrayList<ProgressState>()
            for (state: TransferState in cleanupRes) {
                cleanup.add(ProgressState(
                    state.id,
                    state.label,
                    "",
                    state.counter.get(),
                    state.capacity,
                    estimateRemaining(state),
                    state.visibility,
                    false,
                    state.hidden,
                    "",
                    listOf()))
            }

            // Priority: any active NORMAL task wins, then INDETERMINATE, then INFERIOR, otherwise
            // a HIDDEN summary.
            if (activeTasks > 0) {
                dispatch(ProgressState(Strings[3], title, message, done,
                    total, eta, ProgressKind.NORMAL,
                    inferior, hidden, lastTitle, cleanup),
                    force)
            } else if (indeterminateTasks > 0) {
                dispatch(ProgressState(Strings[3], indeterminateTitle, "",
                    0, 1, 0, ProgressKind.INDETERMINATE,
                    inferior, hidden, lastTitle, cleanup),
                    force)
            } else if (inferior) {
                dispatch(ProgressState(Strings[3], "", "",
                    1, 1, eta + 1, ProgressKind.INFERIOR,
                    true, hidden, lastTitle, cleanup),
                    force)
            } else {
                dispatch(ProgressState(Strings[3], "", "",
                    done, total, eta, ProgressKind.HIDDEN,
                    false, hidden, lastTitle, cleanup),
                    force)
            }
        }
    }

    private fun dispatch(state: ProgressState, force: Boolean) {
        // throttle dispatch rate
        lock.withLock {
            pendingTask?.cancel()
            // A state is sent now when forced or when more than updateInterval has passed since
            // the last send.
            if (force || lastUpdate.isBefore(Instant.now().minusMillis(updateInterval))) {
                states.dispatch(state)
                lastUpdate = Instant.now()
            } else {
                // Example: with an interval of 1000 and a previous task due 300 ms ahead, the
                // delay is 300; with none, the difference is negative, so the delay is 1000.
                val remainingAge = (pendingTask?.scheduledExecutionTime() ?: 0L) - Instant.now().toEpochMilli()
                val delay = if (remainingAge in 0..updateInterval) remainingAge else updateInterval
                val task = PublishTask(this, force, state)
                timer.schedule(task, delay)
                pendingTask = task
            }
        }
    }

    /**
     * publish runs even when the id is not registered.
     */
    fun removeTask(state: TransferState) {
        if (tasks.containsKey(state.id)) {
            lock.withLock {
                if (tasks.containsKey(state.id)) {
                    tasks.remove(state.id)
                }
            }
        }
        publish(true)
    }
}
