/*
 * Keeps a lookup from tool and published build number to ordinal build number; setMapping replaces
 * it whole and getOrdinalBuildNumber reads it.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

class BuildMapperImpl : BuildMapper {
    /**
     * Volatile so that readers on other threads see each newly assigned map.
     */
    @Volatile
    private var builds = mapOf<Pair<ToolId, BuildNumber>, BuildNumber>()

    override fun getOrdinalBuildNumber(toolId: ToolId, buildNumber: BuildNumber): BuildNumber? {
        return builds[toolId to buildNumber]
    }

    override fun setMapping(appMappings: Map<ToolId, Collection<BuildMapper.BuildMapping>>) {
        // If two mappings share a tool and build number, toMap keeps the later one.
        builds =
            appMappings.flatMap { (toolId, mappings) -> mappings.map { (toolId to it.buildNumber) to it.ordinalBuildNumber } }
                .toMap()
    }
}
