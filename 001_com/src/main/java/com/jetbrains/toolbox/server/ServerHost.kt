/*
 * Owns one HttpServer per ServerHost, bound to the loopback address on a randomly chosen free port
 * and run on a pool of daemon threads. The server is created and started on first use. register
 * reads server, which triggers createServer, then gives each handler its own context and a
 * ContextRegistration carrying the server's base URL. The flow-marker array kept in the companion
 * is shared by all instances and by ContextRegistration, and whether it is set changes how the
 * port search stops.
 */
package com.jetbrains.toolbox.server

import com.jetbrains.toolbox.FlowMarker
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.TreeSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import org.tinylog.Logger

/**
 * Hosts local HTTP handlers on a lazily started server.
 */
class ServerHost {
    /**
     * The address the server binds to.
     */
    private val bindAddress: InetAddress by lazy {
        InetAddress.getLoopbackAddress()
    }

    private val scheduler = Random

    private val executor: ExecutorService by lazy {
        // The cached pool adds a thread for a request when none is idle, and NamedThreadFactory
        // makes those threads daemons.
        Executors.newCachedThreadPool(NamedThreadFactory())
    }

    internal val server: HttpServer by lazy {
        createServer()
    }

    /**
     * Binds a server to the first free port among up to 40 distinct random candidates.
     */
    private fun createServer(): HttpServer {
        val markers = flowMarkers()
        // nextInt's upper bound is exclusive, so candidates lie in 0 to 65534. distinct drops
        // repeated draws before take counts them, and a drawn 0 lets the system pick an ephemeral
        // port.
        val shuffledPorts = generateSequence { scheduler.nextInt(0, 65535) }.distinct().take(40)

        // Find an available port to bind to.
        val attempts = TreeSet<Int>()
        // Every bind failure is attached to this one exception as suppressed, so the thrown Error
        // keeps all causes rather than only the last.
        val failures = Exception()
        for (shuffledPort in shuffledPorts) {
            attempts.add(shuffledPort)
            try {
                val server = HttpServer.create(InetSocketAddress(bindAddress, shuffledPort), 0)
                server.executor = executor
                server.start()
                Logger.a(ServerAddressMessage(server))
                return server
            } catch (e: Throwable) {
                failures.addSuppressed(e)
                // Without flow markers a failed port moves on to the next candidate. With markers
                // set, the search ends after the first failure and falls through to the Error
                // below.
                if (markers == null) {
                    continue
                }
            }
            break
        }

        throw Error(strings[4] + bindAddress.hostAddress + strings[6] + attempts.joinToString(strings[3]), failures)
    }

    /**
     * Registers [handler] on the server under its path and returns the registration.
     */
    fun register(handler: LocalHttpHandler): ContextRegistration {
        val httpServer = server
        // HttpServer rejects a second context for a path that already has one, so a handler path
        // can be registered again only after its registration is unregistered.
        val context = httpServer.createContext(handler.path, handler)
        return ContextRegistration(
            this,
            httpServer.baseUrl,
            handler,
            context
        )
    }

    companion object {
        private var markers: Array<FlowMarker>? = null

        init {
            // Companion initializers run in declaration order, so markers is reset here before
            // strings is built.
            setFlowMarkers(null)
        }

        private val strings: Array<String> = Array(7) { "" }.also {
            val next = decodeSegment(it, 0, "", 12, 18)
            decodeSegment(it, next, "", 6, 24)
        }

        @JvmStatic
        fun setFlowMarkers(value: Array<FlowMarker>?) {
            markers = value
        }

        @JvmStatic
        fun flowMarkers(): Array<FlowMarker>? = markers

        // Decodes the length-prefixed, XOR-encoded string constants.
        private fun decodeSegment(target: Array<String>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
            var next = start
            var chunkLength = firstLength
            var index = -1
            while (true) {
                index++
                target[next++] = decode(key, toChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= encoded.length) return next
                chunkLength = encoded[index].code
            }
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x31).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 5
                    1 -> 46
                    2 -> 55
                    3 -> 59
                    4 -> 4
                    5 -> 124
                    else -> 49
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
