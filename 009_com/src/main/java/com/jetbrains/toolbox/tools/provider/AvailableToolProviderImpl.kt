/*
 * Turns the feed exposed by a FeedProvider into an AvailableTools model, keyed by application
 * type, and keeps that model current as a StateFlow. Each feed tool becomes a ToolWithVersions
 * whose versions hold only builds that have a distribution for the current platform. Entries that
 * describe the same tool are then merged, and so are equal versions inside them. Version icons go
 * through the ImageManager, and each model is stamped with the clock's current time.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.Build
import com.jetbrains.toolbox.feed.Distribution
import com.jetbrains.toolbox.feed.FeedV2
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.feed.ToolVersion
import com.jetbrains.toolbox.feed.logic.currentToolPlatform
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import okio.Path.Companion.toPath

internal class AvailableToolProviderImpl(
    feedProvider: FeedProvider,
    private val imageManager: ImageManager,
    private val clock: Clock,
    coroutineContext: CoroutineContext,
) : AvailableToolProvider {

    /**
     * The initial value is built from the feed's current value while the object is being
     * constructed. After that, every feed emission is mapped again in a scope made from the given
     * context. Because sharing is eager, this starts at once rather than waiting for a collector.
     */
    override val state: StateFlow<AvailableTools> = feedProvider.feed
        .map {
            toModel(it)
        }
        .stateIn(
            scope = CoroutineScope(coroutineContext),
            started = SharingStarted.Eagerly,
            initialValue = toModel(feedProvider.feed.value),
        )

    /**
     * lastUpdate records when this conversion ran, not when the feed itself changed.
     */
    internal fun toModel(feedV2: FeedV2) = AvailableTools(
        tools = parseFeedTools(feedV2.tools).associateBy {
            it.tool.applicationType
        },
        lastUpdate = clock.now()
    )

    /**
     * A version whose builds have no distribution for the current platform is still kept, with an
     * empty builds list. A build with two distributions for this platform yields two
     * AvailableBuilds that share the same number.
     */
    private fun parseFeedTools(feedTools: Collection<Tool>): Set<ToolWithVersions> {
        return feedTools
            .map { feedTool ->
                ToolWithVersions(
                    tool = AvailableTool.of(feedTool),
                    versions = feedTool.toolVersions.map { feedVersion ->
                        VersionWithBuilds(
                            version = version(feedVersion, feedTool),
                            builds = feedVersion.builds
                                .flatMap { feedBuild ->
                                    feedBuild.distributions
                                        .filter { feedDistribution ->
                                            feedDistribution.platform == currentToolPlatform
                                        }
                                        .map { feedDistribution ->
                                            build(feedBuild, feedDistribution)
                                        }
                                }
                        )
                    },
                    patches = feedTool.patches
                        .map { feedPatch ->
                            ToolPatch(feedPatch)
                        }.toSet()
                )
            }.run {
                // The hash set also drops any merged entries that compare equal.
                mergeTools(this).toHashSet()
            }
    }

    // Combines entries describing the same tool into one, joining their versions and patches.
    private fun mergeTools(tools: List<ToolWithVersions>): List<ToolWithVersions> {
        // Grouping relies on AvailableTool equality. groupBy keeps the order in which each tool
        // first appears.
        return tools.groupBy {
            it.tool
        }.map { entry ->
            ToolWithVersions(
                tool = entry.key,
                versions = mergeVersions(entry.value.flatMap { it.versions }),
                patches = entry.value.flatMap {
                    // Collecting into a set removes patches that appear under more than one entry
                    // for the same tool.
                    it.patches
                }.toSet()
            )
        }
    }

    /**
     * Versions are grouped by full AvailableVersion equality, which includes the converted icon
     * data. Their builds are concatenated without removing duplicates. For example, two entries
     * for version X with builds [a] and [b] become one X with builds [a, b].
     */
    private fun mergeVersions(versions: List<VersionWithBuilds>): List<VersionWithBuilds> {
        return versions.groupBy {
            it.version
        }.map { entry ->
            VersionWithBuilds(
                version = entry.key,
                builds = entry.value.flatMap { it.builds }
            )
        }
    }

    private fun version(
        feedVersion: ToolVersion,
        tool: Tool
    ): AvailableVersion {
        // The version's own icon takes precedence over the tool's icon. If both are null, the icon
        // is null and convert is not called.
        val iconBinaryData =
            (feedVersion.icon ?: tool.icon)?.let { imageManager.convert(it) }
        return AvailableVersion(
            name = feedVersion.name,
            quality = feedVersion.quality,
            majorVersion = feedVersion.majorVersion,
            icon = iconBinaryData,
            whatsNew = feedVersion.whatsNew,
        )
    }

    private fun build(
        feedBuild: Build,
        feedDistribution: Distribution,
    ): AvailableBuild {
        return AvailableBuild(
            number = feedBuild.number,
            whatsNew = feedBuild.whatsNew,
            type = feedDistribution.type,
            stripDirectories = feedDistribution.stripDirectories,
            command = feedDistribution.command?.toPath(),
            downloadUrl = feedDistribution.downloadUrl,
            downloadSize = feedDistribution.downloadSize,
            auth = feedDistribution.auth,
            checksums = feedDistribution.checksums,
            arguments = feedDistribution.arguments,
            requirements = feedDistribution.requirements,
            dotAppIsSubdir = feedDistribution.dotAppIsSubdir,
            dotDesktopExtraEntries = feedDistribution.dotDesktopExtraEntries,
            fileAssociationsSupport = feedDistribution.fileAssociationsSupport,
            startupWmClass = feedDistribution.startupWmClass,
            postInstall = feedDistribution.postInstall,
            preUninstall = feedDistribution.preUninstall,
            released = feedBuild.released,
            expires = feedBuild.expires,
            intelliJProperties = feedDistribution.intelliJProperties,
            reSharperData = feedBuild.reSharperData,
            packageMetadata = null,
        )
    }
}
