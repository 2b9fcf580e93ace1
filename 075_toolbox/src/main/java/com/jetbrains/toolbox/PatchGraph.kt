/*
 * For one application type, finds the cheapest way to reach each name from valid local items by
 * chaining patches, then answers plan lookups by walking that result backward. Every local item's
 * display name starts at cost 0. Each round takes the remaining patch whose source name is already
 * reached and whose source cost plus getExpiryTime is lowest. It records that patch under its
 * getEmail name when this improves the known cost. findUpgradePlan needs the constructor's work to
 * be finished, since it only reads the two maps.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class PatchGraph(applicationType: String, localItems: List<AppItem>, patches: List<LicenseDetails>) {
    companion object {
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(7)
            val index = unpack(decoded, 0, "", 16, 50)
            unpack(decoded, index, "", 11, 79)
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        // Decodes the entries of the packed text; every entry after the first is preceded by its length
        private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var offset = -1
            while (true) {
                offset++
                target[index++] = decode(key, packed.substring(offset, offset + length))
                offset += length
                if (offset >= packed.length) {
                    return index
                }
                length = packed[offset].code
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 27
                    1 -> 26
                    2 -> 82
                    3 -> 19
                    4 -> 111
                    5 -> 88
                    else -> 64
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    /**
     * Target name → the patch that last lowered its cost. buildPatchChain follows these entries
     * backward.
     */
    private val patchesByName: MutableMap<String, LicenseDetails>
    /**
     * Only items of the requested type that pass ToolInstaller.isLocalItemValid are kept; a later
     * item with the same display name replaces an earlier one.
     */
    private val localItemsByName: MutableMap<String, AppItem>

    init {
        this.localItemsByName = LinkedHashMap()
        this.patchesByName = LinkedHashMap()
        val filteredPatches = ArrayList<LicenseDetails>()
        val filterIter = localItems.iterator()
        while (filterIter.hasNext()) {
            val item = filterIter.next()
            if (applicationType == item.getName() && ToolInstaller.isLocalItemValid(item)) {
                this@PatchGraph.localItemsByName[item.getDisplayName()] = item
            }
        }
        // With no local items, no patch is considered and nothing is logged, so every later lookup
        // returns null.
        if (this@PatchGraph.localItemsByName.isNotEmpty()) {
            val patchIter = patches.iterator()
            while (patchIter.hasNext()) {
                val patch = patchIter.next()
                if (applicationType == patch.getProductCode() && ToolInstaller.isPatchValid(patch)) {
                    filteredPatches.add(patch)
                }
            }
            // Best known cost per reached name. Local items start at 0, and patch targets are
            // added as they are reached.
            val minimumRequiredCosts: MutableMap<String, Long> = LinkedHashMap()
            val costIter = this@PatchGraph.localItemsByName.values.iterator()
            while (costIter.hasNext()) {
                minimumRequiredCosts[costIter.next().getDisplayName()] = 0L
            }
            var totalTime = 0L
            // Each round removes one patch from filteredPatches, so the loop ends at the latest
            // when the list is empty. It ends earlier once no remaining patch starts from a
            // reached name.
            while (true) {
                val s = System.currentTimeMillis()
                val namr = this@PatchGraph.pickCheapestPatch(minimumRequiredCosts, filteredPatches) ?: break
                totalTime += (System.currentTimeMillis() - s)
                // The picked patch's source always has a cost here, because pickCheapestPatch
                // skips patches whose source has none.
                val sourcePrice = minimumRequiredCosts[namr.getProductName()]!!
                val newPrice = sourcePrice + namr.getExpiryTime()
                // A target that already costs no more is kept. With a target cost of 5, a source
                // cost of 2 and an expiry time of 4, newPrice is 6 and the patch is skipped; with
                // an expiry time of 2, newPrice is 4 and the patch replaces the entry.
                if (minimumRequiredCosts.containsKey(namr.getEmail())) {
                    val cost = minimumRequiredCosts[namr.getEmail()]!!
                    if (cost <= newPrice) {
                        continue
                    }
                }
                minimumRequiredCosts[namr.getEmail()] = newPrice
                this@PatchGraph.patchesByName[namr.getEmail()] = namr
            }
            // Logs the type, how many local items it has and every name that was reached.
            W7.i.a(StringBuilder().append(strings[5]).append(applicationType).append(strings[1]).append(this@PatchGraph.localItemsByName.size).append(strings[0]).append(minimumRequiredCosts.keys).toString())
        }
    }

    /**
     * Linear scan over the list. Because the comparison is strict, a tie keeps the earlier patch.
     * The winner is removed from the caller's list, so it is picked only once.
     */
    private fun pickCheapestPatch(minimumRequiredCosts: Map<String, Long>, availablePatches: MutableList<LicenseDetails>): LicenseDetails? {
        var cheapestCost = 0L
        var cheapestPatch: LicenseDetails? = null
        for (patch in availablePatches) {
            var cost = minimumRequiredCosts[patch.getProductName()]
            if (cost != null) {
                cost += patch.getExpiryTime()
                if (cheapestPatch == null || cost < cheapestCost) {
                    cheapestCost = cost
                    cheapestPatch = patch
                }
            }
        }
        if (cheapestPatch == null) {
            return null
        }
        availablePatches.remove(cheapestPatch)
        return cheapestPatch
    }

    fun findUpgradePlan(itemId: ItemId): ItemGroup? {
        val plan = this@PatchGraph.buildPatchChain(itemId)
        // A chain is returned only when its total size is strictly below the item's timestamp; an
        // equal value also gives null.
        if (plan == null || plan.getTotalSize() >= itemId.getTimestamp()) {
            return null
        }
        return plan
    }

    /**
     * Walks from the requested title back to a local item. Inserting at index 0 puts patches in
     * application order: for local A, patch A→B and patch B→C, asking for C yields base A with
     * [A→B, B→C]. If a name is neither local nor reached, the result is null.
     */
    private fun buildPatchChain(itemId: ItemId): ItemGroup? {
        val patchSources = ArrayList<LicenseDetails>()
        var name = itemId.getTitle()
        while (true) {
            val baseItem = this@PatchGraph.localItemsByName.get(name)
            if (baseItem != null) {
                return ItemGroup(baseItem, patchSources)
            }
            val patch = this@PatchGraph.patchesByName.get(name)
            if (patch == null) {
                break
            }
            patchSources.add(0, patch)
            name = patch.getProductName()
        }
        return null
    }
}
