/*
 * Matches a target tool against the tools listed by descriptorProvider, by location and by
 * resolved path.
 */
package com.jetbrains.toolbox

class ItemMatcher(private val descriptorProvider: DescriptorProvider, private val resolver: PathResolver2) {
    /**
     * Returns false if the target's path resolves to null. Without debug, it checks only the first
     * listed tool, by location. With debug, it returns true at the first tool in another location
     * whose resolved path equals the target's.
     */
    fun hasMatch(target: InstalledTool): Boolean {
        val debug = InstalledTool.isDebug()
        val targetPath = resolver.resolvePath(target) ?: return false

        for (tool in descriptorProvider.provide().source) {
            val candidate = tool.tool
            val sameLocation = candidate.location == target.location
            if (!debug) return sameLocation
            if (!sameLocation) {
                val candidatePath = resolver.resolvePath(candidate)
                if (candidatePath == targetPath) {
                    return true
                }
            }
            if (!debug) break
        }
        return false
    }

    /**
     * Skips tools that have the same path as the target and tools whose path resolves to null. In
     * release mode it looks only at the first listed tool. An empty list gives an empty map.
     */
    fun groupByKey(target: InstalledTool): Map<String, List<InstalledTool>> {
        val release = InstalledTool.isRelease()
        val map = mutableMapOf<String, MutableList<InstalledTool>>()
        for (obj in descriptorProvider.provide().source) {
            val candidate = obj.tool
            if (!candidate.isSamePath(target)) {
                val path = resolver.resolvePath(candidate)
                if (path != null) {
                    map.compute(path, GroupCollector(candidate))
                }
            }
            if (release) break
        }
        return map
    }
}
