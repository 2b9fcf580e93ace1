/*
 * Holds one serializable tool version from the feed, with its builds, and sorts versions by their
 * highest build number, then by the private order field when those tie.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.DataUrl
import kotlin.comparisons.compareValuesBy
import kotlinx.serialization.Serializable

/**
 * An empty builds list gives a null key, which compareValuesBy sorts below any version that has
 * builds.
 */
@Serializable
data class ToolVersion(
    val name: String,
    private val order: Int,
    val quality: ApplicationQuality,
    val majorVersion: ApplicationMajorVersion,
    val icon: DataUrl?,
    val whatsNew: WhatsNew? = null,
    val builds: List<Build>
) : Comparable<ToolVersion> {

    // Newest build number first decides, then the feed order
    override fun compareTo(other: ToolVersion) =
        compareValuesBy(this, other, { it.builds.maxByOrNull { build -> build.number }?.number }, ToolVersion::order)
}
