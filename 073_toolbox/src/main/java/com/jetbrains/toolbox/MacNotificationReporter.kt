/*
 * Shows ProgressNotifier messages as macOS desktop notifications by making Objective-C calls
 * through the Foundation interop helper. Info and warning messages both go to postNotification,
 * while count and progress updates are ignored. The class names and the names passed to
 * Foundation.invoke come from labels. The companion object builds labels once by XOR-decoding
 * chunked strings, using a key for each block and a mask that depends on each character's
 * position.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation
import com.jetbrains.toolbox.interop.ID

class MacNotificationReporter : ProgressNotifier {

    /**
     * Both strings are set on the notification before it is passed to the object returned from
     * labels[6]'s class, and labels[9] is invoked on the notification last.
     */
    private fun postNotification(text: String) {
        val nsNotification = Foundation.getClass(labels[5])

        val notification: ID = Foundation.invoke(nsNotification, labels[7])

        Foundation.invoke(notification, labels[3], Foundation.nsString(labels[8]))
        Foundation.invoke(notification, labels[10], Foundation.nsString(text.replace("", labels[1])))

        val desktop = Foundation.invoke(Foundation.getClass(labels[6]), labels[0])
        Foundation.invoke(desktop, labels[2], notification)

        Foundation.invoke(notification, labels[9])
    }

    override fun setCount(count: Long) {
    }

    override fun updateProgress(progress: BuildInfo) {
    }

    override suspend fun showInfo(message: String) {
        postNotification(message)
    }

    override suspend fun showWarning(message: String) {
        postNotification(message)
    }

    companion object {
        private val labels: Array<String> = run {
            val decoded = arrayOfNulls<String>(11)
            var index = 0
            // Each block starts with a chunk of fixed length; every later chunk is prefixed by its length
            for ((encoded, firstLength, key) in listOf(Triple("", 29, 21), Triple("", 7, 116))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    // index keeps counting across both blocks, so the second block fills the slots
                    // after the first block's, up to 11 entries in total.
                    decoded[index++] = xorDecode(key, toXorChars(encoded.substring(pos, pos + length)))
                    pos += length
                    if (pos >= encoded.length) break
                    // The length character's code gives the next chunk's size, so a character with
                    // code 5 makes the next chunk five characters long.
                    length = encoded[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Chunks of a single character are also XORed with 0x37 before xorDecode runs; longer
            // chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 characters. With key 21, character 0 is XORed with 21
                // xor 2 = 23 and character 8 with 21 xor 27 = 14.
                val mask = when (i % 7) {
                    0 -> 2
                    1 -> 27
                    2 -> 107
                    3 -> 70
                    4 -> 11
                    5 -> 43
                    else -> 55
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal labels share one string.
            return String(chars).intern()
        }
    }
}
