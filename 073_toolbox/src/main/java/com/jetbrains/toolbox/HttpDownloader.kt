/*
 * Sends network requests for the Downloader context and turns each reply into a SealedOutcome. The
 * three fetch variants return that outcome together with the body bytes. download streams a body
 * into a file and retries when an attempt fails. Every request is built by buildRequest, sent
 * through a fresh client from createClient, and awaited by awaitResponse. toResult maps the
 * response.g() value onto ClearedOutcome, StatusRecord or a TargetSetting carrying a message.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.serialization.ProxyConfig
import com.jetbrains.toolbox.serialization.ProxyMode
import d.I1
import d.I2
import d.I5
import d.I6
import d.I7
import d.IL
import d.IZ
import d.Ih
import d.Ja
import e.No
import java.io.File
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.time.Duration
import java.io.InterruptedIOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.tinylog.b.VX

class HttpDownloader(private val context: Downloader)  {

  /**
   * Created only on first use, which happens only in SYSTEM proxy mode.
   */
  private val proxySearch by lazy { ProxySearch.getDefaultProxySearch() }

  companion object {
    //The size of read buffer used to download the content
    private const val bufferSize = 16 * 1024L

    // String table, decoded once when the class is loaded
    private val STRINGS: Array<String> = decodeTable()

    // Unpacks the length-prefixed chunks of both packed tables into STRINGS
    private fun decodeTable(): Array<String> {
      // Entries are filled in order by count while the loop walks the first table and then the
      // second.
      val decoded = Array(49) { "" }
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 47
      var offset = -1
      var key = 66
      var lastTable = false
      while (true) {
        // Skips the char at offset, which holds the chunk length, so the chunk starts one past it;
        // an initial offset of -1 makes the first chunk start at 0.
        offset++
        decoded[count++] = decode(key, prepare(data.substring(offset, offset + chunk)))
        offset += chunk
        if (offset < length) {
          chunk = data[offset].code
          continue
        }
        // Once the first table is used up, the state is reset with the second table's first length
        // and key; exhausting the second table returns the array.
        if (lastTable) {
          return decoded
        }
        data = ""
        length = data.length
        chunk = 22
        offset = -1
        key = 47
        lastTable = true
      }
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-char chunk gets an extra XOR with 0x72 before decode.
        chars[0] = (chars[0].code xor 0x72).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles with period 7 over positions and is XORed with key; for example, index 8
        // uses mask 51.
        val mask = when (index % 7) {
          0 -> 116
          1 -> 51
          2 -> 26
          3 -> 92
          4 -> 32
          5 -> 22
          else -> 114
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  suspend fun fetchWithQuery(
      url: String,
      lastModified: String?,
      maxsize: Long,
      progress: ProgressController,
      query: Map<String, String>,
      authorization: String?
  ): Pair<SealedOutcome, ByteArray?> {
    val formBody = IL()
        .apply { query.forEach { (key, value) -> a(key, value) } }
        .a()
    val request = buildRequest(url, lastModified, authorization)
        .a(formBody)

    // Any failure while sending or awaiting becomes a TargetSetting with the error message, or
    // STRINGS[12] when the message is null, paired with an empty body.
    val response = try {
      awaitResponse(createClient().a(request.b()))
    }
    catch (error: Throwable) {
      return TargetSetting(error.message ?: STRINGS[12]) to ByteArray(0)
    }

    // The outcome is computed before the body is read, so a failed body read only empties the
    // bytes.
    val result = toResult(response)
    val body = readBody(response)
    return result to (body ?: ByteArray(0))
  }

  suspend fun fetchWithJson(
      url: String,
      lastModified: String?,
      maxsize: Long,
      progress: ProgressController,
      json: JsonObject
  ): Pair<SealedOutcome, ByteArray?> {
    val request = buildRequest(url, lastModified, null)
        .a(I7.a.a(IZ.g.a(STRINGS[24]), FileUtils.toJsonString(json)))

    val response = try {
      awaitResponse(createClient().a(request.b()))
    }
    catch (error: Throwable) {
      return TargetSetting(error.message ?: STRINGS[12]) to ByteArray(0)
    }

    val result = toResult(response)
    val body = readBody(response)
    return result to (body ?: ByteArray(0))
  }

  private fun readBody(response: Ja): ByteArray? {
    return try {
      // A null from j() yields null, and callers turn null into an empty array.
      response.j()?.e()
    }
    catch (error: Throwable) {
      VX.d(error, STRINGS[36] + response.d().d())
      null
    }
  }

  suspend fun fetch(
      url: String,
      lastModified: String?,
      maxsize: Long,
      progress: ProgressController,
      authorization: String? = null
  ): Pair<SealedOutcome, ByteArray?> {
    val request : I5 = buildRequest(url, lastModified, authorization)
        .a()
        .b()
    val response = try {
      awaitResponse(createClient().a(request))
    }
    catch (error: ConnectException) {
      // A ConnectException gets a message built around request.d().n(); other failures without a
      // message fall back to STRINGS[6].
      return TargetSetting(STRINGS[8] + request.d().n() + STRINGS[33]) to ByteArray(0)
    }
    catch (error: Throwable) {
      return TargetSetting(error.message ?: STRINGS[6]) to ByteArray(0)
    }
    // For 403, the progress label comes from response.j()?.f() or STRINGS[4], and the body is not
    // returned.
    if (response.g() == 403) {
      val message = response.j()?.f() ?: STRINGS[4]
      progress.setLabel(message)
      return toResult(response) to ByteArray(0)
    }
    val body = response.j()?.c()?.use {
      it.readBytes()
    }
    return toResult(response) to (body ?: ByteArray(0))
  }

  suspend fun download(
      url: String,
      targetFile: File,
      maxsize: Long,
      progress: ProgressController,
      authorization: String?
  ): SealedOutcome {
    val retryDelay = 1000L
    val retries = 20
    progress.advanceBy(maxsize)

    val request = buildRequest(url, null, authorization).a()

    // Each attempt resumes from the current targetFile length, so bytes from a failed attempt are
    // kept. Only TargetSetting results retry, with a linearly growing wait: 0 ms after the first
    // failure, 1000 ms after the second, up to 19000 ms after the twentieth, 190 s in total.
    for (i in 0 until retries) {
      val result = streamToFile(request, targetFile.length(), targetFile, maxsize, progress)
      if (result !is TargetSetting)
        return result

      VX.b(STRINGS[3] + result.name + STRINGS[16])
      delay(retryDelay * i)
    }

    // Reached only after all 20 attempts end in TargetSetting.
    return TargetSetting(STRINGS[44] + url + STRINGS[37] + retries + STRINGS[13])
  }

  private suspend fun streamToFile(
      request: I6,
      fromByte: Long,
      targetFile: File,
      maxsize: Long,
      progress: ProgressController
  ): SealedOutcome {
    // A maxsize of -1 disables this check; fromByte 2048 with maxsize 1024 fails without sending
    // anything.
    if (maxsize != -1L && fromByte > maxsize) {
      return TargetSetting(STRINGS[30] + fromByte + STRINGS[11] + maxsize)
    }

    if (fromByte > 0L) {
      // The value is STRINGS[19] followed by fromByte and '-', for example ending in 500- when
      // fromByte is 500.
      request.a(STRINGS[23], STRINGS[19] + fromByte + '-')
    }

    val call = createClient().a(request.b())
    val response = awaitResponse(call)
    VX.b(STRINGS[31] + response.d().d())
    // Values outside 200..299 end the attempt with toResult, after use closes the response.
    if (response.g() !in 200..299) return response.use { toResult(it) }

    progress.stepsFlow.a { call.a() }.use {
      val source = response.j()?.d()
          ?: return toResult(response, 0L)
      val sink = No.a(No.a(targetFile))
      val buffer = sink.a()

      source.use {
        sink.use {
          while (true) {
            try {
              // Reads at most bufferSize, 16 * 1024 = 16384 bytes, per pass; the sink is flushed
              // on each pass, and a negative amount ends the loop.
              val amount = source.b(buffer, bufferSize)
              sink.flush()
              if (amount < 0L) {
                break
              }
              runBlocking {
                progress.advanceBy(amount)
              }

              // When progress.isRunning is true after a chunk, call.a() is invoked and
              // UnsetOutcome is returned.
              if (progress.isRunning) {
                call.a()
                return UnsetOutcome
              }
              // If call.b() is true, progress.isRunning decides between UnsetOutcome and a
              // TargetSetting with STRINGS[20].
              if (call.b()) {
                return if (progress.isRunning) {
                  UnsetOutcome
                }
                else {
                  TargetSetting(STRINGS[20])
                }
              }
            }
            catch (ex: InterruptedIOException) {
              //do not print the error
              call.a()
              // Both catch paths call call.a() and return a TargetSetting, which makes download
              // retry.
              return TargetSetting(STRINGS[32])
            }
            catch (error: Throwable) {
              call.a()
              return TargetSetting(error.message ?: STRINGS[12])
            }
          }
        }
      }
    }

    // After a normal end, the size comes from the written file, not from the response.
    return toResult(response, targetFile.length())
  }

  /**
   * Suspends until ResponseCallback resumes the continuation; coroutine cancellation calls
   * call.a().
   */
  private suspend fun awaitResponse(call: Ih): Ja = suspendCancellableCoroutine { continuation ->
    call.a(ResponseCallback(continuation))
    continuation.invokeOnCancellation { call.a() }
  }

  private fun buildRequest(url: String, lastModified: String?, authorization: String?): I6 {
    // Three fixed pairs are added to every request; the lastModified and authorization pairs are
    // added only when non-null, and one final fixed pair is always added.
    val builder = I6().a(url)
        .a(STRINGS[7], UserAgent.userAgent)
        .a(STRINGS[25], STRINGS[39])
        .a(STRINGS[42], STRINGS[21])
    if (lastModified != null) {
      builder.b(STRINGS[1], lastModified)
    }
    if (authorization != null) {
      builder.b(STRINGS[40], authorization)
    }
    builder.b(STRINGS[48], STRINGS[17])
    return builder
  }

  /**
   * Exact values are matched before the 200..299 range; 400 also logs two lines, 404 includes
   * response.d().d(), and any unmatched value is appended to STRINGS[35].
   */
  private fun toResult(response: Ja, size: Long? = null) = when (response.g()) {
    400 -> {
      VX.a(STRINGS[26] + response.d().d() + STRINGS[41])
      VX.a(response.d().f().toString())
      TargetSetting(STRINGS[43])
    }
    304 -> {
      ClearedOutcome
    }
    401 -> {
      TargetSetting(STRINGS[47])
    }
    403 -> {
      TargetSetting(STRINGS[15])
    }
    404 -> {
      TargetSetting("${response.d().d()}${STRINGS[18]}")
    }
    500 -> {
      TargetSetting(STRINGS[38])
    }
    in 200..299 -> {
      val setting = response.a(STRINGS[10])
      val host = response.a(STRINGS[22])
      val initializedSetting = response.a(STRINGS[45])
      // An explicit size wins; otherwise the value of response.a(STRINGS[14]) is parsed, and a
      // missing or non-numeric value such as abc gives 0.
      val contentSize = size ?: response.a(STRINGS[14])?.toLongOrNull()
      StatusRecord(null,setting, host, null, initializedSetting, contentSize ?: 0L)
    }
    else -> {
      TargetSetting(
          STRINGS[35] + response.g())
    }
  }

  private fun createClient(): I1 {
    // A new builder is made for each request, so context.settings.m() is read again every time;
    // the proxy is applied first, then the durations, then the watcher, before E().
    return applyInterceptors(
        configureTimeouts(
            applyDefaultProxy(I2()))
        ).E()
  }

  private fun configureTimeouts(client: I2): I2 {
    // The same zero duration is passed to three builder calls.
    val duration = Duration.ZERO
    client.b(duration)
    client.c(duration)
    client.a(duration)
    return client.a(true)
  }

  private fun applyDefaultProxy(builder: I2): I2 {
    return applyProxy(builder, context.settings.m())
  }

  fun applyProxy(builder: I2, config: ProxyConfig): I2 {
    // DISABLED returns the builder untouched, without attaching ProxyContext.
    if (config.mode == ProxyMode.DISABLED) return builder
    if (config.mode == ProxyMode.SYSTEM ||
        config.mode == ProxyMode.AUTOMATIC) {
      val ProxySelector =
          if (config.mode == ProxyMode.SYSTEM) {
            proxySearch.getProxySelector()
          } else {
            ProxyUtil.buildPacSelectorForUrl(config.configUrl)
          }
      // Only one fixed URI from STRINGS[29] is checked; the first non-DIRECT entry is used, and a
      // null list or only DIRECT entries return the builder without ProxyContext.
      val select = ProxySelector.select(URI(STRINGS[29]))
      val maybeProxy = select?.firstOrNull {
        it.type() != Proxy.Type.DIRECT
      }
        ?: return builder

      VX.a(STRINGS[28] + maybeProxy)
      builder.a(maybeProxy)
    }
    else {
      // HTTP and SOCKS take the host from config.description and the port from config.priority;
      // InetSocketAddress rejects ports outside 0..65535.
      builder.a(Proxy(toProxyType(config.mode),
              InetSocketAddress(config.description, config.priority)))
    }
    // Attached only when a proxy was set on the builder.
    builder.a(ProxyContext(context))
    return builder
  }

  private fun applyInterceptors(client: I2): I2 {
    context.watcher.a(client)
    return client
  }

  private fun toProxyType(mode: ProxyMode) = when (mode) {
    ProxyMode.DISABLED -> Proxy.Type.DIRECT
    ProxyMode.HTTP -> Proxy.Type.HTTP
    ProxyMode.SOCKS -> Proxy.Type.SOCKS
    else -> error(STRINGS[34])
  }

}
