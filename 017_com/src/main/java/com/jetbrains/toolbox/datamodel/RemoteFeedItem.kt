/*
 * Describes one application entry from a remote feed, deserialized from JSON with
 * kotlinx.serialization, where absent optional keys fall back to the constructor defaults.
 * Download details required by DownloadableItem are forwarded from the nested package object.
 * Computed properties derive validity, parsed dates, a purchase link and display strings from the
 * raw fields, and logging happens only inside the validity and release-date getters. Companion
 * comparators let callers sort items by quality, major version and build.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

@Serializable
data class RemoteFeedItem(
    @SerialName("id")
    val applicationType: String,
    val name: String,
    val supersedes: List<SupersededApplication> = emptyList(),
    val vendor: Vendor? = null,
    val description: String = "",
    @SerialName("description_i18n")
    val descriptionTranslated: Map<String, String> = emptyMap(),
    @SerialName("order_value")
    val orderValue: Int = 0,
    val expires: String = "",
    val released: String = "",
    val launched: String = "",
    @SerialName("icon_url")
    val iconUrl: String = "",
    @SerialName("home_url")
    val homeUrl: String = "",
    @SerialName("home_url_i18n")
    val homeUrlTranslated: Map<String, String> = emptyMap(),
    val version: String,
    @SerialName("major_version")
    val majorVersion: ApplicationMajorVersion = ApplicationMajorVersion.MAX,
    val build: String,
    val quality: ApplicationQuality = ApplicationQuality.default,
    @SerialName("whats_new")
    val whatsNew: WhatsNew? = null,
    @SerialName("supported_languages")
    val languages: List<SupportedLanguage> = emptyList(),
    val licensing: RemoteFeedItemLicensing? = null,
    @SerialName("license_agreement") val licenseAgreement: LicenseAgreement? = null,
    val `package`: ApplicationPackage,
    @SerialName("post_install") val afterInstall: AdditionalInstallAction? = null,
    @SerialName("before_uninstall") val beforeUninstall: AdditionalInstallAction? = null,
    val uninstall: UninstallOptions? = null,
    val activation: Activation? = null,
    @SerialName("intellij_platform")
    val intelliJPlatform: IntelliJPlatformData? = null,
    val resharper: ReSharperData? = null,
    @SerialName("product_overview")
    val productOverview: ProductOverview? = null
) : DownloadableItem {
    // Each DownloadableItem member reads straight through to the package, so its values change
    // only with the package.
    override val downloadUrl: String
        get() = `package`.url

    override val downloadSize: Long
        get() = `package`.size

    override val checksums: List<RemoteChecksum>
        get() = `package`.checksums

    override val auth: Authenticator?
        get() = `package`.auth

    // Online items pass without further checks; otherwise type, version and package must all be
    // valid, and a failure is logged each time the getter runs.
    val isValid: Boolean
        get() = isOnline ||
                (applicationType != "" && version != "" && `package`.isValid).also {
                    if (!it) Logger.error("$invalidItemPrefix$applicationType $version ${`package`.isValid}")
                }

    // An online item has the pseudo id, no version and a zip package
    val isOnline: Boolean
        get() = applicationType == onlinePluginPseudoID && version.isEmpty() && `package`.type == ApplicationPackageType.Zip

    val supersededTypes: List<String>
        get() = supersedes.map { it.id }

    // Any parse failure yields null, including a missing licensing block or release date, because
    // the null text makes the parse throw and Throwable is caught.
    val majorReleaseDate: LocalDate?
        get() {
            return try {
                LocalDate.parse(licensing?.releaseDate, DateTimeFormatter.ISO_DATE)
            } catch (e: Throwable) {
                // The parse error is logged only for items whose licensing is required; for other
                // items a missing date is silently treated as null.
                if (licensing?.required == true) {
                    Logger.debug(
                        "$invalidMajorReleaseDatePrefix$presentableFullNameAndVersionAndBuild: $e"
                    )
                }
                null
            }
        }

    // Needs a date with a time, such as 10:00:00, so an empty or date-only value returns null; any
    // offset in the text is dropped and the machine's current offset applied, so 10:00 at +02:00
    // becomes 08:00 UTC.
    val expirationDate: Instant?
        get() {
            return try {
                val date = LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(expires))
                date.toInstant(OffsetDateTime.now().offset)
            } catch (e: Throwable) {
                null
            }
        }

    val buyURL: String
        get() {
            // Falls back to the home page when there is no licensing block or it has no buy URL.
            return licensing?.buyUrl ?: homeUrl
        }

    val presentableFullName: String
        get() = name

    val presentableDescription: String
        get() = description

    val presentableFullNameAndVersion: String
        get() = "$name $version"

    val presentableFullNameAndVersionAndBuild: String
        get() = "$name $version$buildDelimiter$build"

    val postInstallSteps: List<AdditionalInstallStep>
        get() = afterInstall?.steps ?: emptyList()


    val beforeUninstallSteps: List<AdditionalInstallStep>
        get() = beforeUninstall?.steps ?: emptyList()

    fun qualityOrder(): Int {
        return quality.order
    }

    fun versionOrder(): Int {
        return majorVersion.order
    }

    fun toJson(): JsonObject {
        // The cast holds because a serializable class encodes to a JSON object.
        return jsonx.encodeToJsonElement(serializer(), this) as JsonObject
    }

    // Identity ignores version and name: two items match when their type and build strings are
    // equal.
    fun isEqualByID(item: RemoteFeedItem): Boolean {
        return applicationType == item.applicationType && build == item.build
    }

    override fun toString(): String {
        return itemStringPrefix + presentableFullNameAndVersionAndBuild
    }

    companion object {
        // Comparators below sort newest (highest) first
        val compareByVersion: Comparator<RemoteFeedItem> = Comparator<RemoteFeedItem> { o1, o2 ->
            val majorVersion1 = o1.majorVersion
            val majorVersion2 = o2.majorVersion
            // Same major version: builds are compared as Version values with arguments swapped, so
            // the higher build sorts first.
            if (majorVersion1 == majorVersion2) {
                Version(o2.build).compareTo(Version(o1.build))
            } else {
                majorVersion2.compareTo(majorVersion1)
            }
        }

        val compareByQualityAndVersion: Comparator<RemoteFeedItem> = Comparator<RemoteFeedItem> { item1, item2 ->
            val qualityOrder1 = item1.qualityOrder()
            val qualityOrder2 = item2.qualityOrder()

            // Items with a higher quality order come first; ties are passed to compareByVersion
            // with the two items swapped.
            if (qualityOrder1 == qualityOrder2) {
                compareByVersion.compare(item2, item1)
            } else {
                qualityOrder2.compareTo(qualityOrder1)
            }
        }

        val compareByNameAndVersion: Comparator<RemoteFeedItem> = Comparator<RemoteFeedItem> { o1, o2 ->
            val majorVersion1 = o1.majorVersion
            val majorVersion2 = o2.majorVersion
            // Major version is compared first and build only on a tie, with the arguments reversed
            // in both steps.
            if (majorVersion1 == majorVersion2) {
                Version(o2.build).compareTo(Version(o1.build))
            } else {
                majorVersion2.compareTo(majorVersion1)
            }
        }
    }
}
