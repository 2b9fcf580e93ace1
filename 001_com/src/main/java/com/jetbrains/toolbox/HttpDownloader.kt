/*
 * Performs HTTP downloads and fetches and turns each response into a ProxyResult. Every request
 * gets a new client from createClient, which applies the proxy chosen from the current connection
 * settings, passes Duration.ZERO to three builder setters and then applies the settings store's
 * customizers. downloadFile retries downloadRange up to 20 times, resuming from the bytes already
 * in the target file, while the fetch methods make one attempt and return the result paired with
 * the body bytes. Status codes are mapped in toResult, and all literal strings come from a table
 * decoded once when the companion object is initialised.
 */
package com.jetbrains.toolbox

import c.a.BP
import c.a.Ct
import c.b.e.JsonObject
import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.serialization.ConnectionSettings
import com.jetbrains.toolbox.serialization.ProxyMode
import d.I8
import d.J1
import d.JB
import d.JP
import d.JR
import d.JS
import d.JV
import d.JW
import d.JX
import e.NV
import e.NX
import e.NY
import e.Oe
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.suspendCancellableCoroutine
import org.tinylog.kotlin.Logger

class HttpDownloader(
    private val settingsManager: SettingsManager,
) {
    /**
     * Created only on the first SYSTEM-mode lookup and then reused, so the default ProxySearch is
     * built at most once per downloader.
     */
    private val proxySearchProvider = lazy { ProxySearch.getDefaultProxySearch() }

    private fun getProxySearch(): ProxySearch = proxySearchProvider.value

    fun buildRequest(
        url: String,
        lastModified: String?,
        authorization: String?,
    ): JW {
        val request = JW()
            .a(url)
            .a(strings[32], SystemPropertyInfo.getDescription())
            .a(strings[49], strings[46])
            .a(strings[40], strings[33])

        // Both of these optional entries are simply skipped when null, so callers without a cached
        // timestamp or credentials get the base request.
        if (lastModified != null) {
            request.b(strings[0], lastModified)
        }
        if (authorization != null) {
            request.b(strings[23], authorization)
        }
        request.b(strings[36], strings[47])

        return request
    }

    fun applyProxySettings(
        builder: JS,
        settings: ConnectionSettings,
    ): JS {
        val mode = settings.getMode()
        // A disabled proxy returns the builder untouched and also skips the ProxyAuthenticator
        // added at the end.
        if (mode == ProxyMode.DISABLED) {
            return builder
        }

        if (mode == ProxyMode.SYSTEM || mode == ProxyMode.AUTOMATIC) {
            val selector =
                if (mode == ProxyMode.SYSTEM) {
                    getProxySearch().getProxySelector()
                } else {
                    ProxyUtil.buildPacSelectorForUrl(settings.getConfigUrl())
                }

            // The selector is asked about one fixed URI, not the URL being fetched. A null list,
            // or a list holding only DIRECT entries, returns early without a proxy or an
            // authenticator.
            val proxies = selector.select(URI(strings[11])) ?: return builder
            val selectedProxy = proxies.firstOrNull { it.type() != Proxy.Type.DIRECT } ?: return builder
            Logger.a(strings[34] + selectedProxy)
            builder.a(selectedProxy)
        } else {
            // Manual HTTP or SOCKS mode: the second argument, which InetSocketAddress treats as
            // the port, comes from settings.getTimeout().
            val address = InetSocketAddress(settings.getName(), settings.getTimeout())
            val proxy = Proxy(mode.toProxyType(), address)
            builder.a(proxy)
        }
        // Reached only after a proxy has been set on the builder, so the authenticator is attached
        // only when a proxy is in use.
        builder.a(ProxyAuthenticator(settingsManager))
        return builder
    }

    /**
     * Only HTTP and SOCKS reach this from applyProxySettings. Any other mode outside the earlier
     * branches would throw IllegalStateException through error().
     */
    private fun ProxyMode.toProxyType(): Proxy.Type =
        when (this) {
            ProxyMode.DISABLED -> Proxy.Type.DIRECT
            ProxyMode.HTTP -> Proxy.Type.HTTP
            ProxyMode.SOCKS -> Proxy.Type.SOCKS
            else -> error(strings[44])
        }

    suspend fun downloadFile(
        url: String,
        targetFile: File,
        maxsize: Long,
        progress: ProgressController,
        authorization: String?,
    ): ProxyResult {
        // Called once per download with the full maxsize, before any attempt, while each chunk
        // read is reported separately in downloadRange.
        progress.advanceBy(maxsize)

        val request = buildRequest(url, null, authorization).a()

        // Each attempt resumes from the bytes already written, waiting a bit longer after every failure
        for (i in 0 until 20) {
            val result =
                downloadRange(
                    request = request,
                    fromByte = targetFile.length(),
                    targetFile = targetFile,
                    maxsize = maxsize,
                    progress = progress,
                )
            // Only FailureDetails is retried, and any other result returns at once. The value
            // passed to Ct.a grows by 1000 per attempt, so it goes 0, 1000, 2000 and so on up to
            // 19000 on the twentieth attempt.
            if (result is FailureDetails) {
                Logger.info(strings[1] + result.message + strings[50])
                Ct.a(1000L * i)
            } else {
                return result
            }
        }

        // Reached only when all 20 attempts returned FailureDetails. The message embeds the URL
        // and the attempt count.
        return FailureDetails(strings[12] + url + strings[9] + 20 + strings[31], false)
    }

    private suspend fun downloadRange(
        request: JW,
        fromByte: Long,
        targetFile: File,
        maxsize: Long,
        progress: ProgressController,
    ): ProxyResult {
        // A maxsize of -1 disables this check. With maxsize 4000, a 5000-byte partial file fails
        // here, while one of exactly 4000 bytes goes on.
        if (maxsize != -1L && fromByte > maxsize) {
            return FailureDetails(strings[6] + fromByte + strings[48] + maxsize, false)
        }

        if (fromByte > 0) {
            // Resumes from the current file length: fromByte 1024 gives the value strings[17] +
            // "1024-". A fresh file of length 0 adds no such entry.
            request.a(strings[14], strings[17] + fromByte + '-')
        }

        val call = createClient().a(request.c())
        val response = awaitResponse(call)
        Logger.info(strings[18] + response.e().d())
        // Non-2xx responses are closed by use and mapped through toResult, so no body is read for
        // them.
        if (response.h() !in 200..299) return response.use { toResult(it) }

        // For the whole read, emissions on the primary flow call call.b(). The subscription is
        // closed when this block exits, including on the early returns inside it.
        progress.getPrimaryFlow().subscribe { call.b() }.use {
            val source: NY = response.k()?.d() ?: return toResult(response, 0L)

            val sink: NX = Oe.a(Oe.a(targetFile))
            val buffer: NV = sink.a()
            source.use {
                sink.use {
                    while (true) {
                        try {
                            // Reads at most 16384 bytes per step into the buffer. The sink is
                            // flushed after each read, so the file length stays accurate for the
                            // next attempt's resume offset.
                            val read = source.b(buffer, 16384L)
                            sink.flush()
                            if (read < 0) break

                            BP.a {
                                progress.reportProgress(read)
                            }
                            // When the progress controller reports isShowing, the call is stopped
                            // and NotConfigured is returned in place of a failure, so downloadFile
                            // does not retry.
                            if (progress.isShowing()) {
                                call.b()
                                return NotConfigured
                            }
                            if (call.c()) {
                                return if (progress.isShowing()) NotConfigured else FailureDetails(strings[24], false)
                            }
                        } catch (e: InterruptedIOException) {
                            call.b()
                            return FailureDetails(strings[42], false)
                        } catch (e: Throwable) {
                            call.b()
                            return FailureDetails(e.message ?: strings[43], false)
                        }
                    }
                }
            }
        }
        // The reported size is the file length on disk, which includes bytes written by earlier
        // attempts, not only this response's body.
        return toResult(response, targetFile.length())
    }

    /**
     * When size is null, the length comes from a response header parsed with toLongOrNull. A
     * missing or non-numeric header such as "abc" yields 0L in the result.
     */
    private fun toResult(
        response: J1,
        size: Long? = null,
    ): ProxyResult {
        val code = response.h()
        if (code < 200 || code > 299) {
            // 304 maps to Disabled and the listed codes get fixed messages. 400 also logs two
            // response details before failing, and any other non-2xx code includes the numeric
            // code in its message.
            return when (code) {
                304 -> Disabled
                400 -> {
                    Logger.a(strings[7] + response.e().d() + strings[51])
                    Logger.a(response.e().f().toString())
                    return FailureDetails(strings[20], false)
                }
                401 -> FailureDetails(strings[19], false)
                403 -> FailureDetails(strings[13], false)
                404 -> FailureDetails(response.e().d() + strings[29], false)
                500 -> FailureDetails(strings[22], false)
                else -> FailureDetails(strings[30] + response.h(), false)
            }
        }
        val eTag = response.a(strings[39])
        val lastModifiedTime = response.a(strings[27])
        val acceptRanges = response.a(strings[41])
        val contentLength = size ?: response.a(strings[8])?.toLongOrNull()

        return ProxyDetails(
            null,
            eTag,
            lastModifiedTime,
            null,
            acceptRanges,
            contentLength ?: 0L,
        )
    }

    private fun createClient(): JR =
        JS()
            .let { withProxy(it) }
            .let { configureTimeouts(it) }
            .let { applyCustomizers(it) }
            .E()

    /**
     * A fresh settings snapshot is taken for each client, so proxy changes apply to the next
     * request without rebuilding the downloader.
     */
    private fun withProxy(builder: JS): JS = applyProxySettings(builder, settingsManager.getSnapshot().getConnectionSettings())

    private fun configureTimeouts(builder: JS): JS {
        val duration = Duration.ZERO
        builder.b(duration)
        builder.c(duration)
        builder.a(duration)
        return builder.a(true)
    }

    private fun applyCustomizers(builder: JS): JS {
        // Runs last in createClient, so the store's configure can override the proxy and the
        // values set before it.
        settingsManager.getSettingsStore().configure(builder)
        return builder
    }

    /**
     * CallbackHandler receives the continuation that resumes this suspension. If the coroutine is
     * cancelled first, call.b() is invoked on the pending call.
     */
    private suspend fun awaitResponse(call: I8): J1 =
        suspendCancellableCoroutine { cont ->
            call.a(CallbackHandler(cont))
            cont.invokeOnCancellation { call.b() }
        }

    suspend fun fetchWithQuery(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressController,
        query: Map<String, String>,
        authorization: String?,
    ): Pair<ProxyResult, ByteArray> {
        val bodyBuilder = JB()
        // Every map entry is added in the map's iteration order. An empty map still produces a
        // body from bodyBuilder.a().
        for (entry in query.entries) {
            bodyBuilder.a(entry.key, entry.value)
        }
        val body = bodyBuilder.a()
        val request =
            buildRequest(
                url,
                lastModified,
                authorization,
            )
                .a(body)
        val response =
            try {
                awaitResponse(createClient().a(request.c()))
            } catch (e: Throwable) {
                return FailureDetails(e.message ?: strings[43], false) to ByteArray(0)
            }
        val result = toResult(response, null)
        // The body is read even for non-2xx results. A body that cannot be read is logged in
        // readBody and becomes an empty array.
        val bytes = readBody(response) ?: ByteArray(0)
        return result to bytes
    }

    suspend fun fetchWithJson(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressController,
        json: JsonObject,
    ): Pair<ProxyResult, ByteArray> {
        // The JSON object is serialised with FileUtils2.toJsonString and paired with a media type
        // parsed from strings[21]. No authorization is sent.
        val body = JX.a.a(JP.g.a(strings[21]), FileUtils2.toJsonString(json))
        val request =
            buildRequest(
                url,
                lastModified,
                null,
            )
                .a(body)
        val response =
            try {
                awaitResponse(createClient().a(request.c()))
            } catch (e: Throwable) {
                return FailureDetails(e.message ?: strings[10], false) to ByteArray(0)
            }
        val result = toResult(response, null)
        val bytes = readBody(response) ?: ByteArray(0)
        return result to bytes
    }

    suspend fun fetchWithAuthorization(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressController,
        authorization: String? = null,
    ): Pair<ProxyResult, ByteArray> {
        val request =
            buildRequest(
                url,
                lastModified,
                authorization,
            )
                .a()
        val jvRequest = request.c()

        val response =
            try {
                awaitResponse(createClient().a(jvRequest))
            } catch (e: ConnectException) {
                return FailureDetails(
                    strings[16] +
                        jvRequest.d().n() +
                        strings[3],
                    false,
                ) to ByteArray(0)
            } catch (e: Throwable) {
                return FailureDetails(e.message ?: strings[43], false) to ByteArray(0)
            }
        // On 403 the body text, or strings[26] when there is none, becomes the progress
        // description, and an empty array is returned with the mapped failure.
        if (response.h() == HttpURLConnection.HTTP_FORBIDDEN) {
            val body = response.k()?.f() ?: strings[26]
            progress.setDescription(body)
            return toResult(response, null) to ByteArray(0)
        }

        val bytes =
            response
                .k()
                ?.c()
                ?.use { it.readBytes() }
        return toResult(response, null) to (bytes ?: ByteArray(0))
    }

    /**
     * Runs the call synchronously through call.a(). The response is closed by use once the handler
     * returns, so the handler must finish with it before returning.
     */
    fun <Y> execute(
        request: JW,
        handler: (JV, J1) -> Y,
    ): Y {
        val jvRequest = request.c()
        val call = createClient().a(jvRequest)
        call.a().use { response ->
            return handler(jvRequest, response)
        }
    }

    /**
     * Catches every throwable while reading, logs it with a response detail and returns null,
     * which callers turn into an empty array.
     */
    private fun readBody(response: J1) =
        try {
            response.k()?.e()
        } catch (e: Throwable) {
            Logger.error(
                e,
                strings[38] +
                    response.e().d(),
            )
            null
        }

    companion object {
        /**
         * Decoded once at class initialisation. Every member reads this table by a fixed index, so
         * entry order must stay aligned with those indices.
         */
        private val strings: Array<String> = buildStrings()

        // Decodes the string table: each block is a run of length-prefixed chunks, each block with its own key
        private fun buildStrings(): Array<String> {
            val ss = arrayOfNulls<String>(52)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 17
            var index = -1
            var key = 45
            var lastBlock = false
            while (true) {
                index++
                val chunk = encoded.substring(index, index + chunkLength)
                ss[count++] = decodeString(key, toXorChars(chunk))
                index += chunkLength
                if (index < length) {
                    // The character after each chunk gives the next chunk's length.
                    chunkLength = encoded[index].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 10
                index = -1
                key = 74
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return ss as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Single-character chunks get an extra XOR with 108 before the positional XOR in
            // decodeString.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 108).toChar()
            }
            return cs
        }

        private fun decodeString(
            key: Int,
            chars: CharArray,
        ): String {
            // Each character is XORed with key XOR one of seven masks picked by index % 7, so the
            // mask sequence repeats every seven characters.
            for (index in chars.indices) {
                val mask =
                    when (index % 7) {
                        0 -> 96
                        1 -> 48
                        2 -> 114
                        3 -> 55
                        4 -> 56
                        5 -> 60
                        else -> 108
                    }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes repeated decoded values share one String instance.
            return String(chars).intern()
        }
    }
}
