/*
 * Tracks running tasks and turns them into throttled progress events for a UI. Tasks are
 * registered through addTask or runTask, and each is keyed by a generated name in a concurrent map
 * holding its ProgressController and ProgressState. Every change calls refresh, which folds all
 * task states into one summary NodeInfo with per-task children. The summary then goes to
 * scheduleUpdate, which emits it now or defers it on a timer. The summary message, the last
 * emission time and the pending timer task are state shared across those calls.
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
 * This is the coordinator for tasks
 *
 * @property delayMillis the interval at which events will be thrown
 * should more than one event get created in that interval the last one will be saved and used in
 * the next interval
 */
class TaskManager(private val delayMillis: Long = 1_000L) {

    private val updateEmitter =
        EventEmitter<NodeInfo>()
    /**
     * Keyed by ProgressState.name; the value pairs the controller handed to callers with the state
     * that refresh reads.
     */
    private val tasks = ConcurrentHashMap<String, Pair<ProgressController, ProgressState>>()
    /**
     * Only ever incremented, so each task name is distinct and a new task never overwrites an
     * existing map entry.
     */
    private val idCounter = AtomicInteger()
    /**
     * Last non-empty task status seen by refresh; it is kept across refreshes and cleared only
     * once the idle summary has been sent.
     */
    private var message = ""

    /**
     * Starting at Instant.MIN makes the first scheduleUpdate emit immediately even when not
     * forced.
     */
    private var lastUpdate = Instant.MIN

    /**
     * The timer to handle throttling of the events [updates]
     */
    private val timer = Timer(strings[5])

    /**
     * Deferred refresh that the next scheduleUpdate cancels before it emits or schedules again.
     */
    private var pendingTask: TimerTask? = null

    /**
     * An [EventRegistry] of the updates
     *
     * Events are throttled to only fire as often as [delayMillis]
     */
    val updates get() = updateEmitter.registry

    /**
     * Add a new task to the task list notify the UI
     */
    suspend fun addTask(
        taskName: Message,
        type: ProgressMode = ProgressMode.NORMAL,
        cancelable: Boolean = true
    ): ProgressController {
        // The state starts with counter 0, total 1, empty status and running false, with its
        // creation time used later by computeDelay.
        val state = ProgressState(
            strings[10] + idCounter.incrementAndGet(), Instant.now().toEpochMilli(), taskName, AtomicLong(), 1,
            type, "", cancelable, AtomicBoolean()
        )
        val pc = ProgressController(state, this)
        tasks[state.name] = pc to state
        // Forced so the new task appears at once instead of waiting out the throttle.
        refresh(true)
        return pc
    }

    /**
     * Add a new task to the task list notify the UI
     */
    suspend fun addTask(
        taskName: String, type: ProgressMode = ProgressMode.NORMAL,
        cancelable: Boolean = true
    ) =
        addTask(Message(taskName), type, cancelable)

    /**
     * Add a new task to the task list notify the UI. Execute the [action]. When the action is finished, notify the UI.
     */
    suspend fun runTask(
        taskName: String,
        type: ProgressMode = ProgressMode.NORMAL,
        cancelable: Boolean = true,
        action: suspend (pc: ProgressController) -> Unit
    ) {
        val pc = addTask(taskName, type, cancelable)
        // The failure is held rather than propagated so that complete always runs first, and it is
        // rethrown afterwards.
        var throwable: Throwable? = null
        try {
            action(pc)

        } catch (t: Throwable) {
            throwable = t
        }
        pc.complete()
        throwable?.let { throw throwable }
    }

    /**
     * Cancel the task with the given [id]; a reserved id applies to all tasks.
     */
    suspend fun cancelTask(id: String) {
        // One reserved id applies startIndeterminate to every task; any other id that is not in
        // the map returns without a refresh.
        if (id == strings[11]) {
            tasks.forEach { it.value.first.startIndeterminate() }
        } else {
            val p = tasks[id] ?: return
            p.first.startIndeterminate()
        }
        refresh(true)
    }

    /**
     * Remove the task from the task list
     */
    suspend fun removeTask(state: ProgressState) {
        // A task that is already gone returns without emitting.
        tasks.remove(state.name) ?: return
        refresh(true)
    }

    /**
     * Refresh the UI to represent the current task list
     */
    suspend fun refresh(force: Boolean = false) {
        // With no tasks a hidden summary is sent carrying the last status, and then the status is
        // reset.
        if (tasks.isEmpty()) {
            scheduleUpdate(
                NodeInfo(
                    strings[6], Message(), 1, 1, 0L,
                    ProgressMode.HIDDEN, false, true, message, emptyList()
                ), force
            )
            message = ""
            return
        }

        var total = 0L
        var current = 0L
        var maxDelay = 0L

        var titlePlaceholder = Message()
        var indeterminateTitlePlaceholder = Message()
        var inferior = false
        var cancelable = false

        var count = 0
        var indeterminateCount = 0

        // Shadows the field with a snapshot list of states, so later changes to the map do not
        // affect this pass.
        val tasks = tasks.values.map { it.second }

        tasks.forEach { curTask ->
            if (curTask.status.isNotEmpty()) message = curTask.status
            cancelable = cancelable || curTask.cancelable
            if (curTask.type == ProgressMode.INFERIOR) {
                // Each INFERIOR task overwrites the flag, so only the last one visited decides it,
                // and it is true while that task's counter is below its total.
                inferior = curTask.counter.get() < curTask.total
                return@forEach
            }
            if (curTask.type == ProgressMode.INDETERMINATE) {
                indeterminateCount++
                if (indeterminateTitlePlaceholder.title == "") indeterminateTitlePlaceholder = curTask.message
                return@forEach
            }
            // Tasks flagged running, and HIDDEN tasks, count towards neither the totals nor the
            // title.
            if (curTask.running.get()) return@forEach
            if (curTask.type == ProgressMode.HIDDEN) return@forEach
            // Counters outside 0..total are left out of the sums but the task is still counted.
            if (curTask.counter.get() in 0..curTask.total) {
                current += curTask.counter.get()
                total += curTask.total
            }
            val delay = computeDelay(curTask)
            maxDelay = max(maxDelay, delay)
            if (titlePlaceholder.title == "") titlePlaceholder = curTask.message
            count++
        }

        // Only NORMAL and INDETERMINATE tasks appear as children, each with its own remaining-time
        // estimate.
        val taggingLongTasks = tasks.filter {
            (it.type == ProgressMode.NORMAL || it.type == ProgressMode.INDETERMINATE)
        }.map {
            NodeInfo(
                it.name, it.message, it.counter.get(), it.total,
                computeDelay(it), it.type, false, it.cancelable, "", emptyList()
            )
        }

        // NORMAL tasks take priority, then INDETERMINATE, then INFERIOR, and otherwise the summary
        // is hidden.
        val data = when {
            count > 0 -> {
                if (count > 1) {
                    // With three counted tasks the title and text are translated with the first
                    // task's values and the number 2.
                    titlePlaceholder = Message(
                        getI18n().tr(strings[8], titlePlaceholder.title, (count - 1)), getI18n().tr(
                            strings[9], titlePlaceholder.text, (count - 1)
                        )
                    )
                }
                NodeInfo(
                    strings[6], titlePlaceholder, current, total, maxDelay,
                    ProgressMode.NORMAL, inferior, cancelable, message, taggingLongTasks
                )
            }

            indeterminateCount > 0 ->
                NodeInfo(
                    strings[6], indeterminateTitlePlaceholder, 0L, 1, 0L,
                    ProgressMode.INDETERMINATE, inferior, cancelable, message, taggingLongTasks
                )

            inferior -> NodeInfo(
                strings[6], Message(), 1, 1, maxDelay + 1,
                ProgressMode.INFERIOR, true, cancelable, message, taggingLongTasks
            )

            else -> NodeInfo(
                strings[6], Message(), current, total, maxDelay,
                ProgressMode.HIDDEN, false, cancelable, message, taggingLongTasks
            )
        }
        scheduleUpdate(data, force)
    }

    private suspend fun scheduleUpdate(data: NodeInfo, force: Boolean) {
        // The pending refresh is cancelled on every call, so at most one deferred emission is
        // outstanding.
        pendingTask?.cancel()
        if (force || lastUpdate.isBefore(Instant.now().minusMillis(delayMillis))) {
            updateEmitter.emit(data)
            lastUpdate = Instant.now()
            return
        }

        // An earlier deadline is kept. With delayMillis 1000 and a pending time 400 ms ahead, the
        // wait is 400; with no pending task the difference is negative, so the wait becomes 1000.
        var wanted =
            (pendingTask?.scheduledExecutionTime() ?: 0L) - Instant.now().toEpochMilli()
        if (0L > wanted || delayMillis < wanted) wanted = delayMillis

        // The deferred task is built from this manager and scheduled on the single timer thread.
        pendingTask =
            ScheduledRefresh(this).also { timer.schedule(it, wanted) }
    }

    /**
     * Estimates the remaining time as elapsed times (total/counter − 1). For example, 10000 ms
     * elapsed at 25 of 100 gives 10000 × 3 = 30000 ms. It is 0 before any progress or once the
     * counter reaches the total.
     */
    private fun computeDelay(task: ProgressState): Long {
        val time = Instant.now().toEpochMilli() - task.createdAt
        return if (time > 0 && task.total > task.counter.get() && task.counter.get() > 0) {
            (time * (task.total.toDouble() / task.counter.get() - 1)).roundToLong()
        } else 0
    }

    companion object {
        /**
         * String table, stored encoded and decoded once on class initialization
         */
        @JvmStatic
        private val strings: Array<String> = decodeStrings()

        /**
         * Fills the table chunk by chunk: the first chunk's length is given up front, each later
         * length is the character just before its chunk, and a second source is then read with
         * another key.
         */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(13)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = '/'.code
            var position = -1
            var key = 27
            while (true) {
                position++
                result[count++] = decode(key, prepare(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                    continue
                }
                // the second block is decoded with another key; after it the table is complete
                if (key == 112) break
                source = ""
                length = source.length
                chunkLength = '\u000C'.code
                position = -1
                key = 112
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * A one-character chunk gets an extra XOR with 0x30 before the main decoding.
         */
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with one of seven masks chosen by its
         * index modulo 7, and the interned result is returned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 96
                    1 -> 94
                    2 -> 86
                    3 -> 41
                    4 -> 87
                    5 -> 103
                    else -> 48
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
