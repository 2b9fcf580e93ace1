/*
 * Describes one patch download entry, read from JSON with snake_case keys mapped onto its build
 * fields, exposing its url and size as the download address and size, and ordered by its builds.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemotePatchItem(
    @SerialName("application_id") val applicationType: String,
    @SerialName("from_build") val buildFrom: String,
    @SerialName("to_build") val buildTo: String,
    val os: RemoteOs,
    val type: String,
    val url: String,
    val size: Long,
    override val checksums: List<RemoteChecksum>,
    override val auth: Authenticator? = null,
    val command: List<String> = listOf(),
    val asserts: PatchAsserts? = null
) : Comparable<RemotePatchItem>, DownloadableItem {
    override val downloadUrl: String
        get() = url

    override val downloadSize: Long
        get() = size

    /**
     * Only the application id and the two build ids must be non-empty.
     */
    fun isValid(): Boolean {
        return applicationType != "" &&
                buildFrom != "" &&
                buildTo != ""
    }

    // Orders by source build first, then by target build
    override fun compareTo(other: RemotePatchItem): Int {
        if (buildFrom != other.buildFrom) {
            return Version(buildFrom).compareTo(Version(other.buildFrom))
        }

        // Reached only when the source build strings match, so two patches from the same build
        // sort by target build as Version orders them.
        return Version(buildTo).compareTo(Version(other.buildTo))
    }
}
