/*
 * Describes product metadata found for an installed tool; only the build number, version prefix
 * and icon must be supplied, while the suffix, launch entries and release date have defaults.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.Serializable

interface DetectedProductInfo {
    val buildNumber: BuildNumber
    val versionPrefix: String
    val versionSuffix: String?
        get() = null
    /**
     * Joins prefix and suffix with one space, so "2024.1" and "EAP" give "2024.1 EAP"; a null
     * suffix yields the prefix alone.
     */
    val version: String
        get() = if (versionSuffix != null) "$versionPrefix $versionSuffix" else versionPrefix
    /**
     * Defaults to an empty list when an implementation declares no launchers.
     */
    val launch: List<Launch>
        get() = listOf()
    val majorVersionReleaseDate: String?
        get() = null
    val icon: ImageId?

    @Serializable
    data class Launch(
        val launcherPath: String,
        val javaExecutablePath: String? = null,
        val startupWmClass: String? = null
    )
}
