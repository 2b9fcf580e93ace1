/*
 * One serializable catalog entry: an enabled flag, localized source text and optional extra
 * details.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class CatalogItem(
    private val enabled: Boolean,
    private val source: LocalizedText,
    private val extra: ItemInfo?
)
