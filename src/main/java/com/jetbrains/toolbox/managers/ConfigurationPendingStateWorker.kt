/*
 * Moves a channel out of configuration-pending, either by delegating to the tool stop helper or by
 * running the state's terminator. The outcome becomes the next event: a false terminator result
 * gives Failed, and true gives Completed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ConfigurationPendingStateWorker(
  private val toolStopHelper: ToolStopHelper,
) : ChannelStateWorker<ChannelState.ConfigurationPending> {
  override val state = ChannelState.ConfigurationPending::class

  override suspend fun handle(state: ChannelState.ConfigurationPending): ChannelEvent {
    val restartState = state.restartState
    // A stopping tool takes the stop helper's path with its force flag, and the terminator is
    // skipped.
    if (restartState is ChannelState.SupportRestart.State.ToolIsStopping) {
      return toolStopHelper.stopTool(state.toToolInstance(), restartState.force)
    }
    val result = state.terminator.terminate(state.toToolInstance())

    return if (!result) ChannelEvent.Failed() else ChannelEvent.Completed(state.channel, state.tool)
  }
}
