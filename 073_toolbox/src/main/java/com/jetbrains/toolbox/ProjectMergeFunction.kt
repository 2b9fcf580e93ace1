/*
 * Acts as the remapping function for Map.compute: it appends the held project to an existing
 * bucket or starts a new one-element list. It never returns null, so a key is never removed.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ProjectMergeFunction(private val project: AppEntry) : BiFunction<String, MutableList<AppEntry>?, MutableList<AppEntry>?> {
    override fun apply(string: String, list: MutableList<AppEntry>?): MutableList<AppEntry>? {
        val result =
            if (list != null) {
                list.add(project)
                list
            } else mutableListOf(project)

        return result
    }
}
