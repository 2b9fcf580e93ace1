/*
 * Holds the display data for a tool offered for installation and scores how well a search filter
 * fits it. rankByMatch adds a power of two for each kind of hit: a one-letter language shortcut,
 * the name, the plain description, and either the language list or the technologies text. That
 * text is cut lazily out of the HTML description, after the first localized header from the prefix
 * list below.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.i18n.LocalizableString
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.valueMatches
import kotlin.math.pow

data class AvailableToolViewState(
  val toolId: ApplicationType,
  val name: String,
  val description: String,
  val vendor: String?,
  val icon: ImageData?,
  val stableVersionName: String,
  val latestBuildNumber: BuildNumber,
  val isFresh: Boolean,
  private val languages: List<SupportedLanguage>,

  private val htmlDescription: String?,
  private val bestDistribution: DistributionId,
) : Rankable {

  /**
   * Computed on first use and then cached; it is an empty string when there is no HTML description
   * or when none of the known headers occurs in it.
   */
  private val technologies: String by lazy {
    val description = htmlDescription ?: return@lazy ""

    // The first header in list order that appears anywhere in the description wins.
    val supportedHeader =
      getSupportedLanguagesPrefixes().firstOrNull { description.contains(it) } ?: return@lazy ""

    // Only the text after the first occurrence of the header is kept.
    val contentPart = description.substringAfter(supportedHeader)

    // Any other character right after the header, even a space or newline, gives an empty string.
    when {
      // For a line-break layout, everything after the first <br> is returned as it is, including
      // any later markup.
      contentPart.startsWith("<br>") -> contentPart.substringAfter("<br>")
      // For a list layout, items between the first <li> and the last </li> are joined with commas,
      // e.g. "<ul><li>Java</li><li>Kotlin</li></ul>" gives "Java, Kotlin".
      contentPart.startsWith("<ul>") ->
        contentPart
          .substringAfter("<li>")
          .substringBeforeLast("</li>")
          .split("</li><li>")
          .joinToString()
      else -> ""
    }
  }

  /**
   * Built again on every read; the vendor clause is left out of the template when vendor is null.
   */
  val accessibleContent: LocalizableString
    get() =
      if (vendor != null) {
        trl(
          "{{toolName}} by {{vendor}}: {{description}}. Click to learn more.",
          "toolName" to name,
          "vendor" to vendor,
          "description" to description,
        )
      } else {
        trl(
          "{{toolName}}: {{description}}. Click to learn more.",
          "toolName" to name,
          "description" to description,
        )
      }

  override fun rankByMatch(filter: String): Int {
    // An empty filter gets the fixed default score without any matching.
    if (filter.isEmpty()) {
      return 2.0.pow(AvailableToolMatchRanks.Default.rank).toInt()
    }
    // Scores are summed as floats and truncated at the end, so a filter with no hits returns 0.
    var rank = 0f

    // The single letters R and C, in any case, are treated as language names: R picks dataSpell,
    // and C picks CLion and appCode.
    if (
      (filter.equals("R", true) && toolId == WellKnownApplications.dataSpell) ||
        (filter.equals("C", true) &&
          (toolId == WellKnownApplications.CLion || toolId == WellKnownApplications.appCode))
    ) {
      rank += 2.0.pow(AvailableToolMatchRanks.OneLetterLanguage.rank).toFloat()
    }
    if (name.valueMatches(filter)) {
      rank += 2.0.pow(AvailableToolMatchRanks.Name.rank).toFloat()
    }

    if (description.valueMatches(filter)) {
      rank += 2.0.pow(AvailableToolMatchRanks.Description.rank).toFloat()
    }

    // A language hit counts once, even when both the display names and the technologies text
    // match.
    if (
      languages.joinToString { it.displayName }.valueMatches(filter) ||
        technologies.valueMatches(filter)
    ) {
      rank += 2.0.pow(AvailableToolMatchRanks.Language.rank).toFloat()
    }

    return rank.toInt()
  }

  /**
   * Lists the constructor properties and leaves out the lazily built technologies text.
   */
  override fun toString(): String =
    "AvailableToolViewState(toolId=$toolId, name=$name, description=$description, vendor=$vendor, icon=$icon, stableVersionName=$stableVersionName, latestBuildNumber=$latestBuildNumber, isFresh=$isFresh, languages=$languages, htmlDescription=$htmlDescription, bestDistribution=$bestDistribution)"
}

/**
 * Builds a new list on each call; the order decides which header wins when more than one occurs,
 * and Japanese has two wordings.
 */
private fun getSupportedLanguagesPrefixes() =
  listOf(
    "<b>Supported languages and technologies</b>", // en
    "<b>Unterstützte Sprachen und Technologien</b>", // de
    "<b>Lenguajes y tecnologías compatibles</b>", // es
    "<b>Langages et technologies pris en charge</b>", // fr
    "<b>サポートされている言語とテクノロジー</b>", // ja
    "<b>サポート対象の言語とテクノロジー</b>", // ja
    "<b>지원되는 언어 및 기술</b>", // ko
    "<b>Поддерживаемые языки и технологии</b>", // ru
    "<b>支持的语言和技术</b>", // zh
    "<b>Linguagens e tecnologias suportadas</b>", // pt
    "<b>Падтрымліваюцца наступныя мовы праграмавання і тэхналогіі</b>", // be
    "<b>Поддържани езици и технологии</b>", // bg
    "<b>Podporované jazyky a technologie</b>", // cs
    "<b>Linguaggi e tecnologie supportati</b>", // it
    "<b>Wspierane języki i technologie</b>", // pl
    "<b>Támogatott nyelvek és technológiák</b>", // hu
  )
