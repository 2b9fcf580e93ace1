/*
 * Hands out the tool item ordering by delegating to ToolItem's own comparator.
 */
package com.jetbrains.toolbox.serialization

import java.util.Comparator

class ComparatorProvider {
    fun getComparator(): Comparator<ToolItem> = ToolItem.getComparator()
}
