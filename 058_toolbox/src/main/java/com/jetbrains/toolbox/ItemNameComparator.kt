package com.jetbrains.toolbox

import java.util.Comparator
import java.util.Locale

/**
 * Compares [VersionSelector] objects for sorting.
 *
 * The comparison logic is as follows:
 * - The `attempts` property is compared first.
 * - If `attempts` are equal, `nameLabel` (from `currentInfo`) is compared case-insensitively.
 * - If the `nameLabel`s are also equal, `descriptorPath` is used as the final tie-breaker
 *   in ascending order, whether or not both items are read-only.
 */
internal class ItemNameComparator : Comparator<VersionSelector> {
    override fun compare(a: VersionSelector, b: VersionSelector): Int {
        val aName = a.currentInfo.nameLabel
        val bName = b.currentInfo.nameLabel

        return if (a.attempts == b.attempts) {
            if(aName.lowercase(Locale.getDefault()) == bName.lowercase(Locale.getDefault())){
                if(a.isReadOnly && b.isReadOnly){
                    a.descriptorPath.compareTo(b.descriptorPath)
                } else {
                    a.descriptorPath.compareTo(b.descriptorPath)
                }
            } else aName.lowercase(Locale.getDefault()).compareTo(bName.lowercase(Locale.getDefault()))
        } else {
            a.attempts.compareTo(b.attempts)
        }
    }
}
