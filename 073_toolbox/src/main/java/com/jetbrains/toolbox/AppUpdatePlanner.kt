/*
 * Plans patch chains for one application type. The constructor keeps the installed items of that
 * type that pass PatchApplier.isItemApplicable, keyed by version. It also keeps the patches for
 * that type that pass PatchApplier.isPatchApplicable. It then grows a tree of routes out from the
 * installed versions by repeatedly taking the cheapest reachable patch, and each reached build
 * remembers the patch on its cheapest route. findUsablePath walks those patches backward from a
 * wanted build and accepts the chain only when it is small against a full download.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.UpdateInfo
import org.tinylog.b.VX

internal class AppUpdatePlanner internal constructor(applicationType: String, localItems: List<InstalledItem>, _patches: List<UpdateInfo>) {
    /**
     * Installed items by version; a later item with the same version replaces an earlier one.
     */
    private val localItemsByName = LinkedHashMap<String, InstalledItem>()
    /**
     * For each reached build, the patch on its cheapest known route; filled only by the
     * constructor.
     */
    private val patchesByTarget = LinkedHashMap<String, UpdateInfo>()

    init {
        val app: String? = Message.name

        val patches2 = ArrayList<UpdateInfo>()

        for (localItem in localItems) {
            if (applicationType == localItem.itemName) {
                if (PatchApplier.isItemApplicable(localItem)) {
                    localItemsByName[localItem.itemVersion] = localItem
                }
            }
            // Without a name each loop stops after its first pass
            if (app == null) break
        }

        if (localItemsByName.isNotEmpty()) {
            for (patch in _patches) {
                if (applicationType == patch.applicationId) {
                    if (PatchApplier.isPatchApplicable(patch)) {
                        patches2.add(patch)
                    }
                }
                if (app == null) break
            }

            // Total patch bytes needed to reach each build, starting at zero for every installed
            // version.
            val distances = LinkedHashMap<String, Long>()
            for (localItem in localItemsByName.values) {
                distances[localItem.itemVersion] = 0L
                if (app == null) break
            }

            // Example: installed A; patches A to B of 100, B to C of 50, A to C of 200. B is
            // reached at 100, then C at 150 through B, and the A to C patch, taken last at 200,
            // does not replace it.
            while (true) {
                val patch = pickCheapestPatch(distances, patches2) ?: break

                // The fromBuild key is present because pickCheapestPatch only returns patches
                // whose source is already in distances.
                val newDistance = distances[patch.fromBuild]!! + patch.sizeBytes
                val targetBuild = patch.toBuild
                if (!distances.containsKey(targetBuild) || distances[targetBuild]!! > newDistance) {
                    distances[targetBuild] = newDistance
                    patchesByTarget[targetBuild] = patch
                }
                if (app == null) break
            }

            VX.j.a(strings[4] + applicationType + strings[3] + localItemsByName.size + strings[1] + distances.keys)
        }
    }

    /**
     * Returns the patch with the lowest source distance plus size among patches starting at a
     * reached build, the first one on ties. It removes that patch from the list, so the planning
     * loop ends once no reachable patch is left.
     */
    private fun pickCheapestPatch(dist: Map<String, Long>, patches: MutableList<UpdateInfo>): UpdateInfo? {
        val app: String? = Message.name

        var result: UpdateInfo? = null
        var resultDist: Long = 0
        for (patch in patches) {
            val distPrev = dist[patch.fromBuild]
            if (distPrev != null) {
                val distNext = distPrev + patch.sizeBytes
                if (result == null || distNext < resultDist) {
                    result = patch
                    resultDist = distNext
                }
            }
            if (app == null) break
        }

        if (result == null) {
            return null
        }

        patches.remove(result)
        return result
    }

    fun findUsablePath(item: AppManifest): GraphNode? {
        val result = buildPath(item)
        // A chain of n patches must cost less than the package size times 1 minus 0.25n: for size
        // 1000 and two patches the limit is 500, and at four or more patches the limit is zero or
        // below.
        return if (null != result && result.cost < item.packageInfo.size * (1 - 0.25 * result.path.size)) result else null
    }

    /**
     * Follows remembered patches backward from the wanted build, inserting each at the front so
     * the list runs forward from an installed version; returns null when a build has neither an
     * installed item nor a patch leading to it.
     */
    private fun buildPath(item: AppManifest): GraphNode? {
        val patches = ArrayList<UpdateInfo>()
        var targetBuild = item.build
        while (true) {
            val local = localItemsByName[targetBuild]
            if (local != null) {
                return GraphNode(local, patches)
            }

            val remote = patchesByTarget[targetBuild]
            if (remote == null) {
                return null
            }

            patches.add(0, remote)
            targetBuild = remote.fromBuild
        }
    }

    /**
     * The second unpack call starts at the index the first returned, so both chunk series fill one
     * array in order.
     */
    companion object {
        // Messages are stored encoded and decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(7).also { out ->
            unpack("", 4, 113, out, unpack("", 10, 33, out, 0))
        } as Array<String>

        // Splits the encoded data into length-prefixed chunks and decodes each one
        private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                out[count++] = decode(key, data.substring(pos, pos + length))
                pos += length
                if (pos >= data.length) return count
                length = data[pos].code
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 52
                    1 -> 93
                    2 -> 84
                    3 -> 55
                    4 -> 91
                    5 -> 121
                    else -> 110
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
