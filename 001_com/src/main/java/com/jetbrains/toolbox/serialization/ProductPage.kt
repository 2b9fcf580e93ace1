package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

/**
 * Serializable contents with a title, a size and a list of entries.
 */
@Serializable
data class ProductPage(
        val title: String,
        override val size: Long,
        override val entries: List<StringPair2>
): PatchContents {
    companion object
}
