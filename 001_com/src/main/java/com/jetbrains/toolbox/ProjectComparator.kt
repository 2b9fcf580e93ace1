/*
 * Orders toolbox items by delegating to ToolboxItem.compareByRecency, for use in sorts.
 */
package com.jetbrains.toolbox

import java.util.Comparator

object ProjectComparator : Comparator<ToolboxItem> {
    override fun compare(first: ToolboxItem, second: ToolboxItem) = ToolboxItem.compareByRecency(first, second)
}
