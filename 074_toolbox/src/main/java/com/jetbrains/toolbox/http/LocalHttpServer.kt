/*
 * Starts an embedded JDK HttpServer on first use and mounts handlers on it as contexts. Creating
 * the server tries candidate ports in turn and binds the first that succeeds, using a lazily built
 * executor. Every failed bind is recorded, and the error thrown when no port binds reports the
 * tried ports. registerHandler returns each mounted handler together with the server's base URL.
 */
package com.jetbrains.toolbox.http

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.TreeSet
import java.util.concurrent.ExecutorService
import kotlin.j.A8
import kotlin.j.Bb
import kotlin.m.B1
import kotlin.m.B8
import org.tinylog.Yj

class LocalHttpServer {
    /**
     * Computed once and used both for binding and for the failure message.
     */
    private val localAddress: InetAddress by lazy(LoopbackAddressProvider.instance)
    private val dispatcher: Bb = A8.b

    private val executor: Lazy<ExecutorService> = lazy(ThreadPoolFactory.INSTANCE)

    /**
     * The default Kotlin lazy is synchronized, so concurrent first calls create one server and
     * later calls reuse it.
     */
    private val server: Lazy<HttpServer> = lazy { createServer() }

    private fun createServer(): HttpServer {
        val elvis = EntryManager.guards
        val takeLazy: B1 = B8.b(B8.d(B8.a(RandomPortProvider(this))), 40)
        // Ports are kept sorted with repeats collapsed, so attempts on 51000, 49000 and 51000 are
        // reported as 49000 and 51000.
        val discoveredPorts = TreeSet<Int>()
        // Serves only as a holder: each failed attempt is attached as suppressed, so the final
        // Error carries every cause.
        val lastError = Exception()
        val it = takeLazy.a()
        while (it.hasNext()) {
            val port = (it.next() as Number).toInt()
            discoveredPorts.add(port)
            try {
                // A backlog of 0 makes HttpServer use the system default.
                val server = HttpServer.create(
                    InetSocketAddress(localAddress, port),
                    0
                )
                // setExecutor must be called before start, so the pool is assigned first.
                server.setExecutor(this.executor.value)
                server.start()
                Yj.a(ServerBaseUrlSupplier(server))
                return server
            } catch (e: Throwable) {
                lastError.addSuppressed(e)
                // With guards null, a failure moves on to the next port; otherwise the loop stops
                // after the first failure.
                if (elvis == null) continue
            }
            break
        }
        // Reached only when no candidate bound, and it reports the address together with the ports
        // that were tried.
        val msg = strings[2] + localAddress.hostAddress + strings[1] +
            discoveredPorts.joinToString(strings[0])
        throw Error(msg, lastError)
    }

    /**
     * The first call starts the server; each call mounts the handler at its own path, and
     * createContext rejects a path that is already registered.
     */
    fun registerHandler(handler: ContextHandler): ContextUrl {
        val httpServer = server.value
        val ctx = httpServer.createContext(
            handler.path,
            handler
        )
        val url = ServerUrls.baseUrl(httpServer)
        return ContextUrl(this, url, handler, ctx)
    }

    companion object {
        /**
         * Decoded once per class load by the same segment-walking scheme as EntryManager, but with
         * different keys, lengths and multipliers.
         */
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from its two encoded segments
        private fun decodeStrings(): Array<String> {
            val result = Array(7) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 2
            var key = 31
            var index = -1
            var second = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                } else if (second) {
                    break
                } else {
                    data = ""
                    length = data.length
                    chunk = 7
                    index = -1
                    key = 36
                    second = true
                }
            }
            return result
        }

        private fun decode(key: Int, enc: CharArray): String {
            for (i in enc.indices) {
                // The multiplier cycles every seven characters; for example, position 9 gives 9 %
                // 7 = 2 and so uses 17.
                val mult = when (i % 7) {
                    0 -> 120
                    1 -> 95
                    2 -> 17
                    3 -> 106
                    4 -> 96
                    5 -> 92
                    else -> 73
                }
                enc[i] = (enc[i].code xor (key xor mult)).toChar()
            }
            return String(enc).intern()
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A single-character piece gets one extra XOR before decode.
                chars[0] = (chars[0].code xor 73).toChar()
            }
            return chars
        }
    }
}
