/*
 * Describes one installable release entry decoded from JSON with kotlinx.serialization. SerialName
 * maps the snake_case keys, and most fields have defaults, so sparse entries still decode. The
 * helper methods derive validity, display text, dates and install or uninstall steps from these
 * fields, and the AccountHolder methods forward to the packaging object. Log messages, JSON keys
 * and one identifier come from a string table that the companion builds once when it is
 * initialized. toJson can replace the icon entry with a cached data URL before the object is
 * turned into a string.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import com.jetbrains.toolbox.DataUrlCache
import com.jetbrains.toolbox.JsonUtil
import com.jetbrains.toolbox.json
import com.jetbrains.toolbox.auth.TokenInfo
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter.ISO_DATE
import java.time.format.DateTimeFormatter.ISO_DATE_TIME
import org.tinylog.kotlin.Logger

/**
 * itemId, name, version, build and packaging have no defaults and must be present in the JSON.
 * Every other field falls back to an empty value or null.
 */
@Serializable
data class ChannelState(
  @SerialName("id")
  val itemId: String,
  val name: String,
  private val sources: List<NameDescription> = emptyList(),
  val parent: Label2? = null,
  val description: String = "",
  @SerialName("description_i18n")
  val descriptionI18n: Map<String, String> = emptyMap(),
  @SerialName("order_value")
  val orderValue: Int = 0,
  val dateTime: String = "",
  val displayName: String = "",
  @SerialName("icon_url")
  val iconUrl: String = "",
  @SerialName("home_url")
  val homeUrl: String = "",
  @SerialName("home_url_i18n")
  val homeUrlI18n: Map<String, String> = emptyMap(),
  val version: String,
  @SerialName("major_version")
  val majorVersion: ProductOrder = ProductOrder.EMPTY,
  val build: String,
  val requirements: Header = Header.EMPTY,
  @SerialName("whats_new")
  val whatsNew: Payload2? = null,
  @SerialName("supported_languages")
  private val supportedLanguages: List<ProviderInfo> = emptyList(),
  val releaseInfo: LicenseInfo? = null,
  @SerialName("license_agreement")
  val licenseAgreement: FormField? = null,
  val packaging: ItemAction,
  @SerialName("post_install")
  private val postInstall: ItemGroup? = null,
  @SerialName("before_uninstall")
  private val beforeUninstall: ItemGroup? = null,
  val signature: DialogRequest? = null,
  val dependencies: StringLists? = null,
  @SerialName("intellij_platform")
  val intellijPlatform: ProductInfo? = null,
  val marketing: Extras? = null
) : AccountHolder {

  /**
   * A bundled zip passes without further checks. Any other entry needs a non-empty id, a non-empty
   * version and valid packaging, and a failure is logged with all three values.
   */
  fun isUsable(): Boolean {
    if (isBundledZip()) {
      return true
    }

    val result = itemId != "" &&
      version != "" &&
      packaging.isValid()

    if (!result) {
      Logger.c(strings[29] + itemId + ' ' + version + ' ' + packaging.isValid())
    }

    return result
  }

  /**
   * Matches only when the id equals a fixed table entry, the version is empty and the packaging
   * kind is Zip. This lets isUsable accept such an entry even though its version is empty.
   */
  fun isBundledZip(): Boolean {
    return itemId == strings[0] &&
      version == "" &&
      packaging.kind == PackageType.Zip
  }

  fun getSourceIds(): List<String> {
    return sources.map { it.name }
  }

  /**
   * When releaseInfo is null, null is passed to LocalDate.parse, which throws, so the catch
   * returns null. The failure is logged only when a license is required.
   */
  fun getReleaseDate(): LocalDate? {
    return try {
      LocalDate.parse(releaseInfo?.getMajorReleaseDate(), ISO_DATE)
    } catch (e: Throwable) {
      if ((releaseInfo != null) && releaseInfo.getLicenseRequired()) {
        Logger.a(strings[13] + getFullTitle() + strings[24] + e)
      }

      null
    }
  }

  fun getLabel(): String {
    // Falls back to homeUrl whenever the left side of the elvis is null, including when
    // releaseInfo is null.
    return releaseInfo?.getBuyUrl() ?: homeUrl
  }

  fun getTitle(): String {
    return name
  }

  fun getSummary(): String {
    return description
  }

  fun getNameAndVersion(): String {
    return "$name $version"
  }

  fun getFullTitle(): String {
    // A table entry separates the version from the build.
    return "$name $version${strings[31]}$build"
  }

  fun getPostInstallSteps(): List<RuleSet> {
    return postInstall?.items ?: emptyList()
  }

  fun getBeforeUninstallSteps(): List<RuleSet> {
    return beforeUninstall?.items ?: emptyList()
  }

  fun getRequirementsCount(): Int {
    return requirements.size
  }

  fun getMajorVersionNumber(): Int {
    return majorVersion.order
  }

  /**
   * LocalDateTime.from drops any offset in the text and the system's current offset is used
   * instead, so the same text can give different instants in different zones. An empty or
   * unparsable dateTime yields null.
   */
  fun getReleaseInstant(): Instant? {
    return try {
      val parsed = ISO_DATE_TIME.parse(dateTime)
      val date = LocalDateTime.from(parsed)
      val now = OffsetDateTime.now()

      date.toInstant(now.offset)
    } catch (e: Throwable) {
      null
    }
  }

  fun toJson(cutIcons: Boolean = false): JsonObject {
    val fullJson = json.encodeToJsonElement(serializer(), this) as JsonObject
    // With cutIcons, one key is removed and another is set to the cached form of iconUrl, so the
    // result differs from the plain serializer output.
    if (cutIcons) {
      val copy = fullJson.filterKeys { it != strings[25] }
      val iconUrlFix = DataUrlCache.cacheDataUrl(iconUrl)
      return JsonObject(copy + (strings[27] to JsonPrimitive(iconUrlFix)))
    }

    return fullJson
  }

  fun toJsonString(): String {
    // Always uses the icon-cut form.
    val json = toJson(cutIcons = true)
    return JsonUtil.toJsonString(json)
  }

  /**
   * Only id and build are compared, so entries that differ in name, version or any other field
   * still count as the same.
   */
  fun isSameItem(item: ChannelState): Boolean {
    return itemId == item.itemId && build == item.build
  }

  override fun toString(): String {
    return strings[9] + getFullTitle()
  }

  /**
   * This returns packaging.itemId, not the entry's own itemId.
   */
  override fun getId(): String {
    return packaging.itemId
  }

  override fun getSource(): TokenInfo? {
    return packaging.source
  }

  override fun getSize(): Long {
    return packaging.size
  }

  override fun getLinks(): List<ChecksumEntry> {
    return packaging.checksums
  }

  companion object {
    /**
     * Holds 35 entries, so every index used in this class must stay below 35.
     */
    private val strings: Array<String> = buildStrings()

    val nameComparator: Comparator<ChannelState> = ChannelNameComparator
    val dateComparator: Comparator<ChannelState> = ChannelDateComparator
    val versionComparator: Comparator<ChannelState> = ChannelVersionComparator

    // Decodes the string table; after the first chunk, each chunk is preceded by its length.
    private fun buildStrings(): Array<String> {
      val result = arrayOfNulls<String>(35)
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = 8
      var key = 26
      var secondPart = false
      var pos = -1
      while (true) {
        pos++
        result[index++] = decode(key, toChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          // The char right after a chunk gives the next chunk's length, and the increment at the
          // loop start steps past it.
          chunkLength = data[pos].code
          continue
        }
        // After the first data set runs out, the loop switches to a second one with chunk length 4
        // and key 96. It stops when that one is exhausted as well.
        if (secondPart) {
          break
        }
        data = ""
        length = data.length
        chunkLength = 4
        key = 96
        secondPart = true
        pos = -1
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // An array shorter than two chars has its first char XORed with 0x1e before decode runs.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1e).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask is chosen by position modulo seven. For example, index 8 gets mask 126, and
        // with key 26 that char is XORed with 26 xor 126 = 100.
        val mask = when (i % 7) {
          0 -> 62
          1 -> 126
          2 -> 120
          3 -> 25
          4 -> 23
          5 -> 40
          else -> 30
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal table entries share one String instance.
      return String(chars).intern()
    }
  }
}
