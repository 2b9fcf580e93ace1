/*
 * Keeps a live catalogue of installable tools, their versions and builds, and answers queries
 * against it. The constructor parses each feed value into tool records, joins them with the
 * current state of every extra tool source, merges entries of the same tool and passes the result
 * through each updater in turn. The result is held in one eagerly started StateFlow, stamped with
 * the clock time of each rebuild. The tool, build and version query classes read that StateFlow's
 * current value and compare the caller's version token with its timestamp in milliseconds before
 * searching. Every query result carries that timestamp, so callers can tell which snapshot
 * answered them.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.Build
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.feed.Distribution
import com.jetbrains.toolbox.feed.SupersededApplication
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.feed.ToolVersion
import com.jetbrains.toolbox.feed.isFromTbe
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolSearchRule
import com.jetbrains.toolbox.tools.UniversalIntellijToolBuildDescriptor
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import okio.Path.Companion.toPath
import kotlin.time.Duration.Companion.seconds

/**
 * Serves catalogue queries from the feed plus extra sources; the three query objects are inner
 * classes because they read legacyStateFlow and the private helpers of this instance.
 */
class LocalAvailableToolsFacade(
    feedProvider: FeedProvider,
    additionalToolSources: Collection<AvailableToolSource>,
    updaters: Collection<AvailableToolsUpdater>,
    private val imageCache: ImageCache,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope,
    private val buildMapper: BuildMapper,
) : AvailableToolsFacade {

    override val tools: AvailableToolsFacade.Tools = ToolsImpl()

    override val builds: AvailableToolsFacade.Builds = BuildsImpl()

    override val versions: AvailableToolsFacade.Versions = VersionsImpl()

    /**
     * Every query reads this snapshot; its updatedAt, as epoch milliseconds, is the version token
     * that callers pass back and that isVersionValid checks.
     */
    private val legacyStateFlow: StateFlow<AvailableTools>

    init {
        // Each new feed value is parsed in full into tool records, and the feed's source flag
        // travels along as fromTbe.
        val feedToolSource = feedProvider.feed.map { feed -> parseFeedTools(feed) }

        // combine over an empty list of flows finishes without emitting, so the outer combine
        // below would never produce a value; a flow emitting one empty list is used instead.
        val additionalToolSourcesFlow = if (additionalToolSources.isEmpty()) {
            flowOf(emptyList())
        } else {
            // Emits the current states of all extra sources, in the order the sources were given,
            // once each has produced a value and again whenever any of them changes.
            combine(additionalToolSources.map { it.state }) { it.toList() }
        }

        // Rebuilds the whole catalogue whenever the feed or any extra source emits.
        val combinedFlow = combine(
            feedToolSource,
            additionalToolSourcesFlow,
        ) { feedTools, additionalTools ->
            val mergedTools = mergeTools(feedTools.tools + additionalTools.flatten())
            // Updaters run in collection order, each receiving the previous one's output; with
            // updaters U1 and U2 the stored set is U2.update(U1.update(merged)). fromTbe comes
            // only from the feed, never from the extra sources.
            AvailableTools.from(
                updaters.fold(mergedTools) { tools, updater -> updater.update(tools) },
                feedTools.fromTbe
            )
        }

        // Eager start keeps the snapshot current even with no collectors, so queries reading value
        // see fresh data. The initial value is built from the current feed alone, without extra
        // sources or updaters, and is replaced when combinedFlow first emits.
        legacyStateFlow = combinedFlow.stateIn(
            scope = coroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = parseFeedTools(feedProvider.feed.value).let { AvailableTools.from(mergeTools(it.tools), it.fromTbe) }
        )
    }

    /**
     * Created lazily, so no sharing coroutine starts until the version stream is first requested;
     * it keeps running for 5 seconds after the last subscriber leaves and replays the latest
     * timestamp to new subscribers.
     */
    private val availableToolsVersionFlow: SharedFlow<Long> by lazy {
        legacyStateFlow.map { it.updatedAt.toEpochMilliseconds() }
            .shareIn(coroutineScope, SharingStarted.WhileSubscribed(5.seconds.inWholeMilliseconds), replay = 1)
    }

    override fun observeAvailableToolsVersion(): SharedFlow<Long> = availableToolsVersionFlow

    /**
     * Every call stamps the catalogue with clock.now(), so each rebuild gets a new updatedAt and
     * thus a new version token even if the content is unchanged. Tools are keyed by toolId; if two
     * entries share a toolId, associateBy keeps the later one.
     */
    private fun AvailableTools.Companion.from(
        tools: Set<ToolWithVersions>,
        fromTbe: Boolean,
    ): AvailableTools = AvailableTools(tools.associateBy { it.tool.toolId }, fromTbe, clock.now())

    /**
     * Builds one ToolWithVersions per feed tool. Every feed version becomes a VersionWithBuilds,
     * and every distribution of every feed build becomes its own AvailableBuild. A feed build with
     * two distributions therefore yields two AvailableBuild entries with the same id, differing in
     * package type, URL and the other distribution fields.
     */
    private fun parseFeedTools(feed: FeedV2WithSource): ToolsWithSource {
        return feed.tools.map { feedTool ->
            val toolWithVersions = ToolWithVersions(
                tool = AvailableTool.of(feedTool),
                versions = feedTool.toolVersions.map { feedVersion ->
                    VersionWithBuilds(
                        version = version(feedVersion, feedTool),
                        builds = feedVersion.builds.flatMap { feedBuild ->
                            feedBuild.distributions.map { feedDistribution ->
                                build(feedTool, feedVersion, feedBuild, feedDistribution)
                            }
                        }
                    )
                },
                patches = feedTool.patches.map { ToolPatch(it) }.toSet()
            )
            toolWithVersions
        }.let { ToolsWithSource(it, feed.source.isFromTbe()) }
    }

    /**
     * Groups records by AvailableTool equality, so a tool that arrives from both the feed and an
     * extra source ends up as one record. Example: the feed gives T with version 1.0 holding build
     * a, and a source gives T with 1.0 holding b and 2.0 holding c. The result is T with 1.0
     * holding a and b, and 2.0 holding c. Patches are unioned in first-seen order without
     * duplicates.
     */
    private fun mergeTools(tools: Collection<ToolWithVersions>): Set<ToolWithVersions> {
        val map = tools.groupBy { it.tool }
        return map.entries.asSequence().map { (tool, versions) ->
            ToolWithVersions(
                tool = tool,
                versions = versions.flatMap { it.versions }.let(::mergeVersions),
                patches = versions.flatMapTo(LinkedHashSet()) { it.patches }
            )
        }.toSet()
    }

    /**
     * Versions that are equal as AvailableVersion values are folded into one, keeping the order in
     * which each version first appears; builds are concatenated without removing duplicate ids.
     */
    private fun mergeVersions(versions: List<VersionWithBuilds>): List<VersionWithBuilds> {
        return versions.groupBy { it.version }.entries.map { (version, versionWithBuilds) ->
            VersionWithBuilds(version, versionWithBuilds.flatMap { it.builds })
        }
    }

    /**
     * The version's own icon takes precedence over the tool icon. Whichever is chosen goes to the
     * image cache, and the id it returns is stored; the id stays null when neither icon is set.
     */
    private fun version(feedVersion: ToolVersion, feedTool: Tool): AvailableVersion = AvailableVersion(
        name = feedVersion.name,
        toolId = feedTool.toolId,
        quality = feedVersion.quality,
        majorVersion = feedVersion.majorVersion,
        toolIconId = (feedVersion.icon ?: feedTool.icon)?.let { imageCache.cacheImage(it) },
        whatsNew = feedVersion.whatsNew,
        licensing = feedVersion.licensing
    )

    /**
     * Copies one distribution of one feed build into an AvailableBuild. Command, launcher and icon
     * strings are parsed into okio paths, and canActAsRemoteHost is false whenever the build has
     * no remote-development section.
     */
    private fun build(
        feedTool: Tool,
        feedVersion: ToolVersion,
        feedBuild: Build,
        feedDistribution: Distribution,
    ): AvailableBuild = AvailableBuild(
        id = feedBuild.number,
        toolId = feedTool.toolId,
        version = feedVersion.name,
        whatsNew = feedBuild.whatsNew,
        packageType = feedDistribution.type,
        stripDirectories = feedDistribution.stripDirectories,
        relativePathToExecutable = feedDistribution.command?.toPath(),
        embeddedClient = feedDistribution.embeddedClient?.let { client ->
            AvailableBuild.EmbeddedClient(
                relativePathToLauncher = client.command?.toPath()
            )
        },
        downloadUrl = feedDistribution.downloadUrl,
        downloadSize = feedDistribution.downloadSize,
        authenticator = feedDistribution.auth,
        checksums = feedDistribution.checksums,
        arguments = feedDistribution.arguments,
        requirements = feedDistribution.requirements,
        dotDesktopExtraEntries = feedDistribution.dotDesktopExtraEntries,
        canActAsRemoteHost = feedBuild.remoteDevelopment?.canActAsRemoteHost ?: false,
        fileAssociationsSupport = feedDistribution.fileAssociationsSupport,
        startupWmClass = feedDistribution.startupWmClass,
        postInstall = feedDistribution.postInstall,
        preUninstall = feedDistribution.preUninstall,
        relativePathToIcon = feedDistribution.iconPath?.toPath(),
        releaseDate = feedBuild.released,
        expireDate = feedBuild.expires,
        intelliJProperties = feedDistribution.intelliJProperties,
        reSharperData = feedBuild.reSharperData
    )

    /**
     * Dispatches a multi-build predicate after checking the caller's version token. A token that
     * isVersionValid rejects yields an empty collection, which the callers report as NotFound.
     */
    @Suppress("LongMethod")
    private fun getToolBuilds(
        predicate: BuildPredicate.Multiple,
        version: AvailableToolsVersion,
    ): Collection<ToolBuild> {
        val actualVersion = legacyStateFlow.value.updatedAt.toEpochMilliseconds()
        if (!isVersionValid(version, actualVersion)) return emptyList()
        return when (predicate) {
            is BuildPredicate.Multiple.All -> {
                getBuilds(predicate.toolId, predicate.after)
            }

            is BuildPredicate.Multiple.BySearchRules -> {
                getBuildsByPatterns(predicate.rules)
            }

            is BuildPredicate.Multiple.OfToolsSuperseding -> {
                getBuildsOfSupersedingTools(predicate.toolId, predicate.after)
            }
        }
    }

    /**
     * A build matches only if its tool has an IntelliJ product code and every rule accepts the
     * descriptor. Builds of tools without a product code are never returned, and an empty rule
     * list accepts every build that has one.
     */
    private fun getBuildsByPatterns(rules: List<ToolSearchRule>): Collection<ToolBuild> {
        return allToolBuilds().filter { toolBuild ->
            toUniversalIdeaToolBuildDescriptor(toolBuild)?.let { toolBuildDescriptor ->
                rules.all {
                    it.match(toolBuildDescriptor)
                }
            } ?: false
        }
    }

    /**
     * Flattens the current snapshot into one ToolBuild per build, each paired with its tool and
     * version.
     */
    private fun allToolBuilds(): Collection<ToolBuild> =
        legacyStateFlow.value.tools.values.flatMap { toolWithVersions ->
            toolWithVersions.versions.flatMap { versionWithBuilds ->
                versionWithBuilds.builds.map { build ->
                    ToolBuild(
                        tool = toolWithVersions.tool,
                        version = versionWithBuilds.version,
                        build = build
                    )
                }
            }
        }

    /**
     * Only the first tool, in map order, whose supersedes list names the given id is searched;
     * other tools superseding the same id are not considered.
     */
    private fun getBuildsOfSupersedingTools(
        supersededToolId: ToolId,
        after: BuildNumber,
    ): Collection<ToolBuild> {
        // Stops at the first tool with a matching supersedes entry and keeps that entry, whose
        // validFrom later limits the builds.
        val (supersedingTool, supersedesEntry) = legacyStateFlow.value.tools.values.firstNotNullOfOrNull { toolWithVersions ->
            toolWithVersions.tool.supersedes.firstOrNull { it.toolId == supersededToolId }?.let {
                toolWithVersions to it
            }
        } ?: return emptyList()

        return supersedingTool.versions.flatMap { versionWithBuilds ->
            versionWithBuilds.builds.mapNotNull { build ->
                // check if there are builds later than `after` in the superseding tool
                if (isRecentEnough(build, after, supersedesEntry)) {
                    ToolBuild(
                        tool = supersedingTool.tool,
                        version = versionWithBuilds.version,
                        build = build
                    )
                } else {
                    null
                }
            }
        }
    }

    /**
     * Returns every build of the tool when after is null; otherwise it keeps only builds newer
     * than after. Order is decided by BuildMapper ordinals when both sides have one, and by direct
     * BuildNumber comparison otherwise.
     */
    private fun getBuilds(toolId: ToolId, after: BuildNumber?): Collection<ToolBuild> {
        // An unknown tool id yields an empty collection.
        val toolWithVersions = legacyStateFlow.value.tools[toolId] ?: return emptyList()
        val builds = toolWithVersions.versions.flatMap { versionWithBuilds ->
            versionWithBuilds.builds.map { build ->
                ToolBuild(
                    tool = toolWithVersions.tool,
                    version = versionWithBuilds.version,
                    build = build
                )
            }
        }
        if (after == null) return builds
        // Example: if after maps to ordinal 5, a build with ordinal 7 is kept and one with ordinal
        // 3 is dropped, however their raw numbers compare. A build with no ordinal is compared to
        // after by its raw number.
        val afterOrdinalNumber = buildMapper.getOrdinalBuildNumber(toolId, after)
        return if (afterOrdinalNumber == null) {
            // If `after` is not a known build, compare literally
            builds.filter { it.build.id > after }
        } else {
            builds.filter { buildWithContext ->
                val ordinalBuildNumber = buildMapper.getOrdinalBuildNumber(toolId, buildWithContext.build.id)
                if (ordinalBuildNumber != null) {
                    // If the build belongs to BuildMapper, compare ordinally
                    ordinalBuildNumber > afterOrdinalNumber
                } else {
                    // Otherwise, fall back to literal comparison
                    buildWithContext.build.id > after
                }
            }
        }
    }

    /**
     * Builds the descriptor that search rules match against. It is null when the tool declares no
     * IntelliJ product code, which getBuildsByPatterns treats as no match.
     */
    private fun toUniversalIdeaToolBuildDescriptor(toolBuild: ToolBuild): UniversalIntellijToolBuildDescriptor? {
        val productCode = toolBuild.tool.intelliJProperties?.productCode ?: return null
        return UniversalIntellijToolBuildDescriptor(
            toolId = toolBuild.tool.toolId,
            productCode = productCode,
            version = toolBuild.version.name,
            build = toolBuild.build.id
        )
    }

    /**
     * A build must be strictly newer than after and, when the superseding entry has validFrom, at
     * least that number. Example: after 100 with validFrom 150 rejects 120 and accepts 150 and
     * 160; with no validFrom, 120 is accepted.
     */
    private fun isRecentEnough(
        build: AvailableBuild,
        after: BuildNumber,
        supersedesEntry: SupersededApplication,
    ): Boolean = build.id > after && (supersedesEntry.validFrom?.let { build.id >= it } ?: true)

    /**
     * Build queries. Each public method reads the current snapshot's timestamp first and returns
     * it with both Found and NotFound, so a caller holding a stale token learns the current one.
     */
    inner class BuildsImpl : AvailableToolsFacade.Builds {
        override suspend fun queryBuildInfo(
            predicate: BuildPredicate.Single,
            version: AvailableToolsVersion,
        ): QueryResult<AvailableBuild> {
            val actualVersion = legacyStateFlow.value.updatedAt.toEpochMilliseconds()
            val toolBuild = getToolBuild(predicate, version)
            return if (toolBuild != null) {
                QueryResult.Found(toolBuild.build, actualVersion)
            } else {
                QueryResult.NotFound(actualVersion)
            }
        }

        override suspend fun queryBuild(
            predicate: BuildPredicate.Single,
            version: AvailableToolsVersion,
        ): QueryResult<ToolBuild> {
            val actualVersion = legacyStateFlow.value.updatedAt.toEpochMilliseconds()
            val toolBuild = getToolBuild(predicate, version)
            return if (toolBuild != null) {
                QueryResult.Found(toolBuild, actualVersion)
            } else {
                QueryResult.NotFound(actualVersion)
            }
        }

        // An empty list is reported as NotFound, never as Found with no items.
        override suspend fun queryBuilds(
            predicate: BuildPredicate.Multiple,
            version: AvailableToolsVersion,
        ): QueryResult<List<ToolBuild>> {
            val actualVersion = legacyStateFlow.value.updatedAt.toEpochMilliseconds()
            val toolBuilds = getToolBuilds(predicate, version)
            return if (toolBuilds.isNotEmpty()) {
                QueryResult.Found(toolBuilds.toList(), actualVersion)
            } else {
                QueryResult.NotFound(actualVersion)
            }
        }

        // Works like queryBuilds, but keeps only the build of each result and drops its tool and
        // version.
        override suspend fun queryBuildsInfo(
            predicate: BuildPredicate.Multiple,
            version: AvailableToolsVersion,
        ): QueryResult<List<AvailableBuild>> {
            val actualVersion = legacyStateFlow.value.updatedAt.toEpochMilliseconds()
            val toolBuilds = getToolBuilds(predicate, version).map { it.build }
            return if (toolBuilds.isNotEmpty()) {
                QueryResult.Found(toolBuilds.toList(), actualVersion)
            } else {
                QueryResult.NotFound(actualVersion)
            }
        }

        // Without a version name, the lookup uses the tool and build number alone; with one, the
        // version must match too. The snapshot's indexing operator does the lookup itself.
        private fun getBuild(toolId: ToolId, buildNumber: BuildNumber, versionName: String?): ToolBuild? {
            return if (versionName == null) {
                legacyStateFlow.value[toolId, buildNumber]
            } else {
                legacyStateFlow.value[toolId, versionName, buildNumber]
            }
        }

        // Returns the tool's stableToolBuild as the snapshot provides it, or null when the tool is
        // unknown.
        private fun getLastStableBuild(toolId: ToolId): ToolBuild? = legacyStateFlow.value.tools[toolId]?.stableToolBuild

        // Considers only versions whose name equals versionName and picks the one whose latest
        // build has the highest id. Example: two entries of that name with latest builds 241.5 and
        // 241.9 yield 241.9.
        private fun getLastBuild(toolId: ToolId, versionName: String?): ToolBuild? {
            val toolWithVersions = legacyStateFlow.value.tools[toolId] ?: return null
            val latestBuild = toolWithVersions
                .versions
                .filter { versionWithBuilds ->
                    versionWithBuilds.version.name == versionName
                }.maxByOrNull { versionWithBuilds ->
                    versionWithBuilds.latestBuild.id
                }

            return latestBuild?.let {
                ToolBuild(
                    tool = toolWithVersions.tool,
                    version = it.version,
                    build = it.latestBuild
                )
            }
        }

        // Finds a build with the given number that ships an embedded client; builds with that
        // number but no client are skipped. With toolId null, every tool is searched in map order
        // and the first hit wins; an unknown toolId gives null.
        private fun getBuildWithJbClient(clientBuild: BuildNumber, toolId: ToolId?): ToolBuild? {
            val toolsWithVersions: Collection<ToolWithVersions> = if (toolId == null) {
                legacyStateFlow.value.tools.values
            } else {
                val value = legacyStateFlow.value.tools[toolId]
                if (value != null) listOf(value) else emptyList()
            }
            for (toolWithVersions in toolsWithVersions) {
                val versionWithBuild = toolWithVersions.versions.firstNotNullOfOrNull { versionWithBuilds ->
                    versionWithBuilds.builds.firstOrNull { build ->
                        build.id == clientBuild && build.embeddedClient != null
                    }?.let { build -> versionWithBuilds.version to build }
                }
                if (versionWithBuild != null) {
                    return ToolBuild(
                        tool = toolWithVersions.tool,
                        version = versionWithBuild.first,
                        build = versionWithBuild.second
                    )
                }
            }
            return null
        }

        // Returns null before any lookup when the version token fails isVersionValid; otherwise it
        // dispatches on the predicate kind.
        private fun getToolBuild(predicate: BuildPredicate.Single, version: AvailableToolsVersion): ToolBuild? {
            val availableTools = legacyStateFlow.value
            val actualVersion = availableTools.updatedAt.toEpochMilliseconds()
            if (!isVersionValid(version, actualVersion)) return null
            return when (predicate) {
                is BuildPredicate.Single.Specific -> {
                    getBuild(predicate.toolId, predicate.buildNumber, predicate.versionName)
                }
                is BuildPredicate.Single.LastStable -> {
                    getLastStableBuild(predicate.toolId)
                }
                is BuildPredicate.Single.Last -> {
                    getLastBuild(predicate.toolId, predicate.versionName)
                }
                is BuildPredicate.Single.WithJbClient -> {
                    getBuildWithJbClient(predicate.buildNumber, predicate.toolId)
                }
            }
        }
    }

    /**
     * Tool queries. Predicates that test the supersedence chain, plainly or negated, are split
     * from the rest and checked with matches against each tool's known aliases; all other
     * predicates are evaluated by the predicates themselves.
     */
    inner class ToolsImpl : AvailableToolsFacade.Tools {
        override suspend fun queryToolInfo(
            predicate: ToolPredicate,
            version: AvailableToolsVersion,
        ): QueryResult<AvailableTool> {
            val actualVersion = legacyStateFlow.value.updatedAt.toEpochMilliseconds()
            val toolWithVersions = queryToolWithVersions(predicate, version)
            return if (toolWithVersions != null) {
                QueryResult.Found(toolWithVersions.tool, actualVersion)
            } else {
                QueryResult.NotFound(actualVersion)
            }
        }

        /**
         * The Boolean in the found pair is the snapshot's fromTbe flag, read from the same
         * snapshot as the timestamp.
         */
        override suspend fun queryToolsInfo(
            predicate: ToolPredicate,
            version: AvailableToolsVersion,
        ): QueryResult<Pair<List<AvailableTool>, Boolean>> {
            val availableTools = legacyStateFlow.value
            val actualVersion = availableTools.updatedAt.toEpochMilliseconds()
            val result = queryToolsWithVersions(predicate, version)
            return if (result != null) {
                QueryResult.Found(result.map { it.tool } to availableTools.fromTbe, actualVersion)
            } else {
                QueryResult.NotFound(actualVersion)
            }
        }

        /**
         * Looks the tool up by id, groups its patches by starting build and hands them to
         * findPatchSequence. NotFound covers an unknown tool, a rejected token, missing patches
         * and no sequence from fromBuild to toBuild.
         */
        override suspend fun queryPatches(
            toolId: ToolId,
            fromBuild: BuildNumber,
            toBuild: BuildNumber,
            version: AvailableToolsVersion,
        ): QueryResult<List<ToolPatch>> {
            val actualVersion = legacyStateFlow.value.updatedAt.toEpochMilliseconds()
            val toolWithVersions = queryToolWithVersions(
                ToolPredicate.ByToolId(toolId), version
            )
            if (toolWithVersions != null) {
                val buildNumbers = toolWithVersions.patches?.groupBy { patch -> patch.buildNumberFrom }
                if (buildNumbers != null) {
                    val patchSequence = findPatchSequence(fromBuild, toBuild, buildNumbers)
                    if (patchSequence != null) return QueryResult.Found(patchSequence, actualVersion)
                }
            }
            return QueryResult.NotFound(actualVersion)
        }

        /**
         * Splits the predicate into a supersedence part and a remaining part. Example: And(A,
         * InSupersedenceChain(X), B) gives InSupersedenceChain(X) and And(A, B); And(A,
         * InSupersedenceChain(X)) gives remaining A alone. A bare InSupersedenceChain, or Not of
         * one, leaves no remaining part. Only the first supersedence predicate inside an And is
         * kept.
         */
        private fun queryToolWithVersions(
            predicate: ToolPredicate,
            version: AvailableToolsVersion,
        ): ToolWithVersions? {
            val availableTools = legacyStateFlow.value
            val actualVersion = availableTools.updatedAt.toEpochMilliseconds()
            if (!isVersionValid(version, actualVersion)) return null
            // Extract supersedence/negation check and the actual predicate
            val (matchingAndSupersedence, remaining) = when (predicate) {
                is ToolPredicate.All -> {
                    null to predicate
                }
                is ToolPredicate.And -> {
                    val (supersedence, matching) = predicate.predicates.partition {
                        it is ToolPredicate.InSupersedenceChain ||
                            it is ToolPredicate.Not && it.predicate is ToolPredicate.InSupersedenceChain
                    }
                    supersedence.firstOrNull() to when {
                        matching.isEmpty() -> {
                            null
                        }
                        matching.size == 1 -> {
                            matching.first()
                        }
                        else -> {
                            ToolPredicate.And(matching)
                        }
                    }
                }
                is FieldPredicate -> {
                    when {
                        predicate is ToolPredicate.InSupersedenceChain -> {
                            predicate to null
                        }
                        predicate is ToolPredicate.Not && predicate.predicate is ToolPredicate.InSupersedenceChain -> {
                            predicate to null
                        }
                        else -> {
                            null to predicate
                        }
                    }
                }
            }
            // A null remaining part means the predicate held supersedence checks only, so the
            // supersedence part is set in that branch.
            return if (remaining != null) {
                // common case -- search by facet
                queryToolWithRemainingPredicate(remaining, matchingAndSupersedence, availableTools)
            } else {
                assert(matchingAndSupersedence != null) { "Unexpected predicate: $matchingAndSupersedence" }
                // rare case -- search by supersedence only
                queryToolBySupersedenceOnly(matchingAndSupersedence!!, availableTools)
            }
        }

        /**
         * Uses the same split as queryToolWithVersions but collects every matching tool; null
         * means no match, so callers can report NotFound.
         */
        private fun queryToolsWithVersions(
            predicate: ToolPredicate,
            version: AvailableToolsVersion,
        ): List<ToolWithVersions>? {
            val availableTools = legacyStateFlow.value
            val actualVersion = availableTools.updatedAt.toEpochMilliseconds()
            if (!isVersionValid(version, actualVersion)) return null
            // Extract supersedence/negation check and the actual predicate
            val (matchingAndSupersedence, remaining) = when (predicate) {
                is ToolPredicate.All -> {
                    null to predicate
                }
                is ToolPredicate.And -> {
                    val (supersedence, matching) = predicate.predicates.partition {
                        it is ToolPredicate.InSupersedenceChain ||
                            it is ToolPredicate.Not && it.predicate is ToolPredicate.InSupersedenceChain
                    }
                    supersedence.firstOrNull() to when {
                        matching.isEmpty() -> {
                            null
                        }
                        matching.size == 1 -> {
                            matching.first()
                        }
                        else -> {
                            ToolPredicate.And(matching)
                        }
                    }
                }
                is FieldPredicate -> {
                    when {
                        predicate is ToolPredicate.InSupersedenceChain -> {
                            predicate to null
                        }
                        predicate is ToolPredicate.Not && predicate.predicate is ToolPredicate.InSupersedenceChain -> {
                            predicate to null
                        }
                        else -> {
                            null to predicate
                        }
                    }
                }
            }
            return if (remaining != null) {
                // common case -- search by facet
                queryToolsWithRemainingPredicate(remaining, matchingAndSupersedence, availableTools)
            } else {
                assert(matchingAndSupersedence != null) { "Unexpected predicate: $matchingAndSupersedence" }
                // rare case -- search by supersedence only
                queryToolsBySupersedenceOnly(matchingAndSupersedence!!, availableTools)
            }
        }

        private fun queryToolWithRemainingPredicate(
            remaining: ToolPredicate,
            supersedenceOrNegation: ToolPredicate?,
            availableTools: AvailableTools,
        ): ToolWithVersions? {
            // The supersedence test is applied while searching, so the first tool passing both
            // the rest and that test is returned.
            val toolWithVersions = availableTools.tools.values.firstOrNull { toolWithVersions ->
                remaining.matches(toolWithVersions) && (supersedenceOrNegation == null ||
                    matches(supersedenceOrNegation, knownAliases(toolWithVersions.tool.toolId, availableTools)))
            } ?: return null
            // With no supersedence test the found tool is returned as is; otherwise it is checked
            // against its aliases once more before being returned.
            return if (supersedenceOrNegation == null) {
                toolWithVersions
            } else {
                val knownAliases = knownAliases(toolWithVersions.tool.toolId, availableTools)
                if (matches(supersedenceOrNegation, knownAliases)) {
                    toolWithVersions
                } else {
                    null
                }
            }
        }

        /**
         * Filters by the remaining predicate first, then by the supersedence test. An empty result
         * at either stage becomes null rather than an empty list.
         */
        private fun queryToolsWithRemainingPredicate(
            remaining: ToolPredicate,
            supersedenceOrNegation: ToolPredicate?,
            availableTools: AvailableTools,
        ): List<ToolWithVersions>? {
            val toolsWithVersions = availableTools.tools.values.filter { toolWithVersions ->
                remaining.matches(toolWithVersions)
            }.takeIf { it.isNotEmpty() } ?: return null
            return if (supersedenceOrNegation == null) {
                toolsWithVersions
            } else {
                toolsWithVersions.filter {
                    val knownAliases = knownAliases(it.tool.toolId, availableTools)
                    matches(supersedenceOrNegation, knownAliases)
                }.takeIf { it.isNotEmpty() }
            }
        }

        /**
         * Returns the first tool, in map order, whose aliases satisfy the supersedence check.
         */
        private fun queryToolBySupersedenceOnly(
            supersedenceOrNegation: ToolPredicate,
            availableTools: AvailableTools,
        ): ToolWithVersions? {
            return availableTools.tools.values.firstOrNull { toolWithVersions ->
                matches(
                    predicate = supersedenceOrNegation,
                    knownAliases = knownAliases(toolWithVersions.tool.toolId, availableTools)
                )
            }
        }

        private fun queryToolsBySupersedenceOnly(
            supersedenceOrNegation: ToolPredicate,
            availableTools: AvailableTools,
        ): List<ToolWithVersions>? {
            return availableTools.tools.values.filter { toolWithVersions ->
                matches(
                    predicate = supersedenceOrNegation,
                    knownAliases = knownAliases(toolWithVersions.tool.toolId, availableTools)
                )
            }.takeIf { it.isNotEmpty() }
        }

        /**
         * InSupersedenceChain holds when every listed id is among the aliases, and its negation
         * holds when none is. Example: with aliases {A, B}, chain [A, B] matches, chain [A, C]
         * does not, Not chain [C] matches and Not chain [B] does not. Any other predicate throws;
         * the split in the query methods passes only these two kinds here.
         */
        private fun matches(predicate: ToolPredicate, knownAliases: Set<ToolId>): Boolean = when (predicate) {
            is ToolPredicate.InSupersedenceChain -> predicate.toolIds.all { it in knownAliases }
            is ToolPredicate.Not -> {
                when {
                    predicate.predicate is ToolPredicate.InSupersedenceChain -> {
                        predicate.predicate.toolIds.none { it in knownAliases }
                    }
                    else -> error("Unexpected predicate: $predicate")
                }
            }
            else -> error("Unexpected predicate: $predicate")
        }
    }

    /**
     * Version queries built on getToolBuilds, so a version with no builds never appears in the
     * results.
     */
    inner class VersionsImpl : AvailableToolsFacade.Versions {
        override suspend fun queryVersionsInfo(
            toolId: ToolId,
            version: AvailableToolsVersion,
        ): QueryResult<List<AvailableVersion>> {
            val actualVersion = legacyStateFlow.value.updatedAt.toEpochMilliseconds()
            // Keeps the first version seen for each name, in build order.
            val versions = getToolBuilds(BuildPredicate.Multiple.All(toolId), version)
                .asSequence().map { it.version }
                .distinctBy { it.name }
                .toList()
            return if (versions.isNotEmpty()) {
                QueryResult.Found(versions, actualVersion)
            } else {
                QueryResult.NotFound(actualVersion)
            }
        }

        override suspend fun queryVersions(toolId: ToolId, version: AvailableToolsVersion): QueryResult<List<VersionWithBuilds>> {
            val actualVersion = legacyStateFlow.value.updatedAt.toEpochMilliseconds()
            // Groups builds by their full AvailableVersion value, so two versions with the same
            // name but other differing fields stay separate.
            val versions = getToolBuilds(BuildPredicate.Multiple.All(toolId), version)
                .groupBy { it.version }.map { (version, toolBuilds) ->
                    VersionWithBuilds(version, toolBuilds.map { it.build })
                }
            return if (versions.isNotEmpty()) {
                QueryResult.Found(versions, actualVersion)
            } else {
                QueryResult.NotFound(actualVersion)
            }
        }
    }

    /**
     * Parsed feed tools together with whether isFromTbe accepted the feed's source.
     */
    private data class ToolsWithSource(val tools: Collection<ToolWithVersions>, val fromTbe: Boolean)
}
