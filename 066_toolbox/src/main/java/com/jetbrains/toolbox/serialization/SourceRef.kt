/*
 * Decodes a source reference in which only host is required; a missing path or github_name key
 * defaults to an empty string.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SourceRef(
    val host: String,
    val path: String = "",
    @SerialName("github_name") val githubName: String = "",
)
