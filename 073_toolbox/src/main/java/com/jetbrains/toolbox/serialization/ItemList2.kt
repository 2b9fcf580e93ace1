/*
 * Serializable wrapper for a list of Item; a missing items field decodes as an empty list.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class ItemList2(
        val items: List<Item> = ArrayList()
)
