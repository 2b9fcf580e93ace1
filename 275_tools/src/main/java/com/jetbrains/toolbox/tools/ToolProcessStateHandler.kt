package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlin.coroutines.coroutineContext
import org.tinylog.kotlin.Logger

/**
 * Handler class responsible for processing the state of a <b>tool process</b>.
 *
 * @property stateMachine The state machine responsible for managing the tool process states.
 */
internal class ToolProcessStateHandler(
    private val stateMachine: StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>,
    private val toolProcess: ToolProcessImpl,
    private val scope: CoroutineScope,
    private val manager: ToolProcessManagerImpl,
) {
    /**
     * Handles the given state of the tool process.
     *
     * This method performs the following steps:
     * 1. Logs the current PID and the simple class name of the state.
     * 2. If the state is `Terminated`, cancels the scope.
     * 3. Executes the worker associated with the given state to determine the next event, then yields.
     * 4. If the next event is an `Attach` event:
     *    - Adds the tool process to the active processes map if it is not already present.
     *    - Launches a coroutine to watch for the process exit event.
     * 5. Processes the next event using the state machine.
     * 6. Logs any errors that occur during event processing.
     *
     */
    suspend fun handle(state: ToolProcessState) {
        Logger.debug("${toolProcess.state.value.getPidOrNull()}: ${state::class.simpleName}")

        if (state is ToolProcessState.Terminated) scope.cancel()

        // A null event from the worker means this state needs no follow-up, and nothing is
        // processed.
        manager
            .toolProcessStateWorkers
            .work(state)
            .also { yield() }
            ?.also {
                // Throws if this handler was cancelled, so an event worked out for an outdated
                // state is never processed.
                coroutineContext.ensureActive()
                if (it is ToolProcessEvent.Attach) {
                    val id = ToolProcessId(it.pid)
                    // Only the first Attach for a PID registers the process and starts an exit
                    // watcher. A repeated Attach keeps the existing entry.
                    var added = false
                    manager._processes.update { ps ->
                        added = !ps.containsKey(id)
                        if (added) ps + (id to toolProcess) else ps
                    }
                    // Launched outside update, which may run its lambda more than once. The
                    // watcher runs in the manager's scope, not in this process's scope, so
                    // cancelling that scope on Terminated does not stop it.
                    if (added) {
                        manager.coroutineScope.launch {
                            ToolProcessExitWatcher(it, stateMachine, manager, id)
                                .watch(this)
                        }
                    }
                }

                // Failures are logged rather than rethrown, so collection of later states
                // continues.
                try {
                    stateMachine.process(it)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Logger.error(e, "Cannot process $it")
                }
            }
            ?: return
    }
}
