package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.Configuring.Configurators
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.sortedTopologically
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Runs the update configurators on a freshly updated tool, one per step; each also sees the tool as
 * it was before the update. The first step lines them up (highest priority first, each after the
 * configurators whose side effects it waits for), every further step runs the next one and hands
 * its result on, and the last step reports the configured tool as installed. A failing
 * configurator is logged and skipped.
 */
class ConfiguringAfterUpdateStateWorker(
  private val toolUpdateConfigurators: List<ToolUpdateConfigurator>,
) : ChannelStateWorker<ChannelState.ConfiguringAfterUpdate> {
  override val state: KClass<ChannelState.ConfiguringAfterUpdate>
    get() = ChannelState.ConfiguringAfterUpdate::class

  override suspend fun handle(state: ChannelState.ConfiguringAfterUpdate): ChannelEvent {
    val toolInstance = state.toToolInstance()
    return when (val pending = state.pendingConfigurators) {
      Configurators.Uninitialized -> ChannelEvent.ContinueConfiguring(
        toolInstance,
        Configurators.Pending(toolUpdateConfigurators.sortedBy { it.priority }.sortedTopologically()),
      )

      is Configurators.Pending -> {
        val next = pending.configurators.firstOrNull() as ToolUpdateConfigurator?
          ?: return ChannelEvent.Installed(toolInstance)
        val configured = try {
          next.configureAfterUpdate(toolInstance, state.previousToolInstance) ?: toolInstance
        } catch (e: Exception) {
          currentCoroutineContext().ensureActive()
          Logger.error(e, "Failed to configure ${state.channel.displayNameWithVersion(state.tool)} with ${next::class.simpleName}")
          toolInstance
        }
        ChannelEvent.ContinueConfiguring(configured, Configurators.Pending(pending.configurators.drop(1)))
      }
    }
  }
}
