/*
 * Bundles a tool with its versions and patches, and lazily caches derived views: patches indexed
 * by source build, and the stable build.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class ToolWithVersions(
    val tool: AvailableTool,
    val versions: List<VersionWithBuilds>,
    val patches: Set<ToolPatch>
) {
    val patchesGroupedByFrom by lazy { patches.groupBy { it.buildNumberFrom } }

    val stableVersionWithBuilds by lazy {
        // The lowest quality order wins, and ties go to the highest latest build id; versions must
        // be non-empty, because minOf throws otherwise.
        val minOrderValue = versions.minOf { it.version.quality.order }
        versions.filter { it.version.quality.order == minOrderValue }.maxByOrNull { it.latestBuild.id }!!
    }

    val stableToolBuild by lazy { ToolBuild(tool, stableVersionWithBuilds.version, stableVersionWithBuilds.latestBuild) }

    /** Every build of every version, each as a ToolBuild of this tool. */
    fun asToolBuildSequence(): Sequence<ToolBuild> =
        versions.asSequence().flatMap { v -> v.builds.asSequence().map { ToolBuild(tool, v.version, it) } }

    object Factory
}
