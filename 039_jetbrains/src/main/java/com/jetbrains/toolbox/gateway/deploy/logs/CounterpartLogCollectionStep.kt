/*
 * Finds the local tool that pairs with a tool on the remote side and copies that local tool's logs
 * into a new temporary directory. isApplicable only checks that a remote channel id exists.
 * collect then runs a chain of lookups: it gets the remote tool's info by channel, maps it to a
 * compatible local counterpart, finds that counterpart's local channel, and has ToolLogCollector
 * write into a "Client" subfolder. A failed lookup or a collector exception ends the chain with
 * null. Callers should check isApplicable first, because collect throws when the channel id is
 * null.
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

/**
 * This step collects the logs from the local counterpart tool of the tool running on the remote side.
 */
internal class CounterpartLogCollectionStep(
    private val environmentId: DevEnvironmentId,
    private val remoteChannelId: RemoteChannelId?,
    private val toolManipulationService: ToolManipulationService,
    private val counterpartManager: ToolCounterpartManager,
    private val toolLogCollector: ToolLogCollector,
    private val fileUtils: FileUtils,
    private val fileSystem: FileSystem
) : LogCollectionStep {
    override val title: LocalizableString = trl("Collecting local counterpart tool logs")

    override suspend fun isApplicable(): Boolean {
        return remoteChannelId != null
    }

    override suspend fun collect(progress: MutableStateFlow<Float>): Path? {
        // This throws IllegalArgumentException if collect is called without a channel id, and
        // smart-casts the id to non-null for the lookup below.
        requireNotNull(remoteChannelId) { "Remote channel id is null" }

        Logger.info("Collecting client logs for $environmentId")
        val toolInfo = toolManipulationService.getToolInfo(remoteChannelId)
        if (toolInfo == null) {
            Logger.error("Couldn't find the tool with channelId: $remoteChannelId on the remote side")
            return null
        }

        // The remote tool's info pair becomes a Build and is mapped to its compatible counterpart,
        // so the local lookup searches for that counterpart rather than the exact remote build.
        val clientCounterpart = ToolCounterpart.compatibleToolCounterpart(ToolCounterpart.Build(toolInfo.first, toolInfo.second))
        val clientChannel = counterpartManager.findTool(clientCounterpart)
        // A missing local counterpart only logs a warning, not an error, since the step can still
        // end without a result.
        if (clientChannel == null) {
            Logger.warn("Couldn't find local client for ${toolInfo.first}-${toolInfo.second}")
            return null
        }

        Logger.info("Local client for $environmentId has channelId $clientChannel")
        val tempDir = fileUtils.createTempDirectory("client-logs")
        // Logs land in tempDir/Client, so the caller's returned root always holds them under that
        // folder name.
        val clientLogFolder = tempDir.resolve("Client")
        fileSystem.createDirectories(clientLogFolder)
        try {
            toolLogCollector.collectLogsForChannel(clientChannel, clientLogFolder)
        } catch (e: Exception) {
            Logger.warn(e, "Failed to collect client logs for ${toolInfo.first}-${toolInfo.second}")
            // The whole temp directory is removed, not just Client, so partial logs are not
            // returned.
            fileUtils.asyncDelete(tempDir) // clean up
            return null
        }

        // The parent temp directory is returned rather than clientLogFolder, keeping the "Client"
        // level in the result.
        return tempDir
    }
}
