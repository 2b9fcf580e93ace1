/*
 * Holds a serializable snapshot of the tool feed as a map from application type to versions and
 * their builds, stamped with an update time. Lookups go from tool to version to build and wrap the
 * match in a ToolBuild, while filter gathers every matching build across tools into a set.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AvailableTools(
    val tools: Map<ApplicationType, ToolWithVersions>,
    /** Whether the feed these tools came from was served by Toolbox Enterprise. */
    val fromTbe: Boolean,
    val updatedAt: Instant
) {
    /**
     * Takes the first version with this name and the first build with this id, returning null when
     * the tool, version or build is absent.
     */
    fun get(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber): ToolBuild? {
        val toolWithVersions = tools[toolId] ?: return null
        val versionWithBuilds = toolWithVersions.versions.firstOrNull { it.version.name == versionName } ?: return null
        val build = versionWithBuilds.builds.firstOrNull { it.id == buildNumber } ?: return null

        return ToolBuild(toolWithVersions.tool, versionWithBuilds.version, build)
    }

    /**
     * Versions are scanned in list order, so if the same build id sits under two versions, the
     * earlier version is returned.
     */
    fun get(toolId: ApplicationType, buildNumber: BuildNumber): ToolBuild? {
        val toolWithVersions = tools[toolId] ?: return null
        for (versionWithBuilds in toolWithVersions.versions) {
            val build = versionWithBuilds.builds.firstOrNull { it.id == buildNumber }
            if (build != null) {
                return ToolBuild(toolWithVersions.tool, versionWithBuilds.version, build)
            }
        }

        return null
    }

    /**
     * The result can mix application types, because tools that supersede toolId are included, and
     * a HashSet gives no ordering.
     */
    fun filter(
        toolId: ApplicationType,
        versionFilter: (AvailableVersion) -> Boolean,
        buildFilter: (AvailableBuild) -> Boolean,
    ): Set<ToolBuild> {
        // A tool matches when it is the requested one or supersedes it
        return tools
            .values
            .filter {
                it.tool.applicationType == toolId || it.tool.supersedes.any { t -> t.id == toolId }
            }
            .flatMap { toolWithVersion ->
                toolWithVersion.versions
                    .filter { versionWithBuilds -> versionFilter(versionWithBuilds.version) }
                    .flatMap { versionWithBuilds ->
                        versionWithBuilds.builds
                            .filter(buildFilter)
                            .map { ToolBuild(toolWithVersion.tool, versionWithBuilds.version, it) }
                    }
            }
            .toHashSet()
    }

    object Factory
}
