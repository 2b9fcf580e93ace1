/*
 * Holds product data read and written by kotlinx serialization, and builds the shown version from
 * a prefix stored under the "version" key plus an optional suffix.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.IntelliJProductCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductInfo(
    val name: String,
    @SerialName("version") val versionPrefix: String,
    val buildNumber: BuildNumber,
    val productCode: IntelliJProductCode,
    val svgIconPath: String? = null,
    val launch: List<Launch> = emptyList(),
    val versionSuffix: String? = null
) {
    val version: String
        get() {
            // With no suffix the prefix is returned unchanged; otherwise the two are joined by one
            // space, so "1.2" and "Beta" give "1.2 Beta".
            if (versionSuffix == null) return versionPrefix
            return "$versionPrefix $versionSuffix"
        }

    object Factory

    @Serializable
    data class Launch(
        val launcherPath: String,
        val javaExecutablePath: String? = null
    )
}
