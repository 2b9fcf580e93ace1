/*
 * Orders AppEntry values for sorting by handing each pair to AppEntry.compareByPriority.
 */
package com.jetbrains.toolbox

import java.util.Comparator

internal object ProjectComparator : Comparator<AppEntry> {
    override fun compare(left: AppEntry, right: AppEntry): Int {
        return AppEntry.compareByPriority(left, right)
    }
}
