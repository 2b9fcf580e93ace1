/*
 * Sorts ToolboxItemState values by count ascending, then by primary name ignoring case in the
 * default locale, then by ownerName.
 */
package com.jetbrains.toolbox

import java.util.Comparator
import java.util.Locale

object NameOrderComparator : Comparator<ToolboxItemState> {
    override fun compare(a: ToolboxItemState, b: ToolboxItemState): Int {
        if (a.count != b.count)
            return a.count.compareTo(b.count)
        else {
            // Lowercasing makes "Idea" and "IDEA" equal, so such pairs fall through to ownerName.
            val x = a.primaryInfo.name.lowercase(Locale.getDefault())
            val y = b.primaryInfo.name.lowercase(Locale.getDefault())

            if (x == y) {
                if (a.isReady && b.isReady)
                    return a.ownerName.compareTo(b.ownerName)
                return a.ownerName.compareTo(b.ownerName)
            } else {
                return x.compareTo(y)
            }
        }
    }
}
