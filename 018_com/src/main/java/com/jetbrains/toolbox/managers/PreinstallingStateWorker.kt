/*
 * Turns a Preinstalling channel into a Preinstalled event by scanning the tool already present in
 * its installation directory. The scan is matched against the current available tools to build a
 * tool instance. That instance's channel is then overlaid with the preinstalled channel's
 * settings. A scan or build failure returns a Failed event early; on success the directory is
 * registered for scanning.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

class PreinstallingStateWorker(
    private val availableTools: StateFlow<AvailableTools>,
    private val localToolPathManager: LocalToolPathManager,
    private val localToolScanner: LocalToolScanner,
    private val toolInstanceHelper: ToolInstanceHelper,
) : ChannelStateWorker<ChannelState.Preinstalling> {
    /**
     * Ties this worker to Preinstalling states only.
     */
    override val state: KClass<ChannelState.Preinstalling>
        get() = ChannelState.Preinstalling::class

    override suspend fun handle(state: ChannelState.Preinstalling): ChannelEvent {
        // A null scan means no tool could be read; the run block logs it and returns Failed from
        // handle itself.
        val installedTool = localToolScanner.scanTool(state.preinstalledChannel.installationDirectory) ?: run {
            Logger.error("Couldn't scan tool at ${state.preinstalledChannel.installationDirectory}")
            return ChannelEvent.Failed(trl("Couldn't scan tool at {{path}}", "path" to state.preinstalledChannel.installationDirectory.toString()))
        }

        // Reads the StateFlow's value once, so matching uses the tools known at this moment.
        val toolInstance = toolInstanceHelper.createToolInstanceFromDetected(installedTool, availableTools.value) ?: run {
            Logger.error("Couldn't create tool description for tool at ${state.preinstalledChannel.installationDirectory}\n$installedTool")
            return ChannelEvent.Failed(trl("Couldn't create tool description for tool at {{path}}", "path" to state.preinstalledChannel.installationDirectory.toString()))
        }

        val patchedToolInstance = patchToolInstance(toolInstance, state.preinstalledChannel)

        // Reached only after both earlier steps succeeded.
        localToolPathManager.addPathToScan(state.preinstalledChannel.installationDirectory, 0)

        return ChannelEvent.Preinstalled(
            channel = patchedToolInstance.channel,
            tool = patchedToolInstance.tool,
            changeOptions = state.changeOptions,
        )
    }

    private fun patchToolInstance(
        toolInstance: ToolInstance,
        preinstalledChannel: PreinstalledChannel,
    ): ToolInstance {
        val intelliJPlatform = preinstalledChannel.intellijPlatform

        // Launch arguments and command always come from the preinstalled channel, replacing the
        // scanned ones.
        return toolInstance.copy(
            channel = toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions.map { extension ->
                    if (extension is IntelliJChannelExtension) {
                        if (intelliJPlatform != null) {
                            extension.copy(
                                configDirectories = intelliJPlatform.configDirectories,
                            )
                        } else {
                            extension
                        }
                    } else {
                        extension
                    }
                },
                launchArguments = preinstalledChannel.launchArguments,
                launchCommand = preinstalledChannel.launchCommand,
            ),
        )
    }
}
