/*
 * Turns the bare build numbers in a tool instance's channel history into full ToolBuild records,
 * using the current available-tools snapshot. configure passes each number through findToolBuild
 * and drops any that cannot be resolved. It appends the rest to the existing toolBuilds and
 * empties the build-number list.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import kotlinx.coroutines.flow.StateFlow

class ChannelHistoryConverter(
    private val availableTools: StateFlow<AvailableTools>
) : ToolUpdateConfigurator {

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        val builds = toolInstance.channel.history.builds
        // With no build numbers there is nothing to convert, so the same instance is returned
        // without copying.
        if (builds.isEmpty()) return toolInstance

        // Numbers that cannot be resolved return null and are dropped here, yet builds is still
        // emptied below, so they are not kept anywhere.
        val toolBuilds = builds.mapNotNull { findToolBuild(toolInstance.tool.toolId, it) }
        return toolInstance.copy(
            channel = toolInstance.channel.copy(
                history = toolInstance.channel.history.copy(
                    builds = emptyList(),
                    toolBuilds = toolInstance.channel.history.toolBuilds + toolBuilds
                )
            )
        )
    }

    private fun findToolBuild(toolId: ApplicationType, buildNumber: BuildNumber): ToolBuild? {
        // The flow value is read once, so every lookup in this call uses the same snapshot.
        val index = availableTools.value
        val tool = index.tools.values.find { it.tool.applicationType == toolId } ?: return null
        // Prefer the version with the lowest quality order that contains the build
        val version = tool.versions
            .filter { it.builds.any { build -> build.id == buildNumber } }
            .minByOrNull { it.version.quality.order }
            ?: return null
        // The filter above ensures this version contains the build, so this search finds it.
        val build = version.builds.find { it.id == buildNumber } ?: return null
        return ToolBuild(
            tool = tool.tool,
            toolVersion = version.version,
            build = build
        )
    }
}
