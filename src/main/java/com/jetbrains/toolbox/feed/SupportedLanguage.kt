/*
 * Serializable language entry, where a missing name or github_name decodes as an empty string.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportedLanguage(val id: String, val name: String = "", @SerialName("github_name") val gitHubName: String = "") {
    /**
     * Set once at construction; an empty name falls back to id, so name "" with id "kotlin" gives
     * "kotlin".
     */
    val displayName: String = name.ifEmpty { id }
}
