package com.jetbrains.toolbox

import java.util.Comparator

/**
 * Orders [ProjectEntry] objects by comparing their unwrapped data.
 */
internal object SortKeyComparator : Comparator<ProjectEntry> {
    override fun compare(e1: ProjectEntry, e2: ProjectEntry): Int {
        val arg1 = e1.unwrapData();
        val arg2 = e2.unwrapData();
        return SortKeys.compareKeys(arg1, arg2);
    }
}
