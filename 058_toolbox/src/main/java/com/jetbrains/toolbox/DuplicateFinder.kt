/*
 * Detects tracked products that would share an artifact file name with a product at another
 * location, and groups tracked products by that name. Both methods take a fresh snapshot of
 * selectors and ask the resolver for the file name of each selector's current descriptor.
 */
package com.jetbrains.toolbox

class DuplicateFinder(
    private val model: Snapshotter,
    private val resolver: ArtifactNameBuilder
) {
    /**
     * Returns true when a tracked descriptor at a different channel location builds the same file
     * name as item; if item's name cannot be built, it reports no duplicate.
     */
    fun hasDuplicate(item: ProductDescriptor): Boolean {
        val cached = ProductDescriptor.cachedInts()
        val targetName = resolver.buildFileName(item) ?: return false
        val tracked = model.snapshot().selectors()

        for (selector in tracked) {
            val current = selector.current
            val isDifferentLocation = current.toChannelLocation() != item.toChannelLocation()

            if (isDifferentLocation && resolver.buildFileName(current) == targetName) {
                return true
            }
            if (cached == null) break
        }
        return false
    }

    /**
     * Keys are built file names; descriptors at exclude's location, or with no buildable name, are
     * left out, and each group keeps the order in which selectors were visited.
     */
    fun groupByName(exclude: ProductDescriptor): Map<String, List<ProductDescriptor>> {
        val result = mutableMapOf<String, List<ProductDescriptor>>()
        val cached = ProductDescriptor.cachedInts()
        val tracked = model.snapshot().selectors()

        for (selector in tracked) {
            val current = selector.current
            if (!current.sameLocation(exclude)) {
                val name = resolver.buildFileName(current)
                if (name != null) {
                    result.compute(name, NameGroupMerger(current))
                }
            }
            if (cached == null) break
        }
        return result
    }
}
