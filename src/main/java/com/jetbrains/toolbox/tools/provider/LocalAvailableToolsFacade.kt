/*
 * Builds a catalogue of available tools and answers tool and build queries against it. Each feed
 * emission is parsed into tools, combined with the latest state of every additional tool source,
 * merged by tool and version, and passed through the updaters in turn. The result is held in
 * legacyStateFlow and stamped with the clock's current time, which serves as the catalogue's
 * version number. Every query reads the current snapshot and returns NotFound without searching
 * when the caller asks for a minimum version newer than that stamp. Tool queries split
 * supersedence predicates off and check them against the alias set built by knownAliases, while
 * build queries look builds up by tool, version, build number or search rules.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.Build
import com.jetbrains.toolbox.feed.Distribution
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
import kotlin.time.Duration.Companion.seconds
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

/**
 * Provides the available tools built from the feed and the additional tool sources.
 */
class LocalAvailableToolsFacade(
    feedProvider: FeedProvider,
    additionalToolSources: Collection<AvailableToolSource>,
    updaters: Collection<AvailableToolsUpdater>,
    private val imageCache: ImageCache,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope,
) : AvailableToolsFacade {

    /**
     * Declared lazy because property initializers and init blocks run in textual order, so
     * legacyStateFlow is still unassigned here during construction. Deferring to first use avoids
     * reading it before init has run. Upstream collection stops 5000 ms after the last subscriber
     * leaves, and replay = 1 hands late subscribers the latest stamp at once.
     */
    private val availableToolsVersionFlow: SharedFlow<Long> by lazy {
        legacyStateFlow
            .map { it.updatedAt.toEpochMilliseconds() }
            .shareIn(
                coroutineScope,
                SharingStarted.WhileSubscribed(5.seconds.inWholeMilliseconds),
                replay = 1,
            )
    }

    /**
     * Current merged catalogue. Its updatedAt, in epoch milliseconds, is the version number that
     * isVersionValid compares against and that every QueryResult carries.
     */
    internal val legacyStateFlow: StateFlow<AvailableTools>

    init {
        // Every feed emission is parsed again in full, so one feed change rebuilds all
        // feed-derived tools.
        val feedToolSource = feedProvider.feed.map { parseFeedTools(it) }
        // combine over an empty list of flows emits nothing, which would keep the outer combine
        // below from ever emitting. With no sources, flowOf(emptyList()) supplies a single empty
        // value instead.
        val mergedAdditionalSources = if (additionalToolSources.isNotEmpty()) {
            // combine hands its lambda an Array, so it is turned into a List of each source's tool
            // collection.
            combine(additionalToolSources.map { it.state }) { it.toList() }
        } else {
            flowOf(emptyList())
        }
        // Feed tools come first in the concatenation, so merged groups keep feed order ahead of
        // additional tools. Updaters run in collection order, and each one receives the previous
        // one's output. The Eagerly initial value is built synchronously from feed.value alone,
        // with no additional sources and no updaters, until the first combined emission replaces
        // it.
        legacyStateFlow = combine(feedToolSource, mergedAdditionalSources) { feedTools, additionalTools ->
            val mergedTools = mergeTools(feedTools.tools + additionalTools.flatten())
            AvailableTools.from(
                updaters.fold(mergedTools) { tools, updater -> updater.update(tools) },
                feedTools.fromTbe,
            )
        }
            .stateIn(
                coroutineScope,
                SharingStarted.Eagerly,
                parseFeedTools(feedProvider.feed.value).let { AvailableTools.from(mergeTools(it.tools), it.fromTbe) },
            )
    }

    /**
     * Reads legacyStateFlow on every call rather than keeping its own copy of the catalogue.
     */
    override val tools: AvailableToolsFacade.Tools = ToolsImpl()

    override val builds: AvailableToolsFacade.Builds = BuildsImpl()

    /**
     * Pairs parsed feed tools with whether the feed's source counts as TBE, a flag passed on to
     * AvailableTools.
     */
    private data class ToolsWithSource(val tools: Collection<ToolWithVersions>, val fromTbe: Boolean)

    /**
     * associateBy keeps the last tool when two merged entries share a toolId. This can happen when
     * their AvailableTool values are unequal, because mergeTools groups by the whole value. The
     * map keeps insertion order, which the first-match queries rely on.
     */
    private fun AvailableTools.Companion.from(tools: Set<ToolWithVersions>, fromTbe: Boolean): AvailableTools =
        AvailableTools(tools.associateBy { it.tool.toolId }, fromTbe, clock.now())

    /**
     * Each distribution of each build becomes its own AvailableBuild under that version. For
     * example, one build with three distributions yields three entries sharing a build number.
     * Patches are deduplicated into a set.
     */
    private fun parseFeedTools(feed: FeedV2WithSource): ToolsWithSource =
        ToolsWithSource(feed.tools.map { feedTool ->
            ToolWithVersions(
                AvailableTool.of(feedTool),
                feedTool.toolVersions
                    .map { feedVersion ->
                        version(feedVersion, feedTool) to feedVersion.builds.flatMap { feedBuild ->
                            feedBuild.distributions.map { feedDistribution -> build(feedBuild, feedDistribution) }
                        }
                    }
                    .map { (version, builds) ->
                        VersionWithBuilds(version, builds)
                    },
                feedTool.patches.map { ToolPatch(it) }.toSet(),
            )
        }, feed.source.isFromTbe)

    /**
     * Groups by AvailableTool equality, not by toolId. Each group's versions are concatenated in
     * input order before mergeVersions, and its patches are unioned. groupBy keeps the order in
     * which each tool first appears.
     */
    private fun mergeTools(tools: Collection<ToolWithVersions>): Set<ToolWithVersions> =
        tools.groupBy { it.tool }
            .map { (tool, sameTools) ->
                ToolWithVersions(
                    tool,
                    mergeVersions(
                        sameTools
                            .flatMap { it.versions }
                    ),
                    sameTools
                        .flatMap { it.patches }
                        .toSet(),
                )
            }
            .toSet()

    /**
     * Versions that are equal as AvailableVersion values are collapsed, and their build lists are
     * concatenated without removing duplicates. For example, version 1.0 with builds [A] from the
     * feed and 1.0 with [B] from a source become one 1.0 with [A, B]. Versions that differ in any
     * field, such as the icon, stay separate.
     */
    private fun mergeVersions(versions: List<VersionWithBuilds>): List<VersionWithBuilds> =
        versions.groupBy { it.version }
            .map { (version, builds) ->
                VersionWithBuilds(
                    version,
                    builds.flatMap { it.builds },
                )
            }

    /**
     * The version's icon falls back to the tool's icon and is passed through imageCache. The
     * result is null when neither the version nor the tool has an icon.
     */
    private fun version(version: ToolVersion, tool: Tool): AvailableVersion =
        AvailableVersion(
            version.name,
            version.quality,
            version.majorVersion,
            (version.icon ?: tool.icon)?.let { imageCache.cacheImage(it) },
            version.whatsNew,
            version.licensing,
        )

    private fun build(build: Build, distribution: Distribution): AvailableBuild =
        AvailableBuild(
            build.number,
            whatsNew = build.whatsNew,
            type = distribution.type,
            stripDirectories = distribution.stripDirectories,
            command = distribution.command?.toPath(),
            embeddedClient = distribution.embeddedClient?.let {
                // An embedded client with no command still yields an EmbeddedClient with a null
                // path. getBuildWithJbClient tests only that embeddedClient is non-null.
                AvailableBuild.EmbeddedClient(
                    it.command?.toPath()
                )
            },
            downloadUrl = distribution.downloadUrl,
            downloadSize = distribution.downloadSize,
            auth = distribution.auth,
            checksums = distribution.checksums,
            arguments = distribution.arguments,
            requirements = distribution.requirements,
            dotDesktopExtraEntries = distribution.dotDesktopExtraEntries,
            supportsRemoteDevelopment = build.remoteDevelopment != null,
            fileAssociationsSupport = distribution.fileAssociationsSupport,
            startupWmClass = distribution.startupWmClass,
            postInstall = distribution.postInstall,
            preUninstall = distribution.preUninstall,
            iconPath = distribution.iconPath?.toPath(),
            released = build.released,
            expires = build.expires,
            intelliJProperties = distribution.intelliJProperties,
            reSharperData = build.reSharperData,
        )

    /**
     * Every call returns the same lazily created shared flow, so all callers share a single
     * upstream mapping.
     */
    override fun observeAvailableToolsVersion(): SharedFlow<Long> = availableToolsVersionFlow

    /** The tools of the current catalogue that are free for non-commercial use. */
    private val nonCommercialStatusFlow: StateFlow<Collection<ApplicationType>> by lazy {
        // Collects the keys of tools flagged freeForNonCommercialUse. It holds an empty set until
        // the first mapped value arrives.
        legacyStateFlow
            .map { state -> state.tools.filterValues { it.tool.freeForNonCommercialUse }.keys }
            .stateIn(coroutineScope, SharingStarted.Eagerly, emptySet())
    }

    inner class ToolsImpl : AvailableToolsFacade.Tools {

        /**
         * Returns the shared eager flow, so every call observes the same collection.
         */
        override fun observeNonCommercialStatus(): StateFlow<Collection<ApplicationType>> = nonCommercialStatusFlow

        override suspend fun queryTool(
            predicate: ToolPredicate,
            version: AvailableToolsVersion,
        ): QueryResult<ToolWithVersions> {
            // knownVersion is returned in both Found and NotFound. A caller can then retry with a
            // Min version or tell that its view is stale.
            val state = legacyStateFlow.value
            val knownVersion = state.updatedAt.toEpochMilliseconds()
            val tool = queryToolWithVersions(predicate, version)
            return tool?.let { QueryResult.Found(it, knownVersion) }
                ?: QueryResult.NotFound(knownVersion)
        }

        /**
         * Like queryTool, but returns every match, paired with the snapshot's fromTbe flag.
         */
        override suspend fun queryTools(
            predicate: ToolPredicate,
            version: AvailableToolsVersion,
        ): QueryResult<Pair<List<ToolWithVersions>, Boolean>> {
            val state = legacyStateFlow.value
            val knownVersion = state.updatedAt.toEpochMilliseconds()
            val tools = queryToolsWithVersions(predicate, version)
            return tools?.let { QueryResult.Found(it to state.fromTbe, knownVersion) }
                ?: QueryResult.NotFound(knownVersion)
        }

        /**
         * Reuses the full search but returns only the AvailableTool, without its versions.
         */
        override suspend fun queryToolInfo(
            predicate: ToolPredicate,
            version: AvailableToolsVersion,
        ): QueryResult<AvailableTool> {
            val knownVersion = legacyStateFlow.value.updatedAt.toEpochMilliseconds()
            val tool = queryToolWithVersions(predicate, version)
            return tool?.let { QueryResult.Found(it.tool, knownVersion) }
                ?: QueryResult.NotFound(knownVersion)
        }

        /**
         * Same search as queryTools, reduced to the AvailableTool of each match.
         */
        override suspend fun queryToolsInfo(
            predicate: ToolPredicate,
            version: AvailableToolsVersion,
        ): QueryResult<Pair<List<AvailableTool>, Boolean>> {
            val state = legacyStateFlow.value
            val knownVersion = state.updatedAt.toEpochMilliseconds()
            val tools = queryToolsWithVersions(predicate, version)
            return tools?.map { it.tool }
                ?.let { QueryResult.Found(it to state.fromTbe, knownVersion) }
                ?: QueryResult.NotFound(knownVersion)
        }

        /**
         * Returns null both when the version check fails and when nothing matches. Callers turn
         * either case into NotFound.
         */
        private fun queryToolWithVersions(
            predicate: ToolPredicate,
            version: AvailableToolsVersion,
        ): ToolWithVersions? {
            val state = legacyStateFlow.value
            val knownVersion = state.updatedAt.toEpochMilliseconds()
            if (!isVersionValid(version, knownVersion)) {
                return null
            }
            // Splits off the supersedence predicate (or its negation), which is checked against known aliases
            val (supersedenceOrNegation, remaining) = when (predicate) {
                is ToolPredicate.All -> null to predicate

                is ToolPredicate.And -> {
                    // Only InSupersedenceChain and Not over InSupersedenceChain are taken out. Not
                    // over any other predicate stays in the remaining part.
                    val (supersedenceOrNegationList, rest) = predicate.predicates.partition {
                        when (it) {
                            is ToolPredicate.InSupersedenceChain -> true
                            is ToolPredicate.Not -> it.predicate is ToolPredicate.InSupersedenceChain
                            else -> false
                        }
                    }
                    // Collapses what is left. For example, And(A, Not(InSupersedenceChain(x)), B)
                    // leaves And(A, B), And(A, InSupersedenceChain(x)) leaves just A, and an And
                    // of only chain predicates leaves null.
                    val restPredicate = when {
                        rest.isEmpty() -> null
                        rest.size == 1 -> rest.first()
                        else -> ToolPredicate.And(rest)
                    }

                    // Only the first split-off supersedence predicate is carried forward.
                    supersedenceOrNegationList.firstOrNull() to restPredicate
                }

                is FieldPredicate -> when (predicate) {
                    is ToolPredicate.InSupersedenceChain -> predicate to null

                    is ToolPredicate.Not -> if (predicate.predicate is ToolPredicate.InSupersedenceChain) {
                        // A negated chain is also matched against aliases, not through the tool's
                        // own predicate matching.
                        predicate to null
                    } else {
                        null to predicate
                    }

                    else -> null to predicate
                }
            }

            // Any non-alias condition present means tools are scanned with it first.
            if (remaining != null) {
                return queryToolWithRemainingPredicate(remaining, supersedenceOrNegation, state)
            }

            // Reached only when remaining is null. That happens for a lone chain predicate, its
            // negation, or an And made only of such predicates, each of which sets
            // supersedenceOrNegation.
            assert(supersedenceOrNegation != null) { "Unexpected predicate: $supersedenceOrNegation" }
            return queryToolBySupersedenceOnly(supersedenceOrNegation!!, state)
        }

        /**
         * List counterpart of queryToolWithVersions. It splits the predicate the same way but
         * collects every match instead of the first.
         */
        private fun queryToolsWithVersions(
            predicate: ToolPredicate,
            version: AvailableToolsVersion,
        ): List<ToolWithVersions>? {
            val state = legacyStateFlow.value
            val knownVersion = state.updatedAt.toEpochMilliseconds()
            if (!isVersionValid(version, knownVersion)) {
                return null
            }
            // Same split as in queryToolWithVersions.
            val (supersedenceOrNegation, remaining) = when (predicate) {
                is ToolPredicate.All -> null to predicate

                is ToolPredicate.And -> {
                    val (supersedenceOrNegationList, rest) = predicate.predicates.partition {
                        when (it) {
                            is ToolPredicate.InSupersedenceChain -> true
                            is ToolPredicate.Not -> it.predicate is ToolPredicate.InSupersedenceChain
                            else -> false
                        }
                    }
                    val restPredicate = when {
                        rest.isEmpty() -> null
                        rest.size == 1 -> rest.first()
                        else -> ToolPredicate.And(rest)
                    }

                    supersedenceOrNegationList.firstOrNull() to restPredicate
                }

                is FieldPredicate -> when (predicate) {
                    is ToolPredicate.InSupersedenceChain -> predicate to null

                    is ToolPredicate.Not -> if (predicate.predicate is ToolPredicate.InSupersedenceChain) {
                        predicate to null
                    } else {
                        null to predicate
                    }

                    else -> null to predicate
                }
            }

            if (remaining != null) {
                return queryToolsWithRemainingPredicate(remaining, supersedenceOrNegation, state)
            }

            // Reached only for a lone chain predicate, its negation, or an And made only of such
            // predicates.
            assert(supersedenceOrNegation != null) { "Unexpected predicate: $supersedenceOrNegation" }
            return queryToolsBySupersedenceOnly(supersedenceOrNegation!!, state)
        }

        /**
         * Map order follows merge order, so feed tools are tried before tools from additional
         * sources.
         */
        private fun queryToolWithRemainingPredicate(
            remainingPredicate: ToolPredicate,
            supersedenceOrNegation: ToolPredicate?,
            state: AvailableTools,
        ): ToolWithVersions? {
            // Takes the first tool in map order that matches the remaining predicate and, when
            // present, the supersedence predicate.
            val result = state.tools.values.firstOrNull {
                remainingPredicate.matches(it) &&
                    (supersedenceOrNegation == null || supersedenceOrNegation.matches(knownAliases(it.tool.toolId, state)))
            } ?: return null
            // With no supersedence predicate, the first tool matching the remaining predicate is
            // the answer.
            if (supersedenceOrNegation == null) {
                return result
            }

            val knownAliases = knownAliases(result.tool.toolId, state)
            return result.takeIf { supersedenceOrNegation.matches(knownAliases) }
        }

        private fun queryToolsWithRemainingPredicate(
            remainingPredicate: ToolPredicate,
            supersedenceOrNegation: ToolPredicate?,
            state: AvailableTools,
        ): List<ToolWithVersions>? {
            // An empty match returns null so the caller reports NotFound. Aliases are computed
            // only for tools that pass the remaining predicate.
            val result = state.tools.values
                .filter { remainingPredicate.matches(it) }
                .takeIf { it.isNotEmpty() } ?: return null

            if (supersedenceOrNegation == null) {
                return result
            }

            // Can still return null when the alias filter removes every candidate.
            return result
                .filter { supersedenceOrNegation.matches(knownAliases(it.tool.toolId, state)) }
                .takeIf { it.isNotEmpty() }
        }

        /**
         * Computes the full alias set for each tool in turn until one matches, so the cost grows
         * with catalogue size times alias-search passes.
         */
        private fun queryToolBySupersedenceOnly(
            supersedenceOrNegation: ToolPredicate,
            state: AvailableTools,
        ): ToolWithVersions? {
            return state.tools.values
                .firstOrNull { supersedenceOrNegation.matches(knownAliases(it.tool.toolId, state)) }
        }

        /**
         * Same as above, but keeps every tool whose alias set matches. An empty result becomes
         * null.
         */
        private fun queryToolsBySupersedenceOnly(
            supersedenceOrNegation: ToolPredicate,
            state: AvailableTools,
        ): List<ToolWithVersions>? {
            return state.tools.values
                .filter { supersedenceOrNegation.matches(knownAliases(it.tool.toolId, state)) }
                .takeIf { it.isNotEmpty() }
        }

        /**
         * A chain predicate needs all of its ids among the aliases, while its negation needs none
         * of them. For example, with aliases {A, B}, InSupersedenceChain(A, B) matches and
         * Not(InSupersedenceChain(A, C)) does not, since A is present. Any other predicate throws
         * IllegalStateException, which the split above keeps from happening.
         */
        private fun ToolPredicate.matches(knownAliases: Set<ToolId>): Boolean {
            return when (this) {
                is ToolPredicate.InSupersedenceChain -> toolIds.all { it in knownAliases }
                is ToolPredicate.Not -> (predicate as? ToolPredicate.InSupersedenceChain)
                    ?.toolIds
                    ?.none { it in knownAliases }
                    ?: error("Unexpected predicate: $this")

                else -> error("Unexpected predicate: $this")
            }
        }
    }

    inner class BuildsImpl : AvailableToolsFacade.Builds {
        override suspend fun queryBuild(
            predicate: BuildPredicate.Single,
            version: AvailableToolsVersion,
        ): QueryResult<ToolBuild> {
            // An outdated snapshot yields NotFound carrying the current stamp, rather than null as
            // in tool queries.
            val state = legacyStateFlow.value
            val knownVersion = state.updatedAt.toEpochMilliseconds()
            if (!isVersionValid(version, knownVersion)) {
                return QueryResult.NotFound(knownVersion)
            }

            // Dispatches over the Single subtypes. Each helper reads legacyStateFlow again.
            val build = when (predicate) {
                is BuildPredicate.Single.Specific -> getBuild(predicate.toolId, predicate.buildNumber, predicate.versionName)
                is BuildPredicate.Single.LastStable -> getLastStableBuild(predicate.toolId)
                is BuildPredicate.Single.Last -> getLastBuild(predicate.toolId, predicate.versionName)
                is BuildPredicate.Single.WithJbClient -> getBuildWithJbClient(predicate.buildNumber, predicate.toolId)
            }

            return build
                ?.let { QueryResult.Found(it, knownVersion) }
                ?: QueryResult.NotFound(knownVersion)
        }

        /**
         * Returns all builds of one tool, or builds matching search rules across every tool. An
         * empty result is reported as NotFound.
         */
        override suspend fun queryBuilds(
            predicate: BuildPredicate.Multiple,
            version: AvailableToolsVersion,
        ): QueryResult<List<ToolBuild>> {
            val state = legacyStateFlow.value
            val knownVersion = state.updatedAt.toEpochMilliseconds()
            if (!isVersionValid(version, knownVersion)) {
                return QueryResult.NotFound(knownVersion)
            }

            val builds = when (predicate) {
                is BuildPredicate.Multiple.All -> getBuilds(predicate.toolId)
                is BuildPredicate.Multiple.BySearchRules -> getBuildsByPatterns(predicate.rules)
            }

            return if (builds.isNotEmpty()) {
                // Copied to a List because the helpers return a Collection.
                QueryResult.Found(builds.toList(), knownVersion)
            } else {
                QueryResult.NotFound(knownVersion)
            }
        }

        /**
         * Flattens every tool, version and build of the snapshot into ToolBuild entries, in map
         * and list order.
         */
        private fun getBuilds(): Collection<ToolBuild> {
            return legacyStateFlow.value.tools.values.flatMap { tool ->
                tool.versions.flatMap {
                    it.builds.map { build ->
                        ToolBuild(tool.tool, it.version, build)
                    }
                }
            }
        }

        /**
         * An unknown toolId gives an empty list, which queryBuilds turns into NotFound.
         */
        private fun getBuilds(toolId: ToolId): Collection<ToolBuild> {
            val availableTool = legacyStateFlow.value.tools[toolId]
            if (availableTool != null) {
                return availableTool.versions.flatMap {
                    it.builds.map { build ->
                        ToolBuild(availableTool.tool, it.version, build)
                    }
                }
            }

            return emptyList()
        }

        /**
         * Only tools with intelliJProperties get a descriptor. It is built from the tool id,
         * product code, version name and build id.
         */
        private fun ToolBuild.toUniversalIdeaToolBuildDescriptor(): UniversalIntellijToolBuildDescriptor? {
            return tool.intelliJProperties?.let { properties ->
                UniversalIntellijToolBuildDescriptor(
                    tool.toolId,
                    properties.productCode.value,
                    version.name,
                    build.id
                )
            }
        }

        /**
         * A build must satisfy every rule. An empty rule list accepts every build whose tool has
         * intelliJProperties, and builds of other tools never match.
         */
        private fun getBuildsByPatterns(rules: List<ToolSearchRule>): Collection<ToolBuild> {
            return getBuilds().filter { build ->
                val descriptor = build.toUniversalIdeaToolBuildDescriptor() ?: return@filter false
                rules.all { it.match(descriptor) }
            }
        }

        /**
         * With no versionName, the build number is looked up across all versions of the tool;
         * otherwise the lookup is limited to that version name.
         */
        private fun getBuild(
            toolId: ToolId,
            buildNumber: BuildNumber,
            versionName: String?,
        ): ToolBuild? {
            return if (versionName == null) {
                legacyStateFlow.value.get(toolId, buildNumber)
            } else {
                legacyStateFlow.value.get(toolId, versionName, buildNumber)
            }
        }

        /**
         * Returns null for an unknown tool. Otherwise it uses the tool's own stableToolBuild.
         */
        private fun getLastStableBuild(toolId: ToolId): ToolBuild? {
            return legacyStateFlow.value.tools[toolId]?.stableToolBuild
        }

        /**
         * versionName is compared with == without special handling of null. Because merging keeps
         * versions with the same name but different fields apart, several may match, and the one
         * whose latestBuild has the highest id wins. For example, two 1.0 entries with latest
         * builds 10 and 12 give build 12.
         */
        private fun getLastBuild(toolId: ToolId, versionName: String?): ToolBuild? {
            return legacyStateFlow.value.tools[toolId]?.let { tool ->
                tool.versions.filter { it.version.name == versionName }
                    .maxByOrNull { it.latestBuild.id }
                    ?.let {
                        ToolBuild(tool.tool, it.version, it.latestBuild)
                    }
            }
        }

        private fun getBuildWithJbClient(clientBuild: BuildNumber, toolId: ToolId?): ToolBuild? {
            // A null toolId searches every tool, while an unknown toolId searches nothing.
            val tools = if (toolId == null) {
                legacyStateFlow.value.tools.values
            } else {
                legacyStateFlow.value.tools[toolId]?.let { listOf(it) } ?: emptyList()
            }

            // The return inside the inlined forEach leaves the whole function at the first match.
            // The search goes tool by tool in map order, then version by version, then build by
            // build, and requires an equal id and a non-null embedded client.
            tools.forEach { (tool, versions) ->
                val found = versions.firstNotNullOfOrNull { (v, b) ->
                    b.firstOrNull { it.id == clientBuild && it.embeddedClient != null }?.let { v to it }
                }

                found?.let { (version, build) ->
                    return ToolBuild(tool, version, build)
                }
            }

            // No tool in scope has a build with that number and an embedded client.
            return null
        }
    }
}

/**
 * This function may compare an AvailableToolsVersion.Min with a known version number
 */
internal fun isVersionValid(version: AvailableToolsVersion, knownVersion: Long): Boolean =
    when (version) {
        is AvailableToolsVersion.Min -> version.value <= knownVersion
        else -> true
    }

/**
 * Collects every tool id linked to [toolId] through supersedes relations in either
 * direction, repeating until no new ids are found.
 */
private fun knownAliases(
    toolId: ToolId,
    availableTools: AvailableTools,
    accumulator: Set<ToolId> = setOf(toolId),
): Set<ToolId> {
    // Each pass adds every id that an id in the accumulator supersedes, and every tool that
    // supersedes one of them. The result therefore always contains the accumulator.
    val result = buildSet {
        // For example, say A supersedes B and C supersedes A. Starting from {B}, the first pass
        // gives {B, A}, the second gives {B, A, C}, and the third repeats that set and stops.
        accumulator.forEach { alias ->
            add(alias)
            // Superseded ids are added even when they have no entry in the catalogue. A later pass
            // then finds no forward links for them but still scans for tools superseding them.
            availableTools.tools[alias]?.tool?.supersedes?.forEach {
                add(it.toolId)
            }
            // Reverse direction: every tool is rescanned for each alias on each pass.
            availableTools.tools.values.forEach {
                if (it.tool.supersedes.any { it.toolId == alias }) {
                    add(it.tool.toolId)
                }
            }
        }
    }
    // Set equality ignores order. Sets only grow and are drawn from a finite pool of ids, so the
    // recursion stops once a pass adds nothing new.
    return if (result == accumulator) result else knownAliases(toolId, availableTools, result)
}
