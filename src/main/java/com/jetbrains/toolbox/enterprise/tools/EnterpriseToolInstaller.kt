/*
 * Installs enterprise auto-installed tools that are not yet present and records which ones it
 * installed in a cache. installAutoInstalledTools runs in the given coroutine scope. It drops
 * tools that are already cached or already known to the ToolManager, then resolves each remaining
 * tool id and build id against the available-tool state. For each license agreement not yet
 * accepted, it asks through eventsFlow. It then installs the builds in parallel and appends to the
 * cache every tool whose channel reaches Idle.
 */
package com.jetbrains.toolbox.enterprise.tools

import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.logPrefixContext
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.toToolsType
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseToolInstaller(
        private val toolManager: ToolManager,
        private val availableToolProvider: AvailableToolProvider,
        private val enterpriseAutoInstalledToolsCache: EnterpriseAutoInstalledToolsCache,
        private val licenseAgreementManager: LicenseAgreementManager,
        private val coroutineScope: CoroutineScope
) {

    /**
     * With 64 extra buffer slots, emit suspends only when a subscriber falls more than 64 events
     * behind.
     */
    private val _eventsFlow = MutableSharedFlow<ShowLicenseAgreement>(extraBufferCapacity = 64)

    /**
     * Each ShowLicenseAgreement carries a CompletableDeferred, and whoever collects the event must
     * complete it with the user's decision.
     */
    val eventsFlow: SharedFlow<ShowLicenseAgreement> = _eventsFlow

    fun installAutoInstalledTools(tools: List<AutoInstalledToolV2>) {
        coroutineScope.launch(logPrefixContext("install auto installed tools")) {
            // Reads only a snapshot of the available tools, so tools that are not listed yet are
            // skipped on this call.
            val availableTools = availableToolProvider.state.value.tools
            val alreadyInstalledTools = enterpriseAutoInstalledToolsCache.getAutoInstalledTools()
            // A tool counts as present if it is either cached from an earlier call or currently in
            // the manager's model.
            val installedToolsIds = alreadyInstalledTools.map { it.toolId } + toolManager.model.value.values.map { it.tool.toolId }
            val toolBuilds = tools
                    .filterNot { installedToolsIds.contains(it.toolId) }
                    .mapNotNull { tool ->
                        val availableTool = availableTools[tool.toolId] ?: return@mapNotNull null
                        // Flattens every version's builds into version-and-build pairs and takes
                        // the first pair whose build id equals the requested one. With no match,
                        // the tool is silently dropped.
                        val (version, build) = availableTool.versions.flatMap { version ->
                            version.builds.map { version.version to it }
                        }.firstOrNull { it.second.id == tool.build } ?: return@mapNotNull null
                        ToolBuild(availableTool.tool, version, build)
                    }
            // Returning here leaves the cache unchanged.
            if (toolBuilds.isEmpty()) {
                Logger.info("There are no tools for installation among $tools. Installed tools ids=$installedToolsIds")
                return@launch
            }
            toolBuilds.map { toolBuild ->
                        // A tool whose license agreement still has to be accepted is installed only
                        // after the user accepts it; all prompts are emitted before any is awaited.
                        val license = toolBuild.tool.licenseAgreement?.toToolsType()
                        // Completed at once with true when there is no agreement or it is already
                        // accepted. Otherwise the event's receiver completes it.
                        val decision = CompletableDeferred<Boolean>()
                        if (license != null && !licenseAgreementManager.isAccepted(license)) {
                            _eventsFlow.emit(ShowLicenseAgreement(toolBuild.tool.name, license, decision))
                        } else decision.complete(true)
                        // Waits for each channel's first Idle or Terminal state. Only Idle counts
                        // as installed; Terminal builds and declined agreements are left out of the
                        // cache, so a later call retries them.
                        async {
                            // A declined agreement yields null, which the later Idle filter
                            // discards.
                            if (!decision.await()) return@async null
                            // If install returns a channel with no state entry, the result is null
                            // and the tool is treated as not installed.
                            toolManager.channelState[toolManager.install(toolBuild)]?.first { it is ChannelState.Idle || it is ChannelState.Terminal }
                        }
                    }
                    .awaitAll()
                    .mapNotNull { if (it is ChannelState.Idle) it.tool.toolId else null }
                    .toSet()
                    .let { installedToolsIds -> tools.filter { it.toolId in installedToolsIds } }
                    .also { installedTools ->
                        Logger.info("The following TBE auto installed tools were installed $installedTools")
                    }
                    .takeIf { tools -> tools.isNotEmpty() }?.also { installedTools ->
                        enterpriseAutoInstalledToolsCache.writeAutoInstalledTools(enterpriseAutoInstalledToolsCache.getAutoInstalledTools() + installedTools)
                    }
        }
    }

}
