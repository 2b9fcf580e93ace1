package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.Configuring.Configurators
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.sortedTopologically
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Runs the install configurators on a freshly installed tool, one per step: the first step lines
 * them up (highest priority first, each after the configurators whose side effects it waits for),
 * every further step runs the next one and hands its result on, and the last step reports the
 * configured tool as installed. A failing configurator is logged and skipped.
 */
class ConfiguringAfterInstallStateWorker(
  private val toolInstallConfigurators: List<ToolInstallConfigurator>,
) : ChannelStateWorker<ChannelState.ConfiguringAfterInstall> {
  override val state: KClass<ChannelState.ConfiguringAfterInstall>
    get() = ChannelState.ConfiguringAfterInstall::class

  override suspend fun handle(state: ChannelState.ConfiguringAfterInstall): ChannelEvent {
    val toolInstance = state.toToolInstance()
    return when (val pending = state.pendingConfigurators) {
      Configurators.Uninitialized -> ChannelEvent.ContinueConfiguring(
        toolInstance,
        Configurators.Pending(toolInstallConfigurators.sortedBy { it.priority }.sortedTopologically()),
      )

      is Configurators.Pending -> {
        val next = pending.configurators.firstOrNull() as ToolInstallConfigurator?
          ?: return ChannelEvent.Installed(toolInstance)
        val configured = try {
          next.configureAfterInstall(toolInstance) ?: toolInstance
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
