/*
 * Issues HTTP requests built by buildRequest through a client that createClient assembles fresh
 * for each call, layering proxy, timeout and updater-supplied settings onto the builder. The
 * suspend fetch methods hand the call to enqueueCall, which suspends until ContinuationCallback
 * resumes it. They then map the response to a DownloadResult with toResult. downloadFile retries
 * downloadRange, which resumes from the current file length, copies the body in 16384-byte reads
 * and stops on cancellation. Messages and header names come from a string table that the companion
 * object fills when the class is initialised.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.model.AppSettings2
import com.jetbrains.toolbox.model.AutoUpdateMode
import d.I_
import d.J3
import d.JD
import d.JR
import d.JT
import d.JU
import d.JX
import d.JY
import d.JZ
import e.N0
import e.Og
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.time.Duration

class HttpDownloader(private val settingsManager: SettingsManager) {
  /**
   * The proxy search is created only on first use, and only the SYSTEM proxy mode reads it.
   */
  private val proxySearchLazy = lazy { ProxySearch.getDefaultProxySearch() }
  private val proxySearch by proxySearchLazy

  /**
   * Any failure while starting the call becomes an ActionItem carrying the exception message or a
   * fallback table entry, paired with an empty array.
   */
  suspend fun fetchWithQuery(url: String, lastModified: String?, maxsize: Long, progress: ProgressController, query: Map<String, String>, authorization: String?): Pair<DownloadResult, ByteArray> {
    val formBuilder = JD()
    // Entries are added in the map's iteration order.
    query.forEach { formBuilder.a(it.key, it.value) }
    val formBody = formBuilder.a()
    val requestBuilder = buildRequest(url, lastModified, authorization).a(formBody)
    val handle: J3
    try {
      handle = enqueueCall(createClient().a(requestBuilder.c()))
    } catch (x: Throwable) {
      return Pair(ActionItem(x.message ?: strings[28]), ByteArray(0))
    }
    // A body that is absent or fails to read yields an empty array rather than null.
    return Pair(toResult(handle), readBody(handle) ?: ByteArray(0))
  }

  suspend fun fetchWithJson(url: String, lastModified: String?, maxsize: Long, progress: ProgressController, json: JsonObject): Pair<DownloadResult, ByteArray> {
    // The JSON object is serialized and attached with a media type from the string table, and no
    // authorization is passed.
    val requestBuilder = buildRequest(url, lastModified, null).a(JZ.a.a(JR.g.a(strings[3]), FileUtils.serializeJson(json)))
    val handle: J3
    try {
      handle = enqueueCall(createClient().a(requestBuilder.c()))
    } catch (x: Throwable) {
      return Pair(ActionItem(x.message ?: strings[28]), ByteArray(0))
    }
    return Pair(toResult(handle), readBody(handle) ?: ByteArray(0))
  }

  /**
   * Returns null when there is no body or reading throws; a failure is logged together with a
   * value taken from the request.
   */
  private fun readBody(info: J3): ByteArray? {
    try {
      info.k()?.let {
        return it.e()
      }
    } catch (x: Throwable) {
      Logger.error(x, strings[25] + info.e().d())
    }
    return null
  }

  /**
   * Runs synchronously rather than through enqueueCall. use closes the handle after the handler
   * returns or throws, so the handler must not keep it.
   */
  fun <Y : Any?> executeWith(request: JY, handler: (JX, J3) -> Y): Y {
    val httpRequest = request.c()
    val handle = createClient().a(httpRequest).a();
    return handle.use { info -> handler(httpRequest, info); }
  }

  /**
   * A ConnectException gets its own message built around a value from the request, while every
   * other failure falls back to the exception message.
   */
  suspend fun fetch(url: String, lastModified: String?, maxsize: Long, progress: ProgressController, authorization: String? = null): Pair<DownloadResult, ByteArray> {
    val httpRequest = buildRequest(url, lastModified, authorization).a().c()
    val handle: J3
    try {
      handle = enqueueCall(createClient().a(httpRequest))
    } catch (x: ConnectException) {
      return Pair(ActionItem(strings[40] + httpRequest.d().n() + strings[44]), ByteArray(0))
    } catch (x: Throwable) {
      return Pair(ActionItem(x.message ?: strings[28]), ByteArray(0))
    }
    // On 403 the body text, or a fallback entry, becomes the progress description and no bytes are
    // returned.
    if (handle.h() == 403) {
      val message = handle.k()?.f() ?: strings[18]
      progress.setDescription(message)
      return Pair(toResult(handle), ByteArray(0))
    }
    val bytes = handle.k()?.c()?.use { it.readBytes() }
    return Pair(toResult(handle), bytes ?: ByteArray(0))
  }

  /**
   * Suspends until the callback resumes the continuation. Cancelling the coroutine invokes the
   * call's b().
   */
  private suspend fun enqueueCall(call: I_): J3 = suspendCancellableCoroutine { cont: CancellableContinuation<J3> ->
    call.a(ContinuationCallback(cont))
    cont.invokeOnCancellation { call.b() }
  }

  /**
   * Any code in 200..299 becomes a StatusInfo built from three headers plus a length. The length
   * is the given size, else the header parsed as a Long, else 0; for example, a header "abc" with
   * no size gives 0.
   */
  private fun toResult(info: J3, size: Long? = null) : DownloadResult {
    val code = info.h()
    if (code in 200..299) {
      val etag = info.a(strings[1])
      val modifies = info.a(strings[7])
      val checksum = info.a(strings[51])
      val length =  size ?: info.a(strings[43])?.toLongOrNull() ?: 0L
      return StatusInfo(null, etag, modifies, null, checksum, length)
    }
    // 400 is also logged. 404 puts a value from the request in front of its message, and any
    // unlisted code has the code itself appended.
    return when (code) {
      304 -> NotModified
      400 -> {
        Logger.a(strings[10] + info.e().d() + strings[41])
        Logger.a(info.e().f().toString())
        ActionItem(strings[12])
      }
      401 -> ActionItem(strings[32])
      403 -> ActionItem(strings[48])
      404 -> ActionItem("" + info.e().d() + strings[33])
      500 -> ActionItem(strings[45])
      else -> ActionItem(strings[34] + info.h())
    }
  }

  /**
   * A maxsize of -1 disables the check; otherwise a start offset past maxsize fails before any
   * request is made.
   */
  suspend fun downloadRange(request: JY, fromByte: Long, targetFile: File, maxsize: Long, progress: ProgressController): DownloadResult {
    if (maxsize != -1L && fromByte > maxsize) {
      return ActionItem(strings[8] + fromByte + strings[39] + maxsize)
    }
    // A positive offset adds a header whose value is a table entry, the offset and '-'; offset 0
    // adds nothing.
    if (fromByte > 0) {
      request.a(strings[38], strings[11] + fromByte + '-')
    }

    val call = createClient().a(request.c())
    val response = enqueueCall(call)
    Logger.info(strings[19] + response.e().d())
    // A response outside 200..299 is mapped by toResult and closed without opening the file.
    if (response.h() !in 200..299) return response.use { toResult(it) }
    // The progress subscription stays open for the whole copy and is closed by use on every exit
    // path.
    progress.getShowFlow<Any?>().subscribe(DownloaderStartLambda(call, null)).use {
      // A missing body is treated as a result with length 0.
      val body: N0 = response.k()?.d() ?: return toResult(response, 0L)
      val sink = Og.a(Og.a(targetFile))
      val buffer = sink.a()
      body.use { source ->
        sink.use { okioSink ->
          while (true) {
            try {
              val read = Ref.LongRef()
              // Each pass reads up to 16384 bytes. A negative count ends the loop, but only after
              // the sink has been flushed.
              read.element = source.b(buffer, 16384L)
              okioSink.flush()
              if (read.element < 0L) break
              // The per-chunk work runs blocking on this thread before the cancellation checks.
              runBlocking(block = DownloadStreamLambda(read, null, okioSink, source, buffer, this, response, targetFile, progress, call))
              // The partial file is not deleted, so a later downloadRange resumes from its length.
              if (progress.isActive()) {
                call.b()
                return Cancelled
              }
              // If c() reports true on the call, the result is Cancelled or an error entry,
              // depending on the progress state.
              if (call.c()) return if (progress.isActive()) Cancelled else ActionItem(strings[47])
            } catch (e: InterruptedIOException) {
              call.b()
              return ActionItem(strings[35])
            } catch (e: Throwable) {
              call.b()
              return ActionItem(e.message ?: strings[23])
            }
          }
        }
      }
    }
    // The length reported is the whole file size, including bytes from earlier ranges.
    return toResult(response, targetFile.length())
  }

  /**
   * Each attempt starts at the file's current length, so earlier bytes are kept. Only ActionItem
   * results are retried; any other result returns at once.
   */
  suspend fun downloadFile(url: String, targetFile: File, maxsize: Long, progress: ProgressController, authorization: String?): DownloadResult {
    progress.setMaximum(maxsize)
    val request = buildRequest(url, null, authorization).a()
    repeat(20) {
      val result = downloadRange(request, targetFile.length(), targetFile, maxsize, progress)
      if (result !is ActionItem) return result
      Logger.info(strings[20] + result.title + strings[37])
      // The wait grows by one second per attempt: 0 s after the first, 1 s after the second, up to
      // 19 s after the twentieth, 190 s in total if every attempt fails.
      delay(1000L * it)
    }
    return ActionItem(strings[27] + url + strings[24] + 20 + strings[16])
  }

  /**
   * Because the client is rebuilt per request, changed proxy settings take effect on the next
   * call.
   */
  private fun createClient(): JT {
    val builder = JU();
    withProxy(builder);
    configureTimeouts(builder);
    applyDefaults(builder)
    return builder.E();
  }
  private fun configureTimeouts(builder: JU): JU {
    val duration = Duration.ZERO
    builder.b(duration)
    builder.c(duration)
    builder.a(duration)
    return builder.a(true)
  }

  private fun withProxy(builder: JU): JU {
    return applyProxySettings(builder, settingsManager.getReadableSettings().getProxySettings())
  }

  fun applyProxySettings(builder: JU, proxySettings: AppSettings2): JU {
    // DISABLED adds neither a proxy nor the authenticator.
    if (proxySettings.mode == AutoUpdateMode.DISABLED) return builder;
    if (proxySettings.mode == AutoUpdateMode.SYSTEM || proxySettings.mode == AutoUpdateMode.AUTOMATIC) {
      val selector: ProxySelector = if (proxySettings.mode == AutoUpdateMode.SYSTEM) {
        // SYSTEM uses the lazily created default search; AUTOMATIC builds a PAC selector for the
        // configured URL.
        this.proxySearch.getProxySelector()
      } else {
        ProxyUtil.buildPacSelectorForUrl(proxySettings.readableGetConfigUrl())
      };
      // The selector is asked about one fixed URI, and the first non-DIRECT entry wins. With none,
      // the builder returns without a proxy or authenticator.
      val select = selector.select(URI(strings[2])) ?: return builder;
      val proxy = select.firstOrNull { it.type() != Proxy.Type.DIRECT } ?: return builder
      Logger.a(strings[46] + proxy)
      builder.a(proxy)
    } else {
      // The settings' timeout field is used as the port. toProxyType throws for any mode that
      // reaches it other than HTTP or SOCKS.
      val manualProxy = Proxy(toProxyType(proxySettings.mode), InetSocketAddress(proxySettings.hostName, proxySettings.timeout));
      builder.a(manualProxy)
    }
    // Reached only when a proxy has been set on the builder.
    builder.a(ProxyAuthenticator(settingsManager))
    return builder
  }
  private fun applyDefaults(builder: JU): JU {
    // Runs after proxy and timeouts, so its configure call sees the builder with those already
    // applied.
    settingsManager.getUpdater().configure(builder)
    return builder
  }

  private fun toProxyType(mode: AutoUpdateMode): Proxy.Type {
    return when (mode) {
      AutoUpdateMode.DISABLED -> Proxy.Type.DIRECT
      AutoUpdateMode.HTTP -> Proxy.Type.HTTP
      AutoUpdateMode.SOCKS -> Proxy.Type.SOCKS
      else -> throw IllegalStateException(strings[36])
    }
  }

  fun buildRequest(url: String, lastModified: String?, authorization: String?): JY {
    val builder = JY().a(url).a(strings[4], Main.propertyValue)
      .a(strings[5], strings[50]).a(strings[0], strings[26])
    // lastModified and authorization are each added only when non-null.
    if (lastModified != null) builder.b(strings[30], lastModified)
    if (authorization != null) builder.b(strings[31], authorization)
    builder.b(strings[15], strings[13])
    return builder
  }

  companion object {
    /**
     * Filled once by the init block below; every lookup reads it by index.
     */
    private var strings = arrayOf<String>()

    // Decodes one XOR-masked segment of the string table.
    private fun decodeString(key: Int, chars: CharArray): String {
      var index = 0
      val size = chars.size
      while (index < size) {
        // The key is combined with one of seven constants chosen by index % 7, and the result is
        // interned.
        chars[index] = (chars[index].code xor
          (key xor (
            when (index % 7) {
              0 -> 55
              1 -> 100
              2 -> 31
              3 -> 40
              4 -> 32
              5 -> 54
              else -> 15
            }
          )
        )
      ).toChar()
      ++index
    }
    return String(chars).intern()
  }

    private fun toMaskedChars(value: String): CharArray {
      val chars = value.toCharArray()
      // Only a one-character value gets an extra XOR with 15; longer values pass through
      // unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 15).toChar()
      }
      return chars
    }

    init {
      // Two encoded blocks of length-prefixed segments, the first keyed with 127, the second with 53.
      val decoded = arrayOfNulls<String>(52)
      var index = 0
      var encoded = ""
      var length = encoded.length
      // Every segment length after the first is read from the character that follows the previous
      // segment.
      var segmentLength = 15
      var position = -1
      outer@ while (true) {
        var key = 127
        position++
        var segment = encoded.substring(position, position + segmentLength)
        var secondBlock = false
        while (true) {
          decoded[index++] = decodeString(key, toMaskedChars(segment))
          position += segmentLength
          if (position < length) {
            segmentLength = encoded[position].code
            // While still in the first block, the loop restarts the outer loop so the next segment
            // uses key 127.
            if (!secondBlock) continue@outer
          } else {
            if (secondBlock) {
              // The table is assigned only after the second block is exhausted.
              @Suppress("UNCHECKED_CAST")
              strings = decoded as Array<String>
              break@outer
            }
            encoded = ""
            length = "".length
            segmentLength = 5
            position = -1
          }
          key = 53
          position++
          segment = encoded.substring(position, position + segmentLength)
          secondBlock = true
        }
      }
    }
  }
}
