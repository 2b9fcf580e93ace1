/*
 * Holds one application entry read from JSON with kotlinx.serialization, with defaults for each
 * optional field so sparse records still decode. Most derived properties read straight from the
 * constructor fields, and the NamedEntry members pass through to the artifact so callers can treat
 * the entry as a downloadable item. Validity, release date and timestamp turn raw strings into
 * checked or typed values, giving false or null instead of throwing. The companion decodes the
 * class's string constants once at class load and supplies the sort orders, and toJsonObject
 * re-encodes the entry, optionally swapping the icon field, for jsonString.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.DataUrlCache
import com.jetbrains.toolbox.JsonParser
import com.jetbrains.toolbox.auth.AuthToken
import com.jetbrains.toolbox.json
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Comparator
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger

/**
 * Constructor parameters marked private are still serialized and still count in equals and
 * hashCode; only their getters are hidden, and accessors below expose their content.
 */
@Serializable
class AppDescriptor(
    @SerialName("id")
    val id: String,
    val name: String,
    private val categories: List<Category> = emptyList(),
    val vendor: Vendor? = null,
    val description: String = "",
    @SerialName("description_i18n")
    val descriptionI18n: Map<String, String> = emptyMap(),
    @SerialName("order_value")
    val orderValue: Int = 0,
    val timestamp: String = "",
    val docsUrl: String = "",
    @SerialName("icon_url")
    val iconUrl: String = "",
    @SerialName("home_url")
    val homeUrl: String = "",
    @SerialName("home_url_i18n")
    val homeUrlI18n: Map<String, String> = emptyMap(),
    val version: String,
    @SerialName("major_version")
    val majorVersion: MajorVersion = MajorVersion.empty(),
    val build: String,
    val platformVersion: PlatformVersion = PlatformVersion.empty(),
    @SerialName("whats_new")
    val whatsNew: WhatsNew? = null,
    @SerialName("supported_languages")
    private val languages: List<SupportedLanguage> = emptyList(),
    val releaseInfo: ReleaseInfo? = null,
    @SerialName("license_agreement")
    val licenseAgreement: LicenseAgreement? = null,
    val artifact: Artifact,
    @SerialName("post_install")
    private val postInstall: ActionList? = null,
    @SerialName("before_uninstall")
    private val beforeUninstall: ActionList? = null,
    val extension: ExtensionInfo? = null,
    val requirement: Requirement? = null,
    @SerialName("intellij_platform")
    val intellijPlatform: IntellijPlatform? = null,
    val sdk: SdkInfo? = null,
) : NamedEntry {

    // A zip-only entry passes with no further checks; otherwise id and version must be non-empty
    // and the artifact type known, so an entry with an id, an empty version and a known type fails
    // and passes the id, the empty version and true to Logger.c.
    val isValid: Boolean
        get() {
            if (isZipOnly) return true
            val res = id != "" &&
                    version != "" &&
                    artifact.isKnownType

            if (!res) {
                Logger.c("${STRINGS[33]}$id $version ${artifact.isKnownType}")
            }
            return res
        }

    // True only when all three hold together: id equals one decoded constant, version is empty and
    // the artifact is a Zip archive; any version text makes it false even for a Zip.
    val isZipOnly: Boolean
        get() {
            if (id == STRINGS[15] && version.isEmpty() && artifact.type == ArchiveType.Zip) {
                return true
            } else {
                return false
            }
        }

    // These four NamedEntry members read through to artifact on each access; nothing is cached
    // here.
    override val entries: List<StringPair2>
        get() = artifact.entries

    override val url: String
        get() = artifact.url

    override val size: Long
        get() = artifact.size

    override val details: AuthToken?
        get() = artifact.details

    // Maps each category to its name in list order, so duplicates stay and an absent categories
    // field gives an empty list.
    val linkNames: List<String>
        get() {
            return categories.map { it.name }
        }

    // Parses releaseInfo.buyUrl as an ISO date; a missing releaseInfo gives null text, which
    // LocalDate.parse rejects, so that case lands in the catch with malformed text and yields
    // null.
    val releaseDate: LocalDate?
        get() {
            return try {
                LocalDate.parse(releaseInfo?.buyUrl, DateTimeFormatter.ISO_DATE)
            } catch (e: Throwable) {
                // Only entries whose releaseInfo has licenseRequired set pass the failure, with
                // fullTitle and the exception, to Logger.a; others fail silently.
                if (releaseInfo?.licenseRequired ?: false) {
                    Logger.a(
                        "${STRINGS[0]}$fullTitle${STRINGS[18]}$e"
                    )
                }
                null
            }
        }

    // Falls back to homeUrl only when releaseInfo or its salesCode is null; an empty salesCode is
    // returned as is.
    val changelogUrl: String
        get() {
            return releaseInfo?.salesCode ?: homeUrl
        }

    val displayName: String
        get() {
            return name
        }

    // Looser than equals: two entries with the same id and build match even when names, versions
    // or artifacts differ.
    fun isSameAs(item: AppDescriptor): Boolean {
        return id == item.id && build == item.build
    }

    // Compares every constructor property, the private ones included, in step with hashCode below
    // so equal entries hash alike.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is AppDescriptor &&
                id == other.id &&
                name == other.name &&
                categories == other.categories &&
                vendor == other.vendor &&
                description == other.description &&
                descriptionI18n == other.descriptionI18n &&
                orderValue == other.orderValue &&
                timestamp == other.timestamp &&
                docsUrl == other.docsUrl &&
                iconUrl == other.iconUrl &&
                homeUrl == other.homeUrl &&
                homeUrlI18n == other.homeUrlI18n &&
                version == other.version &&
                majorVersion == other.majorVersion &&
                build == other.build &&
                platformVersion == other.platformVersion &&
                whatsNew == other.whatsNew &&
                languages == other.languages &&
                releaseInfo == other.releaseInfo &&
                licenseAgreement == other.licenseAgreement &&
                artifact == other.artifact &&
                postInstall == other.postInstall &&
                beforeUninstall == other.beforeUninstall &&
                extension == other.extension &&
                requirement == other.requirement &&
                intellijPlatform == other.intellijPlatform &&
                sdk == other.sdk
    }

    // Folds the same fields equals checks with the usual multiplier 31; null optionals add 0 and
    // orderValue is added directly as an Int.
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + categories.hashCode()
        result = 31 * result + (vendor?.hashCode() ?: 0)
        result = 31 * result + description.hashCode()
        result = 31 * result + descriptionI18n.hashCode()
        result = 31 * result + orderValue
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + docsUrl.hashCode()
        result = 31 * result + iconUrl.hashCode()
        result = 31 * result + homeUrl.hashCode()
        result = 31 * result + homeUrlI18n.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + majorVersion.hashCode()
        result = 31 * result + build.hashCode()
        result = 31 * result + platformVersion.hashCode()
        result = 31 * result + (whatsNew?.hashCode() ?: 0)
        result = 31 * result + languages.hashCode()
        result = 31 * result + (releaseInfo?.hashCode() ?: 0)
        result = 31 * result + (licenseAgreement?.hashCode() ?: 0)
        result = 31 * result + artifact.hashCode()
        result = 31 * result + (postInstall?.hashCode() ?: 0)
        result = 31 * result + (beforeUninstall?.hashCode() ?: 0)
        result = 31 * result + (extension?.hashCode() ?: 0)
        result = 31 * result + (requirement?.hashCode() ?: 0)
        result = 31 * result + (intellijPlatform?.hashCode() ?: 0)
        result = 31 * result + (sdk?.hashCode() ?: 0)
        return result
    }

    // Two entries with the same name, version and build print alike even when equals says they
    // differ.
    override fun toString(): String {
        return "${STRINGS[29]}${fullTitle}"
    }

    val descriptionText: String
        get() {
            return description
        }

    val nameWithVersion: String
        get() = "$name $version"


    // Puts a decoded separator between version and build; toString and the release-date message
    // both reuse this text.
    val fullTitle: String
        get() {
            return "$name $version${STRINGS[13]}$build"
        }

    // A missing post_install or before_uninstall block becomes an empty list, so callers can
    // iterate without null checks.
    val postInstallActions: List<Action>
        get() {
            return postInstall?.items ?: emptyList()
        }

    val beforeUninstallActions: List<Action>
        get() {
            return beforeUninstall?.items ?: emptyList()
        }

    val platformBuild: Int
        get() {
            return platformVersion.order
        }

    val majorVersionNumber: Int
        get() {
            return majorVersion.order
        }

    companion object {
        // String constants are kept XOR-encoded and decoded once when the class loads.
        private val STRINGS: Array<String> = decodeStrings()

        /**
         * String.compareTo is case-sensitive, so names starting in uppercase sort before lowercase
         * ones.
         */
        val nameComparator: Comparator<AppDescriptor> = Comparator { left, right ->
            left.name.compareTo(right.name)
        }

        /**
         * Arguments are swapped so the higher majorVersion order sorts first; equal orders compare
         * as 0 and keep their relative order under a stable sort.
         */
        val versionComparator: Comparator<AppDescriptor> = Comparator { left, right ->
            return@Comparator right.majorVersionNumber.compareTo(left.majorVersionNumber)
        }

        /**
         * Also reversed, but it compares raw timestamp strings char by char, so newest-first holds
         * only while all timestamps share one fixed-width format.
         */
        val dateComparator: Comparator<AppDescriptor> = Comparator { left, right ->
            return@Comparator right.timestamp.compareTo(left.timestamp)
        }

        // Each block is a run of chunks; every chunk after the first is preceded by its length as a char.
        private fun decodeStrings(): Array<String?> {
            // Room for 35 strings; count runs across both blocks, so the second block's strings
            // follow the first block's.
            val result = arrayOfNulls<String>(35)
            var count = 0
            // Each triple holds the encoded data, the length of its first chunk and the XOR key
            // for that block.
            for ((data, firstLength, key) in listOf(Triple("", 25, 40), Triple("", 22, 4))) {
                var chunkLength = firstLength
                var pos = -1
                while (true) {
                    // Steps over the length char placed before each later chunk; pos starts at -1
                    // so the first increment lands on index 0.
                    pos++
                    result[count++] = decode(key, toChars(data.substring(pos, pos + chunkLength)))
                    pos += chunkLength
                    if (pos >= data.length) break
                    // The char right after a chunk holds the next chunk's length as its code.
                    chunkLength = data[pos].code
                }
            }
            return result
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A chunk shorter than two chars gets an extra XOR with 0x36 on its one char before
            // the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions, so index 8 uses the same mask as index
                // 1, and each mask is combined with the block key before the XOR.
                val mask = when (index % 7) {
                    0 -> 29
                    1 -> 15
                    2 -> 103
                    3 -> 21
                    4 -> 104
                    5 -> 48
                    else -> 54
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes each decoded constant share the pooled instance of any equal string
            // literal.
            return String(chars).intern()
        }
    }

    // Reads the timestamp as an ISO date-time, keeps only its local date and time, then applies
    // the current offset of the system zone; any offset written in the text is not used, and empty
    // or malformed text yields null.
    val parsedTimestamp: Instant?
        get() {
            return try {
                val dtt = LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(timestamp))
                val now = OffsetDateTime.now();
                return dtt.toInstant(now.getOffset());
            } catch (e: Throwable) {
                null
            }
        }

    // Encodes with the shared json instance and this class's generated serializer, then casts,
    // since this class encodes as an object.
    fun toJsonObject(cutIcons: Boolean = false): JsonObject {
        val descriptor = json.encodeToJsonElement(serializer(), this) as JsonObject
        if (cutIcons) {
            // Drops one decoded key and adds another holding DataUrlCache.parseDataUrl(iconUrl);
            // Map plus replaces any entry already under that key.
            val mapWithoutIcons = (descriptor.filterNot { (key, _) ->
                key == STRINGS[20]
            } + (STRINGS[3] to JsonPrimitive(DataUrlCache.parseDataUrl(iconUrl))))
            return JsonObject(mapWithoutIcons)
        } else {
            return descriptor
        }
    }

    val jsonString: String
        get() {
            // Always uses the cut-icons form, so this string never carries the key removed above.
            return JsonParser.serialize(toJsonObject(true))
        }
}
