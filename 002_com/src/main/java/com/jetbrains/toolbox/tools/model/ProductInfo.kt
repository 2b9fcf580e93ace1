/*
 * Describes an installed product as decoded by kotlinx.serialization; the serialized "version" key
 * fills versionPrefix, and omitted optional fields fall back to null or empty lists.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.Flavor
import com.jetbrains.toolbox.feed.IntelliJProductCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductInfo(
    val name: String,
    @SerialName("version")
    val versionPrefix: String,
    val buildNumber: BuildNumber,
    val productCode: IntelliJProductCode,
    val dataDirectoryName: String? = null,
    val svgIconPath: String? = null,
    val launch: List<Launch> = emptyList(),
    val versionSuffix: String? = null,
    val flavors: Collection<Flavor> = emptyList(),
) {
    /**
     * Computed on each read and not serialized; prefix "1.2" with suffix "Beta" gives "1.2 Beta",
     * while a null suffix gives "1.2".
     */
    val version: String
        get() = versionSuffix?.let { "$versionPrefix $it" } ?: versionPrefix

    /**
     * Only launcherPath is required when decoding; javaExecutablePath may be absent.
     */
    @Serializable
    data class Launch(
        val launcherPath: String,
        val javaExecutablePath: String? = null,
    )

    object Factory
}
