/*
 * Performs HTTP GET and POST requests through OkHttp and returns a DownloadResult paired with the
 * response body; it also downloads files to disk, retrying and resuming where the last attempt
 * stopped. Each public method builds a request with createRequestBuilder, runs it on a client
 * assembled from the current settings, and maps the status code through parseResult. In the fetch
 * methods, transport failures come back as DownloadError values with an empty body rather than as
 * exceptions. downloadFile loops over transferToFile, which resumes from the target file's length
 * and streams the body to disk while watching the ProgressListener for cancellation. Header names,
 * values and messages come from the companion's strings table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okio.buffer
import okio.sink
import com.jetbrains.toolbox.Logger
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Duration

class HttpFetcher(private val settings: SettingsManager) {

    /**
     * A getter rather than a stored client, so each access builds a new OkHttpClient and picks up
     * proxy and notifier settings as they are at that moment.
     */
    private val client get() = OkHttpClient.Builder()
        .applyProxy()
        .configureClient()
        .applyInterceptors()
        .build()

    private fun createRequestBuilder(
        url: String,
        logInfo: String?,
        bearerToken: String?
    ): okhttp3.Request.Builder {
        // header replaces any earlier value for a name, while addHeader appends another; the
        // optional log and bearer headers are added only when the caller supplies them.
        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
            .header(strings[23], SystemInfoHolder.getInfo())
            .header(strings[12], strings[1])
            .header(strings[24], strings[42])
        if (logInfo != null) requestBuilder.addHeader(strings[31], logInfo)
        if (bearerToken != null) requestBuilder.addHeader(strings[29], bearerToken)
        requestBuilder.addHeader(strings[16], strings[11])
        return requestBuilder
    }

    fun fetch(
        url: String,
        logInfo: String?,
        delay: Long,
        progressIndicator: ProgressListener,
        bearerToken: String? = null
    ): Pair<DownloadResult, ByteArray> {

        // A ConnectException yields an error message that embeds the request's host. Any other
        // Throwable uses its message, or a fixed fallback when the message is null. In both cases
        // the body is an empty array.
        val requestBuilder = createRequestBuilder(url, logInfo, bearerToken).get()
        val request = requestBuilder.build()

        val response = try {
            client.newCall(request).execute()
        } catch (ce: ConnectException) {
            val unknownHost = request.url.host
            return Pair(
                first = DownloadError("${strings[22]}$unknownHost${strings[10]}"),
                second = ByteArray(0) //Empty body
            )
        } catch (ce: Throwable) {
            return Pair(
                first = DownloadError(ce.message ?: strings[21]),
                second = ByteArray(0) //Empty body
            )
        }

        // The status is parsed before the body is read; a body that is missing or fails to read
        // becomes an empty array, so the status result survives a broken body.
        val result = parseResult(response)
        val bytes = readBody(response)


        return Pair(result, bytes ?: ByteArray(0))
    }

    private fun readBody(response: Response): ByteArray? {
        // Failures while reading the body are logged with the request URL and turned into null
        // rather than thrown, so callers decide what an unreadable body means.
        return try {
            response.body?.bytes()
        } catch (e: Throwable) {
            Logger.error(e, "${strings[33]}${response.request.url}")
            null
        }

    }

    suspend fun fetchSuspend(
        url: String,
        logInfo: String?,
        delay: Long,
        progressIndicator: ProgressListener,
        bearerToken: String? = null
    ): Pair<DownloadResult, ByteArray> {

        val requestBuilder = createRequestBuilder(url, logInfo, bearerToken).get()
        val request = requestBuilder.build()

        val response = try {
            // Suspends instead of blocking the thread; cancelling the coroutine cancels the
            // underlying call through awaitResponse.
            awaitResponse(client.newCall(request))
        } catch (ce: ConnectException) {
            val unknownHost = request.url.host
            return Pair(
                first = DownloadError("${strings[35]}$unknownHost${strings[10]}"),
                second = ByteArray(0) //Empty body
            )
        } catch (ce: Throwable) {
            return Pair(
                first = DownloadError(ce.message ?: strings[21]),
                second = ByteArray(0) //Empty body
            )
        }

        // Here the body is read before parseResult and is closed by use. A read failure is not
        // caught at this point and propagates to the caller.
        val bytes = response.body?.byteStream()?.use {
            it.readBytes()
        }

        val result = parseResult(response)

        return Pair(result, bytes ?: ByteArray(0))
    }

    fun fetchWithHeaders(
        url: String,
        logInfo: String?,
        delay: Long,
        progressIndicator: ProgressListener,
        headers: Map<String, String>,
        bearerToken: String?
    ): Pair<DownloadResult, ByteArray> {
        // Each map entry becomes a URL-encoded form field in the POST body, not an HTTP header. An
        // empty map gives an empty form.
        val formBody =
            FormBody.Builder()
                .let {
                    headers.forEach { (key, value) ->
                        it.add(key, value)
                    }
                    it

                }.build()

        val requestBuilder = createRequestBuilder(url, logInfo, bearerToken)
            .post(formBody)


        val response = try {
            val call = client.newCall(requestBuilder.build())
            call.execute()
        } catch (ce: Throwable) {
            return Pair(
                first = DownloadError(ce.message ?: strings[21]),
                second = ByteArray(0) //Empty body
            )
        }

        val result = parseResult(response)
        val bytes = readBody(response)
        return Pair(result, bytes ?: ByteArray(0))
    }

    fun fetchWithRequestBody(
        url: String,
        logInfo: String?,
        delay: Long,
        progressIndicator: ProgressListener,
        requestBody: fR
    ): Pair<DownloadResult, ByteArray> {

        // The body is the text form of requestBody sent with the media type in strings[48]; no
        // bearer token is attached on this path.
        val requestBuilder = createRequestBuilder(url, logInfo, null)
            .post(
                RequestBody.create(strings[48].toMediaTypeOrNull(), requestBody.toText())
            )


        val response = try {
            val call = client.newCall(requestBuilder.build())
            call.execute()
        } catch (ce: Throwable) {
            return Pair(
                first = DownloadError(ce.message ?: strings[9]),
                second = ByteArray(0) //Empty body
            )
        }

        val result = parseResult(response)
        val bytes = readBody(response)
        return Pair(result, bytes ?: ByteArray(0))
    }

    private suspend fun awaitResponse(call: Call): Response {
        // The continuation is handed to ContinuationCallback, and invokeOnCancellation ties
        // coroutine cancellation to call.cancel so an abandoned request stops on the network.
        return suspendCancellableCoroutine { continuation ->
            call.enqueue(ContinuationCallback(continuation))
            continuation.invokeOnCancellation { call.cancel() }
        }
    }

    fun downloadFile(
        url: String,
        targetFile: File,
        downloadSize: Long,
        progressIndicator: ProgressListener
    ): DownloadResult {
        progressIndicator.setProgress(downloadSize)

        val requestBuilder = createRequestBuilder(url, null, null).get()

        // The same builder is reused across attempts; transferToFile overwrites its offset header
        // each time using the file's current length.
        val maxCount = 20


        // Only a DownloadError triggers another attempt; any other result returns at once. The
        // pause before the next attempt is 1000 ms times the attempt index: attempt 0 retries
        // immediately, attempt 3 waits 3 s, and all 20 failures together sleep 190 s. Exceptions
        // thrown inside transferToFile are not caught here and leave the loop.
        repeat(maxCount) { attempt ->



            val downloadResultCatchingError = transferToFile(
                requestBuilder = requestBuilder,
                from = targetFile.length(),
                targetFile = targetFile,
                totalSize = downloadSize,
                progressIndicator
            )
            when(downloadResultCatchingError) {
                is DownloadError -> {
                    Logger.info("${strings[47]}${downloadResultCatchingError.error()}${strings[39]}")
                    Thread.sleep(1000 * attempt.toLong())
                }
                else -> return downloadResultCatchingError
            }
        }

        // Reached only after all attempts return DownloadError; the message includes the URL and
        // the attempt count.
        return DownloadError("${strings[26]}$url${strings[49]}$maxCount${strings[3]}")
    }

    private fun transferToFile(
        requestBuilder: okhttp3.Request.Builder,
        from: Long,
        targetFile: File,
        totalSize: Long,
        progressIndicator: ProgressListener
    ): DownloadResult {

        // A totalSize of -1 means the size is unknown, so the bounds check is skipped; otherwise a
        // file already longer than expected is reported as an error instead of being requested
        // again.
        if( totalSize != -1L && from > totalSize ) {
            return DownloadError(strings[41] + from + strings[0] + totalSize)
        }

        if(from > 0) {
            // Only a non-empty file adds the header. Its value ends in the current length followed
            // by a dash, so the request is open-ended from that offset.
            requestBuilder.header(strings[14], "${strings[8]}$from-")
        }

        val call = client.newCall(requestBuilder.build())
        val response = call.execute()

        Logger.info("${strings[18]}${response.request.url}")
        // Non-2xx responses are parsed and closed without touching the file.
        if (!response.isSuccessful) return response.use { parseResult(it) }

        // Cancelling the progress cancels the running call
        progressIndicator.cancellation.register { call.cancel() }.use {
            // Closing the registration handle when this block ends stops the cancellation hook
            // from cancelling a call that has already finished.
            response.body
                ?.source()
                ?.let { source ->
                    val sink = targetFile
                        .sink()
                        .buffer()
                    val buffer = sink.buffer
                    source.use {
                        sink.use {
                            while (true) {
                                try {
                                    // Reads at most 16384 bytes into the sink's own buffer, and
                                    // flush writes that chunk to the file before the end-of-stream
                                    // check. A negative count marks the end of the body.
                                    val read = source.read(buffer, 16384)
                                    sink.flush()

                                    if (read < 0) break
                                    progressIndicator.addProgress(read)

                                    // A user cancellation counts as a normal LoadedDownloadResult,
                                    // so downloadFile stops instead of retrying.
                                    if(progressIndicator.isCancelled()) {
                                        call.cancel()
                                        return LoadedDownloadResult.instance
                                    }

                                    // A call cancelled without a user cancellation is reported as
                                    // a DownloadError, which downloadFile then retries.
                                    if (call.isCanceled()) {
                                        return if(progressIndicator.isCancelled()) {
                                            LoadedDownloadResult.instance
                                        } else {
                                            DownloadError(
                                                strings[6]
                                            )
                                        }
                                    }
                                } catch (e: InterruptedIOException) { //A thread has been interrupted with Thread#interrupt or Future#cancel
                                    // Thread interruption and any other read failure cancel the
                                    // call and return a DownloadError, which also makes
                                    // downloadFile retry.
                                    call.cancel()
                                    return DownloadError(strings[7])
                                } catch (e:Throwable) {
                                    call.cancel()
                                    return DownloadError(e.message ?: strings[21])
                                }
                            }
                        }
                    }
                } ?: return parseResult(response, 0)
        }

        // The reported size is the file's length after the transfer, not the response's length
        // header.
        return parseResult(response, targetFile.length())
    }

    private fun parseResult(httpResponse: Response, fileLength: Long? = null) : DownloadResult {
        // Codes without their own branch, including 3xx codes other than 304, fall into the last
        // case, which puts the numeric code in the message; for example, 502 produces strings[19]
        // followed by 502.
        when (httpResponse.code) {
            in 200..299 -> {
                val etag = httpResponse.header(strings[13])
                val contentMd5 = httpResponse.header(strings[34])
                val lastModified = httpResponse.header(strings[5])
                // Size prefers the passed file length, then a response header parsed as a Long,
                // then 0; a null or non-numeric header with no file length gives 0.
                val size = fileLength ?: httpResponse.header(strings[38])?.toLongOrNull() ?: 0
                return DownloadMetadata(
                    null,
                    etag,
                    contentMd5,
                    null,
                    lastModified,
                    size
                )
            }
            304 -> return NotModified.instance
            400 -> {
                // Logs the request URL and all request headers at warn level before returning the
                // error.
                Logger.warn("${strings[37]}${httpResponse.request.url}${strings[30]}")
                Logger.warn(httpResponse.request.headers.toString())
                return DownloadError(strings[17])
            }
            401 -> return DownloadError(strings[40])
            403 -> return DownloadError(strings[28])
            404 -> return DownloadError("${httpResponse.request.url}${strings[15]}")
            500 -> return DownloadError(strings[4])

            else -> return DownloadError("${strings[19]}${httpResponse.code}")
        }
    }

    private fun OkHttpClient.Builder.configureClient(): OkHttpClient.Builder {
        // In OkHttp a zero duration disables the timeout, so connect, read and write can wait
        // indefinitely; stalls end only through cancellation or failure.
        val httpTimeoutTime = Duration.ZERO
        connectTimeout(httpTimeoutTime)
        readTimeout(httpTimeoutTime)
        writeTimeout(httpTimeoutTime)
        return retryOnConnectionFailure(true)
    }

    private fun OkHttpClient.Builder.applyProxy(): OkHttpClient.Builder {
        // Only when the proxy is enabled are an HTTP proxy set and ResponseInterceptor added.
        // InetSocketAddress(String, Int) tries to resolve the host name while the client is being
        // built.
        if(settings.state.proxyEnabled) {
            val hostName = settings.state.proxyAddress
            val port = settings.state.proxyPort

            val proxy = Proxy(
                Proxy.Type.HTTP,
                InetSocketAddress(hostName, port)
            )
            proxy(proxy)
            addInterceptor(ResponseInterceptor(settings))
        }
        return this

    }
    private fun OkHttpClient.Builder.applyInterceptors(): OkHttpClient.Builder {
        // Hands the builder to the settings' notifier to configure, so whatever it installs is
        // applied to every client built by the getter.
        settings.notifier.configure(this)

        return this
    }

    private companion object {
        // Decodes the packed string table
        val strings: Array<String> = run {
            // Fills 50 slots in order from two packed segments, each with its own key. The first
            // chunk length is set up front, and each later chunk is preceded by a character whose
            // code gives that chunk's length. After the first segment is used up, the loop
            // switches to the second and stops when that one runs out.
            val decoded = arrayOfNulls<String>(50)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0014'.code
            var offset = -1
            var key = 98
            var lastPart = false
            while (true) {
                offset++
                decoded[count++] = decode(key, toMaskedChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunkLength = '\u0010'.code
                offset = -1
                key = 54
                lastPart = true
            }
            // The cast to a non-null array depends on every one of the 50 slots having been filled
            // by the loop.
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-character chunks get an extra XOR with 0x2c; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is XORed with the segment key combined with a mask that cycles
                // every seven positions. Applying the same key and position again restores the
                // original character.
                val mask = when (index % 7) {
                    0 -> 53
                    1 -> 84
                    2 -> 79
                    3 -> 62
                    4 -> 108
                    5 -> 107
                    else -> 44
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
