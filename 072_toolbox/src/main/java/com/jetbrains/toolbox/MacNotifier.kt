/*
 * Shows each posted message, error or not, as a native macOS notification built through Foundation
 * interop calls, and ignores callback and delay. The class and selector names it uses come from a
 * companion table that is filled once at class load. unpack cuts packed text into segments,
 * prepare adjusts one-character segments, and decode XORs each character before interning the
 * result.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation

class MacNotifier: Environment {

    override fun setCallback(callback: ProgressSnapshot) {}
    override fun setDelay(delay: Long) {}
    override fun post(s: String) = showNotification(s)
    override fun postError(s: String) = showNotification(s)

    private fun showNotification(s: String) {
        // The notification object is created first because the following calls set its fields and
        // then hand it to the center.
        val nsNote = Foundation.invoke(Foundation.getClass(strings[7]), strings[0])
        Foundation.invoke(nsNote, strings[1], Foundation.nsString(strings[8]))
        Foundation.invoke(nsNote, strings[9], Foundation.nsString(s.replace("", strings[12])))
        val notificationCenter = Foundation.invoke(Foundation.getClass(strings[10]),
            strings[4]
        )
        Foundation.invoke(notificationCenter, strings[2], nsNote)
        Foundation.invoke(nsNote, strings[5])
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(13)
            // unpack returns the next free slot, so the second call continues filling the table
            // right after the first call's last entry.
            val next = unpack(result, 0, "", 3, 116)
            unpack(result, next, "", 8, 50)
            result as Array<String>
        }

        // Splits a packed literal into length-prefixed segments and decodes each one
        private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                target[count++] = decode(key, prepare(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    return count
                }
                // The character after each segment holds the next segment's length as its char
                // code. For example, after a 3-character first segment, a char with code 5 means
                // the next segment is the five characters that follow it.
                length = packed[index].toInt()
                index++
            }
        }

        private fun prepare(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 1).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 22
                    1 -> 99
                    2 -> 108
                    3 -> 116
                    4 -> 36
                    5 -> 86
                    else -> 1
                }
                // Each character is XORed with key xor a mask chosen by position modulo 7. With
                // key 116, the position-1 mask 99 gives 116 xor 99 = 23.
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
