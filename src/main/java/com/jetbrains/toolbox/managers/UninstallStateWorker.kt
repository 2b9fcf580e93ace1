package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Uninstalls the tool of an [ChannelState.Uninstalling] channel: first checks that the tool can be
 * removed now, then lets every [ToolUninstallHandler] undo what its feature set up for the tool,
 * then removes the installation directory (unless the state says to keep it).
 */
class UninstallStateWorker(
  private val uninstallHandlers: List<ToolUninstallHandler>,
  private val uninstaller: ToolUninstaller,
  // Tools installed by their own installer (Inno Setup, command-line tools) are removed by it.
  private val externalUninstallers: List<ExternalUninstaller>,
) : ChannelStateWorker<ChannelState.Uninstalling> {
  override val state: KClass<ChannelState.Uninstalling>
    get() = ChannelState.Uninstalling::class

  override suspend fun handle(state: ChannelState.Uninstalling): ChannelEvent {
    val toolInstance = state.toToolInstance()
    val name = state.channel.displayNameWithVersion(state.tool)
    val externalUninstaller = externalUninstallers.singleOrNull { it.supports(state.tool) }
    return try {
      if (state.removeToolDirectory) {
        // As 071's ToolManagerImpl.canUninstall: the tool uninstaller first, then the external one.
        val canUninstall = uninstaller.canUninstall(toolInstance).let {
          if (it == UninstallResult.Success && externalUninstaller != null) externalUninstaller.canUninstall(state.channel.installationDirectory) else it
        }
        if (canUninstall != UninstallResult.Success) {
          Logger.warn("Cannot uninstall $name: $canUninstall")
          return ChannelEvent.UninstallFailed(canUninstall)
        }
      }

      for (handler in uninstallHandlers) {
        val result = handler.onUninstall(toolInstance)
        // NotSupported: the handler has nothing to undo for this tool (each handler answers so for the tools it does not serve).
        if (result != UninstallResult.Success && result != UninstallResult.NotSupported) {
          Logger.warn("Uninstall of $name stopped by ${handler::class.simpleName}: $result")
          return ChannelEvent.UninstallFailed(result)
        }
      }

      if (state.removeToolDirectory) {
        val result = externalUninstaller?.uninstall(state.channel.installationDirectory) ?: uninstaller.uninstall(toolInstance, null)
        if (result != UninstallResult.Success) {
          Logger.warn("Failed to uninstall $name: $result")
          return ChannelEvent.UninstallFailed(result)
        }
      }

      Logger.info("Uninstalled $name")
      ChannelEvent.Uninstalled
    } catch (e: Exception) {
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to uninstall $name")
      ChannelEvent.UninstallFailed(UninstallResult.UnknownFailure(e.message.orEmpty()))
    }
  }
}
