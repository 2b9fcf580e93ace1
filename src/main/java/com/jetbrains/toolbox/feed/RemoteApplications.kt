/*
 * Holds the current remote application feed in a state flow, seeded during construction by parsing
 * a feed bundled in resources, and replaces it on every refresh. A refresh runs from
 * executeRefreshStep through updateRemoteFeed into downloadFeedData, which returns the active
 * filters, the feed locations and the downloader result. updateRemoteFeed then applies the filters
 * in turn through feedFilterManager and publishes a new RemoteFeed. The usedFeeds of the last
 * published feed let the next download start on those locations while the filters are still being
 * fetched. A semaphore that starts with no free permit is released after the first feed is
 * published.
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
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import org.tinylog.kotlin.Logger

/**
 * Serves both as a refresh step and as the source of the remote feed state flow.
 */
internal class RemoteApplications internal constructor(
    private val feedFilterManager: FeedFilterManager,
    internal val feedFilterProviders: Iterable<FeedFilterProvider>,
    internal val feedLocationProvider: FeedLocationProvider,
    private val capabilities: Capabilities,
    private val linkUpdater: LinkUpdater,
    internal val applicationFeedDownloader: FeedDownloader,
    ) : ApplicationsRefreshStep, RemoteApplicationsAccess {

    override val refreshStepId = ApplicationsRefreshStepId.FEED

    /**
     * Initialised during construction, so the bundled feed is parsed synchronously when the object
     * is created, using the constructor parameters.
     */
    private val myRemoteFeed = MutableStateFlow(
        preloadFeedFromResources()
    )

    override val remoteFeed = myRemoteFeed.asStateFlow()

    /**
     * One permit, already acquired, so availablePermits is 0 and any acquire suspends until
     * updateRemoteFeed first releases it.
     */
    private val myFirstFeedLoadLock = Semaphore(1, 1)

    /**
     * Never throws: any failure is logged and an empty feed is returned instead. Patches,
     * enterprise hashes and usedFeeds are always empty here, so the first refresh takes the full
     * download path in downloadFeedData.
     */
    private fun preloadFeedFromResources(): RemoteFeed {
        val loadStart = TimeSource.Monotonic.markNow()
        Logger.debug { "Starting preloading bundled feed (${loadStart.elapsedNow().inWholeMilliseconds} ms from start)" }

        try {
            val feedParser = JsonFeedParser {
                capabilities = this@RemoteApplications.capabilities
                osFilter = feedParserOsFilter
                // Entries whose package type is Unknown are dropped during parsing.
                feedFilter = { feed -> feed.`package`.type != ApplicationPackageType.Unknown }
                locationMapper = feedParserLocationMapper(linkUpdater)
                feedMapper = feedParserFeedMapper(linkUpdater)
            }

            val resourcePath = feedLocationProvider.feedFromResources()
            // Fails with error() when the resource is missing; the outer catch turns that into the
            // empty fallback feed.
            val resource = RemoteApplications::class.java.getResourceAsStream(resourcePath)
                ?: error("Failed to load bundled feed: '$resourcePath' resource not found")

            // use closes the stream even when parsing throws; the rethrown Exception keeps the
            // cause and also ends in the outer catch.
            val parseFeedResult = resource.use {
                try {
                    feedParser.parse(it)
                } catch (e: Throwable) {
                    Logger.debug(e) { "Failed to parse JSON document. ${e.message}" }
                    throw Exception("Failed to parse JSON. ${e.message}", e)
                }
            }
            Logger.debug {
                "Parsed feed from $resourcePath: feed generation time: ${parseFeedResult.feedGenerationTime}, includes: ${parseFeedResult.includedFeeds.size}, items: ${parseFeedResult.feedItems.size}, services: ${parseFeedResult.services.size}, plugins: ${parseFeedResult.plugins.size}, patches: ${parseFeedResult.patches.size}"
            }
            Logger.debug { "Finished parsing bundled feed (${loadStart.elapsedNow().inWholeMilliseconds} ms from start)" }

            // Only providers that supply a filter for the preloaded feed take part.
            val feedFilters = feedFilterProviders.mapNotNull { provider -> provider.feedFilterForPreloadedFeed }

            var feedItemsFiltered = parseFeedResult.feedItems
            // Each filter narrows the output of the previous one, so an item survives only if
            // every filter's allowedTools matches its tool id and build. A filter with null
            // allowedTools removes every item. With no filters, all parsed items are kept.
            feedFilters.forEach { filter ->
                feedItemsFiltered = feedItemsFiltered.filter { applicationItem ->
                    filter.allowedTools?.matches(applicationItem.toolId, applicationItem.build)
                        ?: false
                }
            }

            val services = parseFeedResult.services
            val plugins = parseFeedResult.plugins
            val enterprisePluginHashes = parseFeedResult.poUrls

            // The source is FEED_FROM_TBE as soon as any one filter reports fromTbe.
            val hasFilterFromTbe = feedFilters.any { it.fromTbe }
            val remoteFeed = RemoteFeed(
                applications = feedItemsFiltered,
                patches = emptyList(),
                services = services,
                plugins = plugins,
                poUrls = enterprisePluginHashes,
                source = if (hasFilterFromTbe) FEED_FROM_TBE
                else FEED_NOT_FROM_TBE,
                enterprisePluginHashes = emptyMap(),
                usedFeeds = emptyList(),
                lastPerformedUpdate = null,
            )
            Logger.debug { "Finished preloading bundled feed (${loadStart.elapsedNow().inWholeMilliseconds} ms from start)" }

            return remoteFeed
        } catch (e: Throwable) {
            Logger.error(
                e,
                "Unable to load bundled feed (${loadStart.elapsedNow().inWholeMilliseconds} ms from start)"
            )
        }

        return RemoteFeed(
            applications = emptyList(),
            patches = emptyList(),
            services = emptyList(),
            plugins = emptyList(),
            poUrls = emptyMap(),
            source = FEED_NOT_FROM_TBE,
            enterprisePluginHashes = emptyMap(),
            usedFeeds = emptyList(),
            lastPerformedUpdate = null,
        )
    }

    /**
     * The refresh step's outcome is a Result rather than an exception.
     */
    override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> = try {
        withAppendedLogPrefix("Remote feed refresh") {
            updateRemoteFeed()
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    override suspend fun updateRemoteFeed() {
        Logger.debug("Started fetching applications feeds: remote")

        val (feedFilters, feeds, feedDownloaderResult) = downloadFeedData()

        // errorResult is reached when the download reports failure, or when items, patches and
        // services are all empty; plugins alone do not count as content.
        if (!feedDownloaderResult.success || (feedDownloaderResult.feedItems.isEmpty() &&
                    feedDownloaderResult.patchItems.isEmpty() && feedDownloaderResult.services.isEmpty())
        ) {
            Logger.warn("Feed update return an empty result, not updating current feed items")

            errorResult("Failed to download feed")
        }

        // Filter downloaded data per each filter
        val dataFiltered = feedFilters.fold(feedDownloaderResult) { dataFiltered, feedFilter ->
            feedFilterManager.filter(dataFiltered, feedFilter)
        }
        val feedItems = dataFiltered.feedItems
        val services = dataFiltered.services
        val plugins = dataFiltered.plugins
        val patches = dataFiltered.patchItems
        val enterprisePluginHashes = dataFiltered.enterprisePluginHashes
        val hasFilterFromTbe = feedFilters.any { it.fromTbe }
        Logger.info("Feed update finished (fromTbe=$hasFilterFromTbe), found: ${feedItems.size} items, ${patches.size} patches")

        // Replacing the value notifies collectors of remoteFeed. usedFeeds records the locations
        // so that the next downloadFeedData call can reuse them.
        myRemoteFeed.value = RemoteFeed(
            applications = feedItems,
            patches = patches,
            services = services,
            plugins = plugins,
            poUrls = dataFiltered.poUrls,
            source = if (hasFilterFromTbe) FEED_FROM_TBE else FEED_NOT_FROM_TBE,
            enterprisePluginHashes = enterprisePluginHashes,
            usedFeeds = feeds,
            lastPerformedUpdate = null,
        )

        // The permit is released only while none is free. The catch covers another update
        // releasing it between the check and release(), which throws when all permits are already
        // free.
        if (myFirstFeedLoadLock.availablePermits == 0) {
            // release first-feed-load lock only if feed has been downloaded
            try {
                myFirstFeedLoadLock.release()
            } catch (ignored: IllegalStateException) {
                // ignore if the lock has already been released
            }
        }
    }

    /**
     * Returns the filters in force, the feed locations they resolve to, and the download result
     * for those locations.
     */
    private suspend fun downloadFeedData(): Triple<List<FeedFilter>, List<FeedLocation>, ApplicationFeedDownloaderResult> {
        val previousFeeds = myRemoteFeed.value.usedFeeds
        // Re-use the most recently used feeds first, if there are any

        if (previousFeeds.isEmpty()) {
            // Locations are the flattened feeds of all filters that supply any; when nullIfEmpty
            // yields null, the provider's default feeds are used.
            val feedFilters: List<FeedFilter> = feedFilterProviders.mapNotNull { it.getFeedFilter() }
            val feedLocations: List<FeedLocation> = feedFilters.mapNotNull { it.feeds }
                .nullIfEmpty?.flatten() ?: feedLocationProvider.feeds()

            val feedDownloaderResult = applicationFeedDownloader.updateFeeds(feedLocations, true)
            return Triple(feedFilters, feedLocations, feedDownloaderResult)
        } else {
            Logger.debug { "Speculatively re-using ${previousFeeds.size} previous feed locations" }

            // The download of the previous locations runs concurrently with fetching the filters.
            // If either task fails, awaitAll rethrows and the scope cancels the other.
            return coroutineScope {
                val downloadDeferred = async { applicationFeedDownloader.downloadFeeds(previousFeeds, true) }
                val feedsDeferred = async {
                    val feedFilters: List<FeedFilter> = feedFilterProviders.mapNotNull { it.getFeedFilter() }
                    Pair(
                        feedFilters,
                        feedFilters.mapNotNull { it.feeds }
                            .nullIfEmpty?.flatten() ?: feedLocationProvider.feeds()
                    )
                }
                awaitAll(downloadDeferred, feedsDeferred)

                val feedDownloaderResultInitial = downloadDeferred.await()
                val (feedFilters: List<FeedFilter>, feedLocations) = feedsDeferred.await()
                // A set is used for the membership checks below.
                val feedLocationsActual = feedLocations.toSet()

                val feedDownloaderResultParseResultsAdditional = feedDownloaderResultInitial.parseResults.toMutableList()
                var feedDownloaderResultSuccess = feedDownloaderResultInitial.success
                // Check if previous feeds don't differ from actual ones
                val downloadedFeedLocations = feedDownloaderResultParseResultsAdditional.map { it.originalLocation }.toSet()
                // Locations that are now required but were neither downloaded nor in the previous
                // list. For example, previous {A, B} and current {B, C} gives [C].
                val additionalFeedLocations = feedLocationsActual.filter { !downloadedFeedLocations.contains(it) && !previousFeeds.contains(it) }
                if (additionalFeedLocations.isNotEmpty()) {
                    Logger.debug { "Must download feeds from additional locations: [${additionalFeedLocations.joinToString()}]" }
                    val feedDownloaderResultAdditional = applicationFeedDownloader.downloadFeeds(additionalFeedLocations, true)
                    // Overall success is true if either the first download or the additional one
                    // succeeded.
                    feedDownloaderResultSuccess = feedDownloaderResultSuccess || feedDownloaderResultAdditional.success
                    feedDownloaderResultAdditional.parseResults.forEach(feedDownloaderResultParseResultsAdditional::add)
                }

                // Create new feed downloader result setting valid success value and filtering out obsolete locations
                val feedDownloaderResultFiltered = ApplicationFeedDownloaderResult.create(
                    success = feedDownloaderResultSuccess,
                    parseFeedResults = feedDownloaderResultParseResultsAdditional.filter { feedLocationsActual.contains(it.originalLocation) }
                )
                Triple(feedFilters, feedLocations, feedDownloaderResultFiltered)
            }
        }
    }
}
