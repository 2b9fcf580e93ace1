/*
 * Creates unstarted daemon threads, each named with a decoded prefix followed by a number from a
 * shared counter, for executors that take a ThreadFactory.
 */
package com.jetbrains.toolbox.http

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class NamedThreadFactory internal constructor() : ThreadFactory {
    /**
     * Incremented before each use, so the first thread gets number 2, the next 3.
     */
    private val threadCounter = AtomicInteger(1)

    companion object {
        // Decoded once, when the companion object initializes.
        private val namePrefix = decode(14, mask(""))

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            return chars
        }

        // One-char input gets an extra XOR in mask; here each char is XORed with key xor a salt
        // cycling every seven positions.
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 13
                    1 -> 54
                    2 -> 30
                    3 -> 12
                    4 -> 42
                    5 -> 84
                    else -> 83
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun newThread(r: Runnable): Thread {
        val name = StringBuilder(namePrefix).apply { append(threadCounter.incrementAndGet()) }.toString()
        // start = false leaves starting to the caller, as ThreadFactory requires; daemon threads
        // do not keep the JVM running.
        return thread(name = name, isDaemon = true, start = false) {
            r.run()
        }
    }
}
