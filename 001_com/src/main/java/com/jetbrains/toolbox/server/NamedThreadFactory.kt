/*
 * Makes daemon threads that share one name prefix plus a rising number, for the server's cached
 * thread pool.
 */
package com.jetbrains.toolbox.server

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class NamedThreadFactory internal constructor() : ThreadFactory {
    /**
     * incrementAndGet runs before the first name is built, so the first thread gets number 2, the
     * next 3, and so on. The atomic counter keeps numbers unique when threads are created
     * concurrently.
     */
    private val threadCounter = AtomicInteger(1)

    /**
     * Threads are returned unstarted for the executor to start, and as daemons they do not keep
     * the JVM alive on their own.
     */
    override fun newThread(r: Runnable): Thread =
        thread(start = false, isDaemon = true, name = "$threadNamePrefix${threadCounter.incrementAndGet()}") { r.run() }

    companion object {
        private val threadNamePrefix = decode(34, toChars(""))

        // Decodes the XOR-encoded thread name prefix.
        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x49).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 94
                    1 -> 100
                    2 -> 64
                    3 -> 71
                    4 -> 66
                    5 -> 47
                    else -> 73
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
