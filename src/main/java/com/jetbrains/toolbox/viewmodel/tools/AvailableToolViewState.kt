/*
 * Holds the display data for a tool that can be installed and scores how well it matches a search
 * filter. rankByMatch adds 2 raised to a category's rank for each category that matches: a
 * one-letter language shortcut, the name, the plain description, and the languages or
 * technologies. The technologies text is built lazily from the HTML description by cutting out
 * what follows a localized heading. equals and hashCode cover every constructor property, private
 * ones included, so two states are equal only when all fourteen fields match.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.SupportedLanguage
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.viewmodel.AvailableToolMatchRanks
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.Rankable
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.valueMatches
import kotlin.math.pow

/**
 * This is a getter, so a new list is built on each access. Headings are tried in this order, and
 * the first one contained in the description wins.
 */
private val supportedLanguagesPrefixes
    get() = listOf(
        "<b>Unterstützte Sprachen und Technologien</b>", // German
        "<b>Lenguajes y tecnologías compatibles</b>", // Spanish
        "<b>Langages et technologies pris en charge</b>", // French
        "<b>サポート対象の言語とテクノロジー</b>", // Japanese
        "<b>지원되는 언어 및 기술</b>", // Korean
        "<b>Поддерживаемые языки и технологии</b>", // Russian
        "<b>支持的语言和技术</b>", // Chinese
        "<b>Linguagens e tecnologias suportadas</b>", // Portuguese (Brazilian)
        "<b>Supported languages and technologies</b>", // English
        "<b>Linguaggi e tecnologie supportati</b>", // Italian
        "<b>Падтрымліваюцца наступныя мовы праграмавання і тэхналогіі</b>", // Belarusian
        "<b>Мови і технології, що підтримуються</b>", // Ukrainian
    )

class AvailableToolViewState(
  val toolId: ToolId,
  val name: String,
  val description: String,
  val vendor: String?,
  val icon: Image?,
  val stableVersionName: String,
  val latestBuildNumber: BuildNumber,
  val freshnessPeriod: FreshnessPeriod?,
  val licenseInfo: LicenseInfo?,
  private val languages: List<SupportedLanguage>,
  private val htmlDescription: String?,
  private val bestDistribution: DistributionId,
  val downloadSize: Long?,
  val vendorInstalled: Boolean
) : Rankable {

  // Computed once, on first use in rankByMatch. It is an empty string when there is no HTML
  // description, when no known heading is found, or when the text after the heading starts with
  // neither <br> nor <ul>.
  private val technologies: String by lazy {
    htmlDescription
      ?.let { description ->
        supportedLanguagesPrefixes
          .firstOrNull { description.contains(it) }
          ?.let { prefix -> description.substringAfter(prefix) }
          ?.let { technologies ->
            when {
              // After a <br>, everything that follows is kept as is, including any later markup.
              technologies.startsWith("<br>") -> technologies.substringAfter("<br>")
              // For a list, the text between the first <li> and the last </li> is split on
              // adjacent item tags and joined with ", ". For example,
              // "<ul><li>Java</li><li>Kotlin</li></ul>" becomes "Java</li><li>Kotlin", which then
              // gives "Java, Kotlin".
              technologies.startsWith("<ul>") -> technologies.substringAfter("<li>")
                .substringBeforeLast("</li>")
                .run { split("</li><li>") }
                .joinToString()
              else -> ""
            }
          } ?: ""
      } ?: ""
  }

  // Screen-reader text; the "by vendor" clause appears only when a vendor is set.
  val accessibleContent: LocalizableString
    get() = if (vendor != null) trl(
      "{{toolName}} by {{vendor}}: {{description}}. Click to learn more.",
      "toolName" to name,
      "vendor" to vendor,
      "description" to description
    )
    else trl(
      "{{toolName}}: {{description}}. Click to learn more.",
      "toolName" to name,
      "description" to description
    )

  // Each matching category adds 2^rank to a float sum. A category adds at most once, however many
  // of its fields match.
  override fun rankByMatch(filter: String): Int {
    if (filter.isEmpty()) {
      // An empty filter skips all matching and gives every tool the same Default score.
      return 2.0f.pow(AvailableToolMatchRanks.Default.rank).toInt()
    }
    var ranks = 0.0f

    // Only an exact one-letter filter, in either case, triggers this: R for the dataSpell id, or C
    // for the cLion or appCode ids. Longer filters such as "Rust" never reach this bonus.
    if ((filter.equals("R", ignoreCase = true) && toolId == WellKnownApplications.dataSpell)
      || (filter.equals("C", ignoreCase = true)
          && (toolId == WellKnownApplications.cLion || toolId == WellKnownApplications.appCode))
    ) {
      ranks += 2.0f.pow(AvailableToolMatchRanks.OneLetterLanguage.rank)
    }

    if (valueMatches(name, filter)) {
      ranks += 2.0f.pow(AvailableToolMatchRanks.Name.rank)
    }

    if (valueMatches(description, filter)) {
      ranks += 2.0f.pow(AvailableToolMatchRanks.Description.rank)
    }

    // Languages are joined with ", " so one check covers them all. A hit in either the language
    // names or the parsed technologies adds the Language rank once.
    if (valueMatches(languages.joinToString { it.displayName }, filter) || valueMatches(technologies, filter)) {
      ranks += 2.0f.pow(AvailableToolMatchRanks.Language.rank)
    }

    // toInt truncates any fractional part of the float sum.
    return ranks.toInt()
  }

  override fun toString(): String {
    return "AvailableToolViewState(" +
        "toolId=$toolId, " +
        "name=$name, " +
        "description=$description, " +
        "vendor=$vendor, " +
        "icon=$icon, " +
        "stableVersionName=$stableVersionName, " +
        "latestBuildNumber=$latestBuildNumber, " +
        "freshnessPeriod=$freshnessPeriod, "+
        "licenseInfo=$licenseInfo, " +
        "languages=$languages, " +
        "htmlDescription=$htmlDescription, " +
        "bestDistribution=$bestDistribution, " +
        "downloadSize=$downloadSize, " +
        "vendorInstalled=$vendorInstalled" +
        ")"
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AvailableToolViewState) return false

    if (toolId != other.toolId) return false
    if (name != other.name) return false
    if (description != other.description) return false
    if (vendor != other.vendor) return false
    if (icon != other.icon) return false
    if (stableVersionName != other.stableVersionName) return false
    if (latestBuildNumber != other.latestBuildNumber) return false
    if (freshnessPeriod != other.freshnessPeriod) return false
    if (licenseInfo != other.licenseInfo) return false
    if (languages != other.languages) return false
    if (htmlDescription != other.htmlDescription) return false
    if (bestDistribution != other.bestDistribution) return false
    if (downloadSize != other.downloadSize) return false
    if (vendorInstalled != other.vendorInstalled) return false

    return true
  }

  // Uses the usual 31-multiplier fold. Null fields contribute 0, which keeps hashCode consistent
  // with equals.
  override fun hashCode(): Int {
    var result = toolId.hashCode()
    result = 31 * result + name.hashCode()
    result = 31 * result + description.hashCode()
    result = 31 * result + (vendor?.hashCode() ?: 0)
    result = 31 * result + (icon?.hashCode() ?: 0)
    result = 31 * result + stableVersionName.hashCode()
    result = 31 * result + latestBuildNumber.hashCode()
    result = 31 * result + (freshnessPeriod?.hashCode() ?: 0)
    result = 31 * result + (licenseInfo?.hashCode() ?: 0)
    result = 31 * result + languages.hashCode()
    result = 31 * result + (htmlDescription?.hashCode() ?: 0)
    result = 31 * result + bestDistribution.hashCode()
    result = 31 * result + (downloadSize?.hashCode() ?: 0)
    result = 31 * result + vendorInstalled.hashCode()
    return result
  }
}
