/*
 * Holds the current application feed as a StateFlow, first filled synchronously from a JSON feed
 * bundled as a class resource and later replaced by downloaded feeds. On each update, filters from
 * every provider choose the feed locations and then narrow the downloaded result in turn before it
 * is published. A failed download can be retried when the user accepts a snackbar whose message
 * depends on the proxy settings. A semaphore created with no free permit is released after the
 * first publish from updateRemoteFeed, so anything waiting on it is held until then.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromStream
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class RemoteApplications(
    private val settingsManager: SettingsManager,
    private val feedFilterManager: FeedFilterManager,
    private val feedFilterProviders: Iterable<FeedFilterProvider>,
    private val feedLocationProvider: FeedLocationProvider,
    private val capabilities: Capabilities,
    private val linkUpdater: LinkUpdater,
    private val applicationFeedDownloader: FeedDownloader,
    private val snackbarManager: SnackbarManager,
    private val i18n: I18n,
    applicationsRefresher: ApplicationsRefresher,
    coroutineScope: CoroutineScope
) : RemoteApplicationsAccess {
    /**
     * Runs during construction, before the init block, so the first value observers see is the
     * bundled feed or an empty feed, never an unset one.
     */
    private val myRemoteFeed = MutableStateFlow(preloadFeedFromResources())
    override val remoteFeed = myRemoteFeed.asStateFlow()

    // starts with its only permit taken; released after the first successful feed update
    private val myFirstFeedLoadLock = Semaphore(1, 1)

    init {
        // The refresh-status collection runs in the given scope, so the constructor does not wait
        // for it.
        coroutineScope.launch {
            applicationsRefresher.collectRefreshStatus()
        }
    }

    /**
     * Any failure while reading, decoding or parsing is caught at the end and turns into an empty
     * feed, so construction never fails here. Patches in the bundled feed are dropped: the result
     * always has an empty patch list.
     */
    private fun preloadFeedFromResources(): RemoteFeed {
        val startMark = TimeSource.Monotonic.markNow()
        Logger.debug { "Starting preloading bundled feed (${startMark.elapsedNow().inWholeMilliseconds} ms from start)" }

        return try {
            val parser = JsonFeedParser {
                capabilities = this@RemoteApplications.capabilities
                osFilter = FeedParserOsFilter
                // Entries whose package type is Unknown are dropped while parsing.
                feedFilter = { it.`package`.type != ApplicationPackageType.Unknown }
                locationMapper = LocationMapper(linkUpdater)
                feedMapper = FeedMapper(linkUpdater)
            }

            val resourcePath = feedLocationProvider.feedFromResources()
            // A missing resource gives a null stream, which the elvis turns into an
            // IllegalStateException; use closes the stream after parsing.
            val parsedFeed = this.javaClass.getResourceAsStream(resourcePath)?.use {
                val json = try {
                    Json.decodeFromStream<JsonElement>(it)
                } catch (t: Throwable) {
                    Logger.debug(t) { "Failed to parse JSON document. ${t.message}" }
                    // The wrapped exception still ends in the outer catch, so a malformed bundle
                    // yields an empty feed.
                    throw Exception("Failed to parse JSON. ${t.message}", t)
                }

                Logger.debug { "Finished decoding bundled feed ($resourcePath, ${startMark.elapsedNow().inWholeMilliseconds} ms from start)" }
                // A top-level value that is not an object, such as an array, is rejected.
                val content = json as? JsonObject
                    ?: run {
                        Logger.debug { "Failed to parse JSON document: JSON Object was expected, but was $json" }
                        throw Exception("Failed to parse JSON document: JSON Object was expected")
                    }

                parser.parse(content)
            } ?: throw IllegalStateException("Failed to load bundled feed: '$resourcePath' resource not found")

            Logger.debug {
                with(parsedFeed) {
                    "Parsed feed from $resourcePath: " +
                            "feed generation time: ${feedGenerationTime}, " +
                            "includes: ${includedFeeds.size}, " +
                            "items: ${feedItems.size}, " +
                            "services: ${services.size}, " +
                            "plugins: ${plugins.size}, " +
                            "patches: ${patches.size}"
                }
            }
            Logger.debug { "Finished parsing bundled feed (${startMark.elapsedNow().inWholeMilliseconds} ms from start)" }

            RemoteFeed(
                parsedFeed.feedItems,
                emptyList(),
                parsedFeed.services,
                parsedFeed.plugins,
                parsedFeed.poUrls
            ).also {
                Logger.debug { "Finished preloading bundled feed (${startMark.elapsedNow().inWholeMilliseconds} ms from start)" }
            }
        } catch (t: Throwable) {
            Logger.error(t, "Unable to load bundled feed (${startMark.elapsedNow().inWholeMilliseconds} ms from start)")
            // Same shape as a normal feed but with every list and the map empty.
            RemoteFeed(emptyList(), emptyList(), emptyList(), emptyList(), emptyMap())
        }
    }

    override suspend fun updateRemoteFeed() {
        Logger.debug("Started fetching applications feeds: remote")
        val filters = feedFilterProviders.mapNotNull { it.getFeedFilter() }
        // Feed lists from the filters that set them are flattened into one list in provider order;
        // the provider's default locations are used when nullIfEmpty gives null, for example when
        // no filter sets feeds.
        val locations = filters.mapNotNull { it.feeds }.nullIfEmpty?.flatten() ?: feedLocationProvider.feeds()


        val items = tryUpdateFeed(locations)
        // Each filter is applied to the previous filter's output; with no filters the downloaded
        // result passes through unchanged.
        val filteredRemoteItems = filters.fold(items) { itemsR, filter -> feedFilterManager.filter(itemsR, filter) }
        val remoteItems = filteredRemoteItems.feedItems
        val remoteServices = filteredRemoteItems.services
        val remotePlugins = filteredRemoteItems.plugins
        val remotePatches = filteredRemoteItems.patchItems

        // Plugins are not part of this emptiness check.
        if (remoteItems.isEmpty() && remotePatches.isEmpty() && remoteServices.isEmpty()) {
            Logger.warn("Feed update return en empty result, not updating current feed items")
            errorResult("Failed to download feed")
        }

        Logger.info("Feed update finished, found: ${remoteItems.size} items, ${remotePatches.size} patches")

        // Assigning the value notifies remoteFeed collectors.
        myRemoteFeed.value = RemoteFeed(remoteItems, remotePatches, remoteServices, remotePlugins, filteredRemoteItems.poUrls)

        // Only the first publish finds zero permits; after the release the count is one, so later
        // updates skip this block.
        if(myFirstFeedLoadLock.availablePermits == 0) {
            try {
                myFirstFeedLoadLock.release()
            } catch (e: IllegalStateException) {
                // the permit was already released by a concurrent update
            }
        }
    }

    /**
     * Retries only while the download fails, the proxy message is non-empty and the user picks the
     * snackbar's primary action; any other answer returns the last failed result.
     */
    private suspend fun tryUpdateFeed(locations: List<FeedLocation>): ApplicationFeedDownloaderResult {
        var items = applicationFeedDownloader.updateFeeds(locations)

        while (!items.success) {
            // Settings are read again on each pass, so proxy changes made before retrying are
            // reflected in the message.
            val proxyError = getThisProxyConnectionError(settingsManager.settings.value.proxy, i18n)
            if (proxyError.isEmpty())
                break

            val snackbarInfo = snackbarManager.updateError(proxyError)
            val snackbarResult = snackbarManager.showSnackbar(snackbarInfo)
            if (snackbarResult != SnackbarResult.PrimaryAction)
                break

            items = applicationFeedDownloader.updateFeeds(locations)
        }

        return items
    }

    /**
     * A proxy that is not enabled gets the plain message whatever its type. HTTP and SOCKS with a
     * non-blank host name host and port joined by a colon; a blank host falls back to the generic
     * proxy-settings hint. Any other type throws NoWhenBranchMatchedException.
     */
    private fun getThisProxyConnectionError(
        proxy: ProxySettings,
        i18n: I18n
    ) = when {
        !proxy.enabled -> i18n.tr("Cannot connect to server. Information may be outdated.")

        proxy.type == ProxyType.DISABLED -> i18n.tr("Cannot connect to server. Information may be outdated.")

        proxy.type == ProxyType.SYSTEM ||
                proxy.type == ProxyType.AUTOMATIC -> i18n.tr("Cannot connect to server. Information may be outdated. Check proxy settings.")

        (proxy.type == ProxyType.HTTP || proxy.type == ProxyType.SOCKS) -> when {
            proxy.host.isNotBlank() -> i18n.tr(
                "Cannot connect to server. Information may be outdated. Check proxy at {{proxyAddress}}",
                "proxyAddress" to (proxy.host + ":" + proxy.port)
            )

            else -> i18n.tr("Cannot connect to server. Information may be outdated. Check proxy settings.")
        }

        else -> throw NoWhenBranchMatchedException()
    }
}
