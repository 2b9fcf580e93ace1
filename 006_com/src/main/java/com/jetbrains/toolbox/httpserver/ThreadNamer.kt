/*
 * Creates the worker threads for LocalServer's cached pool. Each thread is a daemon, so idle
 * workers do not keep the JVM running, and it is named with a decoded prefix plus a running
 * number.
 */
package com.jetbrains.toolbox.httpserver

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

class ThreadNamer internal constructor() : ThreadFactory {
    /**
     * The counter starts at 1 and incrementAndGet is used, so the first thread is numbered 2.
     */
    private val counter = AtomicInteger(1)

    override fun newThread(r: Runnable): Thread {
        // start = false because the executor starts the thread after the factory returns it.
        return thread(
            start = false,
            isDaemon = true,
            name = "$threadNamePrefix${counter.incrementAndGet()}",
        ) { r.run() }
    }

    companion object {
        // The prefix is stored encoded and decoded when the class is initialized.
        private val threadNamePrefix = decode(88, toKeyChars(""))

        private fun toKeyChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With key 88, index 0 is XORed with 88 xor 50 = 106.
                val salt = when (index % 7) {
                    0 -> 50
                    1 -> 26
                    2 -> 108
                    3 -> 97
                    4 -> 34
                    5 -> 15
                    else -> 122
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
