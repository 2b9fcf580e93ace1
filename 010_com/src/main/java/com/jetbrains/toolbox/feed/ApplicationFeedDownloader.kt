/*
 * Downloads a set of feed locations concurrently, parses each into a FeedV1Json and merges every
 * feed's items into one result. updateFeeds holds one mutex for the whole run, creates a download
 * session and a shared FeedDownloadStatus, then fans out through loadFeeds and updateFeed.
 * updateFeed authenticates when the location has an authenticator, fetches through loadFeed,
 * recursively follows included feeds and, when a feed sets use_jb_cdn, adds the secure feeds for
 * an internal account. loadFeed runs each HTTP fetch and parse under a second mutex with a
 * two-minute timeout and returns null on any failure, so a broken feed only drops its own items.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import okhttp3.Request
import org.tinylog.kotlin.Logger

/**
 * Downloads the feed, processes it and returns the result
 */
class ApplicationFeedDownloader(
    private val accountManager: AccountManager,
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val storageManager: StorageManager,
) : FeedDownloader {
    /*
    updateFeedMutex and loadFeedMutex are different Mutexes
    two different mutexes, because this guard two independent queues
    for updating whole feed (we want only one update at time)
    and for loading single feed from one source
     */
    private val updateFeedMutex = Mutex()
    /**
     * Held for each single fetch in loadFeed, so the concurrent flows started by flatMapMerge
     * still download one feed at a time; includes are followed only after loadFeed has returned
     * and released it, which matters because Mutex is not reentrant.
     */
    private val loadFeedMutex = Mutex()

    /**
     * Downloads and parses the given feeds and merges their items into one result
     * The only public method in downloader.
     */
    override suspend fun updateFeeds(feeds: Iterable<FeedLocation>): ApplicationFeedDownloaderResult =
        updateFeedMutex.withLock {
            // One session per update run: its httpClient serves every request, and it is the
            // coroutine context for authentication and token calls.
            val session = downloadManager.createSession()
            // Shared by every concurrent flow of this run; loadFeed writes its flags and the
            // result below reads them.
            val status = FeedDownloadStatus()
            val context = Context(session, status)

            // Loading phase - fetching all feeds from sources

            val feedItems = loadFeeds(feeds, context).toList()

            // Collecting phase - gathering the items of all parsed feeds

            val allParsedFeedItems = feedItems.flatMap { it.items.feedItems }
            // Items are concatenated as they are, so an entry present in two feeds appears twice.
            val allParsedServices = feedItems.flatMap { it.items.services }
            val allParsedPlugins = feedItems.flatMap { it.items.plugins }
            val allParsedPatches = feedItems.flatMap { it.items.patches }

            // Processing phase - organizing into maps

            val poUrlsMap = feedItems.fold(emptyMap<String, String?>()) { acc, element ->
                acc + element.items.poUrls
            }

            // success is true if at least one feed parsed or a proxy authentication error was
            // seen, so a run where every feed fails on proxy authentication still reports success.
            val result = ApplicationFeedDownloaderResult(
                feedItems = allParsedFeedItems,
                services = allParsedServices,
                plugins = allParsedPlugins,
                patches = allParsedPatches,
                poFileUrls = poUrlsMap,
                success = status.successful || status.suppressError,
            )
            result
        }

    /**
     * Each location becomes its own flow, and flatMapMerge collects up to its default concurrency
     * of them at once, interleaving their emissions.
     */
    private fun loadFeeds(feeds: Iterable<FeedLocation>, context: Context): Flow<ParsedFeed> =
        feeds.asFlow().flatMapMerge { feed -> updateFeed(feed, context) }

    /**
     * when there is no authenticator defined, call for related updateFeed overload
     * that does not authenticate; otherwise the feed is skipped if authentication fails
     */
    internal suspend fun updateFeed(feedLocation: FeedLocation, context: Context): Flow<ParsedFeed> {
        val authenticator = feedLocation.authenticator
        return if (authenticator == null) {
            updateFeed(feedLocation, null, context)
        } else {
            // The authenticator runs in the session's context. Any exception is turned into a
            // missing token, so that feed is skipped instead of failing the whole update.
            val accessToken = try {
                withContext(context.session) {
                    authenticateFunction(authenticator, this@ApplicationFeedDownloader)
                }
            } catch (e: Exception) {
                // Rethrows if this coroutine was cancelled, so a cancellation is not silently
                // turned into a skipped feed.
                coroutineContext.ensureActive()
                null
            }

            if (accessToken == null) {
                Logger.info("Updating feed ${feedLocation} - SKIPPED. Auth is required")
                // An empty flow contributes nothing to loadFeeds, which leaves the other feeds
                // unaffected.
                flowOf()
            } else {
                updateFeed(feedLocation, accessToken, context)
            }
        }
    }


    /**
     * Loads feed and follows all the includes
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun updateFeed(url: FeedLocation, authorizationHeader: String?, context: Context): Flow<ParsedFeed> =
        flow {
            // A null from loadFeed ends this flow without emitting, so the feed and its includes
            // are left out.
            val feed = loadFeed(url, authorizationHeader, context) ?: return@flow // exit if failed to load
            val parsedFeed = feed.first
            val processIncludes = feed.second

            // Every non-null result from loadFeed carries YES, so in practice this branch runs for
            // each loaded feed.
            if (processIncludes == ProcessIncludes.YES) {
                // process included feeds
                emitAll(
                    parsedFeed.items.includedFeeds
                        .asFlow()
                        .flatMapMerge { updateFeed(it, context) }
                )
                // Only the presence of the key matters; any value, even an empty one, triggers the
                // internal feeds.
                val useJbCdn = parsedFeed.items.properties["use_jb_cdn"]
                if (useJbCdn != null) {
                    processInternalFeed(this, context)
                }
            }
            // The parent is emitted only after all its included and internal feeds have been
            // emitted.
            emit(parsedFeed)
        }

    private suspend fun processInternalFeed(
        collector: FlowCollector<ParsedFeed>,
        context: Context
    ) {
        /**
         * Download the secure feed (and, on Apple Silicon Macs, the ARM nightly feed)
         * with the token of an internal JetBrains Account
         */
        val settings = settingsManager.settings.value
        // The internal useStaging setting picks the host, and both secure URLs below are built on
        // it.
        val toolboxFeedHost = if (settings.internal.useStaging) "staging.updates.example" else "feed.updates.example"
        val secureFeedLink = FeedLocation(
            "https://secure.$toolboxFeedHost/feeds/v1/secure-feed.feed.xz.signed",
            authenticator = AuthenticatorDefaults.JBA
        )

        val secureFeedArmLink = FeedLocation(
            "https://secure.$toolboxFeedHost/feeds/v1/nightly-arm.feed.xz.signed",
            authenticator = AuthenticatorDefaults.JBA
        )

        // internal feeds are only supported for internal JBA accounts
        val jbAccount: JetBrainsAccount? = accountManager.jba.activeAccount.value?.takeIf { it.isInternal() }

        // Without an active account, or with one that is not internal, no secure feed is added.
        if (jbAccount == null) {
            return
        }

        // getToken is wrapped in a Result inside the session context. Cancellation is rethrown so
        // it aborts the update rather than being logged as a token failure.
        val tokenResult: Result<JetBrainsAccountSecureToken> = withContext(context.session) {
            try {
                Result.success(accountManager.jba.getToken(jbAccount.id))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
        // Null whenever getToken threw; the cause is logged below.
        val token = tokenResult.getOrNull()

        if (token == null) {
            tokenResult.exceptionOrNull()?.let { tokenException ->
                Logger.warn(tokenException) { "Failed to get JBA token to list secure feed. ${tokenException.message}" }
            }
            token?.let {
                Logger.info { "Failed to get JBA token to list secure feed." }
            }
            return
        }

        // The token header is passed straight to the loading overload, so the authenticator set on
        // this location is not run here. Feeds included by it still go through the authenticating
        // updateFeed.
        collector.emitAll(updateFeed(secureFeedLink, token.authorizationHeader, context))

        // The ARM nightly feed is added only on ARM Macs, after the secure feed has been fully
        // emitted.
        if (OS.isMacArm()) {
            collector.emitAll(updateFeed(secureFeedArmLink, token.authorizationHeader, context))
        }
    }

    /**
     * Loads and parses this feed
     * returns `null` if feed could not be downloaded or was not parsed successfully
     */
    private suspend fun loadFeed(
        feedLocation: FeedLocation,
        authorizationHeader: String?,
        context: Context
    ): Pair<ParsedFeed, ProcessIncludes>? =
        loadFeedMutex.withLock {
            Logger.info("Updating feed ${feedLocation.url}")

            // The two minutes cover the request and the parse, but not the wait for loadFeedMutex.
            // A timeout yields null, just like any other failure.
            val result: Pair<ParsedFeed, ProcessIncludes>? = withTimeoutOrNull(2.toDuration(DurationUnit.MINUTES)) {
                val request = Request.Builder()
                    .url(feedLocation.url)
                    .header("User-Agent", Build.userAgent)
                    .apply {
                        // The Authorization header is sent only when a token was obtained.
                        authorizationHeader?.let { header("Authorization", it) }
                    }
                    .build()

                val response = try {
                    context.session.httpClient.newCall(request).await()
                } catch (exception: CancellationException) {
                    // This also rethrows the timeout's own cancellation, which lets
                    // withTimeoutOrNull turn it into null.
                    throw exception
                } catch (exception: IOException) {
                    val message = when (exception) {
                        is ConnectException -> "Connection to ${request.url} failed: ${exception.message}"
                        is UnknownHostException -> "Host ${request.url} not found: ${exception.message}"
                        is SocketTimeoutException -> "Connection to ${request.url} timed out: ${exception.message}"
                        else -> exception.message ?: "Unknown IO error $this"
                    }

                    Logger.warn("Unable to download feed from ${feedLocation.url}: $message")

                    // An exact message match marks the run so that updateFeeds reports success
                    // despite this failure.
                    if (exception.message == "Failed to authenticate with proxy") {
                        context.status.suppressError = true
                    }
                    return@withTimeoutOrNull null
                } catch (exception: Throwable) {
                    // Any other error is logged with its stack trace and the feed is dropped.
                    Logger.warn(exception, "Unable to download feed from ${feedLocation.url}: ${exception.message}")
                    return@withTimeoutOrNull null
                }

                response.use {
                    if (!it.isSuccessful) {
                        // A 403 on a location flagged to skip when unauthorized stores now plus
                        // one day in epoch milliseconds: 1,000 becomes 86,401,000.
                        if (response.code == 403 && feedLocation.shouldSkipUpdateWhenUnauthorized) {
                            storageManager.storage.update {
                                it.copy(
                                    skipFeedUpdateUntil =
                                        (Clock.System.now()
                                            .plus(1.toDuration(DurationUnit.DAYS)))
                                            .toEpochMilliseconds()
                                )
                            }
                        }

                        Logger.warn("Unable to download feed from ${feedLocation.url}: ${response.message}")
                        return@withTimeoutOrNull null
                    }

                    try {
                        // A response without a body yields null and leaves the status unchanged.
                        val byteStream = response.body?.byteStream()
                        if (byteStream != null) {
                            byteStream.use { inputStream ->
                                val rawFeed = applicationFeedJSONLoader.parse(feedLocation.url, inputStream)
                                // Set only after parse returns, so a single parsed feed is enough
                                // to mark the whole run successful.
                                context.status.successful = true
                                ParsedFeed(feedLocation.url, rawFeed) to ProcessIncludes.YES
                            }
                        } else {
                            return@withTimeoutOrNull null
                        }
                    } catch (throwable: Throwable) {
                        // Parse errors drop only this feed; the status flag stays false unless
                        // another feed succeeded.
                        Logger.warn(throwable, "Unable to parse feed from '${feedLocation.url}': ${throwable.message}")
                        return@withTimeoutOrNull null
                    }
                }
            }
            result
        }

    /**
     * Tells updateFeed whether to follow a feed's includes and internal feeds.
     */
    enum class ProcessIncludes {
        YES, NO
    }

    /**
     * This holds together global settings for feed update
     */
    data class Context(
        val session: DownloadSession,
        val status: FeedDownloadStatus,
    )

    /**
     * The url field is private and only takes part in equals, hashCode and toString.
     */
    data class ParsedFeed(
        private val url: String,
        val items: FeedV1Json
    )

    /**
     * This helps share information across different feed downloads
     */
    data class FeedDownloadStatus(
        var successful: Boolean = false,
        var suppressError: Boolean = false
    )
}
