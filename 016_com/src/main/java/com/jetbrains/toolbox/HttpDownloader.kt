/*
 * Performs HTTP requests and turns each response into a DownloadResult: a success carrying header
 * values, NotModified, or a DownloadError with a message. Every public entry point builds a
 * request through buildRequest, gets a fresh client from buildClient, runs the call and maps the
 * status through toResult. The in-memory variants return the body bytes alongside the result, and
 * use an empty array whenever the call fails or the body cannot be read. downloadWithRetry instead
 * streams into a file and repeats streamToFile, resuming from the file's current length after each
 * error. All header names and messages come from the shared strings table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import c.J2
import c.J4
import c.J5
import c.JO
import c.Jk
import c.Kb
import c.Kc
import c.Kg
import d.Nx
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Duration
import kotlinx.coroutines.suspendCancellableCoroutine
import org.tinylog.a.W8

/**
 * Handles HTTP download operations and reports request failures as [DownloadError] results.
 */
class HttpDownloader(private val settings: AppContext) {

    companion object {
        /**
         * Filled once when the companion is initialised, and every method reads it by fixed index,
         * so the indices used below must stay in step with the table's order.
         */
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks; after each chunk the next chunk's length follows inline.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(50)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 13
            var index = -1
            var key = 46
            var secondBlock = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = 10
                index = -1
                key = 38
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5c).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask chosen by its position modulo 7, so the mask
         * pattern repeats every seven chars.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 41
                    1 -> 71
                    2 -> 111
                    3 -> 96
                    4 -> 107
                    5 -> 18
                    else -> 92
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal entries share one String instance.
            return String(chars).intern()
        }
    }

    /**
     * Downloads [url] with additional request headers.
     * Returns the result together with the response body.
     */
    fun downloadWithHeaders(
        url: String,
        versionMarker: String?,
        expectedLength: Long,
        channel: ProgressTask,
        customHeaders: Map<String, String>,
        sessionToken: String?,
    ): Pair<DownloadResult, ByteArray> {
        // Custom headers are collected in a separate JO, and its a() result is applied to the
        // builder after buildRequest has added the default headers.
        val headers = JO()
        for ((key, value) in customHeaders) {
            headers.a(key, value)
        }
        val requestBuilder = buildRequest(url, versionMarker, sessionToken)
        requestBuilder.a(headers.a())
        val response = try {
            val call = buildClient().a(requestBuilder.b())
            call.a()
        } catch (e: Throwable) {
            val message = e.message
            return DownloadError(
                (if (message != null) {
                    message
                } else {
                    strings[33]
                })) to ByteArray(0)
        }
        // The status is mapped before the body is read; readBody returns null on failure, which
        // falls back to an empty array, so a success result can arrive with no bytes.
        val result = toResult(response)
        val bytes = readBody(response)
        return result to (bytes ?: ByteArray(0))
    }

    fun downloadWithParams(
        url: String,
        versionMarker: String?,
        expectedLength: Long,
        channel: ProgressTask,
        document: fR
    ): Pair<DownloadResult, ByteArray> {
        // The document is serialised by FileUtils.writeDocument and attached to the builder
        // together with a value built from a table string.
        val requestBuilder = buildRequest(url, versionMarker, null)
            .a(Kc.a(J2.a(strings[6]), FileUtils.writeDocument(document)))
        val response = try {
            val call = buildClient().a(requestBuilder.b())
            call.a()
        } catch (e: Throwable) {
            val message = e.message
            return DownloadError(
                (if (message != null) {
                    message
                } else {
                    strings[33]
                })) to ByteArray(0)
        }
        val result = toResult(response)
        val bytes = readBody(response)
        return result to (bytes ?: ByteArray(0))
    }

    /**
     * Any failure while reading is logged with a table string and response.d().d(), then
     * swallowed, so callers only see null.
     */
    private fun readBody(response: Kg): ByteArray? = try {
        response.j()?.d()
    } catch (e: Throwable) {
        W8.i.d(e, strings[37] + response.d().d())
        null
    }

    /**
     * Downloads [url] into memory. Returns a result and the content.
     */
    fun download(
        url: String,
        versionMarker: String?,
        expectedLength: Long,
        channel: ProgressTask,
        sessionToken: String? = null
    ): Pair<DownloadResult, ByteArray> {
        val request = buildRequest(url, versionMarker, sessionToken).a().b()
        val response = try {
            val call = buildClient().a(request)
            call.a()
        } catch (e: ConnectException) {
            return DownloadError(
                (strings[29] + request.d().m()) + strings[14]) to ByteArray(0)
        } catch (e: Throwable) {
            val message = e.message
            return DownloadError(
                (if (message != null) {
                    message
                } else {
                    strings[33]
                })) to ByteArray(0)
        }
        val result = toResult(response)
        val bytes = readBody(response)
        return result to (bytes ?: ByteArray(0))
    }

    /**
     * Follows the same flow as download, but waits for the call through awaitResponse and takes
     * its messages from different table entries.
     */
    suspend fun downloadSuspend(
        url: String,
        versionMarker: String?,
        expectedLength: Long,
        channel: ProgressTask,
        sessionToken: String? = null
    ): Pair<DownloadResult, ByteArray> {
        val request = buildRequest(url, versionMarker, sessionToken).a().b()
        val response = try {
            val call = buildClient().a(request)
            awaitResponse(call)
        } catch (e: ConnectException) {
            return DownloadError(
                (strings[10] + request.d().m()) + strings[17]) to ByteArray(0)
        } catch (e: Throwable) {
            val message = e.message
            return DownloadError(
                (if (message != null) {
                    message
                } else {
                    strings[35]
                })) to ByteArray(0)
        }
        // The body is read through j()?.b() inside use, which closes that stream afterwards; a
        // failure during this read is not caught here, unlike in readBody.
        val bytes = response.j()?.b()?.use {
            it.readBytes()
        }
        val result = toResult(response)
        return result to (bytes ?: ByteArray(0))
    }

    /**
     * The callback is registered before the cancellation handler, and cancelling the coroutine
     * hands the call to CloseQuietlyCallback.
     */
    internal suspend fun awaitResponse(call: Jk): Kg =
        suspendCancellableCoroutine { cont ->
            call.a(ContinuationCallback(cont))
            cont.invokeOnCancellation(CloseQuietlyCallback(call))
        }

    /**
     * Every request carries three fixed pairs set with a(), then the pairs set with b() for
     * versionMarker and sessionToken only when they are non-null, and finally one fixed pair that
     * is always added.
     */
    private fun buildRequest(url: String, versionMarker: String?, sessionToken: String?): Kb =
        Kb().a(url).a(strings[48], SystemInfo.getDescription()).a(strings[2], strings[49]).a(strings[34], strings[1]).also { builder ->

            versionMarker?.let { builder.b(strings[8], it) }

            sessionToken?.let { builder.b(strings[0], it) }

            builder.b(strings[13], strings[20])
        }

    /**
     * A non-null contentLength overrides the response's length header, and the length is 0 when
     * both are missing. Example: streamToFile passing a 4096-byte file length yields 4096 whatever
     * the header says, while a header that fails toLongOrNull gives 0.
     */
    private fun toResult(
        response: Kg,
        contentLength: Long? = null
    ): DownloadResult {
        val code = response.g()
        return when {
            code in 200..299 -> {
                val versionMarker = response.a(strings[40])
                val contentEncoding = response.a(strings[21])
                val eTag = response.a(strings[18])
                val resolvedLength = contentLength ?: response.a(strings[25])?.toLongOrNull()

                DownloadSuccess(null, versionMarker, contentEncoding, null, eTag, resolvedLength ?: 0L)
            }
            code == 304 -> NotModified
            // Only a 400 status also logs the request description and response.d().f() before
            // returning its error.
            code == 400 -> {
                W8.i.a(strings[19] + response.d().d() + strings[3])
                W8.i.a(response.d().f().toString())
                DownloadError(
                    strings[16])
            }
            code == 401 -> DownloadError(
                strings[46])
            code == 403 -> DownloadError(
                strings[7])
            code == 404 -> DownloadError(
                (response.d().d() + strings[14]))
            code == 500 -> DownloadError(
                strings[32])
            else -> DownloadError(
                (strings[30] + response.g()))
        }
    }

    /**
     * Streams the response for [originalRequest] into [tempFile], requesting a range from [startByte] when it is positive.
     */
    private fun streamToFile(
        originalRequest: Kb,
        startByte: Long,
        tempFile: File,
        maxSize: Long,
        channel: ProgressTask
    ): DownloadResult {
        // A maxSize of -1 disables this check. Example: a maxSize of 1000 with a 1200-byte temp
        // file fails before any request is sent.
        if (maxSize != -1L && startByte > maxSize) {
            return DownloadError(
                (strings[22] + startByte) + strings[9] + maxSize)
        }

        if (startByte > 0L) {
            // Example: a startByte of 5000 sets a header whose value is a table string followed by
            // "5000-", while a startByte of 0 leaves the builder unchanged.
            originalRequest.a(strings[23], (strings[42] + startByte) + '-')
        }
        val call = buildClient().a(originalRequest.b())
        val resp = call.a()
        W8.i.b(strings[11] + resp.d().d())
        // A non-2xx response is closed by use after it is mapped, and the file is not touched.
        if (resp.g() !in 200..299) return resp.use { toResult(it) }

        channel.started.a { call.b() }.use { _ ->
            val source = resp.j()?.c() ?: return toResult(resp, 0L)
            val sink = Nx.a(Nx.a(tempFile))
            val buffer = sink.a()
            source.use {
                sink.use {
                    while (true) {
                        try {
                            // Each step reads at most 16384 bytes into the sink's buffer, and the
                            // flush writes them to tempFile, so tempFile.length() is the resume
                            // offset for the next attempt.
                            val bytesRead = source.b(buffer, 16384L)
                            sink.flush()
                            if (bytesRead < 0L) {
                                break
                            }
                            channel.addProgress(bytesRead)
                            if (channel.isRunning) {
                                call.b()
                                return DownloadDone
                            }
                            if (call.c()) {
                                return if (channel.isRunning) DownloadDone
                                else DownloadError(strings[36])
                            }
                        } catch (e: InterruptedIOException) {
                            call.b()
                            return DownloadError(strings[31])
                        } catch (e: Throwable) {
                            call.b()
                            val message = e.message
                            return DownloadError(
                                (if (message != null) {
                                    message
                                } else {
                                    strings[33]
                                }))
                        }
                    }
                }
            }
        }
        // Reached only at the end of the stream; the length reported is the whole file, including
        // bytes from earlier attempts.
        return toResult(resp, tempFile.length())
    }

    fun downloadWithRetry(
        url: String,
        tempFile: File,
        contentLength: Long,
        channel: ProgressTask
    ): DownloadResult {
        // The total is set once before any attempt, so progress added across retries counts
        // against the same total.
        channel.setTotal(contentLength)

        // The builder is built once and shared by every attempt.
        val baseRequest = buildRequest(url, null, null).a()
        val maxRetries = 20

        // The wait grows linearly: 0 ms after the first failure, 1000 ms after the second, and
        // 19000 ms after the twentieth, before the final error. An exception thrown outside
        // streamToFile's try blocks is not caught here and ends the loop.
        for (attempt in 0 until maxRetries) {
            val result = streamToFile(baseRequest, tempFile.length(), tempFile, contentLength, channel)
            if (result is DownloadError) {
                W8.i.b(strings[43] + result.message + strings[28])
                Thread.sleep(1000L * attempt)
            } else {
                return result
            }
        }

        return DownloadError(
            strings[26] + url + strings[12] + maxRetries + strings[27])
    }

    /**
     * Proxy settings go first, then the durations, then SSL settings, and C() is called last; a
     * new client is built for every request.
     */
    private fun buildClient(): J4 = applySettings(configureTimeouts(configureProxy(J5()))).C()

    private fun configureTimeouts(client: J5): J5 {
        val zero = Duration.ZERO
        client.b(zero)
        client.c(zero)
        client.a(zero)
        return client.a(true)
    }

    /**
     * Nothing changes when the proxy is disabled; otherwise an HTTP-type proxy at the configured
     * host and port is added, along with an AuthInterceptor built from the same settings.
     */
    private fun configureProxy(client: J5): J5 {
        if (settings.proxySettings().isEnabled()) {
            val host = settings.proxySettings().host()
            val port = settings.proxySettings().port()
            client.a(Proxy(Proxy.Type.HTTP, InetSocketAddress(host, port)))
            val authInterceptor = AuthInterceptor(settings)
            client.a(authInterceptor)
        }
        return client
    }

    private fun applySettings(client: J5): J5 {
        val sslConfig = settings.sslConfig()
        sslConfig.applyTo(client)
        return client
    }
}
