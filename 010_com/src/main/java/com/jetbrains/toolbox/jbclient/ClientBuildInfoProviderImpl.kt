/*
 * Resolves the downloadable client build for a remote IntelliJ counterpart. It builds a signed
 * feed path from the counterpart's product code and build number, picks feed locations from the
 * staging setting and the active account, downloads them through FeedDownloader, and turns the
 * first feed item into a ToolBuild.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.feed.FeedDownloader
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.feed.defaultApplicationQuality
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults
import com.jetbrains.toolbox.feed.maxApplicationMajorVersion
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ToolBuild

internal class ClientBuildInfoProviderImpl(private val settingsManager: SettingsManager,
                                           private val feedDownloader: FeedDownloader,
                                           private val linkUpdater: LinkUpdater,
                                           private val accountManager: AccountManager) : ClientBuildInfoProvider {


    /**
     * Returns null for non-IntelliJ counterparts and when the feeds hold no items. For product
     * code XY and build 1.2 the path is feeds/v1/jetbrains-client-xy_1.2.feed.xz.signed; with no
     * product code the "-xy" part is left out.
     */
    override suspend fun getBuild(version: ToolCounterpart): ToolBuild? {
        if (version !is ToolCounterpart.IntelliJToolCounterpart) return null

        //here we should return the build projection of this external counterpart for the current client
        val path =
            "feeds/v1/jetbrains-client${version.remoteToolProductCode?.let { "-${it.value.lowercase()}" } ?: ""}_${version.build.value}.feed.xz.signed"
        val settings = settingsManager.getSettings<SelfSettings>()
        val useStaging = settings.value.internal.useStaging
        val jba = accountManager.jba.activeAccount.value
        val isInternal = jba?.isInternal() ?: false
        // The public download feed is used only outside staging, after the link updater has
        // processed it. The authenticated secure feed is added only for internal accounts, on the
        // staging host when staging is on. With staging on and no internal account, the list is
        // empty.
        val feeds = listOfNotNull(
            (if (useStaging) null else FeedLocation("https://download.jetbrains.com/toolbox/$path"))
                ?.let { linkUpdater.updateIfNeeded(it) },
            if (isInternal) FeedLocation(
                "https://secure.${if (useStaging) "staging" else "feed"}.toolbox.app/$path",
                authenticator = AuthenticatorDefaults.JBA
            ) else null
        )
        val content = feedDownloader.updateFeeds(feeds)

        // FIXME: conflicts between builds would not be handled here
        return content.feedItems.firstOrNull()?.let {
            // Only the first item is used and any others are ignored; no cap on the supported
            // version is passed.
            ToolBuild.of(
                feedItem = it,
                maxSupportedVersion = null,
                defaultApplicationQuality = defaultApplicationQuality,
                maxApplicationMajorVersion = maxApplicationMajorVersion,
            )
        }
    }
}
