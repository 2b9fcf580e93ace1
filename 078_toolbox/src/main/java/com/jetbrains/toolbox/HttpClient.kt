/*
 * Sends the program's HTTP requests and turns each outcome into a Response paired with the body
 * bytes. Each public method builds a request through buildRequest, which adds fixed headers and
 * the optional tokens, and runs it on a fresh client from newClient, so the proxy settings in
 * settings are reread on every call. The fetch methods return a failed call as a RedirectResponse
 * carrying a message instead of throwing, and parseResponse maps status codes the same way.
 * download repeats streamToFile, which appends to the destination file and resumes from its
 * current length. Header names and messages come from the strings table, decoded once in the
 * companion object.
 */
package com.jetbrains.toolbox

import c.J1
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

/**
 * All HTTPs requests executed by the Toolbox should go through this class to handle the proxy settings.
 */
internal class HttpClient(private val settings: UpdateContext) {

    /**
     * Each entry of headers is passed to form.a in map order, and the built value is attached to
     * the request before the call runs.
     */
    fun fetchWithHeaders(url: String, token: String?, timeout: Long, context: ExecutionContext, headers: Map<String, String>, oauthToken: String?): Pair<Response, ByteArray> {
        val form = JN()
        headers.forEach {
            form.a(it.key, it.value)
        }
        val formBody = form.a()

        val builder = buildRequest(url, token, oauthToken)
            .a(formBody)

        val response = try {
            newClient().a(builder.b()).a()
        }
        catch (ex: Throwable) {
            // The exception text is used as the message, with a fixed fallback when the exception
            // carries none.
            val msg = ex.message ?: strings[3]
            return RedirectResponse(msg) to byteArrayOf()
        }
        val result = parseResponse(response)

        // A body that fails to read is logged by readBody and becomes an empty array, so the
        // status result is still returned.
        return result to (readBody(response) ?: byteArrayOf())
    }

    /**
     * The stats tree is serialized through FileCopier.serializeTree and attached together with a
     * value built from strings[28].
     */
    fun fetchWithRequest(url: String, token: String?, timeout: Long, context: ExecutionContext, stats: fR): Pair<Response, ByteArray> {
        val builder = buildRequest(url, token, null)
            .a(Kb.a.a(J1.g.a(strings[28]), FileCopier.serializeTree(stats)))

        val response = try {
            newClient().a(builder.b()).a()
        }
        catch (ex: Throwable) {
            val msg = ex.message ?: strings[21]
            return RedirectResponse(msg) to byteArrayOf()
        }
        val result = parseResponse(response)

        return result to (readBody(response) ?: byteArrayOf())
    }

    /**
     * Returns null instead of throwing, so callers can substitute an empty array.
     */
    private fun readBody(response: Kf): ByteArray? = try {
        response.j()?.d()
    }
    catch (ex: Throwable) {
        W7.i.d(ex, strings[0] + response.d().d())

        null
    }

    fun fetch(url: String, token: String?, timeout: Long, context: ExecutionContext, oauthToken: String? = null): Pair<Response, ByteArray> {

        val request = buildRequest(url, token, oauthToken).a().b()
        val resp = try {
            newClient().a(request).a()
        }
        catch (ex: ConnectException) {
            return RedirectResponse(strings[17] + request.d().m() + strings[23]) to byteArrayOf()
        }
        catch (ex: Throwable) {
            val msg = ex.message ?: strings[3]
            return RedirectResponse(msg) to byteArrayOf()
        }
        return parseResponse(resp) to (readBody(resp) ?: byteArrayOf())
    }

    suspend fun fetchAsync(url: String, token: String?, timeout: Long, context: ExecutionContext, oauthToken: String? = null): Pair<Response, ByteArray> {

        val request = buildRequest(url, token, oauthToken).a().b()
        val response = try {
            newClient()
                .a(request)
                .awaitResponse()
        }
        catch (ex: ConnectException) {
            return RedirectResponse(strings[36] + request.d().m() + strings[10]) to byteArrayOf()
        }
        catch (ex: Throwable) {
            val msg = ex.message ?: strings[3]
            return RedirectResponse(msg) to byteArrayOf()
        }

        // Unlike readBody, a failure while reading here is not caught and propagates to the
        // caller; use closes the stream either way.
        val arr = response.j()?.b()?.use { it.readBytes() }
        return parseResponse(response) to (arr ?: byteArrayOf())
    }

    private suspend fun Jj.awaitResponse(): Kf {
        // Suspends until CallbackAdapter resumes the continuation; if the coroutine is cancelled
        // first, AwaitCallback is invoked with this call.
        return suspendCancellableCoroutine<Kf> { continuation ->
            this.a(CallbackAdapter(continuation))
            continuation.invokeOnCancellation(AwaitCallback(this))
        }
    }

    /**
     * token and oauthToken headers are added only when non-null; the other headers are fixed for
     * every request.
     */
    private fun buildRequest(url: String, token: String?, oauthToken: String?) = Ka()
            .a(url)
            .a(strings[34], SystemInfo.description)
            .a(strings[12], strings[41])
            .a(strings[2], strings[19])
            .apply {
                if (token != null) b(strings[46], token)
            }
            .apply {
                if (oauthToken != null) b(strings[37], oauthToken)
            }
            .b(strings[18], strings[26])

    /**
     * Any 2xx becomes a NotModifiedResponse whose length is resumableOffset when given, otherwise
     * the parsed header, and 0 when that header is absent or not a number.
     */
    private fun parseResponse(resp: Kf, resumableOffset: Long? = null): Response = when (resp.g()) {
        in 200..299 -> {
            val etag = resp.a(strings[33])
            val updatedUrl = resp.a(strings[20])
            val authEndpoint = resp.a(strings[5])
            val contentLength = resumableOffset ?: resp.a(strings[8])?.toLongOrNull()

            NotModifiedResponse(null, etag, updatedUrl, null, authEndpoint, contentLength ?: 0L)
        }
        // Logs details of the rejected request before returning a fixed message.
        400 -> {
            strings[40].let {
                W7.i.a(it + resp.d().d() + strings[1])
                W7.i.a(resp.d().f().toString())
                RedirectResponse(strings[48])
            }
        }
        401 -> RedirectResponse(strings[4])
        403 -> RedirectResponse(strings[29])
        404 -> RedirectResponse(resp.d().d().toString() + strings[10])
        500 -> RedirectResponse(strings[11])
        // 304 maps to ErrorResponse, which carries no message.
        304 -> ErrorResponse
        else -> RedirectResponse(strings[39] + resp.g())
    }

    /**
     * Performs one download attempt that appends to dest starting from byte downloaded; a
     * RedirectResponse result tells download to try again.
     */
    private fun streamToFile(request: Ka, downloaded: Long, dest: File, total: Long, context: ExecutionContext): Response {
        if (total != -1L) {
            // For example, total 1000 with 1200 bytes already on disk fails before any request is
            // sent; total -1 skips this check.
            if (downloaded > total)
                return RedirectResponse(strings[43] + downloaded + strings[49] + total)
        }
        if (downloaded > 0)
            // With 4096 bytes on disk the header value ends in "4096-", asking for the rest of the
            // content.
            request.a(strings[44], strings[22] + downloaded + '-')


        val call = newClient().a(request.b())
        val resp = call.a()

        W7.i.b(strings[27] + resp.d().d())
        // Non-2xx responses are parsed and closed without touching dest.
        if (resp.g() !in 200..299) return resp.use { parseResponse(it) }

        // The subscription stays open only for the copy and is closed on every return inside this
        // block.
        context.startSignals.subscribe(ActionCallback(call)).use {

            // A response without a body is reported as success with length 0.
            val source = resp.j()?.c() ?: return parseResponse(resp, 0)
            val sink = Nw.a(Nw.a(dest))
            val buffer = sink.a()

            source.use {
                sink.use {
                    while (true) {
                        try {
                            // Reads at most 16 * 1024 = 16384 bytes per pass; a negative count
                            // marks the end.
                            val bytes = source.b(buffer, 16 * 1024L)
                            sink.flush()

                            if (bytes < 0)
                                break

                            // Progress advances by each chunk, so across retries it counts only
                            // newly received bytes.
                            context.addProgress(bytes)

                            if (context.isCancelled()) {
                                // fast path out, we don't close the valve, we kill the pipe!
                                call.b()
                                return SuccessResponse
                            }

                            if (call.c()) {
                                // A stopped call counts as success only when the user cancelled;
                                // otherwise download retries.
                                return if (context.isCancelled()) SuccessResponse else RedirectResponse(strings[38])
                            }
                        }
                        catch (ex: InterruptedIOException) {
                            call.b()
                            return RedirectResponse(strings[16])
                        }
                        catch (ex: Throwable) {
                            call.b()
                            return RedirectResponse(ex.message ?: strings[3])
                        }
                    }
                }
            }
        }

        // The file length replaces the header value, so a resumed file of 5000 bytes reports 5000.
        return parseResponse(resp, dest.length())
    }

    fun download(url: String, dest: File, total: Long, context: ExecutionContext): Response {
        context.setProgressValue(total)
        val request = buildRequest(url, null, null)
            .a()

        // At most 20 attempts; each reads dest.length() again, so progress made by a failed
        // attempt is kept.
        repeat(20) { retry ->
            val ret = streamToFile(request, dest.length(), dest, total, context)
            if (ret !is RedirectResponse) {
                return ret
            }

            W7.i.b(strings[7] + ret.message + strings[13])
            // The wait grows linearly: 0 ms after the first failure, 1 s after the second, up to
            // 19 s, about 190 s in total.
            Thread.sleep(1000L * retry)
        }

        return RedirectResponse(strings[32] + url + strings[45] + 20 + strings[14])
    }

    /**
     * A new client per request means proxy changes in settings take effect on the next call.
     */
    private fun newClient() = applyCache(applyTimeouts(applyProxy(J4()))).C()

    private fun applyTimeouts(builder: J4): J4 {
        val duration = Duration.ZERO
        with(builder) {
            b(duration)
            c(duration)
            a(duration)
            return a(true)
        }
    }

    private fun applyProxy(builder: J4): J4 {
        // The proxy and its authenticator are set only when enabled; otherwise the builder is
        // returned unchanged.
        if (settings.state.isProxyEnabled) {
            val host = settings.state.proxyHost
            val port = settings.state.proxyPort
            builder.a(Proxy(Proxy.Type.HTTP, InetSocketAddress(host, port)))
            builder.a(ProxyAuthenticator(settings))
        }
        return builder
    }

    private fun applyCache(builder: J4): J4 {
        // Further client configuration is delegated to settings.scope.
        settings.scope.configure(builder)
        return builder
    }

    companion object {
        /**
         * Filled once when the companion is initialized; code elsewhere relies on fixed indices
         * into its 50 entries.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table from two encoded, length-prefixed segments.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Entries are stored in order, first segment then second; the final cast assumes every
            // slot was filled.
            val decoded = arrayOfNulls<String>(50)
            var decodedIndex = 0
            run {
                val data = ""
                val length = data.length
                var chunkLength = '\u001d'.code
                var pos = -1
                while (true) {
                    pos++
                    decoded[decodedIndex++] = decodeString(102, prepareChars(data.substring(pos, pos + chunkLength)))
                    pos += chunkLength
                    if (pos >= length) {
                        break
                    }
                    // The character after each chunk gives the next chunk's length, and the loop
                    // skips past it.
                    chunkLength = data[pos].code
                }
            }
            val data = ""
            val length = data.length
            var chunkLength = '\u000b'.code
            var pos = -1
            while (true) {
                pos++
                decoded[decodedIndex++] = decodeString(30, prepareChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= length) {
                    break
                }
                chunkLength = data[pos].code
            }
            return decoded as Array<String>
        }

        /**
         * Single-character inputs get an extra XOR with 0x6c before decodeString runs.
         */
        private fun prepareChars(chars: String): CharArray {
            val charArray: CharArray = chars.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 0x6c).toChar()
            }
            return charArray
        }

        private fun decodeString(mask: Int, chars: CharArray): String {
            val total = chars.size
            var i = 0
            while (i < total) {
                val c = chars[i]
                // The key depends on position modulo 7; at i = 8 the delta is 13, so with mask 102
                // the key is 102 xor 13 = 107.
                val delta = if (i % 7 == 0) 20
                else if (i % 7 == 1) 13
                else if (i % 7 == 2) 10
                else if (i % 7 == 3) 34
                else if (i % 7 == 4) 60
                else if (i % 7 == 5) 30
                else 108
                val decodedValue = c.code xor (mask xor delta)
                chars[i] = (decodedValue).toChar()
                i++
            }
            // intern returns the canonical instance of the decoded string.
            return String(chars).intern()
        }
    }
}
