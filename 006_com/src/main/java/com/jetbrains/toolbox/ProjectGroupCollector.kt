/*
 * Used as a Map.compute remapping function: it appends project to the key's existing list, or
 * starts a new list, and ignores the key.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ProjectGroupCollector(
    val project: ExpiringItem,
) : BiFunction<String, MutableList<ExpiringItem>?, MutableList<ExpiringItem>?> {

    override fun apply(
        s: String,
        list: MutableList<ExpiringItem>?,
    ): MutableList<ExpiringItem> {
        return list?.apply {
            add(project)
        } ?: mutableListOf(project)
    }
}
