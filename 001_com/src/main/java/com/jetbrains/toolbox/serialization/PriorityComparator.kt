/*
 * Sorts ConnectionInfo by platformBuild from highest to lowest. For equal platformBuild it falls
 * back to nameComparator, reversed.
 */
package com.jetbrains.toolbox.serialization

import java.util.Comparator

internal object PriorityComparator : Comparator<ConnectionInfo> {
    override fun compare(a: ConnectionInfo, b: ConnectionInfo): Int {
        val aPlatform = a.platformBuild
        val bPlatform = b.platformBuild
        return if (aPlatform == bPlatform)
            // Passing b before a reverses nameComparator's order for ties.
            ItemSerializers.nameComparator.compare(b, a)
        else
            bPlatform.compareTo(aPlatform)
    }
}
