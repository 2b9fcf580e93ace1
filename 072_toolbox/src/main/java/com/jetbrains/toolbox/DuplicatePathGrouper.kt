/*
 * Finds other registered apps whose resolved executable path matches a given context's path,
 * either as a yes/no answer or grouped by path. Both methods walk the registry's extensions, take
 * each one's current context and ask PathResolver2 for its path. groupByPath collects the contexts
 * in a LinkedHashMap through PathGroupMerger, so groups and their members follow registry order.
 */
package com.jetbrains.toolbox

class DuplicatePathGrouper(private val appSource: AppConfig,
                           private val pathResolver: PathResolver2) {
    fun hasDuplicatePath(context: AppContext): Boolean {
        val sharedValues = AppContext.getSharedValues()
        val path = this.pathResolver.resolveExecutablePath(context)
        if (path != null) {
            for (extension in this.appSource.getRegistry().getExtensions()) {
                val current = extension.getCurrent()
                // Matching locations mark the context itself, which therefore never counts as its
                // own duplicate.
                if (current.getLocation() != context.getLocation()
                    && this.pathResolver.resolveExecutablePath(current) == path) {
                    return true
                }
                // Without shared values only the first entry is examined.
                if (sharedValues == null) {
                    break
                }
            }
            return false
        }
        return false
    }

    fun groupByPath(context: AppContext): Map<String, List<AppContext>> {
        val sharedValues = AppContext.getSharedValues()
        val groups: MutableMap<String, List<AppContext>> = LinkedHashMap()
        for (extension in this.appSource.getRegistry().getExtensions()) {
            val current = extension.getCurrent()
            // Entries with the same path as the given context are left out, and entries whose path
            // resolves to null form no group.
            if (!current.hasSamePath(context)) {
                val path = this.pathResolver.resolveExecutablePath(current)
                if (path != null) {
                    groups.compute(path, PathGroupMerger(current))
                }
            }
            // Without shared values only the first entry is examined.
            if (sharedValues == null) {
                break
            }
        }
        return groups
    }
}
