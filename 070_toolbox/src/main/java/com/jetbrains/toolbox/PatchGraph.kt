package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PatchInfo
import com.jetbrains.toolbox.model.PluginDescriptor

/**
 * Per-application patch graph. Every usable local install of the type is a root; for each
 * reachable build the cheapest patch leading to it is kept.
 * Resolution is a linear traversal from the target version back to a root.
 */
internal class PatchGraph(applicationType: String, localItems: List<InstalledItem>, _patches: List<PatchInfo>) {
    private val itemsById : MutableMap<String, InstalledItem> = LinkedHashMap<String, InstalledItem>()
    private val patchesByTarget : MutableMap<String, PatchInfo> = LinkedHashMap<String, PatchInfo>()

    /**
     * Resolves the patch chain for [target], returning an [ItemBatch] on success or
     * null if no usable chain exists.
     *
     * Retrieves the traversal chain from a root node to the target version. Rejects
     * the chain unless its total size is below the full package size reduced by 25% per patch.
     *
     * @param target the desired update [PluginDescriptor]
     * @return an [ItemBatch] wrapping the local base and ordered patch chain, or null
     *   when no usable chain exists or the patch is too large
     */
    fun resolve(target: PluginDescriptor) : ItemBatch? {
        val chain = findChain(target)
        if (chain == null)
            return null
        if (chain.totalSize < target.packaging.size * (1.0 - 0.25 * chain.items.size))
            return chain
        return null
    }

    /**
     * Selects the cheapest patch to follow next from any reachable node.
     *
     * One pass over [patches] computes `cost[p.fromBuild] + p.sizeBytes`; ties break to the
     * earliest entry in iteration order, making selection fully deterministic.
     * The chosen patch is removed from [patches] so it cannot be considered again.
     *
     * @param dist    Minimum confirmed cost to reach each currently reachable build.
     * @param patches Mutable pool of remaining unprocessed patches (chosen patch is removed).
     * @return the cheapest available [PatchInfo], or null if the pool is empty
     *   or no patch connects from a reachable node.
     */
    private fun pickCheapestPatch(dist: MutableMap<String, Long>, patches: MutableList<PatchInfo>) : PatchInfo? {
        var best: PatchInfo? = null
        var bestCost: Long = 0L
        for (p in patches) {
            val baseCost = dist.get(p.fromBuild)
            if (baseCost != null) {
                val total = baseCost + p.sizeBytes
                if (best == null || total < bestCost) {
                    bestCost = total
                    best = p
                }
            }
        }
        if (best == null)
            return null
        patches.remove(best)
        return best
    }

    // Walks back from the target build through the kept patches until a local install is reached.
    private fun findChain(target: PluginDescriptor) : ItemBatch? {
        var current = target.build
        val items = ArrayList<PatchInfo>()

        while (true) {
            var base = itemsById.get(current)
            if (base != null)
                return ItemBatch(base, items)
            val patch = patchesByTarget.get(current)
            if (patch == null)
                return null
            items.add(0, patch)
            current = patch.fromBuild
        }
    }

    init {
        val patches = ArrayList<PatchInfo>()

        for (item in localItems) {
            if (applicationType == item.name && PatchApplier2.engine.tryApply(item))
                itemsById.put(item.path, item)
        }
        if (itemsById.isNotEmpty()) {
            for (p in _patches) {
                if (applicationType == p.applicationId && PatchApplier2.engine.isValidPatch(p))
                    patches.add(p)
            }

            val dist = LinkedHashMap<String, Long>()
            for (item in itemsById.values)
                dist.put(item.path, 0L)

            // Repeatedly take the cheapest patch from a reachable build and keep it
            // if it lowers the cost of reaching its target build.
            while (true) {
                val patch = pickCheapestPatch(dist, patches)
                if (patch == null)
                    break
                val newBase = dist.get(patch.fromBuild)!!
                val newM: Long = newBase + patch.sizeBytes
                val m = dist.get(patch.toBuild)
                if (m != null && m <= newM)
                    continue
                dist.put(patch.toBuild, newM)
                patchesByTarget.put(patch.toBuild, patch)
            }
        }
    }
}
