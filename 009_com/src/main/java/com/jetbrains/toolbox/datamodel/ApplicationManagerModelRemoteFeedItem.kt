/*
 * Wraps a RemoteFeedItem in a display model for the application manager. The companion factory
 * fromFeedItem is the entry point: it copies every feed field and normalizes the major version and
 * quality. Two values are derived on top of the stored fields. nameAndVersion joins the name and
 * version. supportedLanguages scans the product overview HTML for a known localized heading and
 * extracts the language list that follows it. That result is computed once per instance on first
 * access.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.ProductOverview
import com.jetbrains.toolbox.feed.ReSharperData
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteFeedItemLicensing
import com.jetbrains.toolbox.feed.Vendor
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.feed.orDefault
import com.jetbrains.toolbox.feed.orMax

import kotlinx.datetime.LocalDateTime

/**
 * Feed item model built from a [RemoteFeedItem].
 **/
@Suppress("EqualsOrHashCode") // equals and hashCode are generated automatically
@GenerateDataFunctions
public class ApplicationManagerModelRemoteFeedItem(
  public val applicationType: ApplicationType,
  public val name: String,
  private val vendor: Vendor?,
  public val description: String,
  private val expires: LocalDateTime?,
  private val released: LocalDateTime?,
  public val launched: LocalDateTime?,
  public val icon: DataUrl?,
  public val homeUrl: String,
  public val version: String,
  public val majorVersion: ApplicationMajorVersion,
  public val build: BuildNumber,
  private val quality: ApplicationQuality,
  public val whatsNew: WhatsNew?,
  private val licensing: RemoteFeedItemLicensing?,
  private val licenseAgreement: LicenseAgreement?,
  public val intelliJPlatform: IntelliJPlatformData?,
  private val resharper: ReSharperData?,
  public val productOverview: ProductOverview?
) {
  /**
   * This is recomputed on every read; for example, name "Tool" with version "1.2" gives "Tool
   * 1.2".
   */
  public val nameAndVersion: String
    get() = "$name $version"

  // Text following a localized "supported languages" heading in the product overview HTML
  public val supportedLanguages: String? by lazy {
    // The result is null when there is no overview or HTML, when no prefix occurs, or when the
    // heading is not directly followed by "<br>" or "<ul>", since even whitespace before the tag
    // fails both checks.
    productOverview?.htmlDescription?.let { description ->
      supportedLanguagesPrefixes.firstOrNull { prefix -> prefix in description }?.let { prefix ->
        description.substringAfter(prefix).let { rest ->
          if (rest.startsWith("<br>")) {
            // This returns all remaining text after the first "<br>", up to the end of the
            // description.
            rest.substringAfter("""<br>""")
          } else if (rest.startsWith("<ul>")) {
            // The text is cut after the first "<li>" and before the last "</li>" in the rest, then
            // split and joined with ", ". For example, "<ul><li>Java</li><li>Kotlin</li></ul>"
            // gives "Java, Kotlin".
            rest.substringAfter("""<li>""").substringBeforeLast("""</li>""").split("""</li><li>""").joinToString()
          } else {
            null
          }
        }
      }
    }
  }

  public companion object {
    /**
     * The list is rebuilt on every access, and firstOrNull takes the earliest listed heading that
     * occurs, so English is tried first.
     */
    private val supportedLanguagesPrefixes: List<String>
      get() = listOf(
        "<b>Supported languages and technologies</b>", // EN
        "<b>Unterstützte Sprachen und Technologien</b>", // DE
        "<b>Lenguajes y tecnologías compatibles</b>", // ES
        "<b>Langages et technologies pris en charge</b>", // FR
        "<b>サポートされている言語とテクノロジー</b>", // JA
        "<b>サポート対象の言語とテクノロジー</b>", // JA
        "<b>지원되는 언어 및 기술</b>", // KO
        "<b>Поддерживаемые языки и технологии</b>", // RU
        "<b>支持的语言和技术</b>", // ZH
        "<b>Linguagens e tecnologias suportadas</b>", // PT
        "<b>Падтрымліваюцца наступныя мовы праграмавання і тэхналогіі</b>", // BE
        "<b>Поддържани езици и технологии</b>", // BG
        "<b>Podporované jazyky a technologie</b>", // CS
        "<b>Linguaggi e tecnologie supportati</b>", // IT
        "<b>Wspierane języki i technologie</b>", // PL
        "<b>Támogatott nyelvek és technológiák</b>" // HU
      )

    /**
     * The fields map one-to-one, except that majorVersion goes through orMax() and quality goes
     * through orDefault() before being stored.
     */
    public fun fromFeedItem(item: RemoteFeedItem): ApplicationManagerModelRemoteFeedItem {
      return ApplicationManagerModelRemoteFeedItem(
        applicationType = item.applicationType,
        name = item.name,
        vendor = item.vendor,
        description = item.description,
        expires = item.expires,
        released = item.released,
        launched = item.launched,
        icon = item.icon,
        homeUrl = item.homeUrl,
        version = item.version,
        majorVersion = item.majorVersion.orMax(),
        build = item.build,
        quality = item.quality.orDefault(),
        whatsNew = item.whatsNew,
        licensing = item.licensing,
        licenseAgreement = item.licenseAgreement,
        intelliJPlatform = item.intelliJPlatform,
        resharper = item.resharper,
        productOverview = item.productOverview
      )
    }
  }
}
