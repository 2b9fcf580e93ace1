/*
 * Loads a list of feeds concurrently, remembers each parsed entry in a cache, and merges all
 * entries into one ResponseBundle. fetchFeeds opens an HttpFetcher session and a progress
 * reporter, then createFeedFlow fans the feeds out through fetchFeed, which resolves an
 * authorization header and passes it to fetchFeedFlow and downloadFeed. downloadFeed falls back to
 * the cached entry when a download is not modified, fails or is skipped. A shared FlagHolder is
 * set when any download succeeds or is not modified, and fetchFeeds reads it to decide whether to
 * show a message before completing progress. updateFeeds chooses authorized or anonymous feed URLs
 * from a mode string and a token.
 */
package com.jetbrains.toolbox

import c.a.Cv
import com.jetbrains.toolbox.auth.TokenPair
import com.jetbrains.toolbox.auth.checkToken
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.toList
import org.tinylog.kotlin.Logger

public class FeedLoader(
  httpClient: CertChainVerifier,
  resolver: RequirementsResolver,
  authManager: AuthManager2,
  auth: SettingsManager,
  progressManager: Notifier
) {

  private val httpClient: CertChainVerifier

  private val parser: RequirementsResolver

  private val storage: AuthManager2

  private val auth: SettingsManager

  private val progressReporter: Notifier

  /**
   * Keyed by ItemEntry.title when fetchFeeds stores entries, but read by URL in downloadFeed. A
   * concurrent map because merged feed flows read it in parallel.
   */
  private val cache: ConcurrentHashMap<String, ItemEntry>

  init {
    this.httpClient = httpClient
    parser = resolver
    storage = authManager
    this.auth = auth
    progressReporter = progressManager
    cache = ConcurrentHashMap()
  }

  public suspend fun fetchFeeds(feeds: List<NamedPayload>, visibleProgress: Boolean): ResponseBundle {
    val session = HttpFetcher(auth)
    val title = i18n.tr(strings[27])
    // When visibleProgress is false the reporter is still started, in HIDDEN mode, so completion
    // and messages follow the same path.
    val progress =
      progressReporter.startProgress(title, if (visibleProgress) ProgressMode.INDETERMINATE else ProgressMode.HIDDEN)
    val status = FlagHolder()

    val bundle = try {
      val entries = createFeedFlow(progress, session, feeds, status)
        .flowOn(Cv.c())
        .toList()
      // Runs only after every feed has been collected, so a failed load leaves the cache as it
      // was.
      cache.putAll(entries.associateBy(ItemEntry::title))
      // Filters and actions are concatenated in emission order, which flatMapMerge does not tie to
      // the input order; states are folded into a fresh PropertyMap.
      ResponseBundle(
        entries.flatMap { it.descriptor.filters },
        entries.flatMap { it.descriptor.actions },
        entries.fold(PropertyMap()) { merged, entry -> merged.merge(entry.descriptor.state) })
    } catch (e: Throwable) {
      // The message appears only if no feed succeeded or came back not modified. Progress is
      // completed before rethrowing so the reporter is not left open.
      if (!status.value) {
        progress.showMessage(i18n.tr(strings[21]))
      }

      progress.complete()
      throw e
    }

    // status can stay false even when the bundle holds cached entries, for example when every
    // download failed and fell back to the cache.
    if (!status.value) {
      progress.showMessage(i18n.tr(strings[4]))
    }

    progress.complete()
    return bundle
  }

  private fun createFeedFlow(progress: ProgressReporter,
                             session: HttpFetcher,
                             feeds: List<NamedPayload>,
                             status: FlagHolder): Flow<ItemEntry>
    = feeds
    .asFlow()
    .flatMapMerge { fetchFeed(it, progress, session, status) }

  private suspend fun fetchFeed(feedLocation: NamedPayload,
                                progress: ProgressReporter,
                                session: HttpFetcher,
                                status: FlagHolder): Flow<ItemEntry>
    = feedLocation.payload
      ?.let { payload -> runCatching { payload.checkToken(session, storage, auth)?.buildHeader() }.getOrNull() }
      .let { authHeader ->
      if (authHeader == null) {
        Logger.info(strings[9] + feedLocation + strings[35])
        flowOf<ItemEntry>()
      } else {
        // The feed's name is used as the download URL.
        fetchFeedFlow(feedLocation.name, authHeader, progress, session, status)
      }
    }

  private suspend fun fetchFeedFlow(url                : String,
                                    authorizationHeader: String?,
                                    progress           : ProgressReporter,
                                    session            : HttpFetcher,
                                    status             : FlagHolder): Flow<ItemEntry> = flow {
    // Only the entry is emitted; the outcome is dropped, and a null result emits nothing.
    downloadFeed(url, authorizationHeader, progress, session, status)?.let { emit(it.first) }
  }

  /**
   * As an extension on the collector, each collect(this) forwards entries into the caller's flow
   * one feed after another.
   */
  internal suspend fun FlowCollector<ItemEntry>.updateFeeds(mode: String,
                                                            session: HttpFetcher,
                                                            progress: ProgressReporter,
                                                            status: FlagHolder) {
    val authorizedFeedUrl = strings[32]
    val authorizedWslFeedUrl = strings[14]
    val anonymousFeedUrl = strings[37]
    val anonymousWslFeedUrl = strings[10]

    // The token is checked only for the two listed modes or when the stored credentials are valid.
    if (mode == strings[7] || mode == strings[18] || auth.snapshot().credentials.isValid()) {
      val token = runCatching {
        TokenPair.empty().checkToken(session, storage, auth)
      }.getOrNull()

      if (token != null && token.containsMarker()) {
        fetchFeedFlow(authorizedFeedUrl, token.buildHeader(), progress, session, status).collect(this)

        if (OsType.isLazyWsl) {
          fetchFeedFlow(authorizedWslFeedUrl, token.buildHeader(), progress, session, status).collect(this)
        }
        // With a usable token only the authorized feeds are loaded
        return
      } else if (mode != strings[8]) {
        return
      }
    }

    // For any other mode, nothing is emitted on this path.
    if (mode == strings[6] || mode == strings[8]) {
      fetchFeedFlow(anonymousFeedUrl, null, progress, session, status).collect(this)

      if (OsType.isLazyWsl) {
        fetchFeedFlow(anonymousWslFeedUrl, null, progress, session, status).collect(this)
      }
    }
  }

  private suspend fun downloadFeed(url: String,
                                   authorizationHeader: String?,
                                   progress: ProgressReporter,
                                   session: HttpFetcher,
                                   status: FlagHolder): Pair<ItemEntry, DownloadOutcome>? {
    val previousFeed = cache[url]
    val previousPath = previousFeed?.path
    Logger.info(strings[23] + url + if (authorizationHeader != null) strings[29] else "")
    val (result, body) = try {
      // The size argument evaluates to 5,242,880 and is computed as a Long.
      session.fetchWithAuth(
        url,
        previousPath,
        5L * 1024 * 1024,
        progress,
        authorizationHeader)
    } catch (e: Throwable) {
      // Any exception becomes a DownloadError with an empty body, and a null message becomes an
      // empty string.
      DownloadError(e.message ?: "") to ByteArray(0)
    }

    return when (result) {
      is DownloadNotModified -> {
        Logger.a(strings[25] + url + strings[22] + previousPath)
        // Counts as success for status even when there is no cached entry, in which case null is
        // returned.
        status.setEnabled(true)
        previousFeed?.let { it to DownloadOutcome.YES }
      }

      is DownloadError -> {
        Logger.b(strings[11] + url + strings[15] + result.message)
        previousFeed?.let { it to DownloadOutcome.NO }
      }

      is DownloadSuccess -> {
        status.setEnabled(true)
        val responseCharset = result.content
        // Here status is already set, yet a missing content value for these URLs returns only the
        // cached entry.
        if (url.startsWith(strings[3]) && responseCharset == null) {
          Logger.c(strings[30] + url + strings[31])
          previousFeed?.let { it to DownloadOutcome.NO }
        } else {
          Logger.a(strings[20] + url + strings[16] + (responseCharset ?: ""))
          try {
            val jetBrainsFeed = JsonResponseLoader(httpClient, parser).fetch(url, body)
            ItemEntry(url, responseCharset ?: "", jetBrainsFeed) to DownloadOutcome.YES
          } catch (e: Throwable) {
            // A parse failure returns null rather than the cached entry.
            Logger.c(e, strings[13] + url + strings[0] + e.message)
            null
          }
        }
      }

      is DownloadSkipped -> {
        Logger.b(strings[26] + url + strings[36])
        previousFeed?.let { it to DownloadOutcome.NO }
      }
    }
  }

  private companion object {
    // Decodes the string table, stored as two pools with different keys
    private val strings: Array<String> = run {
      // Holds the 38 decoded entries. Each chunk starts one character after offset, and the
      // character after it gives the next chunk's length. At the end of the first pool, reading
      // switches to the second pool with key 46 and a first chunk of 14.
      val decoded = arrayOfNulls<String>(38)
      var count = 0
      var pool = ""
      var poolLength = pool.length
      var chunkLength = 3
      var offset = -1
      var key = 90
      var lastPool = false
      while (true) {
        // offset starts at -1 and also passes over each length character, so every increment lands
        // on the first character of a chunk.
        offset++
        decoded[count++] = decode(key, unmask(pool.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < poolLength) {
          chunkLength = pool[offset].code
        } else if (lastPool) {
          break
        } else {
          pool = ""
          poolLength = pool.length
          chunkLength = 14
          offset = -1
          key = 46
          lastPool = true
        }
      }
      // The cast holds only if the pools yield exactly 38 chunks.
      @Suppress("UNCHECKED_CAST")
      decoded as Array<String>
    }

    private fun unmask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Only single-character chunks get the extra 0x24 XOR; longer chunks pass through unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x24).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles every seven positions, so index 8 uses the same mask as index 1, which
        // is 93.
        val mask = when (index % 7) {
          0 -> 109
          1 -> 93
          2 -> 105
          3 -> 25
          4 -> 18
          5 -> 39
          else -> 36
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Interning lets equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
