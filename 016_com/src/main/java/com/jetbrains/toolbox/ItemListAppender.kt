/*
 * Adds the item to the given list in place, or returns a new one-item list when the list is null;
 * the string argument is unused.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ItemListAppender(private val item: ToolItem) : BiFunction<String, MutableList<ToolItem>, List<ToolItem>> {

    override fun apply(s: String, list: MutableList<ToolItem>?): List<ToolItem>? {
        return if (list != null) {
            list.add(item)
            list
        } else {
            mutableListOf(item)
        }
    }
}
