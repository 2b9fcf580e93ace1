/*
 * Downloads a list of feed locations concurrently, parses each response and merges the results
 * into one ServiceBundle, keeping the last parsed ItemEntry per URL in a shared cache. loadFeeds
 * opens one HttpDownloader session and a progress task, then fetchFeeds fans out through
 * resolveFeed, which gets an optional authorization header, and fetchFeedAsync, which wraps
 * downloadFeed in a flow. downloadFeed sends the cached entry's payload as the ETag and maps the
 * download state to a cached or freshly parsed entry, raising the shared Flag when a Disabled or
 * ProxyDetails state arrives. syncFeeds chooses between authorized and public feed URLs by mode
 * and settings. Log and message texts come from a table the companion object builds once.
 */
package com.jetbrains.toolbox

import c.a.Cv
import com.jetbrains.toolbox.auth.AuthToken
import com.jetbrains.toolbox.auth.authorize
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.toList
import org.tinylog.kotlin.Logger

/**
 * Loads feeds over HTTP, parses them and keeps the last loaded entry per URL.
 */
class FeedLoader(
    private val httpClient: CertificateVerifier,
    private val feedParser: CapabilityFilter,
    private val storage: AccountManager,
    private val settings: SettingsManager,
    private val progressTracker: RefreshManager,
) {
    /**
     * Keyed by feed URL. downloadFeed reads it for the ETag and as a fallback; loadFeeds writes it
     * only after every feed has finished. It is a concurrent map because flatMapMerge runs
     * downloads in parallel.
     */
    private val cache = ConcurrentHashMap<String, ItemEntry>()

    /**
     * Load multiple feeds, optionally showing progress in the progress tracker.
     * Returns aggregated feed data from all sources.
     */
    suspend fun loadFeeds(
        feeds: List<NamedPayload>,
        visibleProgress: Boolean
    ): ServiceBundle {
        val session = HttpDownloader(settings)
        // A progress task is created even when hidden, so the setMessage and finish calls below
        // work in both modes.
        val mode = if (visibleProgress) ProgressMode.INDETERMINATE else ProgressMode.HIDDEN
        val progress = progressTracker.addTaskNamed(
            i18n.tr(strings[19]),
            mode
        )
        // Stays false unless downloadFeed gets a Disabled or ProxyDetails state; while it is
        // false, a message is set on the progress task before it finishes.
        val status = Flag()

        val merged = try {
            // toList waits for every feed flow, so the cache update and the merge see the complete
            // result set, and an exception from any feed reaches the catch below.
            val results = fetchFeeds(progress, session, feeds, status).flowOn(Cv.c()).toList()
            // Results arrive in completion order, so when a URL appears twice the entry that
            // finished last wins.
            cache.putAll(results.map { it.url to it })

            val mergedItems = results.flatMap { it.feed.items }
            val mergedDefinitions = results.flatMap { it.feed.definitions }
            // Settings are folded left to right from an empty map, e.g. results A then B give
            // ParamMap().merge(A).merge(B).
            var mergedSettings = ParamMap()
            for (result in results) {
                mergedSettings = mergedSettings.merge(result.feed.settings)
            }

            ServiceBundle(
                mergedItems,
                mergedDefinitions,
                mergedSettings
            )
        } catch (error: Throwable) {
            // On failure the task is still finished before the error is rethrown, so no progress
            // entry is left open.
            if (!status.get()) {
                progress.setMessage(i18n.tr(strings[28]))
            }
            progress.finish()
            throw error
        }

        if (!status.get()) {
            val message = i18n.tr(strings[26])
            progress.setMessage(message)
        }
        progress.finish()

        return merged
    }

    /** Fetch feed data concurrently for each feed location in the list. */
    private fun fetchFeeds(
        progress: ProgressController,
        session: HttpDownloader,
        feeds: List<NamedPayload>,
        status: Flag
    ): Flow<ItemEntry> {
        // Each location is resolved in its own concurrently collected flow; a location that yields
        // nothing just adds no element.
        return feeds.asFlow().flatMapMerge { feedLocation ->
            resolveFeed(feedLocation, progress, session, status)
        }
    }

    /**
     * Resolve the authorization header of a feed location and load the feed.
     * A feed that needs authorization but gets no header yields nothing.
     */
    internal suspend fun resolveFeed(
        feedLocation: NamedPayload,
        progress: ProgressController,
        session: HttpDownloader,
        status: Flag
    ): Flow<ItemEntry> {
        val feedToken = feedLocation.token
        // A location without a token is downloaded without an Authorization header.
        val authorizationHeader = if (feedToken == null) {
            null
        } else {
            // An exception and a null header are treated the same: the location is logged and
            // skipped with an empty flow, and the other feeds continue.
            runCatching {
                feedToken.authorize(session, storage, settings)?.header
            }.getOrNull() ?: run {
                Logger.info("${strings[27]}$feedLocation${strings[6]}")
                return flowOf()
            }
        }

        return fetchFeedAsync(feedLocation.url, authorizationHeader, progress, session, status)
    }

    /** Download a feed URL, parse its payload, and wrap the result as a flow. */
    internal suspend fun fetchFeedAsync(
        url: String,
        authorizationHeader: String?,
        progress: ProgressController,
        session: HttpDownloader,
        status: Flag
    ): Flow<ItemEntry> = flow {
        // A null result from downloadFeed emits nothing; the FeedItemStatus is dropped here.
        downloadFeed(url, authorizationHeader, progress, session, status)?.let { emit(it.first) }
    }

    /**
     * Emit the authorized feeds when the mode or the settings ask for them and authorization
     * succeeds; otherwise emit the public feeds for the modes that allow them.
     */
    internal suspend fun FlowCollector<ItemEntry>.syncFeeds(
        mode: String,
        session: HttpDownloader,
        progress: ProgressController,
        status: Flag
    ) {
        val authorizedUrl = strings[34]
        val authorizedSecondaryUrl = strings[30]
        val publicUrl = strings[7]
        val publicSecondaryUrl = strings[29]

        // The authorized branch runs for two specific modes, or for any mode when the token
        // setting is enabled.
        if (mode == strings[4] || mode == strings[11] || settings.getSnapshot().getToken().isEnabled()) {
            val tokenAuthResult = runCatching {
                AuthToken.getDefault().authorize(session, storage, settings)
            }.getOrNull()

            // A failed or invalid authorization ends the collection unless the mode is
            // strings[15], which also passes the public check below.
            if (tokenAuthResult == null || !tokenAuthResult.isValid) {
                // Without authorization only this mode falls back to the public feeds
                if (mode != strings[15]) return
            } else {
                emitAll(fetchFeedAsync(authorizedUrl, tokenAuthResult.header, progress, session, status))
                // The secondary feed is fetched only when that setting is on; the return after the
                // authorized feeds keeps the public feeds from also being emitted.
                if (!Settings.secondaryFeeds.isEnabled()) return
                emitAll(fetchFeedAsync(authorizedSecondaryUrl, tokenAuthResult.header, progress, session, status))
                return
            }
        }

        // Only two modes receive the public feeds; every other mode emits nothing here.
        if (mode != strings[18] && mode != strings[15]) return

        emitAll(fetchFeedAsync(publicUrl, null, progress, session, status))
        if (!Settings.secondaryFeeds.isEnabled()) return
        emitAll(fetchFeedAsync(publicSecondaryUrl, null, progress, session, status))
    }

    /**
     * Download and parse a feed URL, sending the ETag of the cached entry.
     * Returns the entry together with its status, or null when there is no entry to use.
     */
    internal suspend fun downloadFeed(
        url: String,
        authorizationHeader: String?,
        progress: ProgressController,
        session: HttpDownloader,
        status: Flag
    ): Pair<ItemEntry, FeedItemStatus>? {
        // The cached entry serves both as the source of the conditional ETag and as the fallback
        // result when no new payload is used.
        val cachedFeed = cache[url]
        val currentEtag = cachedFeed?.payload

        Logger.info("${strings[22]}$url${if (authorizationHeader != null) strings[21] else ""}")

        val response = try {
            // Any exception from download becomes a FailureDetails with an empty body, so it goes
            // through the same failure branch as a reported error.
            session.download(url, currentEtag, 5242880L, progress, authorizationHeader)
        } catch (error: Throwable) {
            FailureDetails(error.message ?: "") to ByteArray(0)
        }

        val state = response.first
        val responseData = response.second

        // NotConfigured and FailureDetails return the cached entry marked NO, Disabled returns it
        // marked YES, and ProxyDetails parses the new body; with no cached entry the first three
        // give null.
        return when (state) {
            is NotConfigured -> {
                Logger.b("${strings[9]}$url${strings[20]}")
                cachedFeed?.to(FeedItemStatus.NO)
            }
            is Disabled -> {
                Logger.a("${strings[2]}$url${strings[16]}$currentEtag")
                status.set(true)
                cachedFeed?.to(FeedItemStatus.YES)
            }
            is ProxyDetails -> {
                status.set(true)
                val etag = state.etag

                // A URL matching this pattern is not used without an ETag
                if (url.a(strings[23]) && etag == null) {
                    Logger.c("${strings[10]}$url${strings[14]}")
                    cachedFeed?.to(FeedItemStatus.NO)
                } else {
                    Logger.a("${strings[12]}$url${strings[17]}${etag ?: ""}")
                    try {
                        // A parse failure returns null rather than the cached entry, so this feed
                        // adds nothing to the current load. A missing ETag is stored as an empty
                        // string.
                        val payload = FeedReader(httpClient, feedParser).read(url, responseData)
                        ItemEntry(url, etag ?: "", payload) to FeedItemStatus.YES
                    } catch (error: Throwable) {
                        Logger.c(
                            error,
                            "${strings[5]}$url${strings[8]}${error.message}"
                        )
                        null
                    }
                }
            }
            is FailureDetails -> {
                Logger.b("${strings[32]}$url${strings[36]}${state.message}")
                cachedFeed?.to(FeedItemStatus.NO)
            }
        }
    }

    companion object {
        /**
         * Built once when the companion object is initialized and indexed by position everywhere
         * else.
         */
        private val strings = decrypt()

        /**
         * Fills 38 slots in order from two encoded blocks. Each chunk's length comes from the
         * character right after the previous chunk, and each character is XORed with the block key
         * combined with a seven-value cycle chosen by its position.
         */
        private fun decrypt(): Array<String> {
            val decoded = arrayOfNulls<String>(38)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 47
            var index = -1
            var key = 7
            var secondPart = false

            while (true) {
                index++
                val chars = data.substring(index, index + chunkLength).toCharArray()
                // A single-character chunk gets an extra XOR before the per-position pass.
                if (chars.size < 2)
                    chars[0] = (chars[0].code xor 0x59).toChar()

                // Decrypt string
                for (position in chars.indices) {
                    val keyChar = when (position % 7) {
                        0 -> 43
                        1 -> 80
                        2 -> 34
                        3 -> 59
                        4 -> 102
                        5 -> 93
                        else -> 89
                    }
                    chars[position] = (chars[position].code xor (key xor keyChar)).toChar()
                }

                // Store the decrypted string
                decoded[count++] = String(chars).intern()
                // This skips past the chunk so that index points at the length character of the
                // next chunk.
                index += chunkLength
                if (index < dataLength) {
                    chunkLength = data[index].code
                    continue
                }
                // The loop ends after the second block; the first time through, it switches to
                // that block's data, key and starting length.
                if (secondPart) break

                // Continue with the second block, which uses another key
                data = ""
                dataLength = data.length
                chunkLength = 2
                index = -1
                key = 88
                secondPart = true
            }

            // The cast assumes every slot was filled.
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }
    }
}
