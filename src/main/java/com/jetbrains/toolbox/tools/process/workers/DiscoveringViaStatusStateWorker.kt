/*
 * Turns a DiscoveringViaStatus state into an event. The state already carries both the pid and the
 * channel id, so they pass straight into Attach once ProcessLauncher finds the process. A null
 * handle or a thrown Exception yields Failure.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Attach
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Failure
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Attaches to a process discovered through its built-in server.
 */
class DiscoveringViaStatusStateWorker(
  private val processLauncher: ProcessLauncher
) : ToolProcessStateWorker<ToolProcessState.DiscoveringViaStatus> {
  override val state = ToolProcessState.DiscoveringViaStatus::class

  override suspend fun handle(state: ToolProcessState.DiscoveringViaStatus): ToolProcessEvent = try {
    Logger.debug("Discovered process (built-in server) ${state.pid.value}, attempting to attach")
    val handle = processLauncher.attach(state.pid.value)
    if (handle != null) {
      Attach(handle, state.pid, state.channelId)
    } else {
      Logger.debug("No process associated with pid ${state.pid.value} found")
      Failure(IllegalStateException("No process associated with pid ${state.pid.value} found"))
    }
  } catch (e: Exception) {
    // Rethrows cancellation first, so a cancelled coroutine is not turned into a Failure event.
    currentCoroutineContext().ensureActive()
    Logger.warn(e, "Attaching to discovered process ${state.pid.value} wasn't successful")
    Failure(e)
  }
}
