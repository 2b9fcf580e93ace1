/*
 * Downloads the requested feed locations under one mutex and reuses cached descriptors that are
 * still within their TTL. It then walks included and internal feeds to map each downloaded
 * location back to the requested feed that reached it. Each kept download becomes a ParsedFeed
 * under that root. Its descriptors are merged into a per-location holder, and the holders replace
 * the cache only when the session succeeds or suppresses its error.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.StorageManager
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import org.tinylog.kotlin.Logger

/** Downloads the requested feeds under a lock and keeps their cached data between updates. */
class ApplicationFeedDownloader(
    private val internalFeedProvider: InternalFeedProvider,
    private val downloadManager: DownloadManager,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val storageManager: StorageManager,
    private val clock: Clock,
) : FeedDownloader {

    private val updateFeedMutex = Mutex()
    /**
     * Cache left by the last successful update; it is read and replaced only inside the mutex.
     */
    private val prevFeedDataRef = AtomicReference<Map<FeedLocation, FeedHolder>>(noCachedFeedData)

    override suspend fun updateFeeds(feeds: Iterable<FeedLocation>, speculative: Boolean): ApplicationFeedDownloaderResult {
        val updateResult = downloadFeeds(feeds, speculative)
        return ApplicationFeedDownloaderResult.create(updateResult.success, updateResult.parseResults)
    }

    /**
     * The mutex keeps overlapping updates from interleaving their cache read and cache write.
     */
    override suspend fun downloadFeeds(feeds: Iterable<FeedLocation>, speculative: Boolean): UpdateFeedResult =
        updateFeedMutex.withLock {
            Logger.debug(Throwable(), "Update feeds under lock, ${feeds.joinToString()}")

            val now = clock.now()
            // Keep only cached descriptors that are still within their TTL.
            val prevFeedData = prevFeedDataRef.get().mapValues { (_, feedHolder) ->
                feedHolder.recreate(feedHolder.feed) { it.cachedAt + cacheValueTTL >= now }
            }

            val localFeedStatus = FeedDownloadStatus()
            // Maps each reachable location to the requested feed that first reached it; downloaded
            // locations missing here are left out of the result.
            val relevantFeeds = HashMap<FeedLocation, FeedLocation>()
            // Retrieve all chains and resources only for requested feeds.
            val concurrentDownloadSession = ConcurrentDownloadSession(
                prevFeedData,
                feeds,
                Context(downloadManager.createSession(), localFeedStatus),
                storageManager,
                applicationFeedJSONLoader,
                internalFeedProvider,
                clock,
            )
            concurrentDownloadSession.process(speculative)

            val result = ArrayList<ParsedFeed>()
            val feedData = hashMapOf<FeedLocation, FeedHolder>()

            for (feedLocation in feeds) {
                visitFeed(concurrentDownloadSession, relevantFeeds, feedLocation)
            }

            for ((feedLocation, downloadedFeed) in concurrentDownloadSession.result) {
                // For example, if requested feed A includes B, B maps to A, so B's items are
                // reported under A.
                val originalFeedLocation = relevantFeeds[feedLocation] ?: continue
                result.add(ParsedFeed(originalFeedLocation, downloadedFeed.cachedAt, downloadedFeed.eTag, downloadedFeed.items))
                val eTag = downloadedFeed.eTag
                if (eTag == null) {
                    // Without an ETag no descriptor is added, and this location's older
                    // descriptors are not carried over.
                    feedData[feedLocation] = FeedHolder(downloadedFeed, 4)
                } else {
                    val feedDescriptor = FeedDescriptor(
                        downloadedFeed.cachedAt,
                        downloadedFeed.items.feedGenerationTime.parseInstantSafe(),
                        eTag,
                    )
                    val localFeedData = prevFeedData[feedLocation]
                    if (localFeedData != null) {
                        // Older descriptors with the same ETag are dropped before the new one is
                        // added, so each ETag keeps only its latest descriptor.
                        feedData[feedLocation] = localFeedData
                            .recreate(downloadedFeed) { it.eTag != eTag }
                            .also { it.add(feedDescriptor) }
                    } else {
                        feedData[feedLocation] = FeedHolder(downloadedFeed, 4).also { it.add(feedDescriptor) }
                    }
                }
            }

            val success = localFeedStatus.successful || localFeedStatus.suppressError
            // On failure the previous cache is kept, but the partial result is still returned.
            if (success) {
                prevFeedDataRef.set(feedData)
            }
            UpdateFeedResult(success, result)
        }

    private fun visitFeed(
        concurrentDownloadSession: ConcurrentDownloadSession,
        relevantFeeds: HashMap<FeedLocation, FeedLocation>,
        feedLocation: FeedLocation,
        originalFeedLocation: FeedLocation = feedLocation,
    ) {
        // This check stops include cycles and keeps the first root that reaches a location, so
        // later roots do not overwrite it.
        if (!relevantFeeds.containsKey(feedLocation)) {
            relevantFeeds[feedLocation] = originalFeedLocation

            val feed = concurrentDownloadSession.result[feedLocation]
            if (feed != null) for (includedFeedLocation in feed.items.includedFeeds) {
                visitFeed(concurrentDownloadSession, relevantFeeds, includedFeedLocation, originalFeedLocation)
            }

            // If the use_jb_cdn property is present at all, whatever its value, every internal
            // feed location is added under the same root.
            if (feed != null && feed.items.properties["use_jb_cdn"] != null) {
                for (internalFeedLocation in internalFeedProvider.getInternalFeedLocations()) {
                    visitFeed(concurrentDownloadSession, relevantFeeds, internalFeedLocation, originalFeedLocation)
                }
            }
        }
    }
}
