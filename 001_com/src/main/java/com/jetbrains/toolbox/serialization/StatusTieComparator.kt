/*
 * Applies the same ordering as StatusComparator: majorVersionInfo descending, then Version of
 * build descending when majorVersionInfo is equal.
 */
package com.jetbrains.toolbox.serialization

import java.util.Comparator

internal object StatusTieComparator : Comparator<ConnectionInfo> {
    override fun compare(a: ConnectionInfo, b: ConnectionInfo): Int {
        val aOrder = a.majorVersionInfo()
        val bOrder = b.majorVersionInfo()
        return if (aOrder == bOrder)
            // Swapping b and a puts the higher build first among entries whose majorVersionInfo is
            // equal.
            Version(b.build).compareTo(Version(a.build))
        else
            bOrder.compareTo(aOrder)
    }
}
