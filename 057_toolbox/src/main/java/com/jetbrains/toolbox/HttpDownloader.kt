/*
 * Sends HTTP requests, turns status codes into ResultState values, downloads files with resume and
 * retry, and configures proxies from the user's network settings. Each public fetch method builds
 * its request with buildRequest and gets a fresh client from createClient, which applies the
 * proxy, timeout and interceptor setup. It then suspends in awaitCall and converts the response
 * with mapResponse. downloadWithRetry calls downloadTo repeatedly, resuming from the target file's
 * current length. All header names, messages and fallback texts come from toolboxStrings, a table
 * decoded once when the companion object initialises.
 */
package com.jetbrains.toolbox

import c.a.Cv
import c.b.e.JsonObject
import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.model.NetworkSettings
import com.jetbrains.toolbox.ProxyMode
import d.I_
import d.J3
import d.JD
import d.JR
import d.JT
import d.JU
import d.JX
import d.JY
import d.JZ
import e.Og
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.time.Duration

/**
 * Holds no per-request state. The only shared field is the lazily created ProxySearch, and the
 * settings are read again each time a client is built.
 */
@Suppress("EnumEntryName", "UNUSED")
class HttpDownloader(
    private val settingsManager: SettingsManager,
) {

    /**
     * The ProxySearch is created only on the first SYSTEM-mode proxy lookup. Kotlin's default lazy
     * is synchronized, so concurrent callers share one instance.
     */
    private val proxySearchProvider: Lazy<ProxySearch> = lazy { ProxySearch.getDefaultProxySearch() }

    /**
     * Posts form parameters to a URL.
     * @param url The URL string to fetch.
     * @param lastModified Optional last-modified timestamp for conditional requests.
     * @param maxsize Maximum allowed size in bytes (-1 for unlimited).
     * @param progress Progress reporter for tracking or cancellation.
     * @param query Form parameters sent as the request body.
     * @param authorization Optional Authorization header value.
     * @return Pair of result state and raw data.
     */
    suspend fun fetchWithQuery(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressReporter,
        query: Map<String, String>,
        authorization: String?,
    ): Pair<ResultState, ByteArray> {
        // Collect the form parameters
        val formBuilder = JD()
        // Entries are added in the map's iteration order, and an empty map still produces a form
        // body with no fields.
        for ((key, value) in query) {
            formBuilder.a(key, value)
        }
        val formBody = formBuilder.a()

        // Build the request
        val request = buildRequest(url, lastModified, authorization)
            .a(formBody)
        // Any Throwable raised while sending or awaiting is caught here and becomes an ErrorResult
        // with an empty byte array. The message falls back to a table string when the exception
        // has none.
        val response = try {
            awaitCall(createClient().a(request.c()))
        } catch (e: Throwable) {
            return ErrorResult(e.message ?: toolboxStrings[33]) to ByteArray(0)
        }
        // A body that cannot be read becomes an empty array, but the state is still taken from the
        // status code. A 2xx response can therefore pair a WarningResult with no bytes.
        return mapResponse(response) to (readBody(response) ?: ByteArray(0))
    }

    suspend fun fetchWithJson(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressReporter,
        json: JsonObject,
    ): Pair<ResultState, ByteArray> {
        // Build the JSON request body
        val requestBody = JZ.a.a(JR.g.a(toolboxStrings[15]), FileUtils.toJsonString(json))

        // Build the request
        val request = buildRequest(url, lastModified, null)
            .a(requestBody)

        // Same error handling as fetchWithQuery: failures never throw to the caller.
        val response = try {
            awaitCall(createClient().a(request.c()))
        } catch (e: Throwable) {
            return ErrorResult(e.message ?: toolboxStrings[33]) to ByteArray(0)
        }
        return mapResponse(response) to (readBody(response) ?: ByteArray(0))
    }

    /**
     * Reads the response body, returning null on failure.
     */
    private fun readBody(response: J3): ByteArray? {
        // Read failures are logged with the request URL and reported as null rather than rethrown.
        return try {
            response.k()?.e()
        } catch (e: Throwable) {
            Logger.error(e, toolboxStrings[19] + response.e().d())
            null
        }
    }

    /**
     * Runs the request synchronously and passes the response to [handler], closing it afterwards.
     */
    fun <Y> executeRequest(request: JY, handler: (JX, J3) -> Y): Y {
        // Unlike the suspend methods, this call blocks the thread, and exceptions from sending
        // propagate to the caller.
        val builtRequest = request.c()
        val response = createClient().a(builtRequest).a()
        // The response is closed once the handler returns, so the handler must finish reading it
        // and must not keep it.
        return response.use { handler(builtRequest, response) }
    }

    /**
     * Suspends until an HTTP call completes, supporting cancellation.
     */
    private suspend fun awaitCall(call: I_): J3 =
        suspendCancellableCoroutine { continuation ->
            call.a(ContinuationCallback(continuation))
            // The coroutine stays suspended until ContinuationCallback, given the continuation,
            // resumes it. If the coroutine is cancelled first, CloseQuietly(call) is run instead.
            continuation.invokeOnCancellation(CloseQuietly(call))
        }

    fun buildRequest(url: String, lastModified: String?, authorization: String?): JY {
        // The four fixed headers are always set in this order, and the optional ones below are
        // added only when their values are non-null.
        val request = JY()
            .a(url)
            .a(toolboxStrings[14], ClientInfo.headerValue())
            .a(toolboxStrings[42], toolboxStrings[29])
            .a(toolboxStrings[11], toolboxStrings[4])
        if (lastModified != null) {
            request.b(toolboxStrings[22], lastModified)
        }
        if (authorization != null) {
            request.b(toolboxStrings[38], authorization)
        }
        // This header is added on every request, after the optional ones.
        request.b(toolboxStrings[49], toolboxStrings[18])
        return request
    }

    private fun mapResponse(response: J3, size: Long? = null): ResultState {
        val statusCode = response.h()
        // The range 200 to 299 is inclusive. An explicit size overrides the header-derived length,
        // and a missing or non-numeric header gives 0 because toLongOrNull returns null.
        return if (statusCode >= 200 && statusCode <= 299) {
            WarningResult(
                null,
                response.a(toolboxStrings[51]),
                response.a(toolboxStrings[30]),
                null,
                response.a(toolboxStrings[7]),
                size ?: response.a(toolboxStrings[47])?.toLongOrNull() ?: 0L
            )
        } else {
            // Cases 304 and 400 to 500 are specific, and 304 is the response a request carrying
            // lastModified can receive. Any other code, e.g. 502, yields the table prefix followed
            // by "502".
            when (statusCode) {
                304 -> ErrorResult2
                400 -> {
                    Logger.a(toolboxStrings[21] + response.e().d() + toolboxStrings[9])
                    Logger.a(response.e().f().toString())
                    ErrorResult(toolboxStrings[0])
                }
                401 -> ErrorResult(toolboxStrings[26]) // Unauthorized
                403 -> ErrorResult(toolboxStrings[32])
                404 -> ErrorResult(response.e().d().toString() + toolboxStrings[50])
                500 -> ErrorResult(toolboxStrings[5])
                else -> ErrorResult(toolboxStrings[45] + response.h())
            }
        }
    }

    suspend fun fetchBytes(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressReporter,
        authorization: String? = null
    ): Pair<ResultState, ByteArray> {
        // The built request is kept so the ConnectException message below can include a value
        // derived from its URL.
        val request = buildRequest(url, lastModified, authorization)
            .a().c()

        val response = try {
            awaitCall(createClient().a(request))
        } catch (e: ConnectException) {
            // ConnectException is caught before Throwable so refused connections get their own
            // message naming the target.
            return ErrorResult(toolboxStrings[25] + request.d().n() + toolboxStrings[8]) to ByteArray(0)
        } catch (e: Throwable) {
            return ErrorResult(e.message ?: toolboxStrings[35]) to ByteArray(0)
        }
        // A 403 body is read as text and sent to the progress reporter, with "no body" replaced by
        // a table string. No bytes are returned.
        if (response.h() == 403) {
            val body = response.k()?.f() ?: toolboxStrings[28]
            progress.reportMessage(body)
            return mapResponse(response) to ByteArray(0)
        }

        // The whole body is read into memory in one pass and closed by use.
        val buffer = response.k()
            ?.c()
            ?.use { it.readBytes() }

        return mapResponse(response) to (buffer ?: ByteArray(0))
    }

    private suspend fun downloadTo(request: JY, fromByte: Long, targetFile: File, maxsize: Long, progress: ProgressReporter): ResultState {
        // A maxsize of -1 disables the check. With maxsize 1000 and fromByte 1200 the download
        // fails before any request is sent.
        if (maxsize != -1L && fromByte > maxsize) {
            return ErrorResult(
                toolboxStrings[41] + fromByte + toolboxStrings[36] + maxsize
            )
        }
        // Resuming adds a header whose value ends in the offset and an open dash, e.g. "…500-" for
        // fromByte 500.
        if (fromByte > 0) {
            request.a(toolboxStrings[24], toolboxStrings[40] + fromByte + '-')
        }

        val call = createClient().a(request.c())
        val response = awaitCall(call)
        Logger.info(toolboxStrings[12] + response.e().d())
        // Non-2xx responses are closed before mapping so the connection is released.
        if (response.h() !in 200..299) return response.use { mapResponse(it) }

        // call.b() is handed to the progress scope for the duration of the copy, and the returned
        // handle is closed when the block exits.
        progress.scope().execute { call.b() }.use {
            // A response without a body counts as a completed download of size 0.
            val body = response.k()?.d() ?: return mapResponse(response, 0L)
            val source = body
            val sink = Og.a(Og.a(targetFile))
            val buffer = sink.a()
            var totalBytesRead = 0L
            source.use {
                sink.use {
                    while (true) {
                        try {
                            // totalBytesRead holds only the latest read's count of at most 16384
                            // bytes, not a running total. A negative value ends the loop.
                            totalBytesRead = source.b(buffer, TOOLBOX_BUFFER_SIZE.toLong())
                            // Flushing each chunk keeps targetFile.length() in step with the bytes
                            // received, and downloadWithRetry reads that length as the next resume
                            // offset.
                            sink.flush()
                            if (totalBytesRead < 0) {
                                break
                            }
                            runBlocking {
                                if (progress.isCancelled()) {
                                    call.b()
                                }
                            }
                            // User cancellation returns SuccessResult, which is not an
                            // ErrorResult, so downloadWithRetry stops instead of retrying.
                            if (progress.isCancelled()) {
                                call.b() // cancel the long running task
                                return SuccessResult
                            }
                            // Only a call.c() result that is not caused by user cancellation
                            // produces an ErrorResult, and that ErrorResult triggers another
                            // attempt.
                            if (call.c()) {
                                return if (progress.isCancelled()) {
                                    // We end up here when user cancels the task.
                                    SuccessResult
                                } else {
                                    ErrorResult(toolboxStrings[20])
                                }
                            }
                        } catch (e: InterruptedIOException) {
                            // InterruptedIOException is caught before Throwable so it gets its own
                            // message. Both paths call call.b() before returning.
                            call.b()
                            return ErrorResult(toolboxStrings[31])
                        } catch (e: Throwable) {
                            call.b()
                            return ErrorResult(e.message ?: toolboxStrings[33])
                        }
                    }
                }
            }
        }

        // The reported size is the file length, so bytes from earlier attempts are included.
        return mapResponse(response, targetFile.length())
    }

    suspend fun downloadWithRetry(
        url: String,
        targetFile: File,
        maxsize: Long,
        progress: ProgressReporter,
        authorization: String?
    ): ResultState {
        progress.delay(maxsize)
        // The request is built once and reused by every attempt. downloadTo adds the resume header
        // to it on each call.
        val downloadRequest = buildRequest(url, null, authorization).a()
        for (attempt in 0 until TOOLBOX_MAX_RETRY) {
            // The offset is re-read from disk each attempt, so an existing partial file is resumed
            // even on the first attempt.
            val downloaded = targetFile.length()
            val result = downloadTo(downloadRequest, downloaded, targetFile, maxsize, progress)
            if (result is ErrorResult) {
                Logger.info(toolboxStrings[39] + result.message + toolboxStrings[44])
                // Cv.a receives 1000 × attempt, i.e. 0 on the first failure, 1000 on the second
                // and 19000 on the last.
                Cv.a(1000L * attempt)
                continue
            } else {
                return result
            }
        }
        // Reached only after all 20 attempts returned ErrorResult.
        return ErrorResult(toolboxStrings[48] + url + toolboxStrings[46] + TOOLBOX_MAX_RETRY + toolboxStrings[3])
    }

    /**
     * A new builder is configured on every call, so changes to the network settings apply to the
     * next request.
     */
    private fun createClient(): JT {
        return applyInterceptors(
            configureTimeouts(
                applyDefaultProxy(JU())
            )
        ).E()
    }

    private fun configureTimeouts(clientBuilder: JU): JU {
        clientBuilder.b(Duration.ZERO)
        clientBuilder.c(Duration.ZERO)
        clientBuilder.a(Duration.ZERO)
        return clientBuilder.a(true)
    }

    private fun applyDefaultProxy(clientBuilder: JU): JU {
        return applyProxySettings(clientBuilder, settingsManager.metadata.networkSettings)
    }

    fun applyProxySettings(clientBuilder: JU, networkSettings: NetworkSettings): JU {
        // In DISABLED mode the builder is returned untouched and no proxy authenticator is
        // attached.
        if (networkSettings.mode == ProxyMode.DISABLED) {
            return clientBuilder
        }
        // SYSTEM asks ProxySearch for the platform selector, while AUTOMATIC builds one from the
        // PAC URL. If no selector is found, no proxy is used.
        if (networkSettings.mode == ProxyMode.SYSTEM || networkSettings.mode == ProxyMode.AUTOMATIC) {
            val ps = (if (networkSettings.mode == ProxyMode.SYSTEM) {
                getProxySearch().getProxySelector()
            } else
                ProxyUtil.buildPacSelectorForUrl(networkSettings.pacUrl))
                ?: return clientBuilder // No proxy selector found
            // The proxy is chosen once per client for a single table URI, and that choice applies
            // to every request the client makes.
            val selectorList: List<Proxy?>? = ps.select(URI(toolboxStrings[23]))
            if (selectorList == null) {
                return clientBuilder
            }
            // The first non-DIRECT entry wins, and a null entry in the list would throw at p!!.
            val p = selectorList.firstOrNull { p: Proxy? ->
                p!!.type() != Proxy.Type.DIRECT
            } ?: return clientBuilder // No proxy
            Logger.a(toolboxStrings[16] + p)
            clientBuilder.a(p)
        } else {
            // Manual HTTP or SOCKS proxies use the configured host and port. toProxyType throws
            // for modes other than DISABLED, HTTP and SOCKS.
            clientBuilder.a(Proxy(toProxyType(networkSettings.mode), InetSocketAddress(networkSettings.host, networkSettings.port)))
        }
        // The authenticator is attached only on paths that set a proxy.
        clientBuilder.a(ProxyAuthenticator(this.settingsManager))
        return clientBuilder
    }

    private fun getProxySearch(): ProxySearch {
        return proxySearchProvider.value
    }

    private fun applyInterceptors(clientBuilder: JU): JU {
        settingsManager.getUpdateNotifier().a(clientBuilder)
        return clientBuilder
    }

    private fun toProxyType(proxyMode: ProxyMode): Proxy.Type {
        when (proxyMode) {
            ProxyMode.DISABLED -> return Proxy.Type.DIRECT
            ProxyMode.HTTP -> return Proxy.Type.HTTP
            ProxyMode.SOCKS -> return Proxy.Type.SOCKS
            else -> throw IllegalStateException(toolboxStrings[13])
        }
    }

    companion object {
        private const val TOOLBOX_BUFFER_SIZE = 16384
        private const val TOOLBOX_MAX_RETRY = 20

        /**
         * Decoded once when the companion object is initialised, and indexed by every message and
         * header lookup above.
         */
        private val toolboxStrings: Array<String> = decodeStrings()

        // Decodes the class's string table from its two encoded segments.
        private fun decodeStrings(): Array<String> {
            // The table has 52 slots, filled in order by count.
            val result = Array(52) { "" }
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 11
            var offset = -1
            var secondPart = false
            while (true) {
                offset++
                val key = if (secondPart) 61 else 82
                // The first segment uses key 82 and an initial slice length of 11, and the second
                // uses key 61 and 10. Each later slice length is read from the char code just
                // after the previous slice.
                result[count++] = decode(key, toChars(source.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = source[offset].code
                    continue
                }
                // After the second segment is exhausted, decoding stops.
                if (secondPart) {
                    break
                }
                source = ""
                length = source.length
                chunk = 10
                offset = -1
                secondPart = true
            }
            return result
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-character slices get an extra XOR with 0x45 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x45).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Masks cycle by index mod 7, so characters 0 and 7 share mask 85. Each character
                // is XORed with key xor mask.
                val mask = when (i % 7) {
                    0 -> 85
                    1 -> 42
                    2 -> 55
                    3 -> 31
                    4 -> 88
                    5 -> 10
                    else -> 69
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
