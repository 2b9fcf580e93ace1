/*
 * Merge function for Map.compute that appends item to a name's group, or starts a one-element list
 * when the group is absent.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class NameGroupMerger(
    internal val item: ProductDescriptor
) : BiFunction<String, List<ProductDescriptor>?, List<ProductDescriptor>?> {
    override fun apply(
        key: String,
        existing: List<ProductDescriptor>?
    ): List<ProductDescriptor> {
        return existing?.plus(item) ?: listOf(item)
    }
}
