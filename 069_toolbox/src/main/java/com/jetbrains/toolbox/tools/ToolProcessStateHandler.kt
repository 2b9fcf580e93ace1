/*
 * Reacts to each new state of one tool process. It cancels the process scope on Terminated and
 * asks the manager's state workers for an event. That event goes into the state machine. An Attach
 * event first registers the process under the attached pid in the manager's process map.
 * runCreatedProcess is launched in the manager's scope only when that id was new. Failures from
 * the state machine are logged and dropped, but cancellation propagates.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Multiqueueable
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Queueable
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.tinylog.kotlin.Logger

/**
 * Handles the state machine for a tool process
 */
private class ToolProcessStateHandler(
  private val toolProcess: ToolProcessImpl,
  private val scope: CoroutineScope,
  private val manager: ToolProcessManagerImpl,
  private val stateMachine: StateMachine<ToolProcessState, ToolProcessEvent, Queueable, Multiqueueable>
) : suspend (ToolProcessState) -> Unit {

  override suspend fun invoke(state: ToolProcessState) {
    Logger.debug("${getPidOrNull(toolProcess.state.value)}: ${state::class.simpleName}")
    if (state == ToolProcessState.Terminated) {
      scope.cancel()
    }

    // A null result means there is no event, and the call ends after the yield.
    val event = manager.toolProcessStateWorkers.work(state)
    // yield lets other coroutines run. Like ensureActive below, it throws CancellationException if
    // the current coroutine has been cancelled.
    yield()
    if (event != null) {
      currentCoroutineContext().ensureActive()
      if (event is ToolProcessEvent.Attach) {
        val toolProcessId = ToolProcessId(event.pid)
        var added = false
        manager._processes.update {
          // update may retry its lambda, so added holds the value from the last run, whose result
          // was stored.
          added = !it.contains(toolProcessId)
          if (!added) {
            //already there
            it
          } else {
            //not here, so it means that we didn't know about this process yet
            it + (toolProcessId to toolProcess)
          }
        }
        // Launched outside update, which may run its lambda more than once.
        if (added) {
          manager.coroutineScope.launch {
            runCreatedProcess(event, stateMachine, manager, toolProcessId)
          }
        }

      }
      try {
        stateMachine.process(event)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        Logger.error(e, "Cannot process $event")
      }


    }
  }

}
