/*
 * Sends HTTP requests through a freshly built client for each call and turns responses into
 * FetchResult values paired with body bytes, or streams a body into a file. Every path goes
 * through buildRequest, then newClient, which applies the proxy from settings, then timeouts, then
 * the shared client configurator. The suspending fetch methods wait through awaitResponse, and
 * toResult maps status codes to success, not-modified or failure messages. download retries
 * downloadToFile and resumes from the current file length, and the companion decodes the STRINGS
 * table once when the class loads.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.model.ProjectInfo
import com.jetbrains.toolbox.model.SessionState
import d.KT
import d.LA
import d.LC
import d.LD
import d.LG
import d.LH
import d.LI
import d.LJ
import d.LM
import d.Lm
import e.P0
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

class ProxyFetcher(private val settingsManager: SettingsManager) {
  fun <R> execute(request: LH, handler: (LG, LM) -> R) : R {
    // The same built value is passed to the client and to the handler, so the handler sees exactly
    // what was sent.
    var latestRequest =  request.c()
    // use closes the response when the handler returns, so the handler must finish reading it
    // before returning and must not keep it.
    newClient().a(latestRequest).a().use { response ->
      return handler(latestRequest, response)
    }
  }
  /**
   * Any failure while reading is logged with the response's request data and gives null, which
   * every caller here turns into an empty array.
   */
  private fun readBody(response: LM): ByteArray? = try { response.k()?.e() } catch (e: Throwable) { org.tinylog.kotlin.Logger.error(e, "${STRINGS[13]}${response.e().d()}"); null }
  /**
   * Fetches data from a POST request.
   */
  suspend fun fetchJson(url: String, lastModified: String?,  maxsize: Long, progress: ProgressReporter, json: JsonObject): Pair<FetchResult, ByteArray> {
    val request =
      buildRequest(url, lastModified, null).a(LI.a.a(LA.g.a(STRINGS[17]), JsonEncoder.encode(json)))
    val response = try {
      val call = newClient().a(request.c())
      call.awaitResponse()
    } catch (t: Throwable) {
      // A failure before any response arrives becomes a Credentials2 with the exception message,
      // or a fixed table text when the message is null.
      return Credentials2(t.message ?: STRINGS[18]) to byteArrayOf()
    }
    return toResult(response)  to (readBody(response) ?: byteArrayOf())
  }

  /**
   * Fetches data from a request whose body carries the given form parameters.
   */
  suspend fun fetchWithQuery(
    url: String,
    lastModified: String?,
    maxsize: Long,
    progress: ProgressReporter,
    query: Map<String, String>, // Form fields sent as the request body
    authorization: String?
  ): Pair<FetchResult, ByteArray> {
    val bodyBuilder = Lm()
    // Entries are added in the map's own iteration order, and duplicate keys cannot occur because
    // they come from a Map.
    query.forEach { (key, value) ->
      bodyBuilder.a(key, value)
    }
    val form: LJ = bodyBuilder.a()

    val request = buildRequest(url, lastModified, authorization).a(form as LI)
    val response = try {
      val call = newClient().a(request.c())
      call.awaitResponse()
    } catch (t: Throwable) {
      return Credentials2(t.message ?: STRINGS[18]) to byteArrayOf()
    }

    return toResult(response)  to (readBody(response) ?: byteArrayOf())
  }

  suspend fun fetch(
    url: String,
    lastModified: String?,
    maxsize: Long,
    progress: ProgressReporter,
    authorization: String? = null
  ): Pair<FetchResult, ByteArray> {
    val request = buildRequest(url, lastModified, authorization).a().c()

    val response: LM = try {
      val call = newClient().a(request)
      call.awaitResponse()
    } catch (cf: ConnectException) {
      // A refused connection gets its own message built from the request data, while any other
      // throwable falls back to the exception message.
      return Credentials2("${STRINGS[48]}${request.d().n()}${STRINGS[3]}") to byteArrayOf()
    } catch (t: Throwable) {
      return Credentials2(t.message ?: STRINGS[1]) to byteArrayOf()
    }
    // For a 403 the body text goes to the progress reporter instead of being returned, so the
    // caller gets the failure result with empty bytes.
    if (response.h() == 403) {
      // we got a 403 response code, show it to the user directly

      val details = response.k()?.f() ?: STRINGS[30]
      progress.showMessage(details)

      // we show message via tbx
      return (toResult(response)  to byteArrayOf())
    }
    // On every other status the whole body is read into memory, with no check against maxsize.
    return toResult(response)  to  (response.k()?.c()?.use { it.readBytes() } ?: byteArrayOf())
  }

  // Suspends until the call completes; cancelling the coroutine cancels the call.
  private suspend fun KT.awaitResponse(): LM = suspendCancellableCoroutine { continuation ->
    a(ResponseCallback(continuation))
    continuation.invokeOnCancellation { this@awaitResponse.b() }
  }

  fun buildRequest(url: String, lastModified: String?, authorization: String?): LH {
    val requestBuilder = LH()
      .a(url)
      .a(STRINGS[40], UserAgent.value())
      .a(STRINGS[2], STRINGS[33])
      .a(STRINGS[44], STRINGS[45])
    
    // The optional lastModified and authorization values are added only when non-null, so a null
    // leaves the request without them.
    if (lastModified != null) requestBuilder.b(STRINGS[24], lastModified)

    if (authorization != null) requestBuilder.b(STRINGS[50], authorization)

    requestBuilder.b(STRINGS[31], STRINGS[26])
    return requestBuilder
  }
  /**
   * Created only when SYSTEM mode first needs it, then reused for the life of this ProxyFetcher.
   */
  private val proxySearch = lazy {
    ProxySearch.getDefaultProxySearch()
  }

  private fun toResult(response: LM, size: Long? = null): FetchResult {
    // Example: a 2xx response with size null and a size header value of abc gives toLongOrNull
    // null, so the size becomes 0. A 304 maps to NotModified, and any code without its own branch,
    // such as 502, gets a generic message ending in that number.
    return when (val statusCode = response.h()) {
      in 200..<300 -> TokenInfo(
        null,
        response.a(STRINGS[32]),
        response.a(STRINGS[42]),
        null,
        response.a(STRINGS[6]),
        size ?: response.a(STRINGS[12])?.toLongOrNull() ?: 0L,
      )
      400 -> {
        org.tinylog.kotlin.Logger.a("${STRINGS[15]}${response.e().d()}${STRINGS[27]}")
        org.tinylog.kotlin.Logger.a(response.e().f().toString())
        Credentials2(STRINGS[21])
      }
      401 -> {
        Credentials2(STRINGS[47])
      }
      403 -> {
        Credentials2(STRINGS[41])
      }
      404 ->{

        Credentials2("${response.e().d()}${STRINGS[43]}")
      }
      500 -> {
        Credentials2(STRINGS[11])
      }
      304 -> {
        NotModified
      }
      else -> {
        // we just ignore the body and report the actual error code
        Credentials2("${STRINGS[5]}$statusCode")
      }
    }
  }

  private suspend fun downloadToFile(request: LH,from: Long,  targetFile: File, maxsize: Long, progress: ProgressReporter): FetchResult {
    // A maxsize of -1 means no limit. Otherwise an existing file larger than the limit fails
    // before any request is sent.
    if (maxsize != -1L && from > maxsize) {
      return Credentials2("${STRINGS[46]}$from${STRINGS[39]}$maxsize")
    }
    // The extra entry is added only when bytes are already on disk, and its value is from followed
    // by a dash.
    if (from > 0L) {

      request.a(STRINGS[37], "${STRINGS[34]}$from-")
    }

    val call = newClient().a(request.c())
    val response = call.awaitResponse()
    org.tinylog.kotlin.Logger.info("${STRINGS[10]}${response.e().d()}")
    // A non-2xx response is closed and mapped right away, so download may retry it.
    if (response.h() !in 200..299) return response.use { toResult(it) }
    // The subscription calls b on the call if the reporter signals cancellation, and use ends that
    // subscription when streaming stops.
    progress.cancellation().subscribe { call.b() }.use {
      val source = response.k()?.d() ?: return toResult(response, 0L)
      val sink = P0.a(P0.a(targetFile))
      val buffer = sink.a()
      source.use {
        sink.use {
          while (true) {
            try {
              // Each pass reads at most 16 * 1024 = 16384 bytes. The sink is flushed before the
              // end check, so nothing buffered is lost when a negative count ends the loop.
              var bytesRead = source.b(buffer, 16 * 1024L)
              sink.flush()
              if (bytesRead < 0L) break
              runBlocking {
                progress.advance(bytesRead)
              }
              if (progress.isCancelled()) {
                call.b()
                return Cancelled
              }
              // A call reported by c after reading gives Cancelled only if the reporter asked for
              // it, and a failure message otherwise.
              if (call.c()) {
                return if (progress.isCancelled()) {
                  Cancelled
                } else Credentials2(STRINGS[0])
              }
            } catch (e: InterruptedIOException) {
              call.b()
              return Credentials2(STRINGS[28])
            } catch (e: Throwable) {
              call.b()
              return Credentials2(e.message ?: STRINGS[18])
            }
          }
        }
      }
    }
    // A successful download reports the file's length on disk, which includes bytes kept from
    // earlier attempts.
    return toResult(response, targetFile.length())
  }

  suspend fun download(
    url: String,
    targetFile: File,
    maxsize: Long,
    progress: ProgressReporter,
    authorization: String?
  ): FetchResult {
    progress.start(maxsize)
    val request = buildRequest(url, lastModified = null, authorization).a()
    val retries = 20
    repeat(retries) {
      // Each attempt resumes from whatever the earlier attempts left in the file.
      val start = targetFile.length()
      when (val result: FetchResult =
        downloadToFile(
          request,
          start,
          targetFile,
          maxsize,
          progress
        )){
        is Credentials2-> {
          org.tinylog.kotlin.Logger.info("${STRINGS[22]}${result.message}${STRINGS[7]}")
          // Attempt it waits 1000 * it ms, so the first retry waits 0 ms and the twentieth 19 s,
          // 190 s in total. Any result other than Credentials2, including Cancelled, ends the
          // loop.
          delay(1000L * it)
        }

        else -> return result
      }
    }

    return Credentials2("${STRINGS[25]}$url${STRINGS[35]}$retries${STRINGS[36]}")
  }

  private fun newClient(): LC {
    // The configurator runs last, so it sees the builder after the proxy and timeout calls.
    return applyClientConfig(configureTimeouts(applySettingsProxy(LD()))).E()
  }

  private fun configureTimeouts(builder: LD): LD {
    return builder.apply {
      c(Duration.ZERO)
      d(Duration.ZERO)
      b(Duration.ZERO)
    }.a(true)
  }

  private fun applySettingsProxy(builder: LD): LD {
    return configureProxy(builder, AppServices.settings().proxySettings())
  }

  fun configureProxy(builder: LD, proxy: SessionState): LD {
    // DISABLED leaves the builder untouched, with no proxy and no authenticator.
    if (proxy.mode == ProjectInfo.DISABLED) return builder

    // SYSTEM and AUTOMATIC ask a selector for one fixed URI and take the first non-DIRECT proxy.
    // If select returns null or only DIRECT entries, the builder is returned unchanged.
    val proxyInfo = if (proxy.mode == ProjectInfo.SYSTEM || proxy.mode == ProjectInfo.AUTOMATIC) {
      (if (proxy.mode == ProjectInfo.SYSTEM) {
        proxySearch.value.getProxySelector()
      } else {
        ProxyUtil.buildPacSelectorForUrl(proxy.pacUrl)
      }).select(
        URI(STRINGS[29])
      )?.find { it.type() != Proxy.Type.DIRECT }
        ?.also { org.tinylog.kotlin.Logger.a("${STRINGS[8]}$it") } ?: return builder

    } else {
      // Any other mode is a manual host and port. Only HTTP and SOCKS map to a type, because
      // DISABLED, SYSTEM and AUTOMATIC never reach this line.
      Proxy(proxy.mode.toProxyType(), InetSocketAddress(proxy.host, proxy.port))
    }

    // The authenticator is attached only when a proxy was chosen.
    builder.a(proxyInfo)
    builder.a(
        ProxyAuthenticator(
          settingsManager
        ) )
    return builder
  }

  private fun applyClientConfig(builder: LD): LD {
    return builder.also { AppServices.clientConfigurator().configure(it) }
  }

  private fun ProjectInfo.toProxyType(): Proxy.Type {
    return when (this) {
      ProjectInfo.DISABLED -> Proxy.Type.DIRECT
      ProjectInfo.HTTP -> Proxy.Type.HTTP
      ProjectInfo.SOCKS -> Proxy.Type.SOCKS
      else -> error(STRINGS[51])
    }
  }

  companion object {
    // String table, decoded once when the class is loaded.
    private val STRINGS: Array<String>

    init {
      // Both decodeChunks calls write into these 52 slots, and the second starts at the index the
      // first returns.
      val strings = arrayOfNulls<String>(52)
      val count = decodeChunks("", 9, 15, strings, 0)
      decodeChunks("", 13, 102, strings, count)
      @Suppress("UNCHECKED_CAST")
      STRINGS = strings as Array<String>
    }

    /** Splits [data] into length-prefixed chunks, decodes each with [key] and stores them from [startIndex] on. */
    private fun decodeChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, startIndex: Int): Int {
      var index = startIndex
      var length = firstLength
      var position = 0
      while (true) {
        // Example with firstLength 2 and five chars of data where the char at index 2 has code 2:
        // chunk [0,2), next length read at 2, chunk [3,5), then position 5 ends the loop after two
        // entries.
        target[index++] = decode(key, toChars(data.substring(position, position + length)))
        position += length
        if (position >= data.length) return index
        length = data[position].code
        position++
      }
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // A one-char chunk gets an extra xor with 0x45 before the general decode.
        chars[0] = (chars[0].code xor 0x45).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every seven positions, so position 8 uses the same mask as position 1.
        val mask = when (i % 7) {
          0 -> 95
          1 -> 93
          2 -> 10
          3 -> 51
          4 -> 38
          5 -> 71
          else -> 69
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded texts share one instance.
      return String(chars).intern()
    }
  }
}
