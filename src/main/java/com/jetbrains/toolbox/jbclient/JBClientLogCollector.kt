/*
 * Finds and copies the logs of a client channel for log collection. canCollect and collect each
 * look up the channel's current state in the tool manager, pass it to logDir, and check that the
 * returned directory exists; collect then copies that directory recursively into the target.
 * logDir picks one of three cases in order: the standalone JetBrains Client app, older client
 * builds that have a launch command, and newer ones, which use a "frontend" subfolder of the
 * resolved logs directory.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.clientExtension
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import okio.FileSystem
import okio.Path

class JBClientLogCollector(
    private val toolManager: ToolManager,
    private val clientBuildInfoProvider: ClientBuildInfoProvider,
    private val intellijConfigDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val fileSystem: FileSystem,
) : ToolSpecificLogCollector {

    /**
     * Builds whose major version is below this value use the client's own default logs directory;
     * builds at or above it log under the host's logs folder.
     */
    private val majorVersionWithStandardLogPath = "242"

    override suspend fun canCollect(channelId: String): Boolean {
        // An unknown channel id, or a channel with no current state, means there is nothing to
        // collect.
        val channelState = toolManager.channelState[ChannelId(channelId)]?.value ?: return false
        val logDir = logDir(channelState) ?: return false
        return fileSystem.exists(logDir)
    }

    override suspend fun collect(channelId: String, targetDirectory: Path) {
        val channelState = toolManager.channelState[ChannelId(channelId)]?.value ?: return
        val logDir = logDir(channelState) ?: return
        // collect does its own checks rather than relying on an earlier canCollect call, so a
        // missing directory is a silent no-op.
        if (!fileSystem.exists(logDir)) {
            return
        }

        fileSystem.copyRecursively(logDir, targetDirectory)
    }

    private suspend fun logDir(channelState: ChannelState): Path? {
        val tool = channelState.tool
        // This check comes first, so the standalone client app never takes the launch-command
        // branches below.
        if (tool.toolId == WellKnownApplications.jetBrainsClient) {
            val toolInstance = channelState.toToolInstanceOrNull() ?: return null
            return intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance)
        }
        if (tool.clientExtension?.clientLaunchCommand != null && tool.buildNumber.majorVersion() < majorVersionWithStandardLogPath) {
            val buildInfo = clientBuildInfoProvider.getBuild(ToolCounterpart.JBClient(tool.buildNumber))
            // Missing build info at any level of this chain yields null, which canCollect reports
            // as false.
            val configDirectories = buildInfo?.build?.intelliJProperties?.defaultConfigDirectories ?: return null
            // Before 242 the client writes logs to its own default logs directory
            return configDirectories.logs.expanded
        }
        if (tool.clientExtension?.clientLaunchCommand != null) {
            val toolInstance = channelState.toToolInstanceOrNull() ?: return null
            //IJ host providing log folder
            val logIdeFolder = intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance) ?: return null
            return logIdeFolder.resolve("frontend")
        }
        // Tools that are neither the standalone client nor have a client launch command have no
        // log directory here.
        return null
    }
}
