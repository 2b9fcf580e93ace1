/*
 * Keeps the current application feed as observable state, starting from a feed bundled in the
 * resources and replacing it with downloaded data on each refresh step. Construction parses the
 * bundled JSON synchronously and falls back to an empty feed on any error, so remoteFeed always
 * has a value. execute runs updateRemoteFeed. That method collects feed filters, downloads the
 * chosen feed locations, passes the result through every filter in turn and publishes the outcome.
 * After the first stored download, the semaphore that started with no available permits gains one.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.withAppendedLogPrefix
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import org.tinylog.kotlin.Logger

class RemoteApplications(
    private val feedFilterManager: FeedFilterManager,
    private val feedFilterProviders: Iterable<FeedFilterProvider>,
    private val feedLocationProvider: FeedLocationProvider,
    private val capabilities: Capabilities,
    private val linkUpdater: LinkUpdater,
    private val applicationFeedDownloader: FeedDownloader
) : ApplicationsRefreshStep, RemoteApplicationsAccess {
    override val id = ApplicationsRefreshStepId.FEED

    /**
     * The initializer runs during construction, so the bundled feed is parsed before the object
     * can be used; remoteFeed exposes this same flow read-only.
     */
    private val myRemoteFeed: MutableStateFlow<RemoteFeed> = MutableStateFlow(preloadFeedFromResources())
    override val remoteFeed: StateFlow<RemoteFeed> = myRemoteFeed.asStateFlow()

    /**
     * Starts with no available permits; a permit is released once a remote feed has been stored.
     */
    private val myFirstFeedLoadLock = Semaphore(1, 1)

    /**
     * Builds the parser from the injected capabilities, OS filter and link rewriting, reads the
     * resource path from feedLocationProvider, and maps the parsed document into a RemoteFeed with
     * no patches and no enterprise plugin hashes.
     */
    private fun preloadFeedFromResources(): RemoteFeed {
        val start = TimeSource.Monotonic.markNow()
        // start is marked just before this line, so every timing logged here measures the preload
        // itself.
        Logger.debug { "Starting preloading bundled feed (${start.elapsedNow().inWholeMilliseconds} ms from start)" }
        try {
            val parser = JsonFeedParser {
                capabilities = this@RemoteApplications.capabilities
                osFilter = ::acceptOS

                // skip packages with Unknown type
                feedFilter = { it.`package`.type != ApplicationPackageType.Unknown }

                locationMapper = linkUpdater::updateIfNeeded
                feedMapper = linkUpdater::updateIfNeeded
            }

            val resource = feedLocationProvider.feedFromResources()
            val stream =
                javaClass.getResourceAsStream(resource)
                    ?: error("Failed to load bundled feed: '$resource' resource not found")

            // use closes the resource stream whether parsing succeeds or throws; parse errors are
            // rewrapped with their message and reach the outer catch.
            val document = stream.use {
                 try {
                    parser.parse(it)
                } catch (e: Throwable) {
                    Logger.debug(e) { "Failed to parse JSON document. ${e.message}" }
                    throw Exception("Failed to parse JSON. ${e.message}", e)
                }
            }

            Logger.debug {
                "Parsed feed from $resource: feed generation time: ${document.feedGenerationTime}, " +
                        "includes: ${document.includedFeeds.size}, " +
                        "items: ${document.feedItems.size}, " +
                        "services: ${document.services.size}, " +
                        "plugins: ${document.plugins.size}, " +
                        "patches: ${document.patches.size}"
            }

            Logger.debug { "Finished parsing bundled feed (${start.elapsedNow().inWholeMilliseconds} ms from start)" }

            val bundledFeed = RemoteFeed(
                feedItems = document.feedItems,
                patchItems = emptyList(),
                services = document.services,
                plugins = document.plugins,
                poUrls = document.poUrls,
                fromTbe = FEED_NOT_FROM_TBE,
                enterprisePluginHashes = emptyMap()
            )
            Logger.debug { "Finished preloading bundled feed (${start.elapsedNow().inWholeMilliseconds} ms from start)" }
            return bundledFeed
        } catch (t: Throwable) {
            Logger.error(t, "Unable to load bundled feed (${start.elapsedNow().inWholeMilliseconds} ms from start)")
            return RemoteFeed(
                feedItems = emptyList(),
                patchItems = emptyList(),
                services = emptyList(),
                plugins = emptyList(),
                poUrls = emptyMap(),
                fromTbe = FEED_NOT_FROM_TBE,
                enterprisePluginHashes = emptyMap()
            )
        }
    }

    /**
     * Cancellation is rethrown so the coroutine stops as cancelled; every other error is returned
     * as a failed Result rather than thrown.
     */
    override suspend fun execute(reason: ModelUpdateReason): Result<Unit> {
        try {
            withAppendedLogPrefix("Remote feed refresh") {
                updateRemoteFeed()
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            return Result.failure(t)
        }

        return Result.success(Unit)
    }

    suspend fun updateRemoteFeed() {
        Logger.debug("Started fetching applications feeds: remote")

        // Providers that return null contribute no filter.
        val filters = feedFilterProviders.mapNotNull { it.getFeedFilter() }

        // Download the feeds of all filters combined; each filter is then applied to the downloaded result
        val feeds = filters.mapNotNull { it.feeds }.nullIfEmpty?.flatten() ?: feedLocationProvider.feeds()

        val downloadResult = applicationFeedDownloader.updateFeeds(feeds)

        // Filters apply in provider order, each to the previous filter's output; with no filters,
        // the download result passes through unchanged.
        val filteredResult = filters.fold(downloadResult) { data: ApplicationFeedDownloaderResult, filter ->
            feedFilterManager.filter(data, filter)
        }

        val feedItems = filteredResult.feedItems
        val services = filteredResult.services
        val plugins = filteredResult.plugins
        val patchItems = filteredResult.patchItems
        val enterprisePluginHashes = filteredResult.enterprisePluginHashes
        // A single filter marked fromTbe is enough to tag the whole stored feed as coming from
        // TBE.
        val fromTbe = filters.any { it.fromTbe }

        Logger.info("Feed update finished (fromTbe=$fromTbe), found: ${feedItems.size} items, ${patchItems.size} patches")

        // Keep the current feed when the update returned nothing
        if (feedItems.isEmpty() && patchItems.isEmpty() && services.isEmpty()) {
            Logger.warn("Feed update return en empty result, not updating current feed items")
            errorResult("Failed to download feed")
        }

        // Assigning value publishes the new feed to collectors of remoteFeed.
        myRemoteFeed.value = RemoteFeed(
            feedItems = feedItems,
            patchItems = patchItems,
            services = services,
            plugins = plugins,
            poUrls = filteredResult.poUrls,
            fromTbe = if (fromTbe) FEED_FROM_TBE else FEED_NOT_FROM_TBE,
            enterprisePluginHashes = enterprisePluginHashes
        )

        // Permits start at 0, so the first stored feed raises them to 1, and later calls see 1 and
        // skip the release; the catch covers two calls that both pass this check before either
        // releases.
        if (myFirstFeedLoadLock.availablePermits == 0) {
            try {
                // guard against multiple calls to this method
                myFirstFeedLoadLock.release()
            } catch (e: IllegalStateException) {
                // no-op Semaphore.release throws an IllegalStateException exception if release is called more times than
                // acquire.
            }
        }
    }
}
