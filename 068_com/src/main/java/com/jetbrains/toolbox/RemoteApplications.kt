/*
 * Keeps the current remote feed in a state flow that listeners can observe, filled either
 * synchronously from JSON feeds bundled as resources or by downloading and filtering the remote
 * feeds. A semaphore that starts with no free permits makes awaitFirstFeedUpdate suspend until the
 * first non-empty download has been published. Only updateRemoteFeed releases that semaphore, so
 * loading from resources does not end the wait. Log text comes from the companion's messages table
 * by index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedFilterManager
import com.jetbrains.toolbox.feed.FeedLocationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import org.tinylog.kotlin.Logger

/**
 * All access to data from remote here
 */
class RemoteApplications(
    private val feedFilter: FeedFilterManager,
    private val feedLocationProvider: FeedLocationProvider,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val applicationFeedDownloader: ApplicationFeedDownloader,
) : RemoteApplicationsAccess {
    /**
     * Starts with three empty lists, so collectors get a value before any load has finished.
     */
    private val myRemoteFeed = MutableStateFlow(RemoteFeed(emptyList(), emptyList(), emptyList()))
    override val remoteFeed = myRemoteFeed.asStateFlow()

    /**
     * One permit that is already taken, so availablePermits is 0 until updateRemoteFeed releases
     * it.
     */
    private val myFirstFeedLoadLock = Semaphore(1, 1)

    /**
     * Call this to preload the latest version right away from the resources.
     */
    fun preloadFeedFromResources() {
        // Guard value; its result is not used here
        ApplicationManagerImpl.flowGuard()

        Logger.debug(messages[13])

        try {
            val locations = feedLocationProvider.feedsFromResources()

            // A location whose resource is missing gives a null stream and is dropped by
            // mapNotNull; each stream found is closed by use after parsing.
            val allParsedJsons = locations.mapNotNull {
                val jsonInput = this::class.java.getResourceAsStream(it)
                jsonInput?.use { stream ->
                    applicationFeedJSONLoader.parse(it, stream)
                }
            }

            val allApps = allParsedJsons.flatMap { it.feedItems }
            val services = allParsedJsons.flatMap { it.services }

            // Resource feeds carry no patches, so the patch list is always empty here.
            myRemoteFeed.value = RemoteFeed(allApps, emptyList(), services)
        } catch (t: Throwable) {
            // Any failure is only logged, and the flow keeps its previous value.
            Logger.error(t, messages[7])
        }
    }

    /**
     * Download the latest version of feeds from the remote and update listeners.
     */
    override suspend fun updateRemoteFeed() {
        // Guard value; its result is not used here
        ApplicationManagerImpl.flowGuard()

        Logger.debug(messages[2])

        // Downloads the streams for the configured feed locations, and the filter turns them into
        // one combined set of items, patches and services.
        val streams = applicationFeedDownloader.updateFeeds(feedLocationProvider.feeds())
        val filteredFeed = feedFilter.filter(streams)

        val feedItems = filteredFeed.feedItems
        val services = filteredFeed.services
        val patchItems = filteredFeed.patchItems

        // When all three lists are empty, the method returns early: the published feed is not
        // replaced and the first-load lock stays closed.
        if (feedItems.isEmpty() && patchItems.isEmpty() && services.isEmpty()) {
            Logger.warn(messages[5])
            return errorResult(messages[4])
        }

        Logger.warn(messages[6] + feedItems.size + messages[8] + patchItems.size + messages[0])

        myRemoteFeed.value = RemoteFeed(feedItems, patchItems, services)

        // Releases only while no permit is free; the catch covers a concurrent call that released
        // first, because releasing past the single permit throws IllegalStateException.
        if (myFirstFeedLoadLock.availablePermits == 0) {
            try {
                myFirstFeedLoadLock.release()
            } catch (e: IllegalStateException) {
            }
        }
    }

    suspend fun awaitFirstFeedUpdate() {
        // Guard value; its result is not used here
        ApplicationManagerImpl.flowGuard()

        // Suspends until the first successful updateRemoteFeed has freed the permit.
        myFirstFeedLoadLock.acquire()

        try {
        } finally {
            // Gives the permit back straight away, so every later or concurrent caller also passes
            // once the first update is done.
            myFirstFeedLoadLock.release()
        }
    }

    companion object {
        /**
         * Built once when the companion is initialized, as 14 strings looked up by index.
         */
        private val messages = decode()

        /** Builds the table of encoded message strings used by this class. */
        private fun decode(): Array<String> {
            val decodedData = arrayOfNulls<String>(14)
            var count = 0
            var data = ""
            var dataLength = "".length
            var dLen = 8
            var pos = -1

            outer@ while (true) {
                var fVal = 72
                pos++
                var curString = data.substring(pos, pos + dLen)
                var secondPart = false
                while (true) {
                    decodedData[count++] = decodeString(fVal, toCharArrayXor(curString))
                    pos += dLen
                    if (secondPart) {
                        if (pos >= dataLength) {
                            break@outer
                        }
                        dLen = data[pos].code
                    } else {
                        if (pos < dataLength) {
                            dLen = data[pos].code
                            continue@outer
                        }
                        data = ""
                        dataLength = "".length
                        dLen = 47
                        pos = -1
                    }
                    fVal = 115
                    pos++
                    curString = data.substring(pos, pos + dLen)
                    secondPart = true
                }
            }

            @Suppress("UNCHECKED_CAST")
            return decodedData as Array<String>
        }

        /**
         * Only a one-character string is changed: its character is XORed with 0x30; longer strings
         * pass through unchanged.
         */
        private fun toCharArrayXor(curMes: String): CharArray {
            val tmpMes = curMes.toCharArray()
            if (tmpMes.size < 2) {
                tmpMes[0] = (tmpMes[0].code xor 0x30).toChar()
            }
            return tmpMes
        }

        private fun decodeString(fVal: Int, tmpData: CharArray): String {

            val size = tmpData.size
            for (i in 0 until size) {
                val c: Char = tmpData[i]
                // Each character is XORed with fVal XOR a key that repeats every seven positions;
                // for example, with fVal 72 at position 0 the mask is 72 xor 101 = 45.
                val b: Int = when (i % 7) {
                    0 -> 101
                    1 -> 5
                    2 -> 67
                    3 -> 76
                    4 -> 41
                    5 -> 10
                    else -> 48
                }
                val z = fVal xor b
                tmpData[i] = (c.code xor z).toChar()
            }

            // Interning makes equal results share one String instance.
            val res = String(tmpData).intern()
            return res
        }
    }
}
