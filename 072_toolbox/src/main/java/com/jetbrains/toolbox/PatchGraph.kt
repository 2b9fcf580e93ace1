/*
 * Finds, for one application type, the cheapest chain of patches from an installed version to a
 * release. The constructor keys valid local items of that type by label, keeps the valid patches
 * of that type, and grows a cost map outward from the installed labels. Each patch acts as an edge
 * from its url to its checksum, weighted by its size. For every label it reaches, the constructor
 * records the patch that gives the cheapest path to it. resolve then walks those records backwards
 * from a release's label and returns the chain only if it is smaller than the full download.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

internal class PatchGraph(
    applicationType: String,
    localItems: List<ChannelInfo2>,
    patches: List<PatchItem>
) {
    /**
     * A later local item with the same label replaces an earlier one. If this map stays empty,
     * patchesByTarget also stays empty and resolve returns null.
     */
    private val localItemsByType: MutableMap<String, ChannelInfo2>
    private val patchesByTarget: MutableMap<String, PatchItem>

    init {
        // When getSharedValues() returns null, each for loop below stops after one pass and the
        // do-while runs only once.
        val guard = com.jetbrains.toolbox.ChannelInfo2.getSharedValues()
        localItemsByType = LinkedHashMap()
        patchesByTarget = LinkedHashMap()
        val relevantPatches: MutableList<PatchItem> = ArrayList()

        for (localItem in localItems) {
            // Items of other types, and items whose file fails validation, never serve as starting
            // points.
            if (applicationType == localItem.name && PackageInstaller2.itemValidator.isValidItem(localItem)) {
                val installedLabel = localItem.label
                localItemsByType[installedLabel] = localItem
            }

            if (guard == null) {
                break
            }
        }

        // With no installed version no chain can start, so the patches are not even filtered.
        if (localItemsByType.isNotEmpty()) {
            for (patch in patches) {
                if (applicationType == patch.name && PackageInstaller2.itemValidator.isValidPatch(patch)) {
                    relevantPatches.add(patch)
                }

                if (guard == null) {
                    break
                }
            }

            // Cheapest known download size to reach each version, starting from the installed ones
            val dist: MutableMap<String, Long> = LinkedHashMap()

            for (installed in localItemsByType.values) {
                // Cost 0 marks an installed version. This is also the label where buildChain stops
                // walking.
                dist[installed.label] = 0L

                if (guard == null) {
                    break
                }
            }

            var elapsed = 0L

            do {
                val start = System.currentTimeMillis()
                // Each round removes one patch from relevantPatches, so the loop runs at most once
                // per patch. It ends when no remaining patch starts from a label already in dist.
                val patch = pickCheapestPatch(dist, relevantPatches) ?: break

                val target = patch.url
                elapsed += System.currentTimeMillis() - start
                // The !! holds because pickCheapestPatch only returns patches whose url is already
                // a key in dist.
                val fromDist = dist[target]!!

                val targetPackage = patch.checksum
                val candidate = fromDist + patch.size
                // Example: dist {A:0} with patches A→B size 50, A→C size 10 and C→B size 30. Round
                // 1 picks A→C, so C=10. Round 2 picks C→B at 40, which beats A→B at 50, so B=40.
                // Round 3 picks A→B at 50; since 40 ≤ 50 it is skipped, and B keeps C→B.
                if (dist.containsKey(targetPackage)) {
                    val existing = dist[targetPackage]!!
                    if (existing <= candidate) {
                        continue
                    }
                }

                dist[targetPackage] = candidate
                patchesByTarget[targetPackage] = patch
            } while (guard != null)

            // Logs the type, the number of installed labels and every label that was reached.
            W9.i.a("${strings[5]}$applicationType${strings[3]}${localItemsByType.size}${strings[1]}${dist.keys}")
            return
        }
    }

    /**
     * Scans every remaining patch whose url already has a cost and scores it as that cost plus its
     * size. Because the comparison is a strict <, ties keep the earlier patch. The winner is
     * removed from the caller's list, which is why the constructor's loop terminates.
     */
    private fun pickCheapestPatch(dist: Map<String, Long>, relevantPatches: MutableList<PatchItem>): PatchItem? {
        val guard = com.jetbrains.toolbox.ChannelInfo2.getSharedValues()

        var bestPatch: PatchItem? = null
        var bestCost = 0L

        for (patch in relevantPatches) {
            val sizeToReach = dist[patch.url]
            if (sizeToReach != null) {
                val cost = sizeToReach + patch.size
                if (bestPatch == null || cost < bestCost) {
                    bestCost = cost
                    bestPatch = patch
                }
            }

            if (guard == null) {
                break
            }
        }

        if (bestPatch == null) {
            return null
        } else {
            val best2 = bestPatch
            relevantPatches.remove(bestPatch)
            return best2
        }
    }

    fun resolve(artifact: ReleaseInfo2): PatchBundle? {
        val bundle = buildChain(artifact)

        // The chain must be strictly smaller than the artifact's size. A chain whose totalSize()
        // equals the artifact's size still returns null.
        return if (bundle != null && bundle.totalSize() < artifact.size) {
            bundle
        } else {
            null
        }
    }

    /**
     * Walks backwards from the artifact's label. At each step it takes the patch recorded for the
     * current label and moves to that patch's url, until it reaches an installed label. An
     * artifact whose label is already installed gets an empty chain. A label with neither an
     * installed item nor a recorded patch gives null.
     */
    private fun buildChain(artifact: ReleaseInfo2): PatchBundle? {
        val patchChain: MutableList<PatchItem> = ArrayList()
        var targetId = artifact.label

        while (true) {
            val baseItem: ChannelInfo2? = localItemsByType[targetId]
            if (baseItem != null) {
                return PatchBundle(baseItem, patchChain)
            }

            val patch = patchesByTarget[targetId] ?: return null
            // Inserting at index 0 makes the final list run from the patch on the installed
            // version to the patch that reaches the artifact.
            patchChain.add(0, patch)
            targetId = patch.url
        }
    }

    companion object {
        private val strings: Array<String> = initStrings()

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = cs[0].toInt().xor(103).toChar()
            }

            return cs
        }

        @JvmStatic
        private fun decodeString(key: Int, cs: CharArray): String {
            var pos = 0
            val length = cs.size

            while (pos < length) {
                val c = cs[pos]
                var mask: Int
                when (pos % 7) {
                    0 -> {
                        mask = key xor 58
                    }
                    1 -> {
                        mask = key xor 34
                    }
                    2 -> {
                        mask = key xor 94
                    }
                    3 -> {
                        mask = key xor 64
                    }
                    4 -> {
                        mask = key xor 7
                    }
                    5 -> {
                        mask = key xor 105
                    }
                    else -> {
                        mask = key xor 103
                    }
                }

                cs[pos] = c.toInt().xor(mask).toChar()
                ++pos
            }

            return java.lang.String(cs).intern()
        }

        // Builds the string table from two encoded blocks, each decoded with its own key
        @JvmStatic
        private fun initStrings(): Array<String> {
            // phase starts at -1, so the first block uses key 14 and every later block uses key
            // 118.
            val strings = arrayOfNulls<String>(7)
            var phase: Byte = -1
            var index = 0
            var s: String = ""
            var length = ("").length
            var segmentLength: Char = 15.toChar()
            var offset = -1

            segments@
            while (true) {
                ++offset
                var segment = s.substring(offset, offset + segmentLength.toInt())

                while (true) {
                    val decoded = decodeString(if (phase == 0.toByte()) 118 else 14, toXorChars(segment))
                    when (phase) {
                        0.toByte() -> {
                            strings[index++] = decoded
                            offset += segmentLength.toInt()
                            if (offset >= length) {
                                return strings as Array<String>
                            }

                            segmentLength = s[offset]
                        }
                        else -> {
                            strings[index++] = decoded
                            offset += segmentLength.toInt()
                            if (offset < length) {
                                segmentLength = s[offset]
                                continue@segments
                            }

                            // When the first block runs out, the second block is loaded and read
                            // with phase 0. The phase-0 branch then returns the table once that
                            // block is exhausted.
                            s = ""
                            length = ("").length
                            segmentLength = 11.toChar()
                            offset = -1
                        }
                    }

                    ++offset
                    segment = s.substring(offset, offset + segmentLength.toInt())
                    phase = 0
                }
            }
        }
    }
}
