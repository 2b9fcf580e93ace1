/*
 * Builds one PatchGraph for each distinct getName among the local items, each from the full item
 * and patch lists, and sends every lookup to the graph for the item's name.
 */
package com.jetbrains.toolbox

class PatchResolver(localItems: List<AppItem>, patches: List<LicenseDetails>) {
    private val localItemList: List<AppItem>
    private val plansByType: MutableMap<String, PatchGraph>
    private val patchList: List<LicenseDetails>

    init {
        this.localItemList = localItems
        this.patchList = patches
        this.plansByType = LinkedHashMap()
        val iter = this.localItemList.iterator()
        while (iter.hasNext()) {
            val type = iter.next().getName()
            // Each type gets one graph, built when the type is first seen.
            if (!this@PatchResolver.plansByType.containsKey(type)) {
                this@PatchResolver.plansByType[type] = PatchGraph(type, this@PatchResolver.localItemList, this@PatchResolver.patchList)
            }
        }
    }

    fun findPatchPlan(itemId: ItemId): ItemGroup? {
        val plan = this@PatchResolver.plansByType[itemId.getName()]
        // An item type with no local items has no graph, so the result is null.
        return if (plan != null) plan.findUpgradePlan(itemId) else null
    }
}
