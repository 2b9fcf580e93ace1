/*
 * Loads several package feeds concurrently and combines them into one CatalogData. refresh opens a
 * progress task and collects fetchFeeds, which merges one cold flow per feed. Each flow resolves
 * an optional auth token in fetchFeed, then loadFeed downloads with the cached etag and either
 * parses new bytes or falls back to the bundle already in cache. Emitted bundles are written back
 * to the shared cache after every flow finishes, so later refreshes send their etags. One
 * ToggleState shared by all feeds records whether any download succeeded, and that decides whether
 * refresh reports a failure.
 */
package com.jetbrains.toolbox

import c.a.Cx
import com.jetbrains.toolbox.auth.AuthSource
import com.jetbrains.toolbox.auth.fetchToken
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
import kotlin.text.a

/**
 * httpClient and feedParser are only handed to FeedReader, while fileStore and settings feed token
 * lookup and the downloader.
 */
class FeedLoader(
    private val httpClient: CertificateVerifier,
    private val feedParser: FeedRequirements,
    private val fileStore: AuthTokenRepository,
    private val settings: SettingsManager,
    private val progressView: TaskManager,
) {
    /**
     * Keyed by feed URL, because loadFeed names bundles by URL. Entries are only added or replaced
     * in refresh, and read concurrently by loadFeed.
     */
    private val cache = ConcurrentHashMap<String, NamedBundle>()

    suspend fun refresh(feeds: List<NamedEntry2>, visibleProgress: Boolean): CatalogData {
        val downloader = HttpDownloader(settings)
        // With visibleProgress false the task still exists but stays hidden, so the failure and
        // hide calls below work the same either way.
        val progress = progressView.addTask(
            getI18n().tr(strings[17]),
            if (visibleProgress) ProgressMode.INDETERMINATE else ProgressMode.HIDDEN
        )
        // Starts disabled; loadFeed sets enabled on a Success or Cached result, and nothing here
        // resets it.
        val status = ToggleState()

        val catalog = try {
            // toList waits for all merged feed flows, so the cache is updated once with the
            // complete result.
            val bundles = fetchFeeds(progress, downloader, feeds, status).flowOn(Cx.c()).toList()
            cache.putAll(bundles.associateBy { it.name })
            CatalogData(
                packages = bundles.flatMap { it.bundle.messages },
                catalogEntries = bundles.flatMap { it.bundle.packages },
                messageBundle = bundles.fold(PropertyBag()) { current, next -> current.merge(next.bundle.config) }
            )
        } catch (t: Throwable) {
            // A thrown error is reported as a failure only if no feed had succeeded before it.
            if (!status.enabled) {
                progress.failure(getI18n().tr(strings[29]))
            }
            progress.hide()
            // The progress task is hidden before rethrowing, so the task does not stay open.
            throw t
        }
        // Also reached when every feed was skipped or failed, for example an empty feeds list.
        if (!status.enabled) {
            progress.failure(getI18n().tr(strings[26]))
        }
        progress.hide()
        return catalog
    }

    private fun fetchFeeds(
        progress: ProgressController,
        httpDownloader: HttpDownloader,
        feeds: List<NamedEntry2>,
        status: ToggleState,
    ): Flow<NamedBundle> {
        // flatMapMerge collects the per-feed flows concurrently, so one slow feed does not hold
        // back the others.
        return feeds.asFlow().flatMapMerge { feed ->
            fetchFeed(feed, progress, httpDownloader, status)
        }
    }

    private suspend fun fetchFeed(
        feedLocation: NamedEntry2,
        progress: ProgressController,
        httpDownloader: HttpDownloader,
        status: ToggleState,
    ): Flow<NamedBundle> {
        // Feeds without an auth source are fetched without an authorization header
        val authToken = if (feedLocation.source != null) {
            // A thrown error and a null token are treated alike: the feed is logged and skipped.
            runCatching {
                feedLocation.source.fetchToken(httpDownloader, fileStore, settings)?.value
            }.getOrNull() ?: run {
                Logger.info(strings[3] + feedLocation + strings[32])
                // An empty flow emits nothing and leaves status untouched, so a skipped feed never
                // counts as a success.
                return flowOf()
            }
        } else null

        return fetchFeedFlow(feedLocation.url, authToken, progress, httpDownloader, status)
    }

    private suspend fun fetchFeedFlow(
        url: String,
        authorizationHeader: String?,
        progress: ProgressController,
        downloader: HttpDownloader,
        status: ToggleState,
    ): Flow<NamedBundle> = flow {
        // Only the bundle is emitted; the Availability half is dropped, and a null result emits
        // nothing.
        loadFeed(url, authorizationHeader, progress, downloader, status)?.let { emit(it.first) }
    }

    /**
     * When mode matches strings[10] or strings[30], or the proxy is enabled, it first tries the
     * default auth token. A valid token fetches the authorized URLs: one, plus a second on macOS.
     * Without a valid token it falls through to the unauthenticated URLs only when mode equals
     * strings[33].
     */
    private suspend fun FlowCollector<NamedBundle>.emitFeeds(
        mode: String,
        session: HttpDownloader,
        progress: ProgressController,
        status: ToggleState,
    ) {
        val s = strings[27]
        val s2 = strings[9]
        val s3 = strings[22]
        val s4 = strings[31]
        val s5 = strings[10]
        val s6 = strings[30]
        if ((mode == s5 || mode == s6 || settings.settings.proxy.enabled)) {
            val token = runCatching {
                AuthSource.getDefault().fetchToken(
                    session,
                    fileStore,
                    settings
                )
            }.getOrNull()
            if (token != null && token.isValid) {
                fetchFeedFlow(s, token.value, progress, session, status).collect(this)
                if (!OperatingSystem.isMacOs()) return
                fetchFeedFlow(s2, token.value, progress, session, status).collect(this)
                return
            }
            if (mode != strings[33]) return
        }
        // Unauthenticated URLs are fetched only for mode strings[2] or strings[33].
        if (mode != strings[2] && mode != strings[33]) return
        fetchFeedFlow(s3, null, progress, session, status).collect(this)
        if (OperatingSystem.isMacOs()) {
            fetchFeedFlow(s4, null, progress, session, status).collect(this)
        }
    }

    private suspend fun loadFeed(
        url: String,
        authorizationHeader: String?,
        progress: ProgressController,
        downloader: HttpDownloader,
        status: ToggleState,
    ): Pair<NamedBundle, Availability>? {
        // The cached etag is passed to fetch; with no cached entry it is null.
        val existing = cache[url]
        val existingETag = existing?.etag
        val extra = authorizationHeader?.let { strings[35] } ?: ""
        Logger.info(strings[28] + url + extra)

        val result = runCatching {
            downloader.fetch(
                url,
                existingETag,
                5242880,
                progress,
                authorizationHeader
            )
        }.getOrElse {
            // Any exception becomes a Failed result with empty bytes, so the when below handles
            // every outcome.
            DownloadResult.Failed(it.message ?: "") to byteArrayOf()
        }
        val downloadResult = result.first
        val bytes = result.second
        return when (downloadResult) {
            is DownloadResult.Success -> {
                Logger.a(strings[0] + url + strings[12] + existingETag)
                status.enabled = true
                // Success reuses the cached bundle instead of parsing; with no cached entry it
                // yields null.
                existing?.let { it to Availability.YES }
            }

            is DownloadResult.Missing -> {
                Logger.b(strings[1] + url + strings[36])
                existing?.let { it to Availability.NO }
            }

            is DownloadResult.Cached -> {
                status.enabled = true
                val etag = downloadResult.label
                // If url.a(strings[15]) holds and the response has no etag, the bytes are not
                // parsed and the cached bundle is returned as unavailable.
                if (url.a(strings[15]) && etag == null) {
                    Logger.c(strings[23] + url + strings[13])
                    existing?.let { it to Availability.NO }
                } else {
                    // A missing etag is stored as an empty string.
                    val newETag = etag ?: ""
                    Logger.a(strings[19] + url + strings[25] + newETag)
                    kotlin.runCatching {
                        NamedBundle(
                            name = url,
                            etag = newETag,
                            bundle = FeedReader(httpClient, feedParser).parse(url, bytes)
                        ) to Availability.YES
                    }.getOrElse {
                        // A parse error returns null even when a cached bundle exists, so that
                        // feed is left out of this refresh.
                        Logger.c(it, strings[14] + url + strings[6] + it.message)
                        null
                    }
                }
            }

            is DownloadResult.Failed -> {
                Logger.b(
                    strings[21] + url + strings[16] + downloadResult.message
                )
                // Missing and Failed both keep the old bundle, marked NO, and do not set status.
                existing?.let { it to Availability.NO }
            }
        }
    }

    companion object {
        /**
         * Built once when the companion is initialized and shared by all instances.
         */
        private val strings: Array<String> = unpackStrings()

        // Each block holds length-prefixed entries; the length of a block's first entry is stored separately.
        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(38)
            var count = 0
            val blocks = arrayOf("", "")
            val firstLengths = intArrayOf(22, 14)
            val keys = intArrayOf(103, 105)
            for (block in blocks.indices) {
                val packed = blocks[block]
                var length = firstLengths[block]
                var pos = 0
                while (true) {
                    // Each entry is cut out of its block, then prepare and decode run on its
                    // characters with that block's key.
                    result[count++] = decode(keys[block], prepare(packed.substring(pos, pos + length)))
                    pos += length
                    if (pos >= packed.length) break
                    // After the first entry, the character at pos holds the next entry's length
                    // and is skipped.
                    length = packed[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Entries of a single character get an extra XOR with 0x6c before decode.
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 20
                    1 -> 28
                    2 -> 11
                    3 -> 100
                    4 -> 93
                    5 -> 116
                    else -> 108
                }
                // The mask repeats every 7 characters; for key 103 at index 0, the character is
                // XORed with 103 xor 20 = 115.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern makes equal results share one String instance.
            return String(chars).intern()
        }
    }
}
