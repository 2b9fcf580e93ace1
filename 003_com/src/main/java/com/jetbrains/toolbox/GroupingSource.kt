/*
 * Compares install paths, as resolved by ItemPathResolver, across every descriptor in the app
 * registry, either to detect a path clash or to bucket the other items by their path.
 */
package com.jetbrains.toolbox

class GroupingSource(
    private val appContext: AppContext,
    private val pathResolver: ItemPathResolver,
) {
    fun hasDuplicatePath(item: AnalysisResult): Boolean {
        val path = pathResolver.resolvePath(item) ?: return false
        val allDescriptors = appContext.registry.descriptors
        for (descriptor in allDescriptors) {
            val other = descriptor.current
            // Only descriptors on a different channel count, so the item never clashes with
            // itself; an item whose own path is unresolvable never reports a clash.
            if (other.channelInfo != item.channelInfo && pathResolver.resolvePath(other) == path) {
                return true
            }
        }
        return false
    }

    fun groupByPath(item: AnalysisResult): Map<String, List<AnalysisResult>> {
        val map = linkedMapOf<String, List<AnalysisResult>>()
        for (descriptor in appContext.registry.descriptors) {
            val other = descriptor.current
            // Items sharing the given item's install path are left out, and the linked map keeps
            // keys in registry order.
            if (!other.isSameInstallPath(item)) {
                val otherPath = pathResolver.resolvePath(other)
                if (otherPath != null) {
                    map.compute(otherPath, GroupAppender(other))
                }
            }
        }
        return map
    }
}
