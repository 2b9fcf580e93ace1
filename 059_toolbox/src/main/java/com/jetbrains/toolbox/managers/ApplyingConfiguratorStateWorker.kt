/*
 * Moves a channel out of the applying-configurator state. It asks the state's configurator to
 * reconfigure the tool instance built from that state. It then reports Completed with the channel
 * and tool of the returned instance, or Failed if reconfiguring throws.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class ApplyingConfiguratorStateWorker : ChannelStateWorker<ChannelState.ApplyingConfigurator> {
  override val state = ChannelState.ApplyingConfigurator::class

  override suspend fun handle(state: ChannelState.ApplyingConfigurator): ChannelEvent {
    return try {
      val toolInstance = with(state) { configurator.reconfigure(toToolInstance()) }
      ChannelEvent.Completed(toolInstance.channel, toolInstance.tool)
    } catch (e: Exception) {
      // Rethrows if this coroutine was cancelled, so a cancelled job is not logged and reported as
      // a failed configurator.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to apply configurator ${state.configurator::class.simpleName} for ${state.channel.displayNameWithVersion(state.tool)}")
      ChannelEvent.Failed()
    }

  }
}
