/*
 * Writes the file's path, as returned by VmOptionsUpdater.pathOf, into a ConfigFile under a fixed
 * key. The key is the second of two strings that the companion initializer decodes once from
 * length-prefixed text with base key 123. Because the table lives in the companion, every instance
 * shares it, and it is ready before any applyTo call.
 */
package com.jetbrains.toolbox

import java.io.File

internal class FilePathWriter
(private val file: File) : Function1<ConfigFile?, Unit?> {
    override fun invoke(configFile: ConfigFile?) {
        // A null ConfigFile fails here instead of reaching the write.
        applyTo(configFile!!)
    }

    fun applyTo(configFile: ConfigFile) {
        configFile[strings[1]] = VmOptionsUpdater.pathOf(file)
    }

    companion object {
        /**
         * The empty default is assigned first and is then replaced by the init block below,
         * because companion initializers run in textual order.
         */
        private var strings : Array<String> = emptyArray()

        init {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val encoded = ""
            val encodedLength = encoded.length
            // The first chunk is 2 characters long, and the position starts one before it.
            var chunkLength = 2
            var position = -1

            // Each chunk is prefixed by its length
            while (true) {
                position++
                decoded[count++] = decodeString(123, toXorChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength

                if (position >= encodedLength) break
                // The next chunk's length is the code point of the character just after the
                // previous chunk.
                chunkLength = encoded[position].code
            }
            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                // Only a single-character chunk receives this extra XOR with 0x02.
                c[0] = (c[0].code xor 0x02).toChar()
            }
            return c
        }

        private fun decodeString(i: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // The key repeats with period seven. For example, index 9 uses 123 xor 0x79.
                cs[index] = (cs[index].code xor (i xor when (index % 7) {
                    0    -> 0x23
                    1    -> 0x5C
                    2    -> 0x79
                    3    -> 0x56
                    4    -> 0x16
                    5    -> 0x24
                    else -> 0x02
                })).toChar()
            }
            return cs.concatToString().intern()
        }
    }
}
