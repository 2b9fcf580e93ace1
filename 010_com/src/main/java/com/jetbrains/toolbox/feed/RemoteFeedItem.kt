/*
 * Describes one application entry of a remote feed as a kotlinx.serialization data class, mapping
 * snake_case JSON keys onto Kotlin property names and parsing three timestamps with
 * IsoLocalDateTimeSerializer. Only applicationType (key "id"), name, version, build and package
 * have no default, so decoding fails without them; other fields fall back to null or empty values.
 * A derived display string combines name, version and build and also backs toString.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.DataUrl
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * licensing is private but still a constructor property, so kotlinx.serialization reads and writes
 * it even though callers cannot access it.
 */
@Serializable
data class RemoteFeedItem(
  @SerialName("id") val applicationType: ApplicationType,
  val name: String,
  val supersedes: List<SupersededApplication> = emptyList(),
  val vendor: Vendor? = null,
  val description: String = "",
  @SerialName("order_value") val orderValue: Int = 0,
  @Serializable(with = IsoLocalDateTimeSerializer::class) val expires: LocalDateTime? = null,
  @Serializable(with = IsoLocalDateTimeSerializer::class) val released: LocalDateTime? = null,
  @Serializable(with = IsoLocalDateTimeSerializer::class) val launched: LocalDateTime? = null,
  @SerialName("icon_url") val icon: DataUrl? = null,
  @SerialName("home_url") val homeUrl: String = "",
  val version: String,
  @SerialName("major_version") val majorVersion: ApplicationMajorVersion? = null,
  val build: BuildNumber,
  val quality: ApplicationQuality? = null,
  @SerialName("whats_new") val whatsNew: WhatsNew? = null,
  @SerialName("supported_languages") val languages: List<SupportedLanguage> = emptyList(),
  @SerialName("supported_file_extensions") val fileExtensions: Set<String>? = null,
  @SerialName("add_to_open_with") val addToOpenWith: Boolean? = null,
  @SerialName("args_for_open_with") val argsForOpenWith: List<String>? = null,
  @SerialName("remote_development") val remoteDevelopment: RemoteDevelopment? = null,
  private val licensing: RemoteFeedItemLicensing? = null,
  @SerialName("license_agreement") val licenseAgreement: LicenseAgreement? = null,
  val `package`: ApplicationPackage,
  @SerialName("post_install") val afterInstall: AdditionalInstallAction? = null,
  @SerialName("before_uninstall") val beforeUninstall: AdditionalInstallAction? = null,
  val uninstall: UninstallOptions? = null,
  val activation: Activation? = null,
  @SerialName("startup_wm_class") val startupWmClass: String? = null,
  @SerialName("intellij_platform") val intelliJPlatform : IntelliJPlatformData? = null,
  val resharper : ReSharperData? = null,
  @SerialName("product_overview") val productOverview: ProductOverview? = null,
) {
  // Built on each access and not in the constructor, so it is neither serialized nor part of
  // equals; name "Foo" and version "1.2" give "Foo 1.2 build " followed by the BuildNumber's
  // string form.
  val presentableFullNameAndVersionAndBuild: String
    get() = "$name $version build $build"
  // Overrides the data-class default that would print every field.
  override fun toString(): String {
    return "RemoteFeedItem: $presentableFullNameAndVersionAndBuild"
  }
}
