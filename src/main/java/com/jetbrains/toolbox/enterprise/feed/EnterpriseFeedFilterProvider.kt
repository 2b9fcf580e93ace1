/*
 * Builds the tool feed filter from the enterprise server named in the machine config.
 * getFeedFilter returns null when no machine config is present. Otherwise loadFeedFilter downloads
 * the server's tool list using the active account's header and decodes the JSON. A failed download
 * or failed parse also gives null. On success, relative feed URLs get the server URL as a prefix,
 * and every feed's authenticator is replaced with the enterprise default.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults
import com.jetbrains.toolbox.network.DownloadManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

class EnterpriseFeedFilterProvider(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
) : FeedFilterProvider {

    /**
     * A null feed list stays null, and each present feed gets the enterprise authenticator
     * whatever it had before.
     */
    private fun FeedFilter.withTbeAuth(): FeedFilter {
        return copy(
            feeds = feeds?.map {
                it.copy(authenticator = AuthenticatorDefaults.enterprise)
            },
        )
    }

    override suspend fun getFeedFilter(): FeedFilter? {
        // The order matters: prefixing runs before the authenticator swap, and both are skipped
        // once loading yields null.
        val config = enterpriseConfigManager.config.value?.machineConfig ?: return null
        return loadFeedFilter(config)
            ?.addUrlPrefixToFeedsIfApplicable(config.tbeServerUrl)
            ?.withTbeAuth()
    }

    internal fun FeedFilter.addUrlPrefixToFeedsIfApplicable(prefix: String): FeedFilter {
        val prefixNormalized = normalizeLink(prefix)
        return copy(
            feeds = feeds?.map {
                if (!it.url.startsWith("http")) {
                    it.addUrlPrefix(prefixNormalized)
                } else {
                    it
                }
            },
        )
    }

    private fun FeedLocation.addUrlPrefix(prefix: String): FeedLocation = copy(url = prefix + url)

    private fun normalizeLink(url: String): String {
        return url.removeSuffix("/") + "/"
    }

    private suspend fun loadFeedFilter(config: TbeMachineConfig): FeedFilter? {
        Logger.debug("TBE Filter loading has been started")

        val session = downloadManager.createSession()
        val url = buildToolsUrl(config)

        // With no active account the authorization is null.
        val authorization = enterpriseAccountProvider.activeAccount.value?.let { enterpriseAccountProvider.getAuth(it.id).header }
        val (result, content) = session.getAsync(url, 0L, null, authorization)

        if (!result.isSuccessful()) {
            Logger.debug("Could not download TBE Filter from $url, reason: $result")
            return null
        }

        // Any Throwable from decoding is logged and turned into null, so callers see it the same
        // as a failed download.
        val filter = try {
            jsonx.decodeFromString(FeedFilterDto.serializer(), content.decodeToString())
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to parse TBE Filter response: ${t.message}")
            return null
        }

        Logger.info("TBE Filter received: includes ${filter.tools.size} tools")
        Logger.debug("TBE Filter received contents: $filter")

        return filter.toFeedFilter()
    }

    private fun buildToolsUrl(config: TbeMachineConfig): String {
        val toolsUrl = normalizeLink(config.tbeServerUrl) + "api/tools"

        return toolsUrl.toHttpUrl().newBuilder()
            .addEnterpriseSettingsRequest(enterpriseSettingsRequest())
            .build()
            .toString()
    }
}
