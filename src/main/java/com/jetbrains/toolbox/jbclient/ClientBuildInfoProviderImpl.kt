/*
 * Resolves the client build for an IntelliJ counterpart by choosing one signed feed for that build
 * number, passing it through the link updater, downloading it and turning the first feed item into
 * a ToolBuild. The staging setting and the active accounts decide between the production and
 * staging feeds, and when staging is requested but not permitted, no feed location is chosen.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.feed.FeedDownloader
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.ILinkUpdater
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.useStaging
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.defaultApplicationQuality
import com.jetbrains.toolbox.tools.model.maxApplicationMajorVersion

class ClientBuildInfoProviderImpl(
    private val settingsManager: SettingsManager,
    private val feedDownloader: FeedDownloader,
    private val linkUpdater: ILinkUpdater,
    private val accountManager: AccountManager,
) : ClientBuildInfoProvider {

    override suspend fun getBuild(version: ToolCounterpart): ToolBuild? {
        // Other counterpart kinds have no client feed, so they give null before any settings,
        // accounts or network are touched.
        if (version !is ToolCounterpart.IntelliJToolCounterpart) return null
        val path = "feeds/v1/jetbrains-client_${version.build.value}.feed.xz.signed"

        val isInternal = settingsManager.settings.value.internal.useStaging
        val jbAccount = accountManager.jba.activeAccount.value
        val isInternalJba = jbAccount?.isInternal ?: false
        val isEnterpriseLoggedIn = accountManager.enterprise.activeAccount.value != null

        fun prod() = FeedLocation("https://download.jetbrains.com/toolbox/$path")

        fun staging(): FeedLocation? {
            // staging is allowed only if enterprise or JBA employee
            if (isEnterpriseLoggedIn || isInternalJba) {
                return FeedLocation("https://secure.staging.toolbox.app/$path")
            }

            return null
        }

        // With staging on but neither an enterprise account nor an internal account active,
        // staging() returns null, so listOfNotNull yields an empty list for updateFeeds.
        val feedLocation = if (!isInternal) {
            prod()
        } else {
            staging()
        }

        // Only the first downloaded feed item is used, and an empty item list gives null.
        val feedItem = listOfNotNull(feedLocation).map(linkUpdater::updateIfNeeded).let { feedDownloader.updateFeeds(it, false).feedItems.firstOrNull() }
        return feedItem?.let { ToolBuild.of(it, null, fallbackQuality = defaultApplicationQuality, fallbackMajorVersion = maxApplicationMajorVersion) }
    }
}
