/*
 * Orders projects by delegating every comparison to Project.sorter.
 */
package com.jetbrains.toolbox

internal object ProjectComparator2: Comparator<Project> {
    override fun compare(first: Project, second: Project): Int {
        val sorter = Project.sorter
        return sorter.compare(first, second)

    }
}
