/*
 * Creates named low-priority daemon threads for the notifier's pool and numbers each one from a
 * shared counter.
 */
package com.jetbrains.toolbox.intellij

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class IntelliJUpdateNotifierThreadPool internal constructor() : ThreadFactory {

    companion object {
        /**
         * The prefix is unpacked once when the companion loads, and every thread name starts with
         * it.
         */
        private val threadNamePrefix = unmask(53, maskedChars(""))

        private fun maskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        // Decodes a masked string constant
        private fun unmask(seed: Int, chars: CharArray): String {
            // Each character is XORed with seed XOR a mask that cycles every 7 positions, so at
            // index 3 that is 53 xor 81 = 100.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 120
                    1 -> 62
                    2 -> 18
                    3 -> 81
                    4 -> 95
                    5 -> 66
                    else -> 81
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The counter starts at 0, so names end in 0, 1, 2 in creation order.
     */
    val count = AtomicInteger()

    override fun newThread(r: Runnable) = Thread(r,
        "$threadNamePrefix${count.getAndIncrement()}"
    ).apply {
        // Daemon threads do not keep the JVM alive, and priority 3 is below the normal priority of
        // 5.
        isDaemon = true
        priority = 3
    }
}
