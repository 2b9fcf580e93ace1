/*
 * Installs local IntelliJ-based clients that match a remote counterpart's build. install first
 * looks for an already installed compatible channel in ToolManager, then fetches the build through
 * getToolBuild, which also records it in AvailableJBClientSource. It then checks again and
 * installs under a mutex. The isCompatibleWith extension decides whether an installed channel
 * matches a counterpart, and it is shared by the install, cancel and lookup paths.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.gateway.AbstractToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpart.IntelliJToolCounterpart
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okio.Path

import org.tinylog.kotlin.Logger

internal class IntelliJToolCounterpartManager(
    private val toolManager: ToolManager,
    private val clientBuildInfoProvider: ClientBuildInfoProvider,
    private val installPath: Path,
    private val os: OS.Type,
    private val availableJBClientSource: AvailableJBClientSource
) : AbstractToolCounterpartManager(toolManager) {

    /**
     * Serializes the second check and the install step across coroutines; the build lookup happens
     * before the lock is taken.
     */
    private val installMutex = Mutex()

    /**
     * Returns the channel id of the existing or newly installed client, or null for non-IntelliJ
     * counterparts and when no build is found.
     */
    override suspend fun install(tool: ToolCounterpart): ChannelId? {
        if (tool !is IntelliJToolCounterpart) return null

        val client = getClient(tool)
        if (client != null) {
            Logger.info("Local counterpart $tool is already installed (channelId=${client.key})")

            return client.key
        }

        Logger.info("Install local counterpart $tool")

        val build = getToolBuild(tool)
        if (build == null) {
            Logger.error("No local counterpart with version=$tool found")
            return null
        }

        installMutex.withLock {
            // Checking the installed client again under the lock, so that concurrent installation requests for
            // the same counterpart don't start parallel installation tasks.
            // The build is only used for the installation directory; the previously found key is returned.
            getClient(tool)?.let { return it.key }
            // On Mac the client goes into an .app bundle inside the build directory: build 1.2 of
            // a tool named X lands in installPath/1.2/X.app. On other systems it goes directly
            // into installPath/1.2.
            val installationDirectory = if (os == OS.Type.Mac) {
                installPath.resolve(tool.build.value)
                    .resolve("${build.tool.name}.app")
            } else {
                installPath.resolve(tool.build.value)
            }
            return toolManager.install(
                build = build,
                installedWith = InstallSource.InstalledAutomatically,
                installationDirectory = installationDirectory,
            )
        }
    }

    override suspend fun cancel(tool: ToolCounterpart) {
        findTool(tool)?.let(toolManager::cancelInstallOrUpdate)
    }

    /**
     * Each successful lookup registers the build with availableJBClientSource before returning it,
     * so install registers it too.
     */
    override suspend fun getToolBuild(tool: ToolCounterpart): ToolBuild? {
        clientBuildInfoProvider.getBuild(tool)?.let {
            availableJBClientSource.addBuild(tool, it)
            return it
        }

        return null
    }

    /**
     * Searches the inherited model rather than ToolManager's channel state, which getClient uses;
     * cancel relies on this lookup and does nothing when it finds no match.
     */
    override fun findTool(tool: ToolCounterpart): ChannelId? = model.value.entries.firstOrNull { (_, state) ->
        state.isCompatibleWith(tool)
    }?.key

    private fun getClient(tool: ToolCounterpart) = toolManager.channelState.entries.firstOrNull { (_, channelState) ->
        channelState.value.isCompatibleWith(tool)
    }

    companion object {
        internal fun ChannelState.isCompatibleWith(toolCounterpart: ToolCounterpart): Boolean {
            val currentTool = tool as? InstalledTool ?: return false
            val thatTool = toolCounterpart as? IntelliJToolCounterpart ?: return false

            // Matches when the build numbers are equal and the tool is either the JetBrains client
            // or any other non-Fleet tool that has a client launch command. States without an
            // installed tool never match.
            return currentTool.toolId != WellKnownApplications.fleet &&
                    currentTool.buildNumber == thatTool.build &&
                    (
                            currentTool.toolId == WellKnownApplications.jetBrainsClient ||
                                    currentTool.clientLaunchCommand != null
                            )
        }
    }
}
