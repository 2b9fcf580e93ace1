/*
 * Holds the display and search data for one tool that can be installed, and ranks how well it
 * matches a search filter. rankByMatch adds one power of two for each criterion the filter hits:
 * name, description, languages or technologies, and some one-letter language filters. This lets
 * the sum be compared like a set of bit flags. The technologies text is pulled from the HTML
 * description once, on first use, and is then reused by later rankings. Equality, hashing and
 * toString cover every constructor field, including the private ones.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.SupportedLanguage
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.Rankable
import kotlin.math.pow

/** The view state of an available tool */
class AvailableToolViewState private constructor(
    val toolId: ApplicationType,
    val name: String,
    val description: String,
    val vendor: String?,
    val icon: ImageData?,
    val stableVersionName: String,
    val latestBuildNumber: BuildNumber,
    val freshnessPeriod: FreshnessPeriod?,
    private val languages: List<SupportedLanguage>,
    private val htmlDescription: String?,
    private val bestDistribution: DistributionId
) : Rankable {

    /**
     * Technologies parsed from the HTML description: the text following
     * the first supported-languages prefix found in it.
     */
    private val technologies by lazy {
        // Gives an empty string when there is no HTML description or when no supported-languages
        // prefix is found in it. Only the text right after the first prefix that matches is
        // parsed.
        htmlDescription?.let { html ->
            val supportedLanguagesPrefix = supportedLanguagesPrefixes.firstOrNull { html.contains(it) } ?: return@lazy ""

            val restOfHtml = html.substringAfter(supportedLanguagesPrefix)

            when {
                // Everything after the break is kept, markup included; for example "...<br>Java,
                // Kotlin" gives "Java, Kotlin".
                restOfHtml.startsWith("<br>") -> restOfHtml.substringAfter("<br>")

                restOfHtml.startsWith("<ul>") -> {
                    // For "<ul><li>Java</li><li>Kotlin</li></ul>", cutting after the first "<li>"
                    // and before the last "</li>" leaves "Java</li><li>Kotlin". Splitting and
                    // joining that gives "Java, Kotlin".
                    val ul = restOfHtml.substringAfter("<li>").substringBeforeLast("</li>")
                    val elements = ul.split("</li><li>")
                    elements.joinToString(", ")
                }

                else -> ""
            }
        } ?: ""
    }

    /**
     * Uses the template with the vendor only when vendor is non-null, and otherwise leaves the
     * vendor part out.
     */
    val accessibleContent: LocalizableString
        get() = vendor?.let {
            trl(
                "{{toolName}} by {{vendor}}: {{description}}. Click to learn more.",
                "toolName" to name,
                "vendor" to it,
                "description" to description
            )
        } ?: trl("{{toolName}}: {{description}}. Click to learn more.", "toolName" to name, "description" to description)

    /**
     * An empty filter gives only the Default bit, so every tool ranks the same. Otherwise, for
     * example, a filter that hits both name and description gives 2^Name.rank +
     * 2^Description.rank, and a filter that hits nothing gives 0.
     */
    override fun rankByMatch(filter: String): Int {
        if(filter.isEmpty()) {
            return 2.0.pow(AvailableToolMatchRanks.Default.rank).toFloat().toInt()
        } else {
            var rank = 0.0f
            // The filters "R" and "C" match the listed tools in any letter case, even when the
            // name or description does not contain them.
            if (filter.equals("R", ignoreCase = true) && toolId == WellKnownApplications.dataSpell) {
                rank += 2.0.pow(AvailableToolMatchRanks.OneLetterLanguage.rank).toFloat()
            }
            if(filter.equals("C", ignoreCase = true) && (toolId == WellKnownApplications.cLion || toolId == WellKnownApplications.appCode)) {
                rank += 2.0.pow(AvailableToolMatchRanks.OneLetterLanguage.rank).toFloat()
            }
            if (valueMatches(name, filter)) {
                rank += 2.0.pow(AvailableToolMatchRanks.Name.rank).toFloat()
            }

            if (valueMatches(description, filter)) {
                rank += 2.0.pow(AvailableToolMatchRanks.Description.rank).toFloat()
            }

            // The language names are joined with the default ", " separator. A match in the
            // languages or in the technologies adds the Language bit once, not twice.
            if (valueMatches(languages.joinToString { it.displayName }, filter)
                || valueMatches(technologies, filter)) {
                rank += 2.0.pow(AvailableToolMatchRanks.Language.rank).toFloat()
            }

            // The float sum is truncated to an Int here.
            return rank.toInt()
        }
    }

    override fun toString(): String =
        "AvailableToolViewState(toolId=$toolId, name=$name, description=$description, vendor=$vendor, icon=$icon, " +
            "stableVersionName=$stableVersionName, latestBuildNumber=$latestBuildNumber, freshnessPeriod=$freshnessPeriod, " +
            "languages=$languages, htmlDescription=$htmlDescription, bestDistribution=$bestDistribution)"

    /**
     * Uses the same fields as equals, with 0 for null values, so equal states always hash alike.
     */
    override fun hashCode(): Int {
        var result = toolId.hashCode()
        result = result * 31 + name.hashCode()
        result = result * 31 + description.hashCode()
        result = result * 31 + (vendor?.hashCode() ?: 0)
        result = result * 31 + (icon?.hashCode() ?: 0)
        result = result * 31 + stableVersionName.hashCode()
        result = result * 31 + latestBuildNumber.hashCode()
        result = result * 31 + (freshnessPeriod?.hashCode() ?: 0)
        result = result * 31 + languages.hashCode()
        result = result * 31 + (htmlDescription?.hashCode() ?: 0)
        result = result * 31 + bestDistribution.hashCode()
        return result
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
        if (languages != other.languages) return false
        if (htmlDescription != other.htmlDescription) return false
        if (bestDistribution != other.bestDistribution) return false
        return true
    }
}
