/*
 * Handles a process in the Discovering state by attaching to its pid through ProcessLauncher and
 * turning the outcome into an event. On success it returns Attach with the handle, the pid and the
 * channel id that ToolManager matches to the connection, which may be null. When no channel
 * matches and the connection reports an installation directory, a tool scan of that directory is
 * started before Attach is returned. A missing process or any thrown error becomes Failure.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Attach
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Failure
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class DiscoveringStateWorker(
  private val toolManager: ToolManager,
  private val processLauncher: ProcessLauncher,
  private val localToolProvider: LocalToolProvider
) : ToolProcessStateWorker<ToolProcessState.Discovering> {
  override val state = ToolProcessState.Discovering::class

  override suspend fun handle(state: ToolProcessState.Discovering): ToolProcessEvent = try {
    Logger.debug("Discovered process ${state.connection.pid}, attempting to attach")
    // attach yields null when no process exists for the pid, which sends control to the Failure
    // branch below.
    val handle = processLauncher.attach(state.connection.pid)
    if (handle != null) {
      val pid = Pid(state.connection.pid)
      val channelId = toolManager.tryFindChannelId(state.connection)
      if (channelId == null) {
        // Unknown tool: scan its installation directory, the process is still attached without a channel
        state.connection.intelliJToolInformation?.installationDirectory?.let { installationDirectory ->
          Logger.debug("No channel found for tool at $installationDirectory, triggering tool detection")
          // Whatever the scan finds, this call still goes on to return Attach with a null channel
          // id.
          localToolProvider.initiateToolScan(installationDirectory.toPath())
        }
      }
      Attach(handle, pid, channelId)
    } else {
      Logger.debug("No process associated with pid ${state.connection.pid} found")
      Failure(IllegalStateException("No process associated with pid ${state.connection.pid} found"))
    }
  } catch (e: Throwable) {
    // If the coroutine was cancelled, this rethrows the cancellation. Because the catch takes
    // every Throwable, a cancelled call would otherwise be reported as a Failure.
    currentCoroutineContext().ensureActive()
    Logger.warn(e, "Attaching to discovered process ${state.connection.pid} wasn't successful")
    Failure(e)
  }
}
