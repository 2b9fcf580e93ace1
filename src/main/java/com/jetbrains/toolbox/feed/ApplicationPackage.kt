/*
 * Models one downloadable package for a given OS as a kotlinx.serialization data class, with
 * defaults on optional fields so absent JSON keys still decode.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only os, type, url and size have no default, so JSON lacking any of them fails to decode.
 */
@Serializable
data class ApplicationPackage(
    val os: RemoteOs,
    val type: ApplicationPackageType,
    val url: String,
    val size: Long,
    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum> = emptyList(),
    @SerialName("strip_directories")
    val stripDirectories: Int = 0,
    val command: String = "",
    val arguments: List<String> = emptyList(),
    val requirements: JsonObject? = null,
    @SerialName("desktop_file_additional_entries")
    val dotDesktopExtraEntries: Map<String, String> = emptyMap()
)
