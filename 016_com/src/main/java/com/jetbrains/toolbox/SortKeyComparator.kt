/*
 * Sorts ProjectEntry values by running ToolItem.comparator on what ProjectEntry.sourceOf returns
 * for each.
 */
package com.jetbrains.toolbox

import java.util.Comparator

object SortKeyComparator : Comparator<ProjectEntry> {
    override fun compare(
        a: ProjectEntry,
        b: ProjectEntry,
    ): Int {
        return ToolItem.comparator.compare(ProjectEntry.sourceOf(a), ProjectEntry.sourceOf(b))
    }
}
