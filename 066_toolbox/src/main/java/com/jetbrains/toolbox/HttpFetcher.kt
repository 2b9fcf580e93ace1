/*
 * Performs HTTP requests and turns their responses into DownloadOutcome2 values, with the body
 * bytes where the caller wants them. Each path builds a request with buildRequest, gets a fresh
 * client from buildClient, suspends in awaitCall until the call completes, and maps the status
 * with toResult. buildClient reads the current network settings from settingsManager on every
 * request, so proxy changes apply to the next call. download runs downloadFrom in a retry loop
 * that resumes from the target file's current length and checks the progress reporter for skips
 * while streaming. Message texts come from the strings table built once in the companion object.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.serialization.Attribute
import com.jetbrains.toolbox.serialization.NetworkSettings
import d.I8
import d.J1
import d.JB
import d.JP
import d.JR
import d.JS
import d.JV
import d.JW
import d.JX
import e.Oe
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
import org.tinylog.kotlin.Logger

/**
 * Keeps no per-request state; the only field it sets up once is the lazily created ProxySearch.
 */
class HttpFetcher(private val settingsManager: SettingsManager) {

    // ── Full request, returns response body as ByteArray? (caller decides encoding) ──

    suspend fun fetchWithQuery(
        url: String, lastModified: String?, maxsize: Long, progress: ProgressReporter,
        query: Map<String, String>, authorization: String?,
    ): Pair<DownloadOutcome2, ByteArray?> {
        // Each query pair is added to the builder in map order before the form body is built and
        // attached to the request.
        val builder = JB()
        query.forEach { (k, v) -> builder.a(k, v) }
        val formBody = builder.a()
        val request = buildRequest(url, lastModified, authorization).a(formBody)

        val response: J1
        try {
            val call = buildClient().a(request.c())
            response = awaitCall(call)
        } catch (e: Throwable) {
            // Any failure while starting or awaiting the call becomes a DownloadError with an
            // empty body, so callers never see a thrown transport error.
            return DownloadError(e.message ?: strings[48]) to byteArrayOf()
        }

        // A non-2xx status still reaches readBody, so an error outcome can come with the server's
        // body bytes.
        val result = toResult(response, null)
        val body = readBody(response) ?: byteArrayOf()
        return result to body
    }

    suspend fun fetchJson(
        url: String, lastModified: String?, maxsize: Long, progress: ProgressReporter,
        json: JsonObject,
    ): Pair<DownloadOutcome2, ByteArray?> {
        // Same flow as fetchWithQuery, but the body is the JSON object serialized to a string
        // under the media type taken from the strings table.
        val request = buildRequest(url, lastModified, null).a(
            JX.a.a(JP.g.a(strings[24]), FileUtils.toJsonString(json))
        )

        val response: J1
        try {
            val call = buildClient().a(request.c())
            response = awaitCall(call)
        } catch (e: Throwable) {
            return DownloadError(e.message ?: strings[48]) to byteArrayOf()
        }

        val result = toResult(response, null)
        val body = readBody(response) ?: byteArrayOf()
        return result to body
    }

    /**
     * Returns null instead of throwing when the body cannot be read, after logging the error with
     * a value taken from the response; callers replace null with an empty array.
     */
    private fun readBody(response: J1): ByteArray? {
        return try {
            response.k()?.e()
        } catch (e: Throwable) {
            Logger.error(e, strings[16] + response.e().d())
            null
        }
    }

    /**
     * Runs synchronously, unlike the other entry points; the response is closed by use once the
     * handler returns, so the handler must not keep it.
     */
    fun <Y> execute(request: JW, handler: (JV, J1) -> Y): Y {
        val httpRequest = request.c()
        val response = buildClient().a(httpRequest).a()
        return response.use { handler(httpRequest, it) }
    }

    // ── Core HTTP with authorization, returns body bytes ──

    suspend fun fetchWithAuth(
        url: String, lastModified: String?, maxsize: Long, progress: ProgressReporter,
        authorization: String? = null,
    ): Pair<DownloadOutcome2, ByteArray?> {
        val requestBuilder = buildRequest(url, lastModified, authorization).a()
        val httpRequest = requestBuilder.c()

        val response: J1
        try {
            val call = buildClient().a(httpRequest)
            response = awaitCall(call)
        } catch (e: ConnectException) {
            // ConnectException is caught before Throwable so a refused connection gets a message
            // built around the request's target rather than the exception text.
            return DownloadError(strings[35] + httpRequest.d().n() + strings[10]) to byteArrayOf()
        } catch (e: Throwable) {
            return DownloadError(e.message ?: strings[6]) to byteArrayOf()
        }

        // For 403 the body text is passed to progress.reportError before the status is mapped, and
        // the body bytes are dropped.
        if (response.h() == 403) {
            val error = response.k()?.f() ?: strings[42]
            progress.reportError(error)
            return toResult(response, null) to byteArrayOf()
        }

        // A missing body yields null, which is returned as an empty array below.
        val body: ByteArray? = response.k()?.c()?.use { it.readBytes() }

        val result = toResult(response, null)
        return result to (body ?: byteArrayOf())
    }

    // ── Suspend wrapper for an asynchronous call ──

    private suspend fun awaitCall(call: I8): J1 {
        // Suspends until ContinuationCallback resumes the coroutine; if the coroutine is cancelled
        // first, call.b() runs.
        return suspendCancellableCoroutine { cont ->
            call.a(ContinuationCallback(cont))
            cont.invokeOnCancellation { call.b() }
        }
    }

    // ── Request builder ──

    fun buildRequest(url: String, lastModified: String?, authorization: String?): JW {
        // Returns the builder rather than a finished request so callers can still attach a body or
        // method; lastModified and authorization are added only when non-null.
        val builder = JW()
            .a(url)
            .a(strings[1], SystemPropertyHolder.propertyValue)
            .a(strings[9], strings[21])
            .a(strings[13], strings[51])
        if (lastModified != null) builder.b(strings[36], lastModified)
        if (authorization != null) builder.b(strings[30], authorization)
        builder.b(strings[8], strings[11])
        return builder
    }

    // ── Response parsing ──

    private fun toResult(response: J1, size: Long?): DownloadOutcome2 {
        // Every status outside 200..299 becomes an error or not-modified outcome; for example 304
        // gives DownloadNotModified and 418 falls to the else branch with the code appended.
        val code = response.h()
        if (code !in 200..299) {
            return when (code) {
                304 -> DownloadNotModified
                400 -> {
                    Logger.a(strings[0] + response.e().d() + strings[17])
                    Logger.a(response.e().f().toString())
                    DownloadError(strings[15])
                }
                401 -> DownloadError(strings[18])
                403 -> DownloadError(strings[41])
                404 -> DownloadError(response.e().d().toString() + strings[40])
                500 -> DownloadError(strings[28])
                else -> DownloadError(strings[25] + response.h())
            }
        }

        val modifiedDate = response.a(strings[7])
        val etag = response.a(strings[39])
        val fingerprint = response.a(strings[27])
        // An explicit size wins; otherwise the header is parsed, and a missing or non-numeric
        // value such as "abc" gives 0.
        val totalSize = size ?: response.a(strings[43])?.toLongOrNull() ?: 0L

        return DownloadSuccess(null, modifiedDate, etag, null, fingerprint, totalSize)
    }

    // ── Download ──

    private suspend fun downloadFrom(
        request: JW, fromByte: Long, targetFile: File, maxsize: Long, progress: ProgressReporter,
    ): DownloadOutcome2 {
        // A maxsize of -1 means no limit; with maxsize 500 and a 600-byte partial file the
        // download fails before any request is sent.
        if (maxsize != -1L && fromByte > maxsize) {
            return DownloadError(strings[4] + fromByte + strings[19] + maxsize)
        }

        if (fromByte > 0) {
            // Resuming adds a header whose value is strings[5], then the offset, then a dash, so a
            // 5000-byte file asks for data from byte 5000 onward.
            request.a(strings[34], strings[5] + fromByte + '-')
        }

        val call = buildClient().a(request.c())
        val response = awaitCall(call)

        Logger.info(strings[12] + response.e().d())
        // The error response is closed by use before its status is mapped.
        if (response.h() !in 200..299) return response.use { toResult(it, null) }

        // Пока идёт загрузка, отмена прогресса отменяет и сам вызов.
        progress.cancellation().register { call.b() }.use {
            val source = response.k()?.d()
                ?: return toResult(response, 0L)

            val sink = Oe.a(Oe.a(targetFile))
            val buffer = sink.a()
            source.use {
                sink.use {
                    while (true) {
                        try {
                            // Reads at most 16384 bytes per step; a negative count ends the loop.
                            val bytesRead = source.b(buffer, 16384L)
                            sink.flush()
                            if (bytesRead < 0) break
                            // Сообщаем о прочитанных байтах.
                            runBlocking { progress.advance(bytesRead) }

                            // A skip requested through the progress reporter stops the call and
                            // returns DownloadSkipped at once, leaving the partial file in place.
                            if (progress.isSkipped()) {
                                call.b()
                                return DownloadSkipped
                            }

                            // When call.c() is true the outcome depends on whether a skip was also
                            // requested.
                            if (call.c()) {
                                return if (progress.isSkipped()) {
                                    DownloadSkipped
                                } else {
                                    DownloadError(strings[31])
                                }
                            }
                        } catch (e: InterruptedIOException) {
                            // InterruptedIOException gets its own message; any other error uses
                            // the exception message or a fallback, and both run call.b() first.
                            call.b()
                            return DownloadError(strings[33])
                        } catch (e: Throwable) {
                            call.b()
                            return DownloadError(e.message ?: strings[48])
                        }
                    }
                }
            }
        }

        // The reported size is the file length after writing, not the header value.
        return toResult(response, targetFile.length())
    }

    suspend fun download(
        url: String, targetFile: File, maxsize: Long, progress: ProgressReporter,
        authorization: String?,
    ): DownloadOutcome2 {
        // The same request builder is passed to every attempt; each attempt restarts from whatever
        // the file already holds.
        progress.setMaxSize(maxsize)
        val request = buildRequest(url, null, authorization).a()

        // До 20 попыток, пауза перед каждой следующей растёт на секунду.
        for (attempt in 0..19) {
            val result = downloadFrom(request, targetFile.length(), targetFile, maxsize, progress)
            if (result is DownloadError) {
                Logger.info(strings[29] + result.message + strings[46])
                // The wait is 1000 ms times the attempt index, so the first retry follows
                // immediately and the last waits 19 s.
                delay(1000L * attempt)
            } else return result
        }

        // Reached only after all 20 attempts returned DownloadError.
        return DownloadError(strings[47] + url + strings[14] + 20 + strings[3])
    }

    // ── Network (proxy) ──

    // region network — proxy

    private fun configureTimeouts(builder: JS): JS {
        // Duration.ZERO is passed to three of the builder's duration setters.
        val noTimeout = Duration.ZERO
        builder.b(noTimeout)
        builder.c(noTimeout)
        builder.a(noTimeout)
        return builder.a(true)
    }


    /**
     * The order matters: proxy first, then timeouts, then the bridge settings, which run last on
     * the shared builder.
     */
    private fun buildClient(): JR {
        return applyClientSettings(configureTimeouts(applyProxy(JS())))
            .E()
    }

    private fun applyProxy(builder: JS): JS {
        return applyProxySettings(builder, settingsManager.snapshot().networkSettings)
    }

    fun applyProxySettings(builder: JS, settings: NetworkSettings): JS {
        // DISABLED leaves the builder untouched and attaches no authenticator.
        if (settings.mode == Attribute.DISABLED) return builder

        // SYSTEM asks ProxySearch for a selector, while AUTOMATIC builds one from the PAC URL.
        if (settings.mode == Attribute.SYSTEM || settings.mode == Attribute.AUTOMATIC) {
            val proxySelector = if (settings.mode == Attribute.SYSTEM) {
                proxySearch().getProxySelector()
            } else {
                ProxyUtil.buildPacSelectorForUrl(settings.pacUrl)
            }

            // Only the first non-DIRECT entry selected for a fixed URI is used; if every entry is
            // DIRECT, no proxy or authenticator is set.
            val proxies = proxySelector.select(URI(strings[20]))
            val proxy = proxies?.firstOrNull { it.type() != Proxy.Type.DIRECT }
            if (proxy == null) {
                // Does not use any proxy, that's ok! Attempt connection without proxy.
                return builder
            }

            Logger.a(strings[23] + proxy.toString())
            builder.a(proxy)
        } else {
            // Any other mode is a manual proxy at the stored host and port; toProxyType throws for
            // modes it does not map.
            val proxy = Proxy(settings.mode.toProxyType(), InetSocketAddress(settings.host, settings.port))
            builder.a(proxy)
        }
        // Reached only when a proxy was set, so proxy credentials are supplied only through a
        // configured proxy.
        builder.a(ProxyAuthenticator(settingsManager))
        return builder
    }

    private fun applyClientSettings(builder: JS): JS {
        settingsManager.settingsBridge.applyTo(builder)
        return builder
    }

    /**
     * ProxySearch is created on the first SYSTEM lookup and reused afterwards.
     */
    private val proxySearchLazy = lazy { ProxySearch() }
    private fun proxySearch(): ProxySearch = proxySearchLazy.value

    private fun Attribute.toProxyType(): Proxy.Type = when (this) {
        Attribute.DISABLED -> Proxy.Type.DIRECT
        Attribute.HTTP -> Proxy.Type.HTTP
        Attribute.SOCKS -> Proxy.Type.SOCKS
        else -> error(strings[2])
    }

    // endregion

    // Таблица зашифрованных строк; элементы декодируются при загрузке класса.
    companion object {
        /**
         * Built once when the companion is initialized; every strings[...] lookup above indexes
         * this 52-entry array.
         */
        private val strings: Array<String> = buildStrings()

        private fun buildStrings(): Array<String> {
            val out = arrayOfNulls<String>(52)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 13
            var key = 101
            var pos = -1
            var secondPart = false
            // Each pass decodes one chunk into the next slot and moves past it; the character
            // after a chunk gives the next chunk's length.
            while (true) {
                pos++
                out[index++] = decryptString(key, prepareChars(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    // Длина следующего фрагмента хранится символом перед ним.
                    chunkLength = encoded[pos].code
                    continue
                }
                // After the first block runs out, the loop switches once to the second block, then
                // stops.
                if (secondPart) break
                // Второй блок строк: своя длина первого фрагмента и свой ключ.
                encoded = ""
                length = encoded.length
                chunkLength = '/'.code
                key = 23
                pos = -1
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return out as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk gets an extra XOR with 0x3a before the shared pass in
            // decryptString.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            chars.forEachIndexed { i, c ->
                val k = when (i % 7) {
                    0 -> 45
                    1 -> 28
                    2 -> 40
                    3 -> 9
                    4 -> 44
                    5 -> 46
                    else -> 58
                }
                // The mask cycles every seven characters; with key 101, character 0 is XORed with
                // 101 xor 45 = 72.
                chars[i] = (c.code xor (key xor k)).toChar()
            }
            // intern returns the pooled instance, so equal table entries share one String.
            return String(chars).intern()
        }
    }
}
