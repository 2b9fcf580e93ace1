/*
 * Describes one application entry of a remote feed, decoded with kotlinx.serialization. Snake_case
 * JSON keys map to Kotlin names through SerialName. Absent optional keys fall back to the declared
 * defaults. Several strings are decoded through FeedInterningStringSerializer, and the three
 * timestamps through IsoLocalDateTimeSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name, version, build, `package` and the key "id" (bound to applicationType) have no
 * default, so decoding fails when any of them is missing. licensing is private and cannot be read
 * outside this class. `package` needs backticks because package is a Kotlin keyword.
 */
@Serializable
data class RemoteFeedItem(
  @SerialName("id") val applicationType: ApplicationType,
  @Serializable(FeedInterningStringSerializer::class) val name: String,
  val supersedes: List<SupersededApplication> = emptyList(),
  val vendor: Vendor? = null,
  @Serializable(FeedInterningStringSerializer::class) val description: String = "",
  @SerialName("order_value") val orderValue: Int = 0,
  @Serializable(IsoLocalDateTimeSerializer::class) val expires: LocalDateTime? = null,
  @Serializable(IsoLocalDateTimeSerializer::class) val released: LocalDateTime? = null,
  @Serializable(IsoLocalDateTimeSerializer::class) val launched: LocalDateTime? = null,
  @SerialName("icon_url") val icon: DataUrl? = null,
  @Serializable(FeedInterningStringSerializer::class) @SerialName("home_url") val homeUrl: String = "",
  @Serializable(FeedInterningStringSerializer::class) val version: String,
  @SerialName("major_version") val majorVersion: ApplicationMajorVersion? = null,
  val build: BuildNumber,
  val quality: ApplicationQuality? = null,
  @SerialName("whats_new") val whatsNew: WhatsNew? = null,
  @SerialName("supported_languages") val languages: List<SupportedLanguage> = emptyList(),
  @SerialName("supported_file_extensions") val fileExtensions: Set<@Serializable(FeedInterningStringSerializer::class) String>? = null,
  @SerialName("add_to_open_with") val addToOpenWith: Boolean? = null,
  @SerialName("args_for_open_with") val argsForOpenWith: List<@Serializable(FeedInterningStringSerializer::class) String>? = null,
  @SerialName("remote_development") val remoteDevelopment: RemoteDevelopment? = null,
  private val licensing: RemoteFeedItemLicensing? = null,
  @SerialName("license_agreement") val licenseAgreement: LicenseAgreement? = null,
  @SerialName("free_for_non_commercial_use") val freeForNonCommercialUse: Boolean = false,
  val `package`: ApplicationPackage,
  @SerialName("post_install") val afterInstall: AdditionalInstallAction? = null,
  @SerialName("before_uninstall") val beforeUninstall: AdditionalInstallAction? = null,
  val uninstall: UninstallOptions? = null,
  val activation: Activation? = null,
  @Serializable(FeedInterningStringSerializer::class) @SerialName("startup_wm_class") val startupWmClass: String? = null,
  @SerialName("intellij_platform") val intelliJPlatform: IntelliJPlatformData? = null,
  val resharper: ReSharperData? = null,
  @SerialName("product_overview") val productOverview: ProductOverview? = null
) {
  // Built anew on each read, not cached. With name "Foo" and version "2.0" the result is "Foo 2.0
  // build " followed by the build's string form.
  val presentableFullNameAndVersionAndBuild: String get() = "$name $version build $build"
  // Replaces the data-class toString, which would print every field, with just this prefix and the
  // name, version and build.
  override fun toString() = "RemoteFeedItem: $presentableFullNameAndVersionAndBuild"
}
