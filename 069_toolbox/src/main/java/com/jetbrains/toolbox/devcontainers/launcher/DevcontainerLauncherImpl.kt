/*
 * Starts a toolbox agent for a devcontainer and makes sure the IDE build the devcontainer names is
 * installed through that agent's remote tool service. launch runs in the background on the shared
 * scope, waits for the agent to report Running, then hands each raw interfaces value it emits to
 * getOrInstallTool. getOrInstallTool returns a state flow that begins at Discovering and becomes
 * Installed once an installed entry with the exact tool id and build is found, either one already
 * present or one installed from the version picked by findVersionAndBuild.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transform
import org.tinylog.kotlin.Logger

class DevcontainerLauncherImpl(
    private val devcontainerToolboxAgents: DevcontainerToolboxAgents,
    private val coroutineScope: CoroutineScope,
): DevcontainerLauncher {

    /**
     * Returns as soon as the job is started, so the caller does not wait for the agent or for any
     * installation.
     */
    override suspend fun launch(devcontainer: Devcontainer) {
        coroutineScope.launch(Dispatchers.IO) {
            val toolboxAgentState = devcontainerToolboxAgents.launchToolboxAgent(devcontainer)
            // Suspends until the agent's state flow first emits Running; earlier states are
            // skipped.
            val runningState = toolboxAgentState.filterIsInstance<DevcontainerToolboxAgents.State.Running>().first()

            Logger.debug { "Starting collecting raw interfaces for $devcontainer" }
            runningState.rawInterfaces.collectLatest { rawInterfaces ->
                getOrInstallTool(rawInterfaces, devcontainer.productCode, devcontainer.buildNumber)
            }
        }
    }

    private suspend fun getOrInstallTool(
        rawInterfaces: RawInterfaces,
        productCode: String,
        buildNumber: BuildNumber
    ): StateFlow<DevcontainerToolInstallationState> {
        val state = MutableStateFlow<DevcontainerToolInstallationState>(DevcontainerToolInstallationState.Discovering)
        // The work runs on the shared scope, so the flow is returned while still Discovering; any
        // error() below fails this coroutine and leaves the state at Discovering.
        coroutineScope.launch(Dispatchers.IO) {
            val toolId = rawInterfaces.remoteToolService.resolveToolId(productCode) ?: error("No available tool found with product code '$productCode'")
            val orderedInstalledTools = rawInterfaces.remoteToolService.getLatestOrderedInstalledTools()

            Logger.info("Installed tools: $orderedInstalledTools")
            // Installation is skipped only when an installed entry has the same tool id and
            // exactly the requested build number.
            val alreadyInstalledTool = findInstalledTool(orderedInstalledTools, toolId, buildNumber)
            if (alreadyInstalledTool != null) {
                state.emit(DevcontainerToolInstallationState.Installed(
                    alreadyInstalledTool.first,
                    alreadyInstalledTool.second
                ))
                return@launch
            }

            val versions = rawInterfaces.remoteToolService.getLatestAvailableVersions(toolId) ?: error("No builds found for '$toolId'")
            // If neither an exact build nor a build with the same major version is available,
            // launching stops here with an error.
            val version = findVersionAndBuild(versions, buildNumber) ?: error("Could not find specific tool version for $buildNumber")
            rawInterfaces.remoteToolService.install(toolId, version.versionName, version.latestBuild.id, false)

            // wait until the freshly installed build shows up among the installed tools
            val flow = rawInterfaces.remoteToolService.getOrderedInstalledTools().transform { installedTools ->
                val installedTool = findInstalledTool(installedTools, toolId, version.latestBuild.id)
                if (installedTool != null) {
                    emit(installedTool)
                }
            }
            // Suspends until the installed-tools flow reports an entry with the build id that was
            // just installed.
            val installedTool = flow.first()
            state.emit(DevcontainerToolInstallationState.Installed(
                installedTool.first,
                installedTool.second
            ))
        }
        return state
    }

    private fun findInstalledTool(
        orderedInstalledTools: List<Pair<RemoteChannelId, ToolDescriptionDto>>,
        toolId: ApplicationType,
        buildNumber: BuildNumber
    ): Pair<RemoteChannelId, ToolDescriptionDto>? {
        // Entries are checked in list order, so with duplicates the earliest one wins; entries
        // whose state is not installed never match.
        return orderedInstalledTools.firstOrNull { (_, toolDescription) ->
            toolDescription.state.isInstalled &&
                    toolDescription.toolId == toolId &&
                    toolDescription.buildNumber == buildNumber
        }
    }

    private fun findVersionAndBuild(
        versions: AvailableVersions,
        buildNumber: BuildNumber
    ): AvailableVersions.Version? {
        // Holds the last version seen whose latest build shares the requested major version.
        var bestFallbackCandidate: AvailableVersions.Version? = null
        for (version in versions.versions) {
            // fast path
            if (version.latestBuild.id == buildNumber) {
                return version
            }
            // Example: if the requested build's major is 233, there is no exact match, and the
            // second and fourth versions both have major 233, the fourth is returned.
            if (version.latestBuild.id.majorVersion == buildNumber.majorVersion) {
                bestFallbackCandidate = version
            }
        }
        Logger.debug(
            "Could not find exact tool version $buildNumber declared in devcontainer, " +
                    "falling back for version with same major build: $bestFallbackCandidate"
        )
        // Null when no version shares the major version; the log above is written in that case as
        // well.
        return bestFallbackCandidate
    }
}
