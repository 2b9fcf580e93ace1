package com.jetbrains.toolbox.cache

import com.jetbrains.toolbox.HttpFetcher
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.tinylog.Wy
import java.nio.file.Paths
import java.util.UUID

/**
 * Resource handler for particular [com.jetbrains.toolbox.ChannelItem], reachable under [getRoute].
 * Serves the content from the [rootDir] where the path maps to the path relative from the [rootDir]
 *
 * @param prefix the unique id of the proxy entry
 * @param rootDir the directory the content is served from
 * @param executor runs the jobs created for the requests
 * @param resultProvider a lazy invocation result
 */
internal class ResourceHandler(
    private val prefix: String,
    private val rootDir: String,
    private val executor: HttpFetcher,
    private val resultProvider: () -> String?
) : HttpHandler {

    private val token = UUID.randomUUID().toString()
    private val route = "/$token"

    fun getRoute(): String = route

    fun getRootDir(): String = rootDir

    private fun HttpExchange.sendNotFound() = sendResponse(404)
    private fun HttpExchange.sendResponse(code: Int) = sendResponseHeaders(code, -1).also { close() }

    /**
     * Routes the request; when that fails, answers with 404 and logs the error.
     * In any case, the exchange will be closed.
     */
    override fun handle(he: HttpExchange) {
        try {
            he.routeRequest()
        } catch (t: Throwable) {
            runCatching { he.sendNotFound() }
                .also { Wy.a(t, ErrorLogMessage(he, t)) }
        } finally {
            he.close()
        }
    }


    /**
     * Returns the string after the prefix if this string starts with prefix, else returns null
     */
    private fun String.stripPrefix(prefix: String): String? = if (startsWith(prefix)) substring(prefix.length) else null

    /**
     * Returns true if the normalized [filePath] lies within the directory the content is served from
     */
    private fun isInsideRoot(filePath: String): Boolean {
        val base = Paths.get("${rootDir.trimEnd(*charArrayOf())}/").toAbsolutePath().normalize()
        return Paths.get(filePath).toAbsolutePath().normalize().startsWith(base)
    }

    /**
     * Maps the request path below the token to a file under [rootDir] and runs the matching job for it.
     */
    private fun HttpExchange.routeRequest() {
        val routeRegex = strings[11]
        val fullPath = requestURI.path
            ?.trim(*charArrayOf())
            ?.replace(routeRegex.toRegex(), "") ?: return sendNotFound()
        val relativePath = fullPath.stripPrefix(token)?.trim(*charArrayOf()) ?: return sendNotFound()
        val filePath = "${rootDir.trimEnd(*charArrayOf())}/$relativePath"
        if (!isInsideRoot(filePath)) return sendNotFound()
        Wy.a(ExchangeUriLabel(this@ResourceHandler, this, filePath))

        val job = lazy { CacheJobFactory(filePath) }

        when {
            requestMethod.equals(strings[5], ignoreCase = true) -> {
                job.value.a()
                executor.execute(job.value, ExchangeResponder(this@ResourceHandler, this, true))
            }
            requestMethod.equals(strings[0], ignoreCase = true) -> {
                job.value.b()
                executor.execute(job.value, ExchangeResponder(this@ResourceHandler, this, false))
            }
            else -> {
                sendResponse(502)
            }
        }
    }

    companion object {
        // String table decoded when the class is loaded
        private val strings: Array<String> = decodeTable()

        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(12)
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 4
            var position = -1
            var key = 47
            var lastPart = false
            while (true) {
                position++
                table[index++] = decode(key, unmask(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunk = 0x1c
                position = -1
                key = 100
                lastPart = true
            }
            return table as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 15
                    1 -> 119
                    2 -> 65
                    3 -> 59
                    4 -> 105
                    5 -> 88
                    else -> 40
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }


}
