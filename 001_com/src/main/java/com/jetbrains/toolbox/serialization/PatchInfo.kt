/*
 * Serializable record of a patch that moves an application from one build to another, sortable by
 * build pair and reporting its declared size.
 */
package com.jetbrains.toolbox.serialization

import c.b.SerialName
import c.b.Serializable
import com.jetbrains.toolbox.auth.AuthToken

/**
 * Three fields map to snake_case keys when serialized, and the last three have defaults, so they
 * may be left out of the input.
 */
@Serializable
data class PatchInfo(
    @SerialName("application_id")
    val applicationId: String,
    @SerialName("from_build")
    val fromBuild: String,
    @SerialName("to_build")
    val toBuild: String,
    val checksum: AuthInfo,
    val path: String,
    override val name: String,
    val size: Long,
    override val entries: List<StringPair2>,
    val meta: AuthToken? = null,
    val tags: List<String> = emptyList(),
    val extra: Settings? = null
) : Comparable<PatchInfo>, NamedEntry {


    override fun getDetails() = meta

    /**
     * Returns the stored size field rather than summing the entries.
     */
    override fun getSizeInBytes(): Long = size

    val isComplete: Boolean
        get() {
            return applicationId != "" && fromBuild != "" && toBuild != ""
        }

    // Orders by source build first, then by target build.
    override fun compareTo(other: PatchInfo) =
        if (fromBuild == other.fromBuild) Version(toBuild).compareTo(Version(other.toBuild))
        else Version(fromBuild).compareTo(Version(other.fromBuild))
}
