package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Toolbox persistent database
 * @property displayAvailableTools : a mark which decides if tools from service catalog should be shown in tools tab
 * @property displayProjectLists : identifiers for locations that are shown only in the project lists
 * @property firstRunDate : date when app was used first time
 * @property selectedMainPageTab : currently turn on main page between Tools and Projects tabs
 * @property acceptedLicenseAgreementHashes : all hashed license agreements that were accepted from user
 * @property lastStartedBuildNumber : latest Toolbox version that was launched;
 * used to determine what is the first run for user after update
 * @property lastShownWhatsNewBuildNumber : latest Toolbox that "what's new" dialog was shown for
 * @property toolFreshness : map from the tool name to the information when it was requested last
 * @property skipUpdatePreviewFeedUntil : the update preview feed is skipped until this value
 * @property addedServiceNameToAccountTokens: a mark whether service id was migrated to service name
 *
 */

@Serializable
data class Storage(
  val displayAvailableTools: Boolean = true,
  val firstRunDate: String? = null,
  val selectedMainPageTab: Tab = Tab.Tools,
  val acceptedLicenseAgreementHashes: List<String> = emptyList(),
  @SerialName("lastStartedVersion")
  val lastStartedBuildNumber: BuildNumber = BuildNumber.ZERO,
  @SerialName("lastShownWhatsNewVersion")
  val lastShownWhatsNewBuildNumber: BuildNumber? = null,
  val toolFreshness: Map<ApplicationType, FreshnessPeriod> = emptyMap(),
  val dataloreConnected: Boolean = false,
  val skipUpdatePreviewFeedUntil: Long = 0,
  val addedServiceNameToAccountTokens: Boolean = false,
  val onboarding: Onboarding = Onboarding(),
  val displayProjectLists: Map<String, Boolean> = emptyMap(),
  val displayAvailableServices: Boolean = true,
  val preferredKeychain: String? = null
) {
  /**
   * A stored toolFreshness entry always wins over launchDate. With no entry and a null launchDate,
   * the result is null.
   */
  fun getFreshnessPeriodFor(applicationType: ApplicationType, launchDate: LocalDate?): FreshnessPeriod? =
    toolFreshness[applicationType] ?: launchDate?.let {
      // The synthesized period ends at midnight UTC of the day that is Freshness.Unseen.days after
      // launchDate, not in the user's local zone. So the cutoff instant can fall on a different
      // local calendar day. This value is computed on each call and is never written back to
      // toolFreshness.
      FreshnessPeriod(Freshness.Unseen, it.plus(Freshness.Unseen.days).atStartOfDayIn(TimeZone.UTC))
    }
}
