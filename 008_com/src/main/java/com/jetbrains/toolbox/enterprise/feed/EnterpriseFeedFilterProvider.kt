/*
 * Fetches a feed filter from the enterprise server named in the machine config. It needs a solid
 * enterprise config and an enterprise account, gets that account's authorization header inside a
 * download session, and downloads JSON from the server's api/tools endpoint. Relative feed URLs
 * are then resolved against the server URL, and each feed gets the enterprise authenticator. A
 * missing config, account or token, a failed download or unparsable JSON all yield null.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger

class EnterpriseFeedFilterProvider(
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
) : FeedFilterProvider {

    private fun FeedFilter.withTbeAuth(): FeedFilter =
        copy(feeds = feeds?.map {
            it.copy(
                authenticator = AuthenticatorDefaults.enterprise
            )
        })

    override suspend fun getFeedFilter(): FeedFilter? {
        val config = enterpriseConfigManager.getSolidConfig().value ?: return null
        val provider = accountManager.enterprise
        // Only the first enterprise account is used. Its token is requested lazily, inside
        // loadFeedFilter's session.
        val account = provider.accounts.value.firstOrNull() ?: return null
        return loadFeedFilter(config) { provider.getToken(account.id).authorizationHeader }
            ?.addUrlPrefixToFeedsIfApplicable(config.tbeServerUrl)
            ?.withTbeAuth()
    }

    /**
     * Add [prefix] to all feeds that are represented by a link, i.e. don't start with `http`.
     */
    internal fun FeedFilter.addUrlPrefixToFeedsIfApplicable(prefix: String): FeedFilter {
        // A server URL of "srv" or "srv/" both give the prefix "srv/", so a feed "a.json" becomes
        // "srv/a.json".
        val normalizedPrefix = normalizeLink(prefix)
        return copy(feeds = feeds?.map {
            // The plain "http" prefix test also covers "https" URLs, which are kept as they are.
            if (it.url.startsWith("http")) {
                it
            } else {
                addUrlPrefix(it, normalizedPrefix)
            }
        })
    }

    private fun addUrlPrefix(feed: FeedLocation, urlPrefix: String): FeedLocation {
        return feed.copy(url = urlPrefix + feed.url)
    }

    /**
     * Only one trailing slash is stripped before one is appended, so "srv//" stays "srv//".
     */
    private fun normalizeLink(url: String): String =
        url.removeSuffix("/") + "/"

    private suspend fun loadFeedFilter(
        config: TbeMachineConfig,
        tokenProvider: suspend () -> String,
    ): FeedFilter? {
        Logger.debug("TBE Filter loading has been started")

        val session = downloadManager.createSession()

        val token = try {
            withContext(session) { tokenProvider() }
        } catch (t: Throwable) {
            // If the coroutine was cancelled, this rethrows, so cancellation is not mistaken for a
            // missing token.
            currentCoroutineContext().ensureActive()
            Logger.info(t, "Failed to download TBE Filter: no Enterprise token is available. ${t.message}")
            return null
        }

        val feedFilterUrl = buildToolsUrl(config)
        // Caps the download at 5 MiB (5,242,880 bytes).
        val maxFeedFilterSize = 5 * 1024 * 1024L

        val (result, content) = session.getAsync(
            url = feedFilterUrl,
            maxSize = maxFeedFilterSize,
            token = token
        )

        // A failed request is logged at debug level only, and the content is not parsed.
        if (!result.isSuccessful) {
            Logger.debug("Could not download TBE Filter from $feedFilterUrl, reason: $result")
            return null
        }

        val filterDto = try {
            jsonx.decodeFromString(FeedFilterDto.serializer(), content.decodeToString())
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to parse TBE Filter response: ${t.message}")
            return null
        }

        Logger.info("TBE Filter received: includes ${filterDto.tools.size} tools")
        Logger.debug("TBE Filter received contents: $filterDto")

        return filterDto.toFeedFilter()
    }

    private fun buildToolsUrl(config: TbeMachineConfig): String {
        val serverUrl = config.tbeServerUrl
        // For "srv", this gives "srv/api/tools", and the enterprise settings request is then added
        // to the URL builder.
        val normalizedLink = normalizeLink(serverUrl) + "api/tools"
        val urlBuilder = normalizedLink.toHttpUrl().newBuilder()
        return urlBuilder
            .addEnterpriseSettingsRequest(enterpriseSettingsRequest()).build().toString()
    }
}
