package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class JBClientManagerImpl(
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val coroutineScope: CoroutineScope,

) : JBClientManager {

    override suspend fun launch(
        version: ToolCounterpart.IntelliJToolCounterpart,
        joinLink: URI,
        token: String?,
        installIfMissing: Boolean,
        timeout: Long,
        processTerminationAction: (() -> Unit)?,
    ): Pair<ChannelId?, StateFlow<JBClientManager.JBClientLaunchStage>> {
        // The order is the "thinClient" subcommand, then the join link, then the optional token. A
        // null token is dropped entirely instead of passed as an empty flag.
        val clientArguments = listOfNotNull(
            "thinClient",
            joinLink.toString(),
            token?.let { "--one-time-token=$it" },
        )
        // Both branches yield (isInstalling, channelId). A tool found without installing is paired
        // with false.
        val installResult = if (installIfMissing) {
            toolCounterpartManager.install(version)
        } else {
            toolCounterpartManager.findTool(version)?.let { false to it }
        }
        // With no tool, the caller gets no channel and a flow that is already Finished(false).
        if (installResult == null) {
            Logger.error("No JBClient $version found to launch")
            return null to SingleStateFlow(JBClientManager.JBClientLaunchStage.Finished(false))
        }
        val (isInstalling, channelId) = installResult

        // The launch runs in coroutineScope, so this method returns before the client starts.
        // Callers follow progress through this flow, which begins at Starting.
        val launchStage = MutableStateFlow<JBClientManager.JBClientLaunchStage>(JBClientManager.JBClientLaunchStage.Starting)
        coroutineScope.launch(
            block = launchJBClient(isInstalling, launchStage, channelId, version, timeout, clientArguments, processTerminationAction)
        )
        return channelId to launchStage
    }

    companion object {
        // Known version that supports single process per connection mode
        internal val ClientVersionWithProcessPerConnectionSupport = BuildNumber("232.8660")
    }
}
