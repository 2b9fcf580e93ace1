/*
 * Builds one state flow of the tools on offer by merging the tools parsed from the feed with those
 * from extra sources, keyed by application type and stamped with the clock's time. The feed is
 * mapped into tool, version and build models. Each extra source adds its own flow. Every time any
 * flow emits, the results are flattened, grouped by tool and then by version, and wrapped into a
 * fresh AvailableTools.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.Build
import com.jetbrains.toolbox.feed.Distribution
import com.jetbrains.toolbox.feed.FeedV2
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.feed.ToolVersion
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.VersionWithBuilds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock

import okio.Path.Companion.toPath

class AvailableToolProviderImpl(
    feedProvider: FeedProvider, additionalToolSources: Iterable<AvailableToolSource>,
    private val imageManager: ImageManager, private val clock: Clock,
    coroutineScope: CoroutineScope
) : AvailableToolProvider {

    /**
     * Starts from the feed's current value alone, then takes each combined emission.
     */
    override val state: StateFlow<AvailableTools>

    init {
        val feedTools: Flow<Collection<ToolWithVersions>> = feedProvider.feed
            .map { value -> parseFeedTools(value) }

        // combine emits only after every flow here has emitted once, so until then state keeps the
        // feed-only initial value.
        val allTools = listOf(feedTools) + additionalToolSources.map(AvailableToolSource::state)

        // Eagerly starts collecting in the given scope at once; the initial value is parsed
        // synchronously from the feed's current value.
        state = combine(allTools) { tools ->
            AvailableTools.from(mergeTools(tools.flatMap { it }))
        }.stateIn(coroutineScope, SharingStarted.Eagerly, AvailableTools.from(mergeTools(parseFeedTools(feedProvider.feed.value))))
    }

    /**
     * If two merged tools share an application type, associateBy keeps the later one in set order.
     */
    private fun AvailableTools.Companion.from(tools: Set<ToolWithVersions>): AvailableTools =
        tools.associateBy { it.tool.applicationType }.let { AvailableTools(it, clock.now()) }

    /**
     * Each distribution of a build becomes its own AvailableBuild, so a build with two
     * distributions yields two entries under its version.
     */
    private fun parseFeedTools(feed: FeedV2) = feed.tools.map { feedTool ->
        ToolWithVersions(
            tool = AvailableTool.of(feedTool),
            versions = feedTool.toolVersions.map { feedVersion ->
                VersionWithBuilds(
                    version = feedVersion.version(feedTool),
                    builds = feedVersion.builds.flatMap { feedBuild ->
                        feedBuild.distributions.map { feedDistribution ->
                            feedDistribution.build(feedBuild)
                        }
                    }
                )
            },
            patches = feedTool.patches.map(::ToolPatch).toSet()
        )
    }

    private fun mergeTools(tools: Collection<ToolWithVersions>): Set<ToolWithVersions> {
        // Grouping uses AvailableTool equality, so tools differing in any field stay separate
        // entries. Patches from all copies are joined and deduplicated through the set.
        return tools.groupBy { it.tool }
            .map { (tool, toolsWithVersions) ->
                ToolWithVersions(
                    tool = tool,
                    versions = toolsWithVersions.flatMap { it.versions }.mergeVersions(),
                    patches = toolsWithVersions.flatMap { it.patches }.toSet()
                )
            }.toSet()
    }

    private fun List<VersionWithBuilds>.mergeVersions(): List<VersionWithBuilds> {
        // Builds are concatenated without deduplication: if two sources each give version X two
        // builds, the merged X has four. Versions keep the order of their first appearance.
        return groupBy { it.version }.map { (version, versionWithBuilds) ->
            VersionWithBuilds(
                version = version,
                builds = versionWithBuilds.flatMap { it.builds }
            )
        }
    }

    // The version icon falls back to the tool icon when the version has none.
    private fun ToolVersion.version(feedTool: Tool): AvailableVersion =
        AvailableVersion(
            name, quality, majorVersion,
            (icon ?: feedTool.icon)?.let { imageManager.convert(it) },
            whatsNew
        )

    /**
     * Remote development support is true whenever the feed build has any remoteDevelopment value,
     * and command strings become okio paths.
     */
    private fun Distribution.build(feedBuild: Build): AvailableBuild =
        AvailableBuild(
            feedBuild.number, feedBuild.whatsNew, type, stripDirectories, command?.toPath(),
            embeddedClient?.let { client -> AvailableBuild.EmbeddedClient(client.command?.toPath()) }, downloadUrl,
            downloadSize,
            auth, checksums, arguments, requirements,
            dotDesktopExtraEntries, feedBuild.remoteDevelopment != null, fileAssociationsSupport, startupWmClass, postInstall, preUninstall,
            feedBuild.released, feedBuild.expires, intelliJProperties, feedBuild.reSharperData
        )
}
