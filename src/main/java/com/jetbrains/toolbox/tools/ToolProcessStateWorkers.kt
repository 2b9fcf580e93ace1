/*
 * Routes each tool process state to the single worker registered for its class and returns that
 * worker's event, or null.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.reflect.KClass
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class ToolProcessStateWorkers(processWorkers: List<ToolProcessStateWorker<out ToolProcessState>>) {

    /**
     * Keyed by each worker's state class; the unchecked cast lets work pass any state to the
     * worker found.
     */
    @Suppress("UNCHECKED_CAST")
    private val _processStateWorkers: Map<KClass<ToolProcessState>, ToolProcessStateWorker<ToolProcessState>> =
        processWorkers.associateBy { it.state }
            as Map<KClass<ToolProcessState>, ToolProcessStateWorker<ToolProcessState>>

    init {
        // A worker missing from the map was overwritten by another worker for the same state.
        for (worker in processWorkers) {
            check(worker in _processStateWorkers.values) {
                "Single state worker is allowed for a state ${worker.state}: ${worker::class.simpleName} " +
                        "conflicts with ${_processStateWorkers[worker.state]}"
            }
        }
    }

    /**
     * Lookup uses the exact runtime class, so a subclass of a registered state, like an
     * unregistered state, finds no worker and yields null.
     */
    suspend fun work(state: ToolProcessState): ToolProcessEvent? = _processStateWorkers[state::class]?.handle(state)
}
