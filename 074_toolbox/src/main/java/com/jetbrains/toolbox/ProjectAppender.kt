/*
 * Remapping function for Map.compute: it appends the project to the existing list and returns that
 * list, or returns a new one-element list when the key has none.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

class ProjectAppender(private val project: Project) : BiFunction<String, MutableList<Project>?, MutableList<Project>?> {
    override fun apply(key: String, list: MutableList<Project>?): MutableList<Project>? {
        return list?.also { it.add(project) } ?: mutableListOf(project)
    }
}
