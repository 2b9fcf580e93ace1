/*
 * Jetty proxy servlet that forwards each incoming request to the target chosen by the first
 * registered PluginRepositoryHandler that accepts it. rewriteTarget picks the handler, fetches its
 * auth token and stores the token as a request attribute; Jetty later calls addProxyHeaders, which
 * copies a String request attribute into a header on the outgoing request. When rewriteTarget
 * returns null, Jetty's ProxyServlet calls onProxyRewriteFailed, which answers 503 if a marker
 * attribute is present and 406 otherwise. Logged text comes from a companion string table built
 * once, as in the other classes here, with its own keys and mask cycle.
 */
package com.jetbrains.toolbox.intellij

import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Supplier
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.eclipse.jetty.client.api.Request
import org.eclipse.jetty.proxy.ProxyServlet
import org.eclipse.jetty.util.log.Log
import org.eclipse.jetty.util.log.Logger

class MutableProxyServlet : ProxyServlet() {

    /**
     * Copy-on-write, so rewriteTarget iterates a stable snapshot even while handlers are added or
     * removed on other threads.
     */
    val handlers = CopyOnWriteArrayList<PluginRepositoryHandler>()

    override fun createLogger(): Logger {
        return Log.getLogger(this.javaClass)
    }

    override fun onProxyRewriteFailed(clientRequest: HttpServletRequest, proxyResponse: HttpServletResponse) {
        // A marker attribute set on the request selects 503; an absent one means no handler
        // matched and gives 406.
        if (clientRequest.getAttribute(strings[0]) != null) sendProxyResponseError(
            clientRequest,
            proxyResponse,
            HttpServletResponse.SC_SERVICE_UNAVAILABLE
        )
        else sendProxyResponseError(clientRequest, proxyResponse, 406)
    }

    override fun rewriteTarget(clientRequest: HttpServletRequest): String? {
        // The sequence is lazy, so handlers after the first non-null result are never asked; that
        // result is destructured into the target URL and the handler that produced it.
        val (rewrite, handler) = handlers.asSequence()
            .mapNotNull { it.rewriteTarget(clientRequest) }
            .firstOrNull() ?: run {
            org.tinylog.Logger.warn(Supplier { strings[8] + clientRequest.method + " " + clientRequest.requestURI })
            // Returning null makes the servlet treat the rewrite as failed and call
            // onProxyRewriteFailed.
            return null
        }
        val durationTracer = com.jetbrains.toolbox.durationTracer
        // Any Throwable from the handler aborts the rewrite after marking the request, so that
        // failure can be answered differently from no match.
        val authToken = try {
            handler.getAuthToken()
        } catch (e: Throwable) {
            clientRequest.setAttribute(strings[15], true)
            org.tinylog.Logger.warn(e, Supplier { strings[18] + handler + strings[22] + e.message })
            return null
        }?.apply {
            clientRequest.setAttribute(strings[28], this)
        }
        org.tinylog.Logger.info(Supplier {
            strings[17] + clientRequest.method + " " + clientRequest.requestURI + strings[20] + rewrite + " " + (if (authToken != null) "${strings[4]}${durationTracer()}" else strings[7]) + handler.getFeedItemInfo()
        })
        // Lists every value of every header, then trims whitespace and trailing commas from the
        // joined text.
        org.tinylog.Logger.debug(Supplier {
            StringBuilder().apply {
                append(strings[19] + clientRequest.method + strings[11] + handler.getFeedItemInfo() + strings[13])
                for (headerName in clientRequest.headerNames) {
                    for (headerValue in clientRequest.getHeaders(headerName)) {
                        append("$headerName${strings[26]}$headerValue${strings[5]}")
                    }
                }
            }.toString().trim().trim(',')
        })
        return rewrite
    }

    override fun addProxyHeaders(clientRequest: HttpServletRequest, proxyRequest: Request) {
        // A missing or non-String attribute yields null, so no header is added.
        val authToken = (clientRequest.getAttribute(strings[10]) as? String)
        if (authToken != null) {
            proxyRequest.header(strings[29], authToken)
        }
    }

    companion object {
        private val strings: kotlin.Array<String> = run { 
                val out = arrayOfNulls<String>(30)
                val count = unpack("", 12, 97, out, 0)
                unpack("", 13, 48, out, count)
                @Suppress("UNCHECKED_CAST")
                out as kotlin.Array<String>
        }

        // Each encoded blob holds length-prefixed chunks; returns the next free slot in out.
        private fun unpack(blob: String, firstLength: Int, key: Int, out: kotlin.Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out[count++] = decode(key, prepare(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) {
                    return count
                }
                length = blob[index].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 75
                    1 -> 111
                    2 -> 75
                    3 -> 85
                    4 -> 66
                    5 -> 104
                    else -> 52
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
