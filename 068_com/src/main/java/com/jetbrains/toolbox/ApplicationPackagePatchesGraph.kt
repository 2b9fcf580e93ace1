/*
 * Picks, for a remote build, the chain of patches with the least total size that starts from a
 * local build of the same application type. The constructor builds one search per distinct
 * application type. Each search runs a shortest-path pass over the valid patches, starting from
 * every valid local build, and keeps the best incoming patch for each build it reaches. select
 * walks those patches back from the requested build and keeps the chain only if it is small enough
 * next to the full package.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem

class ApplicationPackagePatchesGraph(localItems: List<LocalFeedItem>, patches: List<RemotePatchItem>) {
    private val myApplicationTypeToPatches = mutableMapOf<String, OptimalPatches>()

    init {
        val seen = mutableSetOf<String>()
        for (i in localItems) {
            val applicationType = i.applicationType
            // Only the first item of each type triggers a graph; the graph itself scans all local
            // items of that type.
            if (applicationType in seen) continue
            seen.add(applicationType)
            myApplicationTypeToPatches[applicationType] = OptimalPatches(applicationType, localItems, patches)
        }
    }

    fun select(item: RemoteFeedItem): InstallPatchSequence? {
        val applicationType = item.applicationType
        val optimalPatches = myApplicationTypeToPatches[applicationType] ?: return null
        return optimalPatches.selectBestUpdate(item)
    }

    private class OptimalPatches(
        applicationType: String,
        localItems: List<LocalFeedItem>,
        _patches: List<RemotePatchItem>
    ) {
        /**
         * Valid local base builds by build string; a repeated build keeps the last item.
         */
        private val myBuild_to_local = mutableMapOf<String, LocalFeedItem>()
        /**
         * For each reachable build, the patch on its cheapest path from a local build.
         */
        private val myBuildTo_to_buildFrom = mutableMapOf<String, RemotePatchItem>()

        init {
            build(applicationType, localItems, _patches)
        }

        private fun build(applicationType: String, localItems: List<LocalFeedItem>, _patches: List<RemotePatchItem>) {
            for (localItem in localItems) {
                if (applicationType == localItem.applicationType && ApplicationPackagePatcher.isValidBaseItem(localItem)) {
                    myBuild_to_local[localItem.build] = localItem
                }
            }
            // Without a valid base nothing is reachable, so both maps stay empty and every lookup
            // returns null.
            if (myBuild_to_local.isEmpty()) return
            val patches = mutableListOf<RemotePatchItem>()
            for (patch in _patches) {
                if (applicationType == patch.applicationType && ApplicationPackagePatcher.isValidPatchItem(patch)) {
                    patches.add(patch)
                }
            }
            val dist = mutableMapOf<String, Long>()
            for (alpha in myBuild_to_local.values) {
                // Every local build is a source at distance zero.
                dist[alpha.build] = 0L
            }
            while (true) {
                // Each patch is taken at most once; the loop ends when no remaining patch starts
                // from a reached build.
                val edge = removeMin(dist, patches) ?: break
                val distBegin = dist[edge.buildFrom]!!
                val newDest = edge.buildTo
                val newBedDist = distBegin + edge.size
                // A build already reached at equal or lower cost keeps its earlier patch.
                if (dist.containsKey(newDest) && dist[newDest]!! <= newBedDist) {
                    continue
                }
                dist[newDest] = newBedDist
                myBuildTo_to_buildFrom[newDest] = edge
            }
        }

        private fun removeMin(dist: Map<String, Long>, _patches: MutableList<RemotePatchItem>): RemotePatchItem? {
            var bestEdge: RemotePatchItem? = null
            var bestDist: Long = Long.MAX_VALUE
            for (alpha in _patches) {
                // Patches starting from builds not yet reached are skipped but stay in the list
                // for later rounds.
                val aDist = dist[alpha.buildFrom] ?: continue
                val edgeDist = aDist + alpha.size
                if (bestEdge == null || edgeDist < bestDist) {
                    bestEdge = alpha
                    bestDist = edgeDist
                }
            }
            if (bestEdge != null) {
                val result = bestEdge
                _patches.remove(bestEdge)
                return result
            }
            return null
        }

        fun selectBestUpdate(item: RemoteFeedItem): InstallPatchSequence? {
            val patches = findPatches(item) ?: return null
            // Each extra patch lowers the allowed share by a quarter: two patches give 0.5, so a
            // 1000-byte package allows under 500; four or more give zero or less.
            val fraction = 1 - 0.25 * patches.patches.size
            val maxDownloadSize = item.`package`.size * fraction
            if (patches.downloadSize < maxDownloadSize) {
                return patches
            }
            return null
        }

        private fun findPatches(item: RemoteFeedItem): InstallPatchSequence? {
            val collected = mutableListOf<RemotePatchItem>()
            // Walks backwards from the target, so patches come out newest first.
            var target = item.build
            while (true) {
                val local = myBuild_to_local[target]
                if (local != null) {
                    return InstallPatchSequence(local, collected)
                }
                val patch = myBuildTo_to_buildFrom[target] ?: return null
                // Inserting at the front puts the list in apply order, oldest base first.
                collected.add(0, patch)
                target = patch.buildFrom
            }
        }
    }
}
