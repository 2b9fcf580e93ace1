package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.Flavor
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Information about intelliJ based IDE needed by the tools to function.
 */
@Serializable
data class IntelliJProductInfo(
    /**
     * The name of the product.
     */
    val name: String,

    @SerialName(value="version")
    override val versionPrefix: String,

    override val buildNumber: BuildNumber,

    val productCode: IntelliJProductCode,

    val dataDirectoryName: String? = null,

    override val icon: ImageId? = null,

    override val launch: List<DetectedProductInfo.Launch> = emptyList(),

    override val versionSuffix: String? = null,

    /**
     * The vendor of the product.
     */
    val productVendor: String? = null,

    /**
     * The flavors of the product, for example DataSpell plugin
     */
    val flavors: Collection<Flavor> = emptyList(),

    override val majorVersionReleaseDate: String? = null,
): DetectedProductInfo {
    /**
     * Has no members here. As a named nested object rather than a companion, it must be referenced
     * as IntelliJProductInfo.Factory and adds nothing to the serialized form.
     */
    object Factory
}
