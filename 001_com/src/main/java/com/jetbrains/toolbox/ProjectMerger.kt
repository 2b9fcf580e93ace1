/*
 * Map.compute remapper that appends the captured project to the existing list, or starts a
 * one-item list when the key is absent. It never returns null, so it never removes an entry.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

class ProjectMerger(private val project: ToolboxItem) : BiFunction<String, MutableList<ToolboxItem>?, MutableList<ToolboxItem>?> {
    override fun apply(name: String, items: MutableList<ToolboxItem>?): MutableList<ToolboxItem>? {
        return run {
            items?.apply {
                add(project)
            } ?: mutableListOf(project)
        }
    }
}
