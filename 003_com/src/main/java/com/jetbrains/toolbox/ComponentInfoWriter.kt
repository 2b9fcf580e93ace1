/*
 * Writes two version details of an AppVersion to an fR through its a method, using keys from a
 * companion table that is decoded once when the class is first initialised. invoke forwards to
 * writeInfo, so an instance can be passed wherever a function taking fR is expected. writeInfo
 * reads slots 2 and 0 of that table, which the companion init block fills before any member uses
 * it.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ComponentInfoWriter(
    private val appVersion: AppVersion
) : Function1<fR, Unit> {
    override fun invoke(r: fR) {
        writeInfo(r)
    }

    fun writeInfo(r: fR) {
        // The channel is converted with toFuture before it is handed over, while the version is
        // passed exactly as getVersion returns it.
        r.a(strings[2], appVersion.getChannel().toFuture())
        r.a(strings[0], appVersion.getVersion())
    }

    companion object {
        private val strings: Array<String>

        /**
         * Each pass decodes segmentLength chars starting just after index, then reads the char
         * after them as the next segment's length. Example: the first pass reads positions 0 to 9,
         * and the char at position 10 gives the next length, so the second segment starts at 11.
         * The loop stops once index reaches the end of source.
         */
        init {
            // Length-prefixed segments, all decoded with the same key.
            val decoded: Array<String> = Array(3, { "" })
            var count = 0
            val source = ""
            val length = source.length
            var segmentLength = 10
            var index = -1
            while (true) {
                index++
                decoded[count++] = xorDecode(102, toXorChars(source.substring(index, index + segmentLength)))
                index += segmentLength
                if (index >= length) {
                    break
                }
                segmentLength = source[index].code
            }

            strings = decoded
        }

        @JvmStatic
        private fun toXorChars(str: String): CharArray {
            // Only a one-char input has its low bit flipped first, and longer input is returned as
            // it is.
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        // XORs every char with the key combined with a rolling seven-entry table.
        @JvmStatic
        private fun xorDecode(xKey: Int, chars: CharArray): String {
            var eKey: Int;
            for (index in chars.indices) {
                eKey = when (index % 7) {
                    0 -> 103
                    1 -> 66
                    2 -> 62
                    3 -> 68
                    4 -> 18
                    5 -> 36
                    else -> 1
                }
                val char: Char = chars[index]
                val num1: Int = xKey
                val int1: Int = num1 xor eKey
                val eChar: Char = int1.toChar()
                // XOR undoes itself, so each char is masked with key xor table entry. With key
                // 102, index 0 uses 102 xor 103 = 1, which turns code 0x41 into 0x40.
                chars[index] = (char.code xor eChar.code).toChar()
            }
            // Interning returns the pooled instance, so equal decoded keys share one String
            // object.
            return String(chars).intern()
        }
    }
}
