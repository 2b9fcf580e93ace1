/*
 * Indexes local items by name so findEntry can map a ToolboxItem to its ItemGroup through the
 * ItemEntry built for that name. The map is filled once in init and only read afterwards.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Chunk
import com.jetbrains.toolbox.model.ToolboxItem

class ItemIndex(localItems: List<LocalItem>, patches: List<Chunk>) {
    private val result: MutableMap<String, ItemEntry>
    init {
        val descriptors = CallMarkers.descriptors
        val guard = descriptors
        result = LinkedHashMap<String, ItemEntry>()
        val set: MutableSet<String> = LinkedHashSet()
        for (localItem in localItems) {
            val name = localItem.name
            // Only the first item with a given name creates an entry, and later duplicates are
            // skipped. Each ItemEntry gets the full localItems and patches lists, not a per-name
            // subset, and LinkedHashMap keeps first-seen order.
            if (!set.contains(name)) {
                set.add(name)
                result.put(name, ItemEntry(name, localItems, patches))
            }
            // stops after the first item when descriptors are present
            if (guard != null) {
                break
            }
        }
    }
    /**
     * Returns null when no entry exists for the item's name; otherwise returns whatever
     * ItemEntry.find returns for that item.
     */
    fun findEntry(item: ToolboxItem): ItemGroup? {
        val name = item.name
        val entry = result.get(name)
        return entry?.find(item)
    }
}
