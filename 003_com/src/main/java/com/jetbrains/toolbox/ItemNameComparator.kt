/*
 * Orders item descriptors by priority, then by the lowercased key of their current info, and
 * finally by their own key when those labels are equal.
 */
package com.jetbrains.toolbox

import java.util.Locale

class ItemNameComparator<T> : Comparator<ItemDescriptor> {

    override fun compare(a: ItemDescriptor, b: ItemDescriptor): Int {
        if (a.priority != b.priority) {
            return a.priority.compareTo(b.priority)
        }
        // Lowercasing uses the default locale, so the order of labels can vary between locales.
        val aLabel = a.currentInfo.key.lowercase(Locale.getDefault())
        val bLabel = b.currentInfo.key.lowercase(Locale.getDefault())
        if (aLabel == bLabel) {
            if (a.isReadOnly && b.isReadOnly) {
                return a.key.compareTo(b.key)
            }
            return a.key.compareTo(b.key)
        }
        return aLabel.compareTo(bLabel)
    }

    companion object {
        val INSTANCE = ItemNameComparator<Any?>()
    }
}
