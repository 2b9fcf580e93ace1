package com.jetbrains.toolbox.feed

import com.jetbrains.libraries.ex.serialization.InterningStringSerializer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.DataUriSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a item in the feed.
 *
 * @property toolId the unique ID of the [ToolDescription] that this item targets, eg. `WebStorm`
 * @property name the user-facing caption of the [ToolDescription] that this item targets, eg. `WebStorm 2020.1`
 * @property version the user-facing version of the [ToolDescription] that this item targets, eg. `2020.1`
 * @property build the machine-facing build number of the [ToolDescription] that this item targets, eg. `201.3310.4`
 * @property majorVersion [ApplicationMajorVersion] of the [ToolDescription] that this item targets. It may be `null` if the [ToolDescription] does not provide it.
 * @property quality the [ApplicationQuality] of the [ToolDescription] that this item targets. It may be `null` if the [ToolDescription] does not provide it.
 * @property languages supported languages for this tool (product). It may be empty if the [ToolDescription] does not provide it.
 * @property fileExtensions a set of file extensions, each without the `.` (like "txt")
 * @property addToOpenWith if true tool will be added to the OS' `Open with ...` menu
 * @property argsForOpenWith arguments to launch the tool with when run via `Open with` dialog
 */
@Serializable
data class RemoteFeedItem(

    @SerialName("id") @Serializable(with = ToolIdSerializer::class)
    val toolId: ToolId,
    @Serializable(with = InterningStringSerializer::class) val name: String,

    val supersedes: List<SupersededApplication> = emptyList(),

    val vendor: Vendor? = null,
    @Serializable(with = InterningStringSerializer::class) val description: String = "",
    @SerialName("order_value") val orderValue: Int = 0,

    @Serializable(with = IsoLocalDateTimeSerializer::class) val expires: LocalDateTime? = null,
    @Serializable(with = IsoLocalDateTimeSerializer::class) val released: LocalDateTime? = null,
    @Serializable(with = IsoLocalDateTimeSerializer::class) val launched: LocalDateTime? = null,

    @Serializable(with = DataUriSerializer::class) @SerialName("icon_url") val icon: DataUri? = null,
    @SerialName("home_url") @Serializable(with = InterningStringSerializer::class) val homeUrl: String = "",

    @Serializable(with = InterningStringSerializer::class) val version: String,
    @SerialName("major_version") val majorVersion: ApplicationMajorVersion? = null,
    @Serializable(with = BuildNumberSerializer::class) val build: BuildNumber,
    @SerialName("revision_info") val revisionInfo: RevisionInfo? = null,
    @SerialName("ordinal_build") @Serializable(with = BuildNumberSerializer::class) val ordinalBuild: BuildNumber? = null,
    val quality: ApplicationQuality? = null,
    @SerialName("whats_new") val whatsNew: WhatsNew? = null,
    @SerialName("supported_languages") val languages: List<SupportedLanguage> = emptyList(),

    @SerialName("supported_file_extensions") val fileExtensions: Set<@Serializable(with = InterningStringSerializer::class) String>? = null,

    @SerialName("add_to_open_with") val addToOpenWith: Boolean? = null,
    @SerialName("args_for_open_with") val argsForOpenWith: List<@Serializable(with = InterningStringSerializer::class) String>? = null,

    @SerialName("remote_development") val remoteDevelopment: RemoteDevelopment? = null,

    val licensing: RemoteFeedItemLicensing? = null,

    @SerialName("license_agreement") val licenseAgreement: LicenseAgreement? = null,
    @SerialName("free_for_non_commercial_use") val freeForNonCommercialUse: Boolean = false,

    @SerialName("package") val `package`: ApplicationPackage,
    @SerialName("post_install") val afterInstall: AdditionalInstallAction? = null,

    @SerialName("before_uninstall") val beforeUninstall: AdditionalInstallAction? = null,
    val uninstall: UninstallOptions? = null,
    val activation: Activation? = null,

    @SerialName("startup_wm_class") @Serializable(with = InterningStringSerializer::class) val startupWmClass: String? = null,

    @SerialName("intellij_platform") val intelliJPlatform: IntelliJPlatformData? = null,
    val resharper: ReSharperData? = null,
    @SerialName("product_overview") val productOverview: ProductOverview? = null,

    val deprecated: Boolean = false,
) {
    /**
     * Returns a user-friendly string with fields: [name], [version], [build].
     *
     * For example, `WebStorm 2018.1 build 181.4668.57`
     */
    val presentableFullNameAndVersionAndBuild: String
        get() = "$name $version build $build"

    // Replaces the data-class toString, which would list every one of the dozens of constructor
    // properties, with only name, version and build, so a log line reads like `RemoteFeedItem:
    // WebStorm 2018.1 build 181.4668.57`. The generated equals and hashCode still compare all
    // properties, so two items that print the same can still be unequal, for example when only
    // their `package` or `expires` differ. The output comes from
    // presentableFullNameAndVersionAndBuild, so changing that format changes this one too.
    override fun toString(): String {
        return "RemoteFeedItem: $presentableFullNameAndVersionAndBuild"
    }

}
