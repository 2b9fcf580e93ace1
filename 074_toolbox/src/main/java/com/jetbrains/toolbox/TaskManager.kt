/*
 * Tracks running tasks and folds them into one progress summary that it publishes to a store that
 * callers read through getStore. startTask registers a TaskState, paired with the ProgressReporter
 * it returns, under a fresh id. cancelTask and removeTask change that map, and each change calls
 * refreshSummary, which rebuilds the summary from every entry. publish limits how often that
 * summary reaches the store: forced calls always go through, and unforced calls go through only
 * once refreshDelay has passed since the last publish.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToLong

class TaskManager(private val refreshDelay: Long = 1000L ) {
    private val store = ScopeHelper<ProgressInfo>()
    /**
     * Keyed by task id; the pair keeps the reporter next to its state so that cancelTask can reach
     * the reporter and refreshSummary can read the state.
     */
    private val taskStates: ConcurrentHashMap<String, Pair<ProgressReporter, TaskState>> = ConcurrentHashMap()
    private val idCounter = AtomicInteger()
    private var summary = ""
    /**
     * Instant.MIN makes the first unforced publish pass the refreshDelay check.
     */
    private var lastUpdate = Instant.MIN
    private val timer: Timer = Timer(TimerName)
    private var pendingRefresh: TimerTask? = null

    fun getStore() = store.readOnly()

    suspend fun startTask(
        taskName: TextPair,
        type: ProgressState = ProgressState.NORMAL,
        cancelable: Boolean = true
    ): ProgressReporter {
        // Ids come from an atomic counter, so concurrent starts never share an id. Progress starts
        // at 0 of a max of 1.
        val taskState = TaskState(
            id = "$TaskPrefix${idCounter.incrementAndGet()}",
            start = Instant.now().toEpochMilli(),
            text = taskName,
            progress = AtomicLong(0L),
            max = 1L,
            type = type,
            description = "",
            cancelable = cancelable,
            cancelled = AtomicBoolean(false),
        )
        val context = ProgressReporter(taskState, this)
        taskStates[taskState.id] = Pair(context, taskState)
        // Forced so that a new task shows at once, without waiting for the throttle.
        refreshSummary(true)
        return context
    }

    suspend fun startTask(
         taskName: String,
         type: ProgressState = ProgressState.NORMAL,
         cancelable: Boolean = true
    ): ProgressReporter {
          return startTask(TextPair(taskName), type, cancelable)
    }
    suspend fun runTask(
        taskName: String,
        type: ProgressState = ProgressState.NORMAL,
        cancelable: Boolean = true,
        action: suspend (ProgressReporter) -> Unit
    ) {

        // The reporter is finished on both the normal and the throwing path, and any Throwable
        // from the action is rethrown after finish.
        val context =  startTask(taskName, type, cancelable)
        try {
            action(context)
        } catch (e: Throwable) {
            context.finish()
            throw e
        }
        context.finish()
    }


    suspend fun cancelTask(id: String) {
        // The AllTasksId sentinel cancels every entry and then does one forced refresh instead of
        // one per task.
        if (id == AllTasksId) {
            // cancels every running task
            for (entry in taskStates.entries) {
                entry.value.first.cancel()
            }
            refreshSummary(true)
            return
        }
        // An unknown id is ignored without a refresh.
        val context = taskStates[id] ?: return
        context.first.cancel()
        refreshSummary(true)
    }



    suspend fun removeTask(state: TaskState) {
        // A refresh happens only if the id was still present, so removing the same state twice
        // publishes once.
        if (null != taskStates.remove(state.id)) {
            refreshSummary(true)
        }
    }

    suspend fun refreshSummary(force: Boolean = false) {
        if (taskStates.isEmpty()) {
            // The summary text from the last non-empty round is sent once with this hidden entry,
            // then cleared.
            publish(
                ProgressInfo(
                    id = SummaryId,
                    text = TextPair(),
                    progress = 1,
                    max = 1L,
                    timeToComplete = 0L,
                    type = ProgressState.HIDDEN,
                    inferior = false,
                    visible = true,
                    summary = summary,
                    items = listOf()
                ),
                force
            )
            summary = ""
            return
        }

        var count = 0
        var indeterminateCount = 0
        var progress = 0L
        var max = 0L
        var biggestEstimate = 0L
        var taskText = TextPair()
        var indeterminateText = TextPair()
        var inferior = false
        var cancelable = false
        // INFERIOR and INDETERMINATE tasks are handled first and skip the totals. The remaining
        // non-cancelled, non-HIDDEN tasks add to the counts and sums.
        for (state in taskStates.values.map { it.second }) {
            // The last non-empty description in map iteration order becomes the summary.
            if (state.description.isNotEmpty()) summary = state.description
            cancelable = cancelable or state.cancelable
            if (state.type == ProgressState.INFERIOR) {
                inferior = state.progress.get() < state.max
                continue
            }
            if (state.type == ProgressState.INDETERMINATE) {
                indeterminateCount += 1
                if (indeterminateText.first == "") {
                    indeterminateText = state.text
                }
                continue
            }
            if (!state.cancelled.get() && state.type != ProgressState.HIDDEN) {
                // Progress is summed only when it lies in 0..max. For example, 30/100 and 50/200
                // give 80/300. A task outside that range still counts toward count and can still
                // supply the text.
                if (state.progress.get() in 0..state.max) {
                    progress += state.progress.get()
                    max += state.max
                }
                val estimate = estimateTimeLeft(state)
                biggestEstimate = Math.max(biggestEstimate, estimate)
                if (taskText.first == "") taskText = state.text
                count += 1
            }
        }
        // With more than one counted task, the first task's text is wrapped in a translated form
        // that carries the number of other tasks. For example, three tasks give others = 2.
        if (count > 1) {
            val others = count - 1

                taskText = TextPair(
                    i18n.tr(MultipleTasksText, taskText.first, others),
                    i18n.tr(MultipleTasksTooltip, taskText.second, others)
                )

        }
        // The per-task items list only NORMAL and INDETERMINATE tasks, cancelled ones included.
        // Each item has its own time estimate.
        val items = taskStates.values.map { it.second }
            .filter { taskState -> taskState.type == ProgressState.NORMAL || taskState.type == ProgressState.INDETERMINATE }.map { taskState ->
                ProgressInfo(
                    taskState.id,
                    taskState.text,
                    taskState.progress.get(),
                    taskState.max,
                    estimateTimeLeft(taskState),
                    taskState.type,
                    false,
                    taskState.cancelable,
                    "",
                    listOf()
                )
            }
        // Branch priority: counted normal tasks, then indeterminate ones, then an unfinished
        // inferior task, else a hidden summary.
        if (count > 0) {
            publish(
                ProgressInfo(
                    id = SummaryId,
                    text = taskText,
                    progress = progress,
                    max = max,
                    timeToComplete = biggestEstimate,
                    type = ProgressState.NORMAL,
                    inferior = inferior,
                    visible = cancelable,
                    summary = summary,
                    items
                ),
                force
            )
        } else if (indeterminateCount > 0) {
            publish(
                ProgressInfo(
                    id = SummaryId,
                    text = indeterminateText,
                    progress = 0L,
                    max = 1,
                    timeToComplete = 0L,
                    type = ProgressState.INDETERMINATE,
                    inferior = inferior,
                    visible = cancelable,
                    summary = summary,
                    items
                ),
                force
            )
        } else if (inferior) {
            publish(
                ProgressInfo(
                    id = SummaryId,
                    text = TextPair(),
                    progress = 1,
                    max = 1,
                    timeToComplete = biggestEstimate + 1,
                    type = ProgressState.INFERIOR,
                    inferior = true,
                    visible = cancelable,
                    summary = summary,
                    items
                ),
                force
            )
        } else {
            publish(
                ProgressInfo(
                    id = SummaryId,
                    text = TextPair(),
                    progress = progress,
                    max = max,
                    timeToComplete = biggestEstimate,
                    type = ProgressState.HIDDEN,
                    inferior = false,
                    visible = cancelable,
                    summary = summary,
                    items
                ),
                force
            )
        }
    }

    // Publishes at most once per refreshDelay unless forced; otherwise schedules a delayed refresh.
    private suspend fun publish(data: ProgressInfo, force: Boolean) {
        // Any pending timer task is cancelled before each publish attempt.
        pendingRefresh?.cancel()
        if (force || lastUpdate.isBefore(Instant.now().minusMillis(refreshDelay))) {
            store.publish(data)
            lastUpdate = Instant.now()
        } else {
            val refresh = object : TimerTask() {
                override fun run() {
                    pendingRefresh = null
                }
            }
            val timeEstimate = pendingRefresh?.scheduledExecutionTime() ?: 0L
            val remaining = timeEstimate - Instant.now().toEpochMilli()
            // With no earlier pending task the estimate is 0, so remaining is negative and the
            // full refreshDelay is used. With refreshDelay 1000 and a pending time 400 ms ahead,
            // the delay is 400.
            timer.schedule(refresh, if (remaining < 0 || remaining > refreshDelay) refreshDelay else remaining)
            pendingRefresh = refresh
        }
    }

    /**
     * Scales elapsed time by the remaining fraction. With 10000 ms elapsed and progress 25 of 100,
     * the result is 10000 × (100/25 − 1) = 30000 ms. It returns 0 when nothing has progressed,
     * when the task is at or past max, or when no time has elapsed.
     */
    private fun estimateTimeLeft(state: TaskState): Long {
        val running = Instant.now().toEpochMilli() - state.start
        return if (running > 0 && state.max > state.progress.get() && state.progress.get() > 0L) {
            (running * ((1.0 * state.max / state.progress.get()) - 1)).roundToLong()
        } else 0
    }

    companion object
}
