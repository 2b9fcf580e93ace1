/*
 * Exposes ConfigEntrySerializer as the serializer for ItemLists.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj

public fun ItemLists.Companion.serializer(): Gj<ItemLists> = ConfigEntrySerializer
