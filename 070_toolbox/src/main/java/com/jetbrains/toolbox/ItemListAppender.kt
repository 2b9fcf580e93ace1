/*
 * Compute callback that appends the item to an existing list, or starts a one-item list when
 * absent.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ItemListAppender(private val item: AppItem) : BiFunction<String, List<AppItem>?, List<AppItem>?> {
    override fun apply(
        s: String,
        list: List<AppItem>?
    ): List<AppItem>? {
        return (list?.let { it + item } ?: listOf(item))
    }
}
