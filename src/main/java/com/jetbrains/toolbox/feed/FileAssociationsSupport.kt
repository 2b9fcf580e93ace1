/*
 * Serializable record of file extensions without dots and optional file-opening arguments.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class FileAssociationsSupport(
    val extensionsWithoutDot: Set<String>,
    val nonStandardArgsForFileOpening: List<String>? = null
)
