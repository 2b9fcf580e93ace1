/*
 * Supplies a label for a cache entry: invoking it returns a fixed prefix followed by the entry's
 * toString(), computed at call time. The prefix is decoded once when the companion initializes and
 * is shared by all instances.
 */
package com.jetbrains.toolbox.cache

internal class ProxyLabelSupplier(
    private val owner: CacheEntry,
) : kotlin.jvm.functions.Function0<kotlin.String> {
    override fun invoke(): kotlin.String {
        return getLabel()
    }

    fun getLabel(): kotlin.String {
        return prefix + owner.toString()
    }

    companion object {
        private val prefix: kotlin.String = decodeString(71, toDecodeChars(""))

        private fun toDecodeChars(s: kotlin.String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask that repeats every seven chars
        private fun decodeString(key: Int, chars: CharArray): kotlin.String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 45
                    1 -> 50
                    2 -> 76
                    3 -> 98
                    4 -> 112
                    5 -> 126
                    else -> 44
                }
                // For example, key 71 at position 0 (mask 45) XORs the char with 71 xor 45 = 106.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return kotlin.String(chars).intern()
        }
    }
}
