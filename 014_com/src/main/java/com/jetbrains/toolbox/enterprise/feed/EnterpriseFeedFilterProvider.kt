/*
 * Supplies the feed filter set by the TBE server. When a machine config exists and an account is
 * active, it downloads `api/tools` with the enterprise settings query and parses the JSON into
 * FeedFilterDto. It then prefixes relative feed URLs with the server URL and emits the result into
 * the shared cache state. When no account is active or loading fails, the cached filter is
 * returned instead. The preloaded-feed variant never hits the network and only reads the cache.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.network.DownloadManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

class EnterpriseFeedFilterProvider(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    enterpriseFeedFilterProviderCache: EnterpriseFeedFilterProviderCache
) : FeedFilterProvider {
    // Cache remembers the last Feed Filter served by TBE and is used as the fallback when it can't be fetched
    private val state = enterpriseFeedFilterProviderCache.cache

    /**
     * Returns null whenever there is no machine config, even if the cache holds a filter.
     */
    override suspend fun getFeedFilter(): FeedFilter? {
        val config = enterpriseConfigManager.config.value?.machineConfig ?: return null
        val accountNotLoggedIn = enterpriseAccountProvider.activeAccount.value == null

        // With no active account nothing is fetched and the cache value, possibly null, is
        // returned.
        if (accountNotLoggedIn) {
            return state.value
        }

        // Any exception while building the URL, downloading, parsing or prefixing is logged here,
        // and the method falls back to the cache.
        try {
            // Prefixing happens before emitting, so the cache always stores the prefixed URLs.
            val feedFilter = loadFeedFilter(config).addUrlPrefixToFeedsIfApplicable(config.tbeServerUrl)
            state.emit(feedFilter)
            return feedFilter
        } catch (e: Exception) {
            Logger.error(e, "Unexpected error occurred when fetching TBE Filters. Switching to caches.")
        }

        return state.value
    }

    override fun getFeedFilterForPreloadedFeed(): FeedFilter? {
        enterpriseConfigManager.config.value?.machineConfig ?: return null

        return state.value
    }

    /**
     * Example with prefix "srv": a feed "feeds/a.json" becomes "srv/feeds/a.json", while any URL
     * starting with "http", including "https", is kept. Null feeds stay null.
     */
    internal fun FeedFilter.addUrlPrefixToFeedsIfApplicable(prefix: String): FeedFilter {
        val normalizedPrefix = prefix.normalizeLink()

        val newFeed = feeds?.map {
            if (!it.url.startsWith("http")) {
                addUrlPrefix(it, normalizedPrefix)
            } else it
        }

        return copy(feeds = newFeed)
    }

    private fun addUrlPrefix(feedLocation: FeedLocation, prefix: String) =
        feedLocation.copy(url = prefix + feedLocation.url)

    /**
     * Both "x" and "x/" become "x/"; only one trailing slash is removed, so "x//" stays "x//".
     */
    private fun String.normalizeLink() = removeSuffix("/") + "/"

    private suspend fun loadFeedFilter(config: TbeMachineConfig): FeedFilter {
        Logger.debug("TBE Filter loading has been started")

        val session = downloadManager.createSession()
        val url = buildToolsUrl(config)
        val megabyte = 1024 * 1024
        // Caps the response body at 5 MiB, which is 5,242,880 bytes.
        val (result, content) = session.getAsync(url, 5L * megabyte)

        if (!result.isSuccessful) {
            errorResult("Could not download TBE Filter from $url, reason: $result")
        }

        val dto = try {
            jsonx.decodeFromString(FeedFilterDto.serializer(), content.decodeToString())
        } catch (e: Exception) {
            errorResult("Failed to parse TBE Filter response: ${e.message}", e)
        }

        Logger.info("TBE Filter received: includes ${dto.tools.size} tools")
        Logger.debug { "TBE Filter received contents: ${dto}" }

        return dto.toFeedFilter()
    }

    private fun buildToolsUrl(config: TbeMachineConfig): String {
        // Because of normalizeLink, "srv" and "srv/" both yield "srv/api/tools". toHttpUrl throws
        // on a malformed server URL, and getFeedFilter catches that.
        val url = "${config.tbeServerUrl.normalizeLink()}api/tools"

        return url.toHttpUrl().newBuilder()
            .addEnterpriseSettingsRequest(enterpriseSettingsRequest())
            .build()
            .toString()
    }
}
