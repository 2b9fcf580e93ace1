/*
 * Wraps the launch argument array. Each has* check passes the array and one decoded LOG entry to
 * pQ.b. getPath and getTimeout instead locate an entry with pQ.c and convert the element that
 * follows it.
 */
package com.jetbrains.toolbox

import kotlin.b.pQ

class LaunchArguments {
    val args: Array<String>

    fun hasAutoUpdate(): Boolean {
        return pQ.b(args, LOG[6])
    }

    fun hasSilentMode(): Boolean {
        return pQ.b(args, LOG[2])
    }

    fun hasForceFlag(): Boolean {
        return pQ.b(args, LOG[8])
    }

    fun hasNoCache(): Boolean {
        return pQ.b(args, LOG[3])
    }

    fun hasVerbose(): Boolean {
        return pQ.b(args, LOG[1])
    }

    fun hasDryRun(): Boolean {
        return pQ.b(args, LOG[5])
    }

    /**
     * Gives an empty string when the option or its value is absent.
     */
    fun getPath(): String = args.findValue(LOG[7]).orEmpty()

    /**
     * A missing option and a null from LongParser both give 0.
     */
    fun getTimeout(): Long = args.findConverted(LOG[0], LongParser) ?: 0.toLong()

    private fun Array<String>.findValue(arg: String): String? = findConverted(arg, StringIdentity)

    private fun <T> Array<String>.findConverted(arg: String, convert: (String) -> T?): T? {
        val i: Int = pQ.c(this, arg)
        // Only 0 < i < size - 1 is read, so a following element always exists. With four args, i =
        // 2 reads args[3], while i = 0, i = 3 or a negative i gives null.
        return if (0 < i && i < size - 1) {
            convert(get(i + 1))
        } else null
    }

    constructor(strArr: Array<String>) {
        args = strArr
    }

    companion object {
        /**
         * The unchecked cast assumes unpack has filled all nine slots.
         */
        @Suppress("UNCHECKED_CAST")
        private val LOG: Array<String> = arrayOfNulls<String>(9).also {
            val next = unpack(it, 0, "", 14, 41)
            unpack(it, next, "", 16, 1)
        } as Array<String>

        // Splits [data] into length-prefixed pieces and decodes each into [target]; returns the next free index.
        private fun unpack(target: Array<String?>, from: Int, data: String, firstLength: Int, key: Int): Int {
            var index = from
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                target[index++] = decode(key, mask(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return index
                length = data[pos].code
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 89
                    1 -> 80
                    2 -> 27
                    3 -> 32
                    4 -> 126
                    5 -> 20
                    else -> 90
                }
                // Each character is xored with key xor a salt that cycles every seven positions,
                // so running decode twice with the same key gives back the input.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
