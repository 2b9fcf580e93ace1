/*
 * Performs HTTP requests with a client built fresh for each call and turns each outcome into a
 * SealedBase status, paired with the body bytes or an empty array. Every request starts from
 * buildRequest, which sets shared headers. newClient configures the client from the shared
 * StateManager's proxy settings and scope. toResult maps status codes: 2xx becomes SuccessResult,
 * 304 becomes ErrorResponse, and the rest become DownloadError. download retries downloadToFile up
 * to 20 times, resuming from the file's current length each time and streaming chunks while
 * reporting progress to the DownloadLogger. Message and header texts come from a strings table
 * built once in the companion object.
 */
package com.jetbrains.toolbox

import c.J1
import c.J3
import c.J4
import c.JN
import c.Jj
import c.Ka
import c.Kb
import c.Kf
import com.a.a.c.j.fR
import d.Nw
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Duration
import kotlinx.coroutines.suspendCancellableCoroutine
import org.tinylog.a.W7

class HttpDownloader(private val stateManager: StateManager) {

    companion object {
        /**
         * Filled once when the class loads and shared by every instance.
         */
        private val strings = buildStrings()

        /**
         * Two unpack passes fill the 50 slots, the second starting at the index where the first
         * stopped; the cast assumes every slot was filled.
         */
        private fun buildStrings(): Array<String> {
            val strings = arrayOfNulls<String>(50)
            val next = unpack("", 8, 33, strings, 0)
            unpack("", 10, 5, strings, next)
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        // Splits a packed blob into entries; every entry after the first is preceded by a char holding its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // position starts at -1 so the increment at the top of the loop lands on 0 for the
            // first entry and skips the length char for each later one.
            var index = start
            var length = firstLength
            var position = -1
            do {
                position++
                target[index++] = decodeString(key, prepareChars(packed.substring(position, position + length)))
                // Example with firstLength 3 on "abc" followed by a char of code 2 and then "de":
                // "abc" is read at 0, position moves to 3, length becomes 2, the next pass reads
                // "de" from 4, position reaches 6 and the loop ends.
                position += length
                if (position < packed.length) {
                    length = packed[position].code
                }
            } while (position < packed.length)
            return index
        }

        /**
         * Only one-char entries get their char xored with 73 before the shared decoding step.
         */
        private fun prepareChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 73).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with key xor a constant chosen by its position mod 7. For key 8 at
         * position 0 the mask is 8 xor 85 = 93. The result is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var i = 0
            while (i < length) {
                val char = chars[i]
                val repeater = when (i % 7) {
                    0 -> 85
                    1 -> 91
                    2 -> 107
                    3 -> 40
                    4 -> 121
                    5 -> 87
                    else -> 73
                }
                val localMask = key xor repeater
                chars[i] = (char.code xor localMask).toChar()
                i++
            }
            return String(chars).intern()
        }
    }

    /**
     * Blocks until the response arrives. A refused connection yields a message built around the
     * request URL, and any other throwable yields its own message or a fallback text.
     */
    fun fetchBytes(
        url: String,
        token: String?,
        timeoutMs: Long,
        logger: DownloadLogger,
        ifNoneMatch: String? = null
    ): Pair<SealedBase, ByteArray> {
        val request = buildRequest(url, token, ifNoneMatch).a().b()
        val response = try {
            newClient().a(request).a()
        } catch (e: ConnectException) {
            return SealedBase.DownloadError(strings[4] + request.d().m() + strings[29]) to ByteArray(0)
        } catch (e: Throwable) {
            val message = e.message ?: strings[23]
            return SealedBase.DownloadError(message) to ByteArray(0)
        }
        // The status is mapped before the body is read, so a body that fails to read still leaves
        // the status result intact.
        return response.toResult() to readBody(response)
    }

    /**
     * Suspends instead of blocking. The body stream is closed by use, and a missing body becomes
     * an empty array.
     */
    suspend fun fetchBytesAsync(
        url: String,
        token: String?,
        timeoutMs: Long,
        logger: DownloadLogger,
        ifNoneMatch: String? = null
    ): Pair<SealedBase, ByteArray> {
        val request = buildRequest(url, token, ifNoneMatch).a().b()
        val response = try {
            awaitResponse(newClient().a(request))
        } catch (e: ConnectException) {
            return SealedBase.DownloadError(strings[26] + request.d().m() + strings[3]) to ByteArray(0)
        } catch (e: Throwable) {
            val message = e.message ?: strings[41]
            return SealedBase.DownloadError(message) to ByteArray(0)
        }
        val body = response.j()?.b()?.use { it.readBytes() }
        return response.toResult() to (body ?: ByteArray(0))
    }

    /**
     * Enqueues the call with a CallCallback that holds the continuation; if the coroutine is
     * cancelled, b() is called on the call.
     */
    suspend fun awaitResponse(call: Jj): Kf = suspendCancellableCoroutine { cont ->
        call.a(CallCallback(cont))
        cont.invokeOnCancellation { call.b() }
    }

    /**
     * Serializes the tree to a string and attaches it as the request body, using the media type
     * parsed from strings[27]. Every throwable, including a connection failure, is reported the
     * same way.
     */
    fun fetchWithBody(
        url: String,
        token: String?,
        timeoutMs: Long,
        logger: DownloadLogger,
        body: fR
    ): Pair<SealedBase, ByteArray> {
        val requestBuilder = buildRequest(url, token, null)
        val json = FileCopier.writeTreeToString(body)
        requestBuilder.a(Kb.a.a(J1.g.a(strings[27]), json))

        val response = try {
            newClient().a(requestBuilder.b()).a()
        } catch (e: Throwable) {
            val message = e.message ?: strings[41]
            return SealedBase.DownloadError(message) to ByteArray(0)
        }
        return response.toResult() to readBody(response)
    }

    fun fetchWithHeaders(
        url: String,
        token: String?,
        timeoutMs: Long,
        logger: DownloadLogger,
        headers: Map<String, String>,
        ifNoneMatch: String?
    ): Pair<SealedBase, ByteArray> {
        // Header pairs from the map are collected and applied to the builder after the common
        // headers from buildRequest.
        val headerBuilder = JN()
        headers.forEach { (key, value) -> headerBuilder.a(key, value) }
        val headerObj = headerBuilder.a()
        val requestBuilder = buildRequest(url, token, ifNoneMatch).a(headerObj)

        val response = try {
            newClient().a(requestBuilder.b()).a()
        } catch (e: Throwable) {
            val message = e.message ?: strings[41]
            return SealedBase.DownloadError(message) to ByteArray(0)
        }
        return response.toResult() to readBody(response)
    }

    fun download(
        url: String,
        destination: File,
        timeoutMs: Long,
        logger: DownloadLogger
    ): SealedBase {
        logger.updateTotal(timeoutMs)
        val builder = buildRequest(url, null, null).a()
        val maxAttempts = 20
        // Each attempt passes the destination's current length, so bytes flushed by an earlier
        // attempt are requested again only from that offset. Any result that is not DownloadError,
        // including DownloadCancelled, returns at once.
        repeat(maxAttempts) { attempt ->
            val result = downloadToFile(builder, destination.length(), destination, timeoutMs, logger)
            if (result !is SealedBase.DownloadError) {
                return result
            }
            W7.i.b(strings[38] + result.message + strings[32])
            // The delay grows by one second per attempt: 0 ms after the first failure and 19 s
            // after the twentieth, 190 s in total if every attempt fails.
            Thread.sleep(1000L * attempt)
        }
        return SealedBase.DownloadError(strings[34] + url + strings[20] + maxAttempts + strings[9])
    }

    /**
     * Returns the builder unbuilt so callers can add a body or more headers. The token and
     * ifNoneMatch headers are set only when those values are non-null.
     */
    private fun buildRequest(
        url: String,
        token: String?,
        ifNoneMatch: String?
    ): Ka {
        val requestBuilder = Ka()
            .a(url)
            .a(strings[11], SystemPropertyInfo.summary)
            .a(strings[13], strings[40])
            .a(strings[22], strings[25])
        if (token != null) {
            requestBuilder.b(strings[21], token)
        }
        if (ifNoneMatch != null) {
            requestBuilder.b(strings[47], ifNoneMatch)
        }
        requestBuilder.b(strings[35], strings[24])
        return requestBuilder
    }

    /**
     * Read failures are logged with the request URL and turned into an empty array, the same as a
     * missing body.
     */
    private fun readBody(response: Kf): ByteArray = runCatching {
        response.j()?.d()
    }.getOrElse { e ->
        val url = response.d().d().toString()
        W7.i.d(e, strings[2] + url)
        null
    } ?: ByteArray(0)

    private fun Kf.toResult(
        fileSize: Long? = null
    ): SealedBase = when (g()) {
        in 200..299 -> {
            val eTag = a(strings[45])
            val contentDisp = a(strings[15])
            val extraHeader = a(strings[36])
            // An explicit fileSize takes precedence over the length header. If neither is present,
            // the size is 0.
            val size = fileSize ?: a(strings[39])?.toLongOrNull() ?: 0L
            SuccessResult(null, eTag, contentDisp, null, extraHeader, size)
        }
        304 -> ErrorResponse
        400 -> {
            val url = d().d().toString()
            // For 400, the URL and d().f() are logged, and the caller receives only the generic
            // strings[5] text.
            val text = strings[42] + url + strings[49]
            W7.i.a(text)
            W7.i.a(d().f().toString())
            SealedBase.DownloadError(strings[5])
        }
        401 -> SealedBase.DownloadError(strings[31])
        403 -> SealedBase.DownloadError(strings[44])
        404 -> {
            val url = d().d().toString()
            SealedBase.DownloadError(url + strings[3])
        }
        500 -> SealedBase.DownloadError(strings[33])
        else -> SealedBase.DownloadError(strings[8] + g())
    }

    /**
     * Order matters only as written: proxy, then client settings, then interceptors from the
     * shared scope, and C() builds the client.
     */
    private fun newClient(): J3 = J4()
        .applyProxy()
        .configureClient()
        .applyInterceptors()
        .C()

    private fun J4.applyInterceptors(): J4 {
        stateManager.scope.configure(this)
        return this
    }

    private fun J4.configureClient(): J4 {
        // The same zero duration goes to three builder settings, and a(true) sets a fourth.
        val duration = Duration.ZERO
        b(duration)
        c(duration)
        a(duration)
        return a(true)
    }

    private fun J4.applyProxy(): J4 {
        // The proxy and AuthInterceptor are added only when the shared state enables a proxy; host
        // and port are read from that same state.
        if (stateManager.state.proxyEnabled) {
            val host = stateManager.state.proxyHost
            val port = stateManager.state.proxyPort
            a(Proxy(Proxy.Type.HTTP, InetSocketAddress(host, port)))
            a(AuthInterceptor(stateManager))
        }
        return this
    }

    private fun downloadToFile(
        requestBuilder: Ka,
        byteCount: Long,
        destination: File,
        timeoutMs: Long,
        logger: DownloadLogger
    ): SealedBase {
        // With timeoutMs 1000 and 1500 bytes already on disk, this returns an error without
        // sending a request. A value of -1 turns the check off.
        if (timeoutMs != -1L && byteCount > timeoutMs) {
            return SealedBase.DownloadError("${strings[28]}$byteCount${strings[46]}$timeoutMs")
        }
        if (byteCount > 0) {
            // For 1500 existing bytes, the header value is strings[16] followed by "1500-".
            requestBuilder.a(strings[18], "${strings[16]}$byteCount-")
        }
        val call = newClient().a(requestBuilder.b())
        val response = call.a()
        W7.i.b(strings[12] + response.d().d())
        // A non-2xx response is closed and mapped without touching the file.
        if (response.g() !in 200..299) return response.use { it.toResult() }
        // The CallbackRunner registration stays open only for the streaming loop and is closed by
        // use on every return path.
        logger.listeners().register(CallbackRunner(call)).use {
            val body = response.j()
            body?.c()?.let { inputStream ->
                val output = Nw.a(Nw.a(destination))
                val sinkBuffer = output.a()
                inputStream.use {
                    output.use {
                        while (true) {
                            try {
                                // The read moves up to 16384 bytes into the sink's buffer, and the
                                // flush writes them to the file, so destination.length() reflects
                                // progress for the next retry.
                                val index = inputStream.b(sinkBuffer, 16384L)
                                output.flush()
                                if (index < 0) {
                                    break
                                }
                                logger.addProgress(index)

                                // When isRunning is true, the call is stopped with b() and the
                                // loop reports DownloadCancelled.
                                if (logger.isRunning) {
                                    call.b()
                                    return DownloadCancelled
                                }

                                // If c() reports true, the result depends on isRunning:
                                // DownloadCancelled when it is true, otherwise an error.
                                if (call.c()) {
                                    return when {
                                        logger.isRunning -> DownloadCancelled
                                        else -> SealedBase.DownloadError(strings[7])
                                    }
                                }
                            } catch (e: InterruptedIOException) {
                                call.b()
                                return SealedBase.DownloadError(strings[1])
                            } catch (e: Throwable) {
                                call.b()
                                val message = e.message ?: strings[41]
                                return SealedBase.DownloadError(message)
                            }
                        }
                    }
                }
            } ?: return response.toResult(0L)
            return response.toResult(destination.length())
        }
    }
}
