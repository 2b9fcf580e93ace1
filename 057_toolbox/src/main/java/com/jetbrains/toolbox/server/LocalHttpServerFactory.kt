/*
 * Lazily starts one loopback HttpServer on a random port and attaches a TokenRequestHandler
 * context to it for each registration. The server and its cached thread pool are both lazy, so
 * nothing binds until the first registerHandler call, and later calls add contexts to the same
 * server. createServer tries random ports from 1024 to 65535. On success it logs the bound
 * address; on failure it throws an Error that names every port it tried and carries each bind
 * failure as a suppressed exception. The companion's instances field decides how many ports are
 * tried.
 */
package com.jetbrains.toolbox.server

import com.jetbrains.toolbox.ProcessInfo
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.TreeSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import org.tinylog.Logger

class LocalHttpServerFactory {
    /**
     * The loopback address is resolved once and reused both for binding and for the failure
     * message.
     */
    private val localAddress = lazy { InetAddress.getLoopbackAddress() }

    private fun getLocalAddress(): InetAddress = localAddress.value

    private val scope = Random
    private val executorService: Lazy<ExecutorService> = lazy { Executors.newCachedThreadPool() }
    private val server: Lazy<HttpServer> = lazy { createServer() }

    private fun createServer(): HttpServer {
        // instances is read once, so the retry policy stays fixed for the whole attempt even if
        // the field changes meanwhile.
        val currentInstances = instances
        // This draws up to 40 distinct ports, and nextInt excludes its upper bound, so the highest
        // possible port is 65535. The sequence is lazy, so numbers are drawn only as the loop asks
        // for them.
        val portRange = generateSequence { scope.nextInt(1024, 65536) }.distinct().take(40)

        val possiblePorts = TreeSet<Int>()
        // This Exception only collects the bind failures through addSuppressed, so the final Error
        // carries all of them.
        val suppressedErrors = Exception()
        for (port in portRange) {
            possiblePorts.add(port)
            try {
                val localServer = HttpServer.create(InetSocketAddress(getLocalAddress(), port), 0)
                // The executor must be set before start, so that exchanges run on the cached pool.
                localServer.executor = executorService.value
                localServer.start()
                Logger.a(ServerAddressSupplier(localServer))
                return localServer
            } catch (ignorable: Throwable) {
                suppressedErrors.addSuppressed(ignorable)
                // once instances are set, give up after the first failed port
                if (currentInstances == null) {
                    continue
                }
            }
            // The loop reaches this break only after a failed bind while instances was non-null.
            // For example, if port 5000 fails, the Error lists just 5000.
            break
        }
        // TreeSet lists the ports in ascending order, so tries of 40000 and then 2000 appear as
        // 2000 then 40000, joined by STRINGS[4].
        throw Error(
            STRINGS[1] + getLocalAddress().hostAddress + STRINGS[6] +
                    possiblePorts.joinToString(STRINGS[4]), suppressedErrors
        )
    }

    /**
     * The first call triggers createServer; if that throws, the Lazy stays uninitialised and a
     * later call tries again.
     */
    fun registerHandler(handler: TokenRequestHandler): ContextEndpoint {
        with(server.value) {
            // HttpServer rejects a second context with the same path, but each handler's path
            // contains its own random token.
            val context = createContext(handler.contextPath, handler)
            return ContextEndpoint(this@LocalHttpServerFactory, ServerUrls.baseUrl(this), handler, context)
        }
    }

    companion object {
        /**
         * Seven pieces are filled by two unpack calls, and the second call starts at the index
         * that the first one returns.
         */
        private val STRINGS = Array(7) { "" }.also { out ->
            val next = unpack("", 6, 108, out, 0)
            unpack("", 7, 50, out, next)
        }

        /**
         * Only whether this field is null is read here; it decides between trying many ports and
         * trying one.
         */
        @JvmStatic
        var instances: Array<ProcessInfo>? = null

        // Splits a packed block into chunks, each preceded by a char holding its length, and decodes them into out
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String>, index: Int): Int {
            var next = index
            var position = 0
            var length = firstLength
            while (true) {
                out[next++] = decode(key, prepare(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) break
                // The next chunk's length is the code of the char at position, which is then
                // skipped.
                length = packed[position].code
                position++
            }
            return next
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 9
                    1 -> 96
                    2 -> 13
                    3 -> 10
                    4 -> 89
                    5 -> 55
                    else -> 103
                }
                // The effective XOR value is key xor mask; at index 0 of the first block this is
                // 108 xor 9, which is 101.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
