/*
 * Orders ExpiringItem values by delegating every comparison to ExpiringItem.compareItems.
 */
package com.jetbrains.toolbox

import java.util.Comparator

internal object ProjectComparator : Comparator<ExpiringItem> {

    override fun compare(project1: ExpiringItem, project2: ExpiringItem): Int {
        return ExpiringItem.compareItems(project1, project2)
    }
}
