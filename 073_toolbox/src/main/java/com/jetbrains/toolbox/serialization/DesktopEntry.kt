/*
 * Holds a desktop entry record whose serialized keys mix renamed snake_case and hyphenated names
 * with defaulted fields, and encodes itself to a JSON element through the shared
 * ToolboxSettings.json configuration.
 */
package com.jetbrains.toolbox.serialization

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonElement
import c.b.e.JsonObject
import com.jetbrains.toolbox.auth.AuthToken

/**
 * Defaulted fields can be absent from input, giving 0 stripped directories, an empty version and
 * scanning enabled.
 */
@Serializable
data class DesktopEntry(
    val origin: EventContext,
    val channel: PackageType,
    val name: String,
    val lastModified: Long,

    val icon: AuthToken? = null,

    val actions: List<ArgumentPair> = emptyList(),

    @SerialName("strip_directories")
    val stripDirectories: Int = 0,

    val version: String = "",

    val mimeTypes: List<String> = emptyList(),

    val extraData: JsonObject? = null,

    @SerialName("scan-for-app")
    val scanForApp: Boolean = true,

    @SerialName("desktop_file_additional_entries")
    val additionalEntries: JsonObject? = null,
) {
    /**
     * True when the package type has been determined.
     */
    val isKnown: Boolean
        get() = channel != PackageType.Unknown

    fun toJson(): JsonElement {
        // Encodes through the shared ToolboxSettings.json instance, so the output follows that
        // instance's settings.
        return ToolboxSettings.json.encodeToJsonElement(serializer(), this)
    }
}
