/*
 * Starts one HTTP server on the loopback address and mounts RequestHandler instances on it. The
 * address, thread pool and server are lazy, so nothing binds until register is first called; later
 * calls reuse that server. startServer tries at most 40 distinct ports from PortPicker, stopping
 * after the first failure when proxies is set. If no port binds, it throws an Error that lists
 * every port tried.
 */
package com.jetbrains.toolbox.cache

import com.jetbrains.toolbox.BaseMessage
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.TreeSet
import java.util.concurrent.Executors
import kotlin.j.z1
import org.tinylog.WA

class ServerFactory {

    private val addressHolder = lazy { InetAddress.getLoopbackAddress() }
    private val address: InetAddress get() = addressHolder.value

    internal val lock = z1.b
    private val executor = lazy { Executors.newCachedThreadPool() }
    internal val serverHolder = lazy { startServer() }

    private fun startServer(): HttpServer {
        val config = proxies
        // distinct makes each port tried at most once, and take(40) caps the number of attempts.
        val ports = generateSequence(PortPicker(this)).distinct().take(40)
        // A sorted set, so the error message lists tried ports in ascending order.
        val tried = TreeSet<Int>()
        // Each bind failure is added as a suppressed exception, so the thrown Error carries all of
        // them through its cause.
        val ex = Exception()
        for (port in ports) {
            tried += port
            try {
                // Backlog 0 lets the system choose its default queue length.
                return HttpServer.create(InetSocketAddress(address, port), 0).also {
                    // Must happen before start, since HttpServer refuses a new executor once the
                    // server has started.
                    it.executor = executor.value
                    it.start()
                    WA.a(ServerStartedLogger(it))
                }
            } catch (ex1: Throwable) {
                ex.addSuppressed(ex1)
                // With proxies set, one failed bind ends the search at once.
                if (config != null) {
                    break
                }
            }
        }

        // Message is entry 6, the host address, entry 1, then the tried ports joined by entry 0.
        throw Error("${strings[6]}${address.hostAddress}${strings[1]}${tried.joinToString(strings[0])}", ex)
    }

    fun register(handler: RequestHandler): HttpRoute {
        // First call starts the server; if startServer throws, lazy stores no value, so the next
        // register tries again.
        val server = serverHolder.value
        // createContext throws if that path is already mounted, so registering the same handler
        // twice fails.
        val context = server.createContext(handler.contextPath, handler)
        val url = server.baseUrl()
        return HttpRoute(this, url, handler, context)
    }

    companion object {
        @JvmStatic
        var proxies: Array<BaseMessage>? = null

        // The string table is stored in two encoded parts, each with its own key
        private val strings: Array<String> = run {
            val table = Array(7) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 2
            var pos = -1
            var key = 21
            var secondPart = false
            while (true) {
                pos++
                table[index++] = decode(key, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunk = 6
                pos = -1
                key = 90
                secondPart = true
            }
            table
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR with 0x48.
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 43
                    1 -> 42
                    2 -> 60
                    3 -> 111
                    4 -> 82
                    5 -> 22
                    else -> 72
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
