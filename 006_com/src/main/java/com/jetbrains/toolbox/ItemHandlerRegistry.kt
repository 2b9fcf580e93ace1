/*
 * Maps each distinct local item name to one ItemHandler and routes feed items to that handler by
 * name.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem2
import com.jetbrains.toolbox.model.Patch

class ItemHandlerRegistry(localItems: List<InstalledItem>, patches: List<Patch>) {
	private val entries: MutableMap<String, ItemHandler> = LinkedHashMap<String, ItemHandler>()

	init {
		val seen = LinkedHashSet<String>()

		for (item in localItems) {
			val name = item.name
			// Only the first item with a given name creates a handler, so names [A, B, A] give two
			// handlers, and each one gets the full lists.
			if (!seen.contains(name)) {
				seen.add(name)
				entries[name] = ItemHandler(name, localItems, patches)
			}
		}
	}

	fun findHandler(item: FeedItem2): ItemResult? {
		val name = item.name
		val e = entries[name]
		if (e != null) {
			return e.resolve(item)
		}
		return null
	}
}
