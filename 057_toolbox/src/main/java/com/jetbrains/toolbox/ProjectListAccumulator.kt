/*
 * Remapping function for Map.compute: appends the project to the list already stored under the
 * key, or starts a new one-element list.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ProjectListAccumulator(private val project: Project) : BiFunction<String,
        MutableList<Project>?, MutableList<Project>?> {
    override fun apply(key: String, projects: MutableList<Project>?) =
        if (projects != null) {
            projects.add(project)
            projects
        } else
            mutableListOf(project)
}
