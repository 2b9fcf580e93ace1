/*
 * Holds search settings that kotlinx serialization reads and writes, with defaults for absent
 * fields.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key stop_words maps onto the stopWords property.
 */
@Serializable
data class SearchConfig(
        @SerialName("stop_words")
        val stopWords: LabeledNames = LabeledNames(),
        val words: List<FileEntry> = emptyList()
)
