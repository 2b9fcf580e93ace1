/*
 * Supplies the remapping function for Map.compute that groups items under a shared name.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ItemListMerger(
    private val item: AppItem
) : BiFunction<String, List<AppItem>?, List<AppItem>?> {

    override fun apply(name: String, existing: List<AppItem>?): List<AppItem>? {
        // The result is never null, so compute always stores an entry. An absent key starts a
        // one-item list, and an existing list gets a new list with this item appended.
        val merged = existing?.let { it + item }
        return merged ?: listOf(item)
    }
}
