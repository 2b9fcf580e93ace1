/*
 * Gathers logs from the local client tool that pairs with a remote tool, as one step of log
 * collection. The step applies only when a remote channel id is present. `collect` looks up the
 * remote tool's info, maps it to a compatible local counterpart, finds that counterpart's channel
 * and writes its logs into a "Client" subfolder of a fresh temp directory. If a lookup fails, it
 * returns null before any directory is created. If collection throws, it deletes the temp
 * directory and returns null.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class CounterpartLogCollectionStep(
  private val environmentId: DevEnvironmentId,
  private val remoteChannelId: RemoteChannelId?,
  private val toolManipulationService: ToolManipulationService,
  private val counterpartManager: ToolCounterpartManager,
  private val toolLogCollector: ToolLogCollector,
  private val fileUtils: FileUtils,
  private val fileSystem: FileSystem,
) : LogCollectionStep {

  override val title: LocalizableString = trl("Collecting local counterpart tool logs")

  override suspend fun isApplicable(): Boolean {
    return remoteChannelId != null
  }

  override suspend fun collect(progress: MutableStateFlow<Float>): Path? {
    // Relies on `isApplicable` having been checked first; a null id here throws
    // IllegalArgumentException instead of returning null.
    requireNotNull(remoteChannelId) { "Remote channel id is null" }

    Logger.info("Collecting client logs for $environmentId")

    val remoteTool = toolManipulationService.getToolInfo(remoteChannelId)
    if (remoteTool == null) {
      Logger.error(
        "Couldn't find the tool with channelId: ${remoteChannelId} on the remote side"
      )
      return null
    }

    // The remote tool's two values are wrapped in a `Build` with null as its third argument and
    // turned into the local counterpart that `findTool` can match.
    val toolCounterpart = ToolCounterpart.compatibleToolCounterpart(
      ToolCounterpart.Build(remoteTool.first, remoteTool.second, null)
    )
    val clientChannel = counterpartManager.findTool(toolCounterpart)
    if (clientChannel == null) {
      Logger.warn(
        "Couldn't find local client for ${remoteTool.first}-${remoteTool.second}"
      )
      return null
    }

    Logger.info("Local client for $environmentId has channelId $clientChannel")

    val tempDirectory = fileUtils.createTempDirectory("client-logs")
    val clientLogDirectory = tempDirectory.resolve("Client")
    fileSystem.createDirectories(clientLogDirectory)

    return try {
      toolLogCollector.collectLogsForChannel(clientChannel, clientLogDirectory)
      // Returns the temp root, not the "Client" folder, so the folder name travels with whatever
      // the caller packs.
      tempDirectory
    } catch (e: Exception) {
      Logger.warn(
        e,
        "Failed to collect client logs for ${remoteTool.first}-${remoteTool.second}"
      )
      // Drops the partial output so a failed step leaves no temp directory behind.
      fileUtils.asyncDelete(tempDirectory)
      null
    }
  }
}
