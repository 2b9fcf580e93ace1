/*
 * Returns VersionSelector's comparator unchanged and keeps no state of its own.
 */
package com.jetbrains.toolbox

import java.util.Comparator

class ComparatorProvider private constructor() {
    fun getComparator(): Comparator<VersionSelector> {
        return VersionSelector.getComparator()
    }
}
