/*
 * Holds one serializable tool entry, mapping several JSON keys onto differently named properties.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

import com.jetbrains.toolbox.auth.AuthToken

/**
 * Properties with defaults may be absent from input JSON, while the first four have no default and
 * must be present.
 */
@Serializable
data class ToolEntry(
    val source: AuthInfo,
    val type: ArchiveType,
    val name: String,
    val timestamp: Long,
    val owner: AuthToken? = null,
    val items: List<StringPair> = emptyList(),
    @SerialName("strip_directories")
    val count: Int = 0,
    val description: String = "",
    val tags: List<String> = emptyList(),
    val extras: JsonObject? = null,
    @SerialName("scan-for-app")
    val enabled: kotlin.Boolean = true,
    @SerialName("desktop_file_additional_entries")
    val meta: JsonObject? = null
) {
    /**
     * Recomputed on each read; it is false only for ArchiveType.Unknown.
     */
    val isKnownType get() = type != ArchiveType.Unknown
    /**
     * Returns a JsonElement tree rather than a string, using the shared JsonSupport.json settings.
     */
    fun toJson() = JsonSupport.json.encodeToJsonElement(serializer(), this)
}
