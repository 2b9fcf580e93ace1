/*
 * Holds the persisted settings as a serializable data class with a default for each property, and
 * derives a tool's freshness period from them. getFreshnessPeriodFor prefers the stored per-tool
 * entry and otherwise builds an Unseen period from the given launch date.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Storage(

    /** Settings **/
    val displayAvailableSubscriptions: Boolean = true,
    val displayAvailableTools: Boolean = true,
    val firstRunDate: String? = null,
    val selectedMainPageTab: Tab = DEFAULT_MAIN_PAGE_TAB,
    val acceptedLicenseAgreementHashes: List<String> = emptyList(),
    @SerialName("lastStartedVersion")
    val lastStartedBuildNumber: BuildNumber = BuildNumber.ZERO,
    @SerialName("lastShownWhatsNewVersion")
    val lastShownWhatsNewBuildNumber: BuildNumber? = null,
    val toolFreshness: Map<ToolId, FreshnessPeriod> = emptyMap(),
    val dataloreConnected: Boolean = false,
    val skipUpdatePreviewFeedUntil: Long = 0L,
    val lastFeedUpdateTime: Long = 0L,
    val addedServiceNameToAccountTokens: Boolean = false,
    val onboarding: Onboarding = Onboarding.finished,
    val expandedListSections: Map<String, Boolean> = emptyMap(),
    val displayAvailableServices: Boolean = true,
    val preferredKeychain: String? = null,
    val currentKeychain: String? = null,
    val lastAutomaticEnterpriseLoginDate: LocalDate? = null,
) {
    fun getFreshnessPeriodFor(toolId: ToolId, launchDate: LocalDate?): FreshnessPeriod? {
        // A stored entry wins even when a launch date is passed; with neither, the result is null.
        return toolFreshness[toolId] ?: run {
            launchDate?.let {
                // The period ends at the UTC start of day that falls Freshness.Unseen.days
                // calendar days after the launch date, whatever the local time zone.
                FreshnessPeriod(
                    Freshness.Unseen,
                    it.plus(Freshness.Unseen.days).atStartOfDayIn(TimeZone.UTC).toDeprecatedInstant()
                )
            }
        }
    }
}
