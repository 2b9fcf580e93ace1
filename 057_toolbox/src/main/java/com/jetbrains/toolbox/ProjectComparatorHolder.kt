/*
 * Adapts the shared PROJECT_COMPARATOR to the Comparator interface as a single instance.
 */
package com.jetbrains.toolbox

internal object ProjectComparatorHolder : Comparator<Project> {
    override fun compare(left: Project, right: Project): Int {
        return Project.Companion.PROJECT_COMPARATOR.compare(left, right)
    }
}
