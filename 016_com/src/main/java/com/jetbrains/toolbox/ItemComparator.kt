/*
 * Orders tool items by delegating entirely to ToolItem.compareByDate.
 */
package com.jetbrains.toolbox

import java.util.Comparator

internal object ItemComparator : Comparator<ToolItem> {
    override fun compare(l: ToolItem, r: ToolItem) = ToolItem.compareByDate(l, r)
}
