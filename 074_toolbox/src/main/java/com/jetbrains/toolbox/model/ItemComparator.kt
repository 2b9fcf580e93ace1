/*
 * Orders LocalEntry values by sortOrder, then by name ignoring case, then by version, for use when
 * sorting entries. It keeps no state, so the single object can be shared.
 */
package com.jetbrains.toolbox.model

import java.util.Comparator

internal object ItemComparator : Comparator<LocalEntry> {

    override fun compare(a: LocalEntry, b: LocalEntry): Int {
        return if (a.sortOrder() == b.sortOrder()) {
            // toLowerCase follows the JVM default locale, so names that differ only in case
            // compare as equal and fall through to the version comparison.
            val first = a.info().name().toLowerCase()
            val second = b.info().name().toLowerCase()
            if (first == second) {
                if (a.isInstalled() && b.isInstalled()) {
                    a.version().compareTo(b.version())
                } else {
                    a.version().compareTo(b.version())
                }
            } else {
                first.compareTo(second)
            }
        } else {
            a.sortOrder().compareTo(b.sortOrder())
        }
    }

}
