/*
 * Runs a suspending block and, when the coroutine context carries an EnterpriseFusContext, logs a
 * vararg statistics event with its start time, finish time and duration. Both measure overloads
 * look up that context element and hand the block to measured. Its callback then fills the event's
 * id, its timing and, through filler, fields taken from the block's result. The tool variant also
 * records a tool id.
 */
package com.jetbrains.toolbox.enterprise.fus

import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext

/**
 * Perform [func] and measure its duration, log an event with it
 */
suspend fun <D : FusFieldDescriptions.EnterpriseTimedEvent, T> measure(
    event: VarargEventId<D>,
    filler: (D, T) -> Unit = { _, _ -> },
    func: suspend CoroutineScope.() -> T
): T = coroutineScope {
    // Without an EnterpriseFusContext nothing is logged, and the block's result is returned
    // directly.
    currentCoroutineContext()[EnterpriseFusContext.Key].let {
        if (it == null) func()
        else measured(func) {res, startedAt, finishedAt ->
            it.statisticsManager.logger.logVararg(event) {
                id = it.id
                totalTiming = FusFieldDescriptions.totalTimingField.buildValue {
                    this.startedAt = startedAt
                    this.finishedAt = finishedAt
                    // Clamped so that a wall clock stepping backwards between the two reads gives
                    // 0: start 1000 and finish 990 yield 0, not -10.
                    this.durationMs = (finishedAt - startedAt).coerceAtLeast(0)
                }
                // Runs after the standard fields are set, so it sees them and can overwrite them.
                filler(this, res)
            }
        }
    }
}

/**
 * Perform [func] and measure its duration, log an event with it
 */
suspend fun <D : FusFieldDescriptions.EnterpriseTimedToolEvent, T> measure(
    event: VarargEventId<D>,
    toolInstance: ToolInstance,
    filler: (D, T) -> Unit = { _, _ -> },
    func: suspend CoroutineScope.() -> T
): T = coroutineScope {
    currentCoroutineContext()[EnterpriseFusContext.Key].let {
        if (it == null) func()
        else measured(func) {res, startedAt, finishedAt ->
            it.statisticsManager.logger.logVararg(event) {
                id = it.id
                totalTiming = FusFieldDescriptions.totalTimingField.buildValue {
                    this.startedAt = startedAt
                    this.finishedAt = finishedAt
                    this.durationMs = (finishedAt - startedAt).coerceAtLeast(0)
                }
                // The tool is identified by its hash code written as decimal text.
                this.toolId = toolInstance.hashCode().toString()
                filler(this, res)
            }
        }
    }
}

/**
 * Runs [func], then passes its result together with start and end timestamps to [register]
 */
private suspend fun <T> measured(
    func: suspend CoroutineScope.() -> T,
    register: suspend (T, startedAt: Long, finishedAt: Long) -> Unit
) = coroutineScope {
    val startedAt = System.currentTimeMillis()
    val res = func()
    val finishedAt = System.currentTimeMillis()
    // If func throws, this call is never reached, so a failed run logs no event.
    register(res, startedAt, finishedAt)
    res
}
