/*
 * Exposes three ConnectionInfo orderings and the ConnectionInfo serializer through getters that
 * delegate to ConnectionInfo or ConnectionInfoSerializer on every access.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj

import java.util.Comparator

object ItemSerializers {
    val nameComparator: Comparator<ConnectionInfo>
        get() = ConnectionInfo.nameOrder()

    val dateComparator: Comparator<ConnectionInfo>
        get() = ConnectionInfo.dateOrder()

    val sizeComparator: Comparator<ConnectionInfo>
        get() = ConnectionInfo.sizeOrder()

    /**
     * Returns the ConnectionInfoSerializer singleton typed as Gj<ConnectionInfo>.
     */
    val serializer: Gj<ConnectionInfo>
        get() = ConnectionInfoSerializer
}
