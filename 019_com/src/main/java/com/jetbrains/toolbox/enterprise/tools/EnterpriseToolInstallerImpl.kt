/*
 * Installs a requested list of auto-installed tools in the background, skipping any tool whose id
 * is already in the shared cache or in the tool manager's model. Each remaining tool is resolved
 * to its exact build through the available-tools facade. Builds with no license, or an already
 * accepted one, install concurrently at once. The others each emit a ShowLicenseAgreement event
 * carrying a CompletableDeferred, and installation waits until that deferred is completed. Tools
 * whose install ends in an Idle state are then appended to the cache.
 */
package com.jetbrains.toolbox.enterprise.tools

import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.logging.logPrefixContext
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseToolInstallerImpl(
    private val toolManager: ToolManager,
    private val availableTools: AvailableToolsFacade,
    enterpriseAutoInstalledToolsCache: EnterpriseAutoInstalledToolsCache,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val coroutineScope: CoroutineScope,
) : EnterpriseToolInstaller {

    private val cachedPreviousInstallations: MutableStateFlow<List<AutoInstalledToolV2>> = enterpriseAutoInstalledToolsCache.cache

    /**
     * The extra buffer of 64 lets emit return without suspending while up to 64 events are queued
     * ahead of slow subscribers.
     */
    private val _eventsFlow = MutableSharedFlow<ShowLicenseAgreement>(extraBufferCapacity = 64)

    override val eventsFlow: SharedFlow<ShowLicenseAgreement> = _eventsFlow

    override fun installAutoInstalledTools(tools: List<AutoInstalledToolV2>) {
        coroutineScope.launch(logPrefixContext("install auto installed tools")) {
            val alreadyInstalledTools = cachedPreviousInstallations.value

            // A tool counts as installed if its id appears in either source, so a cache entry for
            // a tool no longer in the model still causes it to be skipped.
            val installedToolsIds =
                alreadyInstalledTools.map { it.toolId } + toolManager.model.value.values.map { it.tool.toolId }
            // Tools whose specific build cannot be found are dropped silently by mapNotNull.
            val toolBuilds =
                tools
                    .filter { !installedToolsIds.contains(it.toolId) }
                    .mapNotNull { tool ->
                        availableTools.builds.queryBuildOrNull(BuildPredicate.Single.Specific(tool.toolId, tool.build))
                    }

            if (toolBuilds.isEmpty()) {
                return@launch
            }

            // A null license means the tool has no agreement to accept.
            val licenses = toolBuilds.associateWith { it.tool.licenseAgreement }.toList()

            // Tools whose license agreement still has to be accepted by the user
            val (euaTools, nonEuaTools) = licenses.partition { (_, license) ->
                license != null && !licenseAgreementManager.isAccepted(license)
            }
            // These async blocks are children of the launch coroutine and run concurrently with
            // the license prompts below.
            val nonEuaDeferreds = nonEuaTools.map { (toolBuild, _) ->
                async {
                    toolManager.install(toolBuild)
                }
            }

            val euaDeferreds = mutableListOf<Deferred<ChannelState?>>()

            for ((toolBuild, license) in euaTools) {
                val decision = CompletableDeferred<Boolean>()

                val name = toolBuild.tool.name
                _eventsFlow.emit(
                    ShowLicenseAgreement(
                        name,
                        license!!,
                        decision
                    )
                )
                euaDeferreds.add(
                    async {
                        // A true decision installs the build; false yields null, which is later
                        // treated as not installed.
                        if (decision.await()) toolManager.install(toolBuild) else null
                    }
                )
            }

            // Suspends until every install finishes and every license decision is completed.
            val channelStates = (nonEuaDeferreds + euaDeferreds).awaitAll()

            // Only Idle results count as success, so for results [Idle(a), null, other state(b)]
            // the set is just {a}.
            val successfullyInstalledToolsIds = channelStates.mapNotNull { (it as? ChannelState.Idle)?.tool?.toolId }.toSet()
            // Maps back to the original request entries so the cache stores the requested build
            // data.
            val successfullyInstalledTools = tools.filter { successfullyInstalledToolsIds.contains(it.toolId) }

            if (successfullyInstalledTools.isEmpty()) {
                return@launch
            }

            // New successes are appended to the current cache value, keeping earlier
            // entries.
            cachedPreviousInstallations.update { it + successfullyInstalledTools }

            Logger.info("Installed tools: $successfullyInstalledTools")
        }
    }
}
