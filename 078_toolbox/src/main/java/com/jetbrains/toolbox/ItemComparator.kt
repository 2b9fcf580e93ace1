/*
 * Orders items by ProjectInfo.compareByOrder, for sorting the duplicate groups in mergeDuplicates.
 */
package com.jetbrains.toolbox

internal class ItemComparator : Comparator<ProjectInfo> {

    override fun compare(o1: ProjectInfo, o2: ProjectInfo): Int {
        return ProjectInfo.compareByOrder(o1, o2)
    }
}
