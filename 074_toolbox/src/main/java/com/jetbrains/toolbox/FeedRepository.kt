/*
 * Downloads a list of product feeds concurrently and merges their plugins, artifacts and settings
 * into one bundle. It keeps the last parsed entry for each feed URL, so a later load can send that
 * entry's stored tag and fall back on it. loadFeeds opens a progress task and a shared Flag, then
 * collects the merged flow from createFeedFlow. fetchFeedLocation resolves a token when a feed has
 * a target, openFeedFlow wraps downloadFeed in a cold flow, and downloadFeed turns each fetch
 * outcome into a fresh entry, the cached entry, or nothing. downloadFeed sets the Flag, and
 * loadFeeds reads it to decide whether to publish a closing message.
 */
package com.jetbrains.toolbox

import c.a.DG
import com.jetbrains.toolbox.token.AuthTokenProvider
import com.jetbrains.toolbox.token.TokenData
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
import java.util.concurrent.ConcurrentHashMap

class FeedRepository(
  private val httpClient: CertificateChainVerifier,
  private val feedParser: CapabilityChecker,
  private val feedStore: ApiService,
  private val settings: SettingsManager,
  private val progressReporter: TaskManager,
) {

  /**
   * Keyed by feed URL and read by downloads running in parallel; entries are only ever added or
   * replaced, never removed.
   */
  private val cachedFeeds = ConcurrentHashMap<String, ProductEntry>()

  suspend fun loadFeeds(feeds: List<NamedValue>, visibleProgress: Boolean): ItemBundle {
    val session = ProxyFetcher(settings)
    // The task is indeterminate only when visibleProgress is true; otherwise it is hidden.
    val progress = progressReporter.startTask(i18n.tr(strings[4]), if (visibleProgress) ProgressState.INDETERMINATE else ProgressState.HIDDEN)
    val network = Flag()

    val bundle = try {
      // Suspends until every feed flow completes, so the cache below is updated only if collection
      // finishes without throwing.
      val productEntries = createFeedFlow(progress, session, feeds, network).flowOn(DG.c()).toList()
      // associateBy keeps the last entry for each key, so a URL listed twice ends up with
      // whichever of its entries was emitted last.
      cachedFeeds.putAll(productEntries.associateBy { it.key })
      val products = productEntries.flatMap { it.product.plugins }
      val artifacts = productEntries.flatMap { it.product.artifacts }
      // Settings are merged in emission order starting from an empty PropertyMap; flatMapMerge
      // emits in completion order, so the merge order depends on which feed finishes first.
      val properties = productEntries.fold(PropertyMap()) { total, entry -> total.merge(entry.product.settings) }
      ItemBundle(products, artifacts, properties)
    }
    catch (error: Throwable) {
      // Flag is still false only when no download reached the not-modified or success branch.
      if (!network.getFlag()) {
        progress.publish(i18n.tr(strings[0]))
      }

      // finish runs on both paths, before rethrowing here and before returning below.
      progress.finish()
      throw error
    }

    if (!network.getFlag()) {
      progress.publish(i18n.tr(strings[34]))
    }

    progress.finish()
    return bundle
  }

  /**
   * Feeds are fetched concurrently up to the library's default concurrency limit for flatMapMerge.
   */
  private fun createFeedFlow(
    progress: ProgressReporter,
    session: ProxyFetcher,
    feeds: List<NamedValue>,
    status: Flag,
  ): Flow<ProductEntry> =
    feeds.asFlow().flatMapMerge { feed -> fetchFeedLocation(feed, progress, session, status) }

  /**
   * When target is null, the feed is fetched without authorization, using its name as the URL.
   */
  private suspend fun fetchFeedLocation(feedLocation: NamedValue, progress: ProgressReporter, session: ProxyFetcher, status: Flag): Flow<ProductEntry> {
    // A feed that needs a token is skipped when no token can be obtained
    val firstAuthorization = feedLocation.target?.let { feed ->
      runCatching { AuthTokenProvider.getToken(feed, session, feedStore, settings)?.accessToken() }.getOrNull()
        ?: run {
          Logger.info(strings[22] + feedLocation + strings[19])
          // Returns from fetchFeedLocation with an empty flow, both when getToken throws and when
          // it yields no token.
          return flowOf()
        }
    }

    return openFeedFlow(feedLocation.name, firstAuthorization, progress, session, status)
  }

  private suspend fun openFeedFlow(
    url: String,
    authorizationHeader: String?,
    progress: ProgressReporter,
    session: ProxyFetcher,
    status: Flag,
  ): Flow<ProductEntry> =
    flow {
      // Nothing is downloaded until the flow is collected; a null result emits nothing, and the
      // UpToDate half of the pair is dropped.
      val downloaded = downloadFeed(url, authorizationHeader, progress, session, status)
      if (downloaded != null) {
        emit(downloaded.first)
      }
    }

  private suspend fun FlowCollector<ProductEntry>.emitFeedsForMode(
    mode: String,
    session: ProxyFetcher,
    progress: ProgressReporter,
    status: Flag,
  ) {
    if (mode == strings[3] || mode == strings[7] || settings.settings.options.isEnabledFlag()) {
      val managedToken = runCatching {
        AuthTokenProvider.getToken(TokenData.getDefaultInstance(), session, feedStore, settings)
      }.getOrNull()

      if (managedToken == null || !managedToken.isEnabled()) {
        if (mode != strings[31]) return
      } else {
        emitAll(openFeedFlow(strings[20], managedToken.accessToken(), progress, session, status))
        if (!AppEnvironment.current.isAdditionalFeedsEnabled()) return
        emitAll(openFeedFlow(strings[21], managedToken.accessToken(), progress, session, status))
        return
      }
    }

    if (mode != strings[28] && mode != strings[31]) return
    emitAll(openFeedFlow(strings[15], null, progress, session, status))
    if (!AppEnvironment.current.isAdditionalFeedsEnabled()) return
    emitAll(openFeedFlow(strings[37], null, progress, session, status))
  }

  private suspend fun downloadFeed(
    url: String,
    authorizationHeader: String?,
    progress: ProgressReporter,
    session: ProxyFetcher,
    status: Flag,
  ): Pair<ProductEntry, UpToDate>? {
    // The cached entry's value is sent as the tag, so the server can answer not-modified.
    val cachedProduct = cachedFeeds[url]
    val etag = cachedProduct?.value
    val pluginData = (strings[16] + url) + if (authorizationHeader != null) strings[14] else ""
    Logger.info(pluginData)

    val fetchedData = try {
      // The size limit is 5 * 1024 * 1024 = 5,242,880 bytes.
      session.fetch(url, etag, 5 * 1024 * 1024L, progress, authorizationHeader)
    }
    catch (error: Throwable) {
      // A failed request is handled like an error response
      val rawMessage = error.message ?: ""
      // A thrown error becomes a Credentials2 outcome with empty data (an empty message if it had
      // none), so it takes the cached fallback branch below.
      Credentials2(rawMessage) to ByteArray(0)
    }

    val fetchStatus = fetchedData.first
    val data = fetchedData.second

    return when (fetchStatus) {
      is FetchResultNotModified -> {
        val tag = etag
        val etagData = strings[27] + url + strings[35] + tag
        Logger.a(etagData)
        // A not-modified answer counts for the Flag even when no cached entry exists and null is
        // returned.
        status.setFlag(true)
        if (cachedProduct != null) cachedProduct to UpToDate.YES else null
      }

      is Credentials2 -> {
        val errorData = (strings[8] + url) + strings[11] + fetchStatus.name
        Logger.b(errorData)
        if (cachedProduct != null) cachedProduct to UpToDate.NO else null
      }

      is TokenInfo -> {
        status.setFlag(true)
        val tag = fetchStatus.token
        // For URLs with this prefix, a success without a tag is rejected in favour of the cached
        // entry; the Flag has already been set above.
        if (url.startsWith(strings[17]) && tag == null) {
          val unknownData = strings[6] + url + strings[9]
          Logger.c(unknownData)
          return if (cachedProduct != null) cachedProduct to UpToDate.NO else null
        }

        // A missing tag is stored as an empty string, which is then sent as the tag on the next
        // load of this URL.
        val resolvedEtag = tag ?: ""
        val cachedData = strings[10] + url + strings[2] + resolvedEtag
        Logger.a(cachedData)
        return try {
          // A parse failure returns null rather than the cached entry, so the feed contributes
          // nothing this load, while its old cache entry stays in the map.
          val product = RequestClient(httpClient, feedParser).sendRequest(url, data)
          val result = ProductEntry(url, resolvedEtag, product)
          result to UpToDate.YES
        }
        catch (cause: Throwable) {
          val message = strings[23] + url + strings[13] + cause.message
          Logger.c(cause, message)
          null
        }
      }

      is FetchResultFailed -> {
        // A failed fetch falls back to the cached entry marked NO and leaves the Flag unchanged.
        val requestData = strings[5] + url + strings[1]
        Logger.b(requestData)
        if (cachedProduct != null) cachedProduct to UpToDate.NO else null
      }

    }
  }

  companion object {
    /**
     * Messages are looked up by position, so inserting or reordering an element shifts every index
     * used above.
     */
    private val strings = listOf<String>(
      "\u0001\u0002\u0018rl)",
      "\u0003p\u007f\\u007n\u0001m#\u0004'\"ek!F\u0016Q",
      "\u0002\u0017fx5/\"\u001b\u000e",
      "\u0005\u0010v\'" + "1\u0016ko\u0019\u007f\"|ne`S{g!+`5h",
      "\u001d\u0005fv\u0001.%oeFqhg9n5`ne",
      "\u001a\u001fhfET6psfvhGi\u0003u7nw55",
      "vw,B\u0018t.C\u0000&\u001ajn\$cE\u001ai$?\u0003\"\u0016z?,\$b\u001fe i\u001f334dw++\u0018p",
      "\u001ba5ECj\u0001o\$s5!",
      "/ir@\u001ft;Uh\n>ulg\u0014t\'Dee",
      "y\u000c{ibC",
      "oj]z'ffj\u0019\u001a",
      "\u001bk|ne`S\u001el\u007fjb]}}ga ",
      "\u001dcy2X\u0007{3ib_",
      "|avE;wtgv]K!|oj]z<db\u001dujg,%{Ic<dw++(",
      "\u001drduc\u007fE61elxi\u001f",
      "rh$}f\u0016\u0000`\u007f}\u007fd\u0003`6+\u0018w1fm SR]\u001buja\u0005s&f",
      ">op]\u001d\u0003jg\u007f}",
      "rtk~] =okEbB!llz|\u007fC\u001b+vih",
      "K\u0016@f",
      "gmg$| pdh\u001dexolgo7 8\u001bfz}pl",
      "=h||\u007fai,",
      "/ir@\u001ft;Uh\n\$deE\u007f]vaaxr|H ,u\u0016xlsw h~spu]03<",
      "my~ibOgmg\u00070",
      "\u0010ok",
      ", (m%kTO$:\u0018e`\u007f+~ \u000cmodlr*d\u001cap",
      "@\"ml",
      "K\u0018hrd",
      "\"s\u000c\u0003m`/e ogx d}!#wThm&l\u0017\u001f,x.%3",
      "gmg$| pdh\u001dea{~p[",
      "ksdQMK\u001bp|t|\u007fuox87mwnvj",
      "|nkpp0l\u001bf{mbj,}/~mj+$",
      "/ir@\u001ft;Uh\n~9\u001bio~+\u0017ls`-nd+ ?[9ogxwd$ \u0019wsdh",
      "\u001b|bp`D\u0001i'oulg6'j]d2<1\"b",
      "rg/w/rm*w",
      "\u0011Kdefx cq\"\u001ba_A\"ti(C",
      "Z.aaxs{\$a<k6mwnvj",
      "+~ (r.yomxtu\u0004Ti.jnkpp%!jdbznps!}i ",
      "oco{vOf\u001eclkieC\u001cw<r8%1>\u001bKeyjg}",
    )
  }
}
