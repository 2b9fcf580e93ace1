/*
 * Tracks a set of progress tasks and folds them into one summary BuildInfo that is emitted on a
 * flow, at most once per delayMillis unless the call is forced. startTask registers a TaskState
 * with its ProgressController in a concurrent map and forces a refresh. removeTask and cancelTask
 * change the map or the controllers and also force a refresh. refreshState walks every task state,
 * sums progress and remaining-time estimates, and passes one summary to publishData, which either
 * emits it or schedules a ScopedRefreshTask on a Timer. Labels and separators come from a
 * companion string table built once in its init block.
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
 * delayMillis is the minimum gap between non-forced emissions; with the default 1000, a non-forced
 * refresh 300 ms after the last emission is deferred rather than published.
 */
internal class Logger2(
    private val delayMillis: Long = 1000
) {

    private val dataFlow = MutableFlow<BuildInfo>()

    /**
     * Keyed by TaskState.name, which is a fixed prefix plus the next idCounter value, so each
     * started task gets its own key; the concurrent map lets tasks be added and removed while
     * refreshState iterates.
     */
    private val tasks = ConcurrentHashMap<String, Pair<ProgressController, TaskState>>()

    private val idCounter = AtomicInteger()

    /**
     * Holds the last non-empty task label seen by refreshState; it is cleared after the empty-map
     * snapshot is published, so a later batch of tasks starts without a stale title.
     */
    private var title = ""

    /**
     * Instant.MIN lets the first non-forced publish pass the throttle check, because the current
     * time minus delayMillis is always after it.
     */
    private var lastUpdate: Instant = Instant.MIN

    private val timer = Timer(strings[8])

    /**
     * Holds the deferred refresh, if any; publishData cancels it on every call and may replace it.
     */
    private var pendingRefresh: TimerTask? = null


    /**
     * Add new task and start its progress.
     *
     * @param type - [ProgressMode]
     */
    suspend fun startTask(taskName: String, type: ProgressMode = ProgressMode.NORMAL, cancelable: Boolean = true): ProgressController {
        // createdAt is the start time in epoch milliseconds that estimateRemaining measures from;
        // counter 0 and size 1 make the task count as 0 of 1 until its controller updates them.
        val state = TaskState(name = strings[5] + idCounter.incrementAndGet(), createdAt = Instant.now().toEpochMilli(), taskName, counter = AtomicLong(0L), size = 1L, type, "", cancelable, AtomicBoolean(false))
        val controller = ProgressController(state, this)
        tasks[state.name] = controller to state
        // Forced, so the new task shows up at once regardless of the throttle.
        refreshState(force = true)
        return controller
    }

    /**
     * Add new task, run [action] with its controller and wait for the task to finish afterwards,
     * also when [action] fails.
     *
     * @param type - [ProgressMode]
     */
    suspend fun runTask(taskName: String, type: ProgressMode = ProgressMode.NORMAL, cancelable: Boolean = true, action: suspend (ProgressController) -> Unit) {
        val controller = startTask(taskName, type, cancelable)
        try {
            action(controller)
        } finally {
            // The wait happens whether action returns or throws; an exception propagates only
            // after awaitFinish returns.
            controller.awaitFinish()
        }
    }

    /**
     * Cancel the task with [id]
     *
     * A special [id] cancels all running tasks.
     */
    suspend fun cancelTask(id: String) {
        if (id == strings[11]) {
            // Calls start() on every registered controller; the map entries themselves stay in
            // place.
            tasks.values.forEach { it.first.start() }
        } else {
            // An unknown id returns early without a refresh.
            tasks[id]?.first?.start() ?: return
        }
        refreshState(force = true)
    }

    fun getDataFlow() = dataFlow.asFlow()

    /**
     * Estimate remaining time in milliseconds.
     */
    private fun estimateRemaining(state: TaskState): Long {
        val elapsed = Instant.now().toEpochMilli() - state.createdAt
        // Extrapolates linearly as elapsed × (size / counter − 1); for example, 2000 ms elapsed
        // with 25 of 100 done gives 2000 × (4 − 1) = 6000 ms. It returns 0 when nothing is done
        // yet, when the counter has reached the size, or when no time has passed, which also
        // avoids dividing by zero.
        return if (elapsed > 0L && state.size > state.counter.get() && state.counter.get() > 0)
            (elapsed * (state.size.toDouble() * 1.0 / state.counter.get() - 1)).roundToLong()
        else
            0L
    }

    /**
     * Gives an integer percent rounded down, so 37 of 200 gives 3700 / 200 = 18; the text is empty
     * when the total is zero or negative, and a fixed table string when the count exceeds the
     * total.
     */
    private fun formatPercent(c: Long, t: Long): String {
        return if (t <= 0L)
            ""
        else if (c > t)
            strings[9]
        else
            (100 * c / t).toString()
    }

    internal suspend fun refreshState(force: Boolean = false) {
        // With no tasks, a hidden 1-of-1 snapshot is published that still carries the current
        // title, and only then is the title cleared.
        if (tasks.isEmpty()) {
            publishData(BuildInfo(strings[10], "", "", 1, 1, 0, ProgressMode.HIDDEN, isInferiorRunning = false, canCancel = true, title, emptyList()), force)
            title = ""
        } else {
            var running = 0
            var indeterminate = 0
            var downloaded = 0L
            var total = 0L
            var t = 0L
            var running1 = ""
            var downloading = ""
            var running2 = ""
            val list = mutableListOf<String>()
            var CANCELABLE = false
            var isEnabled = false
            tasks.values.map { it.second }.forEach { task ->
                if (task.label.isNotEmpty())
                    title = task.label
                isEnabled = isEnabled || task.enabled
                if (task.config == ProgressMode.INFERIOR) {
                    CANCELABLE = task.counter.get() < task.size
                } else if (task.config == ProgressMode.INDETERMINATE) {
                    ++indeterminate
                    if (downloading == "") downloading = task.url
                } else if (!task.running.get() && task.config != ProgressMode.HIDDEN) {
                    // Only counters within 0..size add to the totals, so a negative or
                    // overshooting counter cannot distort the combined fraction, though the task
                    // still appears in the percent list.
                    if (task.counter.get() in 0..task.size) {
                        downloaded += task.counter.get()
                        total += task.size
                    }
                    val remaining = estimateRemaining(task)
                    // The summary's remaining time is the longest single estimate, not a sum.
                    t = max(t, remaining)
                    if (running1 == "") running1 = task.url
                    list.add(task.url + strings[13] + formatPercent(task.counter.get(), task.size) + strings[7])
                    ++running
                }
            }
            // With several counted tasks, the headline url gets a suffix with the number of other
            // tasks, and the second line lists every task with its percent; with a single task,
            // the second line stays empty.
            if (running > 1) {
                running1 += strings[4] + (running - 1) + strings[1]
                running2 = list.joinToString(strings[14])
            }

            // Per-task entries are built for NORMAL and INDETERMINATE tasks whatever their running
            // flag.
            val nl = tasks.values.map { it.second }.filter { it.config == ProgressMode.NORMAL || it.config == ProgressMode.INDETERMINATE }.map {
                BuildInfo(it.name, it.url, "", it.counter.get(), it.size, estimateRemaining(it), it.config, false, it.enabled, "", emptyList())
            }
            when {
                // Cases are checked in priority order: counted tasks, then indeterminate ones,
                // then an unfinished INFERIOR task, else a hidden summary. In the INFERIOR case t
                // is still 0, since only counted tasks raise it, so the reported remaining time is
                // 1.
                running > 0 -> publishData(BuildInfo(strings[10], running1, running2, progress = downloaded, total = total, t, ProgressMode.NORMAL, isInferiorRunning = CANCELABLE, canCancel = isEnabled, title, nl), force)
                indeterminate > 0 -> publishData(BuildInfo(strings[10], downloading, "", progress = 0, total = 1, 0, ProgressMode.INDETERMINATE, isInferiorRunning = CANCELABLE, canCancel = isEnabled, title, nl), force)
                CANCELABLE -> publishData(BuildInfo(strings[10], "", "", 1, 1, t + 1, ProgressMode.INFERIOR, isInferiorRunning = true, canCancel = isEnabled, title, nl), force)
                else -> publishData(BuildInfo(strings[10], "", "", downloaded, total, t, ProgressMode.HIDDEN, isInferiorRunning = CANCELABLE, canCancel = isEnabled, title, nl), force)
            }
        }
    }

    private suspend fun publishData(data: BuildInfo, force: Boolean) {
        // Cancelling first keeps at most one deferred refresh queued.
        pendingRefresh?.cancel()
        if (!force && !lastUpdate.isBefore(Instant.now().minusMillis(delayMillis))) {
            // Updated too recently: schedule a later refresh instead of publishing now
            val delay = (pendingRefresh?.scheduledExecutionTime() ?: 0L) - Instant.now().toEpochMilli()
            // The delay is measured against the just-cancelled task's scheduled time. If that time
            // lies within the next delayMillis, the new task keeps it; otherwise, with no earlier
            // task or a time already passed, it waits the full delayMillis. For example, a pending
            // refresh due in 400 ms with delayMillis 1000 is rescheduled for 400 ms.
            pendingRefresh = ScopedRefreshTask(this).also { timer.schedule(it, if (delay in 0..delayMillis) delay else delayMillis) }
            return
        }
        dataFlow.emit(data)
        // lastUpdate is set only after a real emission, so deferred calls do not extend the
        // throttle window.
        lastUpdate = Instant.now()
    }

    internal suspend fun removeTask(state: TaskState) {
        // Refreshes only when the task was still registered, so removing the same state twice
        // emits once.
        if (tasks.remove(state.name) != null)
            refreshState(force = true)
    }

    internal companion object {

        private val strings: Array<String>

        // Decodes the string table
        init {
            // The table has 15 slots, and requireNoNulls throws if decoding fills fewer.
            val table = arrayOfNulls<String>(15)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = '\u0011'
            var pos = -1
            var str: Array<String>? = null
            l1@ while (true) {
                var key = 90
                // Each chunk's length is read from the character just before it. The first pass
                // decodes with key 90, and when its data runs out, a second pass over another
                // packed string starts with key 33 and a chunk length of 2.
                var chunk = packed.substring(++pos, pos + chunkLength.code)
                var state = -1
                while (true) {
                    val decoded = decryptString(key, toXorChars(chunk))
                    when (state) {
                        0 -> {
                            table[count++] = decoded
                            pos += chunkLength.code
                            if (pos < length) {
                                chunkLength = packed[pos]
                            } else {
                                str = table.requireNoNulls()
                                break@l1
                            }
                        }
                        else -> {
                            table[count++] = decoded
                            pos += chunkLength.code
                            if (pos < length) {
                                chunkLength = packed[pos]
                                continue@l1
                            }
                            packed = ""
                            length = packed.length
                            chunkLength = '\u0002'
                            pos = -1
                        }
                    }
                    key = 33
                    chunk = packed.substring(++pos, pos + chunkLength.code)
                    state = 0
                }
            }
            strings = requireNotNull(str)
        }

        /**
         * Single-character chunks get an extra XOR with 25 before the shared decoding; longer
         * chunks pass through unchanged.
         */
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 25).toChar()
            }
            return chars
        }

        /**
         * XORs each char in place with key xor a mix value that repeats every 7 positions, then
         * interns the resulting string.
         */
        private fun decryptString(key: Int, chars: CharArray): String {
            val length = chars.size
            var keyValue = key
            var index = 0
            while (true) {
                if (length <= index) return String(chars).intern()
                val ch = chars[index]
                var mix = when (index % 7) {
                    0 -> 57
                    1 -> 17
                    2 -> 48
                    3 -> 30
                    4 -> 16
                    5 -> 75
                    else -> 25
                }
                chars[index] = (ch.code xor (keyValue xor mix)).toChar()
                ++index
            }
        }
    }
}
