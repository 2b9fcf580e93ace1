/*
 * Sorts items by priority, highest first. Items with equal priority fall back to the primary
 * comparator with its arguments swapped, which reverses that comparator's order.
 */
package com.jetbrains.toolbox.model

import java.util.Comparator

internal class PriorityComparator<T> : Comparator<ToolboxItem> {
  override fun compare(a: ToolboxItem, b: ToolboxItem): Int {
    val priority: Int = a.priority
    val otherPriority: Int = b.priority
    return if (priority == otherPriority) ToolboxItem.Companion.getPrimaryComparator().compare(b, a) else otherPriority.compareTo(priority)
  }

  companion object {
    @JvmField
    val INSTANCE: PriorityComparator<Any?> = PriorityComparator()
  }
}
