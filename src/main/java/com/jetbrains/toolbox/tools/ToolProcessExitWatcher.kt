package com.jetbrains.toolbox.tools

import com.jetbrains.app.logger.LoggedError
import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.StateMachineException
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException
import org.tinylog.kotlin.Logger

/**
 * Watches the exit of a tool process.
 *
 * This class is responsible for handling the lifecycle of a tool process by
 * monitoring its exit status and performing necessary cleanup operations.
 *
 */
internal class ToolProcessExitWatcher(
    private val event: ToolProcessEvent.Attach,
    private val stateMachine: StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>,
    private val manager: ToolProcessManagerImpl,
    private val toolProcessId: ToolProcessId,
) {
    /**
     * @param scope The scope of the watching coroutine; it is cancelled when the state machine rejects the exit event.
     */
    suspend fun watch(scope: CoroutineScope) {
        try {
            // Suspends until the OS process ends, then reports Exit for its PID to the state
            // machine.
            val processExitAwaiter = ProcessExitAwaiter(event.processHandle)
            event
                .processHandle
                .let { processExitAwaiter.await() }
                .also { stateMachine.process(ToolProcessEvent.Exit(event.pid)) }
        } catch (sme: StateMachineException) {
            // A rejected Exit is logged, then wrapped in a CancellationException that keeps the
            // original as its cause. That exception cancels the watcher's scope.
            sme
                .let { LoggedError(it.message, it, true) }
                .also { Logger.error(it) }
                .let { CancellationException(sme.toString()).apply { initCause(sme) } }
                .also {
                    scope
                        .cancel(it)
                }
        } finally {
            // Runs on every path, including cancellation, so a later Attach with the same PID can
            // register again.
            manager._processes.update { it.minus(toolProcessId) }
        }
    }
}
