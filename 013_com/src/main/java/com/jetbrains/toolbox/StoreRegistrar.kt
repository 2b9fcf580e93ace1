/*
 * Registers one captured document inside another: invoke forwards to register, which puts the
 * store under the first entry of lookupKeys. The companion fills that array once by splitting a
 * single packed string into chunks and decoding each chunk with key 81.
 */
package com.jetbrains.toolbox

import com.vendor.config.tree.json.ConfigDocument

/** Puts the captured document into the given one under a fixed key. */
internal class StoreRegistrar(
    private val store: ConfigDocument,
) : (ConfigDocument) -> Unit {
    override fun invoke(p1: ConfigDocument) {
        register(p1)
    }

    fun register(document: ConfigDocument) {
        document.put(lookupKeys[0], store)
    }

    companion object {
        /**
         * There are two slots, so at most two chunks may be read. The first chunk is six chars
         * long, and each following length comes from the char just before that chunk.
         */
        private val lookupKeys: Array<String> = run {
            val xorLookupKeys = arrayOfNulls<String>(2)
            var xorLookupKeyIndex = 0
            val xorLookupKeyString = ""
            var xorLookupKeyLength = 6
            var xorLookupKeyOffset = -1
            while (true) {
                // Advancing the offset first skips the length char, so each chunk starts right
                // after it.
                xorLookupKeyOffset++
                xorLookupKeys[xorLookupKeyIndex++] = decode(
                    81,
                    prepare(xorLookupKeyString.substring(xorLookupKeyOffset, xorLookupKeyOffset + xorLookupKeyLength)),
                )
                xorLookupKeyOffset += xorLookupKeyLength
                // Unlike the installer's loop, there is no second string, so reaching the end ends
                // the loop.
                if (xorLookupKeyOffset >= xorLookupKeyString.length) break
                // the char after each chunk holds the next chunk's length
                xorLookupKeyLength = xorLookupKeyString[xorLookupKeyOffset].code
            }
            // Unchecked cast. It holds only when the loop filled both slots.
            @Suppress("UNCHECKED_CAST") (xorLookupKeys as Array<String>)
        }

        /**
         * Values shorter than two chars get their first char XORed with 0xf. Any others are
         * returned unchanged.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        /** XORs each char with the key and a table value picked by the char's index. */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val tableValue = when (index % 7) {
                    0 -> 110
                    1 -> 84
                    2 -> 122
                    3 -> 55
                    4 -> 30
                    5 -> 67
                    else -> 15
                }
                // Each char is XORed with 81 combined with the table value picked by its index
                // modulo seven.
                chars[index] = (chars[index].code xor (key xor tableValue)).toChar()
            }
            return String(chars).intern()
        }
    }
}
