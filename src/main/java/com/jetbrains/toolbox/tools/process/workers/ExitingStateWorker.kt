/*
 * Requests termination of a process in the Exiting state. handle attaches to the pid and then
 * either kills the process forcibly or lets gracefulShutdown choose a shutdown route. A true
 * result yields no event, while false or any thrown error yields Failure. gracefulShutdown reads
 * the current ToolManager model and the discovery status map to choose between AirStatusManager,
 * IntelliJDiscoveryStatusManager and IntelliJStatusManager.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.air.AirStatusManager
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessEvent.Failure
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import java.util.NoSuchElementException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class ExitingStateWorker(
  private val toolManager: ToolManager,
  private val intelliJDiscoveryStatusManager: IntelliJDiscoveryStatusManager,
  private val intelliJStatusManager: IntelliJStatusManager,
  private val airStatusManager: AirStatusManager,
  private val processLauncher: ProcessLauncher,
) : ToolProcessStateWorker<ToolProcessState.Exiting> {
  override val state = ToolProcessState.Exiting::class

  /**
   * No event when the kill or shutdown request succeeded; this worker does not
   * wait for the process to exit.
   */
  override suspend fun handle(state: ToolProcessState.Exiting): ToolProcessEvent? =
    try {
      // A missing process is turned into an exception so that it goes through the same catch path
      // and becomes a Failure.
      val handle = processLauncher.attach(state.pid.value) ?: throw NoSuchElementException("Process not found")
      val success = if (state.forced) {
        handle.destroyForcibly()
      } else {
        gracefulShutdown(state)
      }

      if (success) null else {
        Logger.warn("Termination of the process ${state.pid} wasn't successful")
        Failure(IllegalStateException("Termination of the process ${state.pid} wasn't successful"))
      }
    } catch (e: Throwable) {
      // Rethrows cancellation so that a cancelled termination does not produce a Failure event.
      currentCoroutineContext().ensureActive()
      Logger.warn(e, "Error during process ${state.pid} termination")
      Failure(e)
    }

  /**
   * The checks run in a fixed order: an Air tool with a channel id, then a pid present in the
   * discovery status, then the built-in server by channel id, and finally discovery by pid as a
   * fallback. For example, a non-Air tool whose pid is in the discovery status is shut down
   * through discovery even though it has a channel id.
   */
  private suspend fun gracefulShutdown(state: ToolProcessState.Exiting): Boolean {
    val channelId = state.channelIdOrNull

    // When the model has no entry for the channel, tool is null and isAir is false, so Air is
    // never chosen.
    val tool = toolManager.model.value[channelId]?.tool
    val isAir = tool?.toolId == WellKnownApplications.air
    val supportDiscovery = intelliJDiscoveryStatusManager.status.value.containsKey(state.pid)

    return if (channelId != null && isAir) {
      Logger.debug("Shutting down Air (${state.pid})")
      airStatusManager.shutdown(channelId)
    } else if (supportDiscovery) {
      Logger.debug("Shutting down IDE (${state.pid})")
      intelliJDiscoveryStatusManager.shutdown(state.pid)
    } else if (channelId != null) {
      Logger.debug("Shutting down IDE (${state.pid}) via built in server")
      intelliJStatusManager.shutdown(channelId)
    } else {
      Logger.warn("No channel id found for pid ${state.pid}, falling back to discovery")
      intelliJDiscoveryStatusManager.shutdown(state.pid)
    }
  }
}
