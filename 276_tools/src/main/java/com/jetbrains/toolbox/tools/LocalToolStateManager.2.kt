/*
 * Builds the live, observable state of installed and installable tools, and forwards tool actions
 * to the tool manager. The installed model, the available-tools feed version, the environment's
 * installation flag and the license collection are combined into eagerly started StateFlows.
 * Per-key requests are served from concurrent maps of derived flows, and one cleanup collector
 * prunes those maps as installed channels disappear. Feed queries always pass the specific feed
 * version that triggered a recomputation. Install and freshness actions write freshness marks to
 * storage, and the pre-checks compare download sizes with free disk space.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.common.extensions.move
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.diskUsage.totalSize
import com.jetbrains.toolbox.enterprise.getEnterpriseExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.licensing.LicenseCollection
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.resharper.model.getReSharperExtension
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.asVersionValues
import com.jetbrains.toolbox.tools.provider.queryBuildInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryBuildsOrNull
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryVersionsInfoOrNull
import com.jetbrains.toolbox.util.getApplicationInstallPath
import com.jetbrains.toolbox.util.getOrderedTools
import kotlin.collections.getOrPut
import kotlin.time.DurationUnit
import kotlin.time.Clock
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import okio.Path
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Each query method returns a cached StateFlow or SharedFlow, so repeated calls with the same key
 * share one upstream. Action methods mostly delegate to ToolManager, and they add freshness
 * bookkeeping where a tool is revealed, explored or installed.
 */
class LocalToolStateManager(
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val downloadManager: DownloadManager,
    private val licenseInfoProvider: LicenseInfoProvider,
    environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val storageUtils: StorageUtils,
    private val clock: Clock,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val coroutineScope: CoroutineScope,
    private val toolsFacade: AvailableToolsFacade,
    private val diskUsageManager: DiskUsageManager,
) : ToolStateManager {

    /**
     * Emits whether the current environment permits installing. In ToolDescription.of it gates the
     * installable flag, and in the feed list it decides whether a tool gets real supported builds
     * or a disabled placeholder.
     */
    private val installationAllowed =
        environmentDescriptorProvider.descriptor.map { it.installationAllowed }
    /**
     * Replay of 1 gives every new subscriber the latest feed version at once. WhileSubscribed
     * stops the upstream when nothing collects, and restarts it on the next subscriber.
     */
    private val availableToolsVersion =
        toolsFacade.observeAvailableToolsVersion().asVersionValues()
            .shareIn(coroutineScope, SharingStarted.WhileSubscribed(), replay = 1)
    private val currentFeedSource = toolsFacade.currentFeedSource()

    /**
     * Recomputes the installed list in the user's order whenever the ordering, the installation
     * flag, the feed version or the licenses change. It starts eagerly with an empty list, so
     * .value is readable synchronously, as getOrderedTools does for its initial values.
     */
    private val orderedTools =
        combine(
            toolManager.getOrderedTools(settingsManager),
            installationAllowed,
            availableToolsVersion,
            licenseInfoProvider.licenseCollection,
        ) { tools, installationAllowed, availableToolsVersion, licenseCollection ->
            tools.map { (id, channel) ->
                val availableBuilds = queryBuildsOrNull(
                    toolsFacade.builds,
                    BuildPredicate.all(channel.tool.toolId),
                    AvailableToolsVersion.Specific(availableToolsVersion),
                )
                // The first feed build's tool serves as the feed metadata for the description; it
                // is null when the query returns null or no builds.
                id to ToolDescription.of(
                    channel,
                    availableBuilds?.firstOrNull()?.tool,
                    availableBuilds.toVersionWithBuilds(),
                    clock,
                    installationAllowed,
                    licenseCollection
                )
            }
        }
            .stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    /**
     * Same construction as orderedTools but keyed by ChannelId with no ordering. It feeds the
     * per-channel and per-build installed lookups and drives the cache cleanup, and it holds an
     * empty map until the first emission.
     */
    private val allTools = combine(
        toolManager.model,
        availableToolsVersion,
        installationAllowed,
        licenseInfoProvider.licenseCollection
    ) { tools, availableToolsVersion, installationAllowed, licenseCollection ->
        tools.mapValues { (_, channelState) ->
            val availableBuilds = queryBuildsOrNull(
                toolsFacade.builds,
                BuildPredicate.all(channelState.tool.toolId),
                AvailableToolsVersion.Specific(availableToolsVersion),
            )
            ToolDescription.of(
                channelState,
                availableBuilds?.firstOrNull()?.tool,
                availableBuilds.toVersionWithBuilds(),
                clock,
                installationAllowed,
                licenseCollection
            )
        }
    }
        .stateIn(coroutineScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Lazy Deferred: it is created only on the first await. The suspending stateIn variant then
     * waits for the first storage value before completing, so awaiting it can suspend until
     * storage emits.
     */
    private val toolFreshnessFlow =
        coroutineScope.async(start = CoroutineStart.LAZY) {
            storageManager.storage.map { it.toolFreshness }.stateIn(coroutineScope)
        }

    /**
     * Cache keyed by tool id that holds orderedTools filtered to one tool; entries are removed by
     * the cleanup collector when no installed channel has that tool.
     */
    private val orderedToolsCache = ConcurrentHashMap<ToolId, StateFlow<List<Pair<ChannelId, ToolDescription>>>>()
    /**
     * Cache keyed by channel that holds the description of that channel, or null; pruned when the
     * channel leaves allTools.
     */
    private val installedToolCache = ConcurrentHashMap<ChannelId, StateFlow<ToolDescription?>>()
    /**
     * Cache keyed by channel that holds what's-new data; pruned alongside installedToolCache.
     */
    private val whatsNewCache = ConcurrentHashMap<ChannelId, StateFlow<WhatsNew?>>()
    /**
     * Cache keyed by tool id that holds feed version lists. The cleanup tests these keys against
     * installed tool ids only, so entries for tools that exist only in the feed are dropped on the
     * next emission and rebuilt on the next request.
     */
    private val availableVersionsCache = ConcurrentHashMap<ToolId, StateFlow<AvailableVersions?>>()
    /**
     * Cache keyed by tool id that holds feed tool descriptions; pruned by the same
     * installed-tool-id rule as availableVersionsCache.
     */
    private val availableToolCache = ConcurrentHashMap<ToolId, StateFlow<AvailableToolDescription?>>()
    /**
     * Cache keyed by tool, version and build that holds the matching installed channel and its
     * description.
     */
    private val installedToolByBuildCache = ConcurrentHashMap<InstalledToolKey, StateFlow<Pair<ChannelId, ToolDescription>?>>()

    /**
     * Holds the single cleanup collector; it stays null until the first ensureCleanupLaunched call
     * wins the compare-and-set.
     */
    private val cleanupJob = AtomicReference<Job?>(null)

    /**
     * Lazy Deferred that is built on the first getAvailableToolsList call. It awaits
     * toolFreshnessFlow inside, so both start together, and its stateIn suspends until the first
     * combined value exists.
     */
    private val availableToolsListFlow =
        coroutineScope.async(start = CoroutineStart.LAZY) {
            // Rebuilds the whole list when any of the six inputs changes. Popular feed tools whose
            // tool id already appears in the installed list are dropped, so each tool shows either
            // as installed or as a feed entry.
            combine(
                availableToolsVersion,
                orderedTools,
                installationAllowed,
                toolFreshnessFlow.await(),
                licenseInfoProvider.licenseCollection,
                currentFeedSource,
            ) { availableToolsVersion, orderedTools, installationAllowed, freshness, licenseCollection, currentFeedSource ->
                val popular = toolsFacade.getPopularTools(
                    AvailableToolsVersion.Specific(availableToolsVersion)
                ).filter { popularTool ->
                    orderedTools.none { it.second.toolId == popularTool.tool.toolId }
                }

                // Feed tools are split by stored freshness into two lists; insertion order follows
                // the order of the popular tools.
                val explored = mutableListOf<FromFeed>()
                val unexplored = mutableListOf<FromFeed>()

                popular.forEach { popularTool ->
                    val toolId = popularTool.tool.toolId
                    // Launch date is null when the feed gives none; in that case no freshness
                    // period is synthesized.
                    val launched = popularTool.launched?.date
                    // Stored freshness for this tool, or null when none has been recorded yet.
                    val freshnessPeriod = freshness[toolId]
                    // A fresh MutableStateFlow is made on every recomputation. With no stored
                    // period and a known launch date, it starts as Unseen with the instant at UTC
                    // start of day, Unseen.days after launch.
                    val freshnessFlow = MutableStateFlow(freshnessPeriod.orMaybeConstructFromNowOn(launched))
                    // Suspending callback that persists Explored for this tool through explored().
                    val setAsExplored: suspend () -> Unit = { this@LocalToolStateManager.explored(toolId) }
                    // Non-suspending callback: it launches revealed() in the manager's scope and
                    // returns the Job without waiting for storage to be written.
                    val revealed = {
                        coroutineScope.launch {
                            this@LocalToolStateManager.revealed(toolId)
                        }
                    }

                    val fromFeed =
                        when (installationAllowed) {
                            // When installing is allowed, supported builds come from every feed
                            // build of the tool at this feed version.
                            true -> {
                                val builds = toolsFacade.builds
                                val predicate = BuildPredicate.all(toolId)
                                val version = AvailableToolsVersion.Specific(availableToolsVersion)
                                // Null when the query fails, which leaves supportedBuilds null for
                                // this entry.
                                val availableBuilds = queryBuildsOrNull(builds, predicate, version)

                                FromFeed(
                                    available = AvailableToolDescription.of(
                                        availableTool = popularTool,
                                        clock = clock,
                                        licenseCollection = licenseCollection,
                                        localTool = null,
                                        newVersions = toolsFacade.getAvailableVersions(
                                            toolId,
                                            AvailableToolsVersion.Specific(availableToolsVersion)
                                        ),
                                        revealed = revealed,
                                    ),
                                    toolId = toolId,
                                    freshnessState = freshnessFlow,
                                    setAsExplored = setAsExplored,
                                    supportedBuilds = availableBuilds
                                        ?.map { ToolBuild(version = it.version, build = it.build) }
                                        ?.getSupportedBuilds()
                                )
                            }
                            // When installing is not allowed, each tool gets a disabled state with
                            // zero days since addition and no channels.
                            false -> {
                                // The environment type comes from a nullable chain; Kotlin's
                                // nullable toString() yields the text "null" if any link in that
                                // chain is null.
                                val stateFlow = MutableStateFlow(
                                    SupportedBuilds.disabled(
                                        daysSinceAddition = 0,
                                        channelsByEnvironment = emptyList<SingleEnvironmentChannels>(),
                                        typeOfEnvironment = currentFeedSource?.toolsFeedSource?.fromDynamicSource?.typeOfEnvironment.toString(),
                                    )
                                )

                                FromFeed(
                                    available = AvailableToolDescription.of(
                                        availableTool = popularTool,
                                        clock = clock,
                                        licenseCollection = licenseCollection,
                                        localTool = null,
                                        newVersions = toolsFacade.getAvailableVersions(
                                            toolId,
                                            AvailableToolsVersion.Specific(availableToolsVersion)
                                        ),
                                        revealed = revealed,
                                    ),
                                    toolId = toolId,
                                    freshnessState = freshnessFlow,
                                    setAsExplored = setAsExplored,
                                    supportedBuilds = stateFlow
                                )
                            }
                        }

                    // The split uses the stored period, not the synthesized one. Only a stored
                    // Explored goes to explored; a missing record or any other freshness goes to
                    // unexplored.
                    when (freshnessPeriod?.freshness) {
                        Freshness.Explored -> explored.add(fromFeed)
                        else -> unexplored.add(fromFeed)
                    }
                }

                // Installed tools are passed through in the user's order, unchanged from
                // orderedTools.
                AvailableToolsList(
                    installed = orderedTools,
                    unexplored = unexplored,
                    explored = explored,
                )
            }
                .stateIn(coroutineScope)
        }

    /**
     * Cache of shared build flows, one per exact tool, version and build, reused by
     * getAvailableToolBuild.
     */
    private val availableToolBuildCache =
        ConcurrentHashMap<AvailableToolBuildKey, SharedFlow<AvailableToolBuild?>>()

    /**
     * Data-class equality over all three fields is what lets getOrPut find the existing flow for
     * an identical request.
     */
    private data class AvailableToolBuildKey(
        private val toolId: ToolId,
        private val versionName: String,
        private val buildNumber: BuildNumber,
    )

    /**
     * groupBy keeps versions in the order they first appear. For example,
     * [(1.0,a),(1.1,b),(1.0,c)] becomes [1.0→[a,c], 1.1→[b]]. A null input gives null, and an
     * empty list gives an empty list.
     */
    private fun List<ToolBuild>?.toVersionWithBuilds(): List<VersionWithBuilds>? =
        this?.groupBy { it.version }
            ?.map { (version, builds) ->
                VersionWithBuilds(
                    version,
                    builds.map { it.build }
                )
            }

    /**
     * Looks up feed metadata for one tool at the given feed version; it returns null when the
     * query fails or finds nothing.
     */
    private suspend fun queryToolInfoById(
        toolId: ToolId,
        availableToolsVersion: AvailableToolsVersion
    ): AvailableTool? =
        queryToolInfoOrNull(
            toolsFacade.tools,
            ToolPredicate.ByToolId(toolId),
            availableToolsVersion,
        )

    /**
     * Key for installedToolByBuildCache; equality over tool, version and build deduplicates
     * requests.
     */
    private data class InstalledToolKey(
        private val toolId: ToolId,
        private val versionName: String,
        private val buildNumber: BuildNumber
    )

    /**
     * Every public query calls this first, so the caches only grow once something prunes them.
     */
    private fun ensureCleanupLaunched() {
        // Fast path once a job exists; it skips creating a throwaway coroutine.
        if (cleanupJob.get() != null) return
        // Started only after winning the race, so that at most one collector ever runs
        val job = coroutineScope.launch(start = CoroutineStart.LAZY) {
            try {
                // allTools is a StateFlow and never completes, so this collector runs for the life
                // of the scope. On each emission it removes cache keys whose channel or tool id is
                // no longer installed.
                allTools.collect { tools ->
                    val activeChannelIds = tools.keys
                    val activeToolIds = tools.values.map { it.toolId }.toSet()

                    orderedToolsCache.keys.removeIf { it !in activeToolIds }
                    installedToolCache.keys.removeIf { it !in activeChannelIds }
                    whatsNewCache.keys.removeIf { it !in activeChannelIds }
                    availableVersionsCache.keys.removeIf { it !in activeToolIds }
                    availableToolCache.keys.removeIf { it !in activeToolIds }
                }
            } catch (e: Exception) {
                // Any exception, including cancellation, is logged and ends the collector.
                // cleanupJob stays set, so the cleanup is not launched again.
                Logger.warn(e, "Error during tool state cache cleanup")
            }
        }
        // Only the caller whose job is stored starts it; a losing job is cancelled before it ever
        // runs.
        if (cleanupJob.compareAndSet(null, job)) job.start() else job.cancel()
    }

    /**
     * The first call suspends until the freshness storage and all combined inputs have produced a
     * value; later calls return the same flow at once.
     */
    override suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList> {
        ensureCleanupLaunched()
        return availableToolsListFlow.await()
    }

    /**
     * Returns the stored period unchanged when one exists. It returns null when both the stored
     * period and the launch date are missing.
     */
    private fun FreshnessPeriod?.orMaybeConstructFromNowOn(launchDate: LocalDate?) = when {
        this == null && launchDate != null -> FreshnessPeriod(
            Freshness.Unseen,
            (launchDate + Freshness.Unseen.days).atStartOfDayIn(TimeZone.UTC)
        )

        else -> this
    }

    /**
     * A null id returns the full ordered list. Otherwise the flow is filtered to one tool and
     * seeded from orderedTools.value, so it reports current data before the Lazily started
     * upstream runs. For example, channels [(c1,A),(c2,B),(c3,A)] filtered to A give
     * [(c1,A),(c3,A)].
     */
    override suspend fun getOrderedTools(toolId: ToolId?): StateFlow<List<Pair<ChannelId, ToolDescription>>> {
        ensureCleanupLaunched()
        if (toolId == null) return orderedTools
        return orderedToolsCache.getOrPut(toolId) {
            orderedTools
                .map { tools ->
                    tools.filter { (_, toolDescription) -> toolDescription.toolId == toolId }
                }
                .stateIn(
                    coroutineScope,
                    SharingStarted.Lazily,
                    orderedTools.value.filter { (_, toolDescription) ->
                        toolDescription.toolId == toolId
                    }
                )
        }
    }

    /**
     * Emits null while the channel is absent from the installed model; it is seeded from the
     * current allTools value.
     */
    override suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?> {
        ensureCleanupLaunched()
        return installedToolCache.getOrPut(channelId) {
            allTools
                .map { it[channelId] }
                .stateIn(coroutineScope, SharingStarted.Lazily, allTools.value[channelId])
        }
    }

    /**
     * Recomputes on feed version or model changes, and emits null when the channel is gone or no
     * notes are found. It starts at null until the first computation.
     */
    override suspend fun getWhatsNew(channelId: ChannelId): Flow<WhatsNew?> {
        ensureCleanupLaunched()
        return whatsNewCache.getOrPut(channelId) {
            combine(
                availableToolsVersion, toolManager.model
            ) { version, installedTools ->
                installedTools[channelId]?.let {
                    getWhatsNew(
                        channelState = it,
                        availableToolsVersion = AvailableToolsVersion.Specific(version),
                    )
                }
            }.stateIn(coroutineScope, SharingStarted.Lazily, null)
        }
    }

    /**
     * Build-level notes win; version-level notes are tried only when the build query returns null
     * or has no whatsNew. The default Current is used by ToolDescription.of.
     */
    private suspend fun getWhatsNew(
        channelState: ChannelState,
        availableToolsVersion: AvailableToolsVersion = AvailableToolsVersion.Current
    ): WhatsNew? = getWhatsNewFromBuild(channelState, availableToolsVersion)
        ?: getWhatsNewFromVersion(channelState, availableToolsVersion)

    /**
     * Matches the exact installed build, number and version name, in the feed.
     */
    private suspend fun getWhatsNewFromBuild(
        channelState: ChannelState,
        availableToolsVersion: AvailableToolsVersion
    ): WhatsNew? =
        queryBuildInfoOrNull(
            toolsFacade.builds,
            BuildPredicate.specific(
                channelState.tool.toolId,
                channelState.tool.buildNumber,
                channelState.tool.versionName,
            ),
            availableToolsVersion,
        )?.whatsNew

    /**
     * Picks the first feed version whose name equals the installed version name.
     */
    private suspend fun getWhatsNewFromVersion(
        channelState: ChannelState,
        availableToolsVersion: AvailableToolsVersion
    ): WhatsNew? =
        queryVersionsInfoOrNull(
            toolsFacade.versions,
            channelState.tool.toolId,
            availableToolsVersion,
        )?.firstOrNull { it.name == channelState.tool.versionName }
            ?.whatsNew

    /**
     * mapLatest cancels a still-running build query when a newer feed version arrives. The shared
     * flow keeps its upstream for 5000 ms after the last subscriber leaves and replays the latest
     * result.
     */
    override suspend fun getAvailableToolBuild(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber
    ): SharedFlow<AvailableToolBuild?> {
        ensureCleanupLaunched()
        return availableToolBuildCache.getOrPut(
            AvailableToolBuildKey(
                toolId,
                versionName,
                buildNumber
            )
        ) {
            // As AvailableToolBuild represents a specific build,
            // the query for build info does not change, changing
            // only the version for which to search it
            availableToolsVersion.mapLatest { version ->
                queryBuildOrNull(
                    toolsFacade.builds,
                    BuildPredicate.specific(
                        toolId,
                        buildNumber,
                        versionName,
                    ),
                    AvailableToolsVersion.Specific(version),
                )?.let { AvailableToolBuild.of(it) }
            }
                .shareIn(
                    scope = coroutineScope,
                    started = SharingStarted.WhileSubscribed(
                        stopTimeoutMillis = 5.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
                    ),
                    replay = 1
                )
        }
    }

    /**
     * Null both before the first result and when the feed has no version info for the tool. The
     * upstream stops 5000 ms after the last subscriber leaves.
     */
    override suspend fun getAvailableVersions(toolId: ToolId): StateFlow<AvailableVersions?> {
        ensureCleanupLaunched()
        return availableVersionsCache.getOrPut(toolId) {
            availableToolsVersion.map { version ->
                queryVersionsInfoOrNull(
                    toolsFacade.versions,
                    toolId,
                    AvailableToolsVersion.Specific(version),
                )?.let { AvailableVersions(it) }
            }.stateIn(
                coroutineScope,
                SharingStarted.WhileSubscribed(
                    stopTimeoutMillis = 5.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
                ),
                null,
            )
        }
    }

    /**
     * Wraps feed tool metadata in a description and emits null when the tool is not in the feed
     * version. The flow starts on first subscription and then stays active.
     */
    override suspend fun getAvailableTool(toolId: ToolId): StateFlow<AvailableToolDescription?> {
        ensureCleanupLaunched()
        return availableToolCache.getOrPut(toolId) {
            availableToolsVersion.map { version ->
                queryToolInfoById(toolId, AvailableToolsVersion.Specific(version))
                    ?.let { AvailableToolDescription.of(it) }
            }.stateIn(
                coroutineScope,
                SharingStarted.Lazily,
                null,
            )
        }
    }

    /**
     * When several channels hold the same build, the first matching entry in the map wins.
     */
    override suspend fun getInstalledTool(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber
    ): StateFlow<Pair<ChannelId, ToolDescription>?> {
        ensureCleanupLaunched()
        // Computed on every call, but used only if this call creates the cache entry.
        val initialValue = allTools.value
            .entries
            .firstOrNull { (_, toolDescription) ->
                toolDescription.toolId == toolId
                        && toolDescription.versionName == versionName
                        && toolDescription.buildNumber == buildNumber
            }
            ?.toPair()

        // Eagerly started, so the lookup keeps tracking allTools even while no one collects it.
        return installedToolByBuildCache.getOrPut(
            InstalledToolKey(
                toolId,
                versionName,
                buildNumber
            )
        ) {
            allTools
                .map { tools ->
                    tools.entries
                        .firstOrNull { (_, toolDescription) ->
                            toolDescription.toolId == toolId
                                    && toolDescription.versionName == versionName
                                    && toolDescription.buildNumber == buildNumber
                        }
                        ?.toPair()
                }
                .stateIn(coroutineScope, SharingStarted.Eagerly, initialValue)
        }
    }


    /**
     * Indices refer to the list as displayed: visible tools only, unless hidden tools are shown.
     */
    override suspend fun reorderTools(fromIndex: Int, toIndex: Int) {
        // A -1 index or a no-op move returns without touching settings.
        if (fromIndex == -1 || toIndex == -1 || fromIndex == toIndex) return

        // The whole reorder runs inside the settings update, so the saved ordering and the new
        // order are computed from the same snapshot of settings.
        settingsManager.updateSettings { settings ->
            val tools = toolManager.model.value
            val toolIds = tools.keys
            val deletedToolIds = settings.ordering.installed.toSet()

            // Saved entries that are still in the model keep their saved order, and model entries
            // missing from the saved ordering are appended. For example, saved [A,B,X] with model
            // {A,B,C} gives [A,B,C].
            val nonDeletedTools = deletedToolIds.filter { it in toolIds }
            val deletedTools = toolIds.filterNot { it in deletedToolIds }

            val orderedTools = nonDeletedTools + deletedTools

            // When hidden tools are not shown, they are filtered out, so the saved ordering then
            // holds only the visible ones.
            val visibleTools =
                when (settings.internal.showHiddenTools) {
                    true -> orderedTools
                    false -> orderedTools.filter { id -> tools[id]?.tool?.getHidden() != true }
                }

            // distinct() below keeps only the first occurrence of any repeated id.
            val postMoveTools = visibleTools.move(fromIndex, toIndex)

            settings.copy(
                ordering = settings.ordering.copy(
                    installed = postMoveTools.distinct()
                )
            )
        }
    }

    /**
     * Records Revealed with the launch date from the current feed; the date is null when the tool
     * is not found there.
     */
    override suspend fun revealed(toolId: ToolId) {
        val availableTool = queryToolInfoById(toolId, AvailableToolsVersion.Current)
        storageManager.setToolFreshness(
            toolId = toolId,
            launchDate = availableTool?.launched?.date,
            freshness = Freshness.Revealed
        )
    }

    /**
     * Same as revealed but records Explored, which moves the tool into the explored list on the
     * next emission.
     */
    override suspend fun explored(toolId: ToolId) {
        val availableTool = queryToolInfoById(toolId, AvailableToolsVersion.Current)
        storageManager.setToolFreshness(
            toolId = toolId,
            launchDate = availableTool?.launched?.date,
            freshness = Freshness.Explored
        )
    }

    /**
     * Looks up the exact build in the default feed version. An unknown build yields WillSucceed,
     * and a found build is checked as a full install.
     */
    override suspend fun canInstall(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber
    ): PreInstallCheckResult =
        queryBuildOrNull(
            toolsFacade.builds,
            BuildPredicate.specific(
                toolId,
                buildNumber,
                versionName,
            ),
        )?.let { build ->
            preCheckInstallation(ToolUpdate.Full(build))
        } ?: PreInstallCheckResult.WillSucceed

    /**
     * Freshness is marked Installed only after toolManager.install returns; if install throws, no
     * freshness is written.
     */
    override suspend fun install(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber,
        isUnmanaged: Boolean
    ) {
        toolManager.install(
            toolId,
            versionName,
            buildNumber,
            isUnmanaged = isUnmanaged
        )

        val availableTool = queryToolInfoById(toolId, AvailableToolsVersion.Current)

        storageManager.setToolFreshness(
            toolId = toolId,
            launchDate = availableTool?.launched?.date,
            freshness = Freshness.Installed
        )
    }

    /**
     * No-op: every description reports its local counterpart as NotNeeded.
     */
    override suspend fun installLocalCounterpart(channelId: ChannelId) = Unit

    /**
     * Checks disk space for the channel's pending regular update, if any.
     */
    override suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) { it.update }

    override suspend fun update(channelId: ChannelId) {
        toolManager.update(channelId)
    }

    override suspend fun updateAll() {
        toolManager.updateAll()
    }

    /**
     * The result comes straight from the tool manager, with no extra checks here.
     */
    override suspend fun canUninstall(channelId: ChannelId): UninstallResult =
        toolManager.canUninstall(channelId)

    override suspend fun uninstall(channelId: ChannelId) {
        toolManager.uninstall(channelId)
    }

    /**
     * Cancels a running install or update for the channel through the tool manager.
     */
    override suspend fun cancelInstallOrUpdate(channelId: ChannelId) {
        toolManager.cancel(channelId)
    }

    /**
     * Records the skipped build through the tool manager; canUpdateToSkipped later checks the
     * skippedUpdate option.
     */
    override suspend fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
        toolManager.skipUpdate(channelId, buildNumber)
    }

    /**
     * Checks disk space for the previously skipped update.
     */
    override suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) { it.skippedUpdate }

    override suspend fun updateToSkipped(channelId: ChannelId) {
        toolManager.updateToSkipped(channelId)
    }

    /**
     * Checks disk space for the downgrade option.
     */
    override suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult =
        preCheckUpdate(channelId) { it.downgrade }

    override suspend fun downgrade(channelId: ChannelId) {
        toolManager.downgrade(channelId)
    }

    override suspend fun refresh(channelId: ChannelId) {
        toolManager.refresh(channelId)
    }

    override suspend fun stopToUpdate(
        channelId: ChannelId,
        force: Boolean
    ) {
        toolManager.stopToUpdate(channelId, force)
    }

    /**
     * Free space in bytes at the given path, as reported by storageUtils.
     */
    private fun unusedSpace(path: Path): Long = storageUtils.getFreeSpace(path, true)

    /**
     * Reads the model synchronously. A missing channel, or no update of the requested kind, counts
     * as WillSucceed.
     */
    private fun preCheckUpdate(
        channelId: ChannelId,
        withOption: (ChangeOptions) -> ToolUpdate?,
    ): PreInstallCheckResult {
        val channelState = toolManager.model.value[channelId] ?: return PreInstallCheckResult.WillSucceed
        val toolUpdate = withOption(channelState.changeOptions) ?: return PreInstallCheckResult.WillSucceed
        return preCheckInstallation(toolUpdate)
    }

    /**
     * Two checks run in order: download space first, then installation space. The total size from
     * the disk-usage manager is attached to both failure results.
     */
    private fun preCheckInstallation(toolUpdate: ToolUpdate): PreInstallCheckResult {
        val installationDirectory = getApplicationInstallPath(settingsManager.settings.value)
        val toolboxCleanupSize =
            diskUsageManager.state.value.totalSize()

        // A full update uses the build's download size; patches add up their download sizes, and
        // an empty patch list gives 0.
        val distroSize = when (toolUpdate) {
            is ToolUpdate.Full -> toolUpdate.build.build.downloadSize
            is ToolUpdate.Patches -> toolUpdate.patches.patches.fold(0L) { acc, patch ->
                acc + patch.downloadSize
            }
        }

        val availableDownloadSpace = unusedSpace(downloadManager.getDownloadDirectory())
        // Free space must be strictly larger than the download. For example, a 500 MB download
        // with 400 MB free gives WillFail.
        if (availableDownloadSpace <= distroSize) {
            return PreInstallCheckResult.WillFail(
                trl(
                    "Not enough space for tool download, required {{required}}, available {{available}}",
                    "required" to distroSize.humanFileSize(2),
                    "available" to availableDownloadSpace.humanFileSize(2)
                ),
                PreInstallCheckResultExtra.NotEnoughDiskSpace(
                    availableDownloadSpace,
                    distroSize,
                    toolboxCleanupSize
                )
            )
        }

        // Unpacking and installing may take several times the download size
        val requiredSpace = distroSize * 5
        val availableInstallationSpace = unusedSpace(installationDirectory)
        // With a 500 MB download, requiredSpace is 2500 MB, so 2000 MB free gives MayFail, a
        // warning rather than a blocking failure.
        if (availableInstallationSpace <= requiredSpace) {
            return PreInstallCheckResult.MayFail(
                trl(
                    "Only {{available}} of free disk space is available. The distribution may require up to {{required}}",
                    "required" to requiredSpace.humanFileSize(2),
                    "available" to availableInstallationSpace.humanFileSize(2),
                ),
                PreInstallCheckResultExtra.NotEnoughDiskSpace(
                    availableInstallationSpace,
                    requiredSpace,
                    toolboxCleanupSize
                )
            )
        }

        return PreInstallCheckResult.WillSucceed
    }

    /**
     * Builds the description of one installed channel; the feed data is optional and the installed
     * model is the fallback.
     */
    private suspend fun ToolDescription.Companion.of(
        channelState: ChannelState,
        availableTool: AvailableTool?,
        availableVersions: List<VersionWithBuilds>?,
        clock: Clock,
        installationAllowed: Boolean,
        licenseCollection: LicenseCollection<out LicenseInfo>,
    ): ToolDescription {
        // Non-null only when the channel's tool is an InstalledTool; isInstalled and every
        // extension-derived field follow from it.
        val tool = channelState.tool as? InstalledTool

        // Release date comes from feed builds with the same build id, and otherwise from the
        // channel's build history. It stays null if neither source has the build.
        val releaseDate = availableVersions
            ?.flatMap { it.builds }
            ?.firstOrNull { it.id == channelState.tool.buildNumber }
            ?.released
            ?: channelState.channel.history.toolBuilds
                .firstOrNull { it.build.id == channelState.tool.buildNumber }
                ?.build
                ?.released

        // The two unnamed arguments are whether what's-new exists at the default feed version, and
        // whether installing is allowed and at least one feed version exists. activeLicense is the
        // best license, at the current instant, among those that match the tool.
        return ToolDescription(
            toolId = channelState.tool.toolId,
            toolName = channelState.tool.toolName,
            versionName = channelState.tool.versionName,
            buildNumber = channelState.tool.buildNumber,
            productCode = tool?.intellijExtension?.productCode,
            isInstalled = tool != null,
            state = channelState.toDescriptionState(),
            localCounterpartStatus = ToolDescription.LocalCounterpartStatus.NotNeeded,
            launchCommand = (channelState as? ChannelState.HoldsInstalledTool)?.getLaunchCommand(),
            launchArguments = (channelState as? ChannelState.HoldsInstalledTool)?.getLaunchArguments(),
            changeOptions = channelState.changeOptions.toChangeOptionsDescription(),
            logoPath = channelState.tool.icon,
            runAsMode = when {
                // Run-as mode only applies on Windows; elsewhere it is null.
                Os.isWindows().not() -> null
                channelState.channel.runAsAdministrator -> RunAsMode.RunAsAdministrator
                else -> RunAsMode.RunAsUser
            },
            supportsRemoteDevelopment = (channelState.tool as? InstalledTool)?.supportsRemoteDevelopment,
            isEnterprise = tool?.getEnterpriseExtension() != null,
            enterpriseToolExtensionData = tool?.getEnterpriseExtension()?.toEnterprise(clock),
            reSharper = tool?.getReSharperExtension()?.let { ToolDescription.ReSharper },
            childTools = tool?.childTools,
            getWhatsNew(channelState) != null,
            installationAllowed && availableVersions?.isNotEmpty() == true,
            productOverviewHyperlinks = availableTool
                ?.productOverview
                ?.additionalLinks
                ?: emptyList(),
            channelReleaseDate = releaseDate,
            activeLicense = tool
                ?.let { licenseCollection.filter(it).best(clock.now()) },
            vendorName = availableTool?.vendor?.name,
            isUnmanaged = enterpriseChannelExtensionModifier
                .enterprise(channelState.channel)
                ?.isUnmanaged == true,
            supportsUpdateAndUninstall = channelState.channel.supportsUpdateAndUninstall,
            installInfo = tool?.revisionInfo,
        )
    }
}
