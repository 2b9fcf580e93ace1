/*
 * Copies an IntelliJ-based tool's log directory for a channel during log collection. Both
 * canCollect and collect find the directory through logDir. logDir takes the channel's current
 * state from the tool manager, turns it into a tool instance and asks the resolver for the logs
 * directory. If any step gives null, there is no directory.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import okio.FileSystem
import okio.Path

/**
 * Collects an IntelliJ-based tool's log directory (as its VM options or its default directories
 * name it). Tools without such a directory are not collected.
 */
class IntelliJLogCollector(
  private val toolManager: ToolManager,
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  private val fileSystem: FileSystem,
) : ToolSpecificLogCollector {

  override suspend fun canCollect(channelId: String): Boolean {
    val logDir = logDir(channelId) ?: return false
    return fileSystem.exists(logDir)
  }

  override suspend fun collect(channelId: String, targetDirectory: Path) {
    // collect does not depend on canCollect having been called first: with no directory, or a
    // missing one, it copies nothing and raises no error.
    val logDir = logDir(channelId) ?: return
    if (!fileSystem.exists(logDir)) {
      return
    }
    fileSystem.copyRecursively(logDir, targetDirectory)
  }

  private suspend fun logDir(channelId: String): Path? {
    val channelState = toolManager.channelState[ChannelId(channelId)]?.value ?: return null
    val toolInstance = channelState.toToolInstanceOrNull() ?: return null
    return intellijDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance)
  }
}
