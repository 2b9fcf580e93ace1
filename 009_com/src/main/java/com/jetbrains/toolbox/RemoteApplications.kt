/*
 * Publishes the current application feed as a state flow that starts from feeds bundled as
 * resources. Each updateRemoteFeed call downloads the configured feeds, filters them and replaces
 * the published value. A semaphore created with its single permit already taken is released after
 * the first such replacement.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedLocationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import org.tinylog.kotlin.Logger

class RemoteApplications(
    private val feedFilter: FeedFilterManager,
    private val feedLocationProvider: FeedLocationProvider,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val applicationFeedDownloader: FeedDownloader
) : RemoteApplicationsAccess {
    private val myRemoteFeed = MutableStateFlow(preloadFeedFromResources())
    override val remoteFeed: StateFlow<RemoteFeed> = myRemoteFeed.asStateFlow()

    /**
     * One permit, already acquired at creation, so availablePermits stays 0 until a feed update
     * releases it.
     */
    private val myFirstFeedLoadLock = Semaphore(1, 1)

    private fun preloadFeedFromResources(): RemoteFeed {
        Logger.debug("Preloading Release, Android Studio and Third-party feeds from resources")

        return try {
            // A missing resource yields null and is skipped; the resource path is passed to parse
            // along with its stream.
            val itemsFromResources = feedLocationProvider.feedsFromResources().mapNotNull {
                javaClass.getResourceAsStream(it)?.use { inputStream ->
                    applicationFeedJSONLoader.parse(it, inputStream)
                }
            }
            RemoteFeed(
                itemsFromResources.flatMap { it.feedItems },
                emptyList(),
                itemsFromResources.flatMap { it.services },
                itemsFromResources.flatMap { it.plugins },
                itemsFromResources.firstNotNullOfOrNull { it.poUrls } ?: emptyMap()
            )
        } catch (t: Throwable) {
            // Any failure while reading or parsing falls back to an empty feed, so construction
            // does not fail.
            Logger.error(t, "Unable to load built-in feed")
            RemoteFeed(emptyList(), emptyList(), emptyList(), emptyList(), emptyMap())
        }
    }

    override suspend fun updateRemoteFeed() {
        val feeds = applicationFeedDownloader.updateFeeds(feedLocationProvider.feeds())
        with(feedFilter.filter(feeds)) {
            // Plugins are not checked here, so a result holding only plugins still counts as
            // empty.
            if (feedItems.isEmpty() && patchItems.isEmpty() && services.isEmpty()) {
                Logger.warn("Feed update return en empty result, not updating current feed items")
                errorResult("Failed to download feed")
            }

            Logger.info("Feed update finished, found: ${feedItems.size} items, ${patchItems.size} patches")
            // poUrls come from the unfiltered download, while the other parts come from the
            // filtered result.
            myRemoteFeed.value = RemoteFeed(feedItems, patchItems, services, plugins, feeds.poUrls)

            // release the first-load lock once a feed is available
            if (myFirstFeedLoadLock.availablePermits == 0) {
                try {
                    // Another caller may release between the check and this call; the
                    // IllegalStateException for a surplus release is swallowed.
                    myFirstFeedLoadLock.release()
                } catch (e: IllegalStateException) { }
            }
        }
    }
}
