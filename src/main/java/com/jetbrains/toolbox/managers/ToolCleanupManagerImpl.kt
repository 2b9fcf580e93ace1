package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.util.concurrent.ConcurrentHashMap
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Frontends (JetBrains Client) are installed per remote backend, so the same build can end up in
 * several directories. When a frontend is installed, the other installations of the same build
 * are marked, and each is uninstalled once its channel is idle.
 */
class ToolCleanupManagerImpl(
  private val toolManagerProvider: ToolManagerProvider,
  private val fileSystem: FileSystem,
) : ToolCleanupManager {
  private val marked: MutableSet<Path> = ConcurrentHashMap.newKeySet()

  override fun toBeDeleted(state: ChannelState.Idle): Boolean =
    state.channel.installationDirectory in marked

  override suspend fun postInstallHook(toolInstance: ToolInstance) {
    val tool = toolInstance.tool
    if (tool.toolId != WellKnownApplications.jetBrainsClient) return
    val installed = toolInstance.channel.installationDirectory
    marked -= installed
    toolManagerProvider.toolManager.model.value.values
      .filter { state ->
        state.tool.toolId == tool.toolId &&
          state.tool.buildNumber == tool.buildNumber &&
          state.channel.installationDirectory != installed &&
          fileSystem.exists(state.channel.installationDirectory)
      }
      .forEach { state ->
        Logger.info("${state.channel.installationDirectory} repeats the frontend in $installed and will be removed")
        marked += state.channel.installationDirectory
      }
  }
}
