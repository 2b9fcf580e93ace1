package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.DataUriSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * A model of a feed item
 */
@Serializable
data class Tool(
    val applicationType: ApplicationType,
    val name: String,
    @Serializable(with = DataUriSerializer::class)
    val icon: DataUri?,
    val supersedes: List<SupersededApplication> = emptyList(),
    val vendor: Vendor? = null,
    val description: String,
    val orderValue: Int = 0,
    @Serializable(with = LocalDateTimeIso8601Serializer::class)
    val launched: LocalDateTime? = null,
    val homeUrl: String,
    val activation: Activation? = null,
    val languages: List<SupportedLanguage> = emptyList(),
    val licenseAgreement: LicenseAgreement? = null,
    val productOverview: ProductOverview? = null,
    val intelliJProperties: IntelliJToolProperties? = null,
    val toolVersions: List<ToolVersion>,
    val patches: List<Patch>,
    val uninstall: UninstallOptions? = null,
    val deprecated: Boolean = false,
    val freeForNonCommercialUse: Boolean = false,
) {
    /** The tool's id under the name the tool model uses. */
    val toolId: ApplicationType
        get() = applicationType
}
