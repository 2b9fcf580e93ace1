/*
 * Sends HTTP requests and downloads files, building a fresh client for every call from the current
 * proxy settings, fixed timeouts and the settings' client configurator. Each request starts in
 * buildRequest with fixed name/value pairs and optional conditional and authorization values. The
 * fetch overloads then send it and pair a DownloadResult with the body bytes. download streams a
 * reply into a file, and downloadWithRetry repeats it, resuming from the file's length. Suspending
 * sends go through awaitCall, status codes are mapped in toResult, and all literal text comes from
 * a table decoded once in the companion.
 */
package com.jetbrains.toolbox

import c.a.B0
import c.a.BP
import c.a.Ct
import c.a.FX
import c.b.e.JsonObject

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.model.AutoUpdateMode
import com.jetbrains.toolbox.model.GeneralSettings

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
import java.net.ProxySelector
import java.net.URI
import java.time.Duration

import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

import org.tinylog.kotlin.Logger

class HttpFetcher(private val settings: SettingsManager) {

    /**
     * Created lazily, so the default proxy search runs only once, on the first SYSTEM-mode proxy
     * lookup, and is then reused.
     */
    private val proxySearch = lazy { ProxySearch.getDefaultProxySearch() }

    suspend fun fetch(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressReporter,
        query: Map<String, String>,
        authorization: String?
    ): Pair<DownloadResult, ByteArray> {
        val queryBuilder = JB()
        // Each query entry is added to the JB builder in map iteration order; an empty map yields
        // a body with no entries.
        query.forEach { (k, v) -> queryBuilder.a(k, v) }

        val requestBody = queryBuilder.a()
        val request = buildRequest(url, lastModified, authorization).a(requestBody)

        // Any failure while sending becomes a DownloadError with an empty array instead of an
        // exception, so callers only inspect the returned pair.
        val response = try {
            val call = buildClient().a(request.c())
            call.awaitCall()
        } catch (e: Throwable) {
            return DownloadError(e.message ?: strings[20]) to ByteArray(0)
        }

        val result = response.toResult()
        val body = response.readBody()

        // A null body from readBody is replaced by an empty array, so the second element is never
        // null.
        return result to (body ?: ByteArray(0))
    }

    suspend fun fetch(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressReporter,
        json: JsonObject
    ): Pair<DownloadResult, ByteArray> {
        // The JSON object is converted with toKtorm and paired with a fixed media value before
        // being attached as the request body.
        val requestBody = JX.a.a(JP.g.a(strings[0]), json.toKtorm())
        val request = buildRequest(url, lastModified, null).a(requestBody)

        val response = try {
            val call = buildClient().a(request.c())
            call.awaitCall()
        } catch (e: Throwable) {
            return DownloadError(e.message ?: strings[20]) to ByteArray(0)
        }

        val result = response.toResult()
        val body = response.readBody()

        return result to (body ?: ByteArray(0))
    }

    /**
     * Reading failures are logged together with e().d() and swallowed, so both body-sending fetch
     * overloads fall back to an empty array.
     */
    private fun J1.readBody(): ByteArray? {
        return runCatching {
            k()?.e()
        }.getOrElse { throwable ->
            Logger.error(throwable, "${strings[50]}${this.e().d()}")
            null
        }
    }

    /**
     * Blocks the calling thread. The response is closed by use as soon as handler returns, so
     * handler must finish reading it and must not keep it.
     */
    fun <T> execute(request: JW, handler: (JV, J1) -> T): T {
        val builtRequest= request.c()
        val response = buildClient().a(builtRequest).a()
        return response.use { handler(builtRequest, response) }
    }

    suspend fun fetch(
        url: String,
        lastModified: String?,
        maxsize: Long,
        progress: ProgressReporter,
        authorization: String? = null
    ): Pair<DownloadResult, ByteArray> {
        val request = buildRequest(url, lastModified, authorization).a().c()
        val response = try {
            val call = buildClient().a(request)
            call.awaitCall()
        } catch (e: ConnectException) {
            return DownloadError("${strings[39]}${request.d().n()}${strings[37]}") to ByteArray(0)
        } catch (e: Throwable) {
            return DownloadError(e.message ?: strings[49]) to ByteArray(0)
        }

        // A 403 reply passes its k()?.f() text to progress.reportError before returning, and its
        // body bytes are dropped.
        if (response.h() == 403) {
            progress.reportError(response.k()?.f() ?: strings[26])
            return response.toResult() to ByteArray(0)
        }

        var body: ByteArray? = null

        // When k() or c() is null, body stays null and the result carries an empty array.
        response.k()?.c()?.use { bodyInput ->
            body = bodyInput.readBytes()
        }

        return response.toResult() to (body ?: ByteArray(0))
    }

    /**
     * Suspends until ContinuationCallback resumes the continuation. continuation.t() either
     * returns the value at once or signals suspension, as suspendCoroutineUninterceptedOrReturn
     * requires.
     */
    internal suspend fun I8.awaitCall(): J1 = suspendCoroutineUninterceptedOrReturn { uCont ->
        val continuation = FX(uCont.intercepted(), 1)
        // h() is called on the continuation before it is handed to the callback and the
        // cancellation hook.
        continuation.h()
        val cancellable: B0 = continuation
        a(ContinuationCallback(cancellable))
        // Cancel the HTTP call when the coroutine is cancelled
        cancellable.a { this@awaitCall.b() }
        continuation.t()
    }

    /**
     * Returns the unbuilt builder so each caller can attach a body and then call c() itself. The
     * lastModified and authorization values are added only when non-null.
     */
    fun buildRequest(url: String, lastModified: String?, authorization: String?): JW {
        val builder = JW()
            .a(url)
            .a(strings[4], SystemPropertyText.value())
            .a(strings[43], strings[14])
            .a(strings[44], strings[10])
        if (lastModified != null)
            builder.b(strings[23], lastModified)

        authorization?.let {
            builder.b(strings[38], it)
        }

        builder.b(strings[46], strings[13])
        return builder
    }

    /**
     * An explicit size takes precedence over the length read through a(strings[3]). A missing or
     * non-numeric length becomes 0 in DownloadSuccess. Example: status 304 yields
     * DownloadNotModified, and 404 yields an error whose text starts with e().d().
     */
    private fun J1.toResult(size: Long? = null): DownloadResult {
        val contentLength = size ?: a(strings[3])?.toLongOrNull()
        if (h() !in 200..299) {
            return when (h()) {
                304 -> DownloadNotModified
                400 -> {
                    Logger.a("${strings[11]}${e().d()}${strings[34]}")
                    Logger.a(e().f().toString())
                    DownloadError(strings[17])
                }
                401 -> DownloadError(strings[30])
                403 -> DownloadError(strings[32])
                404 -> DownloadError("${e().d()}${strings[25]}")
                500 -> DownloadError(strings[47])
                else -> DownloadError("${strings[40]}${h()}")
            }
        } else {
            val name = a(strings[6])
            val version = a(strings[42])
            val eTag = a(strings[51])
            return DownloadSuccess(null, name, version, null, eTag, contentLength ?: 0L)
        }
    }

    internal suspend fun download(
        request: JW,
        fromByte: Long,
        targetFile: File,
        maxsize: Long,
        progress: ProgressReporter
    ): DownloadResult {

        // A maxsize of -1 disables this check. Example: maxsize 1000 with fromByte 1200 returns an
        // error without sending anything.
        if (maxsize != -1L && fromByte > maxsize) {
            return DownloadError("${strings[45]}$fromByte${strings[9]}$maxsize")
        }

        // For a resumed download, the value ends with "fromByte-", asking for the rest of the file
        // from that offset.
        if (fromByte > 0) {
            request.a(strings[31], "${strings[18]}$fromByte-")
        }

        val call = buildClient().a(request.c())
        val response = call.awaitCall()
        // 8 * 2048 gives reads of at most 16384 bytes per loop.
        val bufferSize = 8 * 2048L

        Logger.info("${strings[12]}${response.e().d()}")
        // Non-2xx replies are closed through use and converted directly, so nothing is written to
        // the file.
        if (response.h() !in 200..299) return response.use { it.toResult() }

        // The subscription calls call.b() if progress is cancelled while a read is blocked, and it
        // is closed when the block exits.
        progress.cancellation().subscribe { call.b() }.use {

            // With no body source, success is reported with size 0.
            val source = response.k()?.d() ?: return response.toResult(0)

            val output = Oe.a(Oe.a(targetFile))
            val buffer = output.a()

            source.use {
                output.use {
                    while (true) {
                        try {
                            val bytesRead = source.b(buffer, bufferSize)
                            output.flush()

                            // A negative count ends the stream; the bytes already written stay in
                            // the target file.
                            if (bytesRead < 0) {
                                break
                            }

                            BP.a {
                                progress.advance(bytesRead)
                            }

                            if (progress.isCancelled()) {
                                call.b()
                                return DownloadCancelled
                            }

                            // When call.c() is true, the result is Cancelled if progress was
                            // cancelled and an error otherwise.
                            if (call.c()) {
                                return if (progress.isCancelled()) DownloadCancelled else DownloadError(strings[21])
                            }
                        } catch (io: InterruptedIOException) {
                            call.b()
                            return DownloadError(strings[5])
                        } catch (t: Throwable) {
                            call.b()
                            return DownloadError(t.message ?: strings[20])
                        }
                    }
                }
            }
        }

        // The size is the whole file length, so a resumed download reports prior bytes plus new
        // ones.
        return response.toResult(targetFile.length())
    }

    fun applyProxy(builder: JS, settings: GeneralSettings): JS {
        // DISABLED leaves the builder untouched, so no proxy authenticator is installed either.
        if (settings.mode == AutoUpdateMode.DISABLED) {
            return builder
        }

        val proxy = if (settings.mode == AutoUpdateMode.SYSTEM || settings.mode == AutoUpdateMode.AUTOMATIC) {
            val selector: ProxySelector = when (settings.mode) {
                AutoUpdateMode.SYSTEM -> proxySearch.value.getProxySelector()
                else -> ProxyUtil.buildPacSelectorForUrl(settings.pacUrl)
            }

            // A null list, or one holding only DIRECT entries, leaves the builder without a proxy.
            val connections: List<Proxy> = selector.select(URI(strings[41])) ?: return builder

            val found = connections.firstOrNull { it.type() != Proxy.Type.DIRECT } ?: return builder

            Logger.a("${strings[8]}${found}")

            found
        } else {
            Proxy(settings.mode.toProxyType(), InetSocketAddress(settings.host, settings.port))
        }

        // ProxyAuthenticator is attached only on this path, after a proxy has been chosen.
        builder.a(proxy)

        return builder.applyInterceptors()
    }

    private fun JS.applyInterceptors(): JS {
        return a(ProxyAuthenticator(settings))
    }

    /**
     * Only DISABLED, HTTP and SOCKS map to a type; any other mode reaching this function throws.
     */
    private fun AutoUpdateMode.toProxyType() = when (this) {
        AutoUpdateMode.DISABLED -> Proxy.Type.DIRECT
        AutoUpdateMode.HTTP -> Proxy.Type.HTTP
        AutoUpdateMode.SOCKS -> Proxy.Type.SOCKS
        else -> throw IllegalStateException(strings[35])
    }

    suspend fun downloadWithRetry(
        url: String,
        targetFile: File,
        maxsize: Long,
        progress: ProgressReporter,
        authorization: String?
    ): DownloadResult {

        // The total is set once, before any attempt, so progress keeps accumulating across
        // retries.
        progress.setTotal(maxsize)

        val request = buildRequest(url, null, authorization).a()

        // Each attempt resumes from the bytes already written to the target file
        val maxRetryCount = 20
        // Only DownloadError retries. Success, not-modified and cancelled results return at once.
        // Attempt i passes i * 1000 to Ct.a, so the values run 0, 1000, ... 19000.
        for (i in 0 until maxRetryCount) {
            val result = download(request, targetFile.length(), targetFile, maxsize, progress)
            if (result is DownloadError) {
                Logger.info("${strings[15]}${result.message}${strings[2]}")
                Ct.a(i * 1000L)
            } else {
                return result
            }
        }

        return DownloadError("${strings[1]}$url${strings[33]}$maxRetryCount${strings[29]}")
    }

    /**
     * A new client is built per request, so settings changes apply to the next call. The
     * configurator runs last, so anything it sets is applied after the proxy and timeout values.
     */
    private fun buildClient(): JR {
        return JS()
            .applyProxySettings()
            .configureTimeouts()
            .applyClientSettings()
            .E()
    }

    private fun JS.configureTimeouts(): JS {
        // All three duration setters receive the same zero value.
        val timeout = Duration.ZERO
        b(timeout)
        c(timeout)
        a(timeout)
        return a(true)
    }

    private fun JS.applyProxySettings(): JS {
        return applyProxy(this, settings.getSettings().proxy)
    }

    private fun JS.applyClientSettings(): JS {
        settings.clientConfigurator().configure(this)
        return this
    }

    companion object {
        /**
         * Decoded once when the companion is initialised into 52 slots, which the members index by
         * number.
         */
        private val strings: Array<String> = decodeStrings()

        // Splits both packed blobs into length-prefixed segments and decodes each one
        private fun decodeStrings(): Array<String> {
            // The first pass uses key 80 and a first segment of 16 chars. After each segment, the
            // char that follows gives the next segment's length. A second pass then uses key 2 and
            // a first length of 29, and the loop stops after it.
            val result = arrayOfNulls<String>(52)
            var count = 0
            var blob = ""
            var key = 80
            var segmentLength = 16
            var position = -1
            while (true) {
                position++
                result[count++] = decode(key, toChars(blob.substring(position, position + segmentLength)))
                position += segmentLength
                if (position < blob.length) {
                    segmentLength = blob[position].code
                    continue
                }
                if (key == 2) {
                    break
                }
                blob = ""
                key = 2
                segmentLength = 29
                position = -1
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-char segments get this extra XOR with 0x3F.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3F).toChar()
            }

            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each char is XORed with the key combined with one of seven constants, chosen by
                // index modulo 7.
                chars[index] = (chars[index].code xor (key xor when (index % 7) {
                    0 -> 0x71
                    1 -> 0xF
                    2 -> 0x8
                    3 -> 2
                    4 -> 0x62
                    5 -> 0x44
                    else -> 0x3F
                })).toChar()
            }

            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
