package com.jetbrains.toolbox.tools

import kotlin.collections.getOrNull

/**
 * A rule that checks if the build number component at [componentIndex] matches the provided [pattern]
 */
data class BuildNumberRule(val pattern: String, val componentIndex: Int) : ToolSearchRule {
    companion object {
        fun generatePrettyString(pattern: String, componentIndex: Int) =
            "Build number component with index: $componentIndex should match '$pattern'"
    }

    override fun match(descriptor: UniversalIntellijToolBuildDescriptor): Boolean {
        // An out-of-range index gives null, which never equals pattern, so the rule fails rather
        // than throwing; matching is exact string equality.
        return descriptor.buildNumber.components.getOrNull(componentIndex) == pattern
    }

    override fun toPrettyString(): String {
        return generatePrettyString(pattern, componentIndex)
    }
}
