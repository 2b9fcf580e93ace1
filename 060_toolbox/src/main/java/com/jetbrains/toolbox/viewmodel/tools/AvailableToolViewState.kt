/*
 * Holds the display data of a browsable tool and scores it against a search filter. A lazily
 * computed technologies string is cut out of the HTML description and is matched alongside the
 * declared languages. The rank sums 2 raised to each matched category's rank, with extra handling
 * for the filters R and C.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.SupportedLanguage
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.Rankable
import kotlin.math.pow

/**
 * Represents the state of an available tool for browsing.
 */
data class AvailableToolViewState(
    val toolId: ToolId,
    val name: String,
    val description: String,
    val vendor: String?,
    val icon: Image?,
    val stableVersionName: String,
    val latestBuildNumber: BuildNumber,
    val freshnessPeriod: FreshnessPeriod?,
    val licenseInfo: LicenseInfo?,
    val languages: List<SupportedLanguage>,
    val htmlDescription: String?,
    val bestDistribution: DistributionId,
) : Rankable {

    /**
     * Computed once, on first use. It is empty when there is no HTML description, when no listed
     * prefix occurs in it, or when the text after the prefix starts with neither <br> nor <ul>.
     */
    private val technologies by lazy {
        htmlDescription
            ?.let {
                // The first listed prefix found in the description marks where the technologies
                // begin.
                val prefix = supportedLanguagesPrefixes.firstOrNull(htmlDescription::contains) ?: return@lazy ""
                var technologiesString = htmlDescription.substringAfter(prefix)
                if (technologiesString.startsWith("<br>")) {
                    technologiesString = technologiesString.substringAfter("<br>")
                } else if (technologiesString.startsWith("<ul>")) {
                    // The list becomes comma-separated text, so
                    // <ul><li>Java</li><li>Kotlin</li></ul> becomes "Java, Kotlin".
                    technologiesString = technologiesString.substringAfter("<li>")
                        .substringBeforeLast("</li>")
                        .split("</li><li>")
                        .joinToString()
                } else {
                    // Couldn't find technologies or the technologies are in an unknown format
                    technologiesString = ""
                }
                technologiesString
            } ?: ""
    }

    /**
     * The vendor part is left out of the text when vendor is null.
     */
    fun getAccessibleContent(): LocalizableString {
        return if (vendor != null) {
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
    }

    /**
     * Rank the tool based on the provided [filter].
     */
    override fun rankByMatch(filter: String): Int {
        // An empty filter gives every tool the same Default weight.
        if (filter.isEmpty()) return 2.0.pow(AvailableToolMatchRanks.Default.rank).toInt()

        var rank = 0f
        // R is a special one letter filter that matches language: "R" but also product: dataspell
        if (filter.equals("R", ignoreCase = true) && toolId == WellKnownApplications.dataSpell) {
            rank += 2.0.pow(AvailableToolMatchRanks.OneLetterLanguage.rank).toFloat()
        } else if (filter.equals("C", ignoreCase = true) && (toolId == WellKnownApplications.CLion || toolId == WellKnownApplications.appCode)) {
            rank += 2.0.pow(AvailableToolMatchRanks.OneLetterLanguage.rank).toFloat()
        }
        if (valueMatches(name, filter)) {
            rank += 2.0.pow(AvailableToolMatchRanks.Name.rank).toFloat()
        }
        if (valueMatches(description, filter)) {
            rank += 2.0.pow(AvailableToolMatchRanks.Description.rank).toFloat()
        }
        // Language names are joined with commas. A match there or in the technologies text adds
        // the Language weight once.
        if (valueMatches(languages.joinToString { it.displayName }, filter) || valueMatches(
                technologies,
                filter
            )
        ) {
            rank += 2.0.pow(AvailableToolMatchRanks.Language.rank).toFloat()
        }

        // The float sum is truncated to an Int. For example, matches on both name and description
        // give 2^Name.rank + 2^Description.rank.
        return rank.toInt()
    }
}
