package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.IntelliJProductCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contains information about the tool that is needed to setup and run the tool.
 *
 * @property name The name of the tool
 * @property versionPrefix The first part of the version of the tool. The second is the optional [versionSuffix]. For intelliJ
 * products, this is something like 2025.2
 * @property buildNumber The build number of the tool
 * @property productCode The product code of the tool using JetBrains identifier
 * @property dataDirectoryName The name of the directory where local tools data may be stored
 * @property svgIconPath The path to a file in the product installation that can be used as a SVG icon
 * @property launch A list of options for launching the tool executable
 * @property versionSuffix An optional suffix for identifying the version of the tool. For intelliJ products and
 * releases, this is something like Beta or RC
 */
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
) {
    /**
     * The version string to display: the prefix, followed by the suffix if there is one.
     */
    val version get() = versionSuffix?.let { "$versionPrefix $it" } ?: versionPrefix

    /**
     * Information about launching the tool executable, with an optional path to the Java executable to use.
     */
    @Serializable
    data class Launch(
        val launcherPath: String,
        val javaExecutablePath: String? = null,
    ) {
        /**
         * This does the same for Launch: extensions on ProductInfo.Launch.Companion read as static
         * calls, and Launch.serializer() is generated here.
         */
        companion object
    }

    /**
     * Declaring the companion lets extension functions on ProductInfo.Companion be called like
     * static members. The serialization plugin also generates ProductInfo.serializer() in this
     * companion.
     */
    companion object
    /**
     * This object has no members, so extensions declared on ProductInfo.Factory are called through
     * that name, apart from the companion.
     */
    object Factory
}
