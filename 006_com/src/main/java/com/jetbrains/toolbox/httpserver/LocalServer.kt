/*
 * Runs one HTTP server on the loopback address, built on first use through lazy values for the
 * address, a cached thread pool named by ThreadNamer, and the server itself. createServer tries
 * distinct random ports, starts the first one that binds and logs its address. register forces the
 * server to exist, adds a context for a handler and returns a ContextHandle, which can later
 * remove that context. A static BaseRequest array in the companion changes how a failed bind is
 * handled.
 */
package com.jetbrains.toolbox.httpserver

import com.jetbrains.toolbox.BaseRequest
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.TreeSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.j.z3
import kotlin.j.zZ
import kotlin.random.Random

import org.tinylog.Logger

class LocalServer {

    private val address: Lazy<InetAddress> = lazy { InetAddress.getLoopbackAddress() }

    private fun localAddress() = address.value

    private val dispatcher: z3 = zZ.b

    private val executor: Lazy<ExecutorService> = lazy { Executors.newCachedThreadPool(ThreadNamer()) }

    /**
     * Shared with ContextHandle, so register and unregister act on the same instance.
     */
    internal val server: Lazy<HttpServer> = lazy { createServer() }

    private fun createServer(): HttpServer {
        val tools = getTools()
        // nextInt excludes 65536, so ports range from 1024 to 65535; distinct stops a port from
        // being retried, and take(40) caps the attempts at 40.
        val ports = generateSequence { Random.nextInt(1024, 65536) }.distinct().take(40)
        val triedPorts = TreeSet<Int>()
        // Each bind or start failure is attached as suppressed, so the thrown Error carries all of
        // them in its cause.
        val error = Exception()
        for (port in ports) {
            triedPorts.add(port)
            try {
                val newServer = HttpServer.create(InetSocketAddress(localAddress(), port), 0)
                // The executor is set before start, because the server uses it for every exchange
                // from then on.
                newServer.executor = executor.value
                newServer.start()
                Logger.a(ServerAddressLabel(newServer))
                return newServer
            } catch (exception: Throwable) {
                error.addSuppressed(exception)
                // With no tool array stored, a failure moves on to the next port; with one stored,
                // the loop breaks after the first failure and reaches the Error.
                if (tools == null) continue
            }
            break
        }
        // The message lists the host and the tried ports in ascending order, since a TreeSet sorts
        // them.
        throw Error(
            "${labels[4]}${localAddress().hostAddress}${labels[1]}${triedPorts.joinToString(labels[6])}",
            error
        )
    }

    fun register(handler: HttpResponder): ContextHandle {
        val httpServer = server.value
        // The JDK server throws IllegalArgumentException if a context for this path already
        // exists, so a path can be registered only once until it is unregistered.
        val context = httpServer.createContext(handler.path(), handler)
        return ContextHandle(this, httpServer.getBaseUrl(), handler, context)
    }

    companion object {
        /**
         * This is static and shared by every LocalServer; createServer and ContextHandle.resolve
         * act differently when it is non-null.
         */
        private var storedTools: Array<BaseRequest>? = null

        init {
            setTools(null)
        }

        @JvmStatic
        fun getTools(): Array<BaseRequest>? {
            return storedTools
        }

        @JvmStatic
        fun setTools(value: Array<BaseRequest>?) {
            storedTools = value
        }

        // Labels are stored encoded in two packed blocks and decoded when the class is initialized.
        private val labels: Array<String> = run {
            // Seven slots are filled from two blocks, with the second block starting where the
            // first one stopped.
            val result = arrayOfNulls<String>(7)
            val next = unpack("", 52, result, 0)
            unpack("", 51, result, next)
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        /**
         * Segments follow the same length-prefixed format as ContextHandle's, with the first
         * segment 7 characters long.
         */
        private fun unpack(packed: String, key: Int, into: Array<String?>, start: Int): Int {
            var index = start
            var segmentLength = 7
            var position = -1
            while (true) {
                position++
                into[index++] = decode(key, toKeyChars(packed.substring(position, position + segmentLength)))
                position += segmentLength
                if (position >= packed.length) return index
                segmentLength = packed[position].code
            }
        }

        private fun toKeyChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-character segment gets the extra XOR with 0x6f.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With key 52, index 0 is XORed with 52 xor 120 = 76; the salt repeats every seven
                // characters.
                val salt = when (index % 7) {
                    0 -> 120
                    1 -> 98
                    2 -> 8
                    3 -> 116
                    4 -> 80
                    5 -> 78
                    else -> 111
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
