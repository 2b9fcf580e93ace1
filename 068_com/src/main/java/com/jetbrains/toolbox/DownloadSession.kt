package com.jetbrains.toolbox

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.appendingSink
import okio.buffer
import org.tinylog.kotlin.Logger

class DownloadSession(private val settingsManager: SettingsManagerImpl, private val downloadManager: DownloadManager) {

  private val httpClient = OkHttpClient.Builder()
      .connectionPool(connectionPool)
      .dispatcher(Dispatcher(executorService))
      .setupProxy()
      .retryOnConnectionFailure(true)
      .setupTrustedCertificates()
      .build()

  /**
   * Posts the given form fields to the url
   *
   * @param url The url to fetch
   * @param lastModified Optionally set the last-modified request header
   * @param query key value pairs to submit to the server
   * @param authorization Optionally set an authorisation header
   *
   * @return Headers and body of the result, or error
   */
  suspend fun post(url: String,
               lastModified: String?,
               query: Map<String, String>,
               authorization: String?): Pair<DownloadResult, ByteArray> {

    val body = FormBody.Builder()
    query.forEach { body.add(it.key, it.value) }

    val builder = createNewRequest(url, lastModified, authorization).post(body.build())

    // Some sort of error doing the post, so let's not try and work out why
    val response = try {
      httpClient.newCall(builder.build()).await()
    }
    catch (ex: Throwable) {
      return DownloadResult.Failed(ex.message ?: STRINGS[57]) to ByteArray(0)
    }

    try {
      response.use {
        val downloadResult = toDownloadResult(response)
        val bytes = readBody(response) ?: ByteArray(0)
        return downloadResult to bytes
      }
    }
    catch (e: Throwable) {
      Logger.info(e, "${STRINGS[5]}$url${STRINGS[27]}${e.message}")
      return DownloadResult.Failed(e.message ?: STRINGS[57]) to ByteArray(0)
    }
  }

  suspend fun post(url: String,
        lastModified: String?,
        json: JsonObject): Pair<DownloadResult, ByteArray> {

    val body = json.toString().toRequestBody(STRINGS[55].toMediaType())
    val builder = createNewRequest(url, lastModified, null).post(body)

    val response = try {
      httpClient.newCall(builder.build()).await()
    }
    catch (ex: Throwable) {
      return DownloadResult.Failed(ex.message ?: STRINGS[57]) to ByteArray(0)
    }

    try {
      response.use {
        val downloadResult = toDownloadResult(response)
        val bytes = readBody(response) ?: ByteArray(0)
        return downloadResult to bytes
      }
    }
    catch (e: Throwable) {
      Logger.info(e, "${STRINGS[5]}$url${STRINGS[27]}${e.message}")
      return DownloadResult.Failed(e.message ?: STRINGS[57]) to ByteArray(0)
    }
  }

  /**
   * Reads the whole body, or returns null if there is none or reading it fails
   *
   */
  private fun readBody(response: Response): ByteArray? {
    try {
      return response.body?.use {
        it.bytes()
      }
    } catch (e: Throwable) {
      Logger.error(e, STRINGS[31] + response.request.url)
      return null
    }

  }

  /**
   * This will **not** throw if it actually fails as it uses a callback method to propagate the exception
   *
   *
   * @param url The url to fetch
   * @param lastModified Optionally set the last-modified request header
   * @param maxsize Not used by this request
   * @param progress Receives the error text of a 403 response (if set)
   * @param authorization Optionally set the Authorization header
   */
  suspend fun getAsync(url: String,
              lastModified: String?,
              maxsize: Long,
              progress: ActionProgress?,
              authorization: String? = null): Pair<DownloadResult, ByteArray> {

    val request = createNewRequest(url, lastModified, authorization).get().build()

    // Some sort of error doing the get, so let's not try and work out why
    val response = try {
      httpClient.newCall(request).await()
    }
    catch (ex: ConnectException) {
      return DownloadResult.Failed("${STRINGS[17]}${request.url.host}${STRINGS[50]}") to ByteArray(0)
    }
    catch (ex: Throwable) {
      Logger.info(ex, "${STRINGS[0]}$url${STRINGS[18]}${ex.message}")
      return DownloadResult.Failed(ex.message ?: STRINGS[23]) to ByteArray(0)
    }

    try {
      response.use {
        // On 403, pass the body text on to the progress as an error
        if (response.code == 403) {
          progress?.error(response.body?.use { it.string() } ?: STRINGS[40])
          return toDownloadResult(response) to ByteArray(0)
        }

        val data = response.body?.use { responseBody ->
          responseBody.byteStream().use { input ->
            // Possibly run out of memory here?
            input.readBytes()
          }
        }

        return toDownloadResult(response) to (data ?: ByteArray(0))
      }
    }
    catch (e: Throwable) {
      Logger.info(e, "${STRINGS[44]}$url${STRINGS[27]}${e.message}")
      return DownloadResult.Failed(e.message ?: STRINGS[57]) to ByteArray(0)
    }
  }

  /**
   * Enqueues the call and suspends until it responds or fails; cancelling the coroutine cancels the call
   */
  private suspend fun Call.await(): Response {
    return suspendCancellableCoroutine { continuation ->
      this.enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
          continuation.resume(response)
        }

        override fun onFailure(call: Call, e: IOException) {
          if (continuation.isCancelled) {
            return
          }

          continuation.resumeWithException(e)
        }
      })

      continuation.invokeOnCancellation {
        this.cancel()
      }
    }
  }

  /**
   * Builds a request with the standard headers and the optional ones that are given
   *
   */
  private fun createNewRequest(url: String,
                               lastModified: String?,
                               authorization: String?): Request.Builder {

    val builder = Request.Builder().url(url)
        .header(STRINGS[34], Build.userAgent)
        .header(STRINGS[8], STRINGS[42])
        .header(STRINGS[20], STRINGS[53])

    // Only added when a last-modified value is given
    if (lastModified != null) {
      builder.addHeader(STRINGS[21], lastModified)
    }

    // Only added when an authorization value is given
    if (authorization != null) {
      builder.addHeader(STRINGS[9], authorization)
    }

    builder.addHeader(STRINGS[37], STRINGS[43])

    return builder
  }

  /**
   * Maps the status code and headers of the response onto a DownloadResult
   */
  private fun toDownloadResult(response: Response, size: Long? = null): DownloadResult {
    return when (response.code) {
      in 200..299 -> {
        val etag = response.header(STRINGS[12])
        val cached = response.header(STRINGS[30])
        val hash = response.header(STRINGS[49])
        val length= size ?: response.header(STRINGS[25])?.toLongOrNull() ?: 0L

        DownloadResult.Downloaded(null, etag, cached, null, hash, length)
      }
      304 -> DownloadResult.NotModified
      // 400 - Bad request
      400 -> {
        Logger.debug("${STRINGS[13]}${response.request.url}${STRINGS[58]}")
        Logger.debug(response.request.headers.names().toString())
        DownloadResult.Failed(STRINGS[33])
      }
      401 -> DownloadResult.Failed(STRINGS[39])
      403 -> DownloadResult.Failed(STRINGS[6])
      404 -> DownloadResult.Failed("${response.request.url}${STRINGS[11]}")
      500 -> DownloadResult.Failed(STRINGS[22])
      else -> DownloadResult.Failed(STRINGS[14] + response.code)
    }
  }

  /**
   * Fetch a file from a given offset in the file and continue downloading into the targetFile
   * This will use the current length of the targetFile as the offset.
   *
   * @param url The URL to fetch the file from.
   * @param targetFile The file to continue downloading into.
   * @param progress Modified with any updated that have been made
   */
  suspend fun getFromOffset(url: String, targetFile: File, progress: ActionProgress): DownloadResult {
    return getFromOffset(createNewRequest(url, null, null)
        .get(), targetFile.length(), targetFile, -1L, progress)
  }

  /**
   * Fetch a file from a given offset in the file and continue downloading into the targetFile
   *
   * @param request A request that is ready to be run. This should have all the headers etc.
   * @param fromByte The offset in bytes to start downloading from.
   * @param targetFile The file to continue downloading into.
   * @param maxsize If not -1, limit the size of the file
   * @param progress Modified with any progress that has been made
   */
  private suspend fun getFromOffset(request: Request.Builder,
                                    fromByte: Long,
                                    targetFile: File,
                                    maxsize: Long,
                                    progress: ActionProgress): DownloadResult {

    // If specified, limit the size of the download. If the size matches this limit exactly, return OK
    // If the size exceeds it, then return a failure
    if (maxsize != -1L) {
      if (fromByte > maxsize) return DownloadResult.Failed("${STRINGS[16]}${fromByte}${STRINGS[32]}${maxsize}")
      if (fromByte == maxsize) return DownloadResult.Downloaded(null, null, null, null, null, maxsize)
    }

    // If we've got some bytes in the file, then ask the server to
    // continue where we left off.
    if (fromByte > 0) {
      request.header(STRINGS[41], "${STRINGS[3]}${fromByte}-")
    }

    // Overall time limit for the download
    val timeout = settingsManager.settings.networkDownloadTimeout

    /**
     * Value to allow us to track how long we've been waiting for
     */
    val endTimer = TimeSource.Monotonic.markNow() + (timeout.seconds.seconds + timeout.nano.nanoseconds)
    val call = httpClient.newCall(request.build())

    call.await().use { response ->
      try {
        val headerValue = response.header(STRINGS[47])

        Logger.info("${STRINGS[7]}${response.request.url}${STRINGS[48]}${fromByte}${STRINGS[35]}$headerValue)")
        if (!response.isSuccessful) return toDownloadResult(response)

        // If the request is cancelled, then we will get the cancel event here
        progress.cancelled {
          call.cancel()
        }.use {
          val responseBody = response.body ?: return toDownloadResult(response, 0L)

          responseBody.use { body ->
            val source = body.source()
            val sink = targetFile.appendingSink().buffer()
            val sinkBuffer = sink.buffer

            source.use { source ->
              sink.use { sink ->
                try {
                  while (true) {
                    if (progress.isCancelled()) {
                      call.cancel()
                      return DownloadResult.Cancelled
                    }

                    if (call.isCanceled()) {
                      if (progress.isCancelled()) {
                        return DownloadResult.Cancelled
                      }

                      return DownloadResult.Failed(STRINGS[26])
                    }

                    val read = source.read(sinkBuffer, 2048L)
                    sink.flush()
                    if (read < 0L)
                      break

                    // advance suspends, so block here until it is done
                    runBlocking { progress.advance(read) }

                    // Check the end timer of the thread and terminate the request if the time has passed
                    if (endTimer.hasPassedNow()) {
                      call.cancel()
                      return DownloadResult.Failed(STRINGS[28])
                    }
                  }
                } catch (e: InterruptedIOException) {
                  call.cancel()
                  return DownloadResult.Failed(STRINGS[4])
                } catch (e: Throwable) {
                  call.cancel()
                  return DownloadResult.Failed(e.message ?: STRINGS[57])
                }

                sink.writeAll(source)
                sink.flush()
              }
            }
          }
        }

        return toDownloadResult(response, targetFile.length())
      } catch (e: Throwable) {
        Logger.info(e, "${STRINGS[5]}${call.request().url}${STRINGS[27]}${e.message}")
        return DownloadResult.Failed(e.message ?: STRINGS[57])
      }
    }
  }

  /**
   * Load a file (any file) from a url and store it at a path on the filesystem. If the file already has the full size, it won't be downloaded again.
   * This will attempt to continue the download if the connection is cut off. It will retry up to 20 times before abandoning.
   *
   * @param url The url to fetch
   * @param targetFile The place to store the file
   * @param maxsize If not -1, then limit the maximum size of the file that can be downloaded
   * @param progress The ActionProgress that the downloader can update
   */
  suspend fun getFile(url: String, targetFile: File, maxsize: Long, progress: ActionProgress, authorization: String? = null): DownloadResult {
    // Check if there's already a pending download
    val pendingProgress = downloadManager.registerDownload(url, progress)
    if (pendingProgress != progress) {
      val unlocker = Mutex(true)
      pendingProgress.destroyed { unlocker.unlock() }

      // Wait for the other download to finish
      unlocker.lock()

      // If the other download did not produce the full file, give up
      if (pendingProgress.isCancelled() || targetFile.length() != maxsize) {
        return DownloadResult.Failed(STRINGS[19])
      }
    }

    // Let's check if perhaps we've already got the content in our download folder
    val existingLength = targetFile.length()
    if (existingLength == maxsize) {
      return DownloadResult.Downloaded(null, null, null, null, null, maxsize)
    }

    // Only advance the progress if we've downloaded more than the current step
    if (existingLength > progress.currentStep) {
      progress.advance(existingLength - progress.currentStep)
    }

    progress.totalSteps(maxsize)

    // Make the request ready for when we need it
    val requestBuilder = createNewRequest(url, null, authorization).get()

    // Retry this a maximum number of times if there are failures
    for (tries in 0 until 20) {
      val result = getFromOffset(requestBuilder, targetFile.length(), targetFile, maxsize, progress)

      when (result) {
        is DownloadResult.Failed -> {
          Logger.info("${STRINGS[2]}${result.error}${STRINGS[54]}")

          // Sleep in between various attempts at downloading to give the connection / network a
          // chance to recover.
          delay(1000L * tries)
        }
        else -> return result
      }
    }

    return DownloadResult.Failed("${STRINGS[29]}$url${STRINGS[24]}20${STRINGS[1]}")
  }

  private fun OkHttpClient.Builder.setupProxy(): OkHttpClient.Builder {
    return setupProxy(this, settingsManager.settings.proxy)
  }

  /**
   * @param builder The builder of the OkHttpClient that should have the proxy setup on it
   * @param proxySettings The proxy settings to apply
   * Setup the proxy if it's either enabled or is a 'smart' proxy that automatically gets the
   * proxy settings from the operating system.
   */
  fun setupProxy(builder: OkHttpClient.Builder, proxySettings: ProxySettings): OkHttpClient.Builder {
    if (proxySettings.type == ProxyType.DISABLED)
      return builder

    try {
      if (proxySettings.type == ProxyType.SYSTEM || proxySettings.type == ProxyType.AUTOMATIC) {
        var proxySelector: ProxySelector

        if (proxySettings.type == ProxyType.SYSTEM) {
          // ProxySearch is used to find the "most appropriate" proxy based on operating system
          val proxySearch = ProxySearch()
          if (OS.isLinux()) {
            proxySearch.addStrategy(ProxySearch.Strategy.GNOME)
            proxySearch.addStrategy(ProxySearch.Strategy.KDE)
            proxySearch.addStrategy(ProxySearch.Strategy.ENV_VAR)
            proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX)
          }
          else if (OS.isWindows()) {
            proxySearch.addStrategy(ProxySearch.Strategy.WIN)
            proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX)
            proxySearch.addStrategy(ProxySearch.Strategy.JAVA)
          }
          else {
            proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT)
          }

          proxySelector = proxySearch.proxySelector
        } else {
          proxySelector = ProxyUtil.buildPacSelectorForUrl(proxySettings.configurationUrl)
        }

        val proxies = proxySelector.select(URI(STRINGS[56]))
                ?: return builder

        // Use the first proxy that's not a direct connection. There may be more than one
        // but we can only ever use one, so pick the first one.
        val match = proxies.firstOrNull { it.type() != Proxy.Type.DIRECT }
                ?: return builder

        Logger.debug(STRINGS[45] + match)

        builder.proxy(match)
      }
      else {
        builder.proxy(Proxy(proxySettings.type.toJavaType(), InetSocketAddress(proxySettings.host, proxySettings.port)))
      }

      builder.proxyAuthenticator(ProxyAuthenticator(settingsManager))
    }
    catch (e: Throwable) {
      Logger.info(e, STRINGS[10])
    }

    return builder
  }

  /**
   * Let the certificate manager add its trusted certificates to this builder
   */
  private fun OkHttpClient.Builder.setupTrustedCertificates(): OkHttpClient.Builder
  {
    settingsManager.certificateManager.setupTrustedCertificates(this)
    return this
  }

  /**
   * Convert from our internal representation of the proxy type to a Java type
   */
  private fun ProxyType.toJavaType(): Proxy.Type {
    return when (this) {
      ProxyType.DISABLED -> Proxy.Type.DIRECT
      ProxyType.HTTP -> Proxy.Type.HTTP
      ProxyType.SOCKS -> Proxy.Type.SOCKS
      else -> error(STRINGS[36])
    }
  }

  private companion object {
    /**
     * Table of the string literals of this class, decoded from their packed form
     */
    private val STRINGS: Array<String> = ArrayList<String>(61).also {
      unpack(it, "", 0x11, 81)
      unpack(it, "", 0x0f, 48)
    }.toTypedArray()

    /**
     * Splits the packed text into chunks, each one prefixed by its length (except the first),
     * and decodes every chunk with the given key
     */
    private fun unpack(into: MutableList<String>, packed: String, firstLength: Int, key: Int) {
      var length = firstLength
      var index = -1
      while (true) {
        index++
        into.add(decode(key, prepare(packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) return
        length = packed[index].code
      }
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 1).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 22
          1 -> 87
          2 -> 20
          3 -> 112
          4 -> 25
          5 -> 3
          else -> 1
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
