/*
 * Turns each version number from an upstream flow into a description of the tool, or null, and
 * passes it downstream. The number is the minimum version for a build query on this toolId. One
 * version is picked by quality order, and the first build's tool supplies the text and links.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildsOrNull
import kotlinx.coroutines.flow.FlowCollector

class AvailableToolCollector(
    private val downstream: FlowCollector<AvailableToolDescription?>,
    private val manager: LocalToolStateManager,
    private val toolId: ToolId
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        val newVersion = (value as Number).toLong()

        // Any step can yield null: no builds from the query, no result from toVersionWithBuilds,
        // or no tool on the first build. Any of these makes description null.
        val description = manager.toolsFacade.builds
            .queryBuildsOrNull(
                BuildPredicate.all(toolId),
                AvailableToolsVersion.Min(newVersion)
            )
            ?.let { builds ->
                manager.toVersionWithBuilds(builds)?.let { versions ->
                    versions.minBy { versionWithBuilds -> versionWithBuilds.version.quality.order }
                        .let { stableVersion ->
                            builds.firstOrNull()?.tool?.let { tool ->
                                val overview = tool.productOverview
                                // The overview's HTML is used ahead of the plain tool description
                                // when present. stableVersion takes the chosen version's name and
                                // its latest build id.
                                AvailableToolDescription(
                                    htmlDescription = overview?.htmlDescription ?: tool.description,
                                    homeUrl = tool.homeUrl,
                                    links = overview?.additionalLinks,
                                    stableVersion = AvailableToolDescription.StableVersion(
                                        networkVersion = stableVersion.version.name,
                                        buildId = stableVersion.latestBuild.id
                                    )
                                )
                            }
                        }
                }
            }

        // Null is forwarded too, so downstream gets one emission per upstream value.
        downstream.emit(description)
    }
}
