/*
 * Describes a detected installed product; implementers give build number, version prefix and icon,
 * while the other members default to null or an empty list.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.Serializable

interface DetectedProductInfo {
    @Serializable
    data class Launch(val launcherPath: String, val javaExecutablePath: String? = null, val startupWmClass: String? = null)

    val buildNumber: BuildNumber
    /**
     * Joins prefix and suffix with a space, e.g. "1.2" and "beta" give "1.2 beta"; a null suffix
     * returns the prefix alone.
     */
    val version: String
        get() = if (versionSuffix != null) {
            "$versionPrefix $versionSuffix"
        } else {
            versionPrefix
        }
    val versionPrefix: String
    val versionSuffix: String?
        get() = null
    val launch: List<Launch>
        get() = listOf()
    val majorVersionReleaseDate: String?
        get() = null
    val icon: ImageId?
}
