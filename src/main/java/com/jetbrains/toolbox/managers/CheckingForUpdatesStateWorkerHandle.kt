/*
 * Re-checks the remote feed for one channel before its pending change goes ahead. It asks the
 * worker for fresh change options for the tool instance built from the state. A newer update
 * replaces the state's options. If the update is unchanged, or fetching fails with an ordinary
 * exception, the existing options are kept. Both outcomes return a Refreshed event.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

internal class CheckingForUpdatesStateWorkerHandle(
  private val state: ChannelState.CheckingForUpdates,
  private val worker: CheckingForUpdatesStateWorker,
) {
  suspend operator fun invoke(): ChannelEvent.Refreshed {
    val toolInstance = state.toToolInstance()

    try {
      val newOptions = coroutineScope { worker.options(toolInstance) }
      // Only the update field is compared, so fresh options that differ in other fields alone
      // still keep the old options.
      if (newOptions.update != state.changeOptions.update) {

        Logger.info(
          "New build found. ${worker.getBuildId(newOptions)} will be installed instead of ${
            worker.getBuildId(state.changeOptions)
          }"

        )
        return ChannelEvent.Refreshed(toolInstance, newOptions)
      }
    } catch (e: ResultException) {
      Logger.error("Failed to update remote feed: ${e.message}")
    } catch (e: Exception) {
      // A cancelled coroutine rethrows here instead of quietly falling back to the old build.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to update remote feed")
    }
    Logger.debug("No updates found. Proceeding with the target build(${worker.getBuildId(state.changeOptions)}).")
    return ChannelEvent.Refreshed(toolInstance, state.changeOptions)

  }
}
