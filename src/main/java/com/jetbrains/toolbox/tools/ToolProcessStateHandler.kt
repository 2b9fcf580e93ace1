package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.pidOrNull

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await

import org.tinylog.kotlin.Logger

/**
 * Runs once per state through collectLatest, so a newer state cancels a call that is still
 * running.
 */
internal class ToolProcessStateHandler(
  private val toolProcess: ToolProcessManagerImpl.ToolProcessImpl,
  private val scope: CoroutineScope,
  private val manager: ToolProcessManagerImpl,
  private val stateMachine: StateMachine<
    ToolProcessState,
    ToolProcessEvent,
    ToolProcessEvent.Queueable,
    ToolProcessEvent.Multiqueueable
    >
) : suspend (ToolProcessState) -> Unit {
  override suspend fun invoke(state: ToolProcessState) {
    Logger.debug("${toolProcess.state.value.pidOrNull}: ${state::class.simpleName}")
    // Cancelling the process scope also cancels this handler. The yield below then throws, so no
    // event from a Terminated state is processed.
    if (state is ToolProcessState.Terminated) {
      scope.cancel()
    }

    val event = manager.toolProcessStateWorkers.work(state)

    // Give a newer state the chance to cancel this handler before the event is processed
    yield()

    if (event != null) {
      currentCoroutineContext().ensureActive()

      // Failures are logged so that the collector keeps handling later states.
      try {
        stateMachine.process(event)
      } catch (t: CancellationException) {
        throw t
      } catch (t: Throwable) {
        Logger.error(t, "Cannot process $event")
      }

      // An Attach event registers the process under its pid unless the pid is already taken. This
      // comes after the Attach is processed, so a status sent on registration finds it attached.
      if (event is ToolProcessEvent.Attach) {
        val pid: Pid = event.pid
        var added = false
        manager._processes.update { set ->
          added = !set.containsKey(ToolProcessManagerImpl.ToolProcessId(pid))
          if (added) set + (ToolProcessManagerImpl.ToolProcessId(pid) to toolProcess) else set
        }
        // Launched outside update, which may run its lambda more than once.
        if (added) {
          // The exit watcher runs in the manager's scope so that it outlives the process scope.
          // The finally block removes the entry even when the watcher is cancelled.
          manager.coroutineScope.launch {
            try {
              event.processHandle.onExit().await()
              stateMachine.process(ToolProcessEvent.Exit(event.pid))
            } finally {
              manager._processes.update { it - ToolProcessManagerImpl.ToolProcessId(pid) }
            }
          }
        }
      }
    }
  }
}
