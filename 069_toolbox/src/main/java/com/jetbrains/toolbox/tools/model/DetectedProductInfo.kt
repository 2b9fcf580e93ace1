package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.Serializable

/**
 * Product identity and launcher metadata of one local instance.
 */
sealed interface DetectedProductInfo {
    /** Build number from product metadata. */
    val buildNumber: String

    /** Release version suitable for user-facing display. */
    fun getVersion(): String {
        // A null suffix yields the prefix alone; otherwise one space joins them, e.g. "1.2" and
        // "Beta" give "1.2 Beta". An empty suffix still adds the space.
        return getVersionSuffix()?.let { "${getVersionPrefix()} $it" } ?: getVersionPrefix()
    }

    /** Primary version prefix used in display. */
    fun getVersionPrefix(): String

    /** Optional suffix appended to [getVersionPrefix]. */
    fun getVersionSuffix(): String? {
        // With this default, the displayed version is the prefix alone.
        return null
    }

    /** Launch alternatives discovered for this product. */
    fun getLaunch(): List<Launch> {
        // An instance that overrides nothing reports no launch options.
        return emptyList()
    }

    /** Release date of the major version of this product, if known. */
    fun getMajorVersionReleaseDate(): String? {
        return null
    }

    /** Resolved icon id for this product, if known. */
    fun getIcon(): ImageId?

    /**
     * One local launch option for a product instance.
     */
    @Serializable
    data class Launch(val launcherPath: String, val javaExecutablePath: String? = null, val startupWmClass: String? = null)
}
