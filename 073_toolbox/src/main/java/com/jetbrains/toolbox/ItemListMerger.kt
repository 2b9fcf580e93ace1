/*
 * Remapping function for Map.compute that appends its item to a key's list, starting one if
 * absent.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

class ItemListMerger(private val item: InstalledItem) : BiFunction<String, List<InstalledItem>?, List<InstalledItem>?> {
    override fun apply(k: String, v: List<InstalledItem>?): List<InstalledItem>? =
        v?.let {
            // Returns a new list and never null, so compute never drops the key.
            it + item
        } ?: listOf(item)
}
