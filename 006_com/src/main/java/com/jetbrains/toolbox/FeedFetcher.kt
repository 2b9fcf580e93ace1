package com.jetbrains.toolbox

import c.a.Cv
import com.jetbrains.toolbox.auth.AuthRequest
import com.jetbrains.toolbox.auth.requestToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.toList
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * FeedFetcher downloads feeds, optionally with an authorization header,
 * and keeps the downloaded feeds with their ETags so that unchanged feeds
 * are not downloaded again.
 */
class FeedFetcher(
    private val httpClient: HttpFetcher,
    private val responseParser: SignatureVerifier,
    private val storage: AuthTokenRepository,
    private val settings: SettingsManager,
    private val progressDialog: ProgressReporter
) {
    companion object {
        private val strings: Array<String>

        // Decodes the string table from length-prefixed encoded chunks
        init {
            val table = arrayOfNulls<String>(38)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 4
            var position = -1
            var key = 29
            var lastPart = false
            while (true) {
                position++
                table[index++] = decryptString(key, decodeChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 16
                position = -1
                key = 104
                lastPart = true
            }
            strings = table as Array<String>
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 78
                    1 -> 18
                    2 -> 51
                    3 -> 72
                    4 -> 113
                    5 -> 105
                    else -> 110
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Map from feed URLs to their downloaded content with ETags
     * Allows conditional HTTP requests on later updates
     */
    private val feedCache = ConcurrentHashMap<String, FeedEntry>()

    /**
     * Loads all given feeds in parallel and combines their content.
     *
     * @param feeds List of feed locations to download
     * @param visibleProgress Whether the progress is shown as indeterminate instead of hidden
     * @return Combined FeedPayload of all downloaded feeds
     */
    suspend fun loadFeeds(feeds: List<FeedLocation>, visibleProgress: Boolean): FeedPayload {
        val session = HttpSession(settings)
        val progress = progressDialog.start(
            i18n.tr(strings[11]),
            if (visibleProgress) ProgressMode.INDETERMINATE else ProgressMode.HIDDEN
        )
        val status = FeedStatus()

        val payload = try {
            val feedEntries: List<FeedEntry> = createFeedFlow(progress, session, feeds, status).flowOn(Cv.c()).toList()

            // Keep all downloaded feeds for ETag support
            feedCache.putAll(feedEntries.associateBy { entry -> entry.url })

            // Combine the content of all feeds into a single payload
            FeedPayload(
                feedEntries.flatMap { entry -> entry.content.products },
                feedEntries.flatMap { entry -> entry.content.components },
                feedEntries.fold(Extras()) { r, feedEntry -> r.merge(feedEntry.content.extras) }
            )
        } catch (e: Throwable) {
            if (!status.reachable) {
                progress.fail(i18n.tr(strings[23]))
            }
            progress.finish()
            throw e
        }

        if (!status.reachable) {
            progress.fail(i18n.tr(strings[3]))
        }
        progress.finish()
        return payload
    }

    /**
     * Creates a flow downloading all feeds in parallel
     *
     * @param progress Progress task for tracking download progress
     * @param session The HTTP session to use for downloads
     * @param feeds List of feed locations to download
     * @param status The feed status
     * @return Flow of downloaded FeedEntry objects
     */
    private fun createFeedFlow(progress: ProgressTask, session: HttpSession, feeds: List<FeedLocation>, status: FeedStatus): Flow<FeedEntry> {
        return feeds.asFlow().flatMapMerge { feedLocation ->
            fetchFeedEntries(feedLocation, progress, session, status)
        }
    }

    /**
     * Fetches the entries of a single feed location, requesting an authorization
     * token first when the location requires one
     *
     * @param feedLocation Feed location to download
     * @param progress Progress task for tracking download progress
     * @param session The HTTP session to use for downloads
     * @param status The feed status
     * @return Flow of FeedEntry objects for the feed location
     */
    internal suspend fun fetchFeedEntries(feedLocation: FeedLocation, progress: ProgressTask, session: HttpSession, status: FeedStatus): Flow<FeedEntry> {
        val authorizationHeader = if (feedLocation.authRequest != null) {
            runCatching {
                feedLocation.authRequest.requestToken(session, storage, settings)?.header
            }.getOrNull() ?: run {
                Logger.info(strings[31] + feedLocation + strings[7])
                // No token could be obtained, so this feed is skipped
                return flowOf()
            }
        } else {
            null
        }

        return fetchFeedSource(feedLocation.url, authorizationHeader, progress, session, status)
    }

    /**
     * Creates a flow downloading a single feed URL with an optional authorization header
     *
     * @param url The feed URL
     * @param authorizationHeader Optional authorization header
     * @param progress Progress task for tracking download progress
     * @param session The HTTP session to use for downloads
     * @param status The feed status
     * @return Flow of the FeedEntry for the URL
     */
    internal suspend fun fetchFeedSource(url: String, authorizationHeader: String?, progress: ProgressTask, session: HttpSession, status: FeedStatus): Flow<FeedEntry> {
        return flow {
            val result = downloadFeed(url, authorizationHeader, progress, session, status)
            if (result != null) {
                emit(result.first)
            }
        }
    }

    /**
     * Emits the feeds for the given mode: the authorized feeds when a valid token
     * is available, otherwise the public feeds
     */
    internal suspend fun FlowCollector<FeedEntry>.fetchByMode(
        mode: String,
        session: HttpSession,
        progress: ProgressTask,
        status: FeedStatus
    ) {
        val authorizedUrl = strings[21]
        val authorizedSecondaryUrl = strings[25]
        val publicUrl = strings[35]
        val publicSecondaryUrl = strings[37]

        if (mode == strings[17] || mode == strings[30] || settings.snapshot().feedOptions().authorizedFeedsEnabled()) {
            val token = runCatching {
                AuthRequest.create().requestToken(session, storage, settings)
            }.getOrNull()

            if (token != null && token.isValid) {
                fetchFeedSource(authorizedUrl, token.header, progress, session, status).collect(this)
                if (!FeatureFlags.secondaryFeedsEnabled()) {
                    return
                }
                fetchFeedSource(authorizedSecondaryUrl, token.header, progress, session, status).collect(this)
                return
            }
            if (mode != strings[22]) {
                return
            }
        }

        if (mode != strings[10] && mode != strings[22]) {
            return
        }
        fetchFeedSource(publicUrl, null, progress, session, status).collect(this)
        if (!FeatureFlags.secondaryFeedsEnabled()) {
            return
        }
        fetchFeedSource(publicSecondaryUrl, null, progress, session, status).collect(this)
    }

    /**
     * Downloads a feed from a URL and parses it into a FeedEntry object
     * Uses the ETag of the previously downloaded feed to avoid re-downloading unchanged content
     *
     * @param url URL to download the feed from
     * @param authorizationHeader Optional authorization header
     * @param progress Progress task for tracking download progress
     * @param session The HTTP session to use for downloads
     * @param status The feed status
     * @return The FeedEntry with its Priority, or null if none is available
     */
    internal suspend fun downloadFeed(
        url: String,
        authorizationHeader: String?,
        progress: ProgressTask,
        session: HttpSession,
        status: FeedStatus
    ): Pair<FeedEntry, Priority>? {
        val feedEntry = feedCache[url]
        // ETag from previously downloaded feed for conditional request
        val etag = feedEntry?.etag

        Logger.info(strings[1] + url + (if (authorizationHeader != null) strings[9] else ""))

        // Download the feed, limited to 5 MB
        val (downloadResult, feedData) = try {
            session.download(url, etag, 5 * 1024 * 1024L, progress, authorizationHeader)
        } catch (e: Throwable) {
            DownloadError(e.message ?: "") to ByteArray(0)
        }

        return when (downloadResult) {
            is DownloadSuccess -> {
                Logger.a(strings[33] + url + strings[34] + etag)
                status.reachable = true
                feedEntry?.let { it to Priority.YES }
            }
            is DownloadError -> {
                Logger.b(strings[5] + url + strings[12] + downloadResult.message)
                feedEntry?.let { it to Priority.NO }
            }
            is Downloaded -> {
                status.reachable = true
                val newEtag = downloadResult.etag
                if (url.a(strings[0]) && newEtag == null) {
                    Logger.c(strings[29] + url + strings[19])
                    return feedEntry?.let { it to Priority.NO }
                }
                val etagValue = newEtag ?: ""
                Logger.a(strings[36] + url + strings[8] + etagValue)
                try {
                    val content = FeedParser(httpClient, responseParser).parse(url, feedData)
                    FeedEntry(url, etagValue, content) to Priority.YES
                } catch (e: Throwable) {
                    Logger.c(e, strings[15] + url + strings[13] + e.message)
                    null
                }
            }
            is Cancelled -> {
                Logger.b(strings[28] + url + strings[6])
                feedEntry?.let { it to Priority.NO }
            }
        }
    }
}
