/*
 * Exposes PageListSerializer as the serializer for ItemList3.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer

public object PageListCompanion {
    public fun serializer(): KSerializer<ItemList3> = PageListSerializer
}
