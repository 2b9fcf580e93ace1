/*
 * Fetches resources over HTTP and downloads files to disk, turning each response into a Result2.
 * Every public method starts from buildRequest, runs the request through a client that client()
 * builds fresh from the proxy and state settings in config, and maps the response through
 * toResult. The fetch methods return that result together with the body bytes, using an empty
 * array when nothing could be read. downloadFile repeats downloadToFile, which resumes from the
 * bytes already in the target file and reports progress and cancellation through the TransferTask.
 * Header names, header values and messages come from the strings table filled in the companion's
 * initializer.
 */
package com.jetbrains.toolbox

import c.I9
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

class HttpDownloader(private val config: Config) {
    
    companion object {
        /**
         * Holds every text this class uses, looked up by index; indices used below run from 0 to
         * 49, matching the 50 slots the initializer fills.
         */
        private val strings: Array<String>

        // The string table is stored masked and decoded once when the class is loaded.
        init {
            val decoded = arrayOfNulls<String>(50)
            var count = 0
            var packed = ""
            var packedLength = "".length
            // Each entry in a packed string is preceded by one char whose code gives the entry's
            // length, so chunk always holds the length of the next entry.
            var chunk = '\u000e'.code
            var pos = -1
            outer@ while (true) {
                // Entries of the first packed string are decoded with key 96, and those of the
                // second with key 121, set further down.
                var key = 96
                pos++
                var part = packed.substring(pos, pos + chunk)
                var stage = -1
                while (true) {
                    val text = decode(key, unmask(part))
                    // Stage -1 is the first packed string and stage 0 the second; running out of
                    // input in stage 0 ends decoding, while running out in stage -1 switches to
                    // the second string.
                    if (stage == 0) {
                        decoded[count++] = text
                        pos += chunk
                        if (pos < packedLength) {
                            chunk = packed[pos].code
                        } else {
                            break@outer
                        }
                    } else {
                        decoded[count++] = text
                        pos += chunk
                        if (pos < packedLength) {
                            chunk = packed[pos].code
                            continue@outer
                        }
                        // Switching sources resets the position and sets the first entry length of
                        // the second string to 13 before decoding it with the new key.
                        packed = ""
                        packedLength = "".length
                        chunk = '\r'.code
                        pos = -1
                    }
                    key = 121
                    pos++
                    part = packed.substring(pos, pos + chunk)
                    stage = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * A one-character text has its char XORed with 0x2a; longer text is returned as its chars
         * unchanged.
         */
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with the key combined with a mask picked by its index modulo 7, so
         * index 8 uses the same mask as index 1; the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 34
                    1 -> 68
                    2 -> 58
                    3 -> 93
                    4 -> 95
                    5 -> 91
                    else -> 42
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    
    /**
     * Copies each caller header into the builder before the request is sent. If sending throws,
     * the result is a Failure carrying the exception message or a fallback text, plus an empty
     * body.
     */
    fun fetchWithHeaders(url: String, etag: String?, size: Long, task: TransferTask, headers: Map<String, String>, lastModified: String?): Pair<Result2, ByteArray> {
        val builder = JN()
        for ((name, value) in headers) {
            builder.a(name, value)
        }
        val h = builder.a()
        val req = buildRequest(url, etag, lastModified).a(h)
        val resp  = try { client().a(req.b()).a() } catch (t: Throwable) { return Result2.Failure(t.message ?: strings[48]) to ByteArray(0) }
        val result = toResult(resp)
        val bytes = readBody(resp) ?: ByteArray(0)
        return result to bytes
    }

    /**
     * Sends the text form of r as the request body, with a content type taken from the string
     * table; failures are handled as in fetchWithHeaders.
     */
    fun fetchWithRequest(url: String, etag: String?, size: Long, task: TransferTask, r: fR): Pair<Result2, ByteArray> {
        val req0 = buildRequest(url, etag, null)
        val body0 = Kb.a.a(J1.g.a(strings[40]), FileUtils.toText(r))
        val req = req0.a(body0)
        val resp  = try { client().a(req.b()).a() } catch (t: Throwable) { return Result2.Failure(t.message ?: strings[14]) to ByteArray(0) }
        val result = toResult(resp)
        val bytes = readBody(resp) ?: ByteArray(0)
        return result to bytes
    }

    /**
     * A failure while reading the body is logged with the value resp.d().d() returns, and null is
     * returned so callers substitute an empty array.
     */
    private fun readBody(resp: Kf): ByteArray? {
        return try {
            resp.j()?.d()
        } catch (t: Throwable) {
            W7.i.d(t, strings[36] + resp.d().d())
            null
        }
    }

    /**
     * A ConnectException gets its own message built around the value req.d().m() returns; any
     * other Throwable falls back to its message.
     */
    fun fetchBytes(url: String, etag: String?, size: Long, task: TransferTask, lastModified: String? = null): Pair<Result2, ByteArray> {
        val req = buildRequest(url, etag, lastModified).a().b()
        val resp  = try { client().a(req).a() } catch (e: ConnectException) { return Result2.Failure(strings[46] + req.d().m() + strings[24]) to ByteArray(0) } catch (t: Throwable) { return Result2.Failure(t.message ?: strings[48]) to ByteArray(0) }
        val result = toResult(resp)
        val bytes = readBody(resp) ?: ByteArray(0)
        return result to bytes
    }
    
    suspend fun fetchBytesSuspend(url: String, etag: String?, size: Long, task: TransferTask, lastModified: String? = null): Pair<Result2, ByteArray> {
        val req = buildRequest(url, etag, lastModified).a().b()
        val resp  = try { executeAwait(client().a(req)) } catch (e: ConnectException) { return Result2.Failure(strings[23] + req.d().m() + strings[24]) to ByteArray(0) } catch (t: Throwable) { return Result2.Failure(t.message ?: strings[48]) to ByteArray(0) }
        // The body stream is read fully and closed by use before the response is mapped, so the
        // bytes are gathered even for responses toResult turns into a Failure.
        val bytes = resp.j()?.b()?.use { it.readBytes() }
        val result = toResult(resp)
        return result to (bytes ?: ByteArray(0))
    }

    /**
     * Suspends until ResponseCallback resumes the continuation; if the coroutine is cancelled
     * first, CancelHandler receives the call.
     */
    private suspend fun executeAwait(call: Jj): Kf = suspendCancellableCoroutine { cont ->
        call.a(ResponseCallback(cont))
        cont.invokeOnCancellation(CancelHandler(call))
    }

    
    /**
     * The integer resp.g() returns picks the branch. For 200 to 299, three header values are
     * copied into Success, and the length comes from lengthOverride or else a header parsed as a
     * Long. A missing or non-numeric header gives 0.
     */
    private fun toResult(resp: Kf, lengthOverride: Long? = null): Result2 {
        val code = resp.g()
        return when (code) {
            in 200..299 -> {
                val e = resp.a(strings[32])
                val l = resp.a(strings[18])
                val lm = resp.a(strings[42])
                val finalLen = lengthOverride ?: resp.a(strings[0])?.toLongOrNull()
                Result2.Success(null, e, l, null, lm, finalLen ?: 0L)
            }
            304 -> {
                Result2.NotModified
            }
            // Logs the value resp.d().d() returns and the text of resp.d().f() before failing.
            400 -> {
                val url = resp.d().d()
                W7.i.a(strings[47] + url + strings[6])
                W7.i.a(resp.d().f().toString())
                Result2.Failure(strings[43])
            }
            401 -> {
                Result2.Failure(strings[5])
            }
            403 -> {
                Result2.Failure(strings[39])
            }
            404 -> {
                Result2.Failure(resp.d().d().toString() + strings[13])
            }
            500 -> {
                Result2.Failure(strings[33])
            }
            else -> {
                Result2.Failure(strings[11] + resp.g())
            }
        }
    }
    
    private fun downloadToFile(req: Ka, existingLen: Long, out: File, expectedLen: Long, task: TransferTask): Result2 {
        // An existing file longer than the expected length cannot be resumed; -1 means the length
        // is unknown and skips this check.
        if (expectedLen != -1L && existingLen > expectedLen) {
            val msg = strings[38] +
                    existingLen + strings[26] + expectedLen
            return Result2.Failure(msg)
        }
        // Resumes by adding a header whose value ends with the existing length and a dash, for
        // example 5000- when 5000 bytes are already on disk.
        if (existingLen > 0L) {
            req.a(strings[27], strings[28] + existingLen + '-')
        }
        val call = client().a(req.b())
        val resp  = call.a()
        W7.i.b(strings[3] + resp.d().d())
        // Codes outside 200 to 299 are mapped inside use, so that response is closed before
        // returning.
        if (resp.g() !in 200..299) return resp.use { toResult(it) }
        // While the body is copied, the task's cancellation has CloseHandler registered for this
        // call; the registration is closed when the block ends.
        val closingHandler = task.cancellation().register(CloseHandler(call))
        closingHandler.use {
            val body = resp.j() ?: return toResult(resp, 0L)
            val src = body.c()
            if (src == null) {
                return toResult(resp, 0L)
            }
            val sink = Nw.a(Nw.a(out))
            val buffer = sink.a()
            val bufSize = 16 * 1024L
            src.use {
                sink.use {
                    // Reads up to 16 KiB per pass and flushes after each read. A negative read
                    // ends the copy, and each positive count is added to the task's progress.
                    while (true) {
                        try {
                            val read = src.b(buffer, bufSize)
                            sink.flush()
                            if (read < 0L) break
                            task.advance(read)
                            // A cancelled task counts as Completed, not Failure, so downloadFile
                            // stops retrying.
                            if (task.isCancelled()) {
                                call.b()
                                return Result2.Completed
                            }
                            if (call.c()) {
                                return if (task.isCancelled()) Result2.Completed else Result2.Failure(strings[10])
                            }
                        } catch (e: InterruptedIOException) {
                            call.b()
                            return Result2.Failure(strings[31])
                        } catch (t: Throwable) {
                            call.b()
                            return Result2.Failure(t.message ?: strings[48])
                        }
                    }
                }
            }
        }
        // Reports the whole file length, including bytes written by earlier attempts, as the
        // downloaded length.
        return toResult(resp, out.length())
    }
    
    /**
     * Sets the task total once, then builds the request a single time and reuses it for every
     * attempt.
     */
    fun downloadFile(url: String, file: File, size: Long, task: TransferTask): Result2 {
        task.setTotal(size)
        val req = buildRequest(url, null, null).a()
        val maxAttempts = 20
        
        (0 until maxAttempts).forEach { attempt ->
            val res = downloadToFile(req, file.length(), file, size, task)
            
            // Any non-Failure result, including NotModified and Completed, ends the loop at once.
            if (res !is Result2.Failure) {
                return res
            }

            W7.i.b(strings[19] + res.error + strings[44])
            // The wait grows with the attempt number: none after the first failure, 3 seconds
            // after the fourth, and 190 seconds in total if all 20 attempts fail.
            Thread.sleep(1000L * attempt)
        }
        
        return Result2.Failure(strings[35] + url + strings[34] + maxAttempts + strings[25])
    }
    
    /**
     * A new client is built on every call, applying proxy, then timeouts, then the state
     * controller's configuration.
     */
    private fun client(): J3 {
        return J4()
            .let { applyProxy(it) }
            .let { applyTimeouts(it) }
            .let { applyCache(it) }
            .C()
    }

    private fun applyTimeouts(j: J4): J4 {
        // Sets three Duration values to Duration.ZERO and then calls a(true) on the builder.
        return j.also {
            it.b(Duration.ZERO)
            it.c(Duration.ZERO)
            it.a(Duration.ZERO)
        }.a(true)
    }
    
    private fun applyProxy(j: J4): J4 {
        // When the proxy is enabled, an HTTP proxy at the configured host and port is set, along
        // with a ProxyAuthenticator built from the same config.
        return if (config.state.useProxy) {
            j.also {
                it.a(Proxy(Proxy.Type.HTTP, InetSocketAddress(config.state.proxyHost, config.state.proxyPort)))
                it.a(ProxyAuthenticator(config) as I9)
            }
        } else j
    }
    
    private fun applyCache(j: J4): J4 = j.also {
        config.stateController.configure(it)
    }

    /**
     * Sets the URL and three fixed headers. e and l are added only when they are not null, and one
     * more fixed pair is added last.
     */
    private fun buildRequest(url: String, e: String?, l: String?): Ka {
        return Ka().a(url)
            .a(strings[49], ClientIdentity.instance.headerValue())
            .a(strings[2], strings[21])
            .a(strings[45], strings[17]).also { builder ->
                e?.let { builder.b(strings[29], it) }
                l?.let { builder.b(strings[15], it) }
                builder.b(strings[37], strings[30])
            }
    }
}
