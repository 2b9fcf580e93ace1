/*
 * Merge step for Map.compute: it appends the item to an existing list, or starts a one-element
 * list.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ItemListMerger(private val item: ChannelItem) : BiFunction<String, List<ChannelItem>?, List<ChannelItem>?> {

    override fun apply(key: String, value: List<ChannelItem>?): List<ChannelItem>? {
        return value?.let { it + item } ?: listOf(item)
    }
}
