/*
 * Refreshes a list of release feeds concurrently and merges what they return into one FeedResult.
 * refreshFeeds merges a flow for each feed through fetchEntries. For each feed, fetchFeed first
 * resolves an optional authorization header, and fetchFromUrl then wraps downloadFeed in a cold
 * flow. downloadFeed makes a conditional download using the cached eTag and parses the body when
 * it has changed. Every path shares a URL-keyed cache and a StatusRecord, and the progress task is
 * finished on both the normal and the exceptional exit.
 */
package com.jetbrains.toolbox

import c.a.BF
import com.jetbrains.toolbox.auth.awaitAuthHeader
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.toList
import org.tinylog.b.VX

class FeedRepository(
  private val feedSource: CertificateChainValidator,
  private val parser: CapabilityMap,
  private val client: SettingsStore,
  val storage: Downloader,
  private val scheduler: Logger2,
) {
  /**
   * Holds the last parsed entry for each feed URL. Its eTag makes the next download conditional,
   * and the entry is reused when a download is unchanged or fails.
   */
  private val cache = ConcurrentHashMap<String, ReleaseEntry>()

  suspend fun refreshFeeds(feeds: List<FeedRequest>, visibleProgress: Boolean): FeedResult {
    val session = HttpDownloader(storage)
    val progress = scheduler.startTask(strings[2], if (visibleProgress) ProgressMode.INDETERMINATE else ProgressMode.HIDDEN)
    val status = StatusRecord()

    val result = try {
      // toList suspends until every feed flow has completed. flowOn moves the upstream fetching
      // into the context passed here.
      val entries = fetchEntries(progress, session, feeds, status).flowOn(BF.c()).toList()

      // Entries that came back unchanged from the cache are written again. If two entries share a
      // URL, the last one wins.
      cache.putAll(entries.associateBy { it.url })

      val plugins = entries.flatMap { it.content.plugins }
      val updates = entries.flatMap { it.content.updates }
      // Per-feed metadata is combined left to right, starting from an empty ResultMeta.
      val meta = entries.fold(ResultMeta()) { acc, entry -> acc.merge(entry.content.meta) }

      FeedResult(plugins, updates, meta)
    } catch (e: Throwable) {
      // A failure is reported only if no feed had reached a successful or unchanged response
      // before the exception. The exception is then rethrown.
      if (!status.succeeded) {
        progress.reportFailure(strings[26])
      }
      progress.finish()
      throw e
    }

    if (!status.succeeded) {
      progress.reportFailure(strings[1])
    }
    progress.finish()
    return result
  }

  private fun fetchEntries(
    progress: ProgressReporter,
    session: HttpDownloader,
    feeds: List<FeedRequest>,
    status: StatusRecord,
  ): Flow<ReleaseEntry> =
    feeds.asFlow().flatMapMerge { fetchFeed(it, progress, session, status) }

  private suspend fun fetchFeed(
    feedLocation: FeedRequest,
    progress: ProgressReporter,
    session: HttpDownloader,
    status: StatusRecord,
  ): Flow<ReleaseEntry> {
    val authToken = feedLocation.authToken
    val authorizationHeader: String?

    if (authToken != null) {
      // An exception while obtaining the header becomes null, so it is handled the same way as a
      // missing header.
      authorizationHeader = runCatching {
        authToken.awaitAuthHeader(session, client, storage)?.authorizationHeader
      }.getOrNull()

      // A secured feed without a usable header is skipped.
      if (authorizationHeader == null) {
        VX.b("${strings[16]}$feedLocation${strings[6]}")

        // An empty flow means this feed adds no entry and leaves status untouched.
        return flowOf()
      }
    } else {
      authorizationHeader = null
    }

    return fetchFromUrl(feedLocation.url, authorizationHeader, progress, session, status)
  }

  private suspend fun fetchFromUrl(
    url: String,
    authorizationHeader: String?,
    progress: ProgressReporter,
    session: HttpDownloader,
    status: StatusRecord,
  ): Flow<ReleaseEntry> =
    flow {
      // The flow is cold, so the download runs only when the flow is collected. Only the entry is
      // emitted, and a null result emits nothing.
      downloadFeed(url, authorizationHeader, progress, session, status)?.let { emit(it.first) }
    }

  private suspend fun downloadFeed(
    url: String,
    authorizationHeader: String?,
    progress: ProgressReporter,
    session: HttpDownloader,
    status: StatusRecord,
  ): Pair<ReleaseEntry, UpToDate>? {
    // This is null on the first fetch of a URL, so that request carries no eTag.
    val entry = cache[url]
    val eTag = entry?.eTag

    VX.b("${strings[17]}$url${if (authorizationHeader != null) strings[14] else ""}")

    val (result, xmlResponse) = try {
      session.download(url, eTag, 5242880L, progress, authorizationHeader)
    } catch (e: Throwable) {
      // Any download exception becomes a TargetSetting outcome with an empty body, so it goes
      // through the failure branch below instead of escaping.
      TargetSetting(e.message.orEmpty()) to ByteArray(0)
    }

    // The branches that fall back to the cache use entry?.to, so they yield null when the URL has
    // never been cached. In that case the feed contributes nothing.
    return when (result) {
      is UnchangedOutcome -> {
        VX.a("${strings[11]}$url${strings[8]}$eTag")

        status.succeeded = true
        entry?.to(UpToDate.YES)
      }
      is TargetSetting -> {
        VX.c("${strings[25]}$url${strings[0]}${result.message}")

        entry?.to(UpToDate.NO)
      }
      is ClearedOutcome -> {
        status.succeeded = true
        val etag = result.eTag

        // For a URL containing this marker that arrives without an eTag, the body is not parsed
        // and the cached entry is kept. The request still counts as a success.
        if (url.contains(strings[21]) && etag == null) {
          VX.d("${strings[7]}$url${strings[20]}")

          entry?.to(UpToDate.NO)
        } else {
          val eTagValue = etag ?: ""

          VX.a("${strings[15]}$url${strings[19]}$eTagValue")

          try {
            // A parse failure returns null, which drops this feed even if a cached entry exists.
            // status has already been marked as succeeded.
            val content = FeedParser(feedSource, parser).parse(url, xmlResponse)
            ReleaseEntry(url, eTagValue, content) to UpToDate.YES
          } catch (e: Throwable) {
            VX.c(e, "${strings[18]}$url${strings[13]}${e.message}")

            null
          }
        }
      }
      is UnsetOutcome -> {
        VX.c("${strings[3]}$url${strings[24]}")

        entry?.to(UpToDate.NO)
      }
    }
  }

  companion object {
    /**
     * This table is filled once in init and then indexed by the messages above.
     */
    private val strings: Array<String>

    // Decodes the class's obfuscated string table.
    init {
      val decoded = arrayOfNulls<String>(27)
      var index = 0
      var encoded = ""
      var length = "".length
      var chunkLength = '\u0002'.code
      var position = -1
      outer@ while (true) {
        var key = 2
        position++
        var chunk = encoded.substring(position, position + chunkLength)
        var stage = -1
        while (true) {
          val value = decode(key, toChars(chunk))
          when (stage) {
            0 -> {
              decoded[index++] = value
              position += chunkLength
              if (position >= length) {
                break@outer
              }
              chunkLength = encoded[position].code
            }
            else -> {
              decoded[index++] = value
              position += chunkLength
              if (position < length) {
                chunkLength = encoded[position].code
                continue@outer
              }
              encoded = ""
              length = "".length
              chunkLength = '\u001d'.code
              position = -1
            }
          }
          key = 112
          position++
          chunk = encoded.substring(position, position + chunkLength)
          stage = 0
        }
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    /**
     * Only a single-character chunk gets an extra XOR on its one character. Longer chunks are
     * returned unchanged.
     */
    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x42).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with key xor a mask that repeats every seven positions. The result
     * is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      var i = 0
      while (i < chars.size) {
        val mask = when (i % 7) {
          0 -> 1
          1 -> 10
          2 -> 53
          3 -> 42
          4 -> 98
          5 -> 95
          else -> 66
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
        i++
      }
      return String(chars).intern()
    }
  }
}
