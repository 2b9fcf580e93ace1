/*
 * Holds one application's release record as a serializable data class and derives display, date,
 * validity and JSON views from it. SerialName annotations map snake_case keys onto the fields, and
 * default values fill in absent ones. The packageInfo fields back the DescribedItem overrides. A
 * string table in the companion, built once, supplies log prefixes and JSON key names, and the
 * companion also exposes three shared comparators. toJsonString runs toJson with icon replacement
 * turned on, and isValid checks the id, the version and the package state.
 */
package com.jetbrains.toolbox.serialization

import c.b.SerialName
import c.b.Serializable
import c.b.e.JsonObject
import c.b.e.JsonPrimitive
import com.jetbrains.toolbox.DataUrlCache
import com.jetbrains.toolbox.JsonHelper
import com.jetbrains.toolbox.JsonParser
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.b.VX

/**
 * Only appId, name, version, build and packageInfo lack default values, so they must always be
 * supplied.
 */
@Serializable
data class AppManifest(
    @SerialName("id") val appId: String, val name: String, val dependencies: List<AddressPair> = listOf(), val source: NamedValue2? = null, val category: String = "",
    @SerialName("order_value") val orderValue: Int = 0,
    val releaseTimestamp: String = "", val vendor: String = "", @SerialName("icon_url") val iconUrl: String = "", @SerialName("home_url") val homeUrl: String = "", val version: String,
    @SerialName("major_version") val majorVersion: Rank = Rank.provider.default(),
    val build: String, val channel: QualityFilter = QualityFilter.default(), @SerialName("whats_new") val whatsNew: Payload? = null, @SerialName("supported_languages") val supportedLanguages: List<TriAddress> = listOf(),
    val releaseInfo: LicenseInfo? = null, @SerialName("license_agreement") val licenseAgreement: RequiredHtml? = null, val packageInfo: DesktopEntry,
    @SerialName("post_install") val postInstallSteps: ItemList? = null,
    @SerialName("before_uninstall") val beforeUninstallSteps: ItemList? = null, val signature: WrappedNode? = null, val bundle: ItemLists? = null,
    @SerialName("intellij_platform") val intellijPlatform: AppConfig? = null, val extra: InstallArguments? = null,
) : DescribedItem {
    companion object {
        // Encoded string table, decoded once when the class is initialized.
        private val STRINGS: Array<String> = run {
            // Entries are filled one after another across both sources, with count carried over
            // from the first source into the second.
            val table = arrayOfNulls<String>(33)
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", 6, 51), Triple("", 20, 125))) {
                var pos = 0
                var len = firstLength
                while (true) {
                    // Each chunk is masked first and then decoded with the key of its source.
                    table[count++] = decode(key, mask(data.substring(pos, pos + len)))
                    pos += len
                    if (pos >= data.length) {
                        break
                    }
                    // The char just after a chunk gives the next chunk's length and is skipped, so
                    // every chunk except the first is length-prefixed.
                    len = data[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * The comparators are held once here, so every getter call returns the same instance.
         */
        private val BY_NAME = ReleaseChannelComparator
        private val BY_VERSION = LevelComparator
        private val BY_DATE = ReleaseDateComparator

        val nameComparator: Comparator<AppManifest>
            get() = BY_NAME
        val versionComparator: Comparator<AppManifest>
            get() = BY_VERSION
        val dateComparator: Comparator<AppManifest>
            get() = BY_DATE

        /**
         * Only one-character chunks get an extra xor with 0x3b on top of the xor that decode
         * applies.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3b).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with key xor a salt picked by index mod 7. At index 9, for example, 9
         * % 7 = 2 gives salt 27, so the mask is key xor 27. Interning lets equal entries share one
         * string instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 85
                    1 -> 82
                    2 -> 27
                    3 -> 93
                    4 -> 2
                    5 -> 73
                    else -> 59
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    val dependencyNames
        get() = dependencies.map { it.name }
    /**
     * A null releaseInfo, a null date or bad text all land in the catch and yield null. A log line
     * is written only when hasDate says a date was expected.
     */
    val releaseDate
        get() = try {
            LocalDate.parse(
                        releaseInfo?.date, DateTimeFormatter.ISO_DATE)
        }
        catch (e: Throwable) {
            if (releaseInfo?.hasDate == true) {
                VX.j.a(STRINGS[3] + nameVersionBuild + STRINGS[20] + e)
            }
            null
        }

    /**
     * Falls back to homeUrl when releaseInfo or its url is null.
     */
    val link
        get() = releaseInfo?.url ?: homeUrl
    val displayName: String
        get() = name
    val categoryName: String
        get() = category
    val nameWithVersion
        get() = "$name $version"
    val nameVersionBuild
        get() = name + " " + version + STRINGS[6] + build
    val postInstallStepsList: List<LaunchSpec>
        get() = postInstallSteps?.getItems() ?: listOf()
    val beforeUninstallStepsList: List<LaunchSpec>
        get() = beforeUninstallSteps?.getItems() ?: listOf()
    val channelLevel
        get() = channel.level
    val majorVersionNumber
        get() = majorVersion.number
    val releaseInstant: Instant?
        get() = try {
            // The timestamp is read as a local date-time and pinned to the system's current offset
            // at call time. Any parse failure gives null.
            LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(releaseTimestamp)).toInstant(OffsetDateTime.now().offset)
        }
        catch (e: Throwable) {
            null
        }

    fun toJson(cutIcons: Boolean = false): JsonObject {
        // A data class encodes to a JSON object, so this cast relies on that shape.
        var moshi = JsonHelper.getLenientJson().encodeToJsonElement(serializer(), this) as JsonObject
        if (cutIcons) {
            // One key is removed and another is added that holds the cached decode of iconUrl, so
            // the output keys differ from the field names.
            moshi = JsonObject(moshi.filter { it.key != STRINGS[17] } + (STRINGS[28] to JsonPrimitive(
                DataUrlCache.instance.decodeAndCache(iconUrl))))
        }
        return moshi
    }

    fun toJsonString(): String {
        return JsonParser.instance.toJsonText(this.toJson(cutIcons = true))
    }

    override val title
        get() = packageInfo.name
    override val icon
        get() = packageInfo.icon
    override val actions
        get() = packageInfo.actions
    override val lastModified
        get() = packageInfo.lastModified

    fun isValid(): Boolean {
        // This zip-format case passes before the general check, which would reject its empty
        // version.
        if (appId == STRINGS[21] && version == "" && packageInfo.format == PackageFormat.Zip) {
            return true
        }
        val valid = appId != "" && version != "" && packageInfo.isClean()
        if (!valid) {
            // The log line records the id, the version and the cleanliness result, so each
            // rejection reason can be seen.
            VX.j.d(STRINGS[10] + appId + " " + version + " " + packageInfo.isClean())
        }
        return valid
    }


    fun matches(item: AppManifest): Boolean {
        // Name and version are ignored, so entries with the same appId and build count as the same
        // release.
        return item.appId == appId && item.build == build
    }

    override fun toString(): String {
        return STRINGS[25] + nameVersionBuild
    }
}
