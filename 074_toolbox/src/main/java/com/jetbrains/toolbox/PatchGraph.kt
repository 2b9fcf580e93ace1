/*
 * Finds, for one application type, the cheapest chain of patches that leads from an installed
 * build to a feed item's build. Construction keeps only the installed items and patches that pass
 * the validator. It then grows costs outward from the installed builds, which start at zero, and
 * records for each reachable build the patch that last lowered its cost. resolveChain walks those
 * records backwards and keeps a chain only if it is small enough compared with the full download.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Artifact2
import com.jetbrains.toolbox.model.FeedItem

internal class PatchGraph(applicationType: String, localItems: List<AppItem>, _patches: List<Artifact2>) {

    private val itemsByKey = mutableMapOf<String, AppItem>()
    private val patchesByTarget = mutableMapOf<String, Artifact2>()

    init {
        val patches = mutableListOf<Artifact2>()

        for (item in localItems) {
            if (applicationType == item.applicationType && PatchApplier.validator.canResolve(item)) {
                itemsByKey.put(item.build, item)
            }
        }

        // With no usable installed build, no patch is considered, so every later chain lookup
        // returns null.
        if (itemsByKey.isNotEmpty()) {
            for (patch in _patches) {
                if (applicationType == patch.applicationType && PatchApplier.validator.canApply(patch)) {
                    patches.add(patch)
                }
            }

            // Cheapest known cost to reach each build, starting from the installed ones.
            val costs = mutableMapOf<String, Long>()
            for (item in itemsByKey.values) {
                costs[item.build] = 0L
            }

            // Each pass removes one patch from the list, so the loop ends once no remaining patch
            // starts at a build with a known cost. Example: with A installed and patches A→B 100,
            // B→C 50 and A→C 200, the first pass sets B to 100 and the second sets C to 150. A→C
            // then totals 200, which is not cheaper, so C keeps B→C.
            while (true) {
                val patch = pickCheapestPatch(costs, patches) ?: break
                // The !! holds because pickCheapestPatch only returns a patch whose start build
                // already has a cost.
                val vertexCost = costs[patch.fromBuild]!! + patch.size
                val targetKey = patch.toBuild

                if (!costs.containsKey(targetKey) || costs[targetKey]!! > vertexCost) {
                    costs[targetKey] = vertexCost
                    patchesByTarget[targetKey] = patch
                }
            }
        }
    }

    // Takes the reachable patch with the lowest total cost out of the list.
    private fun pickCheapestPatch(dist: Map<String, Long>, patches: MutableList<Artifact2>): Artifact2? {
        var bestCost = 0L
        var bestIndex: Artifact2? = null

        for (patch in patches) {
            val startCost = dist[patch.fromBuild] ?: continue

            val cost = startCost + patch.size
            // The strict comparison keeps the earliest patch when costs tie. The initial bestCost
            // is never compared before a first patch is chosen.
            if (bestIndex == null || cost < bestCost) {
                bestCost = cost
                bestIndex = patch
            }
        }

        if (bestIndex == null) {
            return null
        }

        patches.remove(bestIndex)
        return bestIndex
    }

    fun resolveChain(item: FeedItem): Bundle? {
        val chain = buildChain(item)

        if (chain != null) {
            val size = chain.totalSize()
            // Each patch in the chain lowers the size the chain may have against the full download.
            val threshold = item.artifact.size * (1.0 - 0.25 * chain.items.size)
            if (size < threshold) {
                return chain
            }
        }

        return null
    }

    private fun buildChain(item: FeedItem): Bundle? {
        var patches: MutableList<Artifact2> = mutableListOf()

        var installKey = item.build

        while (true) {
            val installRoot = itemsByKey[installKey]
            if (installRoot != null) {
                return Bundle(installRoot, patches)
            }

            val patch = patchesByTarget[installKey] ?: return null
            // Prepending keeps the patches in apply order, from the installed build towards the
            // requested one.
            patches.add(0, patch)
            installKey = patch.fromBuild
        }
    }
}
