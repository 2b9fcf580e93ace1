/*
 * Downloads a set of application feeds concurrently and collects the parsed results, falling back
 * to previously cached feed data when the network or server fails. process seeds downloads, either
 * from the requested feeds or from all cached plus new ones, and then drains a queue of deferred
 * results into the result map. Each download is an async job that runs processFeed under a
 * semaphore of 24 permits and a timeout. Successful and not-modified responses call includeNested,
 * which enqueues further downloads for referenced feeds. The downloadStarted set ensures each
 * location is fetched once.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.StorageManager
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.datetime.Clock
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Request
import org.tinylog.kotlin.Logger

private const val concurrencyLevel = 24

internal class ConcurrentDownloadSession(
  val prevFeedData: Map<FeedLocation, FeedHolder>,
  val newFeeds: Iterable<FeedLocation>,
  val context: Context,
  val storageManager: StorageManager,
  val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
  private val internalFeedProvider: InternalFeedProvider,
  val clock: Clock,
) {
  /**
   * Locations already scheduled; accessed only inside synchronized blocks because startDownload
   * and includeNested run from concurrent coroutines.
   */
  private val downloadStarted = HashSet<FeedLocation>()
  /**
   * Pending jobs in start order; process polls it until empty, and nested jobs are appended while
   * earlier ones are still running.
   */
  val downloads = ConcurrentLinkedQueue<Deferred<FeedResult>>()
  /**
   * Only FeedResult.OK outcomes land here; failed, censored, forbidden and timed-out feeds are
   * simply absent.
   */
  val result = ConcurrentHashMap<FeedLocation, ParsedFeedInternal>()
  private val semaphore = Semaphore(concurrencyLevel)

  suspend fun process(speculative: Boolean) {
    coroutineScope {
      var count = 0

      // Speculative mode refreshes every cached location and adds new locations not cached yet, so
      // a location present in both is started once.
      if (speculative) {
        prevFeedData.keys.forEach {
          startDownload(this, it)
          count++
        }
        newFeeds.forEach {
          if (prevFeedData.contains(it).not()) {
            startDownload(this, it)
            count++
          }
        }
      } else {
        newFeeds.forEach {
          startDownload(this, it)
          count++
        }
      }
      Logger.info("Concurrent feed download started, begin with $count URLs")

      // Every nested download is appended by includeNested before its parent job returns, so when
      // a parent is awaited its children are already queued and the loop cannot stop early.
      while(true) {
        val deferred = downloads.poll() ?: break
        val feedResult = deferred.await()
        if (feedResult is FeedResult.OK) {
          result[feedResult.feedLocation] = feedResult.feed
        }
      }
    }
  }

  fun startDownload(scope: CoroutineScope, feedLocation: FeedLocation) {
    synchronized(downloadStarted) { downloadStarted += feedLocation }
    val prevFeed = prevFeedData[feedLocation]?.toList()
    val prevTags = prevFeed?.map { it.eTag } ?: emptyList()
    // All cached eTags are sent together, e.g. two cached entries with tags A and B give the
    // header value "A, B"; with no cache the header is omitted.
    val recentETags = if (prevTags.isNotEmpty()) prevTags.joinToString(", ") else null

    val request = Request.Builder()
      .cacheControl(CacheControl.Builder().noCache().build())
      .url(feedLocation.url)
      .header("User-Agent", Build.userAgent)
      .let { builder ->
        if (recentETags != null) {
          builder.header("If-None-Match", recentETags)
        } else builder
      }
      .build()

    val call = context.session.httpClient.newCall(request)

    // The job starts on the caller's scope, so process's coroutineScope waits for it and a failure
    // cancels sibling downloads.
    downloads += scope.async {
      processFeed(scope, feedLocation, request, call, recentETags)
    }
  }

  private suspend fun processFeed(
    scope: CoroutineScope,
    feedLocation: FeedLocation,
    request: Request,
    call: Call,
    eTags: String?,
  ): FeedResult = semaphore.withPermit {
    // Counts permits in use, this call included, e.g. 20 free permits means 4 downloads running.
    val concurrency = concurrencyLevel - semaphore.availablePermits
    Logger.debug("Updating feed ${feedLocation.url}, using eTag values: [$eTags], current concurrency: $concurrency")
    // A null result from the timeout becomes FeedResult.TimedOut at the end of this block.
    withTimeoutOrNull(downloadTimeout) {
      val startedAt = clock.now()

      val response = try {
        call.await()
      } catch (c: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a failed
        // download.
        throw c
      } catch (t: IOException) {
        val message = when (t) {
          is ConnectException -> "Connection to ${request.url} failed: ${t.message}"
          is UnknownHostException -> "Host ${request.url} not found: ${t.message}"
          is SocketTimeoutException -> "Connection to ${request.url} timed out: ${t.message}"
          else -> t.message ?: "Unknown IO error $t"
        }
        Logger.warn("Unable to download feed from ${feedLocation.url}: $message")
        // A proxy authentication failure also suppresses the error status.
        if (t.message == "Failed to authenticate with proxy") {
          context.status.suppressError = true
        }
        // On any IO error a cached feed is reused as a successful result; without one the download
        // fails.
        val prevFeed = prevFeedData[feedLocation]?.feed
        return@withTimeoutOrNull if (prevFeed != null) {
          Logger.warn("Using previous feed for ${feedLocation.url} due to network error: $message")
          FeedResult.OK(
            feedLocation,
            prevFeed
          )
        } else FeedResult.Failed(feedLocation)
      } catch (e: Throwable) {
        Logger.warn(e, "Unable to download feed from ${feedLocation.url}: ${e.message}")
        return@withTimeoutOrNull FeedResult.Failed(feedLocation)
      }

      response.use { resp ->
        when {
          resp.isSuccessful -> {
            try {
              resp.body?.byteStream()?.use { stream ->
                val eTag = resp.header("ETag")
                val prevFeed = prevFeedData[feedLocation]?.feed
                val parsedApplicationFeedJSON = applicationFeedJSONLoader.parse(feedLocation.url, stream, eTag)
                context.status.successful = true

                val prevTime = prevFeed?.let { parseInstantSafe(it.items.feedGenerationTime) }
                val actualTime = parseInstantSafe(parsedApplicationFeedJSON.feedGenerationTime)

                val feedInternal = when {
                  // Keeps the cached feed when its generation time is later than the server's,
                  // e.g. cached 12:00 against served 11:00; if either time is unparsable the fresh
                  // data wins.
                  prevFeed != null && prevTime != null && actualTime != null && prevTime > actualTime -> {
                    Logger.warn("Server response for ${feedLocation.url} is outdated: cached generation time [$prevTime], server time [$actualTime]")
                    prevFeed
                  }

                  else -> ParsedFeedInternal(clock.now(), eTag, parsedApplicationFeedJSON)
                }

                // Called before returning so nested jobs are queued ahead of this job's
                // completion.
                includeNested(scope, feedInternal)

                FeedResult.OK(
                  feedLocation,
                  feedInternal
                )
              } ?: FeedResult.NoContent(feedLocation)
            } catch (t: Throwable) {
              // Rethrows if the coroutine was cancelled, so cancellation is not logged as a parse
              // error.
              currentCoroutineContext().ensureActive()
              Logger.warn(t, "Unable to parse feed from '${feedLocation.url}': ${t.message}")
              FeedResult.Failed(feedLocation)
            }
          }

          resp.code == 304 -> {
            val eTag = resp.header("ETag")
            val data = prevFeedData[feedLocation]
            // Finds the cached entry whose eTag the server confirmed; without a match the 304
            // cannot be served from cache and counts as failed.
            val descriptor = data?.toList()?.firstOrNull { it.eTag == eTag }
            val prevFeed = data?.feed
            if (descriptor != null && prevFeed != null) {
              val feedInternal = when {
                prevFeed.eTag != eTag -> {
                  // the cached feed carries another eTag, keep it unchanged
                  prevFeed
                }

                else -> {
                  val prevTime = parseInstantSafe(prevFeed.items.feedGenerationTime)
                  val actualTime = descriptor.feedGenerationTime
                  // If the matched entry reports a newer generation time than the cached data, the
                  // cached feed is returned without being re-stamped; otherwise it is re-wrapped
                  // with the current time and the matched eTag.
                  if (prevTime != null && actualTime != null && prevTime < actualTime) {
                    Logger.warn("Cached feed for ${feedLocation.url} is outdated, but server eTag matches: $eTag, time: ${clock.now() - startedAt}")
                    prevFeed
                  } else {
                    Logger.debug("Use cached feed for ${feedLocation.url}, eTag matches: $eTag, time: ${clock.now() - startedAt}")
                    ParsedFeedInternal(clock.now(), eTag, prevFeed.items)
                  }
                }
              }

              context.status.successful = true

              includeNested(scope, feedInternal)

              FeedResult.OK(
                feedLocation,
                feedInternal
              )
            } else {
              Logger.warn("ETag mismatch ${feedLocation.url} [${eTag}]: ${resp.message}")
              FeedResult.Failed(feedLocation)
            }
          }

          // Status 451 yields Censored and hides the error status instead of reusing any cache.
          resp.code == 451 -> {
            context.status.suppressError = true
            FeedResult.Censored(feedLocation)
          }

          else -> {
            // Only 5xx responses fall back to the cached feed; other codes, or a 5xx with no
            // cache, go to the run branch.
            prevFeedData[feedLocation]?.feed?.takeIf {
              resp.code in 500..599
            }?.let {
              Logger.warn("Using previous feed for ${feedLocation.url} due to server error, code ${resp.code}")
              FeedResult.OK(
                feedLocation,
                it
              )
            } ?: run {
              Logger.warn("Unable to download feed from ${feedLocation.url}: ${resp.message}")

              // For locations with shouldSkipUpdateWhenUnauthorized, a 403 stores a time one day
              // ahead in skipUpdatePreviewFeedUntil, in epoch milliseconds.
              if (resp.code == 403 && feedLocation.shouldSkipUpdateWhenUnauthorized) {
                storageManager.storage.update {
                  it.copy(
                    skipUpdatePreviewFeedUntil = clock.now().plus(1.days).toEpochMilliseconds()
                  )
                }
                FeedResult.Forbidden(feedLocation)
              } else FeedResult.Failed(feedLocation)
            }
          }
        }
      }
    } ?: FeedResult.TimedOut(feedLocation)
  }

  /**
   * Schedules each feed listed in includedFeeds, plus the internal feed locations when the
   * use_jb_cdn property is present; downloadStarted.add returns false for locations already
   * started, so each is downloaded at most once.
   */
  internal fun includeNested(scope: CoroutineScope, feed: ParsedFeedInternal) {
    buildList {
      addAll(feed.items.includedFeeds)
      if (feed.items.properties["use_jb_cdn"] != null) addAll(internalFeedProvider.getInternalFeedLocations())
    }.forEach {
      if (synchronized(downloadStarted) { downloadStarted.add(it) }) {
        startDownload(scope, it)
      }
    }
  }
}
