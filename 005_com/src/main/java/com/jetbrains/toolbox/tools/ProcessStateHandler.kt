/*
 * Reacts to each new state of one tool process. For Terminated it first cancels the process scope.
 * It then asks the manager's state workers for a follow-up event and feeds that event back into
 * the state machine. An Attach event also registers the process in the manager's shared process
 * map under the event's pid, and the attach handling is launched only when that registration is
 * new.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.tinylog.kotlin.Logger

class ProcessStateHandler(
    private val toolProcess: ToolProcessManagerImpl.Companion.ToolProcessImpl,
    private val scope: CoroutineScope,
    private val manager: ToolProcessManagerImpl,
    private val coroutineScope: CoroutineScope,
    private val stateMachine: StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>
) {
    suspend operator fun invoke(state: ToolProcessState) {
        Logger.debug("${toolProcess.state.value.pidOrNull}: ${state::class.simpleName}")
        if (state == ToolProcessState.Terminated) {
            scope.cancel()
        }
        val event = manager.toolProcessStateWorkers.work(state)
        // Other coroutines get a chance to run after the workers and before the event is applied.
        yield()
        if (event != null) {
            // If coroutineScope was cancelled meanwhile, this throws and the event is dropped.
            coroutineScope.ensureActive()
            if (event is ToolProcessEvent.Attach) {
                val toolProcessId = ToolProcessManagerImpl.ToolProcessId(event.pid)
                var added = false
                // update may rerun this lambda on contention, so both branches set added, leaving
                // the outcome of the attempt that was stored.
                manager._processes.update { processes: Map<ToolProcessManagerImpl.ToolProcessId, ToolProcessManagerImpl.Companion.ToolProcessImpl> ->
                    if (processes.containsKey(toolProcessId)) {
                        added = false
                        return@update processes
                    } else {
                        added = true
                        processes + Pair(toolProcessId, toolProcess)
                    }
                }
                // A pid that is already in the map keeps its existing entry and skips the attach
                // handling, but the event still reaches the state machine below.
                if (added) {
                    manager.coroutineScope.launch {
                        with(manager) {
                            processAttachedEvent(event, stateMachine, toolProcessId)
                        }
                    }
                }
            }

            // Failures from the state machine are logged and not rethrown.
            try {
                stateMachine.process(event)
            } catch (e: Throwable) {
                Logger.error(e, "Cannot process $event")
            }
        }
    }
}
