/*
 * Turns an existing installation directory into a preinstalled channel. It scans the directory,
 * builds a ToolInstance from what was detected, and overlays the preinstalled channel's launch
 * settings and IntelliJ directories onto that instance. It then registers the directory for
 * scanning and emits Preinstalled. If the scan finds nothing or no instance can be built, it
 * returns Failed early with a translated message naming the path, and the directory is not
 * registered.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.Preinstalling
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

class PreinstallingStateWorker(
    private val localToolPathManager: LocalToolPathManager,
    private val localToolScanner: LocalToolScanner,
    private val toolInstanceHelper: ToolInstanceHelper
) : ChannelStateWorker<Preinstalling> {

    override val state: KClass<Preinstalling>
        get() = Preinstalling::class

    override suspend fun handle(state: Preinstalling): ChannelEvent {
        val installedPath = state.preinstalledChannel.installationDirectory
        val detectedTool = localToolScanner.scanTool(installedPath)

        if (detectedTool == null) {
            Logger.error("Couldn't scan tool at ${state.preinstalledChannel.installationDirectory}")
            return ChannelEvent.Failed(trl("Couldn't scan tool at {{path}}", "path" to state.preinstalledChannel.installationDirectory.toString()))
        }
        val partialToolInstance = toolInstanceHelper.createToolInstanceFromDetected(detectedTool)
        if (partialToolInstance == null) {
            Logger.error("Couldn't create tool description for tool at ${state.preinstalledChannel.installationDirectory}\n${detectedTool}")
            return ChannelEvent.Failed(trl("Couldn't create tool description for tool at {{path}}", "path" to state.preinstalledChannel.installationDirectory.toString()))
        }
        val toolInstance = patchToolInstance(partialToolInstance, state.preinstalledChannel)
        // Registration happens only after both checks pass, so a directory that cannot be
        // described never joins the scan list.
        localToolPathManager.addPathToScan(installedPath, 0)
        // The change options from the state pass through unchanged.
        return ChannelEvent.Preinstalled(toolInstance.channel, toolInstance.tool, state.changeOptions)
    }

    /**
     * Launch arguments and the launch command override are always replaced with the preinstalled
     * channel's values. The rest of the channel from the detected instance is kept, and the tool
     * itself is left as detected.
     */
    private fun patchToolInstance(toolInstance: ToolInstance, preinstalledChannel: PreinstalledChannel): ToolInstance {
        val intelliJPlatform = preinstalledChannel.intellijPlatform
        return toolInstance.copy(
            channel = toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions.map {
                    // Only IntelliJ extensions are changed, and only when the preinstalled channel
                    // has a platform. Their ideDirectories are then derived from that platform's
                    // default config directories. Every other extension, and all extensions when
                    // the platform is null, stay as detected.
                    if (it is IntelliJChannelExtension && intelliJPlatform != null) {
                        it.copy(ideDirectories = intelliJPlatform.defaultConfigDirectories.toIDEDirectories())
                    } else {
                        it
                    }
                },
                launchArguments = preinstalledChannel.launchArguments,
                launchCommandOverride = preinstalledChannel.launchCommand
            )
        )
    }
}
