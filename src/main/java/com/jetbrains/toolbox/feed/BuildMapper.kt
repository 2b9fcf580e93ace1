package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * Maps the build numbers a tool is published under to the ordinal build numbers of its actual distribution files,
 * on a per-tool basis.
 */
interface BuildMapper {

    /**
     * Equality and hash cover both numbers, so equal pairs collapse to one entry in sets and maps.
     */
    class BuildMapping(val buildNumber: BuildNumber, val ordinalBuildNumber: BuildNumber) {
        override fun toString() = "BuildMapping(buildNumber=$buildNumber, ordinalBuildNumber=$ordinalBuildNumber)"

        override fun hashCode(): Int {
            var result = buildNumber.hashCode()
            result = result * 31 + ordinalBuildNumber.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is BuildMapping) return false
            if (buildNumber != other.buildNumber) return false
            if (ordinalBuildNumber != other.ordinalBuildNumber) return false
            return true
        }
    }

    /**
     * Mappings are keyed by tool, so one build number may map to different ordinal numbers for
     * different tools.
     */
    fun setMapping(appMappings: Map<ToolId, Collection<BuildMapping>>)

    /**
     * @return the ordinal build number mapped to the given build number of the tool, or null if there is none
     */
    fun getOrdinalBuildNumber(toolId: ToolId, buildNumber: BuildNumber): BuildNumber?
}
